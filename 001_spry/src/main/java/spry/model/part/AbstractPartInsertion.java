/*
 * Holds the state part insertions share: identity and order, head/site, bins, die coordinates,
 * wafer, owning insertion, pass/fail and abort flags, and the part's result list. Head and site
 * live in one TesterHeadSite, so the separate head and site setters rebuild that object through
 * moveTo. Results are reached through the RecordList, which changeResult edits in place and judges
 * again against the test's limits.
 */
package spry.model.part;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import spry.model.LotInsertion;
import spry.model.SubLot;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.stdf.RecordList;

/**
 * The state every part insertion keeps. The PRR record extends it and keeps its STDF fields in
 * step with these; a part that has no PRR is a DefaultPartInsertion.
 */
public abstract class AbstractPartInsertion implements PartInsertion {
	/**
	 * Marks a missing die coordinate; it equals Short.MIN_VALUE, and the setters store it for a
	 * null coordinate.
	 */
	public static final short NO_COORDINATE = -32768;

	protected String id;
	/**
	 * Stays -1 until setIndex runs; compareTo and toString both use it.
	 */
	protected int index = -1;
	protected TesterHeadSite headSite;
	protected HardBin hardwareBin;
	protected SoftBin softwareBin;
	protected short xLocation = NO_COORDINATE;
	protected short yLocation = NO_COORDINATE;
	/**
	 * Kept apart from the coordinates: setting x and y does not change it.
	 */
	protected boolean validXY = false;
	protected SubLot wafer;
	protected LotInsertion insertion;
	protected Collection<Test> failedTests;
	protected int minResultIndex = -1;
	protected int maxResultIndex = -1;
	protected int observedTests = 0;
	protected int maxMeasurementSites = 0;
	protected boolean partFailed = false;
	protected boolean partFailedInvalid = false;
	protected boolean partTestingAborted = false;
	protected boolean retestedPart = false;
	protected boolean superseded = false;
	protected long testTime = 0;
	protected Set<TestConditionSet> testConditionSets;
	protected RecordList partResultList;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	/** Gives the part another id, as the part id option or a QRTAG asks. */
	public void reassignId(String newId, boolean replaceRecordId) {
		setId(newId);
	}

	@Override
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public LotInsertion getInsertion() {
		return insertion;
	}

	public void setInsertion(LotInsertion insertion) {
		this.insertion = insertion;
	}

	@Override
	public TesterHeadSite getHeadSite() {
		return headSite;
	}

	public void setHeadSite(TesterHeadSite headSite) {
		this.headSite = headSite;
	}

	@Override
	public short getHead_num() {
		// -1 stands for no head when there is no head/site or it has no head number; getSite_num
		// does the same for the site.
		return headSite == null || headSite.getHeadNumber() == null ? -1 : headSite.getHeadNumber();
	}

	@Override
	public void setHead_num(short head) {
		// The current site is read first so only the head changes; e.g. head 1 site 3 with
		// setHead_num(2) moves to head 2 site 3. With no head/site yet, the site passed on is -1.
		moveTo(head, getSite_num());
	}

	@Override
	public short getSite_num() {
		return headSite == null || headSite.getSiteNumber() == null ? -1 : headSite.getSiteNumber();
	}

	@Override
	public void setSite_num(short site) {
		moveTo(getHead_num(), site);
	}

	private void moveTo(short head, short site) {
		// Without an insertion a new TesterHeadSite is made; with one, the insertion's getHeadSite
		// is asked for it, with true as its third argument.
		headSite = insertion == null ? new TesterHeadSite(head, site) : insertion.getHeadSite(head, site, true);
	}

	@Override
	public HardBin getHardwareBin() {
		return hardwareBin;
	}

	@Override
	public void setHardwareBin(HardBin bin) {
		this.hardwareBin = bin;
	}

	@Override
	public SoftBin getSoftwareBin() {
		return softwareBin;
	}

	@Override
	public void setSoftwareBin(SoftBin bin) {
		this.softwareBin = bin;
	}

	@Override
	public short getXLocation() {
		return xLocation;
	}

	@Override
	public void setXLocation(Short x) {
		xLocation = x == null ? NO_COORDINATE : x;
	}

	@Override
	public short getYLocation() {
		return yLocation;
	}

	@Override
	public void setYLocation(Short y) {
		yLocation = y == null ? NO_COORDINATE : y;
	}

	@Override
	public boolean hasValidXY() {
		return validXY;
	}

	public void setValidXY(boolean validXY) {
		this.validXY = validXY;
	}

	@Override
	public SubLot getWafer() {
		return wafer;
	}

	public void setWafer(SubLot wafer) {
		this.wafer = wafer;
	}

	@Override
	public boolean isPartFailed() {
		return partFailed;
	}

	@Override
	public void setPartFailed(boolean failed) {
		this.partFailed = failed;
	}

	public boolean isPartFailedInvalid() {
		return partFailedInvalid;
	}

	public void setPartFailedInvalid(boolean invalid) {
		this.partFailedInvalid = invalid;
	}

	@Override
	public boolean isFailed() {
		// Delegates, so a subclass that overrides isPartFailed changes both answers.
		return isPartFailed();
	}

	@Override
	public boolean isFailedInvalid() {
		return isPartFailedInvalid();
	}

	@Override
	public boolean isPartTestingAborted() {
		return partTestingAborted;
	}

	public void setPartTestingAborted(boolean aborted) {
		this.partTestingAborted = aborted;
	}

	@Override
	public boolean isRetestedPart() {
		return retestedPart;
	}

	@Override
	public boolean isSuperseded() {
		return superseded;
	}

	@Override
	public void setSuperseded(boolean superseded) {
		this.superseded = superseded;
	}

	@Override
	public long getTestTime() {
		return testTime;
	}

	/** The part's text; a part without a PRR has none. */
	@Override
	public String getComment() {
		return null;
	}

	@Override
	public Collection<Test> getFailedTests() {
		return failedTests;
	}

	public void setFailedTests(Collection<Test> failedTests) {
		this.failedTests = failedTests;
	}

	public int getMinResultIndex() {
		return minResultIndex;
	}

	public void setMinResultIndex(int minResultIndex) {
		this.minResultIndex = minResultIndex;
	}

	public int getMaxResultIndex() {
		return maxResultIndex;
	}

	public void setMaxResultIndex(int maxResultIndex) {
		this.maxResultIndex = maxResultIndex;
	}

	public void setObservedTests(int observedTests) {
		this.observedTests = observedTests;
	}

	@Override
	public int getResultCount() {
		return observedTests;
	}

	public int getMaxMeasurementSites() {
		return maxMeasurementSites;
	}

	public void setMaxMeasurementSites(int maxMeasurementSites) {
		this.maxMeasurementSites = maxMeasurementSites;
	}

	@Override
	public Set<TestConditionSet> getTestConditionSets() {
		// Never null: an unset set reads as an empty one.
		return testConditionSets == null ? Collections.emptySet() : testConditionSets;
	}

	public void setTestConditionSets(Set<TestConditionSet> sets) {
		this.testConditionSets = sets;
	}

	@Override
	public RecordList getPartResultList() {
		return partResultList;
	}

	public void setPartResultList(RecordList list) {
		this.partResultList = list;
	}

	@Override
	public TestResult getResultForTest(Test test) {
		if (partResultList == null)
			return null;
		ResultsForTest<PartInsertion, Test> results = partResultList.getResults(this);
		// Null when the part has no result list, the list has no results for this part, or there
		// is none for the test.
		return results == null ? null : results.getResult(test);
	}

	/**
	 * Sets value index of this part's result for the test and fails or passes the result on all
	 * its values against the test's limits. With conditions, only a result measured under them is
	 * changed.
	 */
	@Override
	public void changeResult(Test test, int index, String value, TestConditionSet conditions) {
		// A missing list or value leaves every result untouched.
		if (partResultList == null || value == null)
			return;
		ResultsForTest<PartInsertion, Test> results = partResultList.getResults(this);
		if (results == null)
			return;
		// Surrounding spaces are removed first; a value that is not a number throws
		// NumberFormatException here, before any result is changed.
		float f = Float.parseFloat(value.trim());
		for (TestResult r : results.getResults()) {
			// Only the first test condition of each result is compared with the given conditions,
			// so every result of the test is changed when conditions is null.
			if (!test.equals(r.getTest()) || (conditions != null && !conditions.equals(r.getTestConditionN(0))))
				continue;
			r.setResultN(index, f);
			Float lo = test.getLowLimit(), hi = test.getHighLimit();
			boolean failed = false;
			// Every value of the result is checked again, not just the one set, and a missing
			// limit checks nothing on its side; e.g. limits 1.0 to 2.0 with values 1.2 and 2.5
			// fail, because 2.5 is above the high limit.
			for (int i = 0; i < r.getResultCount(); i++)
				failed |= (lo != null && r.getResultN(i) < lo) || (hi != null && r.getResultN(i) > hi);
			r.setTestFailed(failed);
		}
	}

	@Override
	public int compareTo(PartInsertion o) {
		int c = Integer.compare(getIndex(), o.getIndex());
		// Ids are compared as strings, so at equal index "12" sorts before "7"; if either id is
		// null the index alone decides at this step.
		if (c == 0 && getId() != null && o.getId() != null)
			c = getId().compareTo(o.getId());
		// parts of different files that tie are told apart by their insertion, then its file
		LotInsertion li = getInsertion(), oli = o.getInsertion();
		// A tie within one insertion, or where either part has none, stays 0.
		if (c != 0 || li == oli || li == null || oli == null)
			return c;
		c = li.compareTo(oli);
		return c != 0 || li.getSourceFile() == null || oli.getSourceFile() == null ? c
				: li.getSourceFile().compareTo(oli.getSourceFile());
	}

	@Override
	public String toString() {
		// A part with no id shows its index, e.g. "Part 5", or "Part -1" before it is given one.
		return id == null ? "Part " + index : id;
	}
}
