/*
 * Ties one SubLot to the LotInsertion it was tested in and answers DataHolder queries for it. The
 * sublot supplies the id and lot, while the parent insertion supplies the test program and, when
 * none is set here, the start time. Ordering and hashing both use the sublot together with the
 * parent insertion's start time, so the same sublot tested at two times stays distinct. Key, value
 * and sub-list names come from one static DataHolderType shared by all instances, and of the keys
 * only the sublot id is answered.
 */
package spry.model;

import com.google.common.base.Objects;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import spry.model.test.TestHolder;

/**
 * A class which represents a sublot insertion.
 */
public class SubLotInsertion implements Comparable<SubLotInsertion>, Serializable, PropertyChangeListener,
    DataHolder, Insertion {
  /**
   * Create a SublotInsertion object
   * @param insertion	  Parent LotInsertion
   * @param subLot   Sublot instance  
   */
  public SubLotInsertion(LotInsertion insertion, SubLot subLot) {
    this.subLot = subLot;
    this.insertion = insertion;
  }

  public LotInsertion getLotInsertion() {
    return insertion;
  }
  
  public int getFailedPartCount() {
    return failedPartCount;
  }
  
  public int getUniqueFailedPartCount() {
    return uniqueFailedPartCount;
  }
  
  public Object getParent() {
    return insertion;
  }
  
  public int getUniquePartCount() {
    return uniquePartCount;
  }
  
  public int getTotalPartCount() {
    return totalPartCount;
  }
  
  /**
   * Children are not accessible from a sublot insertion.
   * @param index  Ignored
   * @return Never returns
   * @throws IndexOutOfBoundsException always
   */
  public Object getChild(int index) {
    throw new IndexOutOfBoundsException();
  }
  
  public int getChildCount() {
    return 0;
  }
  
  public SubLot getSubLot() {
    return subLot;
  }
  
  public TestHolder getTestHolder() {
    // Tests are reached through the parent insertion's program, so the insertion must not be null
    // here.
    return insertion.getProgram();
  }
  
  public boolean hasXYData() {
    return hasXYData;
  }
  
  public Lot getLot() {
    if(subLot == null)
      return null;
    else
      return subLot.getLot();
  }
  
  @Override
  public String getId() {
    // A missing sublot gives an empty id, which toString also returns.
    if(subLot == null)
      return "";
    else
      return subLot.getId();
  }
  
  @Override
  public String toString() {
    return getId();
  }
  
  @Override
  public int hashCode() {
    // Uses the parent insertion's start time, not this object's own startTime, to match the fields
    // compareTo checks.
    return Objects.hashCode(subLot, insertion.getStartTime());
  }

  @Override
  public int compareTo(SubLotInsertion other) {
    // Null sublots sort last. Otherwise sublots compare by lot then id, and ties fall to the
    // insertion start time, with a null time last. Example: two insertions of the same sublot with
    // an earlier and a later start time give a negative value, so the earlier one sorts first.
    if(subLot == null) {
      if(other.subLot == null) return 0;
      else return 1;
    } else {
      int compare = subLot.compareTo(other.subLot);
      if(compare == 0) {
        // Check time too
        if(insertion.getStartTime() == null) {
          if(other.insertion.getStartTime() != null) return 1;
          else return 0;
        } else if(other.insertion.getStartTime() == null) {
          return -1;
        } else {
          return insertion.getStartTime().compareTo(other.insertion.getStartTime());
        }
      } else {
        return compare;
      }
    }
  }
  
  @Override
  public Iterator<String> getKeyNames() throws UnsupportedOperationException {
    // Names come from the static dataHolderType, so they are the same for every instance.
    return dataHolderType.getKeyNames().iterator();
  }

  @Override
  public Object getKey(String name) throws UnsupportedOperationException {
    // Only the SublotId key is answered; any other name, or a missing sublot, gives null.
    if(SublotId.equals(name) && getSubLot() != null)
      return getSubLot().getId();
    return null;
  }

  @Override
  public void setKey(String name, String value)
      throws UnsupportedOperationException {
    
  }

  @Override
  public Iterator<String> getValueNames() throws UnsupportedOperationException {
    return dataHolderType.getValueNames();
  }

  @Override
  public Object getValue(String valueName) throws UnsupportedOperationException {
    return null;
  }

  @Override
  public void setValue(String valueName, String value)
      throws UnsupportedOperationException {
    
  }

  @Override
  public Iterator<String> getParentNames() throws UnsupportedOperationException {
    return dataHolderType.getParentNames();
  }

  @Override
  public DataHolder getParent(String parentName)
      throws UnsupportedOperationException {
    // The parent name is ignored; the only parent is the lot insertion.
    return getLotInsertion();
  }

  @Override
  public void setParent(String parentName, DataHolder parent)
      throws UnsupportedOperationException {    
  }

  @Override
  public List<String> getSubListNames() throws UnsupportedOperationException {
    return dataHolderType.getSubListNames();
  }

  @Override
  public List<? extends DataHolder> getSubList(String listName)
      throws UnsupportedOperationException {
    return null;
  }
  

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    
  }
  
  public void clear()
  {
  }
  
  public Date getStartTime() {
      // An unset start time falls back to the parent insertion's, so the value is inherited until
      // setStartTime stores one.
      if(startTime == null && insertion != null)
          return insertion.getStartTime();
      else
          return startTime;
  }

  
  public void setStartTime(Date value) {
      startTime = value;
  }

  public Date getEndTime() {
      return endTime;
  }

  
  public void setEndTime(Date endTime) {
      this.endTime = endTime;
  }

  private static final String SublotId = "SublotId";
  
  /**
   * Filled once in the static block below, so every instance reports one parent name, one key name
   * and one sub-list name.
   */
  private static DataHolderType dataHolderType = new DataHolderType();
  
  static {
    dataHolderType.addParentName("LotInsertion");
    dataHolderType.addKeyName(SublotId);
    dataHolderType.addSubListName("Parts");
  }
  

  private static final long serialVersionUID = 1L;
  private SubLot subLot;
  private LotInsertion insertion;
  boolean hasXYData = false;
  private int failedPartCount = 0;
  private int uniquePartCount = 0;
  private int uniqueFailedPartCount = 0;
  private int totalPartCount = 0;
  /**
   * Transient, so after Java deserialization both times are null and getStartTime reverts to the
   * insertion's start time.
   */
  private transient Date startTime = null;
  private transient Date endTime = null;
}
