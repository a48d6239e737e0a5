/*
 * Stores DataFile pairs of source-file path and standard name in the two-column datafile table.
 * Writes go through runParameterizedUpdate, which passes one row of values to the inherited
 * runSaveMultiple; getAll reads the table directly.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import spry.input.DataFile;
import spry.output.DatabaseConnectionManager;

public class DataFileDao extends AbstractSqlDao<DataFile>{

	private static final String TABLE="datafile";
	@Override
	public Optional<DataFile> get(long id) {
		return null;
	}

	@Override
	public List<DataFile> getAll() {
		List<DataFile> dataFiles = Lists.newArrayList();
		try {
			// Reads without locking the connection, unlike the inherited helpers.
			Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
			try(Statement st=conn.createStatement();
					ResultSet rs = st.executeQuery("select source_file,standard_name from datafile order by source_file,standard_name"))
			{
				while (rs.next()) {
					String source=rs.getString(1);
					String stdf = rs.getString(2);
					// Column 1 becomes the File and column 2 the standard name, matching the order
					// in the select.
					dataFiles.add(new DataFile(new File(source),stdf));
				}

			}
			return dataFiles;
		} catch (SQLException se) {
			throw new DaoException(se);
		}
	}

	@Override
	public boolean save(DataFile t) {
		// The positional insert depends on the column order source_file, standard_name set by
		// createTable. A duplicate row counts as a uniqueness error and is skipped, so true is
		// returned in that case too.
		runParameterizedUpdate("insert into " + TABLE + " values (?,?)",
				t.getSourceFile().getAbsolutePath(), t.getStdfFile());
		return true;
	}

	@Override
	public void delete(DataFile t) {
		 // Matches on the absolute path, the same form that save stores.
		 runParameterizedUpdate("delete from " + TABLE + " where source_file=? and standard_name=?",
				 t.getSourceFile().getAbsolutePath(), t.getStdfFile());
	}

	private void runParameterizedUpdate(String command, Object... params) {
		// The Object[] type witness builds a one-element list whose element is the whole params
		// array, so the lambda binds every value to one statement, with params[i] at position i+1.
		runSaveMultiple(ImmutableList.<Object[]>of(params), null, command, (ps, values) -> {
			try {
				for (int i = 0; i < values.length; i++) {
					ps.setObject(i + 1, values[i]);
				}
				ps.addBatch();
			} catch (SQLException se) {
				throw new DaoException(se);
			}
		});
	}

	@Override
	public void createTable() {
		runUpdate(ImmutableList.of("create table if not exists " + TABLE + "(source_file varchar(255), standard_name varchar(255))"));
	}
}
