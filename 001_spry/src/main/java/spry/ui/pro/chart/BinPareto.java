/*
 * Counts the counted parts per hard or soft bin and draws one Pareto chart per group. There is a
 * single group, keyed by an empty string, unless the per-file option is on and the store holds
 * more than one lot insertion; then each insertion gets its own group and chart. Parts are first
 * grouped in a map ordered by bin number, so each group's labels enter in bin order before
 * makePareto sorts them by count.
 */
package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;
import spry.util.NewOptionsManager;

/**
 * Pareto of the parts in each hard or soft bin (the counted parts, see ChartHelper.getCountedParts),
 * of all bins or of the failing bins only; one chart per file when the option says so.
 */
public class BinPareto extends DataStoreChart {
	private final boolean useHardBin, includePassingBins;

	public BinPareto(DataStore ds, boolean useHardBin, boolean includePassingBins) {
		super(ds);
		this.useHardBin = useHardBin;
		this.includePassingBins = includePassingBins;
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		Map<String, Map<String, Long>> counts = new LinkedHashMap<>();
		boolean perFile = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.PARETO_PER_FILE)
				&& ds.getLotInsertions().size() > 1;
		// Bins are compared by number only, so two Bin objects with the same number share one
		// entry.
		Map<Bin<?>, List<PartInsertion>> byBin = new TreeMap<>((a, b) -> Integer.compare(a.getNumber(), b.getNumber()));
		for (PartInsertion p : ChartHelper.getCountedParts(ds)) {
			Bin<?> bin = useHardBin ? p.getHardwareBin() : p.getSoftwareBin();
			// A bin whose isPassing is false or null counts as failing.
			if (bin != null && (includePassingBins || !Boolean.TRUE.equals(bin.isPassing())))
				byBin.computeIfAbsent(bin, b -> new ArrayList<>()).add(p);
		}
		// The group key is appended to the chart title, so the empty key adds nothing.
		byBin.forEach((bin, parts) -> parts.forEach(p -> counts.computeIfAbsent(perFile ? " - " + p.getInsertion() : "", k -> new LinkedHashMap<>())
				.merge(ChartHelper.getBinLabel(bin), 1L, Long::sum)));
		List<JComponent> panels = new ArrayList<>();
		String bins = useHardBin ? "Hard Bin" : "Soft Bin";
		counts.forEach((file, binCounts) -> panels.add(ChartHelper.makePlainChartPanel(
				ChartHelper.makePareto(getTypeName() + " (" + bins + ")" + file, bins, binCounts), chartSize)));
		return panels;
	}

	@Override
	public String getTypeName() {
		return includePassingBins ? "Bin Pareto" : "Bin Failure Pareto";
	}
}
