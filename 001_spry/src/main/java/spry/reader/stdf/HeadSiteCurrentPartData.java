/*
 * Collects what is known about the part currently being read, from the first result until a part
 * insertion is filled. addTestResult widens the lowest and highest result index and counts
 * results, while failed tests and test condition sets go into insertion-ordered sets created on
 * first use. copyIntoPartInsertion hands the count, index range, largest site count, next part
 * index and failed tests to an AbstractPartInsertion. reset clears only the index range, next part
 * index and count.
 */
package spry.reader.stdf;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.AbstractPartInsertion;

public class HeadSiteCurrentPartData {
/**
 * Both bounds use -1 to mean no result since the last reset, so addTestResult treats -1 as unset
 * and not as a real bound.
 */
private int minCurrentResultIndex;
private int maxCurrentResultIndex;
private int nextPartIndex;
private int maxTestSites;
private Collection<Test> failedTests;
private Set<TestConditionSet> testConditions;
private int resultCount;
private String waferLot;
private String waferId;
private Short waferXLoc;
private Short waferYLoc;
private String useId;

public HeadSiteCurrentPartData() {
	this.resultCount = 0;
	this.waferLot = null;
	this.waferId = null;
	this.waferXLoc = null;
	this.waferYLoc = null;
	this.useId = null;

	this.nextPartIndex = -1;
	this.maxTestSites = 0;
	this.reset();
}

/**
 * Failed tests, condition sets, maxTestSites, wafer fields and useId are left as they are, so they
 * carry over to the next part unless the caller replaces them.
 */
public void reset() {
	this.minCurrentResultIndex = -1;
	this.maxCurrentResultIndex = -1;
	this.nextPartIndex = -1;
	this.resultCount = 0;
}

public void addFailedTest(final Test test) {
	if (this.failedTests == null) {
		this.failedTests = new LinkedHashSet<>();
	}
	this.failedTests.add(test);
}

public Collection<Test> getFailedTests() {
	return this.failedTests;
}

/**
 * Example: after a reset, indices 7, 3, 9 give min 7 then 3, max 7 then 9, and count 3.
 */
public void addTestResult(final int resultIndex) {
	if (resultIndex < this.minCurrentResultIndex || this.minCurrentResultIndex == -1) {
		this.minCurrentResultIndex = resultIndex;
	}
	if (resultIndex > this.maxCurrentResultIndex || this.maxCurrentResultIndex == -1) {
		this.maxCurrentResultIndex = resultIndex;
	}

	this.resultCount++;
}

public int getResultCount() {
	return this.resultCount;
}

public int getMaxTestSites() {
	return this.maxTestSites;
}

/**
 * This only ever raises the value, so a smaller count is ignored and the largest seen since
 * construction is kept, even across reset.
 */
public void setTestSites(final int testSites) {
	if (testSites > this.maxTestSites) {
		this.maxTestSites = testSites;
	}
}

public void setNextPartIndex(final int nextPartIndex) {
	this.nextPartIndex = nextPartIndex;
}

public int getNextPartIndex() {
	return this.nextPartIndex;
}

/**
 * True after construction or reset, because both set the index to -1.
 */
public boolean hasUnsetPartIndex() {
	return this.nextPartIndex < 0;
}

public String getWaferLot() {
	return this.waferLot;
}

public void setWaferLot(final String waferLot) {
	this.waferLot = waferLot;
}

public String getWaferId() {
	return this.waferId;
}

public void setWaferId(final String waferId) {
	this.waferId = waferId;
}

public Short getWaferXLoc() {
	return this.waferXLoc;
}

public void setWaferXLoc(final Short waferXLoc) {
	this.waferXLoc = waferXLoc;
}

public Short getWaferYLoc() {
	return this.waferYLoc;
}

public void setWaferYLoc(final Short waferYLoc) {
	this.waferYLoc = waferYLoc;
}

public void addTestConditionSet(final TestConditionSet testConditionSet) {
	if (testConditionSet != null) {
		if (this.testConditions == null) {
			this.testConditions = new LinkedHashSet<>();
		}
		this.testConditions.add(testConditionSet);
	}
}

public Set<TestConditionSet> getTestConditions() {
	return this.testConditions;
}

public void copyIntoPartInsertion(final AbstractPartInsertion partIns) {
	partIns.setObservedTests(this.getResultCount());
	partIns.setMinResultIndex(this.minCurrentResultIndex);
	partIns.setMaxResultIndex(this.maxCurrentResultIndex);
	partIns.setMaxMeasurementSites(this.getMaxTestSites());
	partIns.setIndex(this.nextPartIndex);
	// The failed tests are null if addFailedTest was never called.
	partIns.setFailedTests(this.failedTests);
}

public String getUseId() {
	return this.useId;
}

public void setUseId(final String useId) {
	this.useId = useId;
}
}
