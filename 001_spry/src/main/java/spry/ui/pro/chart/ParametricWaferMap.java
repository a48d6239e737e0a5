package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.TestResultScaler;

/**
 * The result of a test at each die of each wafer, painted from blue (the lowest result of the
 * test on all wafers) to red (the highest), so that wafers compare. Without tests handed in,
 * TestSelectionManager asks for them.
 */
public class ParametricWaferMap extends WaferMap {
	private List<Test> tests;
	private final TestResultScaler scaler = new TestResultScaler();

	public ParametricWaferMap(DataStore ds, List<Test> tests) {
		super(ds, getDefaultRotation(ds));
		this.tests = tests;
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		if (tests == null)
			tests = TestSelectionManager.getInstance().selectTests(ds, this);
		Map<String, Map<Die, PartInsertion>> wafers = getWafers(ds);
		List<JComponent> panels = new ArrayList<>();
		for (Test test : tests) {
			Map<String, Map<Die, Double>> values = new TreeMap<>();
			double[] range = { Double.MAX_VALUE, -Double.MAX_VALUE };
			wafers.forEach((name, dies) -> dies.forEach((die, p) -> ChartHelper.forEachResult(p, test, r -> {
				double v = scaler.transform(r);
				values.computeIfAbsent(name, k -> new TreeMap<>()).put(die, v);
				range[0] = Math.min(range[0], v);
				range[1] = Math.max(range[1], v);
			})));
			values.forEach((name, dies) -> panels.add(ChartHelper.makePlainChartPanel(
					makeMap(test + (name.isEmpty() ? "" : " - Wafer " + name), dies, null, gradient(range[0], range[1]), null), chartSize)));
		}
		return panels;
	}

	@Override
	public String getTypeName() {
		return "Wafer Parametric Map";
	}
}
