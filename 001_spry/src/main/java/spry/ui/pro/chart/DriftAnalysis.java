/*
 * Draws one scatter chart per non-functional test, plotting each retested part's first result
 * against its retest result, both passed through the test result scaler. The retest pairs are
 * fetched once per draw in makeCharts and kept in a field that makeOneChart reads for every test.
 */
package spry.ui.pro.chart;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.FunctionalTest;
import spry.model.test.TestResult;
import spry.model.util.GroupResults;

/**
 * Drift between test and retest: for each part tested again (ChartHelper.getRetestPairs), its
 * first result of the test against its retest result, with the line of no drift (y = x) and the
 * mean, standard deviation and largest size of the drift (retest - first) as a subtitle.
 */
public class DriftAnalysis extends PartTestChart {
	private List<PartInsertion[]> pairs;

	public DriftAnalysis(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		pairs = ChartHelper.getRetestPairs(ds);
		return super.makeCharts(ds);
	}

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		if (test instanceof FunctionalTest)
			return null;
		// Auto-sort is off and duplicate x values are allowed, so every pair is kept even when
		// several parts share a first value.
		XYSeries points = new XYSeries("Retested parts", false, true);
		DescriptiveStatistics drift = new DescriptiveStatistics();
		double maxDrift = 0;
		for (PartInsertion[] pair : pairs) {
			TestResult first = pair[0].getResultForTest(test), retest = pair[1].getResultForTest(test);
			// Pairs missing either result, or with a NaN value, are left out of both the points
			// and the statistics.
			if (first == null || retest == null || Float.isNaN(first.getResultValue()) || Float.isNaN(retest.getResultValue()))
				continue;
			double x = getTestResultScaler().transform(first), y = getTestResultScaler().transform(retest);
			points.add(x, y);
			// Drift is retest minus first. Pairs (1.20, 1.25) and (1.30, 1.22) give drifts of 0.05
			// and -0.08, a mean of -0.015 and a largest size of 0.08.
			drift.addValue(y - x);
			maxDrift = Math.max(maxDrift, Math.abs(y - x));
		}
		if (points.getItemCount() == 0)
			return null;
		XYSeries line = new XYSeries("No drift");
		// The y = x reference line spans the smallest to the largest first value.
		line.add(points.getMinX(), points.getMinX());
		line.add(points.getMaxX(), points.getMaxX());
		XYPlot plot = makeXYPlot(new XYSeriesCollection(points), "First " + getValueLabel(test), "Retest " + getValueLabel(test));
		// The line goes in its own dataset with a gray, lines-only renderer, so it is drawn
		// without the point shapes.
		plot.setDataset(2, new XYSeriesCollection(line));
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(0, Color.GRAY);
		plot.setRenderer(2, renderer);
		JFreeChart chart = makeChart(test, plot, groupResults);
		chart.addSubtitle(new TextTitle(String.format("%d parts  mean drift %.4g  std dev %.4g  largest %.4g", drift.getN(),
				drift.getMean(), drift.getN() > 1 ? drift.getStandardDeviation() : 0.0, maxDrift)));
		return ChartOutput.getJFreeOutput(chart);
	}

	@Override
	public boolean allowsLineFitting() {
		return true;
	}

	@Override
	public String getTypeName() {
		return "Drift Analysis";
	}
}
