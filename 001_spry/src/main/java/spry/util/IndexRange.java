package spry.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gives each appended key a block of consecutive indexes, the blocks following each other from 0
 * in the order the keys are appended; finds the key whose block holds an index.
 */
public class IndexRange<T> {
	private Map<T, Pair<Integer, Integer>> ranges = new TreeMap<T, Pair<Integer, Integer>>();
	private final List<Integer> starts = new ArrayList<Integer>();
	private final List<T> keys = new ArrayList<T>();
	private int maxValue = 0;

	/** Orders the keys for lookup; set before anything is appended. */
	public void setComparator(Comparator<T> comparator) {
		Map<T, Pair<Integer, Integer>> sorted = new TreeMap<T, Pair<Integer, Integer>>(comparator);
		sorted.putAll(ranges);
		ranges = sorted;
	}

	/** Gives the key the next count indexes. */
	public void append(T key, int count) {
		ranges.put(key, new Pair<Integer, Integer>(maxValue, maxValue + count));
		starts.add(maxValue);
		keys.add(key);
		maxValue += count;
	}

	/** The key's block as (first index, one past its last index), or null. */
	public Pair<Integer, Integer> get(T key) {
		return key == null ? null : ranges.get(key);
	}

	public Integer getValueStart(T key) {
		Pair<Integer, Integer> range = get(key);
		return range == null ? null : range.first;
	}

	/** The key whose block holds the index, or null when the index is outside all blocks. */
	public T find(int index) {
		if (index < 0 || index >= maxValue) return null;
		int i = Collections.binarySearch(starts, index);
		// several keys may start at one index only when some have empty blocks; take the last
		if (i < 0) i = -i - 2;
		while (i + 1 < starts.size() && starts.get(i + 1) == index) i++;
		return keys.get(i);
	}

	/** The number of indexes given out. */
	public int getMaxValue() {
		return maxValue;
	}
}
