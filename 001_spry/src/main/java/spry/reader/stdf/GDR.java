package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.Arrays;

import spry.model.util.BitArray;

/**
 * Generic Data Record (50,10): FLD_CNT fields, each a V1 type code and its value. The codes are
 * 0 pad (no value), 1 U1, 2 U2, 3 U4, 4 I1, 5 I2, 6 I4, 7 R4, 8 R8, 10 Cn, 11 Bn, 12 Dn, 13 N1.
 * A Cn value is never null (an empty string reads as ""); a pad's value is null.
 */
public class GDR extends StdfRecord {
	private int fld_cnt;
	private short[] types = new short[0];
	private Object[] gen_data = new Object[0];

	public GDR() {
		super(50, 10);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		fld_cnt = u2(b);
		types = new short[fld_cnt];
		gen_data = new Object[fld_cnt];
		for (int i = 0; i < fld_cnt && b.hasRemaining(); i++) {
			types[i] = u1(b);
			gen_data[i] = readValue(b, types[i]);
		}
	}

	private static Object readValue(ByteBuffer b, short type) {
		switch (type) {
		case 1:
			return FieldReader.readUnsignedByte(b);
		case 2:
			return FieldReader.readUnsignedShort(b);
		case 3:
			return FieldReader.readUnsignedInt(b);
		case 4:
			return b.get();
		case 5:
			return b.getShort();
		case 6:
			return b.getInt();
		case 7:
			return b.getFloat();
		case 8:
			return b.getDouble();
		case 10:
			String s = FieldReader.readVariableLengthString(b);
			return s == null ? "" : s;
		case 11:
			return FieldReader.readVariableLengthBitArray(b, 1);
		case 12:
			return FieldReader.readVariableLengthBitArray(b, 2);
		case 13:
			return b.get();
		default:
			return null;
		}
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU2(b, fld_cnt);
		for (int i = 0; i < fld_cnt; i++) {
			wU1(b, types[i]);
			Object v = gen_data[i];
			switch (types[i]) {
			case 1:
				wU1(b, ((Number) v).intValue());
				break;
			case 2:
				wU2(b, ((Number) v).intValue());
				break;
			case 3:
				wU4(b, ((Number) v).longValue());
				break;
			case 4:
			case 13:
				b.put(((Number) v).byteValue());
				break;
			case 5:
				b.putShort(((Number) v).shortValue());
				break;
			case 6:
				b.putInt(((Number) v).intValue());
				break;
			case 7:
				b.putFloat(((Number) v).floatValue());
				break;
			case 8:
				b.putDouble(((Number) v).doubleValue());
				break;
			case 10:
				wCn(b, (String) v);
				break;
			case 11:
				wBn(b, (BitArray) v);
				break;
			case 12:
				wDn(b, (BitArray) v);
				break;
			default:
				break;
			}
		}
	}

	public int getFld_cnt() { return fld_cnt; }
	public Object getGen_data(int i) { return gen_data[i]; }
	public short getValueType(int i) { return types[i]; }

	/** Appends a field of the given V1 type code. */
	public void addField(int type, Object value) {
		types = Arrays.copyOf(types, fld_cnt + 1);
		gen_data = Arrays.copyOf(gen_data, fld_cnt + 1);
		types[fld_cnt] = (short) type;
		gen_data[fld_cnt++] = value;
	}
}
