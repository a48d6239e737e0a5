/*
 * Base class for the table DAOs. Each helper gets the shared connection from
 * DatabaseConnectionManager, locks on that connection object so helpers from different DAOs run
 * one at a time, and wraps failures in DaoException. runUpdate and runSaveMultiple write data,
 * skipping errors that isUniquenessError accepts and committing only when auto-commit is off.
 * retrieve reads rows through a caller-supplied mapper, and addColumnsIfMissing passes schema
 * changes to DatabaseOutput. When getInstance returns null, every helper does nothing and retrieve
 * returns an empty list.
 */
package spry.qlc.dao;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Logger;

import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;

public abstract class AbstractSqlDao<T> implements Dao<T> {
	   /**
	    * Shared by every subclass; each helper logs a warning here before it rethrows an error.
	    */
	   static Logger logger=Logger.getLogger("spry.dao");

	/**
	 * Runs each command in turn, ignoring uniqueness errors, and commits at the end.
	 * @param updates list of separate sql commands
	 */
	protected void runUpdate(List<String> updates) {
		 DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
		 if (mgr!=null) {
	 		Connection conn= mgr.getCurrentConnection();
	 						synchronized(conn) {
			 		        try (Statement s = conn.createStatement()) {
			 		        	 for (String update:updates) {
			 		        	 	try {
			 		        		 s.execute(update);
			 		        		} catch (SQLException se) {
			 		        			// A uniqueness error skips only this command and the
			 		        			// remaining commands still run, so a duplicate insert in
			 		        			// the list has no effect instead of failing.
			 		        			if (!isUniquenessError(se)) {
			 		 		        		 logger.warning("sql error " + se.getErrorCode() + " " + se.getMessage());
			 		 		        		 throw se;
			 		        			}
			 		        		}
			 		        	 }
			 		        	 // With auto-commit on, each execute has already committed.
			 		        	 // Otherwise the whole list commits together here, and an error
			 		        	 // before this line leaves the work uncommitted.
			 		        	 if (!conn.getAutoCommit()) conn.commit();
			 		        } catch (Exception se) {
			 		        	// Both the rethrown SQLException and any runtime exception end up
			 		        	// here and leave as DaoException.
			 		        	throw new DaoException(se);
			 		        }
	 						}
	 					 }
	 }

	/**
	 * Each target gets its own batch: paramSetter must set the parameters and call addBatch, then
	 * executeBatch runs that batch. parentId is not read here. A DaoException thrown by
	 * paramSetter is not a SQLException, so it bypasses the uniqueness check and is wrapped again
	 * by the outer catch.
	 */
	protected <A> void runSaveMultiple(List<A> saveTargets, Long parentId, String saveCommand,
			BiConsumer<PreparedStatement,A> paramSetter) {
		 DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
		 if (mgr!=null) {
	 		Connection conn= mgr.getCurrentConnection();
	 						synchronized(conn) {
			 		        try (PreparedStatement s = conn.prepareStatement(saveCommand)) {
			 		        	 for (A target:saveTargets) {
			 		        	 	try {
			 		        	 		paramSetter.accept(s,target);
			 		        	 		s.executeBatch();
			 		        		} catch (SQLException se) {
			 		        			if (!isUniquenessError(se)) {
			 		 		        		 logger.warning("sql error " + se.getErrorCode() + " " + se.getMessage());
			 		 		        		 throw se;
			 		        			}
			 		        		}
			 		        	 }
			 		        	 if (!conn.getAutoCommit()) conn.commit();
			 		        } catch (Exception se) {
			 		        	se.printStackTrace();
			 		        	throw new DaoException(se);
			 		        }
	 						}
	 					 }
		
	}

	// 19 is SQLite's constraint violation code
	private boolean isUniquenessError (SQLException se) {
		// Error code 0 is handled the same way as 19.
		return (se.getErrorCode()==0  || se.getErrorCode()==19);
	}

	protected void addColumnsIfMissing(String table,Map<String,String> cols) {
		 DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
		 if (mgr!=null) {
	 		Connection conn= mgr.getCurrentConnection();
	 		DatabaseOutput output = new DatabaseOutput(conn);
	 		synchronized(conn) {
	 		        try {
	 		        	output.addMissingColumns(cols.keySet(),table,cols);
	 		        } catch (SQLException se) {
	 		        		 logger.warning("sql error " + se.getErrorCode() + " " + se.getMessage());
	 		        		 throw new DaoException(se);
	 		        }
	 		}
	 	}
	}

	/**
	 * rsHandler is called once per row while the cursor is on that row. A null result drops the
	 * row, so a mapper that returns null on a read error just produces a shorter list.
	 */
	protected List<T> retrieve(String query,Function<ResultSet,T> rsHandler) {
		List<T> values=Lists.newArrayList();
	    DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
		if (mgr!=null) {
			Connection conn = mgr.getCurrentConnection();
			synchronized(conn) {
				try (Statement s = conn.createStatement();
				        ResultSet rs = s.executeQuery(query)) {
					while (rs.next()) {
						T value = rsHandler.apply(rs);
						if (value != null) {
							values.add(value);
						}
			        }
				} catch (Exception se) {
					// The query text is logged at info level to show which statement failed.
					logger.info(query);
					throw new DaoException(se);
				}
			}
		}
		return values;
	}
}
