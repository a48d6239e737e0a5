/*
 * A soft bin that keeps no pass state of its own and reads and writes it through its related hard
 * bin.
 */
package spry.model.bin;

public class SoftBin extends Bin<SoftBin> {
	public SoftBin(Integer number) {
		super(number);
	}

	private HardBin relatedHardBin = null;
	
	public HardBin getRelatedHardBin() {
		return relatedHardBin;
	}

	public void setRelatedHardBin(HardBin relatedHardBin) {
		this.relatedHardBin = relatedHardBin;
	}

	@Override
	public Boolean isPassing() {
		// With no hard bin linked, the state is null, which BinSummary.isFailed counts as failed.
		if (this.relatedHardBin != null) return this.relatedHardBin.isPassing();
		return null;
	}
	
	@Override
	public void setPassing(Boolean value) {
		// With no hard bin linked, the value is dropped, so link the hard bin before calling
		// populate with "P".
		if (this.relatedHardBin != null) this.relatedHardBin.setPassing(value);
	}
	
	@Override
	public String getHardness() {
		return "SOFT";
	}
}
