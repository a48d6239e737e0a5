package spry.stdf;

import java.nio.ByteBuffer;

import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.reader.stdf.FTR;
import spry.reader.stdf.StdfTestResult;
import spry.util.NewOptionsManager;

/**
 * The copy of an FTR that a store keeps, with every field it was read with. A functional test has
 * no numeric result; its result string is P or F, or the cycle count when the "Show Cycle Count
 * for FTR" option is on.
 */
public class FTRResult extends StdfTestResult {
	private short opt_flag = 0xFF;
	private long cycl_cnt;
	private long rel_vadr;
	private long rept_cnt;
	private long num_fail;
	private int xfail_ad;
	private int yfail_ad;
	private short vect_off;
	private short patg_num = 255;
	private String test_txt;
	private int[] rtn_indx;
	private short[] rtn_stat;
	private int[] pgm_indx;
	private short[] pgm_stat;
	private BitArray fail_pin;
	private String vect_nam;
	private String time_set;
	private String op_code;
	private String alarm_id;
	private String prog_txt;
	private String rslt_txt;
	private BitArray spin_map;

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
		opt_flag = ftr.getOpt_flag();
		cycl_cnt = ftr.getCycl_cnt();
		rel_vadr = ftr.getRel_vadr();
		rept_cnt = ftr.getRept_cnt();
		num_fail = ftr.getNum_fail();
		xfail_ad = ftr.getXfail_ad();
		yfail_ad = ftr.getYfail_ad();
		vect_off = ftr.getVect_off();
		patg_num = ftr.getPatg_num();
		test_txt = ftr.getTest_txt();
		rtn_indx = ftr.getRtn_indx();
		rtn_stat = ftr.getRtn_stat();
		pgm_indx = ftr.getPgm_indx();
		pgm_stat = ftr.getPgm_stat();
		fail_pin = ftr.getFail_pin();
		vect_nam = ftr.getVect_nam();
		time_set = ftr.getTime_set();
		op_code = ftr.getOp_code();
		alarm_id = ftr.getAlarm_id();
		prog_txt = ftr.getProg_txt();
		rslt_txt = ftr.getRslt_txt();
		spin_map = ftr.getSpin_map();
	}

	/** Fills the FTR from this result, with every field it was read with. */
	public FTR copyIntoFtr(FTR ftr) {
		ftr.readRecord(ByteBuffer.allocate(0));
		copyBaseTo(ftr);
		ftr.setSourceFile(getSourceFile());
		ftr.setRecordNumber(getRecordNumber());
		ftr.setOpt_flag(opt_flag);
		ftr.setCycl_cnt(cycl_cnt);
		ftr.setRel_vadr(rel_vadr);
		ftr.setRept_cnt(rept_cnt);
		ftr.setNum_fail(num_fail);
		ftr.setXfail_ad(xfail_ad);
		ftr.setYfail_ad(yfail_ad);
		ftr.setVect_off(vect_off);
		ftr.setPatg_num(patg_num);
		ftr.setTest_txt(test_txt);
		ftr.setRtn_icnt(rtn_indx == null ? 0 : rtn_indx.length);
		ftr.setPgm_icnt(pgm_indx == null ? 0 : pgm_indx.length);
		ftr.setRtn_indx(rtn_indx);
		ftr.setRtn_stat(rtn_stat);
		ftr.setPgm_indx(pgm_indx);
		ftr.setPgm_stat(pgm_stat);
		ftr.setFail_pin(fail_pin);
		ftr.setVect_nam(vect_nam);
		ftr.setTime_set(time_set);
		ftr.setOp_code(op_code);
		ftr.setAlarm_id(alarm_id);
		ftr.setProg_txt(prog_txt);
		ftr.setRslt_txt(rslt_txt);
		ftr.setSpin_map(spin_map);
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
