package spry.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import spry.reader.stdf.FAR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfReader;

class RecordSaverTest {
	private static final DataFile DF = new DataFile(new File("lot.stdf"));

	private static PTR ptr(long number) {
		PTR p = new PTR();
		p.setTest_num(number);
		return p;
	}

	private static PRR prr(boolean failed) {
		PRR p = new PRR();
		p.setPart_flg((short) (failed ? 8 : 0));
		return p;
	}

	/** Reads the records through the replace filters and the saver, as StdfFixer joins them. */
	private static List<String> save(List<DataRecord> records, RecordSaver saver, ByteArrayOutputStream out,
			ReplaceFilter... filters) throws Exception {
		StdfReader reader = new StdfReader();
		for (ReplaceFilter f : filters) reader.addRecordUser(f);
		reader.addRecordUser(saver);
		reader.readFile(new ByteArrayInputStream(StdfBytes.of(records)), DF);
		return StdfBytes.read(new ByteArrayInputStream(out.toByteArray()), DF);
	}

	@Test
	void writesRecordsWithReplaceAndFilter() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RecordSaver saver = new RecordSaver(out);
		saver.addFilter(r -> !(r instanceof PTR) || ((PTR) r).getTest_num() != 2);
		List<DataRecord> in = List.of(new FAR(), StdfBytes.mir("OLD"), new PIR(), ptr(1), ptr(2), prr(false), new MRR());
		assertEquals(List.of("FAR", "MIR:NEW", "PIR", "PTR:1", "PRR:7", "MRR"),
				save(in, saver, out, new ReplaceFilter("MIR", "lot_id", "NEW"), new ReplaceFilter("PRR", "soft_bin", "7")));
	}

	@Test
	void insertsMissingWaferAndMrr() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RecordSaver saver = new RecordSaver(out);
		saver.setInsertWir(true);
		saver.setInsertWrr(true);
		saver.setInsertMrr(true);
		List<DataRecord> in = List.of(new FAR(), StdfBytes.mir("L"), new PIR(), prr(false), new PIR(), prr(true));
		assertEquals(List.of("FAR", "MIR:L", "WIR", "PIR", "PRR:65535", "PIR", "PRR:65535", "WRR:2/1", "MRR"), save(in, saver, out));
	}
}
