package spry.model.test;

/**
 * One or more numeric values.
 */
public interface NumericResult {
	int getResultCount();

	float getResultN(int index);
}
