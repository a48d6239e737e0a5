/*
 * Reads and writes a head, a site and five U4 part counts in one fixed order; readRecord and
 * writeRecord must list them the same way.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Part Count Record (1,30). Head and site 255 hold the totals. */
public class PCR extends StdfRecord {
	private short head_num;
	private short site_num;
	/**
	 * The counts are U4 and are held in long to cover the unsigned range.
	 */
	private long part_cnt;
	private long rtst_cnt;
	private long abrt_cnt;
	private long good_cnt;
	private long func_cnt;
	/**
	 * Not part of the record's bytes, since neither readRecord nor writeRecord touches it; it
	 * stays null until a caller sets it through setLotInsertion.
	 */
	private StdfLotInsertion lotInsertion;

	public PCR() {
		super(1, 30);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		head_num = u1(b);
		site_num = u1(b);
		part_cnt = u4(b);
		rtst_cnt = u4(b);
		abrt_cnt = u4(b);
		good_cnt = u4(b);
		func_cnt = u4(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU1(b, head_num);
		wU1(b, site_num);
		wU4(b, part_cnt);
		wU4(b, rtst_cnt);
		wU4(b, abrt_cnt);
		wU4(b, good_cnt);
		wU4(b, func_cnt);
	}

	public short getHead_num() { return head_num; }
	public void setHead_num(short v) { head_num = v; }
	public short getSite_num() { return site_num; }
	public void setSite_num(short v) { site_num = v; }
	public long getPart_cnt() { return part_cnt; }
	public void setPart_cnt(long v) { part_cnt = v; }
	public long getRtst_cnt() { return rtst_cnt; }
	public void setRtst_cnt(long v) { rtst_cnt = v; }
	public long getAbrt_cnt() { return abrt_cnt; }
	public void setAbrt_cnt(long v) { abrt_cnt = v; }
	public long getGood_cnt() { return good_cnt; }
	public void setGood_cnt(long v) { good_cnt = v; }
	public long getFunc_cnt() { return func_cnt; }
	public void setFunc_cnt(long v) { func_cnt = v; }

	public StdfLotInsertion getLotInsertion() { return lotInsertion; }
	public void setLotInsertion(StdfLotInsertion v) { lotInsertion = v; }
}
