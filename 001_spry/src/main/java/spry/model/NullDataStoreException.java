package spry.model;

/**
 * A view was handed no data store.
 */
public class NullDataStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public NullDataStoreException(String message) {
		super(message);
	}
}
