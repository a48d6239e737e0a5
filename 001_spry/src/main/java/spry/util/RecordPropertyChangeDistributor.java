/*
 * One shared instance relays record edits: editors call fireChange, and each registered listener
 * gets a PropertyChangeEvent whose source is the record, not this distributor.
 */
package spry.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Tells its listeners of each edit made to a record's property. The event's source is the edited
 * record.
 */
public class RecordPropertyChangeDistributor {
	/**
	 * Created eagerly, so getInstance needs no locking.
	 */
	private static final RecordPropertyChangeDistributor instance = new RecordPropertyChangeDistributor();

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	public static RecordPropertyChangeDistributor getInstance() {
		return instance;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	public void fireChange(Object record, String propertyName, Object oldValue, Object newValue) {
		// PropertyChangeSupport drops the event when the old and new values are equal and
		// non-null.
		support.firePropertyChange(new PropertyChangeEvent(record, propertyName, oldValue, newValue));
	}
}
