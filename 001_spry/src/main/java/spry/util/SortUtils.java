package spry.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Comparator;

import spry.model.Test;

/**
 * Comparators shared by the tables.
 */
public class SortUtils {
	/**
	 * Orders tests by the order they were executed in when "Sort Tests By Test Order" is on, else
	 * (and among tests of one order) by the tests' own order.
	 */
	public static Comparator<Test> getTestSorter() {
		if (!NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.SORT_TESTS_TEST_ORDER)) return Comparator.naturalOrder();
		return Comparator.comparingInt(Test::getTestOrder).thenComparing(Comparator.naturalOrder());
	}

	/**
	 * Orders cells that show percentages in the local number format, such as "9.00%", by their
	 * value. Cells with no percentage sort before those with one.
	 */
	public static Comparator<Object> getPercentageSorter() {
		return Comparator.nullsFirst(Comparator.comparing(SortUtils::percentValue,
				Comparator.nullsFirst(Comparator.<Double>naturalOrder())));
	}

	private static Double percentValue(Object o) {
		if (o instanceof Number) return ((Number) o).doubleValue();
		DecimalFormat f = (DecimalFormat) NumberFormat.getInstance();
		f.applyPattern("0.00%");
		Number n = f.parse(o.toString().trim(), new ParsePosition(0));
		return n == null ? null : n.doubleValue();
	}
}
