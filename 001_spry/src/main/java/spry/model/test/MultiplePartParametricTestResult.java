package spry.model.test;

/**
 * A parametric result with one value per pin (an MPR).
 */
public interface MultiplePartParametricTestResult extends TestResult {
	float getResultValue(int index);
}
