/*
 * Holds the wafer results record. readRecord takes head, site group, finish time, five part counts
 * and six strings from the record body, and writeRecord puts the same fields back in the same
 * order. The getters and setters expose each field with no checks, so the counts are kept exactly
 * as read and never compared with one another.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Wafer Results Record (2,20). */
public class WRR extends StdfRecord {
	private short head_num;
	private short site_grp;
	private long finish_t;
	private long part_cnt;
	private long rtst_cnt;
	private long abrt_cnt;
	private long good_cnt;
	private long func_cnt;
	private String wafer_id;
	private String fabwf_id;
	private String frame_id;
	private String mask_id;
	private String usr_desc;
	private String exc_desc;

	public WRR() {
		super(2, 20);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		head_num = u1(b);
		site_grp = u1(b);
		finish_t = u4(b);
		part_cnt = u4(b);
		rtst_cnt = u4(b);
		abrt_cnt = u4(b);
		good_cnt = u4(b);
		func_cnt = u4(b);
		// The six strings are read one after another, so each one's place in the body depends on
		// the one before it. A missing or extra read here shifts every later string.
		wafer_id = cn(b);
		fabwf_id = cn(b);
		frame_id = cn(b);
		mask_id = cn(b);
		usr_desc = cn(b);
		exc_desc = cn(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		// Any field added or moved here must be moved in readRecord too, or records written by
		// this class read back wrong.
		wU1(b, head_num);
		wU1(b, site_grp);
		wU4(b, finish_t);
		wU4(b, part_cnt);
		wU4(b, rtst_cnt);
		wU4(b, abrt_cnt);
		wU4(b, good_cnt);
		wU4(b, func_cnt);
		wCn(b, wafer_id);
		wCn(b, fabwf_id);
		wCn(b, frame_id);
		wCn(b, mask_id);
		wCn(b, usr_desc);
		wCn(b, exc_desc);
	}

	public short getHead_num() { return head_num; }
	public void setHead_num(short v) { head_num = v; }
	public short getSite_grp() { return site_grp; }
	public void setSite_grp(short v) { site_grp = v; }
	public long getFinish_t() { return finish_t; }
	public void setFinish_t(long v) { finish_t = v; }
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
	public String getWafer_id() { return wafer_id; }
	public void setWafer_id(String v) { wafer_id = v; }
	public String getFabwf_id() { return fabwf_id; }
	public void setFabwf_id(String v) { fabwf_id = v; }
	public String getFrame_id() { return frame_id; }
	public void setFrame_id(String v) { frame_id = v; }
	public String getMask_id() { return mask_id; }
	public void setMask_id(String v) { mask_id = v; }
	public String getUsr_desc() { return usr_desc; }
	public void setUsr_desc(String v) { usr_desc = v; }
	public String getExc_desc() { return exc_desc; }
	public void setExc_desc(String v) { exc_desc = v; }
}
