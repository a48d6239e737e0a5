package spry.model.tables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import spry.input.DataRecord;
import spry.model.RecordBasedDataStore;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.output.RetrievedObjectCreator;
import spry.util.RecordPropertyChangeDistributor;

/**
 * A table whose rows (of type T) come from a data store. Subclasses build their columns in
 * makeColumnLists and read and write cells through getValue and setValue. A model can be stored
 * in the database table named after its class, one column per table column.
 */
public abstract class AbstractDataStoreBasedTableModel<T> extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	protected static Logger logger = Logger.getLogger("spry.model.tables");

	protected RecordBasedDataStore dataStore;

	protected String[] columnNames = new String[0];

	protected Class<?>[] columnTypes = new Class<?>[0];

	/** Set when results are read from each part (one part per column) rather than through the store. */
	protected boolean retrievingByColumn = false;

	private Class<? extends T> rowUnitClass;

	public AbstractDataStoreBasedTableModel() {
	}

	/** Keeps the store; the columns are made by setDataStore. */
	public AbstractDataStoreBasedTableModel(RecordBasedDataStore dataStore) {
		this.dataStore = dataStore;
	}

	public RecordBasedDataStore getDataStore() {
		return dataStore;
	}

	public void setDataStore(RecordBasedDataStore ds) {
		this.dataStore = ds;
		recreateTable();
	}

	/** Builds the rows and columns again, e.g. after the view's filters changed. */
	public void recreateTable() {
		makeColumnLists();
		fireTableStructureChanged();
	}

	public boolean isRetrievingByColumn() {
		return retrievingByColumn;
	}

	public Class<? extends T> getRowUnitClass() {
		return rowUnitClass;
	}

	public void setRowUnitClass(Class<? extends T> rowUnitClass) {
		this.rowUnitClass = rowUnitClass;
	}

	protected abstract void makeColumnLists();

	public abstract T getRowUnit(int row);

	protected abstract Object getValue(int row, int col);

	protected abstract void setValue(Object value, int row, int col);

	/** The leading columns that identify a row. */
	public int getKeyColumnCount() {
		return 1;
	}

	/** Makes the rows read back from the database; null for a model that is not read back. */
	public RetrievedObjectCreator<T> getRetrievedObjectCreator() {
		return null;
	}

	/** Adds the rows to the model's table (made or widened as needed); -1 on a database error. */
	public int saveToDb() {
		Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
		if (conn == null || getRowCount() == 0) {
			return 0;
		}
		synchronized (conn) {
			try {
				return new DatabaseOutput(conn).saveModel(this, getClass().getSimpleName());
			} catch (Exception e) {
				logger.warning("Could not save " + getClass().getSimpleName() + ": " + e);
				return -1;
			}
		}
	}

	/** Deletes the rows of the model's table that the where clause (null for all) takes. */
	protected void deleteFromDb(String where, Object... params) {
		Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
		String table = getClass().getSimpleName();
		synchronized (conn) {
			try (PreparedStatement ps = conn.prepareStatement("delete from " + table + (where == null ? "" : " where " + where))) {
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				ps.executeUpdate();
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
			} catch (SQLException e) {
				// the table is made with the first save
				logger.fine("Nothing deleted from " + table + ": " + e);
			}
		}
	}

	/** An STDF time (seconds since 1970) as a date; null for 0. */
	public static Date makeDate(long seconds) {
		return seconds == 0 ? null : new Date(seconds * 1000L);
	}

	@Override
	public int getColumnCount() {
		return columnNames == null ? 0 : columnNames.length;
	}

	@Override
	public String getColumnName(int col) {
		return col >= 0 && col < getColumnCount() ? columnNames[col] : "";
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return columnTypes != null && col >= 0 && col < columnTypes.length && columnTypes[col] != null ? columnTypes[col] : Object.class;
	}

	@Override
	public Object getValueAt(int row, int col) {
		return getValue(row, col);
	}

	/** Writes the cell; an edited record is announced through RecordPropertyChangeDistributor. */
	@Override
	public void setValueAt(Object value, int row, int col) {
		Object old = getValue(row, col);
		setValue(value, row, col);
		T unit = getRowUnit(row);
		if (unit instanceof DataRecord) {
			RecordPropertyChangeDistributor.getInstance().fireChange(unit, getColumnName(col), old, value);
		}
	}
}
