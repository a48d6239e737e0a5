package spry.input;

import java.io.File;
import java.io.Serializable;

/**
 * A source file of data. For a zip or gzip source, stdfFile names the STDF entry inside it; for a
 * plain file it is null.
 */
public class DataFile implements Comparable<DataFile>, Serializable {
	private static final long serialVersionUID = 1L;

	private final File sourceFile;
	private final String stdfFile;
	private String description;

	public DataFile(File sourceFile) {
		this(sourceFile, null);
	}

	public DataFile(File sourceFile, String stdfFile) {
		this.sourceFile = sourceFile;
		this.stdfFile = stdfFile;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public String getStdfFile() {
		return stdfFile;
	}

	public String getName() {
		return sourceFile == null ? "" : sourceFile.getName();
	}

	/**
	 * The description set (e.g. the user's comment), else the source file's name followed by the
	 * entry inside it where there is one.
	 */
	public String getDescription() {
		if (description != null) return description;
		return stdfFile == null ? getName() : getName() + ":" + stdfFile;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return getDescription();
	}

	@Override
	public int compareTo(DataFile o) {
		return toKey().compareTo(o.toKey());
	}

	private String toKey() {
		return (sourceFile == null ? "" : sourceFile.getAbsolutePath()) + "|" + (stdfFile == null ? "" : stdfFile);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DataFile && toKey().equals(((DataFile) o).toKey());
	}

	@Override
	public int hashCode() {
		return toKey().hashCode();
	}
}
