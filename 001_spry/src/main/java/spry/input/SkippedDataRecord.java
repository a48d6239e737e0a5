package spry.input;

import java.nio.ByteBuffer;

/**
 * A record that was not read into fields (its type is unknown, or its user chose to skip it). It
 * keeps the body's bytes, so writing it gives the record back unchanged.
 */
public class SkippedDataRecord implements DataRecord {
	private final short type;
	private final short subType;
	private byte[] body = new byte[0];
	private DataFile sourceFile;
	private int recordNumber;

	public SkippedDataRecord(short type, short subType) {
		this.type = type;
		this.subType = subType;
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

	@Override
	public short getRecordType() {
		return type;
	}

	@Override
	public short getRecordSubType() {
		return subType;
	}

	@Override
	public DataFile getSourceFile() {
		return sourceFile;
	}

	@Override
	public void setSourceFile(DataFile file) {
		sourceFile = file;
	}

	@Override
	public int getRecordNumber() {
		return recordNumber;
	}

	@Override
	public void setRecordNumber(int number) {
		recordNumber = number;
	}
}
