/*
 * Reads and writes a U4 finish time in seconds, a one-character disposition code and two Cn
 * descriptions, in that order both ways.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Master Results Record (1,20). */
public class MRR extends StdfRecord {
	/**
	 * Kept in a long because a U4 can exceed Java's int range.
	 */
	private long finish_t;
	private String disp_cod;
	private String usr_desc;
	private String exc_desc;

	public MRR() {
		super(1, 20);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		finish_t = u4(b);
		disp_cod = c1(b);
		usr_desc = cn(b);
		exc_desc = cn(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU4(b, finish_t);
		wC1(b, disp_cod);
		wCn(b, usr_desc);
		wCn(b, exc_desc);
	}

	public long getFinish_t() { return finish_t; }
	public void setFinish_t(long v) { finish_t = v; }
	public String getDisp_cod() { return disp_cod; }
	public void setDisp_cod(String v) { disp_cod = v; }
	public String getUsr_desc() { return usr_desc; }
	public void setUsr_desc(String v) { usr_desc = v; }
	public String getExc_desc() { return exc_desc; }
	public void setExc_desc(String v) { exc_desc = v; }
}
