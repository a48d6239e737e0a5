package spry.ui.pro.chart;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.part.PartInsertion;

/**
 * All wafers stacked on one map: at each x/y the number of wafers whose die there failed (the
 * last die tested there), or that number as a percent of the wafers with a die there. With
 * selected bins, a die counts when its bin is one of them instead.
 */
public class StackedBinWaferMap extends WaferMap {
	private final boolean showPercent;

	public StackedBinWaferMap(DataStore ds, boolean showPercent) {
		super(ds, getDefaultRotation(ds));
		this.showPercent = showPercent;
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		Map<String, Map<Die, PartInsertion>> wafers = getWafers(ds);
		if (wafers.isEmpty())
			return Collections.emptyList();
		Map<Die, Integer> counted = new TreeMap<>(), tested = new TreeMap<>();
		for (Map<Die, PartInsertion> dies : wafers.values())
			dies.forEach((die, p) -> {
				tested.merge(die, 1, Integer::sum);
				Integer bin = getBin(p);
				boolean counts = selectedBins.isEmpty() ? p.isPartFailed() : bin != null && selectedBins.contains(bin);
				counted.merge(die, counts ? 1 : 0, Integer::sum);
			});
		Map<Die, Double> values = new TreeMap<>();
		Map<Die, String> text = new TreeMap<>();
		counted.forEach((die, n) -> {
			double v = showPercent ? 100.0 * n / tested.get(die) : n;
			values.put(die, v);
			text.put(die, showPercent ? String.format("%.0f", v) : n.toString());
		});
		double max = showPercent ? 100 : Math.max(1, wafers.size());
		String title = "Stacked " + (selectedBins.isEmpty() ? "Failing Dies" : "Bins " + selectedBins) + (showPercent ? " (%)" : "")
				+ " of " + wafers.size() + " Wafer(s)";
		return Collections.singletonList(ChartHelper.makePlainChartPanel(makeMap(title, values, text, gradient(0, max), null), chartSize));
	}

	@Override
	public String getTypeName() {
		return "Stacked Bin Map";
	}
}
