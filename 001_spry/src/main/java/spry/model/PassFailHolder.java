package spry.model;

/**
 * Something that passed or failed; the failed flag may itself be marked not valid.
 */
public interface PassFailHolder {
	boolean isFailed();

	boolean isFailedInvalid();
}
