package spry.model.bin;

import java.util.Set;
import java.util.TreeSet;

import spry.model.util.SummaryList;

/**
 * Bin summaries by bin (row) and group (column, a head/site or a sublot), with a combined summary
 * per bin over all groups.
 */
public class BinSummaryList<C extends Comparable<C>, B extends Bin<B>> extends SummaryList<B, C, BinSummary<B, C>> {
	private static final long serialVersionUID = 1L;

	@Override
	public synchronized void addValue(B row, C col, BinSummary<B, C> value) {
		if (row == null || value == null)
			return;
		if (col != null) {
			BinSummary<B, C> existing = specificSummaries.get(row, col);
			if (existing == null)
				makeNewValue(row, col, value);
			else
				increaseSpecificValue(row, col, value, existing);
		}
		increaseCombined(row, value);
	}

	/**
	 * Keeps the summary with the larger count for a bin and group, so a repeated summary record
	 * for the same site is not counted twice; the combined count follows.
	 */
	public synchronized void addValueIfGreater(B row, C col, BinSummary<B, C> value) {
		if (row == null || col == null || value == null)
			return;
		BinSummary<B, C> existing = specificSummaries.get(row, col);
		if (existing == null) {
			specificSummaries.put(row, col, value);
			increaseCombined(row, value);
		} else if (value.getTotalPartsInBin() > existing.getTotalPartsInBin()) {
			specificSummaries.put(row, col, value);
			BinSummary<B, C> combined = combinedSummaries.get(row);
			combined.increaseTotalPartsInBin(value.getTotalPartsInBin() - existing.getTotalPartsInBin());
			combined.setSupersededPartsInBin(combined.getSupersededPartsInBin()
					+ value.getSupersededPartsInBin() - existing.getSupersededPartsInBin());
		}
	}

	@Override
	protected void increaseSpecificValue(B row, C col, BinSummary<B, C> newValue, BinSummary<B, C> existing) {
		if (newValue != null && existing != null)
			existing.add(newValue);
	}

	@Override
	protected void increaseCombined(B row, BinSummary<B, C> value) {
		BinSummary<B, C> combined = combinedSummaries.get(row);
		if (combined == null) {
			combined = new BinSummary<>(null, row);
			combinedSummaries.put(row, combined);
		}
		combined.add(value);
	}

	@Override
	protected BinSummary<B, C> makeNewValue(B row, C col, BinSummary<B, C> value) {
		BinSummary<B, C> copy = new BinSummary<>(col, row);
		copy.add(value);
		specificSummaries.put(row, col, copy);
		return copy;
	}

	/** Every bin that has a summary. */
	public Set<B> getAllBins() {
		Set<B> bins = new TreeSet<>(getAllRows());
		bins.addAll(combinedSummaries.keySet());
		return bins;
	}
}
