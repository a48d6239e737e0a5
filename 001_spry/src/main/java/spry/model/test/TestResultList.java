package spry.model.test;

import java.util.ArrayList;

/**
 * Several results of one test for one part, in the order they were measured.
 */
public class TestResultList extends ArrayList<TestResult> {
	private static final long serialVersionUID = 1L;

	public TestResult getLatestResult() {
		return isEmpty() ? null : get(size() - 1);
	}

	public int getResultCount() {
		return size();
	}
}
