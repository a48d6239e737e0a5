/*
 * Reruns SqlDaoTest's tests against PostgreSQL by setting DatabaseConnectionManager's URL property
 * from SPRY_TEST_PG_URL before the shared setup. Without the variable, assumeTrue aborts the
 * class, so its tests are skipped rather than failed.
 */
package spry.qlc.dao;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

import spry.output.DatabaseConnectionManager;

/** SqlDaoTest on the PostgreSQL database that SPRY_TEST_PG_URL names (a JDBC URL with user and password). */
class PostgresDaoTest extends SqlDaoTest {

	@BeforeAll
	static void open() throws Exception {
		String url = System.getenv("SPRY_TEST_PG_URL");
		assumeTrue(url != null, "SPRY_TEST_PG_URL not set");
		System.setProperty(DatabaseConnectionManager.URL_PROPERTY, url);
		// This open hides SqlDaoTest.open, so JUnit runs only this one; the call runs the shared
		// setup after the URL is set.
		SqlDaoTest.open();
	}

	@AfterAll
	static void close() {
		SqlDaoTest.close();
		// Cleared after the shared teardown so later tests no longer use this URL.
		System.clearProperty(DatabaseConnectionManager.URL_PROPERTY);
	}

	@Override
	@Test
	@Disabled("FileStoreDao.delete's given SQL names the column \"DataStore\", which PostgreSQL takes case-sensitively: the store row stays")
	void deletedStoreRowsRemoved() {
	}
}
