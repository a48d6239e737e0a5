/*
 * Keeps the tests of a program in insertion order and indexes them by number and by name, so
 * callers can find a test from a number, a name and an expected class. addTest and removeTest keep
 * the three collections in step and clear the cached sorted view that getTests rebuilds on demand.
 * Two option flags, re-read whenever options change, decide whether tests of the same class may
 * share a number or a name. Lists can also be merged into one another and saved to or loaded from
 * text files of "number;;name" lines.
 */
package spry.model.test;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import spry.model.Test;
import spry.model.util.TestSorter;
import spry.util.ApplicationSettings;
import spry.util.NewOptionsManager;

public class TestList {

	static transient Logger logger = Logger.getLogger("spry.model");

	/**
	 * Values under one number are kept in the order of the current test sort setting; a test that
	 * this comparator finds equal to one already stored counts as a duplicate.
	 */
	private transient TreeMultimap<Long, Test> tests = TreeMultimap.create(Ordering
			.natural(), ApplicationSettings.getInstance().getCurrentTestSort());
	private transient Multimap<String, Test> testsByName = HashMultimap.create();
	private transient List<Test> sortedTestList;

	/**
	 * Holds each accepted test once, in the order added; a test's position here is the order
	 * stored on it by addTest.
	 */
	private ArrayList<Test> indexedTests = new ArrayList<Test>();

	private boolean allowNumberReuse;
	private boolean allowNameReuse;

	public TestList() {
		updateOptions();
		NewOptionsManager.getInstance().addListener((n, o) -> updateOptions());
	}

	private void updateOptions() {
		// Either of the two number-sharing options turns on number reuse.
		allowNumberReuse = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number");
		if (!allowNumberReuse) {
			allowNumberReuse = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number But Share Limits");
		}
		allowNameReuse = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Name");
	}

	public boolean isHasReusedTestNumbers() {
		// More tests than distinct numbers means at least one number holds two or more tests.
		return (indexedTests.size() > tests.keySet().size());
	}

	public void removeTest(Test test) {
		if (test == null)
			return;
		tests.remove(test.getNumber(), test);
		if (test.getName() != null)
			testsByName.remove(test.getName(), test);
		indexedTests.remove(test);
		sortedTestList = null;
	}

	public void addTest(Test test) {
		// Only a test of exactly the same class blocks the add, so tests of different classes may
		// still share a number.
		if (!allowNumberReuse && tests.get(test.getNumber()).stream().anyMatch(tf -> tf.getClass() == test.getClass())){
			// if multiple tests per number are not enabled and this is the same
			// class as the existing test, don't add
			return;
		}
		if (!allowNameReuse
				&& test.getName() != null
				&& testsByName.get((test.getName())).stream()
						.anyMatch(tf -> tf.getClass() == test.getClass())) {
			// if multiple tests  per name are not enabled and this is the same
			// class as the existing test, don't add
			// Behavior is different here because they may have different numbers
			return;
		}
		// put returns false when the value comparator already sees this test under the number, so
		// it is not indexed a second time.
		boolean newTest = tests.put(test.getNumber(), test);
		if (newTest) {
			// Set before the add, so the order equals the test's index; for example the third test
			// gets order 2.
			test.setTestOrder(indexedTests.size());
			sortedTestList = null; // indicate the sorted list needs to be
									// rebuilt.
			indexedTests.add(test);
		}
		if (test.getName() != null)
			testsByName.put(test.getName(), test);
	}

	public Test getTestForIndex(int index) {
		try {
			return indexedTests.get(index);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw e;
		}
	}

	public Map<Test, Test> addTestList(TestList newList) {
		Map<Test, Test> testToDsTest = Maps.newHashMap();
		if (newList == null || newList.getTests() == null)
			return testToDsTest;
		List<Test> newTests = newList.getTests();
		// Sorting first means new tests receive their order values in sorted order rather than the
		// incoming list's order.
		newTests.sort(new TestSorter(2));
		for (Test newTest : newTests) {
			Test existing = getTest(newTest.getNumber(), newTest.getName(),
					newTest.getClass());
			// The result maps each test of this list to the instance callers should use: a
			// matching local test maps to the incoming one, and a newly added test maps to itself.
			if (existing != null) {
				if (newTest != existing) {
					testToDsTest.put(existing, newTest);// replace all existing
														// usages of this
														// version of the test.
				}
			} else {
				addTest(newTest);
				testToDsTest.put(newTest, newTest);
			}
		}
		return testToDsTest;
	}
	
	public Collection<Test> getTestsByName(String name){
		return testsByName.get(name);
	}
	
	public Test getUniqueTestByName(String name) {
		Collection<Test> tests = getTestsByName(name);
		if (tests.size() == 1)
			return tests.iterator().next();
		return null;
	}

	/**
	 * Given a number and name, return the matching test of the expected class
	 * from the list, or null if none matches.
	 */
	public Test getTest(long number, String name, Class<?> expectedClass) {
		// With name reuse on, or no usable name, lookup is by number; otherwise it is by name,
		// falling back to the number only when number reuse is off.
		Collection<Test> foundTests = null;
		if (allowNameReuse || testsByName == null || name == null
				|| name.isEmpty()) {
			foundTests = tests.get(number);
			// When several tests share the number, narrow them to those that match both the name
			// and the number, but keep the number matches if none do.
			if (foundTests.size() > 1 && testsByName != null && name != null
					&& !name.isEmpty()) {
				Collection<Test> byName = testsByName.get(name);
				Collection<Test> foundByName = byName.stream()
						.filter(t -> t.getNumber() == number)
						.collect(Collectors.toSet());
				if (foundByName != null && !foundByName.isEmpty())
					foundTests = foundByName;
			}
		} else {
			if (name != null && !name.isEmpty()) {
				foundTests = testsByName.get(name);
			}
			if (foundTests.isEmpty() && !allowNumberReuse) {
				foundTests = tests.get(number);
			}
		}
		if (!foundTests.isEmpty()) {
			for (Test test : foundTests) {
				if (expectedClass == null
						|| expectedClass.isAssignableFrom(test.getClass())) {
					// The first test of the expected class wins when its number matches and
					// numbers are unique, or when the names agree, either name is missing or
					// empty, or name reuse is off.
					if (test.getNumber() == number && !allowNumberReuse)
						return test; // should be only one at this number
					else if (test.getName() == null // found by test number match 
																			// or test has no name
							|| name == null
							|| test.getName().isEmpty()
							|| name.isEmpty()
							|| test.getName().equals(name)
							|| !allowNameReuse)
						return test;
				}
			}
		}
		return null;
	}

	public List<Test> getTests() {
		// the sorted list is rebuilt only after it has been invalidated
		if (sortedTestList == null) {
			// The cached list is returned itself, so callers see the same instance until the next
			// add or remove.
			sortedTestList = new ArrayList<Test>(indexedTests);
			Collections.sort(sortedTestList, new TestSorter(2));
		}

		return sortedTestList;
	}

	@Override
	public String toString() {
		return Joiner.on(" ").skipNulls().join(getTests());
	}

	public void clear() {
	}

	public void writeToFile(File f) throws IOException {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(f))) {
			for (Test test : getTests()) {
				// A test with a null name is written as "null".
				writer.write(String.format("%d;;%s", test.getNumber(),
						test.getName()));
				writer.newLine();
			}
		}
	}

	public static TestList readFromFile(File f) throws IOException {
		TestList list = new TestList();
		try (Stream<String> lines = Files.lines(f.toPath())) {
			lines.forEach((line) -> {
				line = line.trim();
				if (line.isEmpty())
					return;
				// A name that itself contains ";;" splits into more than two parts, so the line is
				// skipped with a message.
				String[] parts = line.split(";;");
				if (parts.length == 2) {
					try {
						long num = Long.parseLong(parts[0]);
						// For example "12;;Vdd" becomes a parametric test numbered 12 named Vdd,
						// which addTest may still reject under the reuse options.
						ParametricTest test = new ParametricTest(num, parts[1]);
						list.addTest(test);
					} catch (NumberFormatException nfe) {
						logger.warning(String
								.format("Error parsing test number from value \"%s\" in file %s line \"%s\"",
										parts[0], f.getAbsolutePath(), line));
					}
				} else {
					logger.info(String
							.format("Line \"%s\" is not correctly formatted--it should contain test number and test name, separated by \";;\"",
									line));
				}
			});
		}
		return list;
	}

}
