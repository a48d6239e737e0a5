package spry.qlc.dao;

/** Hands out the one DAO of each kind that the program uses. */
public interface DaoSingletonManager {
	FileStoreDao getFileStoreDao();

	FileStoreFileDao getFileStoreFileDao();

	DataFileDao getDataFileDao();

	ProgramDao getProgramDao();
}
