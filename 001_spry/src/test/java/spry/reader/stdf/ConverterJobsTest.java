/*
 * Runs the command-line jobs and file converters end to end on small STDF, CSV, TDTF and JSON
 * files written into a JUnit temp directory. Each result is loaded back through DataStoreFactory,
 * and the test checks its parts, tests, bins and records. The record builders and twoSiteFile come
 * from StdfDataStoreTest. Where a job's entry point or settings are private, the test reaches them
 * by reflection and sets them the way the job's own argument handling would. The last two tests
 * cover the FT retest merge rule and the JSON export of a loaded store.
 */
package spry.reader.stdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static spry.reader.stdf.StdfDataStoreTest.far;
import static spry.reader.stdf.StdfDataStoreTest.mir;
import static spry.reader.stdf.StdfDataStoreTest.mrr;
import static spry.reader.stdf.StdfDataStoreTest.pir;
import static spry.reader.stdf.StdfDataStoreTest.prr;
import static spry.reader.stdf.StdfDataStoreTest.ptr;
import static spry.reader.stdf.StdfDataStoreTest.twoSiteFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.input.ReplaceFilter;
import spry.input.StdfBytes;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.bin.HardBin;
import spry.model.part.PartInsertion;
import spry.output.JsonExport;
import spry.stdf.StdfDataStoreMerger;
import spry.stdf.StdfSummarizer;
import spry.stdf.converter.EditStdfFromTdtf;
import spry.stdf.converter.FormatConverters;
import spry.stdf.converter.StdfFixer;
import spry.stdf.converter.StdfMerger;
import spry.stdf.converter.StdfMonitor;
import spry.util.Pair;

/** The command-line tools and converters, begun behind their licence checks. */
class ConverterJobsTest {
	static {
		// Runs once when the class loads, before any test, so every test here already works under
		// the temporary home StdfBytes sets.
		StdfBytes.useTempHome();
	}

	/**
	 * JUnit gives each test its own fresh directory, so file names can repeat across tests without
	 * clashing.
	 */
	@TempDir
	Path dir;

	/**
	 * Encodes the records with StdfBytes and writes them under the given name, gzipping the bytes
	 * when the name ends in .gz so the loader sees compressed input.
	 */
	private File file(String name, List<? extends DataRecord> records) throws Exception {
		File f = dir.resolve(name).toFile();
		byte[] bytes = StdfBytes.of(records);
		if (name.endsWith(".gz"))
			try (GZIPOutputStream gz = new GZIPOutputStream(new java.io.FileOutputStream(f))) {
				gz.write(bytes);
			}
		else
			Files.write(f.toPath(), bytes);
		return f;
	}

	private File text(String name, String content) throws Exception {
		return Files.writeString(dir.resolve(name), content).toFile();
	}

	/**
	 * Every test loads through the same factory entry point the application uses, so file type and
	 * compression are detected there, not here.
	 */
	private static RecordBasedDataStore load(File f) throws Exception {
		return DataStoreFactory.getInstance().loadDataFile(f);
	}

	private static Set<String> partIds(DataStore ds) {
		return ds.getPartResultHolder().getParts().stream().map(PartInsertion::getId).collect(Collectors.toSet());
	}

	/**
	 * Takes part ids and hard bins in pairs. For example, ftFile("L", "d1", 1, "d2", 2) gives FAR,
	 * MIR with lot L, PIR and PRR for d1 in bin 1, PIR and PRR for d2 in bin 2, then MRR.
	 */
	private static List<DataRecord> ftFile(String lot, Object... parts) {
		List<DataRecord> records = new ArrayList<>(Arrays.asList(far(2), mir(" ")));
		((spry.reader.stdf.MIR) records.get(1)).setLot_id(lot);
		for (int i = 0; i < parts.length; i += 2) {
			records.add(pir(1));
			// All parts sit on site 1. Bin 1 gets part flag 0 and any other bin gets 0x08, the
			// STDF failed-part bit, and the soft bin copies the hard bin. Both coordinates are
			// -32768, the STDF value for a missing coordinate.
			records.add(prr(1, (Integer) parts[i + 1] == 1 ? 0 : 0x08, (Integer) parts[i + 1], (Integer) parts[i + 1], -32768, -32768, (String) parts[i]));
		}
		records.add(mrr());
		return records;
	}

	// ---- the jobs ----

	@Test
	void stdfMergerStepsWriteOneFileWithThePartsOfAll() throws Exception {
		// The destination is gzipped, so the save below must write back to a compressed source
		// file that loads again.
		File destFile = file("dest.stdf.gz", ftFile("L", "d1", 1, "d2", 2));
		StdfDataStore dest = (StdfDataStore) load(destFile);
		dest.mergeDataStore(load(file("src.stdf", ftFile("L", "s1", 1))), true);
		// saveFile is private and static, so it is reached by reflection and invoked with a null
		// target. It writes the store back to the file it was loaded from, which is why destFile
		// is reloaded afterwards.
		Method save = StdfMerger.class.getDeclaredMethod("saveFile", StdfDataStore.class);
		save.setAccessible(true);
		save.invoke(null, dest);

		StdfDataStore back = (StdfDataStore) load(destFile);
		assertEquals(Set.of("d1", "d2", "s1"), partIds(back));
		// Bin 1 holds d1 and s1, hence 2. d2 is in bin 2.
		assertEquals(2, back.getLotInsertion().getHardBinSummaries().getCombinedSummaries().get(new HardBin(1)).getTotalPartsInBin());
	}

	@Test
	void stdfFixerRewritesTheFileAsItsOptionsSay() throws Exception {
		// Four parametric tests on one part: 10 VDD, 11 IDD, 12 VDD_HI and 30 VDDX, so the name
		// and number filters below each drop something different.
		File input = file("fix.stdf", Arrays.asList(far(2), mir(" "), pir(1), ptr(10, "VDD", 1, 1.5f, 1f, 2f, "V", 0),
				ptr(11, "IDD", 1, 1f, 0f, 2f, "A", 0), ptr(12, "VDD_HI", 1, 1f, 0f, 2f, "V", 0), ptr(30, "VDDX", 1, 1f, 0f, 2f, "V", 0),
				prr(1, 0, 1, 1, 2, 3, "p")));
		StdfFixer fixer = new StdfFixer();
		// what main makes of --replace:MIR.lot_id=X --replace:Program=P2 -keeptests F -keeptestnumbers F
		// -insertmissingmrr -insertmissingwafer
		@SuppressWarnings("unchecked")
		List<ReplaceFilter> filters = (List<ReplaceFilter>) field("filters").get(fixer);
		filters.add(new ReplaceFilter("MIR", "lot_id", "X"));
		// The static filterReplacements map gives the Program shortcut as a RECORD.field string,
		// which is split at the dot into the record type and field for a normal ReplaceFilter.
		String program = ((java.util.Map<?, ?>) field("filterReplacements").get(null)).get("Program").toString();
		filters.add(new ReplaceFilter(program.split("\\.")[0], program.split("\\.")[1], "P2"));
		Method keepTests = StdfFixer.class.getDeclaredMethod("addTestKeepUser", File.class, boolean.class);
		keepTests.setAccessible(true);
		// Keeping the names that match VDD* leaves VDD, VDD_HI and VDDX and drops IDD.
		keepTests.invoke(fixer, text("keep.txt", "VDD*\n"), true);
		Class<?> numberFilter = Class.forName("spry.stdf.converter.StdfFixer$TestNumberFilter");
		Constructor<?> c = numberFilter.getDeclaredConstructor(StdfFixer.class, boolean.class, File.class);
		c.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<Object> saverFilters = (List<Object>) field("saverFilters").get(fixer);
		// The number filter built with false and a 10-19 range keeps tests numbered 10 to 19.
		// Combined with the name filter, only 10 and 12 survive: 11 fails the name pattern and 30
		// the range.
		saverFilters.add(c.newInstance(fixer, false, text("numbers.txt", "10-19\n")));
		// a numbers file that cannot be read stops the fixer before it drops every test
		assertThrows(ReflectiveOperationException.class, () -> c.newInstance(fixer, false, dir.resolve("none.txt").toFile()));
		// These private flags are the fields set by -insertmissingmrr and -insertmissingwafer.
		for (String flag : new String[] { "insertMrr", "insertWir", "insertWrr" })
			field(flag).set(fixer, true);
		// filterFile rewrites the input file itself, which is why the same file is loaded next and
		// no mod_ copy may exist.
		fixer.filterFile(input, "StdfFixer ...");

		RecordBasedDataStore ds = load(input);
		LotInsertion li = ds.getLotInsertions().get(0);
		assertEquals("X", li.getLot().getLotid());
		assertEquals("P2", li.getProgram().getName());
		assertEquals(Arrays.asList(10L, 12L), li.getProgram().getTestList().getTests().stream().map(spry.model.Test::getNumber).sorted().collect(Collectors.toList()));
		for (byte type : new byte[] { 1, 4, 18, 19 }) // ATR, MRR, WIR, WRR added
			assertEquals(1, ds.getTypeCount(type), "type " + type);
		// The inserted WRR counts the file's single part.
		assertEquals(1, ((WRR) ds.getRecordByType((byte) 19, 0)).getPart_cnt());
		assertFalse(new File(dir.toFile(), "mod_fix.stdf").exists());
	}

	/**
	 * Opens a declared field of StdfFixer for reflection. Static fields such as filterReplacements
	 * are then read with get(null).
	 */
	private static Field field(String name) throws Exception {
		Field f = StdfFixer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	void editStdfFromTdtfCopiesInsertionEquipmentAndWaferAndWritesTheStdf() throws Exception {
		File stdf = file("lot.stdf", twoSiteFile(2));
		// Each TDTF line is a RECORD.field, a tab and a value. The empty value after MIR.oper_nam
		// is a blank field, not a removal.
		File tdtf = text("lot.tdtf", "MIR.job_nam\tPROG2\nMIR.start_t\t1700000900\nMIR.oper_nam\t\nMIR.node_nam\tT9\nMIR.tst_temp\t85\nSDR.hand_id\tH9\nWIR.wafer_id\tW77\n");
		File out = dir.resolve("edited.stdf").toFile();
		assertTrue(EditStdfFromTdtf.editStdf(stdf, tdtf, out));

		StdfDataStore ds = (StdfDataStore) load(out);
		StdfLotInsertion li = ds.getLotInsertion();
		assertEquals("PROG2", li.getProgram().getName());
		// MIR.start_t is in seconds, so 1700000900 becomes 1700000900000 ms in the Date.
		assertEquals(new Date(1700000900000L), li.getStartTime());
		assertEquals(new Date(1700000300000L), li.getFinishTime()); // the TDTF gives none
		assertEquals("op", li.getOperator()); // a blank TDTF field keeps the STDF's
		assertEquals("T9", li.getTesterNode().getIdentifier());
		assertEquals("85", li.getTemperature());
		assertEquals("H9", li.getHandler().getIdentifier());
		assertEquals("W77", li.getWafers().iterator().next().getId());
		assertEquals("W77", ((WRR) ds.getRecordByType((byte) 19, 0)).getWafer_id());
		assertEquals(2, ds.getPartResultHolder().getPartResultCount());

		File notWritten = dir.resolve("none.stdf").toFile();
		// Input that is not STDF makes editStdf return false before the output file is created.
		assertFalse(EditStdfFromTdtf.editStdf(text("junk.stdf", "not STDF"), tdtf, notWritten));
		assertFalse(notWritten.exists());
	}

	@Test
	void csvJsonAndTdtfConvertersWriteTheStdfFileAndStore() throws Exception {
		// The CSV holds MIR field rows, then the column header where each test column is
		// number:name, then Units, LowLimit and HighLimit rows, then one row per part. An empty
		// cell means the value is absent, as with b's hard bin and IDD result.
		String csv = "MIR.lot_id,LOTC\nMIR.job_nam,PROG\nPart,Site,HardBin,X,Y,10:VDD,11:IDD\nUnits,,,,,V,mA\nLowLimit,,,,,1,0\n"
				+ "HighLimit,,,,,2,5\na,1,1,0,0,1.5,2\nb,2,,1,0,2.5,\n";
		String json = "{\"MIR\":{\"lot_id\":\"LOTC\",\"job_nam\":\"PROG\"},\"tests\":[{\"number\":10,\"name\":\"VDD\",\"units\":\"V\","
				+ "\"lowLimit\":1,\"highLimit\":2},{\"number\":11,\"name\":\"IDD\",\"units\":\"mA\",\"lowLimit\":0,\"highLimit\":5}],"
				+ "\"parts\":[{\"part\":\"a\",\"site\":1,\"hardBin\":1,\"x\":0,\"y\":0,\"results\":[1.5,2]},"
				+ "{\"part\":\"b\",\"site\":2,\"x\":1,\"y\":0,\"results\":[2.5,null]}]}";
		// The same table is converted three ways. The TDTF input is just the CSV with tabs for
		// commas, and the JSON carries the same lot, tests and parts.
		for (String[] input : new String[][] { { "csv", csv }, { "tdtf", csv.replace(',', '\t') }, { "json", json } }) {
			File out = dir.resolve("from-" + input[0] + ".stdf").toFile();
			// Each converter takes the input file and the output file and returns the data file
			// with the store it built, so the part count is checked before and after the reload.
			Pair<DataFile, DataStore> made = FormatConverters.getInstance().getConverter(input[0]).apply(text("in." + input[0], input[1]), out);
			assertEquals(2, made.second.getPartResultHolder().getPartResultCount());

			StdfDataStore ds = (StdfDataStore) load(out);
			assertEquals("LOTC", ds.getLotInsertion().getLot().getLotid(), input[0]);
			assertEquals(Set.of("a", "b"), partIds(ds));
			// Parts load in the order of their rows, so index 0 is a and index 1 is b.
			PartInsertion a = ds.getPartResultHolder().getParts().get(0), b = ds.getPartResultHolder().getParts().get(1);
			spry.model.Test vdd = ds.getLotInsertion().getProgram().getTestList().getTest(10, "VDD", null);
			assertEquals(1f, vdd.getLowLimit());
			assertEquals(2f, vdd.getHighLimit());
			assertEquals("V", vdd.getUnit());
			assertEquals(1.5f, a.getResultForTest(vdd).getResultValue());
			assertFalse(a.isPartFailed());
			assertTrue(b.isPartFailed()); // VDD above its limit; no bin given: bin 0
			assertEquals(0, (int) b.getHardwareBin().getNumber());
			assertEquals(1, b.getPartResultList().size()); // no IDD result
			assertEquals(1, b.getXLocation());
		}
		// A non-numeric result cell makes the converter return null instead of a partial result.
		assertNull(FormatConverters.getInstance().getConverter("csv").apply(text("bad.csv", csv.replace("2.5", "abc")), dir.toFile()));
	}

	@Test
	void stdfSummarizerDrivenByReadOneFileWritesTheJsonSummary() throws Exception {
		File json = dir.resolve("lot.stdf.json").toFile();
		// readOneFile feeds the one data file to the summarizer and returns true once the JSON
		// summary has been written.
		assertTrue(DataFileIterator.readOneFile(new DataFile(file("lot.stdf", twoSiteFile(2))), new StdfSummarizer(json, false)));

		JsonObject li = JsonParser.parseReader(new FileReader(json)).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("LOT1", li.getAsJsonObject("lot").get("lotid").getAsString());
		assertTrue(li.getAsJsonObject("sourceFile").get("sourceFile").getAsString().endsWith("lot.stdf"));
		assertEquals(2, li.getAsJsonObject("partResultHolder").getAsJsonArray("parts").size());
		JsonObject vdd = summary(li.getAsJsonObject("partResultHolder").getAsJsonObject("basicSummaryList"), "VDD");
		assertEquals(2, vdd.get("executions").getAsInt());
		// The mean of VDD over both sites is (1.5 + 1.2) / 2 = 1.35.
		assertEquals(1.35, vdd.get("mean").getAsDouble(), 1e-6);
		long binned = 0;
		for (var e : li.getAsJsonObject("hardBinSummaries").getAsJsonArray("combined"))
			binned += e.getAsJsonObject().get("totalPartsInBin").getAsLong();
		// Adding totalPartsInBin over the combined hard bins must give the two parts of the file,
		// one in bin 1 and one in bin 2.
		assertEquals(2, binned);
	}

	/**
	 * Searches the combined summaries for the entry whose test has the given name, and returns
	 * null if there is none.
	 */
	private static JsonObject summary(JsonObject list, String test) {
		for (var e : list.getAsJsonArray("combined"))
			if (test.equals(e.getAsJsonObject().getAsJsonObject("test").get("name").getAsString()))
				return e.getAsJsonObject();
		return null;
	}

	@Test
	void stdfMonitorHandsEachArrivingFileToItsHandlerOnce() throws Exception {
		Path watched = Files.createDirectory(dir.resolve("in"));
		Files.write(watched.resolve("old.stdf"), new byte[] { 1 }); // there before: left alone
		List<Path> seen = new CopyOnWriteArrayList<>();
		// The monitor runs on its own thread and hands each new path to seen::add. The two null
		// arguments are left unset for this test.
		Thread monitor = new Thread(new StdfMonitor(watched, null, seen::add, null));
		monitor.start();
		// The pause lets the monitor start watching before the new files appear, so it sees them
		// as arrivals.
		Thread.sleep(500);
		Files.write(watched.resolve("a.stdf"), StdfBytes.of(twoSiteFile(2)));
		// b.stdf is not valid STDF, yet it must still reach the handler, since the handler
		// receives paths and not parsed data.
		Files.write(watched.resolve("b.stdf"), new byte[] { 2 });
		// Polls for up to ten seconds until both files are seen.
		for (int i = 0; i < 100 && seen.size() < 2; i++)
			Thread.sleep(100);
		// The extra wait gives a second hand-off of the same file time to show up before the count
		// is checked.
		Thread.sleep(1500);
		// Interrupting is how the monitor is stopped, and the join lets it finish before isAlive
		// is checked.
		monitor.interrupt();
		monitor.join(5000);
		assertFalse(monitor.isAlive());
		assertEquals(2, seen.size());
		assertEquals(Set.of(watched.resolve("a.stdf"), watched.resolve("b.stdf")), new HashSet<>(seen));
	}

	// ---- the rules ----

	@Test
	void ftRetestMergeSupersedesOnlyThePartsOfTheRetestedBins() throws Exception {
		// The first run puts o1, o2 and o3 in bins 1, 2 and 3. With only bin 2 named as retested,
		// the retest's r1 replaces o2 alone, and o1 and o3 stay.
		RecordBasedDataStore first = load(file("ft.stdf", ftFile("L", "o1", 1, "o2", 2, "o3", 3)));
		RecordBasedDataStore retest = load(file("rt.stdf", ftFile("L", "r1", 1)));
		Collection<HardBin> bins = Set.of(new HardBin(2));
		RecordBasedDataStore merged = StdfDataStoreMerger.mergeRetest(Arrays.asList(first, retest), bins, true);
		assertEquals(Set.of("o1", "o3", "r1"), partIds(merged));
	}

	@Test
	void jsonOfALoadedStoreLeavesOutThePartsBackReferences() throws Exception {
		RecordBasedDataStore ds = load(file("full.stdf", twoSiteFile(2)));
		File json = dir.resolve("full.json").toFile();
		try (BufferedWriter w = new BufferedWriter(new FileWriter(json))) {
			// exportLi writes the lot insertions as a JSON array, read back here as a tree.
			JsonExport.exportLi(ds.getLotInsertions(), w);
		}
		JsonArray parts = JsonParser.parseReader(new FileReader(json)).getAsJsonArray().get(0).getAsJsonObject()
				.getAsJsonObject("partResultHolder").getAsJsonArray("parts");
		// twoSiteFile ends site 2's part first, so index 1 is part "1": site 1, bin 2, X 3,
		// failing LEAK.
		JsonObject p = parts.get(1).getAsJsonObject();
		assertEquals("1", p.get("id").getAsString());
		assertEquals(2, p.getAsJsonObject("hardwareBin").get("number").getAsInt());
		assertEquals(3, p.get("xLocation").getAsInt());
		assertTrue(p.get("partFailed").getAsBoolean());
		// The part's links to its insertion, its raw result list and its part_id are all absent
		// from the export, while the ids of its failed tests stay.
		assertFalse(p.has("insertion") || p.has("partResultList") || p.has("part_id"));
		assertEquals(1, p.getAsJsonArray("failedTests").size());
	}
}
