package spry.model.test;

import spry.model.DataHolder;
import spry.model.PassFailHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

/**
 * The result of one test for one part: one value (PTR, FTR) or several (MPR), with pass/fail flags.
 */
public interface TestResult extends NumericResult, DataHolder, PassFailHolder, Comparable<TestResult> {
	/** A compact copy that may be kept after the record object is reused. */
	TestResult getLightweightCopy();

	/** The first value. */
	float getResultValue();

	PartInsertion getPart();

	void setPart(PartInsertion part);

	Test getTest();

	void setTest(Test test);

	boolean isTestFailed();

	void setTestFailed(boolean failed);

	boolean isTestFailedInvalid();

	void setTestFailedInvalid(boolean failedInvalid);

	String getResultString();

	void setResultString(String resultString);

	void setResultCount(int count);

	void setResultN(int index, float result);

	/** True when the result value itself is flagged not valid. */
	boolean isCompleteResultNotValid();

	boolean isTestNotExecuted();

	TestConditionSet getTestConditionN(int i);

	void setTestConditionN(int i, TestConditionSet condition);

	Float getLowLimit();

	Float getHighLimit();
}
