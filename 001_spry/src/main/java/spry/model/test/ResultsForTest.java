package spry.model.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The results that belong to one key (a part, or a test), each also filed under the other side
 * (its test, or its part). A later result for the same other side is the one getResult gives.
 */
public class ResultsForTest<K, O> {
	private final K key;
	private final List<TestResult> results = new ArrayList<>();
	private final Map<O, TestResult> byOther = new LinkedHashMap<>();

	public ResultsForTest(K key) {
		this.key = key;
	}

	public K getKey() {
		return key;
	}

	public void add(O other, TestResult result) {
		results.add(result);
		byOther.put(other, result);
	}

	public Collection<TestResult> getResults() {
		return results;
	}

	public TestResult getResult(O other) {
		return byOther.get(other);
	}
}
