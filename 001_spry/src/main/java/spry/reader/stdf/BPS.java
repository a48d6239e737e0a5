/*
 * Holds a begin program section record, whose one field, the sequence name, is read from and
 * written to the buffer as a Cn string.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Begin Program Section record (20,10). */
public class BPS extends StdfRecord {
	private String seq_name;

	public BPS() {
		super(20, 10);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		seq_name = cn(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wCn(b, seq_name);
	}

	public String getSeq_name() { return seq_name; }
	public void setSeq_name(String v) { seq_name = v; }
}
