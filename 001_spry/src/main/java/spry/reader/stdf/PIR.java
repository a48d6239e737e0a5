/*
 * Reads and writes only the head and site bytes; the other two fields link this record to other
 * objects.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.model.equipment.TesterHeadSite;

/** Part Information Record (5,10): a part starts on this head and site. */
public class PIR extends StdfRecord {
	private short head_num;
	private short site_num;
	/**
	 * headSite and matchedPrr are set only by callers, never by readRecord, and are not written
	 * out; PRR keeps its own link back through setMatchedPIR.
	 */
	private TesterHeadSite headSite;
	private PRR matchedPrr;

	public PIR() {
		super(5, 10);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		head_num = u1(b);
		site_num = u1(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU1(b, head_num);
		wU1(b, site_num);
	}

	public short getHead_num() { return head_num; }
	public void setHead_num(short v) { head_num = v; }
	public short getSite_num() { return site_num; }
	public void setSite_num(short v) { site_num = v; }

	public TesterHeadSite getHeadSite() { return headSite; }
	public void setHeadSite(TesterHeadSite v) { headSite = v; }
	public PRR getMatchedPrr() { return matchedPrr; }
	public void setMatchedPrr(PRR v) { matchedPrr = v; }
}
