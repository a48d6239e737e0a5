package spry.model.test;

/**
 * The result of a parametric test.
 */
public interface ParametricTestResult extends TestResult {
}
