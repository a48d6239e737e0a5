/*
 * Converts numeric results into display values: for a parametric test the value is first
 * multiplied by ten to the power of its result scale when a scaled display option is on, and then
 * passed through an optional extra function such as log10 or square. A separate summary function
 * reduces a whole collection of results to one number. Static helpers scale and descale limits by
 * the same factor, and the unit methods prefix a test's unit with the matching scale prefix.
 */
package spry.model.test;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.function.DoubleConsumer;

import spry.model.Test;
import spry.util.DoubleToDouble;
import spry.util.NewOptionsManager;
import spry.util.ResultListSummaryFunction;

public class TestResultScaler implements Function<NumericResult, Double> {

	/**
	 * Read once when the scaler is created, so later option changes do not affect an existing
	 * instance.
	 */
	boolean scaleResults = NewOptionsManager.getInstance().optionIsTrue(
			"Display Scaled Test Results")
			|| NewOptionsManager.getInstance().optionIsTrue(
					"Display Scaled Test Results Using Format String");

	private ResultListSummaryFunction summaryFunction = null;
	private DoubleToDouble otherFunction = null;
	
	public static DoubleToDouble log10 = n -> Math.log10(n);
	public static ResultListSummaryFunction count = n -> n.size();
	public static DoubleToDouble square = n -> n * n;

	public boolean isSummary() {
		return summaryFunction != null;
	}
	
	public void setSummaryFunction(ResultListSummaryFunction value) {
		summaryFunction = value;
	}

	/**
	 * Applies the summary function without a null check, so it is meaningful only when isSummary
	 * returns true.
	 */
	public double summarize(Collection<? extends NumericResult> results) {
		return summaryFunction.apply(results);
	}
	
	public void useNonNullValues(Iterable<? extends NumericResult> results, DoubleConsumer dc){
		if (results == null)
			return;
		for (NumericResult nr : results) {
			double r;
			if (!(nr instanceof TestResult)) {
				r = otherFunction == null ? nr.getResultN(0) : otherFunction.apply(nr.getResultN(0));
			} else {
				r = transform(((TestResult) nr).getTest(), nr.getResultN(0));
			}
			// NaN results are skipped, so the consumer only ever receives numbers.
			if (!Double.isNaN(r)) {
				dc.accept(r);
			}
		}
	}
	
	@Override
	public Double apply(NumericResult tr) {
		// A result with no values yields null rather than a number.
		if (tr.getResultCount() == 0)
			return null;
		return transform(tr);
	}

	public double transform(NumericResult nr) {
		if (!(nr instanceof TestResult)) {
			return otherFunction == null ? nr.getResultN(0) : otherFunction.apply(nr.getResultN(0));
		} else {
			return transform(((TestResult) nr).getTest(), nr.getResultN(0));
		}
	}

	public double transform(Test test, double value) {
		double factor = 1.0;
		if (scaleResults && test != null && test instanceof ParametricTest) {
			factor = makeFactor(((ParametricTest) test).getRes_scal());

		}
		// Example: a result scale of 3 turns 0.0025 into 2.5, which a log10 extra function then
		// maps to about 0.398.
		if (scaleResults && factor != 1.0d)
			return otherFunction == null ? value * factor : otherFunction
					.apply(value * factor);
		return otherFunction == null ? value : otherFunction.apply(value);
	}

	public DoubleToDouble getOtherFunction() {
		return otherFunction;
	}

	public void setOtherFunction(DoubleToDouble otherFunction) {
		this.otherFunction = otherFunction;
	}

	@Override
	public boolean equals(Object o) {
		return o == this;
	}

	public static double makeFactor(short scale) {
		// A negative scale gives a fraction, for example -3 gives 0.001.
		return Math.pow(10, scale);
	}

	public static Float descaleLowLimit(Float scaledValue, Test test) {
		if (scaledValue == null || test == null)
			return null;
		if (test instanceof ParametricTest) {
			return descaleLimit(scaledValue,
					((ParametricTest) test).getRes_scal());
		}
		return scaledValue;
	}

	public static Float descaleHighLimit(Float scaledValue, Test test) {
		if (scaledValue == null || test == null)
			return null;
		if (test instanceof ParametricTest) {
			return descaleLimit(scaledValue,
					((ParametricTest) test).getRes_scal());
		}
		return scaledValue;
	}

	/**
	 * Divides by the factor that makeScaledLimits multiplies by, for example 2.5 at scale 3
	 * becomes 0.0025; it reads only the first scaled display option, and reads it on each call.
	 */
	private static Float descaleLimit(Float scaledValue, short scale) {
		if (scale != 0 && NewOptionsManager.getInstance().
				optionIsTrue("Display Scaled Test Results"))
			return scaledValue / (float)makeFactor(scale);
		return scaledValue;
	}

	public static Float[] makeScaledLimits(Test test) {
		return makeScaledLimits(test.getLowLimit(), test.getHighLimit(), test);
	}

	public static Float[] makeScaledLimits(Float lowLimit, Float highLimit,
			Test test) {
		Float[] limits = new Float[2];
		limits[0] = lowLimit;
		limits[1] = highLimit;
		if (test instanceof ParametricTest) {
			boolean scaleValues = NewOptionsManager.getInstance()
					.optionIsTrue(
							"Display Scaled Test Results");
			if (scaleValues){
				ParametricTest pt = (ParametricTest) test;
				// A zero scale gives a factor of 1, which leaves both limits unchanged.
				float factor = pt.getRes_scal() == 0 ? 1.0f : (float) makeFactor(pt.getRes_scal());
				if (factor != 1.0f && limits[0] != null)
					limits[0] = factor * limits[0];
				if (factor != 1.0f && limits[1] != null)
					limits[1] = limits[1] * factor;
			}
		}
		return limits;
	}

	public String getLowLimitUnit(Test test) {
		if (test instanceof ParametricTest && test.getUnit() != null) {
			ParametricTest pt = (ParametricTest) test;
			return scaleResults ? ParametricTest.scalePrefixes.get(pt.getLlm_scal()) + pt.getUnit()
					: pt.getUnit();
		} else {
			return test.getUnit() == null ? "" : test.getUnit();
		}
	}

	public String getHighLimitUnit(Test test) {
		if (test instanceof ParametricTest && test.getUnit() != null) {
			ParametricTest pt = (ParametricTest) test;
			return scaleResults ? ParametricTest.scalePrefixes.get(pt.getHlm_scal()) + pt.getUnit()
					: pt.getUnit();
		} else {
			return test.getUnit() == null ? "" : test.getUnit();
		}
	}
}
