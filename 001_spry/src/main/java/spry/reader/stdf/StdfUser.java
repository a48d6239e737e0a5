package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataRecord;

/**
 * Makes the record for each header that StdfReader finds. The buffer holds the record body
 * (REC_LEN bytes, in the file's byte order); offset is where the header starts in the file. A
 * null record is skipped.
 */
public interface StdfUser {
	DataRecord processRecord(int length, short type, short subType, ByteBuffer buffer, long offset);
}
