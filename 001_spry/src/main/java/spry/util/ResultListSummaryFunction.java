package spry.util;

import java.util.Collection;

import spry.model.test.NumericResult;

/**
 * Summarizes a list of results in one number, e.g. their count.
 */
@FunctionalInterface
public interface ResultListSummaryFunction {
	double apply(Collection<? extends NumericResult> results);
}
