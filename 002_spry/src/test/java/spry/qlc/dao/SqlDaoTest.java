/*
 * Tests the DAOs of SqlDaoManager against SQLite in a temporary user home, and is the base that
 * PostgresDaoTest reruns on PostgreSQL. @BeforeAll moves user.home, closes any earlier connection,
 * drops the store, file and report tables and makes the manager, which creates the tables again;
 * @BeforeEach empties every table the tests touch and names two store folders with one file each.
 * @AfterAll closes the connection and puts user.home back. Each test saves, lists and deletes
 * through one DAO and checks the rows left.
 */
package spry.qlc.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import spry.input.DataFile;
import spry.model.ModelClassFactory;
import spry.model.Program;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;

/** The DAOs on SQLite in a temporary user home (PostgresDaoTest runs the same on PostgreSQL). */
public class SqlDaoTest {
	static Path home;
	static String oldHome;
	/**
	 * Set once by open; a test that reopens the database replaces it.
	 */
	static SqlDaoManager daos;
	/**
	 * Set before each test: folders a and b under home, with a1.stdf and b1.stdf inside them; the
	 * two files are never written to disk.
	 */
	File storeA, storeB, a1, b1;

	@BeforeAll
	static void open() throws Exception {
		oldHome = System.getProperty("user.home");
		home = Files.createTempDirectory("spryhome").toRealPath();
		System.setProperty("user.home", home.toString());
		DatabaseConnectionManager.getInstance().close();
		// Dropping with if exists lets the setup pass on a new database as well as on one left by
		// an earlier run.
		run("drop table if exists datastore", "drop table if exists datastorefile", "drop table if exists datafile",
				"drop table if exists LotInsertionTableModel", "drop table if exists StatSummaryTableModel");
		// The manager creates the tables that clear then empties.
		daos = new SqlDaoManager();
	}

	@AfterAll
	static void close() {
		DatabaseConnectionManager.getInstance().close();
		ModelClassFactory.getFactory(Program.class).setCreateFunc(null); // ProgramDao's, on this database
		System.setProperty("user.home", oldHome);
	}

	/**
	 * Runs each command through DatabaseOutput on the current connection and fails the test,
	 * naming the command, when one does not succeed.
	 */
	static void run(String... commands) {
		DatabaseOutput out = new DatabaseOutput(DatabaseConnectionManager.getInstance().getCurrentConnection());
		for (String c : commands) assertTrue(out.runCommand(c), c);
	}

	@BeforeEach
	void clear() throws Exception {
		// Emptied before each test so rows from one test never show in another's listings.
		run("delete from datastore", "delete from datastorefile", "delete from datafile", "delete from program",
				"delete from LotInsertionTableModel", "delete from StatSummaryTableModel");
		storeA = Files.createDirectories(home.resolve("a")).toFile();
		storeB = Files.createDirectories(home.resolve("b")).toFile();
		a1 = new File(storeA, "a1.stdf");
		b1 = new File(storeB, "b1.stdf");
	}

	static List<String> files() {
		// Each row as store folder name, a slash, then file name, such as a/a1.stdf.
		return daos.getFileStoreFileDao().getAll().stream().map(f -> f.getFileStore().getStore().getName() + "/" + f.getFile().getName())
				.collect(Collectors.toList());
	}

	@Test
	void storesAndFilesSavedListedDeleted() {
		FileStore a = new FileStore(storeA);
		daos.getFileStoreDao().save(a);
		assertTrue(daos.getFileStoreFileDao().save(new FileStoreFile(a, a1)));
		assertFalse(daos.getFileStoreFileDao().save(new FileStoreFile(a, a1)), "a duplicate row is ignored");
		// reopening an existing database keeps its rows
		DatabaseConnectionManager.getInstance().close();
		// A new manager on the reopened database must find the rows saved before the close.
		daos = new SqlDaoManager();
		assertEquals(List.of(storeA), daos.getFileStoreDao().getAll().stream().map(FileStore::getStore).collect(Collectors.toList()));
		assertEquals(List.of("a/a1.stdf"), files());
		daos.getFileStoreFileDao().delete(new FileStoreFile(a, a1));
		assertEquals(List.of(), files());
	}

	@Test
	void dataFilesSavedListedDeleted() {
		// Two DataFiles for the same file a1, differing only in the second argument, are kept as
		// two rows and listed in save order.
		DataFile z1 = new DataFile(a1, "x.stdf"), z2 = new DataFile(a1, "y.stdf");
		daos.getDataFileDao().save(z1);
		daos.getDataFileDao().save(z2);
		assertEquals(List.of(z1, z2), daos.getDataFileDao().getAll());
		daos.getDataFileDao().delete(z1);
		assertEquals(List.of(z2), daos.getDataFileDao().getAll());
	}

	@Test
	void programsSavedFoundDeleted() {
		ProgramDao dao = daos.getProgramDao();
		Program p = new Program("P1");
		dao.save(p);
		Program again = new Program("P1");
		dao.save(again);
		assertEquals(p.getId(), again.getId(), "a duplicate name keeps its row");
		// Looking up by name gives the single row.
		assertEquals(List.of(p.getId()), dao.get("P1").stream().map(Program::getId).collect(Collectors.toList()));
		dao.delete(p);
		assertEquals(List.of(), dao.get("P1"));
	}

	@Test
	void deletedStoreRowsRemoved() throws Exception {
		FileStore a = new FileStore(storeA), b = new FileStore(storeB);
		for (FileStore s : List.of(a, b)) daos.getFileStoreDao().save(s);
		daos.getFileStoreFileDao().save(new FileStoreFile(a, a1));
		daos.getFileStoreFileDao().save(new FileStoreFile(b, b1));
		Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
		// the tables that the manager made, which nothing else has saved to yet
		Map<String, String> fileColumn = Map.of("LotInsertionTableModel", "\"Containing File\"", "StatSummaryTableModel", "\"File\"");
		for (File f : List.of(a1, b1)) {
			for (Map.Entry<String, String> t : fileColumn.entrySet()) {
				// Puts the canonical path of a1 and of b1 into the file column of each report
				// table; the column names are quoted.
				try (PreparedStatement ps = conn.prepareStatement("insert into " + t.getKey() + " (" + t.getValue() + ") values (?)")) {
					ps.setString(1, f.getCanonicalPath());
					ps.executeUpdate();
				}
			}
		}
		conn.commit();
		// Deleting store a is expected to drop its store row, its file row and every report row
		// naming a1, while all of b's rows stay.
		daos.getFileStoreDao().delete(a);
		assertEquals(List.of(storeB), daos.getFileStoreDao().getAll().stream().map(FileStore::getStore).collect(Collectors.toList()));
		assertEquals(List.of("b/b1.stdf"), files());
		for (Map.Entry<String, String> t : fileColumn.entrySet()) {
			List<String> left = new ArrayList<>();
			try (PreparedStatement ps = conn.prepareStatement("select " + t.getValue() + " from " + t.getKey()); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) left.add(rs.getString(1));
			}
			// Only b1's path is left in each table; the table name is the failure message.
			assertEquals(List.of(b1.getCanonicalPath()), left, t.getKey());
		}
	}
}
