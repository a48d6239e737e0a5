package spry.model.bin;

import java.io.Serializable;

import spry.model.PassFailHolder;
import spry.model.util.ResultsSummary;

public class BinSummary<B extends Bin, C extends Comparable<C>> 
	implements Comparable<BinSummary<B, C>>, Serializable, PassFailHolder, ResultsSummary<B, C>{
	private static final long serialVersionUID = 1L;


	/**
	 * The bin, counts and group are transient, so after deserialization they are null or zero.
	 */
	transient B bin;
	
	transient long totalPartsInBin = 0;
    transient long supersededPartsInBin = 0;
	
	/*
	 * C can be any type to be grouped (SummaryCatergory<B>, MultisiteProcessID, Bin, Integer, etc)
	 */
	transient C summaryGroup;

	
	/**
	 * @param summaryGroup
	 *            The group under which this summary is collected
	 * 
	 * @param bin
	 *            The bin for this summary
	 */
	public BinSummary(C summaryGroup, B bin) {
		this.summaryGroup = summaryGroup;
		this.bin = bin;
	}
	
	protected BinSummary(){
		this.bin = null;
		this.summaryGroup = null;
	}

	/**
	 * @return the Bin object for this BinSummary instance
	 */
	public B getBin() {
		return bin;
	}

	public void setBin(B bin) {
		this.bin = bin;
	}

	public long getTotalPartsInBin() {
		return totalPartsInBin;
	}
	
	public void setTotalPartsInBin(long totalPartsInBin) {
		this.totalPartsInBin = totalPartsInBin;
	}

	public void increaseTotalPartsInBin(long increaseValue)
	{
		totalPartsInBin = totalPartsInBin + increaseValue;
	}
	/**
	 * Only the counts are summed. This summary keeps its own bin and group.
	 */
	public void add(BinSummary<?,?> other){
		this.totalPartsInBin += other.totalPartsInBin;
        this.supersededPartsInBin += other.supersededPartsInBin;
	}
	public long getSupersededPartsInBin() {
		return supersededPartsInBin;
	}
	public void setSupersededPartsInBin(long supersededPartsInBin) {
		this.supersededPartsInBin = supersededPartsInBin;
	}
	/**
	 * @return the object in the model to which the summary group represents (Site,HeadSiteMap, ProcessId, etc)
	 */
	public C getSummaryGroup(){
		return summaryGroup;
	}
	
	/**
	 * @param summaryGroup The group that this summary applies to
	 */
	public void setSummaryGroup(C summaryGroup){
		this.summaryGroup = summaryGroup;
	}
	
	/**
	 * Provides convenient access to the model object representing the summary during processing (Bin, Test, etc)
	 * @return the current model reference represented by the {@link ResultsSummary}
	 */
	public B getSummaryKey() {
		return this.getBin();
	}

	public void setSummaryKey(B newValue) {
		this.setBin(newValue);	
	}
	
	@Override
	public boolean isFailed() {
		if(bin == null) {
			return true;
		}
		// An unknown pass state counts as failed
		return !Boolean.TRUE.equals(bin.isPassing());
	}
	@Override
	public boolean isFailedInvalid() {
		// A summary with no bin is both failed and invalid.
		if(bin == null){
			return true;
		}
		return false;
	}
	
	@Override
	public int compareTo(BinSummary<B, C> otherBinSumm) {
		if(otherBinSumm == null)
			return -1;
		// Ordered by bin first, then by summary group for the same bin.
		int comparison = bin.compareTo(otherBinSumm.bin);
		if(comparison == 0)
			comparison = summaryGroup.compareTo(otherBinSumm.summaryGroup);
		return comparison;
	}

}
