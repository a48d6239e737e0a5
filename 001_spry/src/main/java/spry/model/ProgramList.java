package spry.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import spry.model.test.TestHolder;
import spry.model.test.TestList;
import spry.model.util.IteratorList;

/**
 * Class for grouping Program instances to make their tests accessible from the base data model.<br>
 * The base data model needs to be aware of all possible tests that could associate to results.  Therefore, all Program instances should be added to an instance of this class.  In this case the base model uses the TestList in this class to access all Test instances.
 */
public class ProgramList implements TestHolder {
  /**
   * Create an empty ProgramList
   */
  ProgramList() {    
    // The test list exists from construction, so getTestList never returns null.
    testList = new TestList();
    // Keyed by program name; every aggregation below visits programs in this sorted key order.
    programs = new TreeMap<String, Program>();
  }
 
  @Override
  public TestList getTestList() {
    return testList;
  }
  

  
  @Override
  public Iterator<String> getKeyNames() throws UnsupportedOperationException {
    // Compile the key names from all programs
    IteratorList<String> l = new IteratorList<>();
    // Adds one iterator per program, in the map's key order.
    for(Program p:programs.values()) 
      l.addIterator(p.getKeyNames());
    return l;
  }

  @Override
  public Object getKey(String name) throws UnsupportedOperationException {
    // Try each program to retrieve the key
    Object key = null;
    // The first program in key order with a non-null key wins; null when none has it or the list
    // is empty.
    for(Program p:programs.values()) {
      key = p.getKey(name);
      if(key != null)
        return key;
    }
    return null;
  }

  @Override
  public void setKey(String name, String value)
      throws UnsupportedOperationException {
    // Not possible to set key for a list

  }

  @Override
  public Iterator<String> getValueNames() throws UnsupportedOperationException {
    // Collect the value names from each program
    IteratorList<String> l = new IteratorList<>();
    for(Program p:programs.values())
      l.addIterator(p.getValueNames());
    return l;
  }

  @Override
  public Object getValue(String valueName) throws UnsupportedOperationException {
    // Try each program, probably won't see this used...
    Object value = null;
    for(Program p:programs.values()) {
      value = p.getValue(valueName);
      if(value != null)
        return value;
    }
    return null;
  }

  @Override
  public void setValue(String valueName, String value)
      throws UnsupportedOperationException {
    // Can't set value of entire list

  }

  @Override
  public Iterator<String> getParentNames() throws UnsupportedOperationException {
    // Collect parent names from each program
    IteratorList<String> l = new IteratorList<>();
    for(Program p:programs.values())
      l.addIterator(p.getParentNames());
    return l;
  }

  @Override
  public DataHolder getParent(String parentName)
      throws UnsupportedOperationException {
    // parentName is ignored; there is only one parent, null until setParent is called.
    return parent;
  }

  @Override
  public void setParent(String parentName, DataHolder parent)
      throws UnsupportedOperationException {
    this.parent = parent;
    
  }

  @Override
  public List<String> getSubListNames() throws UnsupportedOperationException {
    List<String> l = new LinkedList<>();
    // The only sub-list name. getSubList ignores listName and builds a new list on each call, so
    // changing the result does not touch the map.
    l.add("Programs");    
    return l;
  }

  @Override
  public List<? extends DataHolder> getSubList(String listName)
      throws UnsupportedOperationException {
    List<DataHolder> l = new ArrayList<>();
    for(Program p:programs.values())
      l.add(p);
    return l;
  }

  private DataHolder parent = null;
  private TestList testList;
  private TreeMap<String, Program> programs;
  
}
