/*
 * Holds the wafer information record, reading head, site group, start time and wafer id in STDF
 * order and writing them back in the same order.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Wafer Information Record (2,10). */
public class WIR extends StdfRecord {
	private short head_num;
	private short site_grp;
	private long start_t;
	private String wafer_id;

	public WIR() {
		super(2, 10);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		head_num = u1(b);
		site_grp = u1(b);
		start_t = u4(b);
		wafer_id = cn(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		// The write order must match readRecord field for field, or a written record reads back
		// with its fields shifted.
		wU1(b, head_num);
		wU1(b, site_grp);
		wU4(b, start_t);
		wCn(b, wafer_id);
	}

	public short getHead_num() { return head_num; }
	public void setHead_num(short v) { head_num = v; }
	public short getSite_grp() { return site_grp; }
	public void setSite_grp(short v) { site_grp = v; }
	public long getStart_t() { return start_t; }
	public void setStart_t(long v) { start_t = v; }
	public String getWafer_id() { return wafer_id; }
	public void setWafer_id(String v) { wafer_id = v; }
}
