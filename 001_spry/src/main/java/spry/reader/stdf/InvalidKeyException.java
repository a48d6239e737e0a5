package spry.reader.stdf;

/**
 * Thrown when a reader is used with a key it does not accept.
 */
public class InvalidKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidKeyException(String message) {
		super(message);
	}
}
