/*
 * Counting happens once, in the constructor, and the rows are fixed after it. Executions and
 * failures are summed per test (and per head/site group with sites) over the basic summary lists
 * of all insertions. Hard-bin counts come from the parts that failed. Soft-bin counts are not
 * computed here; they come from a TestBinMapping set later, which refreshes the table. getValueAt
 * picks each cell by column name, so one row layout serves both column sets.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

import spry.model.BasicSummary;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.bin.Bin;
import spry.model.bin.HardBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.test.TestBinMapping;
import spry.util.NewOptionsManager;

/**
 * Test failures: per test (or per test and site), how often it ran and failed, and the soft and
 * hard bins its failing parts went to. Tests without failures are left out unless "Show Tests
 * with 0 Failures" is set.
 */
public class TestSiteSummaryModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] SITE_COLUMNS = { "Test Name", "Head", "Site", "Test #", "Tested", "Failed", "Fail %", "Soft Bins",
			"Hard Bins" };

	private static final String[] TEST_COLUMNS = { "Test Name", "Test #", "Tested", "Failed", "Fail %", "Soft Bins", "Hard Bins" };

	private boolean useSites;

	private String[] columns;

	/** Each row: test, site (null without sites), executions, failures. */
	private List<Object[]> rows = new ArrayList<>();

	/**
	 * Keyed by test only, not by site, so in site mode every site row of a test shows the same
	 * hard-bin text; the TreeMap orders bins by HardBin's natural order.
	 */
	private Map<Test, Map<HardBin, Integer>> hardBins = new HashMap<>();

	private TestBinMapping testBinMapping;

	public TestSiteSummaryModel(boolean useSites, List<LotInsertion> insertions) {
		this.useSites = useSites;
		this.columns = useSites ? SITE_COLUMNS : TEST_COLUMNS;
		// Null insertions leave an empty table whose columns are still set.
		if (insertions == null) {
			return;
		}
		boolean showPassed = NewOptionsManager.getInstance().optionIsTrue("Show Tests with 0 Failures");
		// The key is the list (test, group), with "" as the group without sites; list equality
		// merges the same test and site across insertions, and insertion order keeps first-seen
		// order. Example: test 100 on site 1 with 50 run/2 failed in one lot and 40/0 in another
		// gives one row of 90 tested, 2 failed.
		Map<List<Object>, long[]> counts = new LinkedHashMap<>();
		for (LotInsertion li : insertions) {
			// The continue skips the whole insertion, its parts' hard bins included.
			if (li.getPartResultHolder().getBasicSummaryList() == null) {
				continue;
			}
			for (BasicSummary<TesterHeadSite> s : useSites ? li.getPartResultHolder().getBasicSummaryList().getAllSpecificSummaries()
					: li.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values()) {
				if (s.getTest() == null || s.getTest().getNumber() < 0) {
					continue;
				}
				long[] c = counts.computeIfAbsent(Arrays.asList(s.getTest(), useSites ? s.getSummaryGroup() : ""), k -> new long[2]);
				c[0] += s.getExecutions();
				c[1] += s.getFailures();
			}
			for (PartInsertion p : li.getPartResultHolder().getParts()) {
				// Superseded parts, parts with no failed-test list and parts without a hard bin
				// add no hard-bin count.
				if (p.isSuperseded() || p.getFailedTests() == null || p.getHardwareBin() == null) {
					continue;
				}
				// getSummaryTests counts an MPR pin failure under its MPR test, and as a set
				// counts each test once per part.
				for (Test t : TestBinMapping.getSummaryTests(p)) {
					hardBins.computeIfAbsent(t, k -> new TreeMap<>()).merge(p.getHardwareBin(), 1, Integer::sum);
				}
			}
		}
		counts.forEach((key, c) -> {
			// Filtering runs after all insertions are summed, so a test that failed in any one
			// insertion is kept.
			if (c[1] > 0 || showPassed) {
				rows.add(new Object[] { key.get(0), key.get(1), c[0], c[1] });
			}
		});
	}

	/**
	 * Both bin columns are last in either column set, so these indexes hold for sites and tests
	 * alike.
	 */
	public int getSoftBinIndex() {
		return columns.length - 2;
	}

	public int getHardBinIndex() {
		return columns.length - 1;
	}

	public void setTestBinMapping(TestBinMapping testBinMapping) {
		this.testBinMapping = testBinMapping;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int col) {
		return columns[col];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		String name = columns[col];
		return name.equals("Head") || name.equals("Site") ? Short.class
				: name.equals("Test #") || name.equals("Tested") || name.equals("Failed") ? Long.class
						: name.equals("Fail %") ? Double.class : String.class;
	}

	@Override
	public Object getValueAt(int row, int col) {
		Object[] r = rows.get(row);
		Test test = (Test) r[0];
		// The counts were stored as boxed longs from the long[] pairs, so these casts hold.
		long tested = (Long) r[2], failed = (Long) r[3];
		switch (columns[col]) {
		case "Test Name":
			return test.getName();
		case "Head":
			// In site mode the group in r[1] is the summary's head/site.
			return ((TesterHeadSite) r[1]).getHeadNumber();
		case "Site":
			return ((TesterHeadSite) r[1]).getSiteNumber();
		case "Test #":
			return test.getNumber();
		case "Tested":
			return tested;
		case "Failed":
			return failed;
		case "Fail %":
			// Rounded to two decimals: 3 failed of 7 gives 10000*3/7 = 4285.7, rounded 4286, shown
			// 42.86; nothing tested gives null.
			return tested == 0 ? null : Math.round(10000.0 * failed / tested) / 100.0;
		case "Soft Bins":
			// Soft bins stay empty until setTestBinMapping is called.
			return testBinMapping == null ? "" : binText(testBinMapping.getBinCounts(test));
		default:
			return binText(hardBins.get(test));
		}
	}

	/** "bin (count)" for each bin, e.g. "5 (3), 7 (1)". */
	private static String binText(Map<?, Integer> bins) {
		if (bins == null) {
			return "";
		}
		return bins.entrySet().stream().map(e -> ((Bin<?>) e.getKey()).getNumber() + " (" + e.getValue() + ")")
				.collect(Collectors.joining(", "));
	}
}
