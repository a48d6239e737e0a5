package spry.ext.carsem;

/**
 * Represents a b2b value and the raw result for a part.
 */
public class B2bResult 
{
	public B2bResult(double b2b, float result)
	{
		// Narrowed to float, so b2b keeps only float precision.
		this.b2b = (float) b2b;
		this.result = result;
	}
	/** The b2b value. */
	float b2b;
	/** The raw result value. */
	float result;
	/** Whether the part is a flagged rejection for the test. */
	boolean flagged = false;
}
