package spry.input;

import java.nio.ByteBuffer;

import spry.reader.stdf.StdfRecord;

/**
 * A record that was not read into fields (its type is unknown, or its user chose to skip it). It
 * keeps the body's bytes, so writing it gives the record back unchanged.
 */
public class SkippedDataRecord extends StdfRecord {
	private byte[] body = new byte[0];

	public SkippedDataRecord(short type, short subType) {
		super(type, subType);
	}

	@Override
	public void readRecord(ByteBuffer buffer) {
		body = new byte[buffer.remaining()];
		buffer.get(body);
	}

	@Override
	public void writeRecord(ByteBuffer buffer) {
		buffer.put(body);
	}
}
