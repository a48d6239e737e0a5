package spry.reader.stdf;

import spry.model.bin.SoftBin;

/** Software Bin Record (1,50). SBIN_CNT is the summary's part count; head and site 255 hold the totals. */
public class SBR extends BinRecord<SoftBin> {
	private static final long serialVersionUID = 1L;

	public SBR() {
		super((short) 50);
	}

	public int getSbin_num() { return bin_num; }
	public void setSbin_num(int v) { bin_num = v; }
	public long getSbin_cnt() { return getTotalPartsInBin(); }
	public void setSbin_cnt(long v) { setTotalPartsInBin(v); }
	public String getSbin_pf() { return bin_pf; }
	public void setSbin_pf(String v) { bin_pf = v; }
	public String getSbin_nam() { return bin_nam; }
	public void setSbin_nam(String v) { bin_nam = v; }
}
