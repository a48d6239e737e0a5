package spry.model.part;

import java.util.Collection;
import java.util.Set;

import spry.model.LotInsertion;
import spry.model.PassFailHolder;
import spry.model.SubLot;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestResult;
import spry.stdf.RecordList;

/**
 * One part tested once in one lot insertion: where and how it was tested, its bins and results.
 */
public interface PartInsertion extends Comparable<PartInsertion>, PassFailHolder {
	String getId();

	void setId(String id);

	int getIndex();

	LotInsertion getInsertion();

	TesterHeadSite getHeadSite();

	short getHead_num();

	void setHead_num(short head);

	short getSite_num();

	void setSite_num(short site);

	HardBin getHardwareBin();

	void setHardwareBin(HardBin bin);

	SoftBin getSoftwareBin();

	void setSoftwareBin(SoftBin bin);

	short getXLocation();

	void setXLocation(Short x);

	short getYLocation();

	void setYLocation(Short y);

	boolean hasValidXY();

	SubLot getWafer();

	boolean isPartFailed();

	void setPartFailed(boolean failed);

	boolean isPartTestingAborted();

	boolean isRetestedPart();

	boolean isSuperseded();

	void setSuperseded(boolean superseded);

	long getTestTime();

	String getComment();

	Collection<Test> getFailedTests();

	int getResultCount();

	Set<TestConditionSet> getTestConditionSets();

	RecordList getPartResultList();

	TestResult getResultForTest(Test test);

	/** Sets value index (an MPR's pin) of this part's result for the test (under the conditions, when given). */
	void changeResult(Test test, int index, String value, TestConditionSet conditions);
}
