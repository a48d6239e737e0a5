package spry.qlc.model;

import java.io.File;

/** A folder of data files that the file manager watches. */
public class FileStore {
	private final File store;

	public FileStore(File store) {
		this.store = store;
	}

	public File getStore() {
		return store;
	}
}
