package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;
import spry.util.NewOptionsManager;

/**
 * Test-retest agreement (Cohen's kappa) of pass/fail for the parts tested again
 * (ChartHelper.getRetestPairs), of the part as a whole and of each test: the first and the retest
 * verdicts make a 2x2 table, kappa = (po - pe) / (1 - pe) with po the share of pairs that agree
 * and pe the agreement expected from the pass rates of first and retest (1 when pe is 1). A retest
 * without a result of the test agrees with the first when "Assume Missing Retest Point Matches
 * Original in Kappa" is on; otherwise the pair is left out for that test.
 */
public class KappaCorrelation extends TestTableChart {
	private List<PartInsertion[]> pairs = Collections.emptyList();

	public KappaCorrelation(DataStore ds) {
		super(ds, null);
	}

	@Override
	protected List<Test> getDefaultTests(DataStore ds) {
		List<Test> all = new ArrayList<>(ds.getTestHolder().getTestList().getTests());
		Collections.sort(all);
		return all;
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		pairs = ChartHelper.getRetestPairs(ds);
		return super.makeCharts(ds);
	}

	@Override
	protected String[] getColumns() {
		return new String[] { "Test", "Pairs", "Both Pass", "Both Fail", "Pass, Retest Fail", "Fail, Retest Pass", "Agreement %", "Kappa" };
	}

	@Override
	protected List<Object[]> makeRows(Test test, DataStore ds) {
		boolean assumeMatch = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.ASSUME_ORIGINAL_MATCH);
		long[] table = new long[4];
		for (PartInsertion[] pair : pairs) {
			boolean firstFailed, retestFailed;
			if (test == null) {
				firstFailed = pair[0].isPartFailed();
				retestFailed = pair[1].isPartFailed();
			} else {
				TestResult r1 = pair[0].getResultForTest(test), r2 = pair[1].getResultForTest(test);
				if (r1 == null || (r2 == null && !assumeMatch))
					continue;
				firstFailed = r1.isTestFailed();
				retestFailed = r2 == null ? firstFailed : r2.isTestFailed();
			}
			table[(firstFailed ? 2 : 0) + (retestFailed ? 1 : 0)]++;
		}
		long n = table[0] + table[1] + table[2] + table[3];
		if (n == 0)
			return Collections.emptyList();
		double po = (double) (table[0] + table[3]) / n;
		double pass1 = (double) (table[0] + table[1]) / n, pass2 = (double) (table[0] + table[2]) / n;
		double pe = pass1 * pass2 + (1 - pass1) * (1 - pass2);
		double kappa = pe == 1 ? 1 : (po - pe) / (1 - pe);
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { test == null ? "Part Pass/Fail" : test.toString(), n, table[0], table[3], table[1], table[2], 100 * po, kappa });
		return rows;
	}

	@Override
	public String getTypeName() {
		return "Kappa Correlation";
	}
}
