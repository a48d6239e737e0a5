package spry.util;

/**
 * Thrown when reading a file gives more errors than are allowed, so reading stops.
 */
public class TooManyErrorsException extends Exception {
	private static final long serialVersionUID = 1L;

	public TooManyErrorsException(String message) {
		super(message);
	}
}
