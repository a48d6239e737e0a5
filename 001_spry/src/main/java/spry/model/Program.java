/*
 * Holds one test program's name and revision together with per-program data: a lazily created
 * TestList and ProgramBinList, a map from pin index to pin name, two tests chosen for X and Y
 * coordinates, a numeric id and a test comparator. getProgram goes through a per-class
 * ModelClassFactory, so callers look programs up by name instead of constructing them. Identity
 * rests on name then revision: compareTo orders by them, equals delegates to compareTo, and
 * hashCode hashes the same two fields. The key, value, parent and sub-list accessors return null
 * and the matching setters do nothing.
 */
package spry.model;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import spry.model.bin.ProgramBinList;
import spry.model.test.TestHolder;
import spry.model.test.TestList;
import spry.util.ApplicationSettings;

/**
 * Program data-holder class.
 * Mostly just holds the program name and revision.
 */
public class Program implements TestHolder, Comparable<Program>, ModelClass {
  /**
   * Get a Program with a given name. This avoids duplicate Program instances with the same name. 
   * @param name	The program name
   * @return	The Program instance
   */
  public static synchronized Program getProgram(String name) {
    // The factory is fetched per class, and the create function is registered on the first call
    // only, so the lookup below has a way to build a Program from a name.
    ModelClassFactory<Program> factory = ModelClassFactory.getFactory(Program.class);
    if(factory.getCreateFunc() == null)
      factory.setCreateFunc(name1->new Program(name1));
    return factory.getMember(name, true);
  }

  /**
   * Create a named test program
   * @param name	The name of the test program
   */
  public Program(String name) {
    this.name = name;
    init();
  }  

  private void init() {
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public String getRevision() {
    return revision;
  }
  
  public void setRevision(String revision) {
    this.revision = revision;
  }
  
  @Override
  public TestList getTestList() {
    // Created on first use, so a Program that never gets tests carries no list, while callers
    // always receive a non-null TestList.
    if(testList == null) {
      testList = new TestList();
    }
    return testList;
  }
  
  
  public void setTestList(TestList value) {
    testList = value;
  }

  /**
   * Same lazy creation as getTestList; because the field is transient, this also rebuilds the list
   * after Java deserialization.
   */
  public ProgramBinList getBinList() {
    if(binList == null) {
      binList = new ProgramBinList();
    }
    return binList;
  }
  
  
  

  @Override
  public String getIdentifier() {
    // The identifier is the name, so setIdentifier renames the program and so changes its equality
    // and hash.
    return getName();
  }

  @Override
  public void setIdentifier(String value) {
    setName(value);
  }

  

  @Override
  public String toString() {
    return name;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }
  
  
  

  @Override
  public Object getKey(String name) throws UnsupportedOperationException {
    // Each DataHolder lookup here returns null and the setters below ignore their input, so a
    // Program exposes no keys, values, parents or sub-lists through that interface.
    return null;
  }

  @Override
  public Iterator<String> getKeyNames()
      throws UnsupportedOperationException {
    return null;
  }

  @Override
  public DataHolder getParent(String parentName)
      throws UnsupportedOperationException {
    return null;
  }

  @Override
  public Iterator<String> getParentNames() throws UnsupportedOperationException {
    return null;
  }

  @Override
  public List<? extends DataHolder> getSubList(String listName)
      throws UnsupportedOperationException {
    return null;
  }

  @Override
  public List<String> getSubListNames() throws UnsupportedOperationException {
    return null;
  }

  @Override
  public Object getValue(String valueName) throws UnsupportedOperationException {
    return null;
  }

  /**
   * Get the number of values *directly* attached to this Program
   * @return  Number of values
   */
  public int getValueCount() {
    return 0;
  }

  
  
  @Override
  public Iterator<String> getValueNames() throws UnsupportedOperationException {
    return null;
  }

  @Override
  public void setKey(String name, String value)
      throws UnsupportedOperationException {

  }

  @Override
  public void setParent(String parentName, DataHolder parent)
      throws UnsupportedOperationException {

  }

  @Override
  public void setValue(String valueName, String value)
      throws UnsupportedOperationException {

  }

  public Test getxCoordTest() {
    return xCoordTest;
  }

  public void setxCoordTest(Test xCoordTest) {
    this.xCoordTest = xCoordTest;
  }

  public Test getyCoordTest() {
    return yCoordTest;
  }

  public void setyCoordTest(Test yCoordTest) {
    this.yCoordTest = yCoordTest;
  }

  
  @Override
  public boolean equals(Object obj) {
    if(obj == null || !(obj instanceof Program)) return false;
    return compareTo((Program) obj) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, revision);
  }

  @Override
  public int compareTo(Program other) {    
    // A null name sorts after any non-null name, and two null names go on to the revisions.
    if(name == null) {
      if(other.name != null) return 1;
    } else if(other.name == null) return -1;
    // Reached either with both names null, giving 0, or with both non-null. Example: programs
    // A/null and A/2 tie on name, then the null revision sorts last, so compareTo returns 1 and
    // A/2 comes first.
    int nameCompare = (name == null) ? 0 : name.compareTo(other.name);
    if(nameCompare != 0) return nameCompare;
    if(revision == null) {
      if(other.revision == null) return 0;
      else return 1;
    } else {
      if(other.revision == null) return -1;
      else return revision.compareTo(other.revision);
    }
  }

  public void setPin(int index, String name) {
    // The map is created on the first setPin; setting the same index again replaces its name.
    if(pinMap == null) pinMap = new HashMap<>();
    pinMap.put(index, name);
  }
  
  public String getPin(int index) {
    // Returns null both when no pin was ever set and when this index has no entry.
    if(pinMap != null)
      return pinMap.get(index);
    else
      return null;
  }
  

  /**
   * Get the comparator used to sort the tests of this program
   * @return	The test comparator
   */
  public Comparator<Test> getTestCompare() {
    return testCompare;
  }

  
  String name;
  String revision;
  TestList testList;
  private Long id = null;
  private transient ProgramBinList binList;
  private transient Map<Integer, String> pinMap = null;
  private transient Test xCoordTest = null;
  private transient Test yCoordTest = null;
  
  // Sorting stuff
  private transient Comparator<Test> testCompare = ApplicationSettings.getInstance().getCurrentTestSort();
}
