/*
 * Reads and writes the version update record: a count, then that many update names, with getters
 * and setters for both.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Version Update Record (0,30), STDF V4-2007. */
public class VUR extends StdfRecord {
	private short upd_cnt;
	private String[] upd_nam;

	public VUR() {
		super(0, 30);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		// upd_cnt must be read first because it is passed to cns as the number of names to read,
		// and to wCns on writing.
		upd_cnt = u1(b);
		upd_nam = cns(b, upd_cnt);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU1(b, upd_cnt);
		wCns(b, upd_cnt, upd_nam);
	}

	public short getUpd_cnt() { return upd_cnt; }
	public void setUpd_cnt(short v) { upd_cnt = v; }
	public String[] getUpd_nam() { return upd_nam; }
	public String getUpd_nam(int i) { return upd_nam[i]; }
	public void setUpd_nam(String[] v) { upd_nam = v; }
}
