package spry.model.test;

/**
 * A parametric result with one value per pin (an MPR).
 */
public interface MultiplePartParametricTestResult extends TestResult {
	default float getResultValue(int index) {
		return getResultN(index);
	}
}
