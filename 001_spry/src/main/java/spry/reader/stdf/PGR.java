/*
 * Reads a group index, a group name and a counted list of PMR indexes, and writes them back in the
 * same order.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Pin Group Record (1,62). */
public class PGR extends StdfRecord {
	private int grp_indx;
	private String grp_nam;
	private int indx_cnt;
	private int[] pmr_indx;

	public PGR() {
		super(1, 62);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		grp_indx = u2(b);
		grp_nam = cn(b);
		indx_cnt = u2(b);
		// INDX_CNT, read just before, gives the list length; setIndx_cnt and setPmr_indx are
		// separate, so both must change together before a write.
		pmr_indx = u2s(b, indx_cnt);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU2(b, grp_indx);
		wCn(b, grp_nam);
		wU2(b, indx_cnt);
		wU2s(b, indx_cnt, pmr_indx);
	}

	public int getGrp_indx() { return grp_indx; }
	public void setGrp_indx(int v) { grp_indx = v; }
	public String getGrp_nam() { return grp_nam; }
	public void setGrp_nam(String v) { grp_nam = v; }
	public int getIndx_cnt() { return indx_cnt; }
	public void setIndx_cnt(int v) { indx_cnt = v; }
	public int[] getPmr_indx() { return pmr_indx; }
	public int getPmr_indx(int i) { return pmr_indx[i]; }
	public void setPmr_indx(int[] v) { pmr_indx = v; }
}
