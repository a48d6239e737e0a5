/*
 * Pairs a store's hard and soft bin summary lists, each keyed by tester head and site, for handing
 * to views as one object.
 */
package spry.model.bin;

import spry.model.equipment.TesterHeadSite;

/**
 * The hard and soft bin summaries of a store.
 */
public class BinSummaryHolder {
	private final BinSummaryList<TesterHeadSite, HardBin> hardBinSummaries;
	private final BinSummaryList<TesterHeadSite, SoftBin> softBinSummaries;

	/**
	 * Keeps both lists as given; either may be null.
	 */
	public BinSummaryHolder(BinSummaryList<TesterHeadSite, HardBin> hard, BinSummaryList<TesterHeadSite, SoftBin> soft) {
		hardBinSummaries = hard;
		softBinSummaries = soft;
	}

	public BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries() {
		return hardBinSummaries;
	}

	public BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries() {
		return softBinSummaries;
	}
}
