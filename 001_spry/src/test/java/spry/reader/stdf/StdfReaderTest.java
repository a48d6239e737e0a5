/*
 * Round-trip tests for StdfReader. sampleFile builds one record of each kind, and stdf encodes
 * them back to back with StdfRecordTypes.writeRecord in a chosen byte order. read then feeds those
 * bytes through readFile into a Collector, which keeps each record it is handed and counts finish
 * calls. The tests check record classes, their order, field values, the error list and the finish
 * count, and some write the read records again to compare bytes. Further cases cover a record that
 * ends before its optional fields, a cut-off last record, a StdfUser that builds records and stops
 * reading, a stream not starting with a FAR, and the FieldReader helpers for unsigned longs and
 * fixed bit arrays.
 */
package spry.reader.stdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.input.SkippedDataRecord;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.stdf.PTRResult;

class StdfReaderTest {
	/**
	 * Passed to readFile only as the source each record reports; the bytes come from the stream
	 * given with it, and the first test checks that every read record returns this same object
	 * from getSourceFile.
	 */
	private final DataFile file = new DataFile(new File("lot.stdf"));

	/** Collects the records it is handed and counts finish() calls. */
	static class Collector implements RecordUser {
		final List<DataRecord> records = new ArrayList<>();
		int finished;

		@Override
		public void processRecord(DataRecord record, long offset) {
			records.add(record);
		}

		@Override
		public void finish() {
			finished++;
		}
	}

	/**
	 * Encodes the records one after another in the given order with nothing between them, so no
	 * records give zero bytes; the reader rejects a stream whose first record is not a FAR.
	 */
	static byte[] stdf(ByteOrder order, DataRecord... records) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (DataRecord r : records) {
			StdfRecordTypes.writeRecord(out, r, order);
		}
		return out.toByteArray();
	}

	/**
	 * Registers a fresh Collector and reads the whole stream before returning, so the collector
	 * already holds every record and its finish count when the caller checks it.
	 */
	private Collector read(StdfReader reader, byte[] bytes) throws Exception {
		Collector user = new Collector();
		reader.addRecordUser(user);
		reader.readFile(new ByteArrayInputStream(bytes), file);
		return user;
	}

	/**
	 * Builds new records on each call, so a test may change them freely; the order is FAR, MIR,
	 * SDR, PIR, PTR, MPR, FTR, STR, GDR, a skipped vendor record, PRR, HBR, MRR, which puts the
	 * PTR at index 4.
	 */
	static DataRecord[] sampleFile(ByteOrder order) {
		FAR far = new FAR();
		// The CPU type follows the byte order the rest is written in, 1 for big-endian and 2 for
		// little-endian, so the FAR agrees with the bytes after it.
		far.setCpu_type((short) (order == ByteOrder.BIG_ENDIAN ? 1 : 2));
		MIR mir = new MIR();
		mir.setLot_id("LOT1");
		mir.setSetup_t(1700000000L);
		mir.setMode_cod("P");
		SDR sdr = new SDR();
		sdr.setSite_cnt((short) 2);
		sdr.setSite_num(new short[] { 0, 1 });
		sdr.setHand_id("H1");
		PIR pir = new PIR();
		pir.setHead_num((short) 1);
		PTR ptr = new PTR();
		ptr.setTest_num(100);
		ptr.setHead_num((short) 1);
		ptr.setResult(1.5f);
		ptr.setTest_txt("VDD");
		ptr.setLo_limit(1f);
		ptr.setHi_limit(2f);
		ptr.setUnits("V");
		MPR mpr = new MPR();
		mpr.setTest_num(200);
		mpr.setRtn_icnt(2);
		mpr.setRslt_cnt(2);
		mpr.setRtn_stat(new short[] { 1, 2 });
		mpr.setRtn_rslt(new float[] { 0.1f, 0.2f });
		mpr.setRtn_indx(new int[] { 5, 6 });
		FTR ftr = new FTR();
		ftr.setTest_num(300);
		ftr.setTestFailed(true);
		ftr.setCycl_cnt(42);
		ftr.setRtn_icnt(3);
		ftr.setRtn_indx(new int[] { 1, 2, 3 });
		ftr.setRtn_stat(new short[] { 4, 5, 6 });
		// Two bytes can hold sixteen bits, so the bit length of 9 is given separately, and the
		// read-back check expects 9 again.
		ftr.setFail_pin(new BitArray(new byte[] { 5, 1 }, 9));
		STR str = new STR();
		str.setCyc_size((short) 2);
		str.setCyco_cnt(2);
		str.setCyc_ofst(new long[] { 7, 8 });
		str.setUtx_size((short) 3);
		str.setTxt_cnt(1);
		str.setUser_txt(new String[] { "abc" });
		GDR gdr = new GDR();
		// The first argument of addField is the value's type code; the null field under code 0
		// still counts, which gives the four fields checked after reading.
		gdr.addField(10, "QRTAG");
		gdr.addField(0, null);
		gdr.addField(2, 513);
		gdr.addField(7, 2.5f);
		// The reader has no class for type 180, so the record comes back as a SkippedDataRecord
		// and an "Unknown record type 180" error is logged; its three raw bytes are kept, so
		// writing it again gives the same bytes.
		SkippedDataRecord vendor = new SkippedDataRecord((short) 180, (short) 1);
		vendor.readRecord(ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
		PRR prr = new PRR();
		prr.setHead_num((short) 1);
		prr.setPartFailed(true);
		prr.setHard_bin(5);
		prr.setX_coord((short) 3);
		prr.setY_coord((short) -4);
		prr.setPart_id("P1");
		HBR hbr = new HBR();
		hbr.setHbin_num(5);
		hbr.setHbin_cnt(1);
		hbr.setHbin_pf("F");
		MRR mrr = new MRR();
		mrr.setFinish_t(1700000100L);
		return new DataRecord[] { far, mir, sdr, pir, ptr, mpr, ftr, str, gdr, vendor, prr, hbr, mrr };
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void readsEveryRecordInOrderInEitherByteOrder(boolean bigEndian) throws Exception {
		ByteOrder order = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		StdfReader reader = new StdfReader();
		ATR audit = new ATR();
		audit.setCmd_line("fix");
		reader.addNewAtr(audit);
		Collector user = read(reader, stdf(order, sampleFile(order)));

		assertEquals(order, StdfReader.getLastByteOrder());
		// The ATR handed to addNewAtr comes out second, right after the FAR and ahead of the
		// stream's MIR, and it is the very same object.
		assertEquals(Arrays.asList(FAR.class, ATR.class, MIR.class, SDR.class, PIR.class, PTR.class, MPR.class, FTR.class,
				STR.class, GDR.class, SkippedDataRecord.class, PRR.class, HBR.class, MRR.class),
				user.records.stream().map(Object::getClass).toList());
		assertSame(audit, user.records.get(1));
		assertTrue(user.records.stream().allMatch(r -> r.getSourceFile() == file));
		MIR mir = (MIR) user.records.get(2);
		assertEquals("LOT1", mir.getLot_id());
		// SETUP_T is kept in seconds and getSetupDate gives milliseconds, so 1700000000 becomes
		// 1700000000000.
		assertEquals(1700000000000L, mir.getSetupDate().getTime());
		assertEquals("P", mir.getMode_cod());
		assertArrayEquals(new short[] { 0, 1 }, ((SDR) user.records.get(3)).getSite_num());
		PTR ptr = (PTR) user.records.get(5);
		assertEquals(100, ptr.getTest_num());
		assertEquals(1.5f, ptr.getResult());
		assertFalse(ptr.isNoLowLimit());
		assertEquals(2f, ptr.getHighLimit());
		MPR mpr = (MPR) user.records.get(6);
		assertEquals(0.2f, mpr.getResultN(1));
		assertArrayEquals(new int[] { 5, 6 }, mpr.getRtn_indx());
		FTR ftr = (FTR) user.records.get(7);
		assertTrue(ftr.isTestFailed());
		assertEquals(42, ftr.getCycl_cnt());
		assertArrayEquals(new short[] { 4, 5, 6 }, ftr.getRtn_stat());
		assertEquals(9, ftr.getFail_pin().getBitLength());
		assertArrayEquals(new long[] { 7, 8 }, ((STR) user.records.get(8)).getCyc_ofst());
		GDR gdr = (GDR) user.records.get(9);
		assertEquals(4, gdr.getFld_cnt());
		assertEquals("QRTAG", gdr.getGen_data(0));
		assertEquals(513, gdr.getGen_data(2));
		assertEquals(7, gdr.getValueType(3));
		assertEquals(2.5f, gdr.getGen_data(3));
		PRR prr = (PRR) user.records.get(11);
		assertTrue(prr.isPartFailed());
		assertEquals(-4, prr.getY_coord());
		assertTrue(prr.hasValidXY());
		assertEquals("P1", prr.getId());
		assertEquals("", prr.getPart_fix().toString(), "PART_FIX of no bytes has no bits");
		assertEquals(1, ((HBR) user.records.get(12)).getHbin_cnt());
		assertEquals(1, user.finished);
		// The unknown vendor record's error is the first in the list, and reading goes on past it,
		// as the records after it show.
		assertTrue(reader.getErrors().get(0).contains("Unknown record type 180"), reader.getErrors().toString());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void recordsReadAndWrittenGiveTheSameBytes(boolean bigEndian) throws Exception {
		ByteOrder order = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		byte[] bytes = stdf(order, sampleFile(order));
		Collector user = read(new StdfReader(), bytes);
		// Writing the read records in the same byte order must give back the input exactly; any
		// field the reader dropped or filled with a different default would change the bytes.
		assertArrayEquals(bytes, stdf(order, user.records.toArray(new DataRecord[0])));
	}

	@Test
	void recordEndingEarlyReadsItsLeadingFields() throws Exception {
		PTR ptr = new PTR();
		ptr.setTest_num(7);
		ptr.setResult(3f);
		ptr.setTest_txt("IDD");
		ptr.setLo_limit(1f);
		byte[] full = stdf(ByteOrder.LITTLE_ENDIAN, ptr);
		// keep TEST_NUM..RESULT (12 bytes) and TEST_TXT (4 bytes): the optional fields are left out
		byte[] shortPtr = Arrays.copyOf(full, 4 + 16);
		// REC_LEN is the first two header bytes, little-endian here, so a body of 16 bytes is
		// written as 16 then 0; the 4 in the copy length is the header itself.
		shortPtr[0] = 16;
		shortPtr[1] = 0;
		byte[] far = stdf(ByteOrder.LITTLE_ENDIAN, new FAR());
		byte[] prr = stdf(ByteOrder.LITTLE_ENDIAN, new PRR());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(far);
		out.write(shortPtr);
		out.write(prr);
		StdfReader reader = new StdfReader();
		Collector user = read(reader, out.toByteArray());

		// The PRR after the short PTR is still found, so the next record starts where REC_LEN
		// says, not where the parsed fields end.
		assertEquals(3, user.records.size());
		PTR read = (PTR) user.records.get(1);
		assertEquals(3f, read.getResult());
		assertEquals("IDD", read.getTest_txt());
		assertTrue(read.isNoLowLimit());
		assertNull(read.getLowLimit());
		// A record that ends early is not an error: fields past its end stay unset, so LO_LIMIT is
		// null and isNoLowLimit reports true.
		assertTrue(reader.getErrors().isEmpty());
	}

	@Test
	void compactCopyWritesThePtrBackWithItsTestsLimits() throws Exception {
		// Index 4 of sampleFile is the PTR with result 1.5, limits 1 to 2 and unit V.
		PTR ptr = (PTR) sampleFile(ByteOrder.LITTLE_ENDIAN)[4];
		ptr.setTestFailed(true);
		TestResult copy = ptr.getLightweightCopy();
		copy.setTest(new ParametricTest(ptr));
		// Changed after the copy is made, yet the written record still has 1.5, so the lightweight
		// copy keeps its own result.
		ptr.setResult(9f);
		Collector user = read(new StdfReader(), stdf(ByteOrder.LITTLE_ENDIAN, new FAR(), (DataRecord) copy));

		PTR written = (PTR) user.records.get(1);
		assertEquals(1.5f, written.getResult());
		assertTrue(written.isTestFailed());
		assertEquals("VDD", written.getTest_txt());
		assertEquals(1f, written.getLowLimit());
		assertEquals(2f, written.getHighLimit());
		assertEquals("V", written.getUnits());
		// the generator refills its one reused PTR from a stored copy
		assertSame(ptr, ((PTRResult) copy).copyIntoPtr(ptr));
		assertEquals(1.5f, ptr.getResult());
	}

	@Test
	void truncatedLastRecordIsReportedNotThrown() throws Exception {
		MIR mir = new MIR();
		mir.setLot_id("L");
		PTR ptr = new PTR();
		ptr.setTest_txt("cut");
		byte[] bytes = stdf(ByteOrder.LITTLE_ENDIAN, new FAR(), mir, ptr);
		StdfReader reader = new StdfReader();
		// Cutting 5 bytes leaves the PTR shorter than its REC_LEN; the reader reports one
		// "truncated" error, keeps the two complete records and still calls finish once.
		Collector user = read(reader, Arrays.copyOf(bytes, bytes.length - 5));

		assertEquals(Arrays.asList(FAR.class, MIR.class), user.records.stream().map(Object::getClass).toList());
		assertEquals(1, user.finished);
		assertEquals(1, reader.getErrors().size());
		assertTrue(reader.getErrors().get(0).contains("truncated"), reader.getErrors().get(0));
	}

	@Test
	void stdfUserMakesTheRecordsAndReadingStopsWhenAUserIsFinished() throws Exception {
		// A StdfUser gets the header fields and body buffer and returns the record to pass on, or
		// null to pass on nothing; this one builds only type 1 subtype 10, through SimpleStdfUser,
		// which the other user receives as the MIR.
		class MirOnly extends Collector implements StdfUser {
			@Override
			public DataRecord processRecord(int length, short type, short subType, ByteBuffer buffer, long offset) {
				return type == 1 && subType == 10 ? new SimpleStdfUser().processRecord(length, type, subType, buffer, offset)
						: null;
			}

			@Override
			public boolean isFinished() {
				// Finished once it holds one record, so reading ends right after the MIR.
				return !records.isEmpty();
			}
		}
		MirOnly mirOnly = new MirOnly();
		Collector other = new Collector();
		StdfReader reader = new StdfReader();
		reader.addRecordUser(other);
		reader.addRecordUser(mirOnly);
		reader.readFile(new ByteArrayInputStream(stdf(ByteOrder.LITTLE_ENDIAN, sampleFile(ByteOrder.LITTLE_ENDIAN))), file);

		// The other user gets only the MIR: the FAR, for which the StdfUser returned null, reaches
		// no one, and no record after the MIR is delivered, yet both users get finish once.
		assertEquals(1, other.records.size());
		assertEquals("LOT1", ((MIR) other.records.get(0)).getLot_id());
		assertEquals(1, other.finished);
		assertEquals(1, mirOnly.finished);
	}

	@Test
	void streamNotStartingWithFarIsRejected() throws Exception {
		byte[] bytes = stdf(ByteOrder.LITTLE_ENDIAN, new MIR());
		// A MIR alone has no leading FAR, so readFile throws instead of adding to the error list.
		assertThrows(IOException.class, () -> read(new StdfReader(), bytes));
	}

	@Test
	void unsignedLongsAndFixedBitArraysKeepTheirBytes() {
		// 2^63 + 258 is above Long.MAX_VALUE, so it needs all 8 bytes unsigned, and its two lowest
		// bytes, 2 and 1, differ, so mixing up byte order would not read back equal.
		BigInteger big = BigInteger.ONE.shiftLeft(63).add(BigInteger.valueOf(258));
		for (ByteOrder order : new ByteOrder[] { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN }) {
			ByteBuffer b = ByteBuffer.allocate(9).order(order);
			FieldReader.writeUnsignedLong(b, big);
			// The 9-byte buffer has room for one more byte, so position 8 shows that exactly 8
			// were written.
			assertEquals(8, b.position());
			b.flip();
			assertEquals(big, FieldReader.readUnsignedLong(b));
		}
		ByteBuffer b = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4 });
		b.position(3);
		// From position 3 only the byte 4 is left, so the second of the two requested bytes is
		// filled with zero instead of throwing.
		assertArrayEquals(new byte[] { 4, 0 }, FieldReader.readFixedLengthBitArray(b, 2).getBytes());
	}
}
