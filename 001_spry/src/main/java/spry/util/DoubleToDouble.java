package spry.util;

/**
 * A function from one double to another, without boxing.
 */
@FunctionalInterface
public interface DoubleToDouble {
	double apply(double value);
}
