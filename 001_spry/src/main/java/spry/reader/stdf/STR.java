/*
 * Reads and writes a Scan Test Record, which has no numeric result. It holds fixed header fields,
 * two bit maps, counters and a set of element widths, followed by a run of arrays, each with its
 * own count and with element widths taken from those earlier fields. readRecord and writeRecord
 * walk the fields in the same order; because each position depends on the counts and widths before
 * it, one field out of place shifts every field that follows. The getters and setters expose each
 * field and array.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.model.test.TestResult;
import spry.model.util.BitArray;

/** Scan Test Record (15,30), STDF V4-2007. It has no numeric result. */
public class STR extends StdfTestResult {
	private short cont_flg;
	private int psr_ref;
	private String log_typ;
	private String test_txt;
	private String alarm_id;
	private String prog_txt;
	private String rslt_txt;
	private short z_val;
	private short fmu_flg;
	private BitArray mask_map;
	private BitArray fal_map;
	private long cyc_cnt;
	private long totf_cnt;
	private long totl_cnt;
	private long cyc_base;
	private long bit_base;
	private int cond_cnt;
	private int lim_cnt;
	private short cyc_size;
	private short pmr_size;
	private short chn_size;
	private short pat_size;
	private short bit_size;
	private short u1_size;
	private short u2_size;
	private short u3_size;
	private short utx_size;
	private int cap_bgn;
	private int[] lim_indx;
	private long[] lim_spec;
	private String[] cond_lst;
	private int cyco_cnt;
	private long[] cyc_ofst;
	private int pmr_cnt;
	private long[] pmr_indx;
	private int chn_cnt;
	private long[] chn_num;
	private int exp_cnt;
	private short[] exp_data;
	private int cap_cnt;
	private short[] cap_data;
	private int new_cnt;
	private short[] new_data;
	private int pat_cnt;
	private long[] pat_num;
	private int bpos_cnt;
	private long[] bit_pos;
	private int usr1_cnt;
	private long[] usr1;
	private int usr2_cnt;
	private long[] usr2;
	private int usr3_cnt;
	private long[] usr3;
	private int txt_cnt;
	private String[] user_txt;

	public STR() {
		super(15, 30);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		// CONT_FLG comes first here, ahead of TEST_NUM, whereas a PTR starts with TEST_NUM.
		cont_flg = u1(b);
		test_num = u4(b);
		head_num = u1(b);
		site_num = u1(b);
		// In STDF V4-2007, this field refers to a PSR by that record's PSR_INDX.
		psr_ref = u2(b);
		test_flg = u1(b);
		log_typ = cn(b);
		test_txt = cn(b);
		alarm_id = cn(b);
		prog_txt = cn(b);
		rslt_txt = cn(b);
		z_val = u1(b);
		fmu_flg = u1(b);
		// These are two variable-length bit fields, each sized by its own leading count, so where
		// CYC_CNT starts depends on both of them.
		mask_map = dn(b);
		fal_map = dn(b);
		// CYC_CNT and CYC_BASE are eight bytes wide, while TOTF_CNT, TOTL_CNT and BIT_BASE are
		// four-byte unsigned values kept in long so that their full range fits.
		cyc_cnt = u8(b);
		totf_cnt = u4(b);
		totl_cnt = u4(b);
		cyc_base = u8(b);
		bit_base = u4(b);
		// Both counts are read here, but their arrays come later: after CAP_BGN, LIM_CNT sizes
		// LIM_INDX and LIM_SPEC, and then COND_CNT sizes COND_LST, in that order.
		cond_cnt = u2(b);
		lim_cnt = u2(b);
		// These nine one-byte values are element widths, not counts: CYC_SIZE is the width of each
		// CYC_OFST entry, PMR_SIZE of each PMR_INDX entry, CHN_SIZE of CHN_NUM, PAT_SIZE of
		// PAT_NUM, BIT_SIZE of BIT_POS, U1_SIZE to U3_SIZE of USR1 to USR3, and UTX_SIZE of each
		// USER_TXT string. They must be read before any of those arrays.
		cyc_size = u1(b);
		pmr_size = u1(b);
		chn_size = u1(b);
		pat_size = u1(b);
		bit_size = u1(b);
		u1_size = u1(b);
		u2_size = u1(b);
		u3_size = u1(b);
		utx_size = u1(b);
		cap_bgn = u2(b);
		lim_indx = u2s(b, lim_cnt);
		lim_spec = u4s(b, lim_cnt);
		cond_lst = cns(b, cond_cnt);
		// From here on, each array comes right after its own two-byte count; for example, with
		// CYCO_CNT 4 and CYC_SIZE 2, four offsets follow, each CYC_SIZE wide.
		cyco_cnt = u2(b);
		cyc_ofst = uvs(b, cyco_cnt, cyc_size);
		pmr_cnt = u2(b);
		pmr_indx = uvs(b, pmr_cnt, pmr_size);
		chn_cnt = u2(b);
		chn_num = uvs(b, chn_cnt, chn_size);
		exp_cnt = u2(b);
		// EXP_DATA, CAP_DATA and NEW_DATA are arrays of single U*1 values held in short, so no
		// width field applies to them.
		exp_data = u1s(b, exp_cnt);
		cap_cnt = u2(b);
		cap_data = u1s(b, cap_cnt);
		new_cnt = u2(b);
		new_data = u1s(b, new_cnt);
		pat_cnt = u2(b);
		pat_num = uvs(b, pat_cnt, pat_size);
		bpos_cnt = u2(b);
		bit_pos = uvs(b, bpos_cnt, bit_size);
		usr1_cnt = u2(b);
		usr1 = uvs(b, usr1_cnt, u1_size);
		usr2_cnt = u2(b);
		usr2 = uvs(b, usr2_cnt, u2_size);
		usr3_cnt = u2(b);
		usr3 = uvs(b, usr3_cnt, u3_size);
		txt_cnt = u2(b);
		// USER_TXT holds TXT_CNT strings, each of fixed length UTX_SIZE, unlike the strings in
		// COND_LST, which each carry their own length.
		user_txt = cfs(b, txt_cnt, utx_size);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU1(b, cont_flg);
		wU4(b, test_num);
		wU1(b, head_num);
		wU1(b, site_num);
		wU2(b, psr_ref);
		wU1(b, test_flg);
		wCn(b, log_typ);
		wCn(b, test_txt);
		wCn(b, alarm_id);
		wCn(b, prog_txt);
		wCn(b, rslt_txt);
		wU1(b, z_val);
		wU1(b, fmu_flg);
		wDn(b, mask_map);
		wDn(b, fal_map);
		// CYC_CNT is written with putLong straight from the field, in the buffer's byte order,
		// matching the U*8 width that the read takes.
		b.putLong(cyc_cnt);
		wU4(b, totf_cnt);
		wU4(b, totl_cnt);
		b.putLong(cyc_base);
		wU4(b, bit_base);
		// Only the counts and widths held in the fields are written here, and the arrays written
		// below use them. So if an array is replaced through its setter, its count field must be
		// set to match before writeRecord, and for the arrays written by wUVs, its width field
		// must be set to match as well.
		wU2(b, cond_cnt);
		wU2(b, lim_cnt);
		wU1(b, cyc_size);
		wU1(b, pmr_size);
		wU1(b, chn_size);
		wU1(b, pat_size);
		wU1(b, bit_size);
		wU1(b, u1_size);
		wU1(b, u2_size);
		wU1(b, u3_size);
		wU1(b, utx_size);
		wU2(b, cap_bgn);
		wU2s(b, lim_cnt, lim_indx);
		wU4s(b, lim_cnt, lim_spec);
		wCns(b, cond_cnt, cond_lst);
		wU2(b, cyco_cnt);
		// Each count is written just before its array, mirroring readRecord, and the width
		// argument is the size field written above.
		wUVs(b, cyco_cnt, cyc_size, cyc_ofst);
		wU2(b, pmr_cnt);
		wUVs(b, pmr_cnt, pmr_size, pmr_indx);
		wU2(b, chn_cnt);
		wUVs(b, chn_cnt, chn_size, chn_num);
		wU2(b, exp_cnt);
		wU1s(b, exp_cnt, exp_data);
		wU2(b, cap_cnt);
		wU1s(b, cap_cnt, cap_data);
		wU2(b, new_cnt);
		wU1s(b, new_cnt, new_data);
		wU2(b, pat_cnt);
		wUVs(b, pat_cnt, pat_size, pat_num);
		wU2(b, bpos_cnt);
		wUVs(b, bpos_cnt, bit_size, bit_pos);
		wU2(b, usr1_cnt);
		wUVs(b, usr1_cnt, u1_size, usr1);
		wU2(b, usr2_cnt);
		wUVs(b, usr2_cnt, u2_size, usr2);
		wU2(b, usr3_cnt);
		wUVs(b, usr3_cnt, u3_size, usr3);
		wU2(b, txt_cnt);
		wCFs(b, txt_cnt, utx_size, user_txt);
	}

	public short getCont_flg() { return cont_flg; }
	public void setCont_flg(short v) { cont_flg = v; }
	public int getPsr_ref() { return psr_ref; }
	public void setPsr_ref(int v) { psr_ref = v; }
	public String getLog_typ() { return log_typ; }
	public void setLog_typ(String v) { log_typ = v; }
	public String getTest_txt() { return test_txt; }
	public void setTest_txt(String v) { test_txt = v; }
	public String getAlarm_id() { return alarm_id; }
	public void setAlarm_id(String v) { alarm_id = v; }
	public String getProg_txt() { return prog_txt; }
	public void setProg_txt(String v) { prog_txt = v; }
	public String getRslt_txt() { return rslt_txt; }
	public void setRslt_txt(String v) { rslt_txt = v; }
	public short getZ_val() { return z_val; }
	public void setZ_val(short v) { z_val = v; }
	public short getFmu_flg() { return fmu_flg; }
	public void setFmu_flg(short v) { fmu_flg = v; }
	public BitArray getMask_map() { return mask_map; }
	public void setMask_map(BitArray v) { mask_map = v; }
	public BitArray getFal_map() { return fal_map; }
	public void setFal_map(BitArray v) { fal_map = v; }
	public long getCyc_cnt() { return cyc_cnt; }
	public void setCyc_cnt(long v) { cyc_cnt = v; }
	public long getTotf_cnt() { return totf_cnt; }
	public void setTotf_cnt(long v) { totf_cnt = v; }
	public long getTotl_cnt() { return totl_cnt; }
	public void setTotl_cnt(long v) { totl_cnt = v; }
	public long getCyc_base() { return cyc_base; }
	public void setCyc_base(long v) { cyc_base = v; }
	public long getBit_base() { return bit_base; }
	public void setBit_base(long v) { bit_base = v; }
	public int getCond_cnt() { return cond_cnt; }
	public void setCond_cnt(int v) { cond_cnt = v; }
	public int getLim_cnt() { return lim_cnt; }
	public void setLim_cnt(int v) { lim_cnt = v; }
	public short getCyc_size() { return cyc_size; }
	public void setCyc_size(short v) { cyc_size = v; }
	public short getPmr_size() { return pmr_size; }
	public void setPmr_size(short v) { pmr_size = v; }
	public short getChn_size() { return chn_size; }
	public void setChn_size(short v) { chn_size = v; }
	public short getPat_size() { return pat_size; }
	public void setPat_size(short v) { pat_size = v; }
	public short getBit_size() { return bit_size; }
	public void setBit_size(short v) { bit_size = v; }
	public short getU1_size() { return u1_size; }
	public void setU1_size(short v) { u1_size = v; }
	public short getU2_size() { return u2_size; }
	public void setU2_size(short v) { u2_size = v; }
	public short getU3_size() { return u3_size; }
	public void setU3_size(short v) { u3_size = v; }
	public short getUtx_size() { return utx_size; }
	public void setUtx_size(short v) { utx_size = v; }
	public int getCap_bgn() { return cap_bgn; }
	public void setCap_bgn(int v) { cap_bgn = v; }
	public int[] getLim_indx() { return lim_indx; }
	/**
	 * The indexed getters read the array directly and throw if i is out of range or if the array
	 * was never read or set.
	 */
	public int getLim_indx(int i) { return lim_indx[i]; }
	public void setLim_indx(int[] v) { lim_indx = v; }
	public long[] getLim_spec() { return lim_spec; }
	public long getLim_spec(int i) { return lim_spec[i]; }
	public void setLim_spec(long[] v) { lim_spec = v; }
	public String[] getCond_lst() { return cond_lst; }
	public String getCond_lst(int i) { return cond_lst[i]; }
	public void setCond_lst(String[] v) { cond_lst = v; }
	public int getCyco_cnt() { return cyco_cnt; }
	public void setCyco_cnt(int v) { cyco_cnt = v; }
	public long[] getCyc_ofst() { return cyc_ofst; }
	public long getCyc_ofst(int i) { return cyc_ofst[i]; }
	public void setCyc_ofst(long[] v) { cyc_ofst = v; }
	public int getPmr_cnt() { return pmr_cnt; }
	public void setPmr_cnt(int v) { pmr_cnt = v; }
	public long[] getPmr_indx() { return pmr_indx; }
	public long getPmr_indx(int i) { return pmr_indx[i]; }
	public void setPmr_indx(long[] v) { pmr_indx = v; }
	public int getChn_cnt() { return chn_cnt; }
	public void setChn_cnt(int v) { chn_cnt = v; }
	public long[] getChn_num() { return chn_num; }
	public long getChn_num(int i) { return chn_num[i]; }
	public void setChn_num(long[] v) { chn_num = v; }
	public int getExp_cnt() { return exp_cnt; }
	public void setExp_cnt(int v) { exp_cnt = v; }
	public short[] getExp_data() { return exp_data; }
	public short getExp_data(int i) { return exp_data[i]; }
	public void setExp_data(short[] v) { exp_data = v; }
	public int getCap_cnt() { return cap_cnt; }
	public void setCap_cnt(int v) { cap_cnt = v; }
	public short[] getCap_data() { return cap_data; }
	public short getCap_data(int i) { return cap_data[i]; }
	public void setCap_data(short[] v) { cap_data = v; }
	public int getNew_cnt() { return new_cnt; }
	public void setNew_cnt(int v) { new_cnt = v; }
	public short[] getNew_data() { return new_data; }
	public short getNew_data(int i) { return new_data[i]; }
	public void setNew_data(short[] v) { new_data = v; }
	public int getPat_cnt() { return pat_cnt; }
	public void setPat_cnt(int v) { pat_cnt = v; }
	public long[] getPat_num() { return pat_num; }
	public long getPat_num(int i) { return pat_num[i]; }
	public void setPat_num(long[] v) { pat_num = v; }
	public int getBpos_cnt() { return bpos_cnt; }
	public void setBpos_cnt(int v) { bpos_cnt = v; }
	public long[] getBit_pos() { return bit_pos; }
	public long getBit_pos(int i) { return bit_pos[i]; }
	public void setBit_pos(long[] v) { bit_pos = v; }
	public int getUsr1_cnt() { return usr1_cnt; }
	public void setUsr1_cnt(int v) { usr1_cnt = v; }
	public long[] getUsr1() { return usr1; }
	public long getUsr1(int i) { return usr1[i]; }
	public void setUsr1(long[] v) { usr1 = v; }
	public int getUsr2_cnt() { return usr2_cnt; }
	public void setUsr2_cnt(int v) { usr2_cnt = v; }
	public long[] getUsr2() { return usr2; }
	public long getUsr2(int i) { return usr2[i]; }
	public void setUsr2(long[] v) { usr2 = v; }
	public int getUsr3_cnt() { return usr3_cnt; }
	public void setUsr3_cnt(int v) { usr3_cnt = v; }
	public long[] getUsr3() { return usr3; }
	public long getUsr3(int i) { return usr3[i]; }
	public void setUsr3(long[] v) { usr3 = v; }
	public int getTxt_cnt() { return txt_cnt; }
	public void setTxt_cnt(int v) { txt_cnt = v; }
	public String[] getUser_txt() { return user_txt; }
	public String getUser_txt(int i) { return user_txt[i]; }
	public void setUser_txt(String[] v) { user_txt = v; }

	@Override
	public TestResult getLightweightCopy() {
		return this;
	}
}
