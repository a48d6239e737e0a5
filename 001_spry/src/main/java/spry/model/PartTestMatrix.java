package spry.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import spry.input.DataRecord;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.test.FlyweightResult;
import spry.model.test.MultipleParametricTest;
import spry.model.test.TestResult;

/**
 * Parts (rows; one per part and condition set when conditions are used) against tests (columns;
 * one per pin of an MPR test when asked), with each cell's result.
 */
public class PartTestMatrix {
	private final List<PartInsertion> parts = new ArrayList<>();
	private final List<TestConditionSet> conditions = new ArrayList<>();
	private final List<Test> tests = new ArrayList<>();
	private final List<Integer> pins = new ArrayList<>();
	private final List<Integer> pinIndexes = new ArrayList<>();
	private final boolean useConditions;

	/**
	 * @param includeSuperseded keep parts a retest superseded
	 * @param testFilter keeps the tests whose summary it accepts (all when null)
	 * @param partFilter keeps the parts it accepts (all when null)
	 */
	public PartTestMatrix(RecordBasedDataStore ds, boolean includeSuperseded, boolean useConditions, boolean mprPerPin,
			Predicate<BasicSummary<?>> testFilter, PartFilter partFilter) {
		this.useConditions = useConditions;
		BasicSummaryList<?> summaries = ds.getPartResultHolder().getBasicSummaryList();
		for (Test t : ds.getTestHolder().getTestList().getTests()) {
			BasicSummary<?> s = summaries == null ? null : summaries.getCompleteSummary(t);
			if (testFilter != null && s != null && !testFilter.test(s))
				continue;
			int[] rtn = t instanceof MultipleParametricTest ? ((MultipleParametricTest) t).getDefaultRtn_indx() : null;
			if (mprPerPin && rtn != null) {
				for (int i = 0; i < rtn.length; i++)
					addColumn(t, rtn[i], i);
			} else {
				addColumn(t, null, -1);
			}
		}
		List<PartInsertion> all = new ArrayList<>(ds.getPartResultHolder().getParts());
		all.sort(null);
		for (PartInsertion p : all) {
			if ((!includeSuperseded && p.isSuperseded()) || (partFilter != null && !partFilter.test(p)))
				continue;
			if (useConditions && !p.getTestConditionSets().isEmpty()) {
				for (TestConditionSet c : p.getTestConditionSets()) {
					parts.add(p);
					conditions.add(c);
				}
			} else {
				parts.add(p);
				conditions.add(null);
			}
		}
	}

	private void addColumn(Test t, Integer pin, int pinIndex) {
		tests.add(t);
		pins.add(pin);
		pinIndexes.add(pinIndex);
	}

	public int getRowCount() {
		return parts.size();
	}

	public PartInsertion getPart(int row) {
		return parts.get(row);
	}

	public TestConditionSet getTestConditions(int row) {
		return conditions.get(row);
	}

	/** The column's test; for an MPR pin column, the test of that pin. */
	public Test getTest(int col) {
		Test t = tests.get(col);
		if (pinIndexes.get(col) < 0 || t.getPinMap() == null)
			return t;
		MultipleParametricTest m = (MultipleParametricTest) t;
		return m.getPinSpecificTest(t.getPinMap().get(pins.get(col)), pins.get(col));
	}

	public String[] getColNames() {
		String[] names = new String[tests.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = getTest(i).toString();
		return names;
	}

	/** The row's (last) result for the column's test under the row's conditions; a pin column gives that pin's value. */
	public TestResult getResult(int row, int col) {
		PartInsertion part = parts.get(row);
		if (part.getPartResultList() == null)
			return null;
		TestResult found = null;
		for (DataRecord r : part.getPartResultList()) {
			TestResult tr = (TestResult) r;
			if (tests.get(col).equals(tr.getTest()) && (!useConditions || conditions.get(row) == null
					|| conditions.get(row).equals(tr.getTestConditionN(0))))
				found = tr;
		}
		int pinIndex = pinIndexes.get(col);
		if (found == null || pinIndex < 0)
			return found;
		return pinIndex < found.getResultCount() ? new FlyweightResult(found, found.getResultN(pinIndex)) : null;
	}

	public Test[] getRowTests() {
		return tests.toArray(new Test[0]);
	}

	public Integer[] getRowPins() {
		return pins.toArray(new Integer[0]);
	}

	public int[] getRowPinIndexes() {
		return pinIndexes.stream().mapToInt(Integer::intValue).toArray();
	}

	public void clear() {
		parts.clear();
		conditions.clear();
		tests.clear();
		pins.clear();
		pinIndexes.clear();
	}
}
