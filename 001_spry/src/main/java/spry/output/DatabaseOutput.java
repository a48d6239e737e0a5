package spry.output;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Writes to and reads from the tables of a database connection.
 */
public class DatabaseOutput {
	private static final Logger logger = Logger.getLogger("spry.output");
	private final Connection conn;

	public DatabaseOutput(Connection conn) {
		this.conn = conn;
	}

	/** True when the error is a unique or primary key violation in SQLite, PostgreSQL or SQL Server. */
	public static boolean isDuplicateEntry(SQLException se) {
		String msg = se.getMessage() == null ? "" : se.getMessage();
		return "23505".equals(se.getSQLState()) || se.getErrorCode() == 2627 || se.getErrorCode() == 2601
				|| (se.getErrorCode() == 19 && (msg.contains("UNIQUE") || msg.contains("PRIMARY KEY")));
	}

	/** Adds to the table each of the columns that it lacks, with its type from colTypes. */
	public void addMissingColumns(Set<String> columns, String table, Map<String, String> colTypes) throws SQLException {
		Set<String> existing = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery("select * from " + table + " where 1=0")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) existing.add(md.getColumnName(i));
		}
		try (Statement s = conn.createStatement()) {
			for (String col : columns) {
				if (!existing.contains(col)) s.execute("alter table " + table + " add column \"" + col + "\" " + colTypes.get(col));
			}
		}
		if (!conn.getAutoCommit()) conn.commit();
	}

	/** Runs one statement and commits it; false when it fails. */
	public boolean runCommand(String command) {
		try (Statement s = conn.createStatement()) {
			s.execute(command);
			if (!conn.getAutoCommit()) conn.commit();
			return true;
		} catch (SQLException se) {
			logger.warning(command + ": " + se);
			return false;
		}
	}
}
