package spry.util;

import java.util.function.Supplier;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Makes the statistics that a combined summary collects its values in. DescriptiveStatistics keeps
 * the values, so medians and quartiles can be given.
 */
public class DescriptiveStatsGenerator implements Supplier<DescriptiveStatistics> {
	@Override
	public DescriptiveStatistics get() {
		return new DescriptiveStatistics();
	}
}
