package spry.reader.stdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import spry.input.DataRecord;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;

/**
 * The STDF V4 record types: the class for a REC_TYP/REC_SUB pair, the record type id a store keys
 * records by (the index in CLASSES, V4-2007 order), and the writer of one record with its header.
 */
public class StdfRecordTypes {
	private static final Class<?>[] CLASSES = { FAR.class, ATR.class, VUR.class, MIR.class, MRR.class, PCR.class,
			HBR.class, SBR.class, PMR.class, PGR.class, PLR.class, RDR.class, SDR.class, PSR.class, null, null, null,
			null, WIR.class, WRR.class, WCR.class, PIR.class, PRR.class, TSR.class, PTR.class, MPR.class, FTR.class,
			STR.class, BPS.class, EPS.class, GDR.class, DTR.class };
	/** REC_TYP and REC_SUB of each id. */
	private static final int[][] CODES = { { 0, 10 }, { 0, 20 }, { 0, 30 }, { 1, 10 }, { 1, 20 }, { 1, 30 },
			{ 1, 40 }, { 1, 50 }, { 1, 60 }, { 1, 62 }, { 1, 63 }, { 1, 70 }, { 1, 80 }, { 1, 90 }, null, null, null,
			null, { 2, 10 }, { 2, 20 }, { 2, 30 }, { 5, 10 }, { 5, 20 }, { 10, 30 }, { 15, 10 }, { 15, 15 },
			{ 15, 20 }, { 15, 30 }, { 20, 10 }, { 20, 20 }, { 50, 10 }, { 50, 30 } };
	/** The largest body a record may have: REC_LEN is a U2. */
	private static final int MAX_BODY = 65535;
	private static final ThreadLocal<ByteBuffer> BUFFER = ThreadLocal
			.withInitial(() -> ByteBuffer.allocate(MAX_BODY + 4));

	private StdfRecordTypes() {
	}

	private static int idFor(int type, int subType) {
		for (int id = 0; id < CODES.length; id++) {
			if (CODES[id] != null && CODES[id][0] == type && CODES[id][1] == subType) {
				return id;
			}
		}
		return -1;
	}

	/** The record class of this type and sub-type, or null for one STDF V4 does not define. */
	@SuppressWarnings("unchecked")
	public static Class<? extends DataRecord> getTypeClass(short type, short subType) {
		int id = idFor(type, subType);
		return id < 0 ? null : (Class<? extends DataRecord>) CLASSES[id];
	}

	/** A new record of this type and sub-type, or null for an unknown one. */
	public static DataRecord createRecord(short type, short subType) {
		Class<? extends DataRecord> c = getTypeClass(type, subType);
		try {
			return c == null ? null : c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The record type id of a record class (a compact copy has its record's id), or -1. */
	public static byte getIdForClass(Class<?> recordClass) {
		Class<?> c = recordClass == PTRResult.class ? PTR.class
				: recordClass == MPRResult.class ? MPR.class : recordClass == FTRResult.class ? FTR.class : recordClass;
		for (int id = 0; id < CLASSES.length; id++) {
			if (CLASSES[id] != null && CLASSES[id].isAssignableFrom(c)) {
				return (byte) id;
			}
		}
		return -1;
	}

	/**
	 * Writes the record with its header (REC_LEN U2, REC_TYP U1, REC_SUB U1) in the byte order
	 * given, which should be the one its file's FAR names (CPU_TYPE 1 big, 2 little endian).
	 */
	public static void writeRecord(OutputStream out, DataRecord record, ByteOrder order) throws IOException {
		ByteBuffer b = BUFFER.get();
		b.clear();
		b.order(order);
		b.position(4);
		try {
			record.writeRecord(b);
		} catch (BufferOverflowException e) {
			throw new IOException(record + " is longer than an STDF record can be");
		}
		int length = b.position() - 4;
		b.putShort(0, (short) length);
		b.put(2, (byte) record.getRecordType());
		b.put(3, (byte) record.getRecordSubType());
		out.write(b.array(), 0, length + 4);
	}
}
