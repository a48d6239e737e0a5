/*
 * Reads and writes a Parametric Test Record that holds a single float result, on top of the fields
 * that ParametricTestResult and StdfTestResult declare; readRecord and writeRecord keep the same
 * field order.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.model.test.TestResult;
import spry.stdf.PTRResult;

/** Parametric Test Record (15,10). A record without OPT_FLAG takes 0x3F: scale, specs and limits not valid here. */
public class PTR extends ParametricTestResult {
	private float result;

	public PTR() {
		super(15, 10);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		test_num = u4(b);
		head_num = u1(b);
		site_num = u1(b);
		test_flg = u1(b);
		parm_flg = u1(b);
		result = r4(b);
		test_txt = cn(b);
		alarm_id = cn(b);
		// A record that ends before OPT_FLAG gets 0x3F, which sets bits 4 and 5 and leaves bits 6
		// and 7 clear, so getLowLimit and getHighLimit fall back to the test's limits.
		opt_flag = b.hasRemaining() ? u1(b) : 0x3F;
		res_scal = i1(b);
		llm_scal = i1(b);
		hlm_scal = i1(b);
		lo_limit = r4(b);
		hi_limit = r4(b);
		units = cn(b);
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
		b.putFloat(result);
		wCn(b, test_txt);
		wCn(b, alarm_id);
		wU1(b, opt_flag);
		b.put((byte) res_scal);
		b.put((byte) llm_scal);
		b.put((byte) hlm_scal);
		b.putFloat(lo_limit);
		b.putFloat(hi_limit);
		wCn(b, units);
		wCn(b, c_resfmt);
		wCn(b, c_llmfmt);
		wCn(b, c_hlmfmt);
		b.putFloat(lo_spec);
		b.putFloat(hi_spec);
	}

	public float getResult() { return result; }
	public void setResult(float v) { result = v; }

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
		return new PTRResult(this);
	}
}
