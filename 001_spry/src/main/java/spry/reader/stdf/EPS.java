package spry.reader.stdf;

import java.nio.ByteBuffer;

/** End Program Section record (20,20); it has no fields. */
public class EPS extends StdfRecord {
	public EPS() {
		super(20, 20);
	}

	@Override
	public void readRecord(ByteBuffer b) {
	}

	@Override
	public void writeRecord(ByteBuffer b) {
	}
}
