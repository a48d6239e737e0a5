package spry.input;

/**
 * Decides which records a RecordSaver writes.
 */
public interface SaverExcludeFilter {
	/** False leaves the record out of the saved file. */
	boolean includeRecord(DataRecord record);
}
