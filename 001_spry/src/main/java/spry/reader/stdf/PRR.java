package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.part.AbstractPartInsertion;
import spry.model.util.BitArray;
import spry.util.NewOptionsManager;

/**
 * Part Results Record (5,20), and the part insertion it stands for. PART_FLG bit 0 marks a retest
 * by part id, bit 1 a retest by X/Y, bit 2 abnormal end of testing, bit 3 a failed part, bit 4 a
 * pass/fail flag that is not valid; the options that force superseding count as the retest bits.
 * X_COORD/Y_COORD of -32768 mean no coordinate; the part's X/Y location starts from them but may be
 * set apart (from a DTR or an X/Y test) without changing them.
 */
public class PRR extends AbstractPartInsertion implements DataRecord {
	private short head_num;
	private short site_num;
	private short part_flg;
	private int num_test;
	private int hard_bin;
	private int soft_bin = 65535;
	private short x_coord = NO_COORDINATE;
	private short y_coord = NO_COORDINATE;
	private String part_id;
	private String part_txt;
	private BitArray part_fix;
	private PIR matchedPIR;
	private DataFile sourceFile;
	private int recordNumber;

	@Override
	public void readRecord(ByteBuffer b) {
		head_num = StdfRecord.u1(b);
		site_num = StdfRecord.u1(b);
		setPart_flg(StdfRecord.u1(b));
		num_test = StdfRecord.u2(b);
		hard_bin = StdfRecord.u2(b);
		soft_bin = b.remaining() >= 2 ? StdfRecord.u2(b) : 65535;
		setX_coord(StdfRecord.i2(b, NO_COORDINATE));
		setY_coord(StdfRecord.i2(b, NO_COORDINATE));
		testTime = StdfRecord.u4(b);
		part_id = StdfRecord.cn(b);
		part_txt = StdfRecord.cn(b);
		part_fix = StdfRecord.bn(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		StdfRecord.wU1(b, head_num);
		StdfRecord.wU1(b, site_num);
		StdfRecord.wU1(b, part_flg);
		StdfRecord.wU2(b, num_test);
		StdfRecord.wU2(b, hard_bin);
		StdfRecord.wU2(b, soft_bin);
		b.putShort(x_coord);
		b.putShort(y_coord);
		StdfRecord.wU4(b, testTime);
		StdfRecord.wCn(b, part_id);
		StdfRecord.wCn(b, part_txt);
		StdfRecord.wBn(b, part_fix);
	}

	@Override
	public short getRecordType() { return 5; }
	@Override
	public short getRecordSubType() { return 20; }
	@Override
	public DataFile getSourceFile() { return sourceFile; }
	@Override
	public void setSourceFile(DataFile file) { sourceFile = file; }
	@Override
	public int getRecordNumber() { return recordNumber; }
	@Override
	public void setRecordNumber(int number) { recordNumber = number; }

	@Override
	public short getHead_num() { return head_num; }

	@Override
	public void setHead_num(short v) {
		head_num = v;
		if (headSite != null) {
			super.setHead_num(v);
		}
	}

	@Override
	public short getSite_num() { return site_num; }

	@Override
	public void setSite_num(short v) {
		site_num = v;
		if (headSite != null) {
			super.setSite_num(v);
		}
	}

	public short getPart_flg() { return part_flg; }

	public void setPart_flg(short v) {
		part_flg = v;
		retestedPart = (v & 0x03) != 0;
		partTestingAborted = (v & 0x04) != 0;
		partFailed = (v & 0x08) != 0;
		partFailedInvalid = (v & 0x10) != 0;
	}

	private void setFlag(int bit, boolean on) {
		setPart_flg((short) (on ? part_flg | bit : part_flg & ~bit));
	}

	@Override
	public void setPartFailed(boolean failed) { setFlag(0x08, failed); }
	@Override
	public void setPartFailedInvalid(boolean invalid) { setFlag(0x10, invalid); }
	@Override
	public void setPartTestingAborted(boolean aborted) { setFlag(0x04, aborted); }

	/** PART_FLG bit 0, or any part with an id while "Force Superseding of Duplicate Partids" is on. */
	public boolean isRetestedPartByPartid() {
		return (part_flg & 0x01) != 0
				|| getId() != null && NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.FORCE_SUPERSEDE_DUPLICATE_PARTID);
	}

	/** PART_FLG bit 1, or any part with X/Y while "Force Superseding of Duplicate X/Y Parts" is on. */
	public boolean isRetestedPartByXY() {
		return (part_flg & 0x02) != 0
				|| hasValidXY() && NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.FORCE_SUPERSEDE_DUPLICATE_XY);
	}

	@Override
	public boolean isRetestedPart() {
		return isRetestedPartByPartid() || isRetestedPartByXY();
	}

	public int getNum_test() { return num_test; }
	public void setNum_test(int v) { num_test = v; }
	public int getHard_bin() { return hard_bin; }
	public void setHard_bin(int v) { hard_bin = v; }
	public int getSoft_bin() { return soft_bin; }
	public void setSoft_bin(int v) { soft_bin = v; }
	public short getX_coord() { return x_coord; }

	public void setX_coord(short v) {
		x_coord = v;
		xLocation = v;
		validXY = x_coord != NO_COORDINATE && y_coord != NO_COORDINATE;
	}

	public short getY_coord() { return y_coord; }

	public void setY_coord(short v) {
		y_coord = v;
		yLocation = v;
		validXY = x_coord != NO_COORDINATE && y_coord != NO_COORDINATE;
	}

	public long getTest_t() { return testTime; }
	public void setTest_t(long v) { testTime = v; }
	public String getPart_id() { return part_id; }
	public void setPart_id(String v) { part_id = v; }
	public String getPart_txt() { return part_txt; }
	public void setPart_txt(String v) { part_txt = v; }

	/** PART_TXT is the part's text. */
	@Override
	public String getComment() { return part_txt; }

	public BitArray getPart_fix() { return part_fix; }
	public void setPart_fix(BitArray v) { part_fix = v; }
	public PIR getMatchedPIR() { return matchedPIR; }
	public void setMatchedPIR(PIR v) { matchedPIR = v; }

	/** The part's id, or PART_ID until one is given. */
	@Override
	public String getId() {
		return id != null ? id : part_id;
	}

	/** With replaceRecordId the record's PART_ID takes the new id too. */
	@Override
	public void reassignId(String newId, boolean replaceRecordId) {
		super.reassignId(newId, replaceRecordId);
		if (replaceRecordId) {
			part_id = newId;
		}
	}
}
