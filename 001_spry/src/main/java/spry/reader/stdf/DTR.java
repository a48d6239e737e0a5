/*
 * Holds one Cn text field, read by readRecord and written back by writeRecord in the same
 * one-field layout.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Datalog Text Record (50,30). */
public class DTR extends StdfRecord {
	private String text_dat;

	public DTR() {
		super(50, 30);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		text_dat = cn(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wCn(b, text_dat);
	}

	public String getText_dat() { return text_dat; }
	public void setText_dat(String v) { text_dat = v; }
}
