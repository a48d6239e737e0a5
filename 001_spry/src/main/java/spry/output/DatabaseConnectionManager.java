package spry.output;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import spry.util.FileUtils;

/**
 * Holds the program's database connection: a SQLite file in the app directory, or the PostgreSQL
 * database that the system property spry.db.url names (with spry.db.user and spry.db.password).
 * Also holds the SQL Server connection of the connect string set by the TADS processor.
 */
public class DatabaseConnectionManager {
	public static final String URL_PROPERTY = "spry.db.url";
	static final String SQLITE_FILE = "qc.db";
	private static final Logger logger = Logger.getLogger("spry.output");
	private static DatabaseConnectionManager instance = null;

	private Connection connection = null;
	private Connection sqlServerConnection = null;
	private String sqlServerConnectString = null;

	public static synchronized DatabaseConnectionManager getInstance() {
		if (instance == null) instance = new DatabaseConnectionManager();
		return instance;
	}

	private boolean isPostgres() {
		return System.getProperty(URL_PROPERTY) != null;
	}

	/** The database in use: the PostgreSQL URL, or the path of the SQLite file. */
	public String getLocationValue() {
		return isPostgres() ? System.getProperty(URL_PROPERTY) : new File(FileUtils.getAppDir(), SQLITE_FILE).getAbsolutePath();
	}

	/**
	 * Opens the connection on first use; callers commit their own work. Null when the database
	 * can't be opened.
	 */
	public synchronized Connection getCurrentConnection() {
		try {
			if (connection == null || connection.isClosed()) {
				if (isPostgres()) {
					Properties props = new Properties();
					for (String key : new String[] { "user", "password" }) {
						if (System.getProperty("spry.db." + key) != null) props.setProperty(key, System.getProperty("spry.db." + key));
					}
					// a failed statement is rolled back alone, as in SQLite, not the whole transaction
					props.setProperty("autosave", "always");
					connection = DriverManager.getConnection(getLocationValue(), props);
				} else {
					connection = DriverManager.getConnection("jdbc:sqlite:" + getLocationValue());
				}
				connection.setAutoCommit(false);
			}
		} catch (SQLException se) {
			logger.warning("Could not open database " + getLocationValue() + ": " + se);
			connection = null;
		}
		return connection;
	}

	public void setSqlServerConnectString(String connectString) {
		this.sqlServerConnectString = connectString;
	}

	/** The SQL Server connection of the connect string, or null when there is none or it doesn't answer. */
	public synchronized Connection getSqlServerConnection() {
		if (sqlServerConnectString == null) return null;
		try {
			if (sqlServerConnection == null || sqlServerConnection.isClosed())
				sqlServerConnection = DriverManager.getConnection(sqlServerConnectString);
		} catch (SQLException se) {
			logger.warning("Could not connect to SQL Server: " + se);
			sqlServerConnection = null;
		}
		return sqlServerConnection;
	}

	/** Commits what is pending and closes both connections; the next use opens them again. */
	public synchronized void close() {
		for (Connection c : new Connection[] { connection, sqlServerConnection }) {
			if (c == null) continue;
			try {
				if (!c.isClosed() && !c.getAutoCommit()) c.commit();
				c.close();
			} catch (SQLException se) {
				logger.warning(se.toString());
			}
		}
		connection = null;
		sqlServerConnection = null;
	}

	public String getPrimaryKeyLine() {
		return isPostgres() ? "id serial primary key" : "id integer primary key autoincrement";
	}

	public String getUniqueConstraint(ImmutableList<String> columns) {
		return "unique (" + String.join(",", columns) + ")";
	}

	public String getForeignKeyLine(String table, String column, String refTable, String refColumn) {
		return "constraint " + table + "_" + column + "_fk foreign key (" + column + ") references " + refTable + "(" + refColumn + ")";
	}
}
