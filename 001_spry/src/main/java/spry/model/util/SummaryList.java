package spry.model.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A collection of summary objects that implement the ResultsSummary interface
 * and organize them as two lists: a combined summary list
 * that has combined stats over all results stored as a single value for each row key,
 * and a specific summary list that stores individual stats for row+column combinations.
 */
public abstract class SummaryList<R extends Comparable<R>, C extends Comparable<C>, 
	V extends ResultsSummary<R, C>> implements Serializable {
	
	/**
	 * Both collections are transient, so JSON leaves them out; writeObject writes them for Java
	 * serialization. makeSpecificSummaries runs during construction, before subclass fields are
	 * set, so an override must not depend on them.
	 */
	protected transient Table<R, C, V>  specificSummaries = makeSpecificSummaries();
	protected transient Map<R, V> combinedSummaries = Maps.newHashMap();

	protected static Logger logger = Logger.getLogger("spry.model.util");
	
	public SummaryList() {}
	
	public V get(R row, C col){
		if (row == null || col == null)
			return null;
		return specificSummaries.get(row,  col);
	}
	
	protected Table<R, C, V> makeSpecificSummaries() {
		return HashBasedTable.create();
	}
	
	/**
	 * This returns the live table view, and the lock only covers fetching it.
	 */
	public synchronized Collection<V> getAllSpecificSummaries(){
		return specificSummaries.values();
	}
	
	public Set<R> getAllRows(){
		return specificSummaries.rowKeySet();
	}
	
	public Set<C> getAllColumns(){
		return specificSummaries.columnKeySet();
	}
	
	protected abstract void increaseSpecificValue(R row, C col, V newValue, V existing);
	protected abstract void increaseCombined(R row, V value);
	
	public abstract void addValue(R row, C col, V value);
	
	public void addAll(Collection<V> summaries) {
		if (summaries == null)
			return;
		for (V summary : summaries) {
			// Each summary's key is used as the row and its group as the column.
			addValue(summary.getSummaryKey(), summary.getSummaryGroup(), summary);
		}
	}
	 
	public synchronized void addSummaryList(SummaryList<R, C, V> newList) {
		if (newList == null)
			return;
		// A source list with no specific cells contributes only to the combined summaries.
		if (newList.specificSummaries.cellSet() == null || newList.specificSummaries.isEmpty()){
			for (Map.Entry<R, V> entry : newList.combinedSummaries.entrySet()) {
				if (entry.getValue() != null)
					increaseCombined(entry.getKey(), entry.getValue());
			}
		} else {
			for (Table.Cell<R, C, V> cell : newList.specificSummaries.cellSet()) {
				// Each cell feeds the combined total for its row first, then its own cell.
				if (cell.getValue() != null)
					increaseCombined(cell.getRowKey(), cell.getValue());
				V existing = specificSummaries.get(cell.getRowKey(), cell.getColumnKey());
				// A null cell value with no existing entry goes to increaseSpecificValue, which
				// must then accept null for both values.
				if (existing == null && cell.getValue() != null) {
					makeNewValue(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
				} else {
					increaseSpecificValue(cell.getRowKey(), cell.getColumnKey(), cell.getValue(), existing);
				}
			}
		}
	}
	
	protected abstract V makeNewValue(R row, C col, V value);

	/**
	 * This returns the live map, not a copy.
	 */
	public synchronized Map<R, V> getCombinedSummaries() {
		return combinedSummaries;
	}

	public synchronized void setCombinedSummaries(Map<R, V> value) {
		combinedSummaries = value;
	}
	
	public synchronized void clear() {
		specificSummaries.clear();
		combinedSummaries.clear();
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(specificSummaries);
		out.writeObject(combinedSummaries);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		specificSummaries = (Table<R, C, V>) in.readObject();
		combinedSummaries = (Map<R, V>) in.readObject();
	}
}
