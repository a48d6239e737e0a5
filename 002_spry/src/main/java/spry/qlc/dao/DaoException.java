package spry.qlc.dao;

/** A database error, unchecked so that it passes through the DAOs' callbacks. */
public class DaoException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DaoException(Throwable cause) {
		super(cause);
	}
}
