/*
 * Accepts a test when the given list holds a test with that number and name; a null list is
 * replaced by an empty one.
 */
package spry.model.test;

public class ListBasedTestFilter implements TestFilter {
    
    private TestList wantedTests;

    public ListBasedTestFilter(TestList tests) {
        if (tests != null) {
            this.wantedTests = tests;
        } else {
            this.wantedTests = new TestList();
        }
    }
    
    @Override
    public boolean match(long testNum, String testName) {
        return (wantedTests.getTest(testNum, testName, null) != null);
    }

}
