/*
 * Models a functional test, created either from a number and name or from an FTR record, whose
 * test number and text become the test's number and name and whose time set is kept alongside.
 */
package spry.model.test;

import spry.model.Test;
import spry.reader.stdf.FTR;

public class FunctionalTest
    extends Test {

    private String time_set;

    public FunctionalTest (int num, String name) {
        super (num, name);
    }

    public FunctionalTest (FTR ftr) {
        super (ftr.getTest_num(), ftr.getTest_txt());
        time_set = ftr.getTime_set();
    }

    /**
     * The underscore accessors are aliases that read and write the inherited number and name.
     */
    public long getTest_num () {
        return this.getNumber();
    }

    public void setTest_num (long test_num) {
        this.setNumber(test_num);
    }

    public String getTest_txt () {
        return this.getName();
    }

    public void setTest_txt (String test_txt) {
        this.setName(test_txt);
    }

    public String getTime_set () {
        return time_set;
    }

    public void setTime_set (String time_set) {
        this.time_set = time_set;
    }

    @Override
    public String getTSRTypeCode() {
        return "F";
    }

    @Override
    public TestSubType getSubType() {
        return TestSubType.functional;
    }

}
