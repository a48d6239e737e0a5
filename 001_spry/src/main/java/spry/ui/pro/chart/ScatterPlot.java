/*
 * Draws one scatter chart per test after the first. makeCharts drops functional tests and keeps
 * the first remaining test as x. It then partitions each other test's results by group, and
 * makeOneChart pairs each result with the same part's result of the x test.
 */
package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.FunctionalTest;
import spry.model.test.NumericResult;
import spry.model.test.TestResult;
import spry.model.util.GroupResults;

/**
 * Scatter plot of the results of the first chosen test (x) against each other chosen test (y),
 * a point for each part with both, one series per group. Needs two tests.
 */
public class ScatterPlot extends PartTestChart {
	public ScatterPlot(DataStore ds) {
		super(ds, null);
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		if (tests == null)
			tests = TestSelectionManager.getInstance().selectTests(ds, this);
		// The list is copied before removing functional tests, so the list handed in or chosen
		// stays unchanged.
		tests = new ArrayList<>(tests);
		tests.removeIf(t -> t instanceof FunctionalTest);
		// With fewer than two numeric tests there is no pair to plot, so no charts are made.
		if (tests.size() < 2) {
			logger.info("A scatter plot needs two tests with numeric results");
			return Collections.emptyList();
		}
		List<JComponent> panels = new ArrayList<>();
		// Index 0 is the x test, so only the tests after it get charts.
		for (Test y : tests.subList(1, tests.size()))
			panels.add(drawOnePanel(makeOneChart(partition(y, ds), y), y));
		return panels;
	}

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		Test xTest = tests.get(0);
		XYSeriesCollection data = new XYSeriesCollection();
		for (Map.Entry<String, GroupResults> e : groupResults.entrySet()) {
			// Point order does not matter here, so the series is unsorted and allows duplicate x
			// values.
			XYSeries series = new XYSeries(e.getKey().isEmpty() ? "All" : e.getKey(), false, true);
			for (NumericResult r : e.getValue().getResults()) {
				PartInsertion p = ((TestResult) r).getPart();
				// Parts without an x-test result, with no values, or whose first value is NaN give
				// no point, so a series can hold fewer points than its group's results.
				TestResult x = p == null ? null : p.getResultForTest(xTest);
				if (x != null && x.getResultCount() > 0 && !Float.isNaN(x.getResultN(0)))
					series.add(getTestResultScaler().transform(x), getTestResultScaler().transform(r));
			}
			data.addSeries(series);
		}
		return ChartOutput.getJFreeOutput(makeChart(test, makeXYPlot(data, getValueLabel(xTest), getValueLabel(test)), groupResults));
	}

	@Override
	protected String getChartTitle(Test test) {
		// The y test comes first in the title, e.g. "B vs A" for y test B and x test A.
		return test + " vs " + tests.get(0);
	}

	@Override
	public boolean allowsLineFitting() {
		return true;
	}

	@Override
	public String getTypeName() {
		return "Scatter Plot";
	}
}
