package spry.model;

/**
 * Told when a data store has finished loading or its contents changed.
 */
public interface DataStoreListener {
	void dataStoreChanged(DataStore dataStore);
}
