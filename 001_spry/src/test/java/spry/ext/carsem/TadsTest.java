package spry.ext.carsem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.ext.ExtStdf;
import spry.input.DataFile;
import spry.input.StdfBytes;
import spry.output.DatabaseConnectionManager;

/** TADS back-to-back checks and the standard names of InfStdfNamer, begun behind their licence checks. */
class TadsTest {
	static {
		StdfBytes.useTempHome();
	}

	static final String NO_IDD = "-- IDD alternates, so only VDD is judged\n\"ExcludeTest==={\"\"testNumber\"\":11,\"\"testName\"\":\"\"IDD\"\"}\"\n"
			+ "FailureFlags==={\"consecutivePartNum\":4}\n";

	@TempDir
	Path dir;

	private File file(String name, double... vdd) throws Exception {
		return new ExtStdf("LOT1", "S1", "PROG", 1700000000L).vdd(vdd).write(dir.resolve(name).toFile());
	}

	private File config(String text) throws Exception {
		return Files.writeString(dir.resolve("tads" + System.nanoTime() + ".cfg"), text).toFile();
	}

	private static TadsStdfProcessor process(File f, File config, String db) throws Exception {
		TadsStdfProcessor p = new TadsStdfProcessor(config, db);
		try (InputStream is = new FileInputStream(f)) {
			p.processFile(new DataFile(f), is);
		}
		return p;
	}

	@Test
	void applicationMovesAFailingFileToInvalidWithItsLogAndRow() throws Exception {
		File[] dirs = new File[4];
		for (int i = 0; i < 4; i++)
			dirs[i] = Files.createDirectory(dir.resolve("d" + i)).toFile();
		ExtStdf data = new ExtStdf("LOT1", "S1", "PROG", 1700000000L).vdd(1, 1, 1, 1, 1, 1, 2).part(2, 5, 9, 9, "x");
		File made = data.write(dir.resolve("a.std").toFile());
		Thread app = new Thread(new TadsApplication(dirs[0], dirs[1], dirs[2], dirs[3], config(NO_IDD)));
		app.start();
		Thread.sleep(500);
		Files.move(made.toPath(), dirs[0].toPath().resolve("a.std"));
		File moved = new File(dirs[2], "a.std");
		for (int i = 0; i < 100 && !moved.exists(); i++)
			Thread.sleep(100);
		app.interrupt();
		app.join(5000);

		assertTrue(moved.exists());
		try (Workbook wb = WorkbookFactory.create(new File(dirs[3], "a.std_FAIL.xlsx"))) {
			assertEquals("Site 1", wb.getSheetName(0));
			assertEquals("Site 2", wb.getSheetName(1));
			assertEquals("DOUBLE UNIT", wb.getSheetAt(0).getRow(0).getCell(3).getStringCellValue());
			assertEquals(new SimpleDateFormat("dd-MMM-yy HH:mm:ss").format(new Date(1700000000000L)),
					wb.getSheetAt(0).getRow(6).getCell(1).getStringCellValue());
		}
		Connection c = DatabaseConnectionManager.getInstance().getCurrentConnection();
		try (Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select btb_failed, bin1_count, output_file_name from tads where file_name = 'a.std'")) {
			List<String> rows = new ArrayList<>();
			while (rs.next())
				rows.add(rs.getString(1) + " " + rs.getInt(2) + " " + rs.getString(3));
			assertEquals(List.of("1 7 a.std_FAIL.xlsx"), rows);
		} finally {
			DatabaseConnectionManager.getInstance().close();
		}
	}

	@Test
	void everyStdfFileOfAZipIsJudgedBeforeTheZipMoves() throws Exception {
		File good = Files.createDirectory(dir.resolve("good")).toFile(), bad = Files.createDirectory(dir.resolve("bad")).toFile();
		File p = file("p.std", 1, 1.5, 1.1, 1.9, 1.2, 3), f = file("f.std", 1, 1, 1, 1, 1, 3);
		Path zip = dir.resolve("b.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (File e : new File[] { p, f }) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(Files.readAllBytes(e.toPath()));
			}
		}
		Method read = TadsApplication.class.getDeclaredMethod("readFile", Path.class);
		read.setAccessible(true);
		read.invoke(new TadsApplication(dir.toFile(), good, bad, dir.toFile(), config(NO_IDD)), zip);

		assertTrue(new File(bad, "b.zip").exists());
		assertTrue(new File(dir.toFile(), "b.zip_FAIL.xlsx").exists());
	}

	@Test
	void aTestWhoseResultsNeverChangeFlagsNoPart() throws Exception {
		assertEquals(FileOutcome.Passed, process(file("c.std", 2, 2, 2, 2, 2, 2), config(NO_IDD), null).getFileOutcome());
	}

	@Test
	void aStreakOfNearlyEqualPartsFailsWhereVaryingPartsPass() throws Exception {
		File cfg = config(NO_IDD);
		TadsStdfProcessor failing = process(file("f.std", 1, 1, 1, 1, 1, 3), cfg, null);
		TadsStdfProcessor passing = process(file("p.std", 1, 1.5, 1.1, 1.9, 1.2, 3), cfg, null);

		assertEquals(FileOutcome.Failed, failing.getFileOutcome());
		SiteResults sr = failing.allSiteResults.get((short) 1);
		assertFalse(sr.partIsDoubleUnit("1"));
		for (String part : new String[] { "2", "3", "4", "5" })
			assertTrue(sr.partIsDoubleUnit(part), part);
		assertFalse(sr.partIsDoubleUnit("6"));
		assertEquals(FileOutcome.Passed, passing.getFileOutcome());
		assertTrue(passing.allSiteResults.get((short) 1).getSiteParts().stream().noneMatch(passing.allSiteResults.get((short) 1)::partIsDoubleUnit));
	}

	@Test
	void aTestExcludedByTheConfigIsNotJudged() throws Exception {
		File f = file("e.std", 1, 1, 1, 1, 1, 3);
		TadsStdfProcessor all = process(f, config("FailureFlags==={\"consecutivePartNum\":4}"), null);
		TadsStdfProcessor noIdd = process(f, config(NO_IDD), null);

		assertEquals(List.of("VDD", "IDD"), names(all));
		assertEquals(FileOutcome.Passed, all.getFileOutcome());
		assertEquals(List.of("VDD"), names(noIdd));
		assertEquals(FileOutcome.Failed, noIdd.getFileOutcome());
	}

	@Test
	void withNoSqlServerTheRulesComeFromSqlite() throws Exception {
		Connection c = DatabaseConnectionManager.getInstance().getCurrentConnection();
		try (Statement st = c.createStatement();
				PreparedStatement ins = c.prepareStatement("insert into tbl_testprogram values (?, ?, ?, null, ?, ?)")) {
			st.executeUpdate("create table if not exists tbl_testprogram(program_name varchar(50),test_number bigint, "
					+ "test_name varchar(255), btb_reject_level float, consecutive_part_num integer, is_exclude integer)");
			Object[] row = { "PROG", 11, "IDD", 4, 1 };
			for (int i = 0; i < row.length; i++)
				ins.setObject(i + 1, row[i]);
			ins.executeUpdate();
			c.commit();
		}
		TadsStdfProcessor p = process(file("d.std", 1, 1, 1, 1, 1, 3), null, "jdbc:sqlserver://localhost:1;loginTimeout=1");
		DatabaseConnectionManager.getInstance().close();

		assertEquals(List.of("VDD"), names(p));
		assertEquals(FileOutcome.Failed, p.getFileOutcome());
	}

	private static List<String> names(TadsStdfProcessor p) {
		List<String> names = new ArrayList<>();
		p.allSiteResults.get((short) 1).getTests().forEach(t -> names.add(t.getName()));
		return names;
	}

	@Test
	void infStdfNamerPacksTheFileUnderTheStandardNameFromItsMir() throws Exception {
		Path stage = Files.createDirectory(dir.resolve("stage")), txt = Files.createDirectory(dir.resolve("txt")),
				out = Files.createDirectory(dir.resolve("out"));
		ExtStdf data = new ExtStdf("W123_X_Y_P1", "S1", "PROG.V2", 1700000000L);
		data.part(1, 1, 0, 0, "1");
		File in = data.write(stage.resolve("in.std").toFile());
		Files.writeString(txt.resolve("X_W123_PROG_25C_a_b.txt"), "PRODUCT_PART: DEV9\nRETESTEDBINS: 3,4\nTEMPERATURE: 25\n");
		// begun behind the serial look-up of the constructor
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		InfStdfNamer namer = (InfStdfNamer) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, InfStdfNamer.class);
		for (Object[] f : new Object[][] { { "stageDir", stage }, { "txtDir", txt }, { "outputDir", out } }) {
			Field field = InfStdfNamer.class.getDeclaredField((String) f[0]);
			field.setAccessible(true);
			field.set(namer, ((Path) f[1]).toFile());
		}
		namer.renameFile(in.toPath());

		String base = new SimpleDateFormat("yyMMddHHmm").format(new Date(1700000000000L)) + "_W123_B11P_N_PROG.V2";
		List<String> entries = new ArrayList<>();
		String info = null;
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(out.resolve(base + ".tar.gz").toFile())))) {
			for (TarArchiveEntry e = tar.getNextTarEntry(); e != null; e = tar.getNextTarEntry()) {
				entries.add(e.getName());
				if (e.getName().startsWith("I_"))
					info = new String(tar.readAllBytes());
			}
		}
		assertEquals(List.of(base + ".STD", "I_" + base), entries);
		assertTrue(info.contains("TESTMODE: B11P\n") && info.contains("PRODUCT_PART: DEV9\n") && info.contains("TEMPERATURE: +25\n"), info);
		assertEquals(List.of(base + ".tar.gz"), List.of(out.toFile().list()));
	}
}
