package spry.stdf;

import java.nio.ByteBuffer;

import spry.model.Test;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfTestResult;

/**
 * The compact copy of a PTR that a store keeps: the result, its flags and alarm. Limits, spec
 * limits, units, scales and formats are the test's; copyIntoPtr gives them back when the record is
 * written or replayed.
 */
public class PTRResult extends StdfTestResult {
	private short parm_flg;
	private short opt_flag = 0x3F;
	private float result;
	private String test_txt;
	private String alarm_id;

	public PTRResult() {
		super(15, 10);
	}

	public PTRResult(PTR ptr) {
		this();
		from(ptr);
		setSourceFile(ptr.getSourceFile());
		setRecordNumber(ptr.getRecordNumber());
	}

	private void from(PTR ptr) {
		ptr.copyBaseTo(this);
		parm_flg = ptr.getParm_flg();
		opt_flag = ptr.getOpt_flag();
		result = ptr.getResult();
		test_txt = ptr.getTest_txt();
		alarm_id = ptr.getAlarm_id();
	}

	/** Fills the PTR from this result and its test, and returns it. */
	public PTR copyIntoPtr(PTR ptr) {
		copyBaseTo(ptr);
		ptr.setSourceFile(getSourceFile());
		ptr.setRecordNumber(getRecordNumber());
		ptr.setParm_flg(parm_flg);
		ptr.setResult(result);
		ptr.setTest_txt(test_txt);
		ptr.setAlarm_id(alarm_id);
		ptr.setOpt_flag(limitsInto(ptr, getTest(), opt_flag));
		return ptr;
	}

	/**
	 * Sets the test's limits, spec limits, scales and formats in the PTR and gives the OPT_FLAG
	 * read with the record, its no-limit bits following the test's limits.
	 */
	private static short limitsInto(PTR ptr, Test test, short optFlag) {
		ParametricTest pt = test instanceof ParametricTest ? (ParametricTest) test : null;
		ptr.setRes_scal(pt == null ? 0 : pt.getRes_scal());
		ptr.setLlm_scal(pt == null ? 0 : pt.getLlm_scal());
		ptr.setHlm_scal(pt == null ? 0 : pt.getHlm_scal());
		ptr.setC_resfmt(pt == null ? null : pt.getC_resfmt());
		ptr.setC_llmfmt(pt == null ? null : pt.getC_llmfmt());
		ptr.setC_hlmfmt(pt == null ? null : pt.getC_hlmfmt());
		ptr.setUnits(test == null ? null : test.getUnit());
		ptr.setLo_spec(pt == null ? 0 : pt.getLo_spec());
		ptr.setHi_spec(pt == null ? 0 : pt.getHi_spec());
		Float lo = test == null ? null : test.getLowLimit();
		Float hi = test == null ? null : test.getHighLimit();
		ptr.setLo_limit(lo == null ? 0 : lo);
		ptr.setHi_limit(hi == null ? 0 : hi);
		if (test == null) {
			return optFlag;
		}
		return (short) (optFlag & 0x3F | (lo == null ? 0x40 : 0) | (hi == null ? 0x80 : 0));
	}

	@Override
	public void readRecord(ByteBuffer buffer) {
		PTR ptr = new PTR();
		ptr.readRecord(buffer);
		from(ptr);
	}

	@Override
	public void writeRecord(ByteBuffer buffer) {
		copyIntoPtr(new PTR()).writeRecord(buffer);
	}

	public short getParm_flg() { return parm_flg; }
	public void setParm_flg(short v) { parm_flg = v; }
	public float getResult() { return result; }
	public void setResult(float v) { result = v; }
	public String getTest_txt() { return test_txt; }
	public void setTest_txt(String v) { test_txt = v; }

	@Override
	public int getResultCount() {
		return 1;
	}

	@Override
	public float getResultN(int index) {
		return result;
	}

	@Override
	public void setResultN(int index, float value) {
		result = value;
	}

	@Override
	public TestResult getLightweightCopy() {
		return this;
	}
}
