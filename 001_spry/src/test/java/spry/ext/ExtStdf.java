/*
 * Builds STDF record lists for tests: the constructor starts with a FAR and an MIR, and each part
 * call appends a PIR, its PTRs and a PRR. write appends an MRR to a copy and serialises it through
 * StdfBytes. Calls chain, and write leaves records as they are, so it can run again.
 */
package spry.ext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import spry.input.DataRecord;
import spry.input.StdfBytes;
import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;

/** STDF files for the site tools' tests, made with the project's record classes. */
public final class ExtStdf {
	/**
	 * Index 1 must stay the MIR, because write reads the start time from it.
	 */
	public final List<DataRecord> records = new ArrayList<>();

	public ExtStdf(String lot, String sublot, String job, long start) {
		FAR far = new FAR();
		far.setCpu_type((short) 2);
		far.setStdf_ver((short) 4);
		MIR mir = StdfBytes.mir(lot);
		mir.setSblot_id(sublot);
		mir.setJob_nam(job);
		mir.setPart_typ("DEV");
		mir.setSetup_t(start);
		mir.setStart_t(start);
		records.addAll(Arrays.asList(far, mir));
	}

	/** A part on site: its PTRs (number, name, result; limits 0..10), then its PRR. */
	public ExtStdf part(int site, int hardBin, int x, int y, String id, Object... tests) {
		PIR pir = new PIR();
		pir.setHead_num((short) 1);
		pir.setSite_num((short) site);
		records.add(pir);
		// tests is read in triples of number, name and result; an incomplete last triple throws.
		for (int i = 0; i < tests.length; i += 3) {
			PTR p = new PTR();
			p.setTest_num(((Number) tests[i]).longValue());
			p.setTest_txt((String) tests[i + 1]);
			p.setHead_num((short) 1);
			p.setSite_num((short) site);
			p.setResult(((Number) tests[i + 2]).floatValue());
			p.setOpt_flag((short) 0x0E);
			p.setLo_limit(0f);
			p.setHi_limit(10f);
			p.setUnits("V");
			records.add(p);
		}
		PRR prr = new PRR();
		prr.setHead_num((short) 1);
		prr.setSite_num((short) site);
		// Bin 1 gets flag 0 and any other bin gets 0x08; the soft bin copies the hard bin.
		prr.setPart_flg((short) (hardBin == 1 ? 0 : 0x08));
		prr.setHard_bin(hardBin);
		prr.setSoft_bin(hardBin);
		prr.setX_coord((short) x);
		prr.setY_coord((short) y);
		prr.setPart_id(id);
		records.add(prr);
		return this;
	}

	/** Bin-1 parts on site 1 with these VDD (test 10) results, ids 1, 2, ... */
	public ExtStdf vdd(double... results) {
		// Part i sits at (i, 0) and also gets test 11 IDD, with result 1 for even i and 4 for odd
		// i.
		for (int i = 0; i < results.length; i++)
			part(1, 1, i, 0, Integer.toString(i + 1), 10, "VDD", results[i], 11, "IDD", i % 2 == 0 ? 1 : 4);
		return this;
	}

	public File write(File f) throws Exception {
		List<DataRecord> all = new ArrayList<>(records);
		MRR mrr = new MRR();
		// The finish time is the MIR start plus 60.
		mrr.setFinish_t(((MIR) records.get(1)).getStart_t() + 60);
		all.add(mrr);
		Files.write(f.toPath(), StdfBytes.of(all));
		return f;
	}
}
