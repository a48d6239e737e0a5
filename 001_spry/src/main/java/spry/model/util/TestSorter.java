package spry.model.util;

import java.util.Comparator;

import spry.model.Test;
import spry.util.NewOptionsManager;

/**
 * Orders tests by number (mode 0), by name (mode 1), or (mode 2) by their test order when the
 * option "Sort Tests By Test Order" is on and by number otherwise. Ties fall back to number, then
 * name.
 */
public class TestSorter implements Comparator<Test> {
	private final int mode;
	private final boolean byTestOrder;

	public TestSorter(int mode) {
		this.mode = mode;
		byTestOrder = mode == 2 && NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.SORT_TESTS_TEST_ORDER);
	}

	@Override
	public int compare(Test a, Test b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : 1) : -1;
		int c = 0;
		if (byTestOrder)
			c = Integer.compare(a.getTestOrder(), b.getTestOrder());
		else if (mode == 1)
			c = compareNames(a, b);
		if (c == 0)
			c = Long.compare(a.getNumber(), b.getNumber());
		return c != 0 ? c : compareNames(a, b);
	}

	private static int compareNames(Test a, Test b) {
		String n1 = a.getName() == null ? "" : a.getName(), n2 = b.getName() == null ? "" : b.getName();
		return n1.compareTo(n2);
	}
}
