package spry.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

/**
 * Class defining a sublot; this is only used to distinguish within a set of data for a lot.
 */
public class SubLot implements Comparable<SubLot>, Serializable {
  /**
   * Create a new sublot
   * @param lot	The parent lot
   * @param id	The sublot id
   */
  public SubLot(Lot lot, String id) {
    this.lot = lot;
    // A null id becomes "", so equals, compareTo and hashCode can call methods on id without a
    // null check.
    if(id == null)
      this.id = "";
    else
      this.id = id;
  }

  /**
   * Create a new sublot with no lot or id
   */
  public SubLot() {
    lot = null;
    id = "";
  }
  
  /**
   * Get the parent lot
   * @return	The parent lot
   */
  public Lot getLot() {
    return lot;
  }
  
  /**
   * Get the sublot id
   * @return	The sublot id
   */
  public String getId() {
    return id;
  }
  
  public void setId(String newId) {
    // A null id is ignored, keeping id non-null. PropertyChangeSupport sends no event when the old
    // and new ids are equal and non-null.
    if(newId != null) {
      String oldId = id;
      id = newId;
      pcs.firePropertyChange("id", oldId, id);
    }
  }

  public String getWaferText() {
    return waferText;
  }

  public void setWaferText(String waferText) {
    this.waferText = waferText;
  }

  @Override
  public boolean equals(Object obj) {
    if(obj==null) return false;
    if(!(obj instanceof SubLot)) return false;
    SubLot otherSubLot = (SubLot) obj;
    // Lots are compared by identity, so sublots of two distinct but equal Lot objects are not
    // equal, although compareTo may still return 0 for them.
    if(lot == otherSubLot.lot) {
      return id.equals(otherSubLot.id);
    } else {      
      return false;
    }
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
  }
  
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(listener);
  }
  
  
  @Override
  public int hashCode() {
    // A null lot hashes with "1" in place of a lot id. Lots that are identical, as equals
    // requires, share a lot id, so equal sublots hash alike.
    return Objects.hash(lot == null ? "1" : lot.getLotid(), id);
  }

  @Override
  public int compareTo(SubLot otherSubLot) {
    // A null argument sorts before this, and a sublot with no lot sorts after one with a lot.
    // Within the same lot, order is by id.
    if(otherSubLot == null) return -1;
    if(lot == null) {
      if(otherSubLot.lot == null) {
        return 0;
      } else {
        return 1;
      }
    } else {
      if(otherSubLot.lot == null) {
        return -1;
      } else {
        int lotCompare = lot.compareTo(otherSubLot.lot);
        if(lotCompare != 0) 
          return lotCompare;
        else
            return id.compareTo(otherSubLot.id);
      }
    }
    
    
  }
  
  @Override
  public String toString() {
	  if(id == null) 
		  return "";
	  else
      return id;
  }
  
  public List<?> getChildren() {
    return null;
  }
  
  public Object getParent() {
    return null;
  }
  
  public boolean getIsWaferData() {
    return isWaferData;
  }
  
  public void setIsWaferData(boolean value) {
    isWaferData = value;
  }
  
  /**
   * Get the preferred SubLot field to use.
   * @return The preferred field, "MIR.SBLOT_ID" if none is stored
   */
  public static String getPreferredField() {
    // Read from user preferences once and cached; "MIR.SBLOT_ID" is used when nothing is stored.
    if(preferredField == null) {
      Preferences prefs = Preferences.userNodeForPackage(SubLot.class);
      preferredField =  prefs.get(key, "MIR.SBLOT_ID");
    }
    return preferredField;
  }
  
  /**
   * Set the preferred SubLot field to use
   * @param value	The preferred field
   */
  public static void setPreferredField(String value) {
    // Updates both the cache and the stored preference. value must be non-null, as Preferences.put
    // throws NullPointerException for null.
    preferredField = value;
    Preferences prefs = Preferences.userNodeForPackage(SubLot.class);    
    prefs.put(key, value);
  }
  
  
  private static String preferredField = null;
  private static final String key = "PreferredSubLot";
  private static final long serialVersionUID = 1L;
  private Lot lot;
  private String id;
  private String waferText = null;
  private boolean isWaferData = false;
  private transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // The listeners are not serialized, so a deserialized sublot starts with none.
    in.defaultReadObject();
    pcs = new PropertyChangeSupport(this);
  }
}
