/*
 * Tracks each file found in a file store in the datastorefile table, together with whether reading
 * it succeeded and any error text. save adds a row marked unread (read_success 0), getUnread lists
 * those rows, and setReadResult records the outcome, so a file drops off the unread list once its
 * result is set. Rows are keyed by the canonical paths of the store and the file.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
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
import spry.output.DatabaseOutput;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;

public class FileStoreFileDao extends AbstractSqlDao<FileStoreFile>{

	private static final String TABLE="datastorefile";
	@Override
	public Optional<FileStoreFile> get(long id) {
		return null;
	}

	@Override
	public List<FileStoreFile> getAll() {
		List<FileStoreFile> fsList = Lists.newArrayList();
		try {
			Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
			try(Statement st=conn.createStatement();
					ResultSet rs = st.executeQuery("select datastore,datastorefile from datastorefile order by datastore"))
			{
				// Rows come sorted by store, so consecutive rows for the same store share one
				// FileStore instance; a new instance is built only when the name changes.
				FileStore lastFs=null;
				while (rs.next()) {
					String fsName=rs.getString(1);
					String fName = rs.getString(2);
					// Compares the stored name with getAbsolutePath of the previous store's
					// directory.
					if (lastFs==null || !lastFs.getStore().getAbsolutePath().equals(fsName)) {
						lastFs= new FileStore(new File(fsName));
					}
					fsList.add(new FileStoreFile(lastFs,new File(fName)));
				}

			}
			return fsList;
		} catch (SQLException se) {
			throw new DaoException(se);
		}
	}

	@Override
	public boolean save(FileStoreFile t) {
		try {
			Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
			    // Locks the shared connection like the inherited helpers, but inserts directly so
			    // that a duplicate can be reported through the return value.
			    synchronized (conn) {
			    	// The two trailing constants set read_success to 0 (unread) and read_error to
			    	// an empty string.
			    	String addFileStatement = "insert into datastorefile values(?,?,0, '')";
			    	PreparedStatement s = conn.prepareStatement(addFileStatement);
			    	s.setString(1, t.getFileStore().getStore().getCanonicalPath());
			    	s.setString(2, t.getFile().getCanonicalPath());
			    	try {
			    	  s.executeUpdate();
			    	  conn.commit();
			    	} catch (SQLException se) {
			    		// A duplicate, as judged by DatabaseOutput.isDuplicateEntry, returns false
			    		// instead of throwing; any other error propagates and becomes
			    		// DaoException.
			    		if (!DatabaseOutput.isDuplicateEntry(se)) {
			    			logger.warning(se.toString());
			    			throw se;
			    		}
			    		return false;
			    	}
			    	s.close();
			    }
			    return true;
			} catch (SQLException ose) {
				throw new DaoException(ose);
			} catch (IOException io) {
				throw new DaoException(io);
			}
	}

	@Override
	public void delete(FileStoreFile t) {
		// Both keys are canonical paths, the form save writes, so the delete matches the rows save
		// created.
		runSaveMultiple(ImmutableList.of(t), null, "delete from " + TABLE + " where datastore=? and datastorefile=?", (ps, f) -> {
			try {
				ps.setString(1, f.getFileStore().getStore().getCanonicalPath());
				ps.setString(2, f.getFile().getCanonicalPath());
				ps.addBatch();
			} catch (SQLException | IOException e) {
				throw new DaoException(e);
			}
		});
	}

	/** The files not scanned yet (read_success 0). */
	public List<FileStoreFile> getUnread() {
		// Each row gets its own FileStore, unlike getAll, and results are ordered by file path.
		return retrieve("select datastore,datastorefile from " + TABLE + " where read_success=0 order by datastorefile", rs -> {
			try {
				return new FileStoreFile(new FileStore(new File(rs.getString(1))), new File(rs.getString(2)));
			} catch (SQLException e) {
				throw new DaoException(e);
			}
		});
	}

	/** Records the outcome of scanning the file: read (1), or not (-1) with the error. */
	public void setReadResult(File file, boolean success, String error) {
		// Matches only on the file path, so the file is updated under every store that lists it.
		// For example, success false with error "bad header" stores read_success -1 and read_error
		// "bad header"; success true stores 1 and an empty string and ignores error.
		runSaveMultiple(ImmutableList.of(file), null, "update " + TABLE + " set read_success=?, read_error=? where datastorefile=?", (ps, f) -> {
			try {
				ps.setInt(1, success ? 1 : -1);
				ps.setString(2, success ? "" : error);
				ps.setString(3, f.getCanonicalPath());
				ps.addBatch();
			} catch (SQLException | IOException e) {
				throw new DaoException(e);
			}
		});
	}

	@Override
	public void createTable() {
		// The table is created without read_error. addColumnsIfMissing then appends it as the
		// fourth column, where save's positional insert expects it, and also adds it to older
		// tables that lack it.
		runUpdate(ImmutableList.of("create table if not exists " + TABLE + "(datastore varchar,datastorefile varchar, read_success int, primary key(datastore,datastorefile))"));
		// the fourth value that save() inserts
		addColumnsIfMissing(TABLE, ImmutableMap.of("read_error", "varchar"));
	}
}
