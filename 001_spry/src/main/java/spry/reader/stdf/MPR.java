package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.Arrays;

import spry.model.test.TestResult;
import spry.stdf.MPRResult;

/** Multiple-Result Parametric Record (15,15). A record without OPT_FLAG takes 0x3F, as in PTR. */
public class MPR extends StdfTestResult {
	private short parm_flg;
	private int rtn_icnt;
	private int rslt_cnt;
	private short[] rtn_stat;
	private float[] rtn_rslt;
	private String test_txt;
	private String alarm_id;
	private short opt_flag = 0x3F;
	private short res_scal;
	private short llm_scal;
	private short hlm_scal;
	private float lo_limit;
	private float hi_limit;
	private float start_in;
	private float incr_in;
	private int[] rtn_indx;
	private String units;
	private String units_in;
	private String c_resfmt;
	private String c_llmfmt;
	private String c_hlmfmt;
	private float lo_spec;
	private float hi_spec;

	public MPR() {
		super(15, 15);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		test_num = u4(b);
		head_num = u1(b);
		site_num = u1(b);
		test_flg = u1(b);
		parm_flg = u1(b);
		rtn_icnt = u2(b);
		rslt_cnt = u2(b);
		rtn_stat = n1s(b, rtn_icnt);
		rtn_rslt = r4s(b, rslt_cnt);
		test_txt = cn(b);
		alarm_id = cn(b);
		opt_flag = b.hasRemaining() ? u1(b) : 0x3F;
		res_scal = i1(b);
		llm_scal = i1(b);
		hlm_scal = i1(b);
		lo_limit = r4(b);
		hi_limit = r4(b);
		start_in = r4(b);
		incr_in = r4(b);
		rtn_indx = u2s(b, rtn_icnt);
		units = cn(b);
		units_in = cn(b);
		c_resfmt = cn(b);
		c_llmfmt = cn(b);
		c_hlmfmt = cn(b);
		lo_spec = r4(b);
		hi_spec = r4(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU4(b, test_num);
		wU1(b, head_num);
		wU1(b, site_num);
		wU1(b, test_flg);
		wU1(b, parm_flg);
		wU2(b, rtn_icnt);
		wU2(b, rslt_cnt);
		wN1s(b, rtn_icnt, rtn_stat);
		wR4s(b, rslt_cnt, rtn_rslt);
		wCn(b, test_txt);
		wCn(b, alarm_id);
		wU1(b, opt_flag);
		b.put((byte) res_scal);
		b.put((byte) llm_scal);
		b.put((byte) hlm_scal);
		b.putFloat(lo_limit);
		b.putFloat(hi_limit);
		b.putFloat(start_in);
		b.putFloat(incr_in);
		wU2s(b, rtn_icnt, rtn_indx);
		wCn(b, units);
		wCn(b, units_in);
		wCn(b, c_resfmt);
		wCn(b, c_llmfmt);
		wCn(b, c_hlmfmt);
		b.putFloat(lo_spec);
		b.putFloat(hi_spec);
	}

	public short getParm_flg() { return parm_flg; }
	public void setParm_flg(short v) { parm_flg = v; }
	public int getRtn_icnt() { return rtn_icnt; }
	public void setRtn_icnt(int v) { rtn_icnt = v; }
	public int getRslt_cnt() { return rslt_cnt; }
	public void setRslt_cnt(int v) { rslt_cnt = v; }
	public short[] getRtn_stat() { return rtn_stat; }
	public short getRtn_stat(int i) { return rtn_stat[i]; }
	public void setRtn_stat(short[] v) { rtn_stat = v; }
	public float[] getRtn_rslt() { return rtn_rslt; }
	public float getRtn_rslt(int i) { return rtn_rslt[i]; }
	public void setRtn_rslt(float[] v) { rtn_rslt = v; }
	public String getTest_txt() { return test_txt; }
	public void setTest_txt(String v) { test_txt = v; }
	public String getAlarm_id() { return alarm_id; }
	public void setAlarm_id(String v) { alarm_id = v; }
	public short getOpt_flag() { return opt_flag; }
	public void setOpt_flag(short v) { opt_flag = v; }
	public short getRes_scal() { return res_scal; }
	public void setRes_scal(short v) { res_scal = v; }
	public short getLlm_scal() { return llm_scal; }
	public void setLlm_scal(short v) { llm_scal = v; }
	public short getHlm_scal() { return hlm_scal; }
	public void setHlm_scal(short v) { hlm_scal = v; }
	public float getLo_limit() { return lo_limit; }
	public float getHi_limit() { return hi_limit; }
	public float getStart_in() { return start_in; }
	public void setStart_in(float v) { start_in = v; }
	public float getIncr_in() { return incr_in; }
	public void setIncr_in(float v) { incr_in = v; }
	public int[] getRtn_indx() { return rtn_indx; }
	public int getRtn_indx(int i) { return rtn_indx[i]; }
	public void setRtn_indx(int[] v) { rtn_indx = v; }
	public String getUnits() { return units; }
	public void setUnits(String v) { units = v; }
	public String getUnits_in() { return units_in; }
	public void setUnits_in(String v) { units_in = v; }
	public String getC_resfmt() { return c_resfmt; }
	public void setC_resfmt(String v) { c_resfmt = v; }
	public String getC_llmfmt() { return c_llmfmt; }
	public void setC_llmfmt(String v) { c_llmfmt = v; }
	public String getC_hlmfmt() { return c_hlmfmt; }
	public void setC_hlmfmt(String v) { c_hlmfmt = v; }
	public float getLo_spec() { return lo_spec; }
	public void setLo_spec(float v) { lo_spec = v; }
	public float getHi_spec() { return hi_spec; }
	public void setHi_spec(float v) { hi_spec = v; }

	public void setLo_limit(float v) {
		lo_limit = v;
		opt_flag &= ~0x50;
	}

	public void setHi_limit(float v) {
		hi_limit = v;
		opt_flag &= ~0xA0;
	}

	/** OPT_FLAG bit 4 (LO_LIMIT not valid) or bit 6 (no low limit). */
	public boolean isNoLowLimit() {
		return (opt_flag & 0x50) != 0;
	}

	public boolean isNoHighLimit() {
		return (opt_flag & 0xA0) != 0;
	}

	/** This record's limit; one not valid here is the test's (from its first record). */
	@Override
	public Float getLowLimit() {
		return (opt_flag & 0x40) != 0 ? null : (opt_flag & 0x10) != 0 ? super.getLowLimit() : Float.valueOf(lo_limit);
	}

	@Override
	public Float getHighLimit() {
		return (opt_flag & 0x80) != 0 ? null : (opt_flag & 0x20) != 0 ? super.getHighLimit() : Float.valueOf(hi_limit);
	}

	@Override
	public int getResultCount() {
		return rtn_rslt == null ? 0 : Math.min(rslt_cnt, rtn_rslt.length);
	}

	@Override
	public float getResultN(int index) {
		return rtn_rslt[index];
	}

	@Override
	public void setResultN(int index, float value) {
		rtn_rslt[index] = value;
	}

	@Override
	public void setResultCount(int count) {
		rtn_rslt = rtn_rslt == null ? new float[count] : Arrays.copyOf(rtn_rslt, count);
		rslt_cnt = count;
	}

	@Override
	public TestResult getLightweightCopy() {
		return new MPRResult(this);
	}
}
