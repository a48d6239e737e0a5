/*
 * Draws bars of group means with standard-deviation error bars. Normally each test gets its own
 * chart. When grouping by test, makeMultiTestChart partitions all tests' results together, keyed
 * by test and group, and makeOneChart draws them on a single chart with a null test.
 */
package spry.ui.pro.chart;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.StatisticalBarRenderer;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.util.GroupResults;

/**
 * Bars of the mean of each group's results with the standard deviation as error bars; grouped
 * by test, all tests on one chart.
 */
public class TestBarChart extends PartTestChart {
	public TestBarChart(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		if (test instanceof FunctionalTest)
			return null;
		DefaultStatisticalCategoryDataset data = new DefaultStatisticalCategoryDataset();
		for (Map.Entry<String, GroupResults> e : groupResults.entrySet()) {
			DescriptiveStatistics s = getStatistics(e.getValue());
			// Empty groups get no bar; a group of one value has no spread, so its error bar is
			// zero.
			if (s.getN() > 0)
				data.add(s.getMean(), s.getN() > 1 ? s.getStandardDeviation() : 0, "Mean", e.getKey().isEmpty() ? "All" : e.getKey());
		}
		// The axis label is the grouping list's text without brackets, e.g. "[A, B]" becomes "A,
		// B".
		CategoryAxis x = new CategoryAxis(groupingFields.isEmpty() ? "" : groupingFields.toString().replaceAll("[\\[\\]]", ""));
		// More than six bars tilt their labels by 45 degrees so they do not overlap.
		if (data.getColumnCount() > 6)
			x.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		// A null test means the combined chart, which has no single test's label.
		NumberAxis y = new NumberAxis(test == null ? "Mean" : getValueLabel(test));
		y.setAutoRangeIncludesZero(false);
		return ChartOutput.getJFreeOutput(makeChart(test, new CategoryPlot(data, x, y, new StatisticalBarRenderer()), groupResults));
	}

	@Override
	protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore) {
		// A title already set is kept; otherwise the title names the count, e.g. "Test Bar Chart
		// of 3 Tests".
		graphLabel = graphLabel != null ? graphLabel : "Test Bar Chart of " + tests.size() + " Tests";
		ChartOutput out = makeOneChart(partitionByTest(usePF, dataStore), null);
		// The null test keeps drawOnePanel and makeChart from applying any one test's limits.
		return Collections.singletonList(drawOnePanel(out, null));
	}

	@Override
	public boolean allowsGroupByTest() {
		return true;
	}

	@Override
	public String getTypeName() {
		return "Test Bar Chart";
	}
}
