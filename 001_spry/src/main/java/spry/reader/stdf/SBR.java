package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.bin.BinSummary;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;

/** Software Bin Record (1,50). SBIN_CNT is the summary's part count; head and site 255 hold the totals. */
public class SBR extends BinSummary<SoftBin, TesterHeadSite> implements DataRecord {
	private static final long serialVersionUID = 1L;

	private short head_num;
	private short site_num;
	private int sbin_num;
	private String sbin_pf;
	private String sbin_nam;
	private transient DataFile sourceFile;
	private int recordNumber;

	@Override
	public void readRecord(ByteBuffer b) {
		head_num = StdfRecord.u1(b);
		site_num = StdfRecord.u1(b);
		sbin_num = StdfRecord.u2(b);
		setTotalPartsInBin(StdfRecord.u4(b));
		sbin_pf = StdfRecord.c1(b);
		sbin_nam = StdfRecord.cn(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		StdfRecord.wU1(b, head_num);
		StdfRecord.wU1(b, site_num);
		StdfRecord.wU2(b, sbin_num);
		StdfRecord.wU4(b, getTotalPartsInBin());
		StdfRecord.wC1(b, sbin_pf);
		StdfRecord.wCn(b, sbin_nam);
	}

	@Override
	public short getRecordType() { return 1; }
	@Override
	public short getRecordSubType() { return 50; }
	@Override
	public DataFile getSourceFile() { return sourceFile; }
	@Override
	public void setSourceFile(DataFile file) { sourceFile = file; }
	@Override
	public int getRecordNumber() { return recordNumber; }
	@Override
	public void setRecordNumber(int number) { recordNumber = number; }

	public short getHead_num() { return head_num; }
	public void setHead_num(short v) { head_num = v; }
	public short getSite_num() { return site_num; }
	public void setSite_num(short v) { site_num = v; }
	public int getSbin_num() { return sbin_num; }
	public void setSbin_num(int v) { sbin_num = v; }
	public long getSbin_cnt() { return getTotalPartsInBin(); }
	public void setSbin_cnt(long v) { setTotalPartsInBin(v); }
	public String getSbin_pf() { return sbin_pf; }
	public void setSbin_pf(String v) { sbin_pf = v; }
	public String getSbin_nam() { return sbin_nam; }
	public void setSbin_nam(String v) { sbin_nam = v; }
}
