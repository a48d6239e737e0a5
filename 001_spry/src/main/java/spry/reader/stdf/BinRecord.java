/*
 * Makes a bin summary that is also an STDF record, so HBR and SBR data read from a file can be
 * used wherever a BinSummary is expected. The part count has no field of its own: readRecord
 * stores it through setTotalPartsInBin, and writeRecord takes it back from getTotalPartsInBin.
 * Subclasses pass their subtype to the constructor, and the record type is always 1.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.equipment.TesterHeadSite;

/**
 * The fields HBR and SBR share: head, site, bin number, count (the summary's part count), pass/fail
 * and name. Head and site 255 hold the totals.
 */
public abstract class BinRecord<B extends Bin<B>> extends BinSummary<B, TesterHeadSite> implements DataRecord {
	private static final long serialVersionUID = 1L;

	private final short subType;
	short head_num;
	short site_num;
	int bin_num;
	String bin_pf;
	String bin_nam;
	/**
	 * Transient, so serialization leaves out the file the record came from; a deserialized record
	 * holds null here until setSourceFile is called.
	 */
	private transient DataFile sourceFile;
	private int recordNumber;

	BinRecord(short subType) {
		this.subType = subType;
	}

	@Override
	public void readRecord(ByteBuffer b) {
		head_num = StdfRecord.u1(b);
		site_num = StdfRecord.u1(b);
		bin_num = StdfRecord.u2(b);
		setTotalPartsInBin(StdfRecord.u4(b));
		bin_pf = StdfRecord.c1(b);
		bin_nam = StdfRecord.cn(b);
	}

	/**
	 * Writes the fields in the order readRecord reads them.
	 */
	@Override
	public void writeRecord(ByteBuffer b) {
		StdfRecord.wU1(b, head_num);
		StdfRecord.wU1(b, site_num);
		StdfRecord.wU2(b, bin_num);
		StdfRecord.wU4(b, getTotalPartsInBin());
		StdfRecord.wC1(b, bin_pf);
		StdfRecord.wCn(b, bin_nam);
	}

	@Override
	public short getRecordType() { return 1; }
	@Override
	public short getRecordSubType() { return subType; }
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
}
