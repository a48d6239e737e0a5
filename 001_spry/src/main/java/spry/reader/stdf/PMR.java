/*
 * Maps a pin map record onto a Pin, filling the inherited index and three names and keeping
 * channel type, head and site in its own fields. Because it extends Pin rather than StdfRecord, it
 * calls StdfRecord's static read and write helpers. The DataRecord methods report type 1 and
 * subtype 60 as constants and carry the source file and record number.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.Pin;

/** Pin Map Record (1,60). PMR_INDX and the channel, physical and logical names are the Pin's. */
public class PMR extends Pin implements DataRecord {
	private static final long serialVersionUID = 1L;

	private int chan_typ;
	private short head_num;
	private short site_num;
	/**
	 * Transient, so a serialized pin drops its source file but keeps recordNumber and the other
	 * fields.
	 */
	private transient DataFile sourceFile;
	private int recordNumber;

	@Override
	public void readRecord(ByteBuffer b) {
		// Field order is index, channel type, three Cn names, head, then site; writeRecord follows
		// the same order.
		index = StdfRecord.u2(b);
		chan_typ = StdfRecord.u2(b);
		channelName = StdfRecord.cn(b);
		physicalName = StdfRecord.cn(b);
		logicalName = StdfRecord.cn(b);
		head_num = StdfRecord.u1(b);
		site_num = StdfRecord.u1(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		StdfRecord.wU2(b, index);
		StdfRecord.wU2(b, chan_typ);
		StdfRecord.wCn(b, channelName);
		StdfRecord.wCn(b, physicalName);
		StdfRecord.wCn(b, logicalName);
		StdfRecord.wU1(b, head_num);
		StdfRecord.wU1(b, site_num);
	}

	@Override
	public short getRecordType() { return 1; }
	@Override
	public short getRecordSubType() { return 60; }
	@Override
	public DataFile getSourceFile() { return sourceFile; }
	@Override
	public void setSourceFile(DataFile file) { sourceFile = file; }
	@Override
	public int getRecordNumber() { return recordNumber; }
	@Override
	public void setRecordNumber(int number) { recordNumber = number; }

	/**
	 * The PMR_INDX and name accessors read and write the Pin fields themselves, so setting one
	 * changes what Pin sees.
	 */
	public int getPmr_indx() { return index; }
	public void setPmr_indx(int v) { index = v; }
	public int getChan_typ() { return chan_typ; }
	public void setChan_typ(int v) { chan_typ = v; }
	public String getChan_nam() { return channelName; }
	public void setChan_nam(String v) { channelName = v; }
	public String getPhy_nam() { return physicalName; }
	public void setPhy_nam(String v) { physicalName = v; }
	public String getLog_nam() { return logicalName; }
	public void setLog_nam(String v) { logicalName = v; }
	public short getHead_num() { return head_num; }
	public void setHead_num(short v) { head_num = v; }
	public short getSite_num() { return site_num; }
	public void setSite_num(short v) { site_num = v; }
}
