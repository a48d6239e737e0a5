/*
 * Joins several stores into one view: each added store's files and lot insertions, plus the
 * records of record-based stores, are appended to the inherited lists, so the inherited queries
 * run across all of them. Saving is refused.
 */
package spry.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Several files' stores seen as one: their files, insertions, parts and records together.
 */
public class MultiFileDataStore extends RecordBasedDataStore {
	private static final long serialVersionUID = 1L;

	private final List<DataStore> dataStores = new ArrayList<>();

	public MultiFileDataStore(List<DataStore> stores) {
		for (DataStore ds : stores)
			add(ds);
	}

	/**
	 * Holds references to the member's own objects; recordsChanged drops the inherited cached
	 * views so they are rebuilt with the new insertions.
	 */
	private void add(DataStore ds) {
		dataStores.add(ds);
		for (int i = 0; i < ds.getDataFileCount(); i++)
			dataFiles.add(ds.getDataFile(i));
		lotInsertions.addAll(ds.getLotInsertions());
		if (ds instanceof RecordBasedDataStore)
			records.addAll(((RecordBasedDataStore) ds).getRecords());
		recordsChanged();
	}

	public List<DataStore> getDataStores() {
		return dataStores;
	}

	@Override
	public boolean isSaveAllowed(StringBuffer errorString) {
		errorString.append("Several files are open together; merge them into one before saving");
		return false;
	}

	@Override
	public void save(OutputStream output) throws IOException {
		throw new IOException("A store of several files cannot be saved as one file");
	}

	@Override
	public DataStore mergeDataStore(DataStore newDs, boolean deleteSuperseded) {
		// A multi-file store is unpacked into its member stores, so the list of stores stays one
		// level deep.
		if (newDs instanceof MultiFileDataStore)
			((MultiFileDataStore) newDs).dataStores.forEach(this::add);
		else if (newDs != null)
			add(newDs);
		fireChanged();
		return this;
	}

	@Override
	public void clear() {
		dataStores.forEach(DataStore::clear);
		dataStores.clear();
		dataFiles.clear();
		super.clear();
	}
}
