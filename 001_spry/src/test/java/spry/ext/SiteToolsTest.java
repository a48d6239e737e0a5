/*
 * Runs each site tool through the calls its main makes, on small STDF files built with ExtStdf in
 * a per-test temporary directory. Tools that watch directories run on daemon threads and are
 * polled with bounded sleep loops. Private members are reached by reflection, and shared options
 * are restored after use.
 */
package spry.ext;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.ext.ap.ExampleFileOutputter;
import spry.ext.carsem.vitesco.VitescoReader;
import spry.ext.etrendtech.MergeExportGtn;
import spry.ext.phoenix.TextFileReader;
import spry.ext.psemi.DcConverter;
import spry.input.DataFile;
import spry.input.StdfBytes;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.reader.stdf.StdfDataStore;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/** The site tools other than TADS, each run through what its main calls. */
class SiteToolsTest {
	static {
		StdfBytes.useTempHome();
	}

	/**
	 * JUnit gives each test a new directory and removes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * getDeclaredField looks only in the object's own class, not its superclasses; setAccessible
	 * opens private fields.
	 */
	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/**
	 * Writes one bin-1 site-1 part per (x, y) pair. i steps by 2, so xys 1,1,2,1 gives ids name0
	 * and name2 with VDD results 1 and 3.
	 */
	private File wafer(File in, String name, long start, int... xys) throws Exception {
		ExtStdf s = new ExtStdf("MIRLOT", "MIRSUB", "PROG", start);
		for (int i = 0; i < xys.length; i += 2)
			s.part(1, 1, xys[i], xys[i + 1], name + i, 10, "VDD", 1 + i);
		return s.write(new File(in, name));
	}

	@Test
	void mergeExportGtnMergesEachWaferAndListsItsRetestedDies() throws Exception {
		File in = Files.createDirectory(dir.resolve("TestCountGreaterThan_1")).toFile();
		// Wafer 5 of LOTA appears twice, an hour apart: b retests dies (2,1) and (3,1) of a. The
		// third file is another lot.
		File a = wafer(in, "LOTA-5_a.std", 1700000000L, 1, 1, 2, 1, 3, 1), b = wafer(in, "LOTA-5_b.std", 1700003600L, 2, 1, 3, 1);
		wafer(in, "LOTB-07_c.std", 1700000000L, 0, 0);
		assertTrue(new MergeExportGtn(in.getPath()).mergeFilesInDir());

		// The two files give 3 + 2 = 5 parts in one store. Lot and wafer come from the file name,
		// not the MIR; the MIR sublot is 5 while the name pads it to 05.
		StdfDataStore merged = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(new File(in, "Complete/LOTA_05.std"));
		assertEquals(5, merged.getPartResultHolder().getParts().size());
		assertEquals("LOTA", merged.getLotInsertion().getMir().getLot_id());
		assertEquals("5", merged.getLotInsertion().getMir().getSblot_id());
		// Only the dies tested in both files are listed, each with count 2.
		assertEquals(List.of("LotID:LOTA", "WaferNO:5", "TotalRowCounts:2", "", "X coord,Y coord,TestCount", "2,1,2", "3,1,2"),
				Files.readAllLines(in.toPath().resolve("Complete/LOTA_05_TestRecord.txt")));
		assertTrue(new File(in, "Complete/LOTB_07.std").exists());
		assertFalse(a.exists() || b.exists());
	}

	@Test
	void vitescoReaderWritesTheMesNumberAndPoIntoTheFspFiles() throws Exception {
		VitescoReader reader = new VitescoReader();
		Map<String, File> dirs = new HashMap<>();
		// Each directory is created and set into the reader's field of that name.
		for (String d : new String[] { "fspDir", "mesDir", "xmlDir", "outputDir", "successDir", "failDir" }) {
			dirs.put(d, Files.createDirectory(dir.resolve(d)).toFile());
			set(reader, d, dirs.get(d));
		}
		Files.writeString(dirs.get("mesDir").toPath().resolve("m.csv"), "MES lot,step,substrate,mfg\nLOT1,S,SUB1,MFG9\nLOT1,S,SUB2,MFG2\n");
		// SUB9 is not in the MES list; SUB2's device code has no '*'
		Files.writeString(dirs.get("xmlDir").toPath().resolve("LOT1.xml"), "<Maps><LotId LotNumber=\"LOT1\"/><SubstrateMap SubstrateId=\"SUB1\">"
				+ "<PoNo PoNumber=\"PO7\"/><DeviceIdMap><Id X=\"1\" Y=\"1\">AB12*1</Id></DeviceIdMap></SubstrateMap>"
				+ "<SubstrateMap SubstrateId=\"SUB9\"><DeviceIdMap><Id X=\"1\" Y=\"1\">CD34*1</Id></DeviceIdMap></SubstrateMap>"
				+ "<SubstrateMap SubstrateId=\"SUB2\"><PoNo PoNumber=\"PO2\"/><DeviceIdMap><Id X=\"1\" Y=\"1\">EF56</Id></DeviceIdMap></SubstrateMap></Maps>");
		// SUB1.zip and SUB1_2.zip both belong to SUB1, so a.fsp and b.fsp land in one zip named
		// from SUB1's MES number and PO.
		for (String[] fsp : new String[][] { { "SUB1.zip", "a.fsp" }, { "SUB1_2.zip", "b.fsp" }, { "SUB2.zip", "c.fsp" } })
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dirs.get("fspDir").toPath().resolve(fsp[0])))) {
				zip.putNextEntry(new ZipEntry(fsp[1]));
				zip.write("H|1|2|old|x\nshort|line\n".getBytes());
			}
		// A daemon thread cannot keep the JVM alive; interrupt asks the reader to stop after the
		// wait.
		Thread t = new Thread(reader::run);
		t.setDaemon(true);
		t.start();
		File out = new File(dirs.get("outputDir"), "MFG9-PO7.zip");
		// Polls every 100 ms for at most 5 s until the XML appears in successDir; on timeout the
		// zip checks below fail.
		for (int i = 0; i < 50 && !new File(dirs.get("successDir"), "LOT1.xml").exists(); i++)
			Thread.sleep(100);
		t.interrupt();

		try (ZipFile zip = new ZipFile(out); ZipFile two = new ZipFile(new File(dirs.get("outputDir"), "MFG2-PO2.zip"))) {
			// The H line's fourth '|' field becomes the MES number; the short line stays as it
			// was.
			for (String e : new String[] { "a.fsp", "b.fsp" })
				assertEquals("H|1|2|MFG9|x\nshort|line\n", new String(zip.getInputStream(zip.getEntry(e)).readAllBytes()));
			assertEquals("H|1|2|MFG2|x\nshort|line\n", new String(two.getInputStream(two.getEntry("c.fsp")).readAllBytes()));
		}
	}

	@Test
	void dcConverterWritesHeadersTestsAndOneLinePerPart() throws Exception {
		// These options are saved here and restored in finally, since NewOptionsManager is one
		// instance shared by all tests; an unset option comes back as false.
		String[] options = { "Results by Test", "Sort Tests By Test Order", "Describe Pin With Physical Name",
				"Describe Pin With Channel Name", "Describe Pin With Logical Name", "Include Out Of Sequence Test Results" };
		Object[] saved = new Object[options.length];
		for (int i = 0; i < options.length; i++)
			saved[i] = NewOptionsManager.getInstance().getOption(options[i]);
		try {
			// Two parts, at (1,1) and (2,1), so two lines start with the sublot.
			File in = wafer(dir.toFile(), "w.std", 1700000000L, 1, 1, 2, 1);
			File out = dir.resolve("dc.txt").toFile();
			assertTrue(new DcConverter().convert(in, out));
			List<String> lines = Files.readAllLines(out.toPath());
			assertTrue(lines.contains("$$LOT$$ MIRLOT"));
			assertTrue(lines.contains("$$TEST_INFO_RECORD$$,10,VDD,V,NA,REAL"));
			assertEquals(2, lines.stream().filter(l -> l.startsWith("MIRSUB,")).count());
			// an output that cannot be written fails the conversion
			assertThrows(IOException.class, () -> new DcConverter().convert(in, dir.toFile()));
		} finally {
			for (int i = 0; i < options.length; i++)
				NewOptionsManager.getInstance().setOption(options[i], saved[i] == null ? Boolean.FALSE : saved[i]);
		}
	}

	/**
	 * Runs the private readFile on the one written file; the input directory given to the
	 * constructor does not exist. The output is read from csv/name.csv.
	 */
	private List<String> exampleCsv(ExtStdf s, String name) throws Exception {
		File in = s.write(dir.resolve(name).toFile()), out = dir.resolve("csv").toFile();
		ExampleFileOutputter outputter = new ExampleFileOutputter(dir.resolve("none").toString(), out.getPath());
		Method read = ExampleFileOutputter.class.getDeclaredMethod("readFile", File.class);
		read.setAccessible(true);
		read.invoke(outputter, in);
		return Files.readAllLines(out.toPath().resolve(name + ".csv"));
	}

	@Test
	void exampleFileOutputterWritesARowPerPart() throws Exception {
		ExtStdf s = new ExtStdf("LOT1", "S1", "PROG", 1700000000L);
		// Seven parts on sites 0 and 1 in turn, all at one x/y, with no tests.
		for (int i = 0; i < 7; i++)
			s.part(i % 2, 1, -32768, -32768, "p" + i);
		List<String> rows = exampleCsv(s, "e.std");
		// One row per part, with no header row.
		assertEquals(7, rows.size());
		assertTrue(rows.get(1).startsWith("192.168.0.1,PROG,LOT1,") && rows.get(1).endsWith(",8,NONE,NONE,0,1,0,0,0,0,0,0"), rows.get(1));
		// Field 10 must lie within a minute of now, so it is the time of writing, not the MIR
		// start.
		long t = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS").parse(rows.get(1).split(",")[10]).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - t) < 60000, rows.get(1));
	}

	@Test
	void exampleFileOutputterWritesTheProbeRowsOfAShortFileOnAnySite() throws Exception {
		// The second part is on site 8 and still gives a row.
		List<String> rows = exampleCsv(new ExtStdf("LOT1", "S1", "PROG", 1700000000L).part(1, 5, 3, 4, "a").part(8, 1, 5, 6, "b"), "p.std");
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).endsWith(",8,NONE,NONE,3,4,0,x,y,5,x,y,0,x,y,0,x,y,0,x,y,0,x,y,0,x,y,0,x,y"), rows.get(0));
	}

	@Test
	void exampleFileOutputterGoesOnWatchingAfterAFileItCannotReadAndReadsGzipFiles() throws Exception {
		// good.length() is 0 while the file is missing, which the second wait relies on.
		File in = Files.createDirectory(dir.resolve("in")).toFile(), out = dir.resolve("out").toFile(), good = new File(out, "g.std.gz.csv");
		// Not STDF: the outputter must still write bad.std.csv and keep watching.
		Files.writeString(in.toPath().resolve("bad.std"), "not stdf");
		Thread t = new Thread(() -> assertDoesNotThrow(() -> new ExampleFileOutputter(in.getPath(), out.getPath())));
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 50 && !new File(out, "bad.std.csv").exists(); i++)
			Thread.sleep(100);
		File raw = new ExtStdf("LOT1", "S1", "PROG", 1700000000L).part(1, 1, -32768, -32768, "a").write(dir.resolve("g").toFile());
		// The gzip is written outside in and then moved there, so only the finished file is seen.
		try (OutputStream gz = new GZIPOutputStream(new FileOutputStream(dir.resolve("g.std.gz").toFile()))) {
			gz.write(Files.readAllBytes(raw.toPath()));
		}
		Files.move(dir.resolve("g.std.gz"), in.toPath().resolve("g.std.gz"));
		// Waits up to 10 s; the CSV is named from the full name g.std.gz.
		for (int i = 0; i < 100 && good.length() == 0; i++)
			Thread.sleep(100);
		assertEquals(1, Files.readAllLines(good.toPath()).size());
	}

	@Test
	void textFileReaderTurnsADumpIntoAnStdfFileAndStore() throws Exception {
		// Each line is a record type, a backquote, then FIELD=VALUE pairs; b's PTR has no limits
		// and its PRR says NUM_TEST=0.
		File dump = Files.writeString(dir.resolve("d.txt"), "mir`LOT_ID=L1,JOB_NAM=P,SETUP_T=1700000000,START_T=1700000000\n"
				+ "pir`HEAD_NUM=1,SITE_NUM=1\nptr`HEAD_NUM=1,SITE_NUM=1,TEST_NUM=10,TEST_TXT=VDD,TEST_FLG=0,PARM_FLG=0,RESULT=1.5,LO_LIMIT=1,HI_LIMIT=2\n"
				+ "prr`HEAD_NUM=1,SITE_NUM=1,NUM_TEST=1,HARD_BIN=1,SOFT_BIN=1,X_COORD=3,Y_COORD=4,PART_ID=a,TEST_T=12\n"
				+ "pir`HEAD_NUM=1,SITE_NUM=2\nptr`HEAD_NUM=1,SITE_NUM=2,TEST_NUM=10,TEST_TXT=VDD,TEST_FLG=0,PARM_FLG=0,RESULT=1.2\nprr`HEAD_NUM=1,SITE_NUM=2,NUM_TEST=0,HARD_BIN=5,SOFT_BIN=5,X_COORD=5,Y_COORD=4,PART_ID=b,TEST_T=1\n"
				+ "mrr`FINISH_T=1700000100\n").toFile();
		// The second argument is the output directory; the STDF is written there as d.stdf.
		Pair<DataFile, DataStore> made = new TextFileReader().getConverter().apply(dump, dir.toFile());

		// Hard bins 1 and 5, one per part.
		assertEquals(2, ((StdfDataStore) made.second).getLotInsertion().getHardBinSummaries().getCombinedSummaries().size());
		StdfDataStore back = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(new File(dir.toFile(), "d.stdf"));
		assertEquals("L1", back.getLotInsertion().getMir().getLot_id());
		assertEquals(2, back.getPartResultHolder().getParts().size());
		// Both parts have one result, b's despite NUM_TEST=0, so the count follows the PTRs read
		// back.
		assertEquals(1, back.getPartResultHolder().getParts().get(0).getResultCount());
		assertEquals(1, back.getPartResultHolder().getParts().get(1).getResultCount());
	}
}
