/*
 * Counts, for each test, the counted parts that failed it and draws the counts as Pareto charts.
 * There is one chart overall, or one per insertion when the per-file option is on and the store
 * has more than one lot insertion. Counts are kept per file key in the order first seen.
 */
package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import spry.input.DataRecord;
import spry.model.DataStore;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;
import spry.util.NewOptionsManager;

/**
 * Pareto of the tests by the number of counted parts (see ChartHelper.getCountedParts) that
 * failed them, or only the first test each part failed when the option says so; one chart per
 * file when the option says so.
 */
public class TestFailPareto extends DataStoreChart {
	public TestFailPareto(DataStore ds) {
		super(ds);
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		NewOptionsManager om = NewOptionsManager.getInstance();
		boolean firstOnly = om.optionIsTrue(NewOptionsManager.SHOW_FIRST_FAIL_TEST_ONLY);
		boolean perFile = om.optionIsTrue(NewOptionsManager.PARETO_PER_FILE) && ds.getLotInsertions().size() > 1;
		Map<String, Map<String, Long>> counts = new LinkedHashMap<>();
		for (PartInsertion p : ChartHelper.getCountedParts(ds)) {
			if (p.getPartResultList() == null)
				continue;
			// Key "" gives a single chart; per file the key is " - " plus the insertion, which is
			// appended to the title.
			Map<String, Long> fileCounts = counts.computeIfAbsent(perFile ? " - " + p.getInsertion() : "", k -> new LinkedHashMap<>());
			List<String> failed = new ArrayList<>();
			for (DataRecord r : p.getPartResultList()) {
				if (!(r instanceof TestResult))
					continue;
				TestResult tr = (TestResult) r;
				String test = String.valueOf(tr.getTest());
				// Failures marked invalid are not counted, and a test failed twice by one part
				// counts once.
				if (tr.isTestFailed() && !tr.isTestFailedInvalid() && !failed.contains(test)) {
					failed.add(test);
					// With the first-fail option, only the first failing test in the part's record
					// order is counted.
					if (firstOnly)
						break;
				}
			}
			failed.forEach(t -> fileCounts.merge(t, 1L, Long::sum));
		}
		List<JComponent> panels = new ArrayList<>();
		counts.forEach((file, testCounts) -> {
			// Files whose parts failed nothing get no chart.
			if (testCounts.values().stream().anyMatch(n -> n > 0))
				panels.add(ChartHelper.makePlainChartPanel(ChartHelper.makePareto(getTypeName() + file, "Test", testCounts), chartSize));
		});
		return panels;
	}

	@Override
	public String getTypeName() {
		return "Test Fail Pareto";
	}
}
