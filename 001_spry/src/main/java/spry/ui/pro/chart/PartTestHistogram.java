/*
 * Builds one histogram per numeric test. It drops functional tests and groups without values. The
 * remaining groups' statistics set one shared range and bin count, and each group becomes a series
 * of a HistogramDataset over those bins. A second dataset can overlay normal curves, and makeChart
 * adds the title, limits and statistics.
 */
package spry.ui.pro.chart;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.util.GroupResults;

/**
 * Histogram of each test's results: one series per group over the same bins (Sturges' rule, at
 * least 5), the limits as vertical lines and, with "Draw Normal Curve", the normal curve of each
 * group's mean and standard deviation scaled to its count.
 */
public class PartTestHistogram extends PartTestChart {
	public PartTestHistogram(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		// Functional tests get no chart; drawEachTest skips a null output.
		if (test instanceof FunctionalTest)
			return null;
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		long n = 0;
		Map<String, DescriptiveStatistics> stats = new java.util.TreeMap<>();
		for (Map.Entry<String, GroupResults> e : groupResults.entrySet()) {
			DescriptiveStatistics s = getStatistics(e.getValue());
			// Empty groups are left out, so they neither become series nor pull min and max; key
			// "" is shown as "All".
			if (s.getN() == 0)
				continue;
			stats.put(e.getKey().isEmpty() ? "All" : e.getKey(), s);
			min = Math.min(min, s.getMin());
			max = Math.max(max, s.getMax());
			n += s.getN();
		}
		// With no values at all there is nothing to bin, and null skips the chart.
		if (n == 0)
			return null;
		// One repeated value would give zero-width bins; widening by half a unit each side (3.0
		// becomes 2.5 to 3.5) keeps them usable.
		if (min == max) {
			min -= 0.5;
			max += 0.5;
		}
		// Sturges' rule ceil(log2 n + 1), at least 5: n = 100 gives ceil(7.64) = 8 bins, while n =
		// 10 gives ceil(4.32) = 5.
		int bins = Math.max(5, (int) Math.ceil(Math.log(n) / Math.log(2) + 1));
		HistogramDataset data = new HistogramDataset();
		// Every series uses the same bin count and range, so the bars of different groups line up.
		for (Map.Entry<String, DescriptiveStatistics> e : stats.entrySet())
			data.addSeries(e.getKey(), e.getValue().getValues(), bins, min, max);
		NumberAxis x = new NumberAxis(getValueLabel(test));
		x.setAutoRangeIncludesZero(false);
		XYPlot plot = new XYPlot(data, x, new NumberAxis("Count"), new XYBarRenderer(0.05));
		// Overlapping series are made partly transparent so groups drawn behind stay visible.
		if (stats.size() > 1)
			plot.setForegroundAlpha(0.6f);
		if (ChartHelper.getPreferences().getBoolean("Draw Normal Curve", false)) {
			XYSeriesCollection curves = new XYSeriesCollection();
			// Density times count times bin width gives expected counts per bin: 200 values in
			// bins of width 0.5 peak at 100 times the density.
			double width = (max - min) / bins;
			for (Map.Entry<String, DescriptiveStatistics> e : stats.entrySet()) {
				DescriptiveStatistics s = e.getValue();
				// A curve needs spread; fewer than two values or zero standard deviation gets no
				// curve.
				if (s.getN() < 2 || s.getStandardDeviation() == 0)
					continue;
				NormalDistribution normal = new NormalDistribution(s.getMean(), s.getStandardDeviation());
				XYSeries curve = new XYSeries("Normal " + e.getKey());
				// Each curve is drawn through 61 evenly spaced points from min to max.
				for (int i = 0; i <= 60; i++) {
					double v = min + (max - min) * i / 60;
					curve.add(v, s.getN() * width * normal.density(v));
				}
				curves.addSeries(curve);
			}
			plot.setDataset(1, curves);
			XYLineAndShapeRenderer line = new XYLineAndShapeRenderer(true, false);
			line.setBasePaint(Color.BLACK);
			// Automatic series paints are off, so every curve takes the black base paint.
			line.setAutoPopulateSeriesPaint(false);
			plot.setRenderer(1, line);
		}
		return ChartOutput.getJFreeOutput(makeChart(test, plot, groupResults));
	}

	@Override
	public String getTypeName() {
		return "Histogram";
	}

	@Override
	protected boolean getLimitsAreHorizontal() {
		return false;
	}
}
