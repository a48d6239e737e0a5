package spry.input;

/**
 * Receives the records of a data file in file order.
 */
public interface RecordUser {
	void processRecord(DataRecord record, long offset);

	/** Called once the whole file was read (or reading stopped). */
	void finish();

	/** True once the user needs no more records; the reader then stops. */
	default boolean isFinished() {
		return false;
	}
}
