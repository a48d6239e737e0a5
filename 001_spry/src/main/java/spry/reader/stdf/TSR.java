/*
 * Holds one test synopsis record. readRecord takes its fields from the record body in STDF order,
 * writeRecord puts them back in that same order, and the getters and setters expose each field
 * unchanged. The lot insertion and test links are not part of the record. They are set from
 * outside and let getTestMedian look up the median of that test's results in the lot insertion's
 * complete summary.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.model.BasicSummary;
import spry.model.Test;

/** Test Synopsis Record (10,30). A record without OPT_FLAG takes 0xFF: no optional value valid. */
public class TSR extends StdfRecord {
	private short head_num;
	private short site_num;
	private String test_typ;
	private long test_num;
	private long exec_cnt;
	private long fail_cnt;
	private long alrm_cnt;
	private String test_nam;
	private String seq_name;
	private String test_lbl;
	/**
	 * This default holds for a TSR built with the no-argument constructor that is never read.
	 */
	private short opt_flag = 0xFF;
	private float test_tim;
	private float test_min;
	private float test_max;
	private float tst_sums;
	private float tst_sqrs;
	/**
	 * Neither link is touched by readRecord or writeRecord, and getTestMedian needs both to give a
	 * number.
	 */
	private StdfLotInsertion lotInsertion;
	private Test test;

	public TSR() {
		super(10, 30);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		head_num = u1(b);
		site_num = u1(b);
		test_typ = c1(b);
		test_num = u4(b);
		exec_cnt = u4(b);
		fail_cnt = u4(b);
		alrm_cnt = u4(b);
		test_nam = cn(b);
		seq_name = cn(b);
		test_lbl = cn(b);
		// A body that ends after test_lbl keeps the 0xFF default, and the five float reads below
		// still run in either case.
		opt_flag = b.hasRemaining() ? u1(b) : 0xFF;
		test_tim = r4(b);
		test_min = r4(b);
		test_max = r4(b);
		tst_sums = r4(b);
		tst_sqrs = r4(b);
	}

	/**
	 * Every field is written, including the flag and all five floats, so a record read without
	 * them goes back out at full length. This order must match readRecord field for field, or a
	 * written file reads back shifted.
	 */
	@Override
	public void writeRecord(ByteBuffer b) {
		wU1(b, head_num);
		wU1(b, site_num);
		wC1(b, test_typ);
		wU4(b, test_num);
		wU4(b, exec_cnt);
		wU4(b, fail_cnt);
		wU4(b, alrm_cnt);
		wCn(b, test_nam);
		wCn(b, seq_name);
		wCn(b, test_lbl);
		wU1(b, opt_flag);
		b.putFloat(test_tim);
		b.putFloat(test_min);
		b.putFloat(test_max);
		b.putFloat(tst_sums);
		b.putFloat(tst_sqrs);
	}

	public short getHead_num() { return head_num; }
	public void setHead_num(short v) { head_num = v; }
	public short getSite_num() { return site_num; }
	public void setSite_num(short v) { site_num = v; }
	public String getTest_typ() { return test_typ; }
	public void setTest_typ(String v) { test_typ = v; }
	public long getTest_num() { return test_num; }
	public void setTest_num(long v) { test_num = v; }
	public long getExec_cnt() { return exec_cnt; }
	public void setExec_cnt(long v) { exec_cnt = v; }
	public long getFail_cnt() { return fail_cnt; }
	public void setFail_cnt(long v) { fail_cnt = v; }
	public long getAlrm_cnt() { return alrm_cnt; }
	public void setAlrm_cnt(long v) { alrm_cnt = v; }
	public String getTest_nam() { return test_nam; }
	public void setTest_nam(String v) { test_nam = v; }
	public String getSeq_name() { return seq_name; }
	public void setSeq_name(String v) { seq_name = v; }
	public String getTest_lbl() { return test_lbl; }
	public void setTest_lbl(String v) { test_lbl = v; }
	public short getOpt_flag() { return opt_flag; }
	public void setOpt_flag(short v) { opt_flag = v; }
	public float getTest_tim() { return test_tim; }
	public void setTest_tim(float v) { test_tim = v; }
	public float getTest_min() { return test_min; }
	public void setTest_min(float v) { test_min = v; }
	public float getTest_max() { return test_max; }
	public void setTest_max(float v) { test_max = v; }
	public float getTst_sums() { return tst_sums; }
	public void setTst_sums(float v) { tst_sums = v; }
	public float getTst_sqrs() { return tst_sqrs; }
	public void setTst_sqrs(float v) { tst_sqrs = v; }

	public StdfLotInsertion getLotInsertion() { return lotInsertion; }
	public void setLotInsertion(StdfLotInsertion v) { lotInsertion = v; }
	public Test getTest() { return test; }
	public void setTest(Test v) { test = v; }

	/** The median of the test's results in the lot insertion, NaN where it is not known. */
	public float getTestMedian() {
		// A missing link, or no complete summary for the test, leads to NaN.
		BasicSummary<?> summary = lotInsertion == null || test == null ? null
				: lotInsertion.getPartResultHolder().getBasicSummaryList().getCompleteSummary(test);
		Double median = summary == null ? null : summary.getMedian();
		// The median comes as a Double that may itself be null, which also gives NaN; otherwise it
		// is narrowed to float.
		return median == null ? Float.NaN : median.floatValue();
	}
}
