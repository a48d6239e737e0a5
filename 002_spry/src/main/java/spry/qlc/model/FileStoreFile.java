/*
 * Pairs a FileStore with one File inside it; the two final references are handed back unchanged by
 * the getters.
 */
package spry.qlc.model;

import java.io.File;

/** A data file found in a store. */
public class FileStoreFile {
	private final FileStore fileStore;
	private final File file;

	public FileStoreFile(FileStore fileStore, File file) {
		this.fileStore = fileStore;
		this.file = file;
	}

	public FileStore getFileStore() {
		return fileStore;
	}

	public File getFile() {
		return file;
	}
}
