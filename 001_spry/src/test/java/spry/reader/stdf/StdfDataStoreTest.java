/*
 * Exercises STDF loading, saving, merging and summary building through DataStoreFactory and
 * StdfDataStore on record lists built in memory. Static builders make each record type with fixed
 * fields and are shared with ConverterJobsTest, and twoSiteFile assembles the two-site lot most
 * tests start from. Each test writes its records to a temp file in a chosen byte order, loads it
 * and checks the model, and several save and reload to compare. Options changed through option are
 * remembered in saved and put back after each test, because NewOptionsManager is one shared
 * instance.
 */
package spry.reader.stdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.input.DataRecord;
import spry.input.StdfBytes;
import spry.model.ActualLotInsertion;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.ModeCode;
import spry.model.RecordBasedDataStore;
import spry.model.SubLot;
import spry.model.SubLotInsertion;
import spry.model.bin.HardBin;
import spry.model.part.DefaultPartInsertion;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.TestList;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.model.util.BitArray;
import spry.util.NewOptionsManager;

/** Loading, saving, merging and summarising STDF files through DataStoreFactory and StdfDataStore. */
public class StdfDataStoreTest {
	static {
		// Runs once at class load, before the first test, so records are written and read under
		// the temporary home StdfBytes sets.
		StdfBytes.useTempHome();
	}

	@TempDir
	Path dir;
	/**
	 * Holds each changed option's value from before the test, keyed by option name, for
	 * restoreOptions.
	 */
	private final Map<String, Object> saved = new HashMap<>();

	private void option(String name, boolean value) {
		NewOptionsManager om = NewOptionsManager.getInstance();
		// putIfAbsent keeps the first value only, so an option set twice in one test is still
		// restored to its value from before the test.
		saved.putIfAbsent(name, om.getOption(name));
		om.setOption(name, value);
	}

	@AfterEach
	void restoreOptions() {
		// An option that had no value before is set back to FALSE, not left as the test set it.
		saved.forEach((k, v) -> NewOptionsManager.getInstance().setOption(k, v == null ? Boolean.FALSE : v));
	}

	// ---- records ----

	static FAR far(int cpu) {
		// The tests pair cpu 2 with little-endian files and cpu 1 with big-endian ones.
		FAR f = new FAR();
		f.setCpu_type((short) cpu);
		f.setStdf_ver((short) 4);
		return f;
	}

	static MIR mir(String retest) {
		// Times are seconds since the epoch. The retest code is the caller's: " " in most tests
		// and "Y" for the retest files.
		MIR m = new MIR();
		m.setSetup_t(1700000000L);
		m.setStart_t(1700000100L);
		m.setLot_id("LOT1");
		m.setSblot_id("S1");
		m.setPart_typ("DEV");
		m.setJob_nam("PROG");
		m.setJob_rev("A");
		m.setNode_nam("T1");
		m.setOper_nam("op");
		m.setMode_cod("P");
		m.setRtst_cod(retest);
		return m;
	}

	static PIR pir(int site) {
		PIR p = new PIR();
		p.setHead_num((short) 1);
		p.setSite_num((short) site);
		return p;
	}

	static PTR ptr(long num, String name, int site, float result, float lo, float hi, String units, int scale) {
		PTR p = new PTR();
		p.setTest_num(num);
		p.setHead_num((short) 1);
		p.setSite_num((short) site);
		// The fail bit 0x80 is set only when the result is outside [lo, hi]. For example, 1.5
		// within 1..2 gives 0, and 3 above 2 gives 0x80.
		p.setTest_flg((short) (result < lo || result > hi ? 0x80 : 0));
		p.setResult(result);
		p.setTest_txt(name);
		// 0x0E leaves bit 0 and bits 4 to 7 clear, which STDF reads as a valid scale and valid low
		// and high limits.
		p.setOpt_flag((short) 0x0E);
		p.setRes_scal((short) scale);
		p.setLo_limit(lo);
		p.setHi_limit(hi);
		p.setUnits(units);
		return p;
	}

	/** A failed LEAK on pins 1 and 2, limits 0..0.3: a value above 0.3 fails its pin. */
	static MPR mpr(int site, float... results) {
		// The pin index array is always {1, 2}, so callers pass exactly two results. In
		// twoSiteFile, mpr(1, 0.1f, 0.5f) fails only pin 2, because 0.5 is above 0.3.
		MPR m = new MPR();
		m.setTest_num(20);
		m.setHead_num((short) 1);
		m.setSite_num((short) site);
		m.setTest_flg((short) 0x80);
		m.setRtn_icnt(results.length);
		m.setRslt_cnt(results.length);
		m.setRtn_stat(new short[results.length]);
		m.setRtn_rslt(results);
		m.setRtn_indx(new int[] { 1, 2 });
		m.setTest_txt("LEAK");
		m.setOpt_flag((short) 0x0E);
		m.setLo_limit(0f);
		m.setHi_limit(0.3f);
		m.setUnits("A");
		return m;
	}

	static FTR ftr(int site, boolean fail) {
		FTR f = new FTR();
		f.setTest_num(30);
		f.setHead_num((short) 1);
		f.setSite_num((short) site);
		f.setTest_flg((short) (fail ? 0x80 : 0));
		f.setTest_txt("FUNC");
		return f;
	}

	static PRR prr(int site, int flag, int hbin, int sbin, int x, int y, String id) {
		// Callers use part flag 0x08 to mark a failed part and 0x02 to make a part supersede an
		// earlier one at the same X/Y, as the retest tests rely on.
		PRR p = new PRR();
		p.setHead_num((short) 1);
		p.setSite_num((short) site);
		p.setPart_flg((short) flag);
		p.setHard_bin(hbin);
		p.setSoft_bin(sbin);
		p.setX_coord((short) x);
		p.setY_coord((short) y);
		p.setTest_t(100);
		p.setPart_id(id);
		return p;
	}

	static HBR hbr(int site, int bin, long count, String pf) {
		HBR h = new HBR();
		// Site 255 with head 255 makes the summary cover all sites. Any other site is kept on head
		// 1.
		h.setHead_num((short) (site == 255 ? 255 : 1));
		h.setSite_num((short) site);
		h.setHbin_num(bin);
		h.setHbin_cnt(count);
		h.setHbin_pf(pf);
		h.setHbin_nam("HB" + bin);
		return h;
	}

	static PMR pmr(int index, String name) {
		PMR p = new PMR();
		p.setPmr_indx(index);
		p.setChan_nam(name);
		p.setLog_nam(name);
		p.setPhy_nam(name);
		return p;
	}

	static WIR wir() {
		WIR w = new WIR();
		w.setHead_num((short) 1);
		w.setStart_t(1700000100L);
		w.setWafer_id("W01");
		return w;
	}

	static WRR wrr(long parts) {
		WRR w = new WRR();
		w.setHead_num((short) 1);
		w.setFinish_t(1700000200L);
		w.setPart_cnt(parts);
		w.setWafer_id("W01");
		return w;
	}

	static MRR mrr() {
		MRR m = new MRR();
		m.setFinish_t(1700000300L);
		return m;
	}

	/** Two sites whose parts overlap: site 1 fails LEAK on pin 2 and goes to bin 2, site 2 passes. */
	public static List<DataRecord> twoSiteFile(int cpu) {
		// The SBR and TSR are built on head and site 255, so they are all-site summaries. The TSR
		// counts two runs of test 10, one per site.
		SBR sbr = new SBR();
		sbr.setHead_num((short) 255);
		sbr.setSite_num((short) 255);
		sbr.setSbin_num(10);
		sbr.setSbin_cnt(1);
		sbr.setSbin_pf("P");
		TSR tsr = new TSR();
		tsr.setHead_num((short) 255);
		tsr.setSite_num((short) 255);
		tsr.setTest_num(10);
		tsr.setExec_cnt(2);
		SDR sdr = new SDR();
		sdr.setHead_num((short) 1);
		sdr.setSite_grp((short) 1);
		sdr.setSite_cnt((short) 2);
		sdr.setSite_num(new short[] { 1, 2 });
		sdr.setHand_id("H1");
		// The PRR for site 2 (part "2") comes before site 1's, so parts load as "2" then "1". The
		// all-site HBR for bin 1 sits five places from the end, which
		// recreatedBinSummariesReplaceTheGivenOnes replaces.
		return new ArrayList<>(Arrays.asList(far(cpu), mir(" "), sdr, pmr(1, "P1"), pmr(2, "P2"), wir(), pir(1), pir(2),
				ptr(10, "VDD", 1, 1.5f, 1f, 2f, "V", 0), ptr(10, "VDD", 2, 1.2f, 1f, 2f, "V", 0), mpr(1, 0.1f, 0.5f),
				ftr(1, false), prr(2, 0, 1, 10, 5, 6, "2"), prr(1, 0x08, 2, 20, 3, 4, "1"), wrr(2), hbr(255, 1, 1, "P"),
				hbr(255, 2, 1, "F"), sbr, tsr, mrr()));
	}

	private File file(String name, List<DataRecord> records, ByteOrder order) throws Exception {
		File f = dir.resolve(name).toFile();
		// Only a .gz name wraps the stream in gzip. A .zip name writes into the plain file stream
		// through the zip stream below.
		try (OutputStream out = name.endsWith(".gz") ? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) {
			// The zip gets one entry named a.stdf. finish() completes the archive, and the try
			// block then closes the file stream under it.
			if (name.endsWith(".zip")) {
				ZipOutputStream zip = new ZipOutputStream(out);
				zip.putNextEntry(new ZipEntry("a.stdf"));
				for (DataRecord r : records)
					StdfRecordTypes.writeRecord(zip, r, order);
				zip.finish();
			} else {
				for (DataRecord r : records)
					StdfRecordTypes.writeRecord(out, r, order);
			}
		}
		return f;
	}

	private StdfDataStore load(List<DataRecord> records) throws Exception {
		// The nanoTime name gives each load its own file. Little-endian matches the cpu 2 that all
		// these lists use.
		return (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(file("f" + System.nanoTime() + ".stdf", records, ByteOrder.LITTLE_ENDIAN));
	}

	private static PartInsertion part(RecordBasedDataStore ds, String id) {
		// Returns the first part with the given id, or null when no part has it.
		return ds.getPartResultHolder().getParts().stream().filter(p -> id.equals(p.getId())).findFirst().orElse(null);
	}

	private static long hardBinCount(LotInsertion li, int bin) {
		// Reads the total from the combined, all-site hard-bin summary.
		return li.getHardBinSummaries().getCombinedSummaries().get(new HardBin(bin)).getTotalPartsInBin();
	}

	// ---- the jobs ----

	@Test
	void loadsPlainGzipAndZipFiles() throws Exception {
		// With one test per MPR pin, the failing LEAK pin shows up as its own test, LEAK_P2,
		// below.
		option(NewOptionsManager.SEPARATE_TEST_PER_MPR_PIN, true);
		for (String name : new String[] { "a.stdf", "a.stdf.gz", "a.zip" }) {
			StdfDataStore ds = (StdfDataStore) DataStoreFactory.getInstance()
					.loadDataFile(file(name, twoSiteFile(2), ByteOrder.LITTLE_ENDIAN));
			StdfLotInsertion li = ds.getLotInsertion();
			assertEquals("LOT1", li.getLot().getLotid());
			assertEquals("S1", li.getSubLotLabel());
			assertEquals("PROG", li.getProgram().getName());
			assertEquals("A", li.getProgram().getRevision());
			assertEquals("T1", li.getTesterNode().getIdentifier());
			// MIR start_t 1700000100 s becomes 1700000100000 ms, and the finish time is MRR's
			// 1700000300.
			assertEquals(new Date(1700000100000L), li.getStartTime());
			assertEquals(new Date(1700000300000L), li.getFinishTime());
			assertEquals(ModeCode.P, li.getTestStep().getMode());
			assertEquals("H1", li.getHandler().getIdentifier());

			assertEquals(Arrays.asList("2", "1"), ds.getPartResultHolder().getParts().stream().map(PartInsertion::getId).collect(Collectors.toList()));
			PartInsertion p1 = part(ds, "1"), p2 = part(ds, "2");
			assertEquals(1, p1.getHead_num());
			assertEquals(1, p1.getSite_num());
			assertEquals(2, p2.getSite_num());
			assertEquals(2, (int) p1.getHardwareBin().getNumber());
			assertEquals(20, (int) p1.getSoftwareBin().getNumber());
			assertEquals(3, p1.getXLocation());
			assertEquals(4, p1.getYLocation());
			assertTrue(p1.hasValidXY());
			assertEquals(100, p1.getTestTime());
			assertTrue(p1.isPartFailed());
			assertFalse(p2.isPartFailed());
			assertEquals("W01", p1.getWafer().getId());
			assertTrue(ds.isWaferData());

			spry.model.Test vdd = li.getProgram().getTestList().getTest(10, "VDD", ParametricTest.class);
			assertEquals(1f, vdd.getLowLimit());
			assertEquals(2f, vdd.getHighLimit());
			assertEquals("V", vdd.getUnit());
			assertEquals(1.5f, p1.getResultForTest(vdd).getResultValue());
			assertEquals(1.2f, p2.getResultForTest(vdd).getResultValue());
			// Part 1 has three results, one each for VDD, LEAK and FUNC on site 1.
			assertEquals(3, p1.getPartResultList().getResults(p1).getResults().size());
			TestResult leak = p1.getResultForTest(li.getProgram().getTestList().getTest(20, "LEAK", null));
			assertEquals(2, leak.getResultCount());
			// Result index 1 is pin 2's 0.5, the value above the 0.3 limit.
			assertEquals(0.5f, leak.getResultN(1));
			assertNotNull(p1.getResultForTest(li.getProgram().getTestList().getTest(30, "FUNC", null)));
			// Only pin 2 of LEAK fails, so only LEAK_P2 is listed. FUNC passed and VDD is within
			// limits.
			assertEquals(Arrays.asList("LEAK_P2"), p1.getFailedTests().stream().map(spry.model.Test::getName).collect(Collectors.toList()));

			assertEquals(1, hardBinCount(li, 1));
			assertEquals(1, hardBinCount(li, 2));
			assertTrue(li.getProgram().getBinList().getHardwareBin(1, false).isPassing());
			assertEquals(1, ds.getTypeCount((byte) 23));
			assertEquals(2, ds.getPartResultHolder().getBasicSummaryList().getCompleteSummary(vdd).getExecutions());
			assertEquals(1, li.getWafers().size());
		}
	}

	@Test
	void savedFileLoadsBackAlikeInTheSourceByteOrder() throws Exception {
		// The big-endian file is marked with cpu 1, and the save must keep that order.
		StdfDataStore ds = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(file("be.stdf", twoSiteFile(1), ByteOrder.BIG_ENDIAN));
		ds.getLotInsertion().setOperator("edited");
		ATR atr = new ATR();
		atr.setCmd_line("audit");
		// Inserting at index 1 places the ATR right after the FAR, and it takes record number 2.
		ds.insertRecord(atr, 1);
		assertTrue(ds.getRecords().get(1) instanceof ATR);
		assertEquals(2, ds.getRecords().get(1).getRecordNumber());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// isSaveAllowed fills the buffer with any reason against saving, and must allow this
		// store.
		assertTrue(ds.isSaveAllowed(new StringBuffer()));
		ds.save(out);
		byte[] bytes = out.toByteArray();
		assertEquals(0, bytes[0]); // FAR REC_LEN 2, big-endian
		assertEquals(2, bytes[1]);
		File saved = dir.resolve("saved.stdf").toFile();
		Files.write(saved.toPath(), bytes);

		StdfDataStore back = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(saved);
		// The inserted ATR and the edited operator must survive the round trip, and the record
		// count must match.
		assertEquals(ds.getRecords().size(), back.getRecords().size());
		assertEquals("edited", back.getLotInsertion().getOperator());
		assertEquals("audit", ((ATR) back.getRecords().get(1)).getCmd_line());
		for (String id : new String[] { "1", "2" }) {
			PartInsertion a = part(ds, id), b = part(back, id);
			assertEquals(a.getHardwareBin(), b.getHardwareBin());
			assertEquals(a.getSoftwareBin(), b.getSoftwareBin());
			assertEquals(a.getXLocation(), b.getXLocation());
			assertEquals(a.getResultCount(), b.getResultCount());
			for (DataRecord r : a.getPartResultList()) {
				// Each result is matched to the reloaded store's test by number and name, since
				// the test objects of the two stores differ.
				TestResult ra = (TestResult) r, rb = b.getResultForTest(
						back.getLotInsertion().getProgram().getTestList().getTest(ra.getTest().getNumber(), ra.getTest().getName(), null));
				assertEquals(ra.getResultValue(), rb.getResultValue());
				assertEquals(ra.isTestFailed(), rb.isTestFailed());
			}
		}
		assertEquals(1, hardBinCount(back.getLotInsertion(), 2));
	}

	@Test
	void unchangedFileIsSavedAsItWasRead() throws Exception {
		// Optional fields are given non-default values so that the byte comparison below also
		// covers them.
		List<DataRecord> records = twoSiteFile(2);
		for (DataRecord r : records) {
			if (r instanceof ParametricTestResult) {
				ParametricTestResult p = (ParametricTestResult) r;
				p.setLo_spec(0.5f);
				p.setHi_spec(3f);
				p.setOpt_flag((short) 0x02);
				p.setAlarm_id("AL");
			} else if (r instanceof FTR) {
				FTR f = (FTR) r;
				f.setOpt_flag((short) 0xFC);
				f.setRel_vadr(7);
				f.setPatg_num((short) 3);
				f.setRtn_icnt(2);
				f.setRtn_indx(new int[] { 1, 2 });
				f.setRtn_stat(new short[] { 1, 2 });
				f.setPgm_icnt(1);
				f.setPgm_indx(new int[] { 3 });
				f.setPgm_stat(new short[] { 4 });
				f.setFail_pin(new BitArray(new byte[] { 5 }, 8));
				f.setSpin_map(new BitArray(new byte[] { 6 }, 8));
				f.setVect_nam("V1");
				f.setTime_set("TS");
				f.setOp_code("OP");
				f.setAlarm_id("AL");
				f.setProg_txt("PT");
				f.setRslt_txt("RT");
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		load(records).save(out);
		// An unchanged store must save byte for byte what StdfBytes produced for the same records.
		assertArrayEquals(StdfBytes.of(records), out.toByteArray());
	}

	// ---- the rules ----

	@Test
	void retestedPartSupersedesTheEarlierPartAtItsXY() throws Exception {
		RDR rdr = new RDR();
		rdr.setNum_bins(1);
		rdr.setRtst_bin(new int[] { 2 });
		// The RDR names bin 2 as retested. Part a fails into bin 2 at (1,1), and b carries flag
		// 0x02 at the same X/Y, so it supersedes a. c is alone at (2,2).
		StdfDataStore ds = load(Arrays.asList(far(2), mir("Y"), rdr, pir(1), prr(1, 0x08, 2, 20, 1, 1, "a"), pir(1),
				prr(1, 0x02, 1, 10, 1, 1, "b"), pir(1), prr(1, 0, 1, 10, 2, 2, "c"), mrr()));
		LotInsertion li = ds.getLotInsertion();
		assertTrue(part(ds, "a").isSuperseded());
		assertFalse(part(ds, "b").isSuperseded());
		assertFalse(part(ds, "c").isSuperseded());
		// Only b and c count as tested, and both are good.
		assertEquals(2, li.getTestedCounts().getTested());
		assertEquals(2, li.getTestedCounts().getGood());
		assertEquals(1, hardBinCount(li, 2)); // no HBR: made from the parts, superseded ones counted apart too
		// a is the only part in bin 2, counted once as its total and once as superseded.
		assertEquals(1, li.getHardBinSummaries().getCombinedSummaries().get(new HardBin(2)).getSupersededPartsInBin());
		assertEquals(ModeCode.R, li.getTestStep().getMode());
		assertTrue(li.getProgram().getBinList().getHardwareBin(2, false).isRetested());

		// With original results of retested parts included, a is counted again: 3.
		option("Include Original Results of Retested Parts in Counts", true);
		assertEquals(3, li.getTestedCounts().getTested());
	}

	@Test
	void recreatedBinSummariesReplaceTheGivenOnes() throws Exception {
		List<DataRecord> records = twoSiteFile(2);
		// Replaces the all-site bin-1 HBR with a count of 5, so the loaded summary shows the HBR's
		// count, not the parts'.
		records.set(records.size() - 5, hbr(255, 1, 5, "P"));
		StdfDataStore ds = load(records);
		assertEquals(5, hardBinCount(ds.getLotInsertion(), 1));

		// Rebuilding from the parts gives bin 1 its real count of 1 and writes new HBR records.
		// MRR stays last.
		ds.recreateSummaries(true);
		assertEquals(1, hardBinCount(ds.getLotInsertion(), 1));
		List<HBR> hbrs = ds.getRecords().stream().filter(r -> r instanceof HBR).map(r -> (HBR) r).collect(Collectors.toList());
		assertEquals(4, hbrs.size()); // two sites, two bins: per site and all sites
		assertTrue(hbrs.stream().allMatch(h -> h.getHbin_cnt() == 1));
		assertTrue(ds.getRecords().get(ds.getRecords().size() - 1) instanceof MRR);
		TSR all = ds.getRecords().stream().filter(r -> r instanceof TSR).map(r -> (TSR) r)
				.filter(t -> t.getTest_num() == 10 && t.getSite_num() == 255).findFirst().get();
		assertEquals(2, all.getExec_cnt());
		// The all-site TSR sums site 1's 1.5 and site 2's 1.2 into 2.7.
		assertEquals(2.7f, all.getTst_sums(), 1e-5);
	}

	@Test
	void mprPinFailsItsOwnTestOnlyWhenTheOptionSaysSo() throws Exception {
		// With the per-pin option off, the failing pin fails the single LEAK test.
		option(NewOptionsManager.SEPARATE_TEST_PER_MPR_PIN, false);
		PartInsertion p = part(load(twoSiteFile(2)), "1");
		assertEquals(Arrays.asList("LEAK"), p.getFailedTests().stream().map(spry.model.Test::getName).collect(Collectors.toList()));
	}

	@Test
	void partWithoutPrrBecomesPlaceholderWithItsResults() throws Exception {
		// The second PIR on site 2 has no PRR, so its VDD result is kept on a placeholder part
		// named by its index.
		StdfDataStore ds = load(Arrays.asList(far(2), mir(" "), pir(1), prr(1, 0, 1, 1, 0, 0, "x"), pir(2),
				ptr(10, "VDD", 2, 1.5f, 1f, 2f, "V", 0), mrr()));
		List<PartInsertion> parts = ds.getPartResultHolder().getParts();
		assertEquals(2, parts.size());
		PartInsertion placeholder = parts.get(1);
		assertTrue(placeholder instanceof DefaultPartInsertion);
		assertEquals("Placeholder at index 1", placeholder.getId());
		assertEquals(2, placeholder.getSite_num());
		assertEquals(1.5f, placeholder.getPartResultList().getResults(placeholder).getResults().iterator().next().getResultValue());
		assertEquals(1, ds.getLotInsertion().getTestedCounts().getTested()); // its pass/fail is not valid
	}

	@Test
	void mergeAddsTheOtherStoresPartsAndDropsSupersededOnes() throws Exception {
		// In dest, p1 fails VDD (3 is above 2) into bin 2 at (1,1), and p2 passes at (2,2). The
		// source is a retest whose p3 carries flag 0x02 at (1,1) and so supersedes p1.
		StdfDataStore dest = load(Arrays.asList(far(2), mir(" "), pir(1), ptr(10, "VDD", 1, 3f, 1f, 2f, "V", 0),
				prr(1, 0x08, 2, 20, 1, 1, "p1"), pir(1), prr(1, 0, 1, 10, 2, 2, "p2"), mrr()));
		StdfDataStore source = load(Arrays.asList(far(2), mir("Y"), pir(1), ptr(10, "VDD", 1, 1.5f, 1f, 2f, "V", 0),
				prr(1, 0x02, 1, 10, 1, 1, "p3"), mrr()));
		dest.mergeDataStore(source, true);

		assertEquals(new TreeSet<>(Arrays.asList("p2", "p3")),
				dest.getPartResultHolder().getParts().stream().map(PartInsertion::getId).collect(Collectors.toSet()));
		assertEquals(2, dest.getTypeCount((byte) 22));
		assertEquals(2, dest.getTypeCount((byte) 21));
		assertEquals(1, dest.getTypeCount((byte) 24));
		assertEquals(1, dest.getTypeCount((byte) 3));
		assertEquals(2, dest.getDataFileCount());
		// Bin 1 holds p2 and p3. p1 was the only part in bin 2, so that bin vanishes from the
		// combined summary.
		assertEquals(2, hardBinCount(dest.getLotInsertion(), 1));
		assertNull(dest.getLotInsertion().getHardBinSummaries().getCombinedSummaries().get(new HardBin(2)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dest.save(out);
		File f = dir.resolve("merged.stdf").toFile();
		Files.write(f.toPath(), out.toByteArray());
		RecordBasedDataStore back = DataStoreFactory.getInstance().loadDataFile(f);
		assertEquals(2, back.getPartResultHolder().getParts().size());
		// After save and reload, p3 still has its own VDD result of 1.5, not p1's 3.
		assertEquals(1.5f, part(back, "p3").getPartResultList().getResults(part(back, "p3")).getResults().iterator().next().getResultValue());
	}

	@Test
	void mergedWaferKeepsOnePairAndRetestsSupersedeOnTheirOwnWafer() throws Exception {
		// With wafer merging on, the W01 of both stores becomes one wafer, as the WIR count of 2
		// shows.
		option(NewOptionsManager.MERGE_WAFERS_WHEN_MERGING, true);
		WIR w2 = wir();
		WRR r2 = wrr(2);
		w2.setWafer_id("W02");
		r2.setWafer_id("W02");
		StdfDataStore dest = load(Arrays.asList(far(2), mir(" "), wir(), pir(1), prr(1, 0, 1, 1, 1, 1, "p1"), wrr(1), mrr()));
		// The source adds p3 on W01 at (2,2). On W02, p4 fails at (1,1) and p5 supersedes it
		// there. p1 shares (1,1) with them but is on W01, so it stays.
		StdfDataStore source = load(Arrays.asList(far(2), mir(" "), wir(), pir(1), prr(1, 0, 1, 1, 2, 2, "p3"), wrr(1), w2, pir(1),
				prr(1, 0x08, 2, 2, 1, 1, "p4"), pir(1), prr(1, 0x02, 1, 1, 1, 1, "p5"), r2, mrr()));
		dest.mergeDataStore(source, true);

		assertEquals(Set.of("p1", "p3", "p5"), dest.getPartResultHolder().getParts().stream().map(PartInsertion::getId).collect(Collectors.toSet()));
		assertEquals(2, dest.getTypeCount((byte) 18));
		assertEquals(2, dest.getLotInsertion().getWafers().size());
		// p1 and p3 end up on the same wafer object.
		assertSame(part(dest, "p1").getWafer(), part(dest, "p3").getWafer());
		List<String> order = dest.getRecords().stream().filter(r -> r instanceof WIR || r instanceof WRR || r instanceof PRR)
				.map(r -> r instanceof PRR ? ((PRR) r).getPart_id() : r instanceof WIR ? ((WIR) r).getWafer_id() : "/")
				.collect(Collectors.toList());
		// "/" marks each WRR. p3 follows p1 inside W01's single pair, and p4 is gone from W02.
		assertEquals(Arrays.asList("W01", "p1", "p3", "/", "W02", "p5", "/"), order);
	}

	@Test
	void conditionsFromDtrTagTheResultsThatFollow() throws Exception {
		option(NewOptionsManager.SHOW_CONDITIONS, true);
		DTR dtr = new DTR();
		// The DTR's COND: text lists name=value pairs, which tag the results that follow it in the
		// part.
		dtr.setText_dat("COND:VDD=1.8,TEMP=25");
		StdfDataStore ds = load(Arrays.asList(far(2), mir(" "), pir(1), dtr, ptr(10, "VDD", 1, 1.5f, 1f, 2f, "V", 0),
				prr(1, 0, 1, 1, 0, 0, "a"), mrr()));
		PartInsertion p = part(ds, "a");
		TestResult r = (TestResult) p.getPartResultList().get(0);
		// The first condition set on the result gives VDD the value 1.8.
		assertEquals("1.8", r.getTestConditionN(0).getValue("VDD"));
		assertEquals(1, p.getTestConditionSets().size());
		assertEquals(Set.of("VDD", "TEMP"), ds.getAllConditionNames());
	}

	@SuppressWarnings("unchecked")
	private static <T> T copy(T o) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(b)) {
			out.writeObject(o);
		}
		return (T) new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject();
	}

	@Test
	void modelOfALoadedFileComparesEditsAndSerializes() throws Exception {
		StdfDataStore ds = load(twoSiteFile(2));
		StdfLotInsertion li = ds.getLotInsertion();
		SubLot wafer = copy(li.getWafers().iterator().next());
		wafer.setId("W02");
		assertEquals("W02", wafer.getId());
		// The basic summary list must also survive serialization with its combined summaries.
		assertEquals(3, copy(ds.getPartResultHolder().getBasicSummaryList()).getCombinedSummaries().size());

		SubLotInsertion timed = new SubLotInsertion(li, wafer), untimed = new SubLotInsertion(new ActualLotInsertion(), wafer);
		// The insertion with the loaded lot's times sorts before one built on an empty
		// ActualLotInsertion.
		assertEquals(-1, timed.compareTo(untimed));
		assertEquals(0, timed.getChildCount());
		// A bin with a null number sorts after a numbered one and is not equal to it.
		assertEquals(1, new HardBin(null).compareTo(new HardBin(1)));
		assertFalse(new HardBin(null).equals(new HardBin(1)));

		TestList tests = li.getProgram().getTestList();
		spry.model.Test vdd = tests.getTest(10, "VDD", null);
		// The key is a String built at run time, separate from any literal, so only an
		// equals-based match finds the Program parent.
		assertSame(li.getProgram(), vdd.getParent(new StringBuilder("Program").toString()));
		tests.removeTest(vdd);
		assertFalse(tests.getTests().contains(vdd));
	}

	@Test
	void limitsAndResultsScaleByTheTestScale() throws Exception {
		// Scale 3 on a current test: the result 0.002 A with limits 0.001 to 0.005 A.
		StdfDataStore ds = load(Arrays.asList(far(2), mir(" "), pir(1), ptr(10, "I", 1, 0.002f, 0.001f, 0.005f, "A", 3),
				prr(1, 0, 1, 1, 0, 0, "a"), mrr()));
		ParametricTest t = (ParametricTest) ds.getLotInsertion().getProgram().getTestList().getTest(10, "I", null);
		TestResult r = part(ds, "a").getResultForTest(t);
		assertEquals(3, t.getRes_scal());

		option(NewOptionsManager.SCALE_TEST_RESULTS, false);
		option(NewOptionsManager.FORMAT_TEST_RESULTS, false);
		// With scaling off, the raw 0.002 and the plain unit A come back.
		assertEquals(0.002, new TestResultScaler().apply(r), 1e-6);
		assertEquals("A", t.scaleUnit());

		option(NewOptionsManager.SCALE_TEST_RESULTS, true);
		// With scaling on, scale 3 multiplies by 1000: 0.002 A becomes 2.0 mA, and the limits
		// become 1 and 5.
		assertEquals(2.0, new TestResultScaler().apply(r), 1e-4);
		assertEquals("mA", t.scaleUnit());
		Float[] limits = TestResultScaler.makeScaledLimits(t);
		assertEquals(1f, limits[0], 1e-4);
		assertEquals(5f, limits[1], 1e-4);
		// descaleLowLimit undoes the scale, taking 1 mA back to 0.001 A.
		assertEquals(0.001f, TestResultScaler.descaleLowLimit(1f, t), 1e-7);
	}
}
