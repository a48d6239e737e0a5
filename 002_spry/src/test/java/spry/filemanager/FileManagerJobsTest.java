/*
 * Exercises StdfFileManager and the scan path beneath it against SQLite in a temporary user home.
 * The @BeforeAll step moves user.home, drops any open database connection and stops the background
 * processor, so store files are only handled in a test that starts the processor itself; @AfterAll
 * puts the shared state back. The stdf helper writes a small STDF file whose numbers the
 * assertions trace, column reads one query column, and json lists the scan's summary files. The
 * class's main is the entry point that RemoteProcessRunner starts in a child JVM, which gets the
 * parent's class path and user home.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.BasicSummaryList;
import spry.model.ModelClassFactory;
import spry.model.Program;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseUtils;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;
import spry.reader.stdf.FTR;
import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfRecordTypes;
import spry.ui.pro.StatSummaryTableModel;
import spry.util.FileUtils;
import spry.util.RemoteProcessRunner;

/** StdfFileManager behind its licence check, on SQLite in a temporary user home. */
class FileManagerJobsTest {
	/**
	 * Shared by every test: the temporary home, the user.home value to restore, and the manager
	 * made once in start.
	 */
	static Path home;
	static String oldHome;
	static StdfFileManager fm;

	/** Run in the child JVM: what StdfScan.main runs once the licence check has passed. */
	public static void main(String[] args) {
		// Exit code 0 only when scanFiles reports success, which runRemoteProcess turns into true;
		// any failure gives 1 and so false.
		System.exit(StdfScan.scanFiles(args, true, true) ? 0 : 1);
	}

	@BeforeAll
	static void start() throws Exception {
		oldHome = System.getProperty("user.home");
		// toRealPath resolves symbolic links in the temporary path, so paths built from home are
		// already in resolved form.
		home = Files.createTempDirectory("spry-fm").toRealPath();
		System.setProperty("user.home", home.toString());
		// Closes a connection that may have been opened under the previous user.home, so the next
		// one is made in the temporary home.
		DatabaseConnectionManager.getInstance().close();
		fm = StdfFileManager.getInstance();
		// Stopped at once so store files are only handed on in a test that starts the processor.
		StdfBackgroundProcessor.getInstance().stop();
	}

	@AfterAll
	static void end() {
		DatabaseConnectionManager.getInstance().close();
		ModelClassFactory.getFactory(Program.class).setCreateFunc(null); // ProgramDao's, on this database
		// Restored last, after the connection that used the temporary home is closed.
		System.setProperty("user.home", oldHome);
	}

	/**
	 * Writes FAR, an MIR with the given lot and job PROG1, three parts of PTR, FTR and PRR, then
	 * MRR, little-endian, and returns f. The PTRs for test 100 carry results 1, 2 and 3 with high
	 * limit 5, giving mean 2 and sample deviation 1 for the statistics checked later; every PRR
	 * has hard bin 1.
	 */
	static File stdf(File f, String lot) throws IOException {
		List<DataRecord> records = new ArrayList<>(List.of(new FAR()));
		MIR mir = new MIR();
		mir.setLot_id(lot);
		mir.setJob_nam("PROG1");
		records.add(mir);
		for (int p = 0; p < 3; p++) {
			PTR ptr = new PTR();
			ptr.setTest_num(100);
			ptr.setTest_txt("vdd");
			ptr.setResult(1 + p);
			ptr.setOpt_flag((short) 0);
			ptr.setHi_limit(5);
			FTR ftr = new FTR();
			ftr.setTest_num(200);
			ftr.setTest_txt("func");
			PRR prr = new PRR();
			prr.setHard_bin(1);
			records.addAll(List.of(ptr, ftr, prr));
		}
		records.add(new MRR());
		try (OutputStream out = new FileOutputStream(f)) {
			for (DataRecord r : records) StdfRecordTypes.writeRecord(out, r, ByteOrder.LITTLE_ENDIAN);
		}
		return f;
	}

	/**
	 * Binds param to the query's single placeholder and returns column 1 of each row as a string,
	 * so a numeric read_success of -1 comes back as "-1".
	 */
	static List<String> column(String query, String param) throws Exception {
		List<String> values = new ArrayList<>();
		try (PreparedStatement ps = DatabaseConnectionManager.getInstance().getCurrentConnection().prepareStatement(query)) {
			ps.setString(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) values.add(rs.getString(1));
			}
		}
		return values;
	}

	/** The json summaries that the scan wrote for source files of that name. */
	static File[] json(String name) {
		// Matches on the name plus a dot, so json("good.stdf") finds summaries named after
		// good.stdf but not ones for a longer name such as good.stdf2.
		return new File(home.toFile(), "qc/json").listFiles((d, n) -> n.startsWith(name + "."));
	}

	@Test
	void startRefusesLicenceAndMakesDaosAndTables() {
		// Both checks are expected to fail: no licence is accepted in this environment, and the
		// validation function rejects the given serial.
		assertFalse(StdfFileManager.verifyLicense());
		assertFalse(StdfFileManager.getValidation().apply(BigInteger.valueOf(553834991L)));
		// The table name is the failure message, so a missing table is named.
		for (String table : List.of("datastore", "datastorefile", "datafile", "program", "program_test"))
			assertTrue(DatabaseUtils.tableExists(table), table);
		assertNotNull(fm.getDaoManager().getProgramDao());
		// The about text is expected to include where the database is.
		assertTrue(fm.getAboutString().contains(DatabaseConnectionManager.getInstance().getLocationValue()));
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("StdfBackgroundProcessor") && !t.isDaemon()),
				"the background processing keeps a -headless start running");
	}

	@Test
	void storeFilesScannedInSubProcessAndSaved() throws Exception {
		// The store holds one readable STDF file and one text file that is not STDF.
		File store = Files.createDirectories(home.resolve("store")).toFile();
		File good = stdf(new File(store, "good.stdf"), "LOT1");
		File bad = new File(store, "bad.stdf");
		Files.writeString(bad.toPath(), "not an STDF file");
		fm.storeList.addStores(ImmutableList.of(store));
		assertEquals(List.of(store), fm.storeList.getStores().stream().map(FileStore::getStore).collect(Collectors.toList()));
		// Files come back in name order, bad before good.
		assertEquals(List.of(bad, good), fm.storeList.getFiles(new FileStore(store)).stream().map(FileStoreFile::getFile).collect(Collectors.toList()));

		// the processor hands each new file to StdfScan, which refuses to run without a licence: both are reported
		StdfBackgroundProcessor.getInstance().start();
		try {
			// Polls every 100 ms for at most 600 rounds, about 60 seconds, until the store has no
			// unread files; the finally stops the processor even when the wait is interrupted.
			for (int i = 0; i < 600 && !fm.storeList.getUnreadFiles().isEmpty(); i++) Thread.sleep(100);
		} finally {
			StdfBackgroundProcessor.getInstance().stop();
		}
		// Both rows hold -1, the readable file too, since the scan refused to run without a
		// licence.
		assertEquals(List.of("-1", "-1"), column("select read_success from datastorefile where datastore=? order by datastorefile", store.getPath()));

		// behind the check the child writes the summary of the file it can read, goes on past the one it can't, and fails
		assertFalse(RemoteProcessRunner.runRemoteProcess(getClass().getName(), List.of(bad.getPath(), good.getPath()), Logger.getLogger("spry.test")));
		// The unreadable file leaves no summary behind.
		assertEquals(0, json("bad.stdf").length);
		File json = json("good.stdf")[0];
		// Loading the summary stores its lot, site count and program, and the summary file is
		// expected to be gone afterwards.
		StdfScanClient.readJsonFile(json, good);
		assertFalse(json.exists());
		assertEquals(List.of("LOT1"), column("select \"Lot\" from LotInsertionTableModel where \"File Name\"=?", good.getPath()));
		assertEquals(List.of("1"), column("select \"Sites\" from LotInsertionTableModel where \"File Name\"=?", good.getPath()));
		// The MIR's job name PROG1 has been saved as a program row with an id.
		assertNotNull(fm.getDaoManager().getProgramDao().get("PROG1").get(0).getId());

		StatSummaryTableModel stats = StatSummaryTableModel.loadForFiles(List.of(new DataFile(good)), false, true);
		// One row per test number: 100 for the PTRs and 200 for the FTRs.
		assertEquals(2, stats.getRowCount());
		assertEquals(List.of(100L, 200L), List.of(stats.getValueAt(0, 1), stats.getValueAt(1, 1)));
		// For test 100, beside the file path, 3, 2.0, 1.0 and 3.0 are the count, mean, lowest and
		// highest of the results 1, 2 and 3.
		assertEquals(List.of(good.getPath(), 3, 2.0, 1.0f, 3.0f), List.of(stats.getValueAt(0, 0), stats.getValueAt(0, 3), stats.getValueAt(0, 7),
				stats.getValueAt(0, 17), stats.getValueAt(0, 18)));
		int cpk = 0;
		while (!stats.getColumnName(cpk).equals("Cpk")) cpk++;
		// With limits 0 and 5, mean 2 and deviation 1: Cpk = min(5 - 2, 2 - 0) / (3 * 1) = 2 / 3,
		// about 0.667.
		assertEquals(0.667, ((Number) stats.getValueAt(0, cpk)).doubleValue(), 1e-3, "from the scan's mean 2, sd 1 and limits 0..5");
	}

	@Test
	void subLotReportsMadeForScannedFile() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(ReportRunner.class);
		// The preference names LotInsertionTableModel as the sub-lot report to make.
		prefs.put("subLotReports", "spry.model.tables.LotInsertionTableModel");
		try {
			// Scans one file with lot LOT3 directly in this JVM.
			assertTrue(StdfScan.scanFiles(new String[] { stdf(home.resolve("rep.stdf").toFile(), "LOT3").toString() }, false, false));
		} finally {
			// The finally removes the preference and sets the summary stats generator flag back to
			// true, so later tests see it true whatever the scan left.
			prefs.remove("subLotReports");
			BasicSummaryList.setUseSummaryStatsGenerator(true);
		}
		// The report lands under qc/reports, in a folder named by the MIR's lot, as a file named
		// after the source plus .xlsx.
		assertTrue(new File(home.toFile(), "qc/reports/LOT3/rep.stdf.xlsx").exists());
	}

	@Test
	void sameNamedFilesScannedTogetherKeepTheirSummaries() throws Exception {
		File x = stdf(Files.createDirectories(home.resolve("x")).resolve("same.stdf").toFile(), "LOTX");
		File y = stdf(Files.createDirectories(home.resolve("y")).resolve("same.stdf").toFile(), "LOTY");
		// Two files both named same.stdf in different folders, with lots LOTX and LOTY, scanned in
		// one run.
		assertTrue(StdfScan.scanFiles(new String[] { x.getPath(), y.getPath() }, false, false));
		// One summary per source file: two, not one written over by the other.
		assertEquals(2, json("same.stdf").length);
	}

	@Test
	void fileListenerTakesFilesIntoItsStore() throws Exception {
		// The folder under the app directory where the listener writes received files.
		File incoming = new File(FileUtils.getAppDir(), "server_incoming");
		byte[] data = Files.readAllBytes(stdf(home.resolve("sent.stdf").toFile(), "LOT2").toPath());
		fm.enableFileListener();
		// Sends in the listener's format: the name with writeUTF, the length with writeLong, then
		// the bytes.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 26094); DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
			out.writeUTF("sent.stdf");
			out.writeLong(data.length);
			out.write(data);
		} finally {
			// Waits at most 200 rounds of 25 ms, about 5 seconds, for the finished file, then
			// stops listening whether or not it came.
			for (int i = 0; i < 200 && !new File(incoming, "sent.stdf").exists(); i++) Thread.sleep(25);
			fm.disableFileListener();
		}
		// After disabling, a new connection to port 26094 is refused.
		assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), 26094).close());
		// Refreshes the store list so it reads the folders again.
		fm.storeList.refresh();
		// The incoming folder is expected to be a store holding just sent.stdf.
		assertEquals(List.of(new File(incoming, "sent.stdf")),
				fm.storeList.getFiles(new FileStore(incoming)).stream().map(FileStoreFile::getFile).collect(Collectors.toList()));
	}

	@Test
	void jsonWithoutLotSavedUnderLotNull() throws Exception {
		File src = home.resolve("nolot.stdf").toFile();
		File json = home.resolve("nolot.json").toFile();
		// A summary with a source file and program P2 but no lot.
		Files.writeString(json.toPath(), "[{\"sourceFile\": {\"sourceFile\": \"" + src.getPath() + "\"}, \"program\": {\"name\": \"P2\"}}]");
		StdfScanClient.readJsonFile(json, src);
		// The missing lot is saved as the text null.
		assertEquals(List.of("null"), column("select \"Lot\" from LotInsertionTableModel where \"File Name\"=?", src.getPath()));
	}
}
