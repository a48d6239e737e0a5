package spry.reader.stdf;

/**
 * Base of PTR and MPR: the fields the two parametric records share, and their limits. OPT_FLAG
 * 0x3F (scale, specs and limits not valid here) is what a record without OPT_FLAG takes.
 */
public abstract class ParametricTestResult extends StdfTestResult {
	protected short parm_flg;
	protected String test_txt;
	protected String alarm_id;
	protected short opt_flag = 0x3F;
	protected short res_scal;
	protected short llm_scal;
	protected short hlm_scal;
	protected float lo_limit;
	protected float hi_limit;
	protected String units;
	protected String c_resfmt;
	protected String c_llmfmt;
	protected String c_hlmfmt;
	protected float lo_spec;
	protected float hi_spec;

	protected ParametricTestResult(int type, int subType) {
		super(type, subType);
	}

	public short getParm_flg() { return parm_flg; }
	public void setParm_flg(short v) { parm_flg = v; }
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
	public String getUnits() { return units; }
	public void setUnits(String v) { units = v; }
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
}
