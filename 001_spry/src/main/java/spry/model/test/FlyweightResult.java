/*
 * Pairs an existing test result with one float value. The float is reported as the only result,
 * both for display and for ordering. Keys, values, parents, part, test, limits, conditions and
 * failure flags are read from and written to the wrapped result. Sorting compares the float first
 * and defers to the wrapped result only on ties. toString uses the test's own formatting when the
 * wrapped result belongs to a parametric test.
 */
package spry.model.test;

import java.util.Iterator;
import java.util.List;

import spry.model.DataHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

public class FlyweightResult implements TestResult {

    /**
     * Supplies everything except the result value; every setter other than the result-string and
     * result-count ones writes through to it.
     */
    private TestResult wrapped;
    /**
     * The single value exposed by getResultValue, getResultN and the string forms, fixed at
     * construction.
     */
    private float       result;

    public FlyweightResult (TestResult tr, float result) {
        this.result = result;
        wrapped     = tr;
    }

    @Override
    public TestResult getLightweightCopy() {
        // Already holds only a reference and a float, so it serves as its own lightweight copy.
        return this;
    }

    @Override
    public int compareTo(TestResult o) {

        // A null other result sorts after this one.
        if (o == null) {
            return -1;
        }

        // Only the other's first result is compared, e.g. 1.5 against 2.0 gives -1; equal values
        // fall through to the wrapped result's comparison.
        final float otherResult = o.getResultN(0);

        if (result < otherResult) {
            return -1;
        } else if (result > otherResult) {
            return 1;
        }

        return wrapped.compareTo(o);
    }

    @Override
    public float getResultValue () {
        return result;
    }

    @Override
    public Iterator<String> getKeyNames ()
            throws UnsupportedOperationException {
        return wrapped.getKeyNames();
    }

    @Override
    public Object getKey (String name)
            throws UnsupportedOperationException {
        return wrapped.getKey(name);
    }

    @Override
    public void setKey (String name, String value)
            throws UnsupportedOperationException {
        wrapped.setKey(name, value);
    }

    @Override
    public Iterator<String> getValueNames ()
            throws UnsupportedOperationException {
        return wrapped.getValueNames();
    }

    @Override
    public Object getValue (String valueName)
            throws UnsupportedOperationException {
        return wrapped.getValue(valueName);
    }

    @Override
    public void setValue (String valueName, String value)
            throws UnsupportedOperationException {
        wrapped.setValue(valueName, value);
    }

    @Override
    public Iterator<String> getParentNames ()
            throws UnsupportedOperationException {
        return wrapped.getParentNames();
    }

    @Override
    public DataHolder getParent (String parentName)
            throws UnsupportedOperationException {
        return wrapped.getParent(parentName);
    }

    @Override
    public void setParent (String parentName, DataHolder parent)
            throws UnsupportedOperationException {
        this.wrapped.setParent(parentName, parent);
    }

    @Override
    public List<String> getSubListNames ()
            throws UnsupportedOperationException {
        return wrapped.getSubListNames();
    }

    @Override
    public Iterable<? extends DataHolder> getSubList (String listName)
            throws UnsupportedOperationException {
        return wrapped.getSubList(listName);
    }

    @Override
    public boolean isFailed() {
        return wrapped.isFailed();
    }

    @Override
    public boolean isFailedInvalid() {
        return wrapped.isFailedInvalid();
    }

    @Override
    public PartInsertion getPart() {
        return wrapped.getPart();
    }

    @Override
    public void setPart(PartInsertion part) {
        wrapped.setPart(part);
    }
    
    @Override
    public Test getTest() {
        return wrapped.getTest();
    }

    @Override
    public void setTest(Test test) {
        wrapped.setTest(test);
    }

    @Override
    public boolean isTestFailed() {
        return wrapped.isTestFailed();
    }

    @Override
    public void setTestFailed(boolean failed) {
        wrapped.setTestFailed(failed);
    }

    @Override
    public boolean isTestFailedInvalid() {
        return wrapped.isTestFailedInvalid();
    }

    @Override
    public void setTestFailedInvalid(boolean failedInvalid) {
        wrapped.setTestFailedInvalid(failedInvalid);
    }

    @Override
    public String getResultString() {
        // Returns an empty string when the wrapped result marks the complete result invalid,
        // otherwise the plain float text, e.g. 0.25f gives "0.25".
        if (isCompleteResultNotValid()) {
            return "";
        }
        return Float.toString(this.result);
    }

    /**
     * Ignored: the string form is always derived from the stored float.
     */
    @Override
    public void setResultString(String resultString) {
    };

    @Override
    public int getResultCount() {
        // Always one, whatever the wrapped result holds; setResultCount below is ignored.
        return 1;
    }

    @Override
    public void setResultCount(int count) {
    };

    @Override
    public float getResultN(int index) {
        // The index is ignored; every index yields the same stored value.
        return this.result;
    }

    @Override
    public void setResultN(int index, float result) {
        // Writes to the wrapped result; the value returned by getResultN here stays the one given
        // at construction.
        wrapped.setResultN(index, result);
    }

    @Override
    public boolean isCompleteResultNotValid() {
        return wrapped.isCompleteResultNotValid();
    }

    @Override
    public boolean isTestNotExecuted() {
        return wrapped.isTestNotExecuted();
    }

    @Override
    public TestConditionSet getTestConditionN(int i) {
        return wrapped.getTestConditionN(i);
    }

    @Override
    public void setTestConditionN(int i, TestConditionSet condition) {
        wrapped.setTestConditionN(i, condition);
    };

    @Override
    public Float getLowLimit() {
        return wrapped.getLowLimit();
    }

    @Override
    public Float getHighLimit() {
        return wrapped.getHighLimit();
    }

    @Override
    public String toString () {

        // Formats through ParametricTest only when a wrapped result exists and its test is
        // parametric; otherwise the plain float text is used.
        final ParametricTest test = (wrapped != null)
                                    ? (wrapped.getTest() instanceof ParametricTest)
                                      ? (ParametricTest) wrapped.getTest()
                                      : null
                                    : null;

        if ((wrapped != null) && (test != null)) {
            return test.formatResult(result);
        }

        return Float.toString(result);
    }

}
