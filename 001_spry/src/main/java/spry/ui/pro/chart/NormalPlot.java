package spry.ui.pro.chart;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.util.GroupResults;

/**
 * Normal probability plot of each test's results: the i-th smallest of n values of a group
 * against the standard normal quantile of (i - 0.5) / n, so that normal data lie on a line. The
 * limits are vertical lines.
 */
public class NormalPlot extends PartTestChart {
	private static final NormalDistribution STANDARD = new NormalDistribution();

	public NormalPlot(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		if (test instanceof FunctionalTest)
			return null;
		XYSeriesCollection data = new XYSeriesCollection();
		for (Map.Entry<String, GroupResults> e : groupResults.entrySet()) {
			double[] values = getStatistics(e.getValue()).getSortedValues();
			XYSeries series = new XYSeries(e.getKey().isEmpty() ? "All" : e.getKey(), false, true);
			for (int i = 0; i < values.length; i++)
				series.add(values[i], STANDARD.inverseCumulativeProbability((i + 0.5) / values.length));
			data.addSeries(series);
		}
		return ChartOutput.getJFreeOutput(makeChart(test, makeXYPlot(data, getValueLabel(test), "Normal Quantile (z)"), groupResults));
	}

	@Override
	public boolean allowsLineFitting() {
		return true;
	}

	@Override
	public String getTypeName() {
		return "Normal Probability Plot";
	}

	@Override
	protected boolean getLimitsAreHorizontal() {
		return false;
	}
}
