package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataRecord;
import spry.input.SkippedDataRecord;

/**
 * Makes a new record of the STDF class for each header and reads it; a type STDF V4 does not
 * define is kept as a SkippedDataRecord holding its bytes.
 */
public class SimpleStdfUser implements StdfUser {
	@Override
	public DataRecord processRecord(int length, short type, short subType, ByteBuffer buffer, long offset) {
		DataRecord record = StdfRecordTypes.createRecord(type, subType);
		if (record == null) {
			record = new SkippedDataRecord(type, subType);
		}
		record.readRecord(buffer);
		return record;
	}
}
