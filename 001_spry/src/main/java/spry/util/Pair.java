package spry.util;

import java.util.Objects;

/**
 * For functions that need to return a pair of values without requiring an entire class to be defined.
 * 
 * @param <F>
 *            The first value of the pair.
 * @param <S>
 *            The second value of the pair.
 */
public class Pair<F, S> {

	public F first;

	public S second;

	/**
	 * @param first
	 * @param second
	 */
	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * return the first value of the pair
	 * 
	 * @return
	 */
	public F first() {
		return first;
	}

	/**
	 * return the second value of the pair
	 * 
	 * @return
	 */
	public S second() {
		return second;
	}

	/**
	 * @param obj
	 * @return
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		// Fields are matched with equals, and two nulls count as equal. A null never equals a
		// non-null.
		if (other.first != null && first != null) {
			if (!first.equals(other.first)) return false;
		} else if (first != other.first) {
			return false;
		}
		if (other.second != null && second != null) {
			return second.equals(other.second);
		} else if (other.second != second) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		// Nulls print as "null", e.g. "null,3".
		return String.valueOf(first) + "," + String.valueOf(second);
	}

}
