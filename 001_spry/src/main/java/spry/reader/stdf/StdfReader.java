package spry.reader.stdf;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.util.TooManyErrorsException;

/**
 * Reads the records of an STDF V4 stream in either byte order. The first record must be the FAR;
 * its REC_LEN of 2 shows the byte order. The StdfUser (the one set, else the first record user
 * that is one, else a SimpleStdfUser) makes each record, and every record user gets each record
 * that is not null, in file order. Reading stops at the end of the stream, when a user is
 * finished or when reading is aborted; the users' finish() is called in every case. Problems in
 * the file (a truncated last record, a record that cannot be read, an unknown type) are logged
 * and kept in getErrors(); they are not thrown.
 */
public class StdfReader implements DataFileReader {
	private static final Logger logger = Logger.getLogger("spry.reader.stdf");
	private static BigInteger apiKey;
	private static volatile ByteOrder lastByteOrder = ByteOrder.LITTLE_ENDIAN;

	private final List<RecordUser> users = new ArrayList<>();
	private final List<ATR> newAtrs = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private StdfUser stdfUser;
	private volatile boolean aborted;

	public static void setApiKey(BigInteger key) {
		apiKey = key;
	}

	public static void setApiKey(long key) {
		apiKey = BigInteger.valueOf(key);
	}

	/** The byte order of the file read last (little endian before any), which a save keeps. */
	public static ByteOrder getLastByteOrder() {
		return lastByteOrder;
	}

	public void setUser(StdfUser user) {
		this.stdfUser = user;
	}

	@Override
	public void addRecordUser(RecordUser user) {
		users.add(user);
	}

	/** An ATR handed to the users right after the FAR, as an audit of a change to the file. */
	public void addNewAtr(ATR atr) {
		newAtrs.add(atr);
	}

	@Override
	public void abortReading() {
		aborted = true;
	}

	/** The problems found in the file read last. */
	public List<String> getErrors() {
		return errors;
	}

	private StdfUser getStdfUser() {
		if (stdfUser != null) {
			return stdfUser;
		}
		for (RecordUser user : users) {
			if (user instanceof StdfUser) {
				return (StdfUser) user;
			}
		}
		return new SimpleStdfUser();
	}

	@Override
	public void readFile(InputStream is, DataFile file) throws IOException, InvalidKeyException, TooManyErrorsException {
		aborted = false;
		errors.clear();
		StdfUser maker = getStdfUser();
		byte[] header = new byte[4];
		byte[] body = new byte[65535];
		ByteOrder order = null;
		long offset = 0;
		int count = 0;
		try {
			while (!aborted) {
				int read = readFully(is, header, 4);
				if (read == 0) {
					break;
				}
				count++;
				if (read < 4) {
					error("The file ends inside the header of record " + count + " at offset " + offset);
					break;
				}
				if (order == null) {
					order = byteOrder(header);
					lastByteOrder = order;
				}
				int length = ByteBuffer.wrap(header).order(order).getShort(0) & 0xFFFF;
				short type = (short) (header[2] & 0xFF);
				short subType = (short) (header[3] & 0xFF);
				read = readFully(is, body, length);
				if (read < length) {
					error(String.format("Record %d (type %d, sub-type %d) at offset %d is truncated: %d of its %d bytes are in the file",
							count, type, subType, offset, read, length));
					break;
				}
				if (StdfRecordTypes.getTypeClass(type, subType) == null) {
					error(String.format("Unknown record type %d, sub-type %d at offset %d", type, subType, offset));
				}
				DataRecord record = null;
				try {
					record = maker.processRecord(length, type, subType, ByteBuffer.wrap(body, 0, length).order(order), offset);
				} catch (RuntimeException e) {
					error(String.format("Record %d (type %d, sub-type %d) at offset %d could not be read: %s", count, type,
							subType, offset, e));
				}
				if (record != null) {
					record.setSourceFile(file);
					record.setRecordNumber(count);
					deliver(record, offset);
					if (record instanceof FAR) {
						for (ATR atr : newAtrs) {
							atr.setSourceFile(file);
							deliver(atr, offset);
						}
					}
				}
				offset += 4 + length;
				if (users.stream().anyMatch(RecordUser::isFinished)) {
					break;
				}
			}
		} finally {
			for (RecordUser user : users) {
				user.finish();
			}
		}
	}

	private void deliver(DataRecord record, long offset) {
		for (RecordUser user : users) {
			user.processRecord(record, offset);
		}
	}

	/** REC_LEN of the FAR is 2: bytes 02 00 are little endian, 00 02 big endian. */
	private static ByteOrder byteOrder(byte[] header) throws IOException {
		if (header[2] != 0 || header[3] != 10) {
			throw new IOException("Not an STDF file: the first record is not a FAR");
		}
		return header[0] == 0 && header[1] != 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
	}

	private static int readFully(InputStream is, byte[] into, int length) throws IOException {
		int total = 0;
		while (total < length) {
			int n = is.read(into, total, length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	private void error(String message) {
		errors.add(message);
		logger.warning(message);
	}
}
