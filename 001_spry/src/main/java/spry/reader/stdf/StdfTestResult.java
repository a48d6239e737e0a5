package spry.reader.stdf;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import spry.model.DataHolder;
import spry.model.DataHolderType;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;

/**
 * Base of the test result records (PTR, MPR, FTR, STR) and of their compact copies: test number,
 * head, site and TEST_FLG, plus the test, part and conditions the model links to the result.
 * TEST_FLG bit 1 marks the result not valid, bit 4 not executed, bit 6 no pass/fail, bit 7 failed.
 */
public abstract class StdfTestResult extends StdfRecord implements TestResult {
	private static final DataHolderType holderType = new DataHolderType();
	static {
		holderType.addKeyName("Test Number");
		holderType.addKeyName("Head");
		holderType.addKeyName("Site");
		holderType.addValueName("Result");
		holderType.addParentName("Test");
	}

	protected long test_num;
	protected short head_num;
	protected short site_num;
	protected short test_flg;
	private Test test;
	private PartInsertion part;
	private TestConditionSet conditions;

	protected StdfTestResult(int type, int subType) {
		super(type, subType);
	}

	/** No numeric value (FTR, STR); the parametric results override these. */
	@Override
	public int getResultCount() {
		return 0;
	}

	@Override
	public float getResultN(int index) {
		return Float.NaN;
	}

	@Override
	public void setResultN(int index, float value) {
	}

	public long getTest_num() { return test_num; }
	public void setTest_num(long v) { test_num = v; }
	public short getHead_num() { return head_num; }
	public void setHead_num(short v) { head_num = v; }
	public short getSite_num() { return site_num; }
	public void setSite_num(short v) { site_num = v; }
	public short getTest_flg() { return test_flg; }
	public void setTest_flg(short v) { test_flg = v; }

	/** Copies the fields held here (not the source file or record number) to another result. */
	public void copyBaseTo(StdfTestResult to) {
		to.test_num = test_num;
		to.head_num = head_num;
		to.site_num = site_num;
		to.test_flg = test_flg;
		to.test = test;
		to.part = part;
		to.conditions = conditions;
	}

	protected static short setBit(short flags, int bit, boolean on) {
		return (short) (on ? flags | bit : flags & ~bit);
	}

	@Override
	public Test getTest() {
		return test;
	}

	@Override
	public void setTest(Test test) {
		this.test = test;
	}

	@Override
	public PartInsertion getPart() {
		return part;
	}

	@Override
	public void setPart(PartInsertion part) {
		this.part = part;
	}

	@Override
	public TestConditionSet getTestConditionN(int i) {
		return conditions;
	}

	@Override
	public void setTestConditionN(int i, TestConditionSet condition) {
		this.conditions = condition;
	}

	@Override
	public boolean isTestFailed() {
		return (test_flg & 0x80) != 0;
	}

	@Override
	public void setTestFailed(boolean failed) {
		test_flg = setBit(test_flg, 0x80, failed);
	}

	@Override
	public boolean isTestFailedInvalid() {
		return (test_flg & 0x40) != 0;
	}

	@Override
	public void setTestFailedInvalid(boolean failedInvalid) {
		test_flg = setBit(test_flg, 0x40, failedInvalid);
	}

	/** Marks the pass/fail flag not valid (TEST_FLG bit 6). */
	public void setPassFailNotValid(boolean notValid) {
		setTestFailedInvalid(notValid);
	}

	@Override
	public boolean isFailed() {
		return isTestFailed();
	}

	@Override
	public boolean isFailedInvalid() {
		return isTestFailedInvalid();
	}

	@Override
	public boolean isCompleteResultNotValid() {
		return (test_flg & 0x02) != 0;
	}

	@Override
	public boolean isTestNotExecuted() {
		return (test_flg & 0x10) != 0;
	}

	/** The first value, or NaN for a record without values. */
	@Override
	public float getResultValue() {
		return getResultCount() > 0 ? getResultN(0) : Float.NaN;
	}

	@Override
	public String getResultString() {
		return isCompleteResultNotValid() || getResultCount() == 0 ? "" : Float.toString(getResultValue());
	}

	/** The result as the tables show and export it: the first value, formatted by its parametric test as FlyweightResult does. */
	@Override
	public String toString() {
		return test instanceof ParametricTest && !getResultString().isEmpty() ? ((ParametricTest) test).formatResult(getResultValue())
				: getResultString();
	}

	@Override
	public void setResultString(String resultString) {
		try {
			setResultN(0, Float.parseFloat(resultString.trim()));
		} catch (NumberFormatException | NullPointerException e) {
			// not a number: the result stays as it was
		}
	}

	@Override
	public void setResultCount(int count) {
	}

	@Override
	public Float getLowLimit() {
		return test == null ? null : test.getLowLimit();
	}

	@Override
	public Float getHighLimit() {
		return test == null ? null : test.getHighLimit();
	}

	@Override
	public int compareTo(TestResult o) {
		return o == null ? -1 : Float.compare(getResultValue(), o.getResultValue());
	}

	@Override
	public Iterator<String> getKeyNames() {
		return holderType.getKeyNames().iterator();
	}

	@Override
	public Object getKey(String name) {
		switch (name) {
		case "Test Number":
			return test_num;
		case "Head":
			return head_num;
		case "Site":
			return site_num;
		default:
			return "";
		}
	}

	@Override
	public void setKey(String name, String value) {
		try {
			switch (name) {
			case "Test Number":
				test_num = Long.parseLong(value.trim());
				break;
			case "Head":
				head_num = Short.parseShort(value.trim());
				break;
			case "Site":
				site_num = Short.parseShort(value.trim());
				break;
			default:
				break;
			}
		} catch (NumberFormatException | NullPointerException e) {
			// an unparsable key leaves the record unchanged
		}
	}

	@Override
	public Iterator<String> getValueNames() {
		return holderType.getValueNames();
	}

	@Override
	public Object getValue(String valueName) {
		return "Result".equals(valueName) ? getResultString() : "";
	}

	@Override
	public void setValue(String valueName, String value) {
		if ("Result".equals(valueName)) {
			setResultString(value);
		}
	}

	@Override
	public Iterator<String> getParentNames() {
		return holderType.getParentNames();
	}

	@Override
	public DataHolder getParent(String parentName) {
		return "Test".equals(parentName) ? test : null;
	}

	@Override
	public void setParent(String parentName, DataHolder parent) {
		if ("Test".equals(parentName) && parent instanceof Test) {
			test = (Test) parent;
		}
	}

	@Override
	public List<String> getSubListNames() {
		return holderType.getSubListNames();
	}

	@Override
	public Iterable<? extends DataHolder> getSubList(String listName) {
		return Collections.emptyList();
	}
}
