package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.List;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.util.NewOptionsManager;

/**
 * A table of the statistics the store keeps for each test (executions, failures, mean, standard
 * deviation, extremes and Cpk against the limits), with the Cpk against the goal (spec) limits
 * when the option says so. Without tests handed in, every test with statistics.
 */
public class TestStatisticsTable extends TestTableChart {
	public TestStatisticsTable(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	@Override
	protected List<Test> getDefaultTests(DataStore ds) {
		return new ArrayList<>(ds.getPartResultHolder().getBasicSummaryList().getTests());
	}

	@Override
	protected String[] getColumns() {
		return new String[] { "Test", "Units", "Low Limit", "High Limit", "Executions", "Failures", "Fail %", "Mean", "Std Dev",
				"Min", "Max", "Cpk", "Goal Cpk" };
	}

	@Override
	protected List<Object[]> makeRows(Test test, DataStore ds) {
		List<Object[]> rows = new ArrayList<>();
		BasicSummary<TesterHeadSite> s = test == null ? null : ds.getPartResultHolder().getBasicSummaryList().getCompleteSummary(test);
		if (s == null)
			return rows;
		boolean goal = NewOptionsManager.getInstance().optionIsTrue("Include Goal Cpk in TestStatsTable When Set");
		rows.add(new Object[] { test.toString(), test.getUnit(), test.getLowLimit(), test.getHighLimit(), s.getExecutions(),
				s.getFailures(), s.getFractionFailed() == null ? null : 100.0 * s.getFractionFailed(), s.getMean(),
				s.getStandardDeviation(), s.getMin(), s.getMax(), cpk(s, test.getLowLimit(), test.getHighLimit()),
				goal ? cpk(s, s.getLowGoalLimit(), s.getHighGoalLimit()) : null });
		return rows;
	}

	private static Double cpk(BasicSummary<?> s, Float low, Float high) {
		Double mean = s.getMean(), sd = s.getStandardDeviation();
		if (mean == null || sd == null || sd.isNaN() || sd == 0 || (low == null && high == null))
			return null;
		return Math.min(low == null ? Double.MAX_VALUE : (mean - low) / (3 * sd), high == null ? Double.MAX_VALUE : (high - mean) / (3 * sd));
	}

	@Override
	public String getTypeName() {
		return "Test Stats Table";
	}
}
