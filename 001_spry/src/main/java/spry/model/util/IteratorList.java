package spry.model.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of several iterators, one after the other in the order added.
 */
public class IteratorList<T> implements Iterator<T> {
	private final Deque<Iterator<? extends T>> iterators = new ArrayDeque<Iterator<? extends T>>();

	public void addIterator(Iterator<? extends T> iterator) {
		if (iterator != null) iterators.addLast(iterator);
	}

	@Override
	public boolean hasNext() {
		while (!iterators.isEmpty()) {
			if (iterators.peekFirst().hasNext()) return true;
			iterators.removeFirst();
		}
		return false;
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		return iterators.peekFirst().next();
	}
}
