/*
 * Reads and writes a parametric record with several results: a header, RTN_ICNT states, RSLT_CNT
 * results and text, then scales, limits, input stepping, the index list, units, formats and spec
 * limits. Two separate counts apply: rtn_icnt sizes the state and index arrays, and rslt_cnt sizes
 * the result array. The MultiplePartParametricTestResult methods at the end expose results by
 * index and keep rslt_cnt in step when the array is resized.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.Arrays;

import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.TestResult;
import spry.stdf.MPRResult;

/** Multiple-Result Parametric Record (15,15). A record without OPT_FLAG takes 0x3F, as in PTR. */
public class MPR extends ParametricTestResult implements MultiplePartParametricTestResult {
	private int rtn_icnt;
	private int rslt_cnt;
	private short[] rtn_stat;
	private float[] rtn_rslt;
	private float start_in;
	private float incr_in;
	private int[] rtn_indx;
	private String units_in;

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
		// Guarded by hasRemaining like FTR's flag; the scales and limits after it are read with no
		// such test.
		opt_flag = b.hasRemaining() ? u1(b) : 0x3F;
		// The scales are signed I1 values, written back below through a byte cast.
		res_scal = i1(b);
		llm_scal = i1(b);
		hlm_scal = i1(b);
		lo_limit = r4(b);
		hi_limit = r4(b);
		start_in = r4(b);
		incr_in = r4(b);
		// RTN_INDX reuses RTN_ICNT from the header, so its length matches the state array.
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
	public float getStart_in() { return start_in; }
	public void setStart_in(float v) { start_in = v; }
	public float getIncr_in() { return incr_in; }
	public void setIncr_in(float v) { incr_in = v; }
	public int[] getRtn_indx() { return rtn_indx; }
	public int getRtn_indx(int i) { return rtn_indx[i]; }
	public void setRtn_indx(int[] v) { rtn_indx = v; }
	public String getUnits_in() { return units_in; }
	public void setUnits_in(String v) { units_in = v; }

	/**
	 * Takes the smaller of the count and the array length, so a count of 5 over a 3-element array
	 * reports 3; with no array it reports 0.
	 */
	@Override
	public int getResultCount() {
		return rtn_rslt == null ? 0 : Math.min(rslt_cnt, rtn_rslt.length);
	}

	/**
	 * An index past the array, or a null array, throws as any Java array access does.
	 */
	@Override
	public float getResultN(int index) {
		return rtn_rslt[index];
	}

	@Override
	public void setResultN(int index, float value) {
		rtn_rslt[index] = value;
	}

	/**
	 * copyOf keeps the old values and pads with 0.0 or drops the tail: growing from 3 to 5 results
	 * leaves indexes 3 and 4 at 0.0.
	 */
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
