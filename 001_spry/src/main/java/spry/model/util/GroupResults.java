package spry.model.util;

import java.util.ArrayList;
import java.util.List;

import spry.model.test.NumericResult;

/**
 * The results of one group (a site, a lot, a pass/fail class) for a chart.
 */
public class GroupResults {
	private final List<NumericResult> results = new ArrayList<>();

	public void add(NumericResult result) {
		results.add(result);
	}

	public List<NumericResult> getResults() {
		return results;
	}
}
