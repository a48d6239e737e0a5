/*
 * Draws wafer maps coloured by bin, one chart per wafer from getWafers, or a single "All Wafers"
 * chart when asked and there is more than one wafer. drawWafer plots each die's bin number as its
 * value, remembers one Bin object and a die count per number, and builds a lookup paint scale and
 * legend from them in bin-number order. Colours are handed out cyclically, separately for passing
 * and failing bins, so a bin's colour depends on which other bins appear on that map.
 */
package spry.ui.pro.chart;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JComponent;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.renderer.LookupPaintScale;

import spry.model.DataStore;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;
import spry.util.NewOptionsManager;

/**
 * The bin of each die of each wafer (or of all wafers on one map, the last die tested at an x/y
 * showing), hard or soft as the option says. Passing bins are green, failing ones in distinct
 * colours, bins left out of the selected bins grey. The legend lists the bins with their counts
 * and percentages as the options say.
 */
public class BinWaferMap extends WaferMap {
	/**
	 * Eleven failing colours; the twelfth failing bin shown on a map reuses red.
	 */
	private static final Color[] FAIL_COLORS = { Color.RED, Color.ORANGE, Color.MAGENTA, Color.BLUE, Color.YELLOW,
			Color.CYAN, Color.PINK, new Color(139, 69, 19), new Color(128, 0, 128), new Color(0, 128, 128), Color.DARK_GRAY };
	private static final Color[] PASS_COLORS = { new Color(0, 170, 0), new Color(120, 220, 120), new Color(0, 100, 0) };
	private final boolean allWafersOnOneMap;

	public BinWaferMap(DataStore ds, boolean allWafersOnOneMap, int rotation) {
		super(ds, rotation);
		this.allWafersOnOneMap = allWafersOnOneMap;
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		Map<String, Map<Die, PartInsertion>> wafers = getWafers(ds);
		if (allWafersOnOneMap && wafers.size() > 1) {
			// Wafers are merged in map order, so a later wafer's part overwrites an earlier one at
			// the same die.
			Map<Die, PartInsertion> all = new TreeMap<>();
			wafers.values().forEach(all::putAll);
			wafers = new LinkedHashMap<>();
			wafers.put("All Wafers", all);
		}
		List<JComponent> panels = new ArrayList<>();
		wafers.forEach((name, dies) -> panels.add(ChartHelper.makePlainChartPanel(drawWafer(name, dies), chartSize)));
		return panels;
	}

	private org.jfree.chart.JFreeChart drawWafer(String name, Map<Die, PartInsertion> dies) {
		Map<Die, Double> values = new TreeMap<>();
		Map<Die, String> text = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.SHOW_BIN_NUMBER_ON_MAP) ? new TreeMap<>() : null;
		Map<Integer, Bin<?>> bins = new TreeMap<>();
		Map<Integer, Integer> counts = new TreeMap<>();
		dies.forEach((die, p) -> {
			// A die without a bin is left out of the values, counts and legend.
			Integer bin = getBin(p);
			if (bin == null)
				return;
			values.put(die, bin.doubleValue());
			// When several Bin objects share a number, the last one seen is kept for the legend.
			bins.put(bin, useHardBin ? p.getHardwareBin() : p.getSoftwareBin());
			counts.merge(bin, 1, Integer::sum);
			if (text != null)
				text.put(die, bin.toString());
		});
		// Range runs from 0 to the highest bin number plus one; for example bins 1, 3 and 7 give 0
		// to 8, and no bins give 0 to 1.
		LookupPaintScale scale = new LookupPaintScale(0, Math.max(1, bins.isEmpty() ? 1 : new TreeSet<>(bins.keySet()).last() + 1), Color.LIGHT_GRAY);
		LegendItemCollection legend = new LegendItemCollection();
		boolean showCount = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.INCLUDE_BIN_COUNT_IN_MAP);
		boolean showPct = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.INCLUDE_BIN_PCT_IN_MAP);
		int pass = 0, fail = 0;
		for (Map.Entry<Integer, Bin<?>> e : bins.entrySet()) {
			boolean passing = Boolean.TRUE.equals(e.getValue().isPassing());
			// An empty selection shows all bins; greyed bins do not advance the counters, so they
			// use up no colour.
			Paint paint = !selectedBins.isEmpty() && !selectedBins.contains(e.getKey()) ? Color.LIGHT_GRAY
					: passing ? PASS_COLORS[pass++ % PASS_COLORS.length] : FAIL_COLORS[fail++ % FAIL_COLORS.length];
			scale.add(e.getKey(), paint);
			int count = counts.get(e.getKey());
			String label = (useHardBin ? "HBin " : "SBin ") + ChartHelper.getBinLabel(e.getValue()) + (showCount ? " (" + count + ")" : "")
					+ (showPct ? String.format(" %.1f%%", 100.0 * count / values.size()) : "");
			legend.add(new LegendItem(label, null, null, null, new Rectangle(-5, -5, 10, 10), paint));
		}
		// An empty wafer name gives the plain title.
		return makeMap(name.isEmpty() ? "Wafer Bin Map" : "Wafer " + name, values, text, scale, legend);
	}

	@Override
	public String getTypeName() {
		return "Wafer Bin Map";
	}
}
