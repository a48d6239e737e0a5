package spry.reader.stdf;

import spry.model.bin.HardBin;

/** Hardware Bin Record (1,40). HBIN_CNT is the summary's part count; head and site 255 hold the totals. */
public class HBR extends BinRecord<HardBin> {
	private static final long serialVersionUID = 1L;

	public HBR() {
		super((short) 40);
	}

	public int getHbin_num() { return bin_num; }
	public void setHbin_num(int v) { bin_num = v; }
	public long getHbin_cnt() { return getTotalPartsInBin(); }
	public void setHbin_cnt(long v) { setTotalPartsInBin(v); }
	public String getHbin_pf() { return bin_pf; }
	public void setHbin_pf(String v) { bin_pf = v; }
	public String getHbin_nam() { return bin_nam; }
	public void setHbin_nam(String v) { bin_nam = v; }
}
