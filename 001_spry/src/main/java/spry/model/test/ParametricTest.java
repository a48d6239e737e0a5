/*
 * The PTR's scale, limit and format fields are kept, and results and limits are turned into
 * display text. Scaling and formatting are decided by the options on every call, so changing them
 * needs no rebuild of the test. The base test's low and high limits are set only when the PTR does
 * not flag them absent, and the formatters show "" for a missing limit. compareLimits marks the
 * test as having variable limits the first time a record's limits differ.
 */
package spry.model.test;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.logging.Logger;

import spry.model.Test;
import spry.reader.stdf.PTR;
import spry.util.NewOptionsManager;

/**
 * A test with numeric results, limits and the STDF scaling and format fields of its PTR.
 */
public class ParametricTest extends Test {
	private static final long serialVersionUID = 1L;

	/** Unit prefix for each STDF scale exponent (a result times 10^scale is shown with it). */
	public static final Map<Short, String> scalePrefixes = new HashMap<>();
	static {
		String[] prefixes = { "f", "p", "n", "u", "m", "%", "", "K", "M", "G", "T" };
		short[] scales = { 15, 12, 9, 6, 3, 2, 0, -3, -6, -9, -12 };
		for (int i = 0; i < scales.length; i++)
			scalePrefixes.put(scales[i], prefixes[i]);
	}

	private short res_scal;
	private short llm_scal;
	private short hlm_scal;
	private int opt_flag;
	private float lo_limit;
	private float hi_limit;
	private float lo_spec;
	private float hi_spec;
	private String c_resfmt;
	private String c_llmfmt;
	private String c_hlmfmt;
	private String alarm_id;
	private boolean variableLimits = false;

	public ParametricTest(long num, String name) {
		super(num, name);
	}

	public ParametricTest(PTR ptr) {
		super(ptr.getTest_num(), ptr.getTest_txt());
		setOpt_flag(ptr.getOpt_flag());
		setRes_scal(ptr.getRes_scal());
		setLlm_scal(ptr.getLlm_scal());
		setHlm_scal(ptr.getHlm_scal());
		setLo_limit(ptr.getLo_limit());
		setHi_limit(ptr.getHi_limit());
		setLo_spec(ptr.getLo_spec());
		setHi_spec(ptr.getHi_spec());
		setC_resfmt(ptr.getC_resfmt());
		setC_llmfmt(ptr.getC_llmfmt());
		setC_hlmfmt(ptr.getC_hlmfmt());
		setUnits(ptr.getUnits());
		// lo_limit and hi_limit are kept even when flagged absent; only the base limits decide
		// whether a limit is shown.
		if (!ptr.isNoLowLimit())
			setLowLimit(ptr.getLo_limit());
		if (!ptr.isNoHighLimit())
			setHighLimit(ptr.getHi_limit());
	}

	@Override
	public boolean isParametric() {
		return true;
	}

	@Override
	public String getTSRTypeCode() {
		return "P";
	}

	@Override
	public boolean isVariableLimits() {
		return variableLimits;
	}

	/**
	 * Notes a record whose limits differ from the test's; the test then has variable limits.
	 */
	@Override
	public void compareLimits(Float lowLimitExpected, Float highLimitExpected, Logger logger, int partIndex) {
		// Float.equals compares values, and a test without a limit never equals a given one, so an
		// expected limit where the test has none counts as differing.
		boolean lowDiffers = lowLimitExpected != null && !lowLimitExpected.equals(getLowLimit());
		boolean highDiffers = highLimitExpected != null && !highLimitExpected.equals(getHighLimit());
		if (lowDiffers || highDiffers) {
			// Logged only on the first difference; later ones just keep the flag set.
			if (!variableLimits && logger != null)
				logger.info("Test " + getNumber() + " " + getName() + " has other limits at part index " + partIndex);
			variableLimits = true;
		}
	}

	public boolean isXTest() {
		// Identity comparison: only this very object counts as the program's X coordinate test.
		return getProgram() != null && getProgram().getxCoordTest() == this;
	}

	public boolean isYTest() {
		return getProgram() != null && getProgram().getyCoordTest() == this;
	}

	/**
	 * Scaling is on with either the scale or the format option; formatting uses the format option
	 * or the unscaled-format one.
	 */
	private static boolean scaling() {
		NewOptionsManager om = NewOptionsManager.getInstance();
		return om.optionIsTrue(NewOptionsManager.SCALE_TEST_RESULTS) || om.optionIsTrue(NewOptionsManager.FORMAT_TEST_RESULTS);
	}

	private static boolean formatting() {
		NewOptionsManager om = NewOptionsManager.getInstance();
		return om.optionIsTrue(NewOptionsManager.FORMAT_TEST_RESULTS) || om.optionIsTrue(NewOptionsManager.FORMAT_UNSCALED_RESULTS);
	}

	private static String format(float value, short scale, String cFormat) {
		// The factor comes from TestResultScaler for the given scale.
		double v = scaling() ? value * TestResultScaler.makeFactor(scale) : value;
		if (formatting() && cFormat != null && !cFormat.trim().isEmpty()) {
			try {
				// The C format is applied to a double: "%7.3f" works, while "%d" throws an
				// IllegalFormatException and falls through.
				return String.format(cFormat.trim(), v);
			} catch (IllegalFormatException e) {
				// a C format that Java does not take falls through to the plain value
			}
		}
		// Scaled values are narrowed back to float precision before printing; unscaled ones print
		// the stored float.
		return scaling() ? Double.toString((float) v) : Float.toString(value);
	}

	/** The value as displayed: scaled by 10^res_scal and formatted with c_resfmt when the options say so. */
	public String formatResult(float value) {
		return format(value, res_scal, c_resfmt);
	}

	/**
	 * The low limit as displayed, or "" without one. With useLimitScale the limit's own scale and
	 * format are used, otherwise those of the results, so it lines up with them.
	 */
	public String formatLowLimit(boolean useLimitScale) {
		// Without useLimitScale the limit is scaled and formatted like a result, so it lines up
		// with the result column.
		return getLowLimit() == null ? "" : useLimitScale ? format(getLowLimit(), llm_scal, c_llmfmt) : formatResult(getLowLimit());
	}

	public String formatHighLimit(boolean useLimitScale) {
		return getHighLimit() == null ? "" : useLimitScale ? format(getHighLimit(), hlm_scal, c_hlmfmt) : formatResult(getHighLimit());
	}

	/** The unit with the prefix of the result scale when results are shown scaled. */
	public String scaleUnit() {
		String unit = getUnit() == null ? "" : getUnit();
		if (!scaling())
			return unit;
		String prefix = scalePrefixes.get(res_scal);
		// A scale with no prefix gives "E" and the negated scale: res_scal 4 and unit "V" give
		// "E-4V".
		return (prefix == null ? "E" + (-res_scal) : prefix) + unit;
	}

	/**
	 * These accessors keep the PTR names but read and write the base test's number and unit.
	 */
	public long getTest_num() {
		return getNumber();
	}

	public void setTest_num(long num) {
		setNumber(num);
	}

	public String getUnits() {
		return getUnit();
	}

	public void setUnits(String units) {
		setUnit(units);
	}

	public short getRes_scal() {
		return res_scal;
	}

	public void setRes_scal(short res_scal) {
		this.res_scal = res_scal;
	}

	public short getLlm_scal() {
		return llm_scal;
	}

	public void setLlm_scal(short llm_scal) {
		this.llm_scal = llm_scal;
	}

	public short getHlm_scal() {
		return hlm_scal;
	}

	public void setHlm_scal(short hlm_scal) {
		this.hlm_scal = hlm_scal;
	}

	public int getOpt_flag() {
		return opt_flag;
	}

	public void setOpt_flag(int opt_flag) {
		this.opt_flag = opt_flag;
	}

	public float getLo_limit() {
		return lo_limit;
	}

	public void setLo_limit(float lo_limit) {
		this.lo_limit = lo_limit;
	}

	public float getHi_limit() {
		return hi_limit;
	}

	public void setHi_limit(float hi_limit) {
		this.hi_limit = hi_limit;
	}

	public float getLo_spec() {
		return lo_spec;
	}

	public void setLo_spec(float lo_spec) {
		this.lo_spec = lo_spec;
	}

	public float getHi_spec() {
		return hi_spec;
	}

	public void setHi_spec(float hi_spec) {
		this.hi_spec = hi_spec;
	}

	public String getC_resfmt() {
		return c_resfmt;
	}

	public void setC_resfmt(String c_resfmt) {
		this.c_resfmt = c_resfmt;
	}

	public String getC_llmfmt() {
		return c_llmfmt;
	}

	public void setC_llmfmt(String c_llmfmt) {
		this.c_llmfmt = c_llmfmt;
	}

	public String getC_hlmfmt() {
		return c_hlmfmt;
	}

	public void setC_hlmfmt(String c_hlmfmt) {
		this.c_hlmfmt = c_hlmfmt;
	}

	public String getAlarm_id() {
		return alarm_id;
	}

	public void setAlarm_id(String alarm_id) {
		this.alarm_id = alarm_id;
	}
}
