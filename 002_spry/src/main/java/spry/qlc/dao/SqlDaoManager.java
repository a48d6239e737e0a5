package spry.qlc.dao;

/** The DAOs on the current SQL database; creating it creates their tables. */
public class SqlDaoManager implements DaoSingletonManager {
	private final FileStoreDao fileStoreDao = new FileStoreDao();
	private final FileStoreFileDao fileStoreFileDao = new FileStoreFileDao();
	private final DataFileDao dataFileDao = new DataFileDao();
	private final ProgramDao programDao = new ProgramDao();

	public SqlDaoManager() {
		fileStoreDao.createTable();
		fileStoreFileDao.createTable();
		dataFileDao.createTable();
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
