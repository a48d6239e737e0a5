package spry.model.test;

/**
 * Chooses tests by number and name.
 */
public interface TestFilter {
	boolean match(long testNum, String testName);
}
