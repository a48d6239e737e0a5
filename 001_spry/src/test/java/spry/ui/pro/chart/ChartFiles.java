/*
 * Builds a small STDF file of wafer-sort results for the chart tests and can load it into a
 * DataStore. write collects every record in file order: FAR, MIR and WCR, then for each wafer a
 * WIR, the records of each die and each retest, and a WRR, and last an MRR. part adds a PIR, two
 * PTRs, an FTR and a PRR for one tested die, and ptr fills one parametric record. load is write
 * followed by the DataStoreFactory loader.
 */
package spry.ui.pro.chart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import spry.input.DataRecord;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.reader.stdf.FAR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.WCR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;

/**
 * STDF files for the chart tests: wafers of n x n dies, die i (row by row) on site 1 + i % sites.
 * VDD = 1 + 0.15 site + 0.1 x + 0.02 y + 0.03 wafer (limits 1..1.5 V, a fail is bin 2), IDD =
 * 2 + 0.9 x y (limits 0..5 mA, bin 3), FUNC passes; good dies are bin 1. The last `retests` dies
 * of each wafer are tested again on the next site, with VDD 0.01 higher.
 */
public final class ChartFiles {
	public static File write(Path dir, int wafers, int n, int sites, int retests) throws Exception {
		List<DataRecord> r = new ArrayList<>();
		FAR far = new FAR();
		far.setCpu_type((short) 2);
		far.setStdf_ver((short) 4);
		MIR mir = new MIR();
		mir.setLot_id("LOT1");
		mir.setSblot_id("S1");
		mir.setJob_nam("PROG");
		mir.setNode_nam("T1");
		mir.setMode_cod("P");
		mir.setStart_t(1700000000L);
		mir.setSetup_t(1700000000L);
		WCR wcr = new WCR();
		wcr.setWf_flat("D");
		r.add(far);
		r.add(mir);
		r.add(wcr);
		for (int w = 1; w <= wafers; w++) {
			WIR wir = new WIR();
			wir.setHead_num((short) 1);
			wir.setStart_t(1700000000L + w);
			wir.setWafer_id("W" + w);
			r.add(wir);
			// Runs n*n first tests, then `retests` more; with n = 3 and retests = 1, i runs from 0
			// to 9 and only i = 9 is a retest.
			for (int i = 0; i < n * n + retests; i++) {
				// A retest maps back onto the last dies, n*n - retests + (i - n*n); for n = 3 and
				// retests = 1, i = 9 gives die 8 (x 2, y 2).
				int die = i < n * n ? i : n * n - retests + i - n * n;
				// The extra 1 moves a retest to the next site: with 2 sites, die 8 is first tested
				// on 1 + 8 % 2 = 1, then on 1 + 9 % 2 = 2.
				int site = 1 + (die + (i < n * n ? 0 : 1)) % sites;
				// The part ID is die + 1, so a retest carries the same ID as its first test.
				part(r, die % n, die / n, site, w, i < n * n ? 0 : 0.01f, String.valueOf(die + 1));
			}
			WRR wrr = new WRR();
			wrr.setHead_num((short) 1);
			wrr.setFinish_t(1700000100L + w);
			wrr.setWafer_id("W" + w);
			r.add(wrr);
		}
		MRR mrr = new MRR();
		mrr.setFinish_t(1700009999L);
		r.add(mrr);
		// The nanoTime suffix keeps file names apart when one directory receives several files.
		File f = dir.resolve("chart" + System.nanoTime() + ".stdf").toFile();
		try (OutputStream out = new FileOutputStream(f)) {
			for (DataRecord d : r)
				StdfRecordTypes.writeRecord(out, d, ByteOrder.LITTLE_ENDIAN);
		}
		return f;
	}

	public static DataStore load(Path dir, int wafers, int n, int sites, int retests) throws Exception {
		return DataStoreFactory.getInstance().loadDataFile(write(dir, wafers, n, sites, retests));
	}

	private static void part(List<DataRecord> r, int x, int y, int site, int wafer, float shift, String id) {
		PIR pir = new PIR();
		pir.setHead_num((short) 1);
		pir.setSite_num((short) site);
		r.add(pir);
		// Die 8 of wafer 1 on site 1: VDD = 1 + 0.15 + 0.2 + 0.04 + 0.03 = 1.42, IDD = 2 + 0.9 * 2
		// * 2 = 5.6; its retest on site 2 gets VDD 1.58.
		float vdd = 1 + 0.15f * site + 0.1f * x + 0.02f * y + 0.03f * wafer + shift, idd = 2 + 0.9f * x * y;
		r.add(ptr(100, "VDD", site, vdd, 1, 1.5f, "V"));
		r.add(ptr(101, "IDD", site, idd, 0, 5, "mA"));
		FTR ftr = new FTR();
		ftr.setTest_num(200);
		ftr.setHead_num((short) 1);
		ftr.setSite_num((short) site);
		ftr.setTest_txt("FUNC");
		ftr.setTest_flg((short) 0);
		r.add(ftr);
		// VDD is checked first, so a die over both upper limits gets bin 2: the retest of die 8
		// (1.58 V, 5.6 mA) is bin 2, while its first test (1.42 V) is bin 3.
		int bin = vdd > 1.5f ? 2 : idd > 5 ? 3 : 1;
		PRR prr = new PRR();
		prr.setHead_num((short) 1);
		prr.setSite_num((short) site);
		// 0x08 is set on every part outside bin 1 and 0x02 on every retest, which is known here by
		// a positive shift.
		prr.setPart_flg((short) ((bin == 1 ? 0 : 0x08) | (shift > 0 ? 0x02 : 0)));
		prr.setHard_bin(bin);
		prr.setSoft_bin(bin * 10);
		prr.setX_coord((short) x);
		prr.setY_coord((short) y);
		prr.setTest_t(50);
		prr.setPart_id(id);
		r.add(prr);
	}

	private static PTR ptr(long num, String name, int site, float value, float lo, float hi, String units) {
		PTR p = new PTR();
		p.setTest_num(num);
		p.setHead_num((short) 1);
		p.setSite_num((short) site);
		// 0x80 is set exactly when the result lies outside lo..hi.
		p.setTest_flg((short) (value < lo || value > hi ? 0x80 : 0));
		p.setResult(value);
		p.setTest_txt(name);
		p.setOpt_flag((short) 0x0E);
		p.setLo_limit(lo);
		p.setHi_limit(hi);
		p.setUnits(units);
		return p;
	}
}
