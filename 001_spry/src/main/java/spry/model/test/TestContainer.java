package spry.model.test;

import spry.model.Test;

/**
 * A view whose rows are tests.
 */
public interface TestContainer {
	Test getTest(int row);
}
