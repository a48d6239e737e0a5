/*
 * Presents one row per part result, with sixteen columns of lot, position, bin, pass/fail and
 * failed-test data. Rows come from a filtered list built from a PartResultHolder; when that list
 * is absent, they come straight from the data store's records of type code 22. makeColumnLists
 * fixes the column order, and getValue and setValue map each column index back to the matching
 * part accessor, so the three must stay in step. Reads and writes that hit an OutOfMemoryError
 * print the trace and yield no value instead of propagating it.
 */
package spry.model.tables;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.reader.stdf.PRR;
import spry.ui.util.FilterUtils;

@SuppressWarnings("rawtypes")
public class PartTableModel extends AbstractDataStoreBasedTableModel<PartInsertion> {

	public static final String NAME = "Part Summary";

	/**
	 * Set only by the PartResultHolder constructor, and read only by initParts.
	 */
	private PartResultHolder partResultHolder = null;
	
	/**
	 * Filtered parts taken from partResultHolder; while this is null, row lookups fall back to the
	 * data store, so a data store must be set in that case.
	 */
	private List<PartInsertion> parts = null;

	public PartTableModel(RecordBasedDataStore dataStore) throws NullDataStoreException {
		super(dataStore);
		setDataStore(dataStore);
	}

	/**
	 * Builds the columns and the filtered part list at once; no data store is set here, so rows
	 * come only from the holder.
	 */
	public PartTableModel(PartResultHolder prh) {
		this.partResultHolder = prh;
		makeColumnLists();
		initParts();
	}

	public PartTableModel() {
		this.dataStore = null;
	}

	public int getKeyColumnCount() {
		return 12;
	}

	@Override
	protected void makeColumnLists() {

		// Names and types are parallel arrays: index i of each describes column i, and getValue
		// and setValue branch on the same indices.
		String[] fixedColNames = { "Lot id", "SubLotid", "Partid", "Test_Head", "Test_Site", "X_Location",
				"Y_Location", "Part_flag", "Pass", "Retest", "Superseded", "Tests_Performed", "Hardware_Bin",
				"Software_Bin", "Test_Time", "Tests_Failed" };
		Class[] fixedColTypes = { String.class, String.class, String.class, Integer.class, Integer.class, Short.class,
				Short.class, Short.class, String.class, String.class, String.class, Integer.class, Integer.class,
				Integer.class, Integer.class, String.class };
		int index = 0;
		columnNames = new String[fixedColNames.length];
		columnTypes = new Class[fixedColNames.length];

		for (index = 0; index < fixedColNames.length; index++) {
			columnNames[index] = fixedColNames[index];
			columnTypes[index] = fixedColTypes[index];
		}

	}

	/**
	 * Applies the current view's part filter to the holder's parts and keeps the matches in stream
	 * order; with no holder, parts stays null.
	 */
	private void initParts() {
		if (partResultHolder != null) {
			parts = PartFilter.includeFromPartResultHolder(FilterUtils.getCurrentViewPartFilter(), partResultHolder).collect(Collectors.toList());
		}

	}

	@Override
	public int getRowCount() {

		if (parts != null) {
			return parts.size();
		} else {
			return dataStore.getTypeCount((byte) 22);
		}

	}

	@Override
	public PartInsertion getRowUnit(int row) {
		if (parts != null) {
			return parts.get(row);
		} else {
			return (PartInsertion) dataStore.getRecordByType((byte) 22, row);
		}

	}

	protected Object getValue(int row, int col) {
		
		try {

			PartInsertion rowUnit = getRowUnit(row);

			if (rowUnit == null)
				return null;

			// Columns 0 and 1 both need the part's lot insertion; a missing insertion, or a
			// missing lot for column 0, leaves the cell null.
			if ((col == 0) || (col == 1)) {

				LotInsertion li = rowUnit.getInsertion();

				if (li == null)
					return null;

				if (col == 0) {
					Lot lot = li.getLot();
					return (lot == null ? null : lot.getIdentifier());
				} else {
					return li.getSubLotLabel();
				}

			} else if (col == 2) {

				// Part ID
				return rowUnit.getId();

			} else if (col == 3) {

				return rowUnit.getHead_num();

			} else if (col == 4) {

				return rowUnit.getSite_num();

			} else if (col == 5) {

				return rowUnit.getXLocation();

			} else if (col == 6) {

				return rowUnit.getYLocation();

			} else if (col == 7) {
				
				// Columns 7, 11 and 14 are read through a cast of the row to PRR.
				return ((PRR) rowUnit).getPart_flg();
				
			} else if (col == 8) {
				
				// An aborted part shows "Unknown"; otherwise Pass is the negated failed flag, so a
				// failed part shows "false" and a passing one "true".
				if (rowUnit.isPartTestingAborted()) {
					return "Unknown";
				} else {
					return Boolean.toString(!rowUnit.isPartFailed());
				}
			} else if (col == 9) {

				return Boolean.toString(rowUnit.isRetestedPart());

			} else if (col == 10) {

				return Boolean.toString(rowUnit.isSuperseded());

			} else if (col == 11) {

				return ((PRR) rowUnit).getNum_test();

			} else if (col == 12) {

				return rowUnit.getHardwareBin().getNumber();

			} else if (col == 13) {

				return rowUnit.getSoftwareBin().getNumber();

			} else if (col == 14) {

				return ((PRR) rowUnit).getTest_t();

			} else if (col == 15) {

				// Failed tests are joined with single spaces and null entries are skipped; a null
				// collection shows as an empty string.
				Collection<Test> failedTests = rowUnit.getFailedTests();

				if (failedTests == null) {
					return "";
				} else {
					return Joiner.on(" ").skipNulls().join(failedTests);
				}
			}

			else {
				
				return null;
			}
		
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}

	}

	protected void setValue(Object value, int row, int col) {
		
		try {

			PartInsertion rowUnit = getRowUnit(row);

			if (rowUnit == null)
				return;

			// A missing insertion or lot makes this chain throw; the exception is swallowed, so
			// the edit is dropped without notice.
			if (col == 0) {

				try {
					rowUnit.getInsertion().getLot().setLotid((String) value);
				} catch (NullPointerException npe) {
				}

			} else if (col == 1) {

				rowUnit.getInsertion().setSubLotLabel(value.toString());

			} else if (col == 3) {

				// Head and site values arrive as Integer and are narrowed to short, so for example
				// 40000 is stored as -25536.
				rowUnit.setHead_num(((Integer) value).shortValue());

			} else if (col == 4) {

				rowUnit.setSite_num(((Integer) value).shortValue());

			} else if (col == 5) {

				rowUnit.setXLocation((Short) value);

			} else if (col == 6) {

				rowUnit.setYLocation((Short) value);

			} else if (col == 7) {

				((PRR) rowUnit).setPart_flg((Short) value);

			} else if (col == 11) {

				((PRR) rowUnit).setNum_test((Integer) value);

			} else if (col == 12) {

				// The bin is looked up by number in the bin list of this insertion's program, and
				// that bin object is stored on the part.
				rowUnit.setHardwareBin(rowUnit.getInsertion().getProgram().getBinList().getHardwareBin((Integer) value, true));

			} else if (col == 13) {

				rowUnit.setSoftwareBin(rowUnit.getInsertion().getProgram().getBinList().getSoftwareBin((Integer) value, true));

			} else if (col == 14) {

				((PRR) rowUnit).setTest_t((Integer) value);

			} else if (col == 2) {

				rowUnit.setId((String) value);

			}

			// Runs after whichever column branch was taken, so listeners repaint the whole row.
			this.fireTableRowsUpdated(row, row);
		
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
	}

}
