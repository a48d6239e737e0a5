/*
 * Reads and writes one Pattern Sequence Record: readRecord takes the fields from the buffer in
 * record order and writeRecord puts them back in the same order, so a record that is read and then
 * written keeps its layout. LOCP_CNT is read before the seven arrays and sets how many elements
 * each of them has, both when reading and when writing. The getters and setters expose the fields,
 * and each array also has an indexed getter.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Pattern Sequence Record (1,90), STDF V4-2007. */
public class PSR extends StdfRecord {
	private short cont_flg;
	private int psr_indx;
	private String psr_nam;
	private short opt_flg;
	private int totp_cnt;
	private int locp_cnt;
	private long[] pat_bgn;
	private long[] pat_end;
	private String[] pat_file;
	private String[] pat_lbl;
	private String[] file_uid;
	private String[] atpg_dsc;
	private String[] src_id;

	public PSR() {
		super(1, 90);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		cont_flg = u1(b);
		psr_indx = u2(b);
		psr_nam = cn(b);
		opt_flg = u1(b);
		// TOTP_CNT is only stored here; none of the arrays depends on it, since LOCP_CNT, read
		// next, sizes them.
		totp_cnt = u2(b);
		// This count must come before the arrays because it sizes every one of them; for example,
		// a record with LOCP_CNT 3 has three entries in each array from PAT_BGN through SRC_ID.
		locp_cnt = u2(b);
		pat_bgn = u8s(b, locp_cnt);
		pat_end = u8s(b, locp_cnt);
		pat_file = cns(b, locp_cnt);
		pat_lbl = cns(b, locp_cnt);
		file_uid = cns(b, locp_cnt);
		atpg_dsc = cns(b, locp_cnt);
		src_id = cns(b, locp_cnt);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU1(b, cont_flg);
		wU2(b, psr_indx);
		wCn(b, psr_nam);
		wU1(b, opt_flg);
		wU2(b, totp_cnt);
		wU2(b, locp_cnt);
		// Each array is written with locp_cnt as its count, so a caller who replaces an array
		// through its setter must also set locp_cnt to that array's length.
		wU8s(b, locp_cnt, pat_bgn);
		wU8s(b, locp_cnt, pat_end);
		wCns(b, locp_cnt, pat_file);
		wCns(b, locp_cnt, pat_lbl);
		wCns(b, locp_cnt, file_uid);
		wCns(b, locp_cnt, atpg_dsc);
		wCns(b, locp_cnt, src_id);
	}

	public short getCont_flg() { return cont_flg; }
	public void setCont_flg(short v) { cont_flg = v; }
	public int getPsr_indx() { return psr_indx; }
	public void setPsr_indx(int v) { psr_indx = v; }
	public String getPsr_nam() { return psr_nam; }
	public void setPsr_nam(String v) { psr_nam = v; }
	public short getOpt_flg() { return opt_flg; }
	public void setOpt_flg(short v) { opt_flg = v; }
	public int getTotp_cnt() { return totp_cnt; }
	public void setTotp_cnt(int v) { totp_cnt = v; }
	public int getLocp_cnt() { return locp_cnt; }
	public void setLocp_cnt(int v) { locp_cnt = v; }
	public long[] getPat_bgn() { return pat_bgn; }
	/**
	 * The indexed getters read the array directly, so they throw if i is out of range or if the
	 * array was never read or set.
	 */
	public long getPat_bgn(int i) { return pat_bgn[i]; }
	public void setPat_bgn(long[] v) { pat_bgn = v; }
	public long[] getPat_end() { return pat_end; }
	public long getPat_end(int i) { return pat_end[i]; }
	public void setPat_end(long[] v) { pat_end = v; }
	public String[] getPat_file() { return pat_file; }
	public String getPat_file(int i) { return pat_file[i]; }
	public void setPat_file(String[] v) { pat_file = v; }
	public String[] getPat_lbl() { return pat_lbl; }
	public String getPat_lbl(int i) { return pat_lbl[i]; }
	public void setPat_lbl(String[] v) { pat_lbl = v; }
	public String[] getFile_uid() { return file_uid; }
	public String getFile_uid(int i) { return file_uid[i]; }
	public void setFile_uid(String[] v) { file_uid = v; }
	public String[] getAtpg_dsc() { return atpg_dsc; }
	public String getAtpg_dsc(int i) { return atpg_dsc[i]; }
	public void setAtpg_dsc(String[] v) { atpg_dsc = v; }
	public String[] getSrc_id() { return src_id; }
	public String getSrc_id(int i) { return src_id[i]; }
	public void setSrc_id(String[] v) { src_id = v; }
}
