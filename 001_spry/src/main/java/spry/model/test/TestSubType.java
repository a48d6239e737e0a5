package spry.model.test;

/**
 * The kind of a test.
 */
public enum TestSubType {
	parametric, multi, mprSinglePin, functional
}
