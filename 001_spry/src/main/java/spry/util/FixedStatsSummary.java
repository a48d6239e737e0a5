package spry.util;

import org.apache.commons.math3.stat.descriptive.StatisticalSummary;

/**
 * Statistics that are not computed from values but given, for a summary read back from a database:
 * it starts empty (no values, NaN statistics) and the summary holding it keeps the values it is
 * given.
 */
public class FixedStatsSummary implements StatisticalSummary {
	@Override
	public double getMean() {
		return Double.NaN;
	}

	@Override
	public double getVariance() {
		return Double.NaN;
	}

	@Override
	public double getStandardDeviation() {
		return Double.NaN;
	}

	@Override
	public double getMax() {
		return Double.NaN;
	}

	@Override
	public double getMin() {
		return Double.NaN;
	}

	@Override
	public long getN() {
		return 0;
	}

	@Override
	public double getSum() {
		return 0;
	}
}
