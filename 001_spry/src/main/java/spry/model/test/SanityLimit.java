package spry.model.test;

/**
 * The range outside which a value is taken to be a measurement error and left out of statistics.
 */
public class SanityLimit {
	private final Float low;
	private final Float high;

	public SanityLimit(Float low, Float high) {
		this.low = low;
		this.high = high;
	}

	public boolean contains(double value) {
		return (low == null || value >= low) && (high == null || value <= high);
	}
}
