/*
 * Keeps a compact copy of a multiple-result parametric record and rebuilds a full MPR from it.
 * from copies the base fields, results and return states out of a parsed MPR. copyIntoMpr puts
 * them back and takes limits, scales, formats and pin indexes from the linked test, so without a
 * test those fields go out as 0 or null. readRecord and writeRecord both pass through a temporary
 * MPR.
 */
package spry.stdf;

import java.nio.ByteBuffer;
import java.util.Arrays;

import spry.model.Test;
import spry.model.test.MultipleParametricTest;
import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.TestResult;
import spry.reader.stdf.MPR;
import spry.reader.stdf.StdfTestResult;

/**
 * The compact copy of an MPR that a store keeps: results, return states, flags and alarm. Limits,
 * spec limits, scales, formats and the pin indexes are the test's; copyIntoMpr gives them back.
 */
public class MPRResult extends StdfTestResult implements MultiplePartParametricTestResult {
	private short parm_flg;
	/**
	 * 0x3F sets the six low bits and leaves both no-limit bits clear until a record is read.
	 */
	private short opt_flag = 0x3F;
	private float[] results;
	private short[] rtn_stat;
	private String test_txt;
	private String alarm_id;

	public MPRResult() {
		super(15, 15);
	}

	public MPRResult(MPR mpr) {
		this();
		from(mpr);
		setSourceFile(mpr.getSourceFile());
		setRecordNumber(mpr.getRecordNumber());
	}

	private void from(MPR mpr) {
		mpr.copyBaseTo(this);
		parm_flg = mpr.getParm_flg();
		opt_flag = mpr.getOpt_flag();
		alarm_id = mpr.getAlarm_id();
		// Values are copied one by one through getResultN, so later edits to the MPR's values do
		// not reach this copy; rtn_stat is cloned for the same reason.
		results = new float[mpr.getResultCount()];
		for (int i = 0; i < results.length; i++) {
			results[i] = mpr.getResultN(i);
		}
		rtn_stat = mpr.getRtn_stat() == null ? null : mpr.getRtn_stat().clone();
		test_txt = mpr.getTest_txt();
	}

	/** Fills the MPR from this result and its test, and returns it. */
	public MPR copyIntoMpr(MPR mpr) {
		copyBaseTo(mpr);
		mpr.setSourceFile(getSourceFile());
		mpr.setRecordNumber(getRecordNumber());
		mpr.setParm_flg(parm_flg);
		mpr.setRslt_cnt(results.length);
		// results is cloned so the MPR gets its own array, but rtn_stat is handed over as is, and
		// both objects share it.
		mpr.setRtn_rslt(results.clone());
		int pins = rtn_stat == null ? 0 : rtn_stat.length;
		mpr.setRtn_icnt(pins);
		mpr.setRtn_stat(rtn_stat);
		mpr.setTest_txt(test_txt);
		mpr.setAlarm_id(alarm_id);
		Test test = getTest();
		MultipleParametricTest mt = test instanceof MultipleParametricTest ? (MultipleParametricTest) test : null;
		int[] indexes = mt == null ? null : mt.getDefaultRtn_indx();
		// The test's default indexes are used only when their count equals the return states held
		// here. For example, a test with 4 indexes and a result with 3 states writes no indexes.
		mpr.setRtn_indx(indexes != null && indexes.length == pins ? indexes : null);
		mpr.setRes_scal(mt == null ? 0 : mt.getRes_scal());
		mpr.setLlm_scal(mt == null ? 0 : mt.getLlm_scal());
		mpr.setHlm_scal(mt == null ? 0 : mt.getHlm_scal());
		mpr.setStart_in(mt == null ? 0 : mt.getStart_in());
		mpr.setIncr_in(mt == null ? 0 : mt.getIncr_in());
		mpr.setUnits_in(mt == null ? null : mt.getUnits_in());
		mpr.setC_resfmt(mt == null ? null : mt.getC_resfmt());
		mpr.setC_llmfmt(mt == null ? null : mt.getC_llmfmt());
		mpr.setC_hlmfmt(mt == null ? null : mt.getC_hlmfmt());
		mpr.setUnits(test == null ? null : test.getUnit());
		mpr.setLo_spec(mt == null ? 0 : mt.getLo_spec());
		mpr.setHi_spec(mt == null ? 0 : mt.getHi_spec());
		Float lo = test == null ? null : test.getLowLimit();
		Float hi = test == null ? null : test.getHighLimit();
		mpr.setLo_limit(lo == null ? 0 : lo);
		mpr.setHi_limit(hi == null ? 0 : hi);
		// the flag read with the record, its no-limit bits following the test's limits
		mpr.setOpt_flag((short) (test == null ? opt_flag : opt_flag & 0x3F | (lo == null ? 0x40 : 0) | (hi == null ? 0x80 : 0)));
		return mpr;
	}

	@Override
	public void readRecord(ByteBuffer buffer) {
		MPR mpr = new MPR();
		mpr.readRecord(buffer);
		from(mpr);
	}

	@Override
	public void writeRecord(ByteBuffer buffer) {
		copyIntoMpr(new MPR()).writeRecord(buffer);
	}

	public short getParm_flg() { return parm_flg; }
	public short[] getRtn_stat() { return rtn_stat; }
	public String getTest_txt() { return test_txt; }

	@Override
	public int getResultCount() {
		return results.length;
	}

	@Override
	public float getResultN(int index) {
		return results[index];
	}

	@Override
	public void setResultN(int index, float value) {
		results[index] = value;
	}

	@Override
	public void setResultCount(int count) {
		// Growing pads the new slots with 0.0f and shrinking drops the last values; getResultCount
		// then reports the new length.
		results = Arrays.copyOf(results, count);
	}

	@Override
	public TestResult getLightweightCopy() {
		return this;
	}
}
