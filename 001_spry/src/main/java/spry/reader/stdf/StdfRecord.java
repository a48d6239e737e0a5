/*
 * Gives the STDF V4 record classes their shared header data and the helpers that read and write
 * fields of a record body held in a ByteBuffer. A subclass reads its fields in file order with the
 * read helpers, and each helper first checks the bytes left, so a body that stops early gives 0,
 * the given default or null for the remaining fields. The write helpers always emit a field, and
 * array writers emit exactly k entries, padding a short or null array. StdfReader sets the source
 * file and record number after a record is built.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.util.BitArray;

/**
 * Base of the plain STDF V4 records: type codes, source file and record number, plus the field
 * helpers the records share. A record may end early (STDF allows dropping trailing fields), so the
 * read helpers give 0 or null once the body is used up; the write helpers always write the field.
 */
public abstract class StdfRecord implements DataRecord {
	private final short recordType;
	private final short recordSubType;
	private DataFile sourceFile;
	/**
	 * Set by StdfReader to the record's 1-based position in the file; 0 until then.
	 */
	private int recordNumber;

	/**
	 * Subclasses pass their REC_TYP and REC_SUB, such as 1 and 10 for the MIR listed in
	 * StdfRecordTypes; writeRecord there writes each back as one byte.
	 */
	protected StdfRecord(int type, int subType) {
		this.recordType = (short) type;
		this.recordSubType = (short) subType;
	}

	@Override
	public short getRecordType() {
		return recordType;
	}

	@Override
	public short getRecordSubType() {
		return recordSubType;
	}

	@Override
	public DataFile getSourceFile() {
		return sourceFile;
	}

	@Override
	public void setSourceFile(DataFile file) {
		this.sourceFile = file;
	}

	@Override
	public int getRecordNumber() {
		return recordNumber;
	}

	@Override
	public void setRecordNumber(int number) {
		this.recordNumber = number;
	}

	@Override
	public String toString() {
		// For example "MIR 2" for a MIR that was the second record read.
		return getClass().getSimpleName() + " " + recordNumber;
	}

	static short u1(ByteBuffer b) {
		return b.hasRemaining() ? FieldReader.readUnsignedByte(b) : 0;
	}

	static int u2(ByteBuffer b) {
		return b.remaining() >= 2 ? FieldReader.readUnsignedShort(b) : 0;
	}

	static long u4(ByteBuffer b) {
		return b.remaining() >= 4 ? FieldReader.readUnsignedInt(b) : 0;
	}

	static long u8(ByteBuffer b) {
		return b.remaining() >= 8 ? FieldReader.readUnsignedLongArray(b, 1)[0] : 0;
	}

	static short i1(ByteBuffer b) {
		return b.hasRemaining() ? b.get() : 0;
	}

	/**
	 * Unlike the other scalar readers, the caller chooses the value an absent I2 takes.
	 */
	static short i2(ByteBuffer b, int missing) {
		return b.remaining() >= 2 ? b.getShort() : (short) missing;
	}

	static int i4(ByteBuffer b) {
		return b.remaining() >= 4 ? b.getInt() : 0;
	}

	static float r4(ByteBuffer b) {
		return b.remaining() >= 4 ? b.getFloat() : 0f;
	}

	static String cn(ByteBuffer b) {
		return FieldReader.readVariableLengthString(b);
	}

	static String c1(ByteBuffer b) {
		return b.hasRemaining() ? FieldReader.readFixedLengthString(b, 1) : null;
	}

	static BitArray bn(ByteBuffer b) {
		return b.hasRemaining() ? FieldReader.readVariableLengthBitArray(b, 1) : null;
	}

	static BitArray dn(ByteBuffer b) {
		// Needs two bytes because a Dn's bit count is a U2, where a Bn's count is a single U1.
		return b.remaining() >= 2 ? FieldReader.readVariableLengthBitArray(b, 2) : null;
	}

	/** kxU1, or null when the body ends before the array. */
	static short[] u1s(ByteBuffer b, int k) {
		// Only checks that the body is not used up before the array starts; the array readers
		// below check the same way.
		return b.hasRemaining() ? FieldReader.readUnsignedByteArray(b, k) : null;
	}

	static int[] u2s(ByteBuffer b, int k) {
		return b.hasRemaining() ? FieldReader.readUnsignedShortArray(b, k) : null;
	}

	static long[] u4s(ByteBuffer b, int k) {
		return b.hasRemaining() ? FieldReader.readUnsignedIntArray(b, k) : null;
	}

	static long[] u8s(ByteBuffer b, int k) {
		return b.hasRemaining() ? FieldReader.readUnsignedLongArray(b, k) : null;
	}

	static String[] cns(ByteBuffer b, int k) {
		return b.hasRemaining() ? FieldReader.readVariableLengthStringArray(b, k) : null;
	}

	/** kxU*size, the size (1, 2, 4 or 8) given by another field. */
	static long[] uvs(ByteBuffer b, int k, int size) {
		return b.hasRemaining() ? FieldReader.readVariableSizeNumberArray(b, k, size) : null;
	}

	/** kxC*len: fixed length strings. */
	static String[] cfs(ByteBuffer b, int k, int len) {
		if (!b.hasRemaining()) {
			return null;
		}
		String[] v = new String[k];
		for (int i = 0; i < k; i++) {
			v[i] = FieldReader.readFixedLengthString(b, len);
		}
		return v;
	}

	static float[] r4s(ByteBuffer b, int k) {
		if (!b.hasRemaining()) {
			return null;
		}
		// getFloat throws BufferUnderflowException if fewer than k floats remain; StdfReader
		// catches that as a RuntimeException and logs the record as unreadable.
		float[] v = new float[k];
		for (int i = 0; i < k; i++) {
			v[i] = b.getFloat();
		}
		return v;
	}

	/** kxN1: two nibbles a byte, the first in the low half. */
	static short[] n1s(ByteBuffer b, int k) {
		if (!b.hasRemaining()) {
			return null;
		}
		short[] v = new short[k];
		for (int i = 0; i < k; i++) {
			v[i] = FieldReader.readNibble(b, i);
		}
		// Called once with k after the loop; with k=3 the nibbles fill two bytes, the last only
		// half used.
		FieldReader.finishReadingNibbleArray(b, k);
		return v;
	}

	static void wU1(ByteBuffer b, int v) {
		FieldReader.writeUnsignedByte(b, v);
	}

	static void wU2(ByteBuffer b, int v) {
		FieldReader.writeUnsignedShort(b, v);
	}

	static void wU4(ByteBuffer b, long v) {
		FieldReader.writeUnsignedInt(b, v);
	}

	static void wCn(ByteBuffer b, String v) {
		FieldReader.writeVariableLengthString(b, v);
	}

	static void wC1(ByteBuffer b, String v) {
		FieldReader.writeFixedLengthString(b, v, 1);
	}

	static void wBn(ByteBuffer b, BitArray v) {
		// A null array is written as a count byte of 0 with no data bytes.
		if (v == null) {
			wU1(b, 0);
		} else {
			wU1(b, v.getBytes().length);
			FieldReader.writeFixedLengthBitArray(b, v);
		}
	}

	static void wDn(ByteBuffer b, BitArray v) {
		FieldReader.writeTwoByteLengthVariableLengthBitArray(b, v);
	}

	/** Writes k values; a missing array or entry is written as 0. */
	static void wU1s(ByteBuffer b, int k, short[] v) {
		for (int i = 0; i < k; i++) {
			wU1(b, v == null || i >= v.length ? 0 : v[i]);
		}
	}

	static void wU2s(ByteBuffer b, int k, int[] v) {
		for (int i = 0; i < k; i++) {
			wU2(b, v == null || i >= v.length ? 0 : v[i]);
		}
	}

	static void wU4s(ByteBuffer b, int k, long[] v) {
		for (int i = 0; i < k; i++) {
			wU4(b, v == null || i >= v.length ? 0 : v[i]);
		}
	}

	static void wU8s(ByteBuffer b, int k, long[] v) {
		for (int i = 0; i < k; i++) {
			// Written in the buffer's byte order, which StdfRecordTypes.writeRecord sets to the
			// file's.
			b.putLong(v == null || i >= v.length ? 0 : v[i]);
		}
	}

	static void wCns(ByteBuffer b, int k, String[] v) {
		for (int i = 0; i < k; i++) {
			wCn(b, v == null || i >= v.length ? null : v[i]);
		}
	}

	static void wUVs(ByteBuffer b, int k, int size, long[] v) {
		// A null array becomes k zeros so that k values are still written.
		FieldReader.writeVariableSizeNumberArray(b, k, (short) size, v == null ? new long[k] : v);
	}

	static void wCFs(ByteBuffer b, int k, int len, String[] v) {
		for (int i = 0; i < k; i++) {
			FieldReader.writeFixedLengthString(b, v == null || i >= v.length ? null : v[i], len);
		}
	}

	static void wR4s(ByteBuffer b, int k, float[] v) {
		for (int i = 0; i < k; i++) {
			b.putFloat(v == null || i >= v.length ? 0f : v[i]);
		}
	}

	static void wN1s(ByteBuffer b, int k, short[] v) {
		// writeNibble returns the byte being built, which goes to the next call so two nibbles can
		// share it; finishWritingNibbleArray gets that byte once the loop ends.
		byte last = 0;
		for (int i = 0; i < k; i++) {
			last = FieldReader.writeNibble(b, v == null || i >= v.length ? 0 : v[i], last, i);
		}
		FieldReader.finishWritingNibbleArray(k, b, last);
	}
}
