/*
 * Reads and writes a Retest Data Record, which is NUM_BINS followed by that many U*2 bin numbers,
 * in the same order in both directions.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Retest Data Record (1,70): the hardware bins being retested. */
public class RDR extends StdfRecord {
	private int num_bins;
	private int[] rtst_bin;

	public RDR() {
		super(1, 70);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		num_bins = u2(b);
		rtst_bin = u2s(b, num_bins);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU2(b, num_bins);
		// The count written is num_bins, so after a new rtst_bin array is set, num_bins must be
		// set to its length.
		wU2s(b, num_bins, rtst_bin);
	}

	public int getNum_bins() { return num_bins; }
	public void setNum_bins(int v) { num_bins = v; }
	public int[] getRtst_bin() { return rtst_bin; }
	public int getRtst_bin(int i) { return rtst_bin[i]; }
	public void setRtst_bin(int[] v) { rtst_bin = v; }
}
