/*
 * Summarizes one test's results within one group. Execution and failure counts are plain fields,
 * while values flow through addResult or addValue into a commons-math StatisticalSummary. Each
 * getter prefers a value set directly over one computed from the statistics, so a summary read
 * from stored records can stand without raw values. Medians and quartiles need
 * DescriptiveStatistics, which keeps every value; SummaryStatistics gives only n, moments, min and
 * max. Capabilities are stored, and they change only when makeCapabilities runs.
 */
package spry.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.math3.stat.descriptive.AggregateSummaryStatistics;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import spry.model.test.ParametricTest;
import spry.model.test.SanityLimit;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.model.util.ResultsSummary;

/**
 * Statistics of one test's results within one group (a head/site, a file). The values come from
 * the statistics object the results are added to; a value set directly takes its place.
 */
public class BasicSummary<C extends Comparable<C>> implements ResultsSummary<Test, C>, Serializable {
	private static final long serialVersionUID = 1L;

	private Test test;
	private C summaryGroup;
	/**
	 * Transient, so a deserialized summary has null statistics; getN is then 0, and the getters
	 * return the directly set fields, or null or NaN.
	 */
	private transient StatisticalSummary stats;
	private int executions;
	private int failures;
	private Integer alarms;
	private Float min, max;
	private Double mean, variance, standardDeviation, median, q1, q3, cpk, cpl, cpu;

	public BasicSummary(StatisticalSummary stats) {
		this.stats = stats;
	}

	public BasicSummary(Test test, C summaryGroup, StatisticalSummary stats) {
		this(stats);
		this.test = test;
		this.summaryGroup = summaryGroup;
	}

	/** Counts the result and adds each of its valid values to the statistics. */
	public void addResult(TestResult result) {
		executions++;
		if (result.isTestFailed() && !result.isTestFailedInvalid())
			failures++;
		// Invalid results and non-parametric tests still count as executions and possibly
		// failures, but they add no values.
		if (result.isCompleteResultNotValid() || !(test instanceof ParametricTest))
			return;
		for (int i = 0; i < result.getResultCount(); i++)
			addValue(result.getResultN(i));
	}

	public void addValue(double value) {
		// NaN is dropped so it cannot spoil the mean and variance. With null statistics or another
		// StatisticalSummary type, the value is ignored.
		if (Double.isNaN(value))
			return;
		if (stats instanceof DescriptiveStatistics)
			((DescriptiveStatistics) stats).addValue(value);
		else if (stats instanceof SummaryStatistics)
			((SummaryStatistics) stats).addValue(value);
	}

	/**
	 * Adds another summary's counts, and its values where both keep them; else the statistics
	 * become the two combined (n, mean, variance, min, max and sum; no median).
	 */
	public void add(BasicSummary<?> other) {
		executions += other.executions;
		failures += other.failures;
		// When the other summary keeps raw values and this one can take them, they are replayed
		// one by one, which keeps medians if this side is DescriptiveStatistics. Otherwise,
		// aggregate returns a fixed StatisticalSummaryValues, and later addValue calls on this
		// summary record nothing. An empty other leaves the statistics unchanged.
		if (other.stats instanceof DescriptiveStatistics && (stats instanceof DescriptiveStatistics || stats instanceof SummaryStatistics))
			for (double v : ((DescriptiveStatistics) other.stats).getValues())
				addValue(v);
		else if (other.hasValues())
			stats = AggregateSummaryStatistics.aggregate(hasValues() ? Arrays.asList(stats, other.stats) : Arrays.asList(other.stats));
	}

	/**
	 * Recomputes the summary from the results: each value inside the sanity limit, scaled by the
	 * scaler when given; when useLimits, capabilities against the given limits, else the test's,
	 * and a parametric result with a value outside them counted as failed (else its flag counts).
	 */
	public static <C extends Comparable<C>> BasicSummary<C> summarizeResultsList(BasicSummary<C> bs,
			Collection<? extends TestResult> results, Test test, TestResultScaler scaler, boolean useLimits,
			SanityLimit sanity, Float lowLimit, Float highLimit) {
		bs.executions = 0;
		bs.failures = 0;
		bs.test = test;
		// With useLimits false, a bare Test supplies the limits. With useLimits true and both
		// bounds null, the test's own limits are used. Otherwise, a Test holding only the given
		// bounds is used. A null test with no bounds gives null limits, which is safe because
		// judge checks the test first.
		Test limits = !useLimits ? new Test() : lowLimit == null && highLimit == null ? test : limitsOf(lowLimit, highLimit);
		// Values are judged only for a parametric test that has at least one limit; otherwise
		// failures come from the result flags.
		boolean judge = test != null && test.isParametric() && (limits.getLowLimit() != null || limits.getHighLimit() != null);
		for (TestResult r : results) {
			bs.executions++;
			boolean valid = !r.isCompleteResultNotValid(), outside = false;
			// An invalid result contributes no values, and its failure is decided by its flags.
			for (int i = 0; valid && i < r.getResultCount(); i++) {
				double v = scaler == null ? r.getResultN(i) : scaler.transform(test, r.getResultN(i));
				// Any single value outside marks the whole result. For example, with limits 1.0
				// and 2.0, scaled values 1.5 and 2.5 make outside true. The check runs before the
				// sanity filter, so a value excluded from the statistics can still fail the
				// result.
				outside |= judge && (limits.getLowLimit() != null && v < limits.getLowLimit() || limits.getHighLimit() != null && v > limits.getHighLimit());
				if (sanity == null || sanity.contains(v))
					bs.addValue(v);
			}
			// This reads as (judge && valid) ? outside : flags. A valid parametric result whose
			// values are all inside the limits is not counted as failed, even if the tester
			// flagged it.
			if (judge && valid ? outside : r.isTestFailed() && !r.isTestFailedInvalid())
				bs.failures++;
		}
		// Clears values set directly, so the getters report the newly added statistics. The
		// statistics themselves are not reset, so values added earlier remain.
		bs.mean = bs.variance = bs.standardDeviation = bs.median = bs.q1 = bs.q3 = null;
		bs.min = bs.max = null;
		bs.makeCapabilities(limits);
		return bs;
	}

	private static Test limitsOf(Float low, Float high) {
		Test t = new Test();
		t.setLowLimit(low);
		t.setHighLimit(high);
		return t;
	}

	/** Sets Cpk, Cpl and Cpu from the limits of the test given (null: this summary's test). */
	public void makeCapabilities(Test limits) {
		cpk = cpl = cpu = null;
		if (limits == null)
			limits = test;
		if (limits == null)
			return;
		Double m = getMean();
		// Never null here, because the fallback is NaN, not null.
		double sd = getStandardDeviation();
		// For example, with mean 5, sd 0.5, low 3 and high 6: cpl = 2/1.5 ≈ 1.333, cpu = 1/1.5 ≈
		// 0.667, and cpk is the smaller, 0.667.
		if (m == null || Double.isNaN(sd) || sd == 0)
			return;
		if (limits.getLowLimit() != null)
			cpl = (m - limits.getLowLimit()) / (3 * sd);
		if (limits.getHighLimit() != null)
			cpu = (limits.getHighLimit() - m) / (3 * sd);
		// With only one limit, cpk is that side's value; with neither, all three stay null.
		cpk = cpl == null ? cpu : cpu == null ? cpl : Double.valueOf(Math.min(cpl, cpu));
	}

	private boolean hasValues() {
		return stats != null && stats.getN() > 0;
	}

	/**
	 * Null for SummaryStatistics or when no values are held, so the percentile getters return null
	 * unless a value was set directly.
	 */
	private DescriptiveStatistics detail() {
		return stats instanceof DescriptiveStatistics && stats.getN() > 0 ? (DescriptiveStatistics) stats : null;
	}

	public long getN() {
		return stats == null ? 0 : stats.getN();
	}

	public double getSum() {
		return hasValues() ? stats.getSum() : 0.0;
	}

	public Double getMean() {
		return mean != null ? mean : hasValues() ? stats.getMean() : null;
	}

	public Double getVariance() {
		return variance != null ? variance : hasValues() ? stats.getVariance() : Double.NaN;
	}

	public Double getStandardDeviation() {
		return standardDeviation != null ? standardDeviation : hasValues() ? stats.getStandardDeviation() : Double.NaN;
	}

	public Float getMin() {
		return min != null ? min : hasValues() ? (float) stats.getMin() : null;
	}

	public Float getMax() {
		return max != null ? max : hasValues() ? (float) stats.getMax() : null;
	}

	public boolean isMedianValid() {
		return median != null || detail() != null;
	}

	public Double getMedian() {
		return median != null ? median : detail() != null ? detail().getPercentile(50) : null;
	}

	public Double getQ1() {
		return q1 != null ? q1 : detail() != null ? detail().getPercentile(25) : null;
	}

	public Double getQ3() {
		return q3 != null ? q3 : detail() != null ? detail().getPercentile(75) : null;
	}

	public Double getIqr() {
		return getQ1() == null || getQ3() == null ? null : getQ3() - getQ1();
	}

	/** Part average testing limits: median -/+ 6 robust sigma (IQR/1.35), or mean -/+ 6 sigma without a median. */
	public Double getMinPatLimit() {
		return patLimit(-1);
	}

	public Double getMaxPatLimit() {
		return patLimit(1);
	}

	private Double patLimit(int sign) {
		// For example, with median 10, Q1 9 and Q3 11: IQR 2, robust sigma 2/1.35 ≈ 1.481, and
		// limits 10 ∓ 8.889, giving 1.111 and 18.889.
		if (isMedianValid() && getIqr() != null)
			return getMedian() + sign * 6 * getIqr() / 1.35;
		Double m = getMean();
		return m == null || getStandardDeviation().isNaN() ? null : m + sign * 6 * getStandardDeviation();
	}

	/** The goal (spec) limits of a parametric test. */
	public Float getLowGoalLimit() {
		// In STDF's PTR OPT_FLAG, a set bit 0x04 marks the low spec limit as absent, and 0x08 does
		// the same for the high spec limit; the limit is returned only when its bit is clear.
		return test instanceof ParametricTest && (((ParametricTest) test).getOpt_flag() & 0x04) == 0 ? ((ParametricTest) test).getLo_spec() : null;
	}

	public Float getHighGoalLimit() {
		return test instanceof ParametricTest && (((ParametricTest) test).getOpt_flag() & 0x08) == 0 ? ((ParametricTest) test).getHi_spec() : null;
	}

	public Float getFractionFailed() {
		// Null rather than 0 when nothing ran; for example, 3 failures in 40 executions gives
		// 0.075.
		return executions == 0 ? null : (float) failures / executions;
	}

	@Override
	public Test getSummaryKey() {
		return test;
	}

	@Override
	public C getSummaryGroup() {
		return summaryGroup;
	}

	public void setSummaryGroup(C summaryGroup) {
		this.summaryGroup = summaryGroup;
	}

	public Test getTest() {
		return test;
	}

	public void setTest(Test test) {
		this.test = test;
	}

	public void setStats(StatisticalSummary stats) {
		this.stats = stats;
	}

	public int getExecutions() {
		return executions;
	}

	public void setExecutions(int executions) {
		this.executions = executions;
	}

	public int getFailures() {
		return failures;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}

	public Integer getAlarms() {
		return alarms;
	}

	public void setAlarms(Integer alarms) {
		this.alarms = alarms;
	}

	/**
	 * Takes a primitive, so once set the minimum cannot be cleared to null here; only
	 * summarizeResultsList resets it.
	 */
	public void setMin(float min) {
		this.min = min;
	}

	public void setMax(float max) {
		this.max = max;
	}

	public void setArithmeticMean(Double mean) {
		this.mean = mean;
	}

	public void setVariance(Double variance) {
		this.variance = variance;
	}

	public void setStandardDeviation(Double standardDeviation) {
		this.standardDeviation = standardDeviation;
	}

	public void setMedian(Double median) {
		this.median = median;
	}

	public void setQ1(Double q1) {
		this.q1 = q1;
	}

	public void setQ3(Double q3) {
		this.q3 = q3;
	}

	public Double getCpk() {
		return cpk;
	}

	public void setCpk(Double cpk) {
		this.cpk = cpk;
	}

	public Double getCpl() {
		return cpl;
	}

	public void setCpl(Double cpl) {
		this.cpl = cpl;
	}

	public Double getCpu() {
		return cpu;
	}

	public void setCpu(Double cpu) {
		this.cpu = cpu;
	}
}
