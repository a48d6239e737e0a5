package spry.ui.pro.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.inference.OneWayAnova;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.util.NewOptionsManager;

/**
 * A chart of the results of tests over the parts of a store (superseded parts left out), one
 * chart per test, the results split into groups by the grouping fields (one group "" without
 * any). Without tests handed in, TestSelectionManager asks for them. Settings come from the chart
 * preferences: "Draw limits" (the test limits as lines), "Use Anova" (the statistics and a one-way
 * ANOVA across the groups as a subtitle) and "Fit Line Using Method" (a least-squares line where
 * the chart allows line fitting).
 */
public abstract class PartTestChart extends DataStoreChart {
	protected List<Test> tests;
	protected String graphLabel, xLabel, yLabel;
	protected List<GroupingOptions> groupingFields = new ArrayList<>();
	protected Map<GroupingOptions, Collection<String>> groupFieldValues = new HashMap<>();
	protected boolean drawLimits, drawStatsOnChart, fitLine;
	private final TestResultScaler testResultScaler = new TestResultScaler();

	protected PartTestChart(DataStore ds, List<Test> tests) {
		super(ds);
		this.tests = tests;
		Preferences prefs = ChartHelper.getPreferences();
		drawLimits = prefs.getBoolean("Draw limits", true);
		drawStatsOnChart = prefs.getBoolean("Use Anova", false);
		fitLine = prefs.getBoolean("Fit Line Using Method", false);
	}

	public List<Test> getTests() {
		return tests;
	}

	public void setTests(List<Test> tests) {
		this.tests = tests;
	}

	public List<GroupingOptions> getGroupingFields() {
		return groupingFields;
	}

	public void setGroupingFields(List<GroupingOptions> fields) {
		groupingFields = new ArrayList<>(fields);
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		if (tests == null)
			tests = TestSelectionManager.getInstance().selectTests(ds, this);
		if (tests.isEmpty())
			return Collections.emptyList();
		if (groupingFields.contains(GroupingOptions.CONDITION) && !groupFieldValues.containsKey(GroupingOptions.CONDITION))
			groupFieldValues.put(GroupingOptions.CONDITION, ds.getAllConditionNames());
		if (groupingFields.contains(GroupingOptions.TEST) && allowsGroupByTest())
			return makeMultiTestChart(groupingFields.contains(GroupingOptions.PASS_FAIL), ds);
		return drawEachTest(ds);
	}

	protected List<JComponent> drawEachTest(DataStore ds) {
		List<JComponent> panels = new ArrayList<>();
		for (Test test : tests) {
			ChartOutput out = makeOneChart(partition(test, ds), test);
			if (out != null)
				panels.add(drawOnePanel(out, test));
		}
		return panels;
	}

	protected JPanel drawOnePanel(ChartOutput chart, Test test) {
		if (chart.getChart() == null) {
			JPanel panel = new JPanel(new java.awt.BorderLayout());
			panel.add(chart.getComponent());
			return panel;
		}
		ChartPanel panel = ChartHelper.makePlainChartPanel(chart.getChart(), chartSize);
		if (test != null && getLimitsAreHorizontal()) {
			Float[] limits = TestResultScaler.makeScaledLimits(test);
			panel.setIncludeScaleToLimits(true);
			panel.setLowYLimit(limits[0]);
			panel.setHighYLimit(limits[1]);
		}
		return panel;
	}

	/** The tests on one chart; by default each test on its own. */
	protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore) {
		return drawEachTest(dataStore);
	}

	protected abstract ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test);

	public boolean allowsLineFitting() {
		return false;
	}

	public boolean allowsGroupByTest() {
		return false;
	}

	protected boolean getLimitsAreHorizontal() {
		return true;
	}

	protected TestResultScaler getTestResultScaler() {
		return testResultScaler;
	}

	/** The valid results of the test for the store's parts, by group. */
	protected Map<String, GroupResults> partition(Test test, DataStore ds) {
		Map<String, GroupResults> groups = new TreeMap<>();
		forEachResult(ds, test, (p, r) -> groups.computeIfAbsent(groupKey(p, r, true), k -> new GroupResults()).add(r));
		return groups;
	}

	/** The results of all tests, by test and group; the result's pass/fail is a group when usePF. */
	protected Map<String, GroupResults> partitionByTest(boolean usePF, DataStore dataStore) {
		Map<String, GroupResults> groups = new TreeMap<>();
		for (Test test : tests)
			forEachResult(dataStore, test, (p, r) -> {
				String key = groupKey(p, r, usePF);
				groups.computeIfAbsent(test + (key.isEmpty() ? "" : "," + key), k -> new GroupResults()).add(r);
			});
		return groups;
	}

	private String groupKey(PartInsertion p, TestResult r, boolean usePF) {
		return groupingFields.stream().filter(g -> g != GroupingOptions.TEST && (usePF || g != GroupingOptions.PASS_FAIL))
				.map(g -> g.getValue(p, r, groupFieldValues.get(g))).collect(Collectors.joining(","));
	}

	/** Each part (superseded ones left out) with each of its valid results of the test. */
	protected static void forEachResult(DataStore ds, Test test, BiConsumer<PartInsertion, TestResult> action) {
		for (PartInsertion p : ChartHelper.getParts(ds, false))
			ChartHelper.forEachResult(p, test, r -> action.accept(p, r));
	}

	protected DescriptiveStatistics getStatistics(GroupResults group) {
		DescriptiveStatistics stats = new DescriptiveStatistics();
		testResultScaler.useNonNullValues(group.getResults(), stats::addValue);
		return stats;
	}

	/** The statistics of the group's values, with Cpk against the test's limits (scaled as the values are). */
	protected BasicSummary<String> getSummary(GroupResults group, Test test) {
		BasicSummary<String> summary = new BasicSummary<>(new DescriptiveStatistics());
		testResultScaler.useNonNullValues(group.getResults(), summary::addValue);
		Float[] limits = TestResultScaler.makeScaledLimits(test);
		Test scaled = new Test();
		scaled.setLowLimit(limits[0]);
		scaled.setHighLimit(limits[1]);
		summary.makeCapabilities(scaled);
		return summary;
	}

	protected String getValueLabel(Test test) {
		if (yLabel != null)
			return yLabel;
		String unit = test.getUnit() == null || test.getUnit().isEmpty() ? "" : " (" + testResultScaler.getLowLimitUnit(test) + ")";
		return test + unit;
	}

	protected String getChartTitle(Test test) {
		return graphLabel != null ? graphLabel : getTypeName() + " of " + test;
	}

	/**
	 * A chart of the plot, with a legend for more than one group, the test's limits when they are to
	 * be drawn and the statistics of the groups when asked.
	 */
	protected JFreeChart makeChart(Test test, Plot plot, Map<String, GroupResults> groups) {
		JFreeChart chart = ChartHelper.makeChart(getChartTitle(test), plot, groups.size() > 1);
		if (drawStatsOnChart)
			drawStatsOnChart(groups, test, chart);
		if (drawLimits && test != null) {
			Float[] limits = TestResultScaler.makeScaledLimits(test);
			if (limits[0] != null)
				drawLimit(limits[0], plot, "Low");
			if (limits[1] != null)
				drawLimit(limits[1], plot, "High");
		}
		return chart;
	}

	protected void drawLimit(double value, Plot plot, String label) {
		ValueMarker marker = new ValueMarker(value, Color.RED,
				new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 6f, 4f }, 0f));
		marker.setLabel(label);
		marker.setLabelFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		marker.setLabelPaint(Color.RED);
		marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
		marker.setLabelTextAnchor(getLimitsAreHorizontal() ? TextAnchor.BOTTOM_LEFT : TextAnchor.TOP_RIGHT);
		if (plot instanceof CategoryPlot)
			((CategoryPlot) plot).addRangeMarker(marker, Layer.FOREGROUND);
		else if (plot instanceof XYPlot && getLimitsAreHorizontal())
			((XYPlot) plot).addRangeMarker(marker, Layer.FOREGROUND);
		else if (plot instanceof XYPlot)
			((XYPlot) plot).addDomainMarker(marker, Layer.FOREGROUND);
	}

	/** N, mean and standard deviation of all groups, and a one-way ANOVA across them, as a subtitle. */
	protected void drawStatsOnChart(Map<String, GroupResults> groupResults, Test test, JFreeChart chart) {
		DescriptiveStatistics all = new DescriptiveStatistics();
		List<double[]> samples = new ArrayList<>();
		for (GroupResults g : groupResults.values()) {
			double[] values = getStatistics(g).getValues();
			samples.add(values);
			for (double v : values)
				all.addValue(v);
		}
		String text = String.format("N=%d  Mean=%.4g  StdDev=%.4g", all.getN(), all.getMean(), all.getStandardDeviation());
		if (samples.size() > 1 && samples.stream().allMatch(s -> s.length > 1)) {
			try {
				OneWayAnova anova = new OneWayAnova();
				text += String.format("  ANOVA F=%.4g p=%.4g", anova.anovaFValue(samples), anova.anovaPValue(samples));
			} catch (RuntimeException e) {
				logger.fine("No ANOVA for " + test + ": " + e);
			}
		}
		chart.addSubtitle(new TextTitle(text));
	}

	/** An XY plot of points, one series per group, with a fitted line when asked and allowed. */
	protected XYPlot makeXYPlot(XYSeriesCollection data, String xAxis, String yAxis) {
		NumberAxis x = new NumberAxis(xAxis), y = new NumberAxis(yAxis);
		x.setAutoRangeIncludesZero(false);
		y.setAutoRangeIncludesZero(false);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, true);
		if (NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.SMALL_PLOT_POINT_SIZE))
			for (int i = 0; i < data.getSeriesCount(); i++)
				renderer.setSeriesShape(i, new java.awt.geom.Ellipse2D.Double(-2, -2, 4, 4));
		XYPlot plot = new XYPlot(data, x, y, renderer);
		if (fitLine && allowsLineFitting())
			addFitLine(plot, data);
		return plot;
	}

	private void addFitLine(XYPlot plot, XYSeriesCollection data) {
		SimpleRegression regression = new SimpleRegression();
		for (Object s : data.getSeries())
			for (int i = 0; i < ((XYSeries) s).getItemCount(); i++)
				regression.addData(((XYSeries) s).getX(i).doubleValue(), ((XYSeries) s).getY(i).doubleValue());
		if (regression.getN() < 2 || Double.isNaN(regression.getSlope()))
			return;
		XYSeries line = new XYSeries(String.format("y = %.4g x + %.4g (R\u00b2 %.3f)", regression.getSlope(),
				regression.getIntercept(), regression.getRSquare()));
		double lo = data.getDomainLowerBound(false), hi = data.getDomainUpperBound(false);
		line.add(lo, regression.predict(lo));
		line.add(hi, regression.predict(hi));
		plot.setDataset(1, new XYSeriesCollection(line));
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(0, Color.BLACK);
		plot.setRenderer(1, renderer);
	}
}
