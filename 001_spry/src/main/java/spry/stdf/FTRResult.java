package spry.stdf;

import java.nio.ByteBuffer;

import spry.model.test.TestResult;
import spry.reader.stdf.FTR;
import spry.reader.stdf.StdfTestResult;
import spry.util.NewOptionsManager;

/**
 * The compact copy of an FTR that a store keeps: its flags and cycle count. A functional test has
 * no numeric result; its result string is P or F, or the cycle count when the "Show Cycle Count
 * for FTR" option is on.
 */
public class FTRResult extends StdfTestResult {
	private long cycl_cnt;
	private String test_txt;

	public FTRResult() {
		super(15, 20);
	}

	public FTRResult(FTR ftr) {
		this();
		from(ftr);
		setSourceFile(ftr.getSourceFile());
		setRecordNumber(ftr.getRecordNumber());
	}

	private void from(FTR ftr) {
		ftr.copyBaseTo(this);
		cycl_cnt = ftr.getCycl_cnt();
		test_txt = ftr.getTest_txt();
	}

	/** Fills the FTR from this result (only the cycle count of its optional data is valid). */
	public FTR copyIntoFtr(FTR ftr) {
		ftr.readRecord(ByteBuffer.allocate(0));
		copyBaseTo(ftr);
		ftr.setSourceFile(getSourceFile());
		ftr.setRecordNumber(getRecordNumber());
		ftr.setOpt_flag((short) 0xFE);
		ftr.setCycl_cnt(cycl_cnt);
		ftr.setTest_txt(test_txt);
		return ftr;
	}

	/** P, F or "" (pass/fail not valid), or the cycle count when the option says so. */
	public static String resultString(TestResult result, long cyclCount) {
		if (NewOptionsManager.getInstance().optionIsTrue("Show Cycle Count for FTR")) {
			return Long.toString(cyclCount);
		}
		return result.isTestFailedInvalid() ? "" : result.isTestFailed() ? "F" : "P";
	}

	@Override
	public String getResultString() {
		return resultString(this, cycl_cnt);
	}

	@Override
	public void readRecord(ByteBuffer buffer) {
		FTR ftr = new FTR();
		ftr.readRecord(buffer);
		from(ftr);
	}

	@Override
	public void writeRecord(ByteBuffer buffer) {
		copyIntoFtr(new FTR()).writeRecord(buffer);
	}

	public long getCycl_cnt() { return cycl_cnt; }
	public void setCycl_cnt(long v) { cycl_cnt = v; }
	public String getTest_txt() { return test_txt; }
	public void setTest_txt(String v) { test_txt = v; }

	@Override
	public TestResult getLightweightCopy() {
		return this;
	}
}
