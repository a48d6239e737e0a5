/*
 * Draws trend charts. makeCharts first numbers the store's parts (superseded ones left out) from 1
 * in their order, then runs the parent's flow. That flow calls makeOneChart per test, which places
 * each result at its part's number. With the part-as-x option, the result goes at the part id read
 * as a number instead.
 */
package spry.ui.pro.chart;

import java.util.IdentityHashMap;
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
import spry.util.NewOptionsManager;

/**
 * Trend chart: each test's results against the part's place in test order (or against its
 * numeric part id when the option says so), one series per group, the limits as horizontal lines.
 */
public class PartTestXYChart extends PartTestChart {
	private Map<PartInsertion, Integer> sequence;

	public PartTestXYChart(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		// Parts are keyed by object identity, so equal-looking parts still get separate numbers;
		// the map must be filled before the parent builds charts.
		sequence = new IdentityHashMap<>();
		for (PartInsertion p : ChartHelper.getParts(ds, false))
			sequence.put(p, sequence.size() + 1);
		return super.makeCharts(ds);
	}

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		if (test instanceof FunctionalTest)
			return null;
		boolean byId = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.USE_PART_AS_X);
		XYSeriesCollection data = new XYSeriesCollection();
		for (Map.Entry<String, GroupResults> e : groupResults.entrySet()) {
			// The series is sorted by x and allows duplicate x, since several results of one part
			// share a place.
			XYSeries series = new XYSeries(e.getKey().isEmpty() ? "All" : e.getKey(), true, true);
			for (NumericResult r : e.getValue().getResults()) {
				PartInsertion p = ((TestResult) r).getPart();
				// An id that is not a number gives null, and the point falls back to the sequence
				// place.
				Double x = byId ? parse(p.getId()) : null;
				// A part missing from the sequence takes one past the series' current item count.
				series.add(x != null ? x : sequence.getOrDefault(p, series.getItemCount() + 1).doubleValue(),
						getTestResultScaler().transform(r));
			}
			data.addSeries(series);
		}
		String xAxis = byId ? "Part ID" : "Part Sequence";
		return ChartOutput.getJFreeOutput(makeChart(test, makeXYPlot(data, xAxis, getValueLabel(test)), groupResults));
	}

	/**
	 * Gives null for a null or non-numeric id; surrounding spaces are trimmed, so " 12 " gives
	 * 12.0.
	 */
	private static Double parse(String id) {
		try {
			return id == null ? null : Double.valueOf(id.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public boolean allowsLineFitting() {
		return true;
	}

	@Override
	public String getTypeName() {
		return "Trend Chart";
	}
}
