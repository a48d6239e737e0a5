package spry.output;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseUtils {

	/** True when the current database holds the table, under its name as given or in lower case. */
	public static boolean tableExists(String table) {
		Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
		if (conn == null) return false;
		synchronized (conn) {
			try {
				DatabaseMetaData md = conn.getMetaData();
				for (String name : new String[] { table, table.toLowerCase() }) {
					try (ResultSet rs = md.getTables(null, null, name, null)) {
						if (rs.next()) return true;
					}
				}
			} catch (SQLException se) {
				return false;
			}
		}
		return false;
	}
}
