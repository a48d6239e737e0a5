/*
 * Fills a statistics table. For each numeric test, partition splits the results by group, and
 * getSummary yields one row per group with values, including Cpk against the scaled limits.
 */
package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.util.GroupResults;

/**
 * A table of the statistics of each test's results in each group: count, mean, standard
 * deviation, quartiles, extremes and Cpk against the test limits.
 */
public class StatsPanel extends TestTableChart {
	public StatsPanel(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	@Override
	protected String[] getColumns() {
		return new String[] { "Test", "Group", "N", "Mean", "Std Dev", "Min", "Q1", "Median", "Q3", "Max", "Cpk" };
	}

	@Override
	protected List<Object[]> makeRows(Test test, DataStore ds) {
		List<Object[]> rows = new ArrayList<>();
		// A null or functional test adds no rows.
		if (test == null || test instanceof FunctionalTest)
			return rows;
		for (Map.Entry<String, GroupResults> e : partition(test, ds).entrySet()) {
			BasicSummary<String> s = getSummary(e.getValue(), test);
			// Groups with no non-null values get no row; key "" is shown as "All".
			if (s.getN() > 0)
				rows.add(new Object[] { test.toString(), e.getKey().isEmpty() ? "All" : e.getKey(), s.getN(), s.getMean(),
						s.getStandardDeviation(), s.getMin(), s.getQ1(), s.getMedian(), s.getQ3(), s.getMax(), s.getCpk() });
		}
		return rows;
	}

	@Override
	public String getTypeName() {
		return "Statistics";
	}
}
