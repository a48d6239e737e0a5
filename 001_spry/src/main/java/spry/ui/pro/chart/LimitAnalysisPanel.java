package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;

/**
 * A table of each test's results in each group against its limits: how many fall below the low
 * and above the high limit, the yield and Cpk at the limits, and the part average testing (PAT)
 * limits (median -/+ 6 robust sigma, see BasicSummary) with how many results fall outside them.
 */
public class LimitAnalysisPanel extends TestTableChart {
	public LimitAnalysisPanel(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	@Override
	protected String[] getColumns() {
		return new String[] { "Test", "Group", "Low Limit", "High Limit", "N", "Below Low", "Above High", "Yield %", "Cpk",
				"PAT Low", "PAT High", "Outside PAT" };
	}

	@Override
	protected List<Object[]> makeRows(Test test, DataStore ds) {
		List<Object[]> rows = new ArrayList<>();
		if (test == null || test instanceof FunctionalTest)
			return rows;
		Float[] limits = TestResultScaler.makeScaledLimits(test);
		for (Map.Entry<String, GroupResults> e : partition(test, ds).entrySet()) {
			BasicSummary<String> s = getSummary(e.getValue(), test);
			double[] values = getStatistics(e.getValue()).getValues();
			if (values.length == 0)
				continue;
			Double patLow = s.getMinPatLimit(), patHigh = s.getMaxPatLimit();
			long below = count(values, v -> limits[0] != null && v < limits[0]), above = count(values, v -> limits[1] != null && v > limits[1]);
			long outsidePat = count(values, v -> (patLow != null && v < patLow) || (patHigh != null && v > patHigh));
			rows.add(new Object[] { test.toString(), e.getKey().isEmpty() ? "All" : e.getKey(), limits[0], limits[1], values.length,
					below, above, 100.0 * (values.length - below - above) / values.length, s.getCpk(), patLow, patHigh, outsidePat });
		}
		return rows;
	}

	private static long count(double[] values, java.util.function.DoublePredicate p) {
		return java.util.Arrays.stream(values).filter(p).count();
	}

	@Override
	public String getTypeName() {
		return "Limit Analysis";
	}
}
