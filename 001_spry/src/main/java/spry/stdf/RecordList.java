package spry.stdf;

import java.util.ArrayList;

import spry.input.DataRecord;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;

/**
 * The result records of a part, in the order they were read.
 */
public class RecordList extends ArrayList<DataRecord> {
	private static final long serialVersionUID = 1L;

	/** The part's test results, each filed under its test; results of other parts are left out. */
	public ResultsForTest<PartInsertion, Test> getResults(PartInsertion part) {
		ResultsForTest<PartInsertion, Test> results = new ResultsForTest<>(part);
		for (DataRecord r : this) {
			if (r instanceof TestResult) {
				TestResult tr = (TestResult) r;
				if (tr.getPart() == null || tr.getPart() == part) results.add(tr.getTest(), tr);
			}
		}
		return results;
	}
}
