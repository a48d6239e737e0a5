/*
 * Decodes a functional test record field by field in readRecord and encodes it in the same order
 * in writeRecord, so the two methods must change together. Count fields are read first and size
 * the index and state arrays that follow them. The test number, head, site and flag fields it
 * fills belong to StdfTestResult. Its text result and lightweight copy are both built by FTRResult
 * from this record.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.stdf.FTRResult;

/** Functional Test Record (15,20). It has no numeric result; a record without OPT_FLAG takes 0xFF. */
public class FTR extends StdfTestResult {
	/**
	 * A new record that no read or setter has changed also writes 0xFF here.
	 */
	private short opt_flag = 0xFF;
	private long cycl_cnt;
	private long rel_vadr;
	private long rept_cnt;
	private long num_fail;
	private int xfail_ad;
	private int yfail_ad;
	private short vect_off;
	private int rtn_icnt;
	private int pgm_icnt;
	private int[] rtn_indx;
	private short[] rtn_stat;
	private int[] pgm_indx;
	private short[] pgm_stat;
	private BitArray fail_pin;
	private String vect_nam;
	private String time_set;
	private String op_code;
	private String test_txt;
	private String alarm_id;
	private String prog_txt;
	private String rslt_txt;
	private short patg_num = 255;
	private BitArray spin_map;

	public FTR() {
		super(15, 20);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		test_num = u4(b);
		head_num = u1(b);
		site_num = u1(b);
		test_flg = u1(b);
		// The hasRemaining test decides this: any byte left is taken as OPT_FLAG. This field and
		// PATG_NUM are the only ones guarded this way.
		opt_flag = b.hasRemaining() ? u1(b) : 0xFF;
		cycl_cnt = u4(b);
		rel_vadr = u4(b);
		rept_cnt = u4(b);
		num_fail = u4(b);
		xfail_ad = i4(b);
		yfail_ad = i4(b);
		vect_off = i2(b, 0);
		// Both counts must be read before the arrays because each sizes two of them: an RTN_ICNT
		// of 3 reads three U2 indexes, then three N1 states.
		rtn_icnt = u2(b);
		pgm_icnt = u2(b);
		rtn_indx = u2s(b, rtn_icnt);
		rtn_stat = n1s(b, rtn_icnt);
		pgm_indx = u2s(b, pgm_icnt);
		pgm_stat = n1s(b, pgm_icnt);
		fail_pin = dn(b);
		vect_nam = cn(b);
		time_set = cn(b);
		op_code = cn(b);
		test_txt = cn(b);
		alarm_id = cn(b);
		prog_txt = cn(b);
		rslt_txt = cn(b);
		// With no byte left PATG_NUM becomes 255, the same as the field's default.
		patg_num = b.hasRemaining() ? u1(b) : 255;
		spin_map = dn(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU4(b, test_num);
		wU1(b, head_num);
		wU1(b, site_num);
		wU1(b, test_flg);
		// OPT_FLAG is written on every call, so a record read without one is written back with
		// 0xFF.
		wU1(b, opt_flag);
		wU4(b, cycl_cnt);
		wU4(b, rel_vadr);
		wU4(b, rept_cnt);
		wU4(b, num_fail);
		// Signed fields go straight through ByteBuffer in the buffer's own byte order.
		b.putInt(xfail_ad);
		b.putInt(yfail_ad);
		b.putShort(vect_off);
		// These counts set how many array elements are written after them. The setters change
		// counts and arrays separately, so a caller that replaces rtn_indx or pgm_indx must also
		// set the matching count.
		wU2(b, rtn_icnt);
		wU2(b, pgm_icnt);
		wU2s(b, rtn_icnt, rtn_indx);
		wN1s(b, rtn_icnt, rtn_stat);
		wU2s(b, pgm_icnt, pgm_indx);
		wN1s(b, pgm_icnt, pgm_stat);
		wDn(b, fail_pin);
		wCn(b, vect_nam);
		wCn(b, time_set);
		wCn(b, op_code);
		wCn(b, test_txt);
		wCn(b, alarm_id);
		wCn(b, prog_txt);
		wCn(b, rslt_txt);
		wU1(b, patg_num);
		wDn(b, spin_map);
	}

	public short getOpt_flag() { return opt_flag; }
	public void setOpt_flag(short v) { opt_flag = v; }
	public long getCycl_cnt() { return cycl_cnt; }
	public void setCycl_cnt(long v) { cycl_cnt = v; }
	public long getRel_vadr() { return rel_vadr; }
	public void setRel_vadr(long v) { rel_vadr = v; }
	public long getRept_cnt() { return rept_cnt; }
	public void setRept_cnt(long v) { rept_cnt = v; }
	public long getNum_fail() { return num_fail; }
	public void setNum_fail(long v) { num_fail = v; }
	public int getXfail_ad() { return xfail_ad; }
	public void setXfail_ad(int v) { xfail_ad = v; }
	public int getYfail_ad() { return yfail_ad; }
	public void setYfail_ad(int v) { yfail_ad = v; }
	public short getVect_off() { return vect_off; }
	public void setVect_off(short v) { vect_off = v; }
	public int getRtn_icnt() { return rtn_icnt; }
	public void setRtn_icnt(int v) { rtn_icnt = v; }
	public int getPgm_icnt() { return pgm_icnt; }
	public void setPgm_icnt(int v) { pgm_icnt = v; }
	public int[] getRtn_indx() { return rtn_indx; }
	public int getRtn_indx(int i) { return rtn_indx[i]; }
	public void setRtn_indx(int[] v) { rtn_indx = v; }
	public short[] getRtn_stat() { return rtn_stat; }
	public short getRtn_stat(int i) { return rtn_stat[i]; }
	public void setRtn_stat(short[] v) { rtn_stat = v; }
	public int[] getPgm_indx() { return pgm_indx; }
	public int getPgm_indx(int i) { return pgm_indx[i]; }
	public void setPgm_indx(int[] v) { pgm_indx = v; }
	public short[] getPgm_stat() { return pgm_stat; }
	public short getPgm_stat(int i) { return pgm_stat[i]; }
	public void setPgm_stat(short[] v) { pgm_stat = v; }
	public BitArray getFail_pin() { return fail_pin; }
	public void setFail_pin(BitArray v) { fail_pin = v; }
	public String getVect_nam() { return vect_nam; }
	public void setVect_nam(String v) { vect_nam = v; }
	public String getTime_set() { return time_set; }
	public void setTime_set(String v) { time_set = v; }
	public String getOp_code() { return op_code; }
	public void setOp_code(String v) { op_code = v; }
	public String getTest_txt() { return test_txt; }
	public void setTest_txt(String v) { test_txt = v; }
	public String getAlarm_id() { return alarm_id; }
	public void setAlarm_id(String v) { alarm_id = v; }
	public String getProg_txt() { return prog_txt; }
	public void setProg_txt(String v) { prog_txt = v; }
	public String getRslt_txt() { return rslt_txt; }
	public void setRslt_txt(String v) { rslt_txt = v; }
	public short getPatg_num() { return patg_num; }
	public void setPatg_num(short v) { patg_num = v; }
	public BitArray getSpin_map() { return spin_map; }
	public void setSpin_map(BitArray v) { spin_map = v; }

	/**
	 * The text result comes from FTRResult, given this record and its cycle count.
	 */
	@Override
	public String getResultString() {
		return FTRResult.resultString(this, cycl_cnt);
	}

	/**
	 * Wraps this record in an FTRResult, a lighter object that stands for it.
	 */
	@Override
	public TestResult getLightweightCopy() {
		return new FTRResult(this);
	}
}
