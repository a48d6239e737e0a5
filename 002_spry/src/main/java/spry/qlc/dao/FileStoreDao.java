/*
 * Keeps the list of file stores in the one-column datastore table, keyed by canonical path.
 * Deleting a store removes, by hand, the dependent rows in lotinsertiontablemodel, datastorefile
 * and StatSummaryTableModel, one committed statement at a time.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import spry.output.DatabaseConnectionManager;
import spry.qlc.model.FileStore;

public class FileStoreDao extends AbstractSqlDao<FileStore>{

	@Override
	public Optional<FileStore> get(long id) {
		return null;
	}

	@Override
	public List<FileStore> getAll() {
		List<FileStore> fsList = Lists.newArrayList();
		try {
			Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
			try(Statement st=conn.createStatement();
					ResultSet rs =st.executeQuery("select * from datastore")) {
				while (rs.next()) {
					String name=rs.getString(1);
					fsList.add(new FileStore(new File(name)));
				}
			}
			return fsList;
		} catch (SQLException se) {
			throw new DaoException(se);
		}
	}

	@Override
	public boolean save(FileStore f) {
		try {
			String addStore="insert into datastore values(?)";
			// getCanonicalPath can throw IOException, which is wrapped as DaoException.
			runParameterizedUpdate(addStore, f.getStore().getCanonicalPath());
			return true;
		} catch (IOException io) {
			throw new DaoException(io);
		}
	}

	@Override
	public void delete(FileStore store) {
		try {
			String storePath = store.getStore().getCanonicalPath();
			// Removes insertion rows whose containing file belongs to this store, plus any whose
			// file is no longer listed in datastorefile. It must run before delFiles, because the
			// first subquery finds the store's files through the rows that delFiles removes.
			String delLotIns = "delete from lotinsertiontablemodel where exists (select * from datastorefile where datastore=?"
				+ " and datastorefile.datastorefile=lotinsertiontablemodel.\"Containing File\")"
				+ " or not exists (select 1 from datastorefile df2 where df2.datastorefile=lotinsertiontablemodel.\"Containing File\")";
			runParameterizedUpdate(delLotIns, storePath);
			String delFiles = "delete from datastorefile where datastore=?" ;
			// Each call commits on its own when auto-commit is off, so an error at a later step
			// leaves the earlier deletions in place.
			runParameterizedUpdate(delFiles, storePath);
			String delStore = "delete from datastore where \"DataStore\"=?";
			runParameterizedUpdate(delStore, storePath);
			// Runs last so it sees datastorefile after this store's files are gone; summaries for
			// files still listed under other stores remain.
			String delStats = "delete from StatSummaryTableModel where not exists (select 1 from datastorefile d where d.datastorefile=\"File\")";
			runUpdate(ImmutableList.of(delStats));
		} catch (IOException io) {
			throw new DaoException(io);
		}
	}

	private void runParameterizedUpdate(String command, Object... params) {
		// The explicit Object[] type keeps the array as a single list element, so params[i] binds
		// to parameter i+1 of one statement.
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
		String create = "create table if not exists datastore (datastore varchar , primary key(datastore))";
		runUpdate(ImmutableList.of(create));
	}
}
