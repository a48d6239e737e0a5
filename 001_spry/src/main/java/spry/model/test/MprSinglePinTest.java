/*
 * Presents one pin of a multiple-result parametric test as a test of its own, named after the
 * parent test and the pin. Number, limits, unit, program, conditions, pin map and the part-fail
 * flag are read from the parent. The setters for number, conditions and that flag write to the
 * parent, so every pin test of the same parent shares them. Only the pin index and test order are
 * held here.
 */
package spry.model.test;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import spry.model.DataHolder;
import spry.model.Pin;
import spry.model.Program;
import spry.model.Test;
import spry.model.TestConditionSet;

public class MprSinglePinTest extends Test {

    /**
     * The parent test that supplies the shared attributes.
     */
    private MultipleParametricTest test;
    /**
     * The pin's index as given by the parent when it creates this test, changeable through
     * setIndex.
     */
    private int index;
    private int testOrder;

    public MprSinglePinTest(MultipleParametricTest test, String pinName, int index) {
        this.test = test;
        this.index = index;

        // The name is the parent's name, an underscore and the pin name, e.g. parent "LEAK" with
        // pin "A3" gives "LEAK_A3"; the parent must already have a name, as StringBuilder rejects
        // null.
        StringBuilder sb = new StringBuilder(test.getName());
        sb.append("_").append(pinName);
        setName(sb.toString());
    }

    /** The MPR's test, under which its results are summarised. */
    public MultipleParametricTest getMultipleParametricTest() {
        return test;
    }

    @Override
    public long getNumber() {
        return test.getNumber();
    }

    @Override
    public void setNumber(long value) {
        // Renumbering here renumbers the parent and so every sibling pin test.
        test.setNumber(value);
    }

    @Override
    public Float getHighLimit() {
        return test.getHighLimit();
    }

    /**
     * Limits cannot be set per pin; the parent's limits always apply.
     */
    @Override
    public void setHighLimit(Float value) {
    }

    @Override
    public Float getLowLimit() {
        return test.getLowLimit();
    }

    @Override
    public void setLowLimit(Float f) {
    }

    @Override
    public Program getProgram() {
        return test.getProgram();
    }

    @Override
    public int compareTo(Test o) {
        return 0;
    }

    @Override
    public void setTestOrder(int value) {
        testOrder = value;
    }

    /**
     * Reported as parametric regardless of the parent.
     */
    @Override
    public boolean isParametric() {
        return true;
    }

    @Override
    public String getUnit() {
        return test.getUnit();
    }

    @Override
    public void setUnit(String value) {
    }

    @Override
    public int getTestOrder() {
        return testOrder;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean isDoesNotAffectPartFail() {
        return test.isDoesNotAffectPartFail();
    }

    @Override
    public void setDoesNotAffectPartFail(boolean value) {
        // Changes the flag for the parent and thereby for every pin test sharing it.
        test.setDoesNotAffectPartFail(value);
    }

    @Override
    public void addTestCondition(TestConditionSet tc) {
        // The condition is added to the parent's set, which getTestConditions returns.
        test.addTestCondition(tc);
    }

    @Override
    public Set<TestConditionSet> getTestConditions() {
        return test.getTestConditions();
    }

    @Override
    public Map<Integer, Pin> getPinMap() {
        return test.getPinMap();
    }

    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public Object getKey(String name) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public void setKey(String name, String value) throws UnsupportedOperationException {
    }

    @Override
    public Iterator<String> getValueNames() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public Object getValue(String valueName) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public void setValue(String valueName, String value) throws UnsupportedOperationException {
    }

    @Override
    public Iterator<String> getParentNames() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public DataHolder getParent(String parentName) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {
    }

    @Override
    public List<String> getSubListNames() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public TestSubType getSubType() {
        return TestSubType.mprSinglePin;
    }
}
