package spry.model.test;

import spry.model.DataHolder;

/**
 * Something that holds tests: a program, or all programs of a store.
 */
public interface TestHolder extends DataHolder {
	TestList getTestList();
}
