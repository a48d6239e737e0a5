/*
 * Models a parametric test that returns several results per execution, built from a number and
 * name or from an MPR record. The record's scaling, limit, format, spec and unit fields are copied
 * into the inherited parametric properties. The test also keeps the input start, increment and
 * units, the default return indexes and the largest result count seen. It lazily creates one
 * MprSinglePinTest per pin index and reuses it on later lookups.
 */
package spry.model.test;

import com.google.common.collect.Maps;

import java.util.Map;

import spry.model.Pin;
import spry.reader.stdf.MPR;
import spry.util.StringUtils;

public class MultipleParametricTest
    extends ParametricTest {

    /**
     * The transient fields are left out of Java serialization and come back at their defaults.
     */
    private transient float start_in;
    private transient float incr_in;
    private transient int[] defaultRtn_indx;
    private transient String units_in;
    private transient int maxResults = 0;
    private transient Map<Integer,MprSinglePinTest> pinTests = null;

    public MultipleParametricTest (long num, String name) {
        super(num, name);
    }

    public MultipleParametricTest(MPR mpr) {

        super(mpr.getTest_num(), mpr.getTest_txt());
        setName(mpr.getTest_txt());

        setRes_scal(mpr.getRes_scal());
        setLo_limit(mpr.getLo_limit());

        setTest_num(mpr.getTest_num());
        setLlm_scal(mpr.getLlm_scal());
        setOpt_flag(mpr.getOpt_flag());
        setC_llmfmt(mpr.getC_llmfmt());
        setHlm_scal(mpr.getHlm_scal());
        setC_hlmfmt(mpr.getC_hlmfmt());
        setAlarm_id(mpr.getAlarm_id());
        setHi_spec(mpr.getHi_spec());
        setHi_limit(mpr.getHi_limit());
        setLo_spec(mpr.getLo_spec());
        setC_resfmt(mpr.getC_resfmt());
        setUnits(mpr.getUnits());

        start_in = mpr.getStart_in();
        incr_in = mpr.getIncr_in();
        units_in = mpr.getUnits_in();

        setLowLimit(mpr.getLo_limit());
        setHighLimit(mpr.getHi_limit());
        setUnit(mpr.getUnits());

        // Keeps the count only when it is positive, e.g. a record with 4 results gives 4, while 0
        // or a negative count leaves 0.
        if (mpr.getRslt_cnt() > maxResults) {
            maxResults = mpr.getRslt_cnt();
        }
    }

    public float getIncr_in () {
        return incr_in;
    }

    public void setIncr_in (float incr_in) {
        this.incr_in = incr_in;
    }

    public int[] getDefaultRtn_indx() {
        return defaultRtn_indx;
    }

    public int getDefaultRtn_indx(int index) {
        // Without a stored array the lookup fails with an ArrayIndexOutOfBoundsException naming
        // this test; an index past the array's end fails the same way from the array itself.
        if (defaultRtn_indx != null) {
            return defaultRtn_indx[index];
        } else {
            throw new ArrayIndexOutOfBoundsException("Accessed index " + index + " on null rtn_indx for " + this);
        }
    }

    public void setDefaultRtn_indx (int[] rtn_indx) {
        this.defaultRtn_indx = rtn_indx;
    }

    public void setDefaultRtn_indx(int index, int value) {
        // Requires setDefaultRtn_indx(int[]) to have stored an array with room for the index.
        defaultRtn_indx[index] = value;
    }

    public float getStart_in () {
        return start_in;
    }

    public void setStart_in (float start_in) {
        this.start_in = start_in;
    }

    public String getUnits_in () {
        return units_in;
    }

    public void setUnits_in (String units_in) {
        this.units_in = units_in;
    }

    public int getMaxResultCount() {
        return maxResults;
    }

    @Override
    public String getTSRTypeCode() {
        return "M";
    }

    public MprSinglePinTest getPinSpecificTest(Pin pin, int pinIndex) {
        // An index of -1 returns null without creating the cache.
        if (pinIndex == -1) return null;

        MprSinglePinTest test = null;

        if (pinTests == null) {
            pinTests = Maps.newHashMap();
        } else {
            // Entries are keyed by index alone: the pin only names a test on its first creation,
            // so a later call with the same index returns that test whatever pin is passed.
            test = pinTests.get(pinIndex);
        }

        if (test == null) {
            test = new MprSinglePinTest(this, StringUtils.formatPinName(pin), pinIndex);
            pinTests.put(pinIndex, test);
        }

        return test;
    }

    @Override
    public TestSubType getSubType() {
        return TestSubType.multi;
    }

}
