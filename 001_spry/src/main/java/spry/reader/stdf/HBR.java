package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.bin.BinSummary;
import spry.model.bin.HardBin;
import spry.model.equipment.TesterHeadSite;

/** Hardware Bin Record (1,40). HBIN_CNT is the summary's part count; head and site 255 hold the totals. */
public class HBR extends BinSummary<HardBin, TesterHeadSite> implements DataRecord {
	private static final long serialVersionUID = 1L;

	private short head_num;
	private short site_num;
	private int hbin_num;
	private String hbin_pf;
	private String hbin_nam;
	private transient DataFile sourceFile;
	private int recordNumber;

	@Override
	public void readRecord(ByteBuffer b) {
		head_num = StdfRecord.u1(b);
		site_num = StdfRecord.u1(b);
		hbin_num = StdfRecord.u2(b);
		setTotalPartsInBin(StdfRecord.u4(b));
		hbin_pf = StdfRecord.c1(b);
		hbin_nam = StdfRecord.cn(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		StdfRecord.wU1(b, head_num);
		StdfRecord.wU1(b, site_num);
		StdfRecord.wU2(b, hbin_num);
		StdfRecord.wU4(b, getTotalPartsInBin());
		StdfRecord.wC1(b, hbin_pf);
		StdfRecord.wCn(b, hbin_nam);
	}

	@Override
	public short getRecordType() { return 1; }
	@Override
	public short getRecordSubType() { return 40; }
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
	public int getHbin_num() { return hbin_num; }
	public void setHbin_num(int v) { hbin_num = v; }
	public long getHbin_cnt() { return getTotalPartsInBin(); }
	public void setHbin_cnt(long v) { setTotalPartsInBin(v); }
	public String getHbin_pf() { return hbin_pf; }
	public void setHbin_pf(String v) { hbin_pf = v; }
	public String getHbin_nam() { return hbin_nam; }
	public void setHbin_nam(String v) { hbin_nam = v; }
}
