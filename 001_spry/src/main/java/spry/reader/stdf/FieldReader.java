package spry.reader.stdf;

import java.math.BigInteger;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.logging.Logger;

import spry.model.util.BitArray;

/**
 * Static helpers that read and write record fields on a ByteBuffer. Multi-byte values follow the
 * buffer's byte order. Strings use ISO-8859-1, so each character is exactly one byte.
 */
public class FieldReader {
static Charset		LATIN1		= Charset.forName("ISO-8859-1");
static byte[]		scratchLong	= new byte[8];

/**
 * Reads a field (1 byte) as a short (2 bytes)
 *
 * @param buffer the buffer to read the next byte from
 * @return unsigned byte as a short
 */
public static short readUnsignedByte(final ByteBuffer buffer) {
	// Masking stops sign extension, so byte 0xF0 (-16) comes back as 240.
	return (short) (buffer.get() & 0xFF);
}

/**
 * Reads a field (2 bytes) as an int (4 bytes)
 *
 * @param bb - contains a length of at least 16 bits
 * @return unsigned short as an int
 */
public static int readUnsignedShort(final ByteBuffer bb) {
	return bb.getShort() & 0xFFFF;
}

/**
 * @param bb the buffer to read the next 4 bytes from
 * @return the next 32 bits as an unsigned int
 */
public static long readUnsignedInt(final ByteBuffer bb) {
	// The long mask keeps all 32 bits non-negative, so -1 comes back as 4294967295.
	return ((bb.getInt() & 0xFFFFFFFFL));
}

public static void writeUnsignedInt(final ByteBuffer bb, final long value) {
	// Only the low 32 bits are written, so 4294967296 is stored as 0.
	final long trimmedVal = value & 0xFFFFFFFFL;
	bb.putInt((int) trimmedVal);
}

public static void writeUnsignedLong(final ByteBuffer bb, final BigInteger value) {
	byte[] bytes = value.toByteArray();
	// A value of 2^63 or more gets a leading zero sign byte, which is not one of the 8 bytes.
	if (bytes.length > 8) {
		bytes = Arrays.copyOfRange(bytes, bytes.length - 8, bytes.length);
	}

	// toByteArray is big-endian, so for little-endian output the bytes are reversed and the zero
	// padding goes after them. For example, 258 gives {0x01, 0x02} and is written as 02 01 00 00
	// 00 00 00 00.
	if (bb.order() == ByteOrder.LITTLE_ENDIAN) {
		for (int i = bytes.length - 1; i >= 0; i--) {
			bb.put(bytes[i]);
		}

		for (int i = 0; i < 8 - bytes.length; i++) {
			bb.put((byte) 0);
		}
	} else {
		// For big-endian output the zero padding comes first, filling the high-order bytes.
		for (int i = 0; i < 8 - bytes.length; i++) {
			bb.put((byte) 0);
		}
		for (int i = 0; i < bytes.length; i++) {
			bb.put(bytes[i]);
		}
	}
}

public static BigInteger readUnsignedLong(final ByteBuffer bb) {
	if (bb.order() == ByteOrder.LITTLE_ENDIAN) {
		// The bytes are reversed into the scratch array because BigInteger expects the most
		// significant byte first.
		for (int i = 7; i >= 0; i--) {
			FieldReader.scratchLong[i] = bb.get();
		}
	} else {
		bb.get(FieldReader.scratchLong);
	}
	return new BigInteger(1, FieldReader.scratchLong);
}

/**
 * Bytes that are not read stay 0. The bit length is always byteLength * 8, so 2 bytes give 16
 * bits.
 */
public static BitArray readFixedLengthBitArray(final ByteBuffer buffer, final int byteLength) {
	final byte[] bytes = new byte[byteLength];

	int byteIndex = 0;
	while (byteIndex < byteLength && buffer.hasRemaining()) {
		final byte nextByte = buffer.get();
		bytes[byteIndex] = nextByte;
		byteIndex++;
	}
	return new BitArray(bytes, byteLength * 8);
}

/**
 * Skips the length byte plus one byte per character, and only the length byte for null. For
 * example, "ABC" at index 10 gives 14.
 */
public static int increaseIndex(final String varString, final int index) {
	if (varString == null) {
		return index + 1;
	}

	return index + varString.length() + 1; // one byte to hold length
}

/**
 * Reads a string for which the first byte indicates the length
 *
 * @param buffer - a byte buffer containing a string where the first byte gives
 *               the string length
 * @return -- the variable length string, or null if the buffer is exhausted or
 *         the string is zero length
 */
public static String readVariableLengthString(final ByteBuffer buffer) {

	// An exhausted buffer returns null instead of throwing.
	if (buffer.position() >= buffer.limit()) {
		return null;
	}

	String string = null;
	short length = FieldReader.readUnsignedByte(buffer);

	// A zero length byte also returns null, never an empty string.
	if (length > 0) {
		if (length > buffer.remaining()) {
			System.out.println("length > remaining");
			// read only what is left in the buffer
			length = (short) buffer.remaining();
		}

		try {
			// This needs an accessible backing array because it reads the array directly at the
			// current position.
			string = new String(buffer.array(), buffer.position(), length, FieldReader.LATIN1);
			// The String constructor does not move the buffer, so the position is advanced here.
			buffer.position(buffer.position() + length);
		} catch (final IllegalArgumentException i) {
			Logger.getLogger("spry.reader").warning(
				"String index out of range illegal argument" + " buffer limit:" + buffer.limit() + " buffer position:" + buffer.position()
				+ " length to read:" + length);
			// The exception is rethrown after logging, so the caller still sees the failure.
			throw i;
		} catch (final StringIndexOutOfBoundsException s) {
			Logger.getLogger("spry.reader")
				.warning("String index out of range " + buffer.limit() + " " + buffer.position() + " " + length);
			throw s;
		}
	}
	return string;
}

public static void writeVariableLengthString(final ByteBuffer output, final String string) {
	if (string == null) {
		// null and "" are both written as a single zero length byte, and readVariableLengthString
		// reads either back as null.
		output.put((byte) 0);
	} else {
		// The length must fit in one byte, which allows up to 255 characters.
		output.put((byte) string.length());
		if (string.length() > 0) {
			output.put(string.getBytes(FieldReader.LATIN1));
		}
	}
}

/**
 * Does nothing.
 */
public static void clearLastLengthRead() {
}

/**
 * Reads a fixed number of bytes as a BitArray
 *
 * @param buffer      - the byte buffer to read from
 * @param arrayLength - the number of bytes to read
 * @param bitLength   - the number of bits represented by the BitArray
 * @return -- the next arrayLength bytes read as a BitArray; bytes missing from
 *         the buffer are left as 0
 */
private static BitArray readBitArray(final ByteBuffer buffer, final int arrayLength, final int bitLength) {
	final byte[] bytes = new byte[arrayLength];
	int bitArrayIndex = 0;
	final int startPosition = buffer.position();
	// An underflow is logged at fine level rather than thrown. The caller gets the bytes read so
	// far, the rest are 0, and the buffer is left at its limit.
	try {
		while (bitArrayIndex < arrayLength) {
			final byte nextByte = buffer.get();
			bytes[bitArrayIndex++] = nextByte;
		}
	} catch (final BufferUnderflowException bb) {
		final Logger logger = Logger.getLogger("spry.reader.stdf");
		logger.fine(
			"Buffer underflow for array length " + arrayLength + ", bit length " + bitLength + ", start position "
			+ startPosition + " input limit " + buffer.limit());

	} catch (final Exception e) {
		e.printStackTrace();
	}
	return new BitArray(bytes, bitLength);
}

public static BitArray readVariableLengthBitArray(final ByteBuffer buffer, final int leadingLengthBytes) {
	int length = 0;
	int bitLength = 0;

	// With a one-byte prefix the prefix counts bytes. With a two-byte prefix it counts bits,
	// rounded up to whole bytes: 12 bits means 2 bytes. Any other leadingLengthBytes reads nothing
	// and gives an empty array with 0 bits.
	if (leadingLengthBytes == 1) {
		length = FieldReader.readUnsignedByte(buffer);
		bitLength = length * 8;
	} else if (leadingLengthBytes == 2) {
		bitLength = FieldReader.readUnsignedShort(buffer);
		length = bitLength / 8;
		if (bitLength % 8 > 0) {
			length++;
		}
	}
	return FieldReader.readBitArray(buffer, length, bitLength);
}

public static String readFixedLengthString(final ByteBuffer bb, final int length) {
	final byte[] strBytes = new byte[length];
	// If fewer than length bytes remain, this throws BufferUnderflowException and leaves the
	// position unchanged.
	bb.get(strBytes);

	return new String(strBytes, FieldReader.LATIN1);
}

public static void writeFixedLengthBitArray(final ByteBuffer output, final BitArray value) {
	output.put(value.getBytes());
}

/**
 * The value is padded with spaces or truncated to exactly length characters, so "AB" with length 4
 * becomes "AB  ". null is written as length spaces.
 */
public static void writeFixedLengthString(final ByteBuffer output, String value, final int length) {
	if (value == null) {
		value = "";
	}
	if (value.length() > length) {
		value = value.substring(0, length);
	} else if (value.length() < length) {
		final StringBuffer buffer = new StringBuffer(value);
		for (int spaceIndex = value.length(); spaceIndex < length; spaceIndex++) {
			buffer.append(' ');
		}
		value = buffer.toString();
	}
	final byte[] converted = value.getBytes(FieldReader.LATIN1);
	output.put(converted);
}

public static void writeUnsignedByte(final ByteBuffer bb, final int value) {
	final int trimmedVal = value & 0xFF;
	bb.put((byte) trimmedVal);
}

private static void writeBitArray(final ByteBuffer output, final byte[] value) {
	if (value == null) {
		return;
	}

	try {
		output.put(value);
	} catch (final BufferOverflowException i) {
		throw i;
	}
}

public static void writeUnsignedShort(final ByteBuffer bb, final int value) {
	final int trimmedVal = value & 0xFFFF;
	bb.putShort((short) trimmedVal);
}

public static void writeTwoByteLengthVariableLengthBitArray(final ByteBuffer output, final BitArray bitArray) {
	if (bitArray == null) {
		writeUnsignedShort(output, 0);
	} else {
		final byte[] bytes = bitArray.getBytes();
		// The prefix is the bit count, not the byte count, which matches
		// readVariableLengthBitArray with a two-byte prefix.
		writeUnsignedShort(output, bitArray.getBitLength());

		if (bytes.length > 0) {
			writeBitArray(output, bytes);
		}
	}
}

/**
 * Reads the nibble at nibbleIndex in buffer <br>
 * For an even index the low nibble of the current byte is returned without
 * advancing the buffer; for an odd index the high nibble is returned and the
 * byte is consumed
 *
 * @param buffer      - contains 1 or more bytes
 * @param nibbleIndex - index of the nibble within the nibble array
 * @return the nibble indicated by nibbleIndex
 */
public static short readNibble(final ByteBuffer buffer, final int nibbleIndex) {
	short value = 0;
	if (nibbleIndex % 2 == 0) {
		// Even indexes only peek at the byte, so the following odd index reads the high nibble of
		// the same byte. For byte 0x4A, index 0 gives 0xA and index 1 gives 0x4.
		value = (short) (0xF & buffer.get(buffer.position()));
	} else {
		// Masking before the shift keeps a set high bit from going negative.
		value = (short) (0xF0 & buffer.get());
		value = (short) (value >> 4);
	}
	return value;
}

public static byte writeNibble(final ByteBuffer output, final short value, final byte lastNibble, final int nibbleIndex) {
	byte returnByte = 0;

	// An odd index writes value as the high nibble next to lastNibble and returns 0. An even index
	// writes nothing and returns the low nibble, which the caller holds as lastNibble. For
	// example, 0xA then 0x4 writes 0x4A.
	if (nibbleIndex % 2 == 1) {
		returnByte = (byte) (value << 4);
		returnByte |= lastNibble;
		output.put(returnByte);
		returnByte = 0;
	} else {
		returnByte = (byte) value;
		returnByte &= 0xF;
	}

	return returnByte;
}

public static void finishReadingNibbleArray(final ByteBuffer buffer, final int lastIndex) {
	// Only an odd lastIndex consumes a byte. After nibbles 0, 1 and 2, the third nibble's byte was
	// only peeked, so passing 3 skips that byte.
	if (lastIndex % 2 != 0) {
		buffer.get(); // get the remaining byte
	}
}

public static void finishWritingNibbleArray(final int lastIndex, final ByteBuffer output, final byte lastNibble) {
	if (lastIndex % 2 != 0) {
		// The pending low nibble is written out with a zero high nibble.
		writeNibble(output, (short) 0, lastNibble, lastIndex);
	}
}

/**
 * Reads an array of unsigned numbers whose byte size is given by size
 *
 * @param bb    - the ByteBuffer holding the remaining length of the record to
 *              be parsed
 * @param count - the number of values to read
 * @param size  - the byte size of each value (1, 2, 4 or 8)
 * @return the values read, or null if size is not supported
 */
public static long[] readVariableSizeNumberArray(final ByteBuffer bb, final int count, final int size) {
	// A count of 0 gives an empty array and an unsupported size gives null. 8-byte values are raw
	// longs, so anything above Long.MAX_VALUE reads as negative.
	final long[] newArr = new long[count];
	if (size == 1) {
		for (int i = 0; i < count; i++) {
			newArr[i] = readUnsignedByte(bb);
		}
	} else if (size == 2) {
		for (int i = 0; i < count; i++) {
			newArr[i] = readUnsignedShort(bb);
		}
	} else if (size == 4) {
		for (int i = 0; i < count; i++) {
			newArr[i] = readUnsignedInt(bb);
		}
	} else if (size == 8) {
		for (int i = 0; i < count; i++) {
			newArr[i] = bb.getLong();
		}
	} else {
		return null;
	}
	return newArr;
}

public static void writeVariableSizeNumberArray(final ByteBuffer bb, final int count, final short size, final long[] values) {
	// An unsupported size writes nothing. values must hold at least count entries.
	switch (size) {
	case 1:
		for (int i = 0; i < count; i++) {
			writeUnsignedByte(bb, (int) values[i]);
		}
		break;
	case 2:
		for (int i = 0; i < count; i++) {
			writeUnsignedShort(bb, (int) values[i]);
		}
		break;
	case 4:
		for (int i = 0; i < count; i++) {
			writeUnsignedInt(bb, values[i]);
		}
		break;
	case 8:
		for (int i = 0; i < count; i++) {
			bb.putLong(values[i]);
		}
		break;
	default:
		break;
	}
}

public static void writeUnsignedIntArray(final ByteBuffer output, final int size, final long[] values) {
	if (values == null) {
		return;
	}
	for (int i = 0; i < size; i++) {
		writeUnsignedInt(output, values[i]);
	}
}

public static long[] readUnsignedIntArray(final ByteBuffer buffer, final int size) {
	final long[] newArr = new long[size];
	for (int i = 0; i < size; i++) {
		newArr[i] = readUnsignedInt(buffer);
	}
	return newArr;
}

public static void writeUnsignedShortArray(final ByteBuffer output, final int size, final int[] values) {
	if (values == null) {
		return;
	}
	for (int i = 0; i < size; i++) {
		writeUnsignedShort(output, values[i]);
	}
}

public static int[] readUnsignedShortArray(final ByteBuffer buffer, final int size) {
	final int[] newArr = new int[size];
	for (int i = 0; i < size; i++) {
		newArr[i] = readUnsignedShort(buffer);
	}
	return newArr;
}

public static void writeUnsignedLongArray(final ByteBuffer output, final int size, final long[] values) {
	for (int i = 0; i < size; i++) {
		output.putLong(values[i]);
	}
}

public static long[] readUnsignedLongArray(final ByteBuffer buffer, final int size) {
	final long[] newArr = new long[size];
	for (int i = 0; i < size; i++) {
		newArr[i] = buffer.getLong();
	}
	return newArr;
}

public static void writeUnsignedByteArray(final ByteBuffer output, final int size, final short[] values) {
	for (int i = 0; i < size; i++) {
		writeUnsignedByte(output, values[i]);
	}
}

public static short[] readUnsignedByteArray(final ByteBuffer buffer, final int size) {
	final short[] newArr = new short[size];
	for (int i = 0; i < size; i++) {
		newArr[i] = readUnsignedByte(buffer);
	}
	return newArr;
}

public static String[] readVariableLengthStringArray(final ByteBuffer buffer, final int size) {
	final String[] newArr = new String[size];
	for (int i = 0; i < size; i++) {
		newArr[i] = readVariableLengthString(buffer);
	}
	return newArr;
}

public static void writeVariableLengthStringArray(final ByteBuffer output, final int size, String[] values) {
	// With null values and a positive size, size zero-length strings are written, keeping the
	// stream consistent with the count.
	if (size > 0 && values == null) {
		System.err.println("Did not expect empty values with size of " + size);
		values = new String[size];
		for (int i = 0; i < size; i++) {
			writeVariableLengthString(output, "");
		}
	} else {
		for (int i = 0; i < size; i++) {
			writeVariableLengthString(output, values[i]);
		}
	}
}
}
