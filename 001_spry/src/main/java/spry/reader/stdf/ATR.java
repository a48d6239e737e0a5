/*
 * Holds an audit trail record and moves its two fields between the object and a byte buffer: the
 * modification time as a U4, then the command line as a Cn.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Audit Trail Record (0,20). */
public class ATR extends StdfRecord {
	private long mod_tim;
	private String cmd_line;

	public ATR() {
		super(0, 20);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		mod_tim = u4(b);
		cmd_line = cn(b);
	}

	/**
	 * Must keep readRecord's field order; writing them the other way round would make every record
	 * read back wrong.
	 */
	@Override
	public void writeRecord(ByteBuffer b) {
		wU4(b, mod_tim);
		wCn(b, cmd_line);
	}

	public long getMod_tim() { return mod_tim; }
	public void setMod_tim(long v) { mod_tim = v; }
	public String getCmd_line() { return cmd_line; }
	public void setCmd_line(String v) { cmd_line = v; }
}
