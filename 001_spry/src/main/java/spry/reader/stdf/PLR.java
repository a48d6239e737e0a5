/*
 * Reads and writes a pin list in which GRP_CNT sizes seven parallel arrays, one entry per group.
 * The layout goes column by column: every GRP_INDX, then every GRP_MODE, then the radixes, then
 * four lists of strings. Entry i in each array describes the same group.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Pin List Record (1,63). */
public class PLR extends StdfRecord {
	private int grp_cnt;
	private int[] grp_indx;
	private int[] grp_mode;
	private short[] grp_radx;
	private String[] pgm_char;
	private String[] rtn_char;
	private String[] pgm_chal;
	private String[] rtn_chal;

	public PLR() {
		super(1, 63);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		grp_cnt = u2(b);
		// Column order matters: with a GRP_CNT of 2 the bytes run indx0, indx1, mode0, mode1,
		// radx0, radx1, then two strings for each list.
		grp_indx = u2s(b, grp_cnt);
		grp_mode = u2s(b, grp_cnt);
		grp_radx = u1s(b, grp_cnt);
		// Four string lists follow, each holding grp_cnt Cn values.
		pgm_char = cns(b, grp_cnt);
		rtn_char = cns(b, grp_cnt);
		pgm_chal = cns(b, grp_cnt);
		rtn_chal = cns(b, grp_cnt);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		// One count serves every array, and setGrp_cnt does not resize them, so the count and the
		// arrays have to be set together before writing.
		wU2(b, grp_cnt);
		wU2s(b, grp_cnt, grp_indx);
		wU2s(b, grp_cnt, grp_mode);
		wU1s(b, grp_cnt, grp_radx);
		wCns(b, grp_cnt, pgm_char);
		wCns(b, grp_cnt, rtn_char);
		wCns(b, grp_cnt, pgm_chal);
		wCns(b, grp_cnt, rtn_chal);
	}

	/**
	 * The indexed getters read straight from the arrays and throw for an index past their length.
	 */
	public int getGrp_cnt() { return grp_cnt; }
	public void setGrp_cnt(int v) { grp_cnt = v; }
	public int[] getGrp_indx() { return grp_indx; }
	public int getGrp_indx(int i) { return grp_indx[i]; }
	public void setGrp_indx(int[] v) { grp_indx = v; }
	public int[] getGrp_mode() { return grp_mode; }
	public int getGrp_mode(int i) { return grp_mode[i]; }
	public void setGrp_mode(int[] v) { grp_mode = v; }
	public short[] getGrp_radx() { return grp_radx; }
	public short getGrp_radx(int i) { return grp_radx[i]; }
	public void setGrp_radx(short[] v) { grp_radx = v; }
	public String[] getPgm_char() { return pgm_char; }
	public String getPgm_char(int i) { return pgm_char[i]; }
	public void setPgm_char(String[] v) { pgm_char = v; }
	public String[] getRtn_char() { return rtn_char; }
	public String getRtn_char(int i) { return rtn_char[i]; }
	public void setRtn_char(String[] v) { rtn_char = v; }
	public String[] getPgm_chal() { return pgm_chal; }
	public String getPgm_chal(int i) { return pgm_chal[i]; }
	public void setPgm_chal(String[] v) { pgm_chal = v; }
	public String[] getRtn_chal() { return rtn_chal; }
	public String getRtn_chal(int i) { return rtn_chal[i]; }
	public void setRtn_chal(String[] v) { rtn_chal = v; }
}
