/*
 * Holds the wafer configuration record, reading its sizes, units, flat, center and position fields
 * from the record body in STDF order and writing them back in the same order.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Wafer Configuration Record (2,30). */
public class WCR extends StdfRecord {
	private float wafr_siz;
	private float die_ht;
	private float die_wid;
	private short wf_units;
	private String wf_flat;
	private short center_x;
	private short center_y;
	private String pos_x;
	private String pos_y;

	public WCR() {
		super(2, 30);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		wafr_siz = r4(b);
		die_ht = r4(b);
		die_wid = r4(b);
		wf_units = u1(b);
		wf_flat = c1(b);
		center_x = i2(b, -32768);
		center_y = i2(b, -32768);
		pos_x = c1(b);
		pos_y = c1(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		// The floats and the two centers go straight to the ByteBuffer, so they take the buffer's
		// byte order. This order must match readRecord field for field, or a written record reads
		// back shifted.
		b.putFloat(wafr_siz);
		b.putFloat(die_ht);
		b.putFloat(die_wid);
		wU1(b, wf_units);
		wC1(b, wf_flat);
		// The centers are held as short, the same width putShort writes, so no value is cut on the
		// way out.
		b.putShort(center_x);
		b.putShort(center_y);
		wC1(b, pos_x);
		wC1(b, pos_y);
	}

	public float getWafr_siz() { return wafr_siz; }
	public void setWafr_siz(float v) { wafr_siz = v; }
	public float getDie_ht() { return die_ht; }
	public void setDie_ht(float v) { die_ht = v; }
	public float getDie_wid() { return die_wid; }
	public void setDie_wid(float v) { die_wid = v; }
	public short getWf_units() { return wf_units; }
	public void setWf_units(short v) { wf_units = v; }
	public String getWf_flat() { return wf_flat; }
	public void setWf_flat(String v) { wf_flat = v; }
	public short getCenter_x() { return center_x; }
	public void setCenter_x(short v) { center_x = v; }
	public short getCenter_y() { return center_y; }
	public void setCenter_y(short v) { center_y = v; }
	public String getPos_x() { return pos_x; }
	public void setPos_x(String v) { pos_x = v; }
	public String getPos_y() { return pos_y; }
	public void setPos_y(String v) { pos_y = v; }
}
