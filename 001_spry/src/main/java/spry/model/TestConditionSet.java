package spry.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The named conditions (for example VDD=1.8, TEMP=25) under which a result was measured.
 * Ordered and compared by their text, so equal condition sets are interchangeable.
 */
public class TestConditionSet implements Comparable<TestConditionSet>, Serializable {
	private static final long serialVersionUID = 1L;

	/** The condition set of a result measured under no named condition. */
	public static final TestConditionSet emptyTestCondition = new TestConditionSet();

	private final TreeMap<String, String> values = new TreeMap<>();

	public TestConditionSet() {
	}

	public TestConditionSet(Map<String, String> conditions) {
		if (conditions != null)
			values.putAll(conditions);
	}

	/** A copy of this set with one condition set to a new value. */
	public TestConditionSet with(String name, String value) {
		TestConditionSet copy = new TestConditionSet(values);
		copy.values.put(name, value);
		return copy;
	}

	public String getValue(String name) {
		String value = values.get(name);
		return value == null ? "" : value;
	}

	public Set<String> getNames() {
		return Collections.unmodifiableSet(values.keySet());
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	@Override
	public int compareTo(TestConditionSet o) {
		return toString().compareTo(o.toString());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TestConditionSet && values.equals(((TestConditionSet) o).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		values.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ",").append(k).append('=').append(v));
		return sb.toString();
	}
}
