/*
 * Holds one instance of each DAO, all made with the manager, and prepares the database in the
 * constructor before any getter is used. It creates the tables of three DAOs, recreates the
 * statistics model's table, and then saves the lot-insertion and statistics models through
 * DatabaseOutput on the current connection.
 */
package spry.qlc.dao;

import java.sql.SQLException;

import spry.model.tables.LotInsertionTableModel;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.ui.pro.StatSummaryTableModel;

/**
 * The DAOs on the current SQL database; creating it creates their tables, and the tables of the
 * models that FileStoreDao.delete clears.
 */
public class SqlDaoManager implements DaoSingletonManager {
	private final FileStoreDao fileStoreDao = new FileStoreDao();
	private final FileStoreFileDao fileStoreFileDao = new FileStoreFileDao();
	private final DataFileDao dataFileDao = new DataFileDao();
	private final ProgramDao programDao = new ProgramDao();

	public SqlDaoManager() {
		fileStoreDao.createTable();
		fileStoreFileDao.createTable();
		dataFileDao.createTable();
		StatSummaryTableModel stats = new StatSummaryTableModel(true);
		stats.recreateTable(); // its File column
		try {
			DatabaseOutput out = new DatabaseOutput(DatabaseConnectionManager.getInstance().getCurrentConnection());
			out.saveModel(new LotInsertionTableModel(), "LotInsertionTableModel");
			out.saveModel(stats, "StatSummaryTableModel");
		} catch (SQLException se) {
			// An SQLException while saving the models is rethrown as the unchecked DaoException,
			// so the manager is not constructed.
			throw new DaoException(se);
		}
	}

	@Override
	public FileStoreDao getFileStoreDao() {
		return fileStoreDao;
	}

	@Override
	public FileStoreFileDao getFileStoreFileDao() {
		return fileStoreFileDao;
	}

	@Override
	public DataFileDao getDataFileDao() {
		return dataFileDao;
	}

	@Override
	public ProgramDao getProgramDao() {
		return programDao;
	}
}
