package spry.input;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import spry.reader.stdf.MIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.WRR;

/** Makes STDF bytes from records and reads them back as short descriptions. */
public final class StdfBytes {
	/** Gives the test class a home folder of its own, for the settings and database kept there. */
	public static void useTempHome() {
		try {
			System.setProperty("user.home", Files.createTempDirectory("spry-home").toString());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] of(List<? extends DataRecord> records) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (DataRecord r : records) StdfRecordTypes.writeRecord(out, r, ByteOrder.LITTLE_ENDIAN);
		return out.toByteArray();
	}

	public static MIR mir(String lot) {
		MIR mir = new MIR();
		mir.setLot_id(lot);
		return mir;
	}

	/** Each record as its type, with the lot of a MIR, the number of a PTR and so on. */
	public static List<String> read(InputStream is, DataFile df) throws Exception {
		List<String> seen = new ArrayList<>();
		StdfReader reader = new StdfReader();
		reader.addRecordUser(new RecordUser() {
			public void processRecord(DataRecord r, long offset) {
				String s = r.getClass().getSimpleName();
				if (r instanceof MIR) s += ":" + ((MIR) r).getLot_id();
				if (r instanceof PTR) s += ":" + ((PTR) r).getTest_num();
				if (r instanceof PRR) s += ":" + ((PRR) r).getSoft_bin();
				if (r instanceof WRR) s += ":" + ((WRR) r).getPart_cnt() + "/" + ((WRR) r).getGood_cnt();
				seen.add(s);
			}

			public void finish() {
			}
		});
		reader.readFile(is, df);
		return seen;
	}
}
