/*
 * Holds per-site back-to-back results. Each test gets a dense index in the order it is added, and
 * results live in an array of maps indexed by that number and keyed by part. Reject levels come
 * from the rule table for the test when one gives a level, and otherwise from the site default.
 * The class also keeps the site's part list and which parts and tests are double units.
 */
package spry.ext.carsem;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import spry.model.Test;
import spry.model.test.TestResult;
import spry.util.Counter;
import spry.util.Pair;

/** Contains info about Double-Unit outlier values for Early Detection.  Organized by site and data point value */
public class SiteResults {
	Short site;
	private double rejectLevel = 0.05;
	
	Map<Test, TestResult> prevResult = Maps.newTreeMap();
	// the total number of parts, flagged parts
	Map<String, Pair<Counter, Counter>> partResultsTotalFlagged = Maps.newTreeMap();

	// intended as an ordered list of all parts tested on this site
	private List<String> siteParts = Lists.newArrayList();
	// ranges[0] is min, ranges[1] is max
	Map<Test, float[]> testRanges = Maps.newHashMap();

	/**
	 * Indices are assigned as 0, 1, 2 and so on in insertion order by addTestIfNew, and they index
	 * b2bs.
	 */
	Map<Test,Integer> testIndices = Maps.newLinkedHashMap();
	Map<String, B2bResult>[] b2bs;

	/** Keep a list of the parts that are always double units */
	private Set<String> doubleUnitParts = new HashSet<>();
	private Set<Test> testsWithDoubleUnit = new TreeSet<>();

	Table<Long,String,TestFilterRule> currentRules;

	public SiteResults(Short s, double b2bRejectLevel, Table<Long,String,TestFilterRule> currentRules) {
		this.site = s;
		this.rejectLevel = b2bRejectLevel;
		this.currentRules = currentRules;
	}

	/**
	 * A rule found by test number and name wins only when its compiled level is not null; an
	 * unparsable level falls back to the site default.
	 */
	public double getRejectLevel(Test test) {
		TestFilterRule testRule = currentRules.get(test.getNumber(), test.getName());
		if (testRule != null && testRule.actualBtbRejectLevel != null) return testRule.actualBtbRejectLevel;
		
		return rejectLevel;
	}

	public void setRejectLevel(double value) {
		this.rejectLevel = value;
	}

	/**
	 * The new array is the test count plus 10 slots, so several new tests can be added before the
	 * next resize; old slots keep their positions.
	 */
	private void resizeB2bs() {
		Map<String, B2bResult>[] newB2bs = new Map[testIndices.size()+10];
		if (b2bs != null) {
			for (int i=0; i<b2bs.length; i++) newB2bs[i] = b2bs[i];
		}
		b2bs = newB2bs;
	}

	/**
	 * The test must already be registered through addTestIfNew, since its index comes from
	 * testIndices.
	 */
	public void addB2bValue(Test test, String part, B2bResult result) {
		Integer index = testIndices.get(test);
		if (b2bs == null || index >= b2bs.length) resizeB2bs();

		Map<String, B2bResult> results = b2bs[index];
		if (results == null) {
			results = new HashMap<>();
			b2bs[index] = results;
		}
		results.put(part, result);
	}

	/**
	 * Returns null instead of throwing for an unknown test, a test without results or an unseen
	 * part.
	 */
	public B2bResult getResult(Test test, String part) {
		Integer index = testIndices.get(test);
		if (index == null || b2bs == null || index >= b2bs.length || b2bs[index] == null) return null;

		return b2bs[index].get(part);
	}

	public Map<String, B2bResult> getTestResults(Test test) {
		Integer index = testIndices.get(test);
		if (index == null || b2bs == null || index >= b2bs.length) return null;

		return b2bs[index];
	}

	public Collection<Test> getTests() {
		return testIndices.keySet();
	}

	// use when the test possibly already exists
	public void addTestIfNew(Test test) {
		Integer index = testIndices.get(test);
      if (index == null) {
      	// The new index equals the current size, so the third distinct test gets 2.
      	testIndices.put(test, testIndices.size());
      }
	}

	public void addSitePart(String part) {
		siteParts.add(part);
	}

	public List<String> getSiteParts() {
		return siteParts;
	}

	public boolean partIsDoubleUnit(String part) {
		return doubleUnitParts.contains(part);
	}

	public void setDoubleUnit(String part) {
		doubleUnitParts.add(part);
	}

	public Set<Test> getTestsWithDoubleUnit() {
		return testsWithDoubleUnit;
	}
	public void setTestHasDoubleUnit(Test test) { 
		testsWithDoubleUnit.add(test);
	}
}
