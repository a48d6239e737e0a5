/*
 * Builds per-test summaries in two forms: one per (test, group) cell in specificSummaries, and one
 * combined summary per test in combinedSummaries. Results arrive one at a time through addResult,
 * or as whole summaries through addValue; each feeds the cell when a group is given, and always
 * the combined summary. The statistics type of a combined summary is fixed when it is first made:
 * the instance's generator if set, else the process-wide flag.
 */
package spry.model;

import java.util.Collection;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import spry.model.test.TestResult;
import spry.model.util.SummaryList;

/**
 * Test statistics by test (row) and group (column), with a combined summary per test. Combined
 * summaries keep every value (for medians) unless the summary-statistics generator is in use.
 */
public class BasicSummaryList<C extends Comparable<C>> extends SummaryList<Test, C, BasicSummary<C>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is shared by every list in the process; changing it affects only combined
	 * summaries made afterwards.
	 */
	private static boolean useSummaryStatsGenerator = true;

	/**
	 * Transient, so after deserialization combined summaries fall back to the static flag.
	 */
	private transient Supplier<? extends StatisticalSummary> combinedSummaryGenerator;

	/** Process-wide: true gives combined summaries streaming statistics (no medians), false full ones. */
	public static void setUseSummaryStatsGenerator(boolean value) {
		useSummaryStatsGenerator = value;
	}

	public void setCombinedSummaryGenerator(Supplier<? extends StatisticalSummary> generator) {
		combinedSummaryGenerator = generator;
	}

	private StatisticalSummary newCombinedStats() {
		if (combinedSummaryGenerator != null)
			return combinedSummaryGenerator.get();
		return useSummaryStatsGenerator ? new SummaryStatistics() : new DescriptiveStatistics();
	}

	/** Adds one result of a test to its group's and its combined summary. */
	public synchronized void addResult(TestResult result, C group) {
		Test test = result.getTest();
		if (test == null)
			return;
		// A null group updates only the combined summary.
		if (group != null) {
			BasicSummary<C> s = specificSummaries.get(test, group);
			if (s == null) {
				// Cells built from single results use SummaryStatistics, so they have no median or
				// quartiles.
				s = new BasicSummary<>(test, group, new SummaryStatistics());
				specificSummaries.put(test, group, s);
			}
			s.addResult(result);
		}
		combined(test).addResult(result);
	}

	private BasicSummary<C> combined(Test test) {
		BasicSummary<C> s = combinedSummaries.get(test);
		if (s == null) {
			s = new BasicSummary<>(test, null, newCombinedStats());
			combinedSummaries.put(test, s);
		}
		return s;
	}

	public BasicSummary<C> getCompleteSummary(Test test) {
		return combinedSummaries.get(test);
	}

	public Collection<Test> getTests() {
		// A sorted copy in Test's natural order, so callers may change it freely.
		return new TreeSet<>(combinedSummaries.keySet());
	}

	@Override
	public synchronized void addValue(Test row, C col, BasicSummary<C> value) {
		if (row == null || value == null)
			return;
		if (col != null) {
			BasicSummary<C> existing = specificSummaries.get(row, col);
			// The first summary for a cell is copied into a new one rather than stored, so later
			// adds do not change the caller's object.
			if (existing == null)
				makeNewValue(row, col, value);
			else
				existing.add(value);
		}
		increaseCombined(row, value);
	}

	@Override
	protected void increaseSpecificValue(Test row, C col, BasicSummary<C> newValue, BasicSummary<C> existing) {
		if (newValue != null && existing != null)
			existing.add(newValue);
	}

	@Override
	protected void increaseCombined(Test row, BasicSummary<C> value) {
		combined(row).add(value);
	}

	@Override
	protected BasicSummary<C> makeNewValue(Test row, C col, BasicSummary<C> value) {
		// Keeps raw values when the incoming summary holds them. From a SummaryStatistics source,
		// the statistics become an aggregate without medians.
		BasicSummary<C> s = new BasicSummary<>(row, col, new DescriptiveStatistics());
		s.add(value);
		specificSummaries.put(row, col, s);
		return s;
	}
}
