/*
 * Lists test synopsis records of type code 23 from the data store, one per row, across seventeen
 * fixed columns of identifiers, counts and timing statistics. getValue maps each column index to a
 * TSR accessor, shows the float statistics as strings and works out the mean from the sums and the
 * execution count.
 */
package spry.model.tables;

import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.SubLot;
import spry.reader.stdf.TSR;

/**
 * TSR (Test Synopsis) table model.
 */
public class TSRTableModel extends AbstractDataStoreBasedTableModel<TSR> {

	public static final String NAME = "Test Synopsis";

	public TSRTableModel(RecordBasedDataStore dataStore) throws NullDataStoreException {
		super(dataStore);
		setDataStore(dataStore);
	}

	public TSRTableModel() {
		this.dataStore = null;
	}

	public int getKeyColumnCount() {
		return 9;
	}

	protected void makeColumnLists() {

		// Names and types are parallel arrays, and their indices match the column branches in
		// getValue.
		String[] fixedColNames = { "DATA_FILE", "LOT_ID", "TEST_NUM", "HEAD_NUM", "SITE_NUM", "TEST_TYP", "TEST_NAME",
				"EXEC_CNT", "FAIL_CNT", "ALARM_CNT", "TEST_TIME", "TEST_MIN", "TEST_MAX", "TEST_SUMS", "TEST_SQUARES",
				"TEST_MEAN", "TEST_MEDIAN" };
		Class[] fixedColTypes = { String.class, SubLot.class, Long.class, Short.class, Short.class, String.class,
				String.class, Long.class, Long.class, Long.class, String.class, String.class, String.class,
				String.class, String.class, String.class, String.class };
		int index = 0;
		columnNames = new String[fixedColNames.length];
		columnTypes = new Class[fixedColNames.length];

		for (index = 0; index < fixedColNames.length; index++) {
			columnNames[index] = fixedColNames[index];
			columnTypes[index] = fixedColTypes[index];
		}
	}

	/**
	 * The row count and the row fetch both use type code 23, so row i is the i-th such record in
	 * the store.
	 */
	public int getRowCount() {

		return dataStore.getTypeCount((byte) 23);

	}

	public TSR getRowUnit(int row) {

		return (TSR) dataStore.getRecordByType((byte) 23, row);

	}

	protected Object getValue(int row, int col) {
		
		try {

			TSR rowUnit = getRowUnit(row);
	
			if (rowUnit == null)
				return null;
	
			if (col == 0) {
	
				// The data-file column shows the source file's name, or null when the record has
				// none.
				return rowUnit.getSourceFile() == null ? null : rowUnit.getSourceFile().getName();
	
			} else if (col == 1) {
	
				// A missing lot insertion leaves the lot column null.
				return rowUnit.getLotInsertion() == null ? null : rowUnit.getLotInsertion().getLot().getLotid();
	
			} else if (col == 2) {
	
				return rowUnit.getTest_num();
	
			} else if (col == 3) {
	
				return rowUnit.getHead_num();
	
			} else if (col == 4) {
	
				return rowUnit.getSite_num();
	
			} else if (col == 5) {
	
				return rowUnit.getTest_typ();
	
			} else if (col == 6) {
	
				return rowUnit.getTest_nam();
	
			} else if (col == 7) {
	
				return rowUnit.getExec_cnt();
	
			} else if (col == 8) {
	
				return rowUnit.getFail_cnt();
	
			} else if (col == 9) {
	
				return rowUnit.getAlrm_cnt();
	
			} else if (col == 10) {
	
				return Float.toString(rowUnit.getTest_tim());
	
			} else if (col == 11) {
	
				return Float.toString(rowUnit.getTest_min());
	
			} else if (col == 12) {
	
				return Float.toString(rowUnit.getTest_max());
	
			} else if (col == 13) {
	
				return Float.toString(rowUnit.getTst_sums());
	
			} else if (col == 14) {
	
				return Float.toString(rowUnit.getTst_sqrs());
	
			} else if (col == 15) {
	
				// The mean is the sum of results divided by the execution count; for example, sums
				// of 12 over 4 executions show "3.0".
				return Float.toString(rowUnit.getTst_sums() / rowUnit.getExec_cnt());

			} else if (col == 16) {

				return Float.toString(rowUnit.getTestMedian());

			}
	
			else {
	
				return null;
			}
		
		} catch (OutOfMemoryError e) {
			// Running out of memory while reading a record prints the trace and leaves the cell
			// null.
			e.printStackTrace();
			return null;
		}

	}

	protected void setValue(Object value, int row, int col) {
		
	}

}
