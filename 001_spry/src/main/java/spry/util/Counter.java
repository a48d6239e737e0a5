package spry.util;

/**
 * A mutable count, for counting inside lambdas and maps.
 */
public class Counter {
	private int count = 0;

	public void increment() {
		count++;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return Integer.toString(count);
	}
}
