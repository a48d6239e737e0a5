package spry.input;

import java.nio.ByteBuffer;

/**
 * A record of a data file. It reads and writes its own fields on a ByteBuffer (the buffer's byte
 * order is the file's) and knows the file and the record number it came from.
 */
public interface DataRecord {
	/** Reads the fields from the buffer, which holds the record body without its header. */
	void readRecord(ByteBuffer buffer);

	/** Writes the fields, without the record header, in the buffer's byte order. */
	void writeRecord(ByteBuffer buffer);

	/** STDF record type (REC_TYP) and sub-type (REC_SUB). */
	short getRecordType();

	short getRecordSubType();

	DataFile getSourceFile();

	void setSourceFile(DataFile file);

	int getRecordNumber();

	void setRecordNumber(int number);
}
