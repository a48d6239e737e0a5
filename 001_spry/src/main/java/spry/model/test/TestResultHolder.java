package spry.model.test;

import spry.input.DataRecord;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;

/**
 * The results of a store's parts, looked up by test.
 */
public class TestResultHolder {
	private final PartResultHolder parts;

	public TestResultHolder(PartResultHolder parts) {
		this.parts = parts;
	}

	/** The part's (last) result for the test, or null. */
	public TestResult getResultForPart(Test test, PartInsertion part) {
		return part == null ? null : part.getResultForTest(test);
	}

	/** Every result of the test, each filed under its part. */
	public ResultsForTest<Test, PartInsertion> getAllResultsForTest(Test test) {
		ResultsForTest<Test, PartInsertion> results = new ResultsForTest<>(test);
		for (PartInsertion part : parts.getParts()) {
			if (part.getPartResultList() == null)
				continue;
			for (DataRecord r : part.getPartResultList())
				if (r instanceof TestResult && test.equals(((TestResult) r).getTest()))
					results.add(part, (TestResult) r);
		}
		return results;
	}
}
