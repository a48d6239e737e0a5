package spry.model.util;

import java.io.Serializable;

/**
 * A fixed number of bits held in bytes; bit 0 is the lowest bit of the first byte.
 */
public class BitArray implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte[] bytes;
	private final int bitLength;

	public BitArray(byte[] bytes, int bitLength) {
		this.bytes = bytes;
		this.bitLength = bitLength;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getBitLength() {
		return bitLength;
	}

	public boolean get(int bit) {
		return bit < bitLength && (bytes[bit / 8] & (1 << (bit % 8))) != 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bitLength; i++) {
			sb.append(get(i) ? '1' : '0');
		}
		return sb.toString();
	}
}
