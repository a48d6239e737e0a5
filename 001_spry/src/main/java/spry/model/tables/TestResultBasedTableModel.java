package spry.model.tables;

import spry.model.Test;
import spry.model.part.PartInsertion;

/**
 * A table of test results: the test and the part a cell belongs to (null where it has none).
 */
public interface TestResultBasedTableModel {

	Test getTest(int row, int col);

	PartInsertion getPartInsertion(int row, int col);
}
