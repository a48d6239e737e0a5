package spry.output;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import spry.input.DataFile;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.util.StringUtils;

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

	/**
	 * Adds the model's rows to the table (made, or given the columns it lacks, first), one quoted
	 * column per model column; returns the number of rows written.
	 */
	public int saveModel(TableModel model, String table) throws SQLException {
		Map<String, String> types = new LinkedHashMap<>();
		for (int c = 0; c < model.getColumnCount(); c++)
			types.put(model.getColumnName(c), sqlType(model.getColumnClass(c)));
		StringBuilder create = new StringBuilder("create table if not exists " + table + " (");
		StringBuilder insert = new StringBuilder("insert into " + table + " (");
		StringBuilder marks = new StringBuilder();
		for (Map.Entry<String, String> e : types.entrySet()) {
			String sep = marks.length() == 0 ? "" : ",";
			create.append(sep).append('"').append(e.getKey()).append("\" ").append(e.getValue());
			insert.append(sep).append('"').append(e.getKey()).append('"');
			marks.append(sep).append('?');
		}
		try (Statement s = conn.createStatement()) {
			s.execute(create.append(')').toString());
		}
		addMissingColumns(types.keySet(), table, types);
		try (PreparedStatement ps = conn.prepareStatement(insert + ") values (" + marks + ")")) {
			for (int row = 0; row < model.getRowCount(); row++) {
				for (int c = 0; c < model.getColumnCount(); c++) {
					Object v = toDb(model.getValueAt(row, c));
					if (v == null)
						ps.setNull(c + 1, sqlTypeCode(model.getColumnClass(c)));
					else
						ps.setObject(c + 1, v);
				}
				ps.addBatch();
			}
			ps.executeBatch();
		}
		if (!conn.getAutoCommit()) conn.commit();
		return model.getRowCount();
	}

	/** Reads into the model the stored rows of each file (whose path its first column holds). */
	public static void loadModelForFiles(Collection<DataFile> files, AbstractDataStoreBasedTableModel<?> tm) throws SQLException {
		tm.recreateTable(); // a new StatSummaryTableModel has no columns yet
		for (DataFile f : files)
			loadModel(tm, "\"" + tm.getColumnName(0) + "\"=?", f.getSourceFile().getAbsolutePath());
	}

	/**
	 * Reads the rows of the model's table that the where clause (null for all) takes: each becomes
	 * a new row (from the model's RetrievedObjectCreator) filled cell by cell through setValueAt.
	 */
	public static int loadModel(AbstractDataStoreBasedTableModel<?> tm, String where, Object... params) throws SQLException {
		Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
		String query = "select * from " + tm.getClass().getSimpleName() + (where == null ? "" : " where " + where);
		int count = 0;
		synchronized (conn) {
			try (PreparedStatement ps = conn.prepareStatement(query)) {
				for (int i = 0; i < params.length; i++)
					ps.setObject(i + 1, params[i]);
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					List<int[]> columns = new ArrayList<>();
					for (int i = 1; i <= md.getColumnCount(); i++)
						for (int c = 0; c < tm.getColumnCount(); c++)
							if (tm.getColumnName(c).equalsIgnoreCase(md.getColumnName(i)))
								columns.add(new int[] { i, c });
					while (rs.next()) {
						tm.getRetrievedObjectCreator().instantiateNextRow();
						int row = tm.getRowCount() - 1;
						for (int[] ic : columns)
							if (rs.getObject(ic[0]) != null) // a new row's cells start empty
								tm.setValueAt(fromDb(rs.getObject(ic[0]), tm.getColumnClass(ic[1])), row, ic[1]);
						count++;
					}
				}
			}
		}
		return count;
	}

	private static boolean isWhole(Class<?> c) {
		return c == Integer.class || c == Long.class || c == Short.class || c == Byte.class || c == Boolean.class;
	}

	private static boolean isReal(Class<?> c) {
		return c == Float.class || c == Double.class || c == Number.class;
	}

	private static String sqlType(Class<?> c) {
		return isWhole(c) ? "bigint" : isReal(c) ? "double precision" : "varchar";
	}

	private static int sqlTypeCode(Class<?> c) {
		return isWhole(c) ? Types.BIGINT : isReal(c) ? Types.DOUBLE : Types.VARCHAR;
	}

	private static Object toDb(Object v) {
		if (v == null || v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Double)
			return v;
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v instanceof Boolean)
			return (Boolean) v ? 1L : 0L;
		if (v instanceof File)
			return ((File) v).getAbsolutePath();
		if (v instanceof Date)
			return StringUtils.makeDateTime((Date) v);
		return v.toString();
	}

	private static Object fromDb(Object v, Class<?> c) {
		if (v == null)
			return null;
		Number n = v instanceof Number ? (Number) v : null;
		if (n == null && (isWhole(c) || isReal(c))) {
			try {
				n = Double.valueOf(v.toString());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (c == Integer.class) return n.intValue();
		if (c == Long.class) return n.longValue();
		if (c == Short.class) return n.shortValue();
		if (c == Boolean.class) return n.longValue() != 0;
		if (c == Float.class) return n.floatValue();
		if (isReal(c)) return n.doubleValue();
		if (c == File.class) return new File(v.toString());
		return v.toString();
	}
}
