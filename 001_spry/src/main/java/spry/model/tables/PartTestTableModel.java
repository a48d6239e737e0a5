/*
 * Flattens per-part test results into one row per test result, showing part identity, position,
 * bins, test name, result and a pass/fail mark. While building its columns, makeColumnLists walks
 * the data store's parts and records in partRanges a block of row indices for each part that has
 * results. getRowUnit maps a row back to its part through that index, then to an offset into the
 * part's results. The results of the most recently read part are cached, so consecutive rows of
 * one part reuse them. Two lot columns are added in front only for a MultiFileDataStore, and
 * getValue shifts column indices to match.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTestResult;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.reader.stdf.PRR;
import spry.stdf.RecordList;
import spry.util.IndexRange;
import spry.util.Pair;

@SuppressWarnings("rawtypes")
public class PartTestTableModel extends AbstractDataStoreBasedTableModel<TestResult> {

	private static final int MAX_RECORDS = 500000;

	// Retrieves a test result given a row in the table
	private IndexRange<PartInsertion> partRanges = new IndexRange<PartInsertion>();

	/**
	 * Key of the results cache; it is replaced whenever a requested row belongs to a different
	 * part.
	 */
	private PartInsertion lastPart = null;
	private List<TestResult> resultsForLastPart = null;

	Logger logger = Logger.getLogger("spry.model.tables");

	/**
	 * Set in makeColumnLists when the two lot columns are present; getValue uses it to line up
	 * column indices.
	 */
	boolean usingMultipleFiles = false;
	
	/**
	 * Default constructor
	 */
	public PartTestTableModel() {
		super();
		init();
	}

	/**
	 * Constructor with the data store holding the parts
	 * 
	 * @param ds
	 *            The data store
	 */
	public PartTestTableModel(RecordBasedDataStore ds) {
		super(ds);
		init();

	}

	/*
	 * Initializes the partRange item
	 */
	private void init() {

		// Ties in the parts' own ordering are broken by PRR record number, so distinct part
		// records that compare equal still order apart inside partRanges.
		partRanges.setComparator(new Comparator<PartInsertion>() {
			@Override
			public int compare(PartInsertion o1, PartInsertion o2) {
				int cmp = o1.compareTo(o2);
				if (cmp == 0) {
					if (o1 instanceof PRR && o2 instanceof PRR) {
						cmp = ((Integer) ((PRR) o1).getRecordNumber()).compareTo(((PRR) o2).getRecordNumber());
					}
				}
				return cmp;
			}
		});

	}

	/**
	 * The no-argument form returns null; row lookups go through getRowUnit(int).
	 */
	public ParametricTestResult getRowUnit() {
		// Does nothing
		return null;
	}

	/**
	 * Returns total number of tests/parts
	 * 
	 * @return total number of tests/parts
	 */
	@SuppressWarnings("unchecked")
	public int getRowCount() {
		return partRanges.getMaxValue();
	}

	@Override
	protected void makeColumnLists() {
		
		String[] coreColNames = { "Partid", "X_Location", "Y_Location", "Hardware_Bin", "Software_Bin", "Test_Name", "Result", "P/F" };
		List<String> fixedColNames = new LinkedList<String>(Arrays.asList(coreColNames));
		Class<?>[] coreColTypes = { String.class, Short.class, Short.class, Bin.class, Bin.class, String.class, String.class, String.class };
		List<Class<?>> fixedColTypes = new LinkedList<Class<?>>(Arrays.asList(coreColTypes));
		// With several files, Lot id and SubLotid are inserted at the front of both parallel
		// lists, pushing the core columns two places to the right.
		if (this.dataStore instanceof MultiFileDataStore) {
			fixedColNames.add(0, "Lot id");
			fixedColNames.add(1, "SubLotid");
			fixedColTypes.add(0, String.class);
			fixedColTypes.add(1, String.class);
			this.usingMultipleFiles = true;
		}
		int index = 0;
		columnNames = new String[fixedColNames.size()];
		columnTypes = new Class[fixedColNames.size()];
		for (index = 0; index < fixedColNames.size(); index++) {
			columnNames[index] = fixedColNames.get(index);
			columnTypes[index] = fixedColTypes.get(index);
		}
		
		int recordCount = 0;
		int totalCount = 0;
		Iterable<PartInsertion> partIter = null;

		if (this.dataStore != null && this.dataStore.getPartResultHolder() != null) {

			partIter = this.dataStore.getPartResultHolder().getParts();

			if (partIter != null) {
				recordCount = 0;
				for (PartInsertion part : partIter) {
					if (part != null) {
						// Reset for each part, so a part without results counts as zero instead of
						// keeping the previous part's count.
						recordCount = 0;
						RecordList recordList = part.getPartResultList();
						if (recordList != null) {

							ResultsForTest<PartInsertion, Test> results = recordList.getResults(part);

							if (results != null) {
								recordCount = part.getPartResultList().getResults(part).getResults().size();
							}
							
						}
						// Parts with no results get no rows, and a part that already has a range
						// is not appended again, so a part repeated in the iteration adds no rows.
						if (recordCount > 0) {
							Pair<Integer, Integer> existing = partRanges.get(part);
							if (existing == null) {
								partRanges.append(part, recordCount);
								totalCount += recordCount;
							}
						}
					}
				}
			}
		}
	}

	public TestResult getRowUnit(int row) {

		PartInsertion part = partRanges.find(row);
		Pair<Integer, Integer> range = partRanges.get(part);
		TestResult rtn = null;
		Integer firstValue = null;

		// The cache is refilled only when the row's part differs from the cached one, and the
		// part's results are copied into a list so they can be read by index.
		if (part != null && (lastPart == null || !lastPart.equals(part))) {
			lastPart = part;
			ResultsForTest<PartInsertion, Test> partResults = part.getPartResultList().getResults(part);
			resultsForLastPart = new ArrayList<TestResult>(partResults.getResults());
		}

		if (resultsForLastPart != null) {
			// The offset is the row minus the first row of the part's range; for example, a part
			// whose rows start at 3 returns its second result for row 4. An offset past the end of
			// the list yields null.
			firstValue = partRanges.getValueStart(part);
			int relativeIndex = row - firstValue;
			if (relativeIndex < resultsForLastPart.size()) {
				rtn = resultsForLastPart.get(relativeIndex);
			}
		}

		return rtn;
	}

	@Override
	protected void setValue(Object value, int orig_row, int col) {
		
	}

	protected Object getValue(int origRow, int origCol) {

		TestResult tr = getRowUnit(origRow);

		if (tr == null)
			return null;
		
		PartInsertion part = tr.getPart();
		
		if (part == null)
			return null;
		
		// Without the lot columns, table column 0 is Partid, so adding 2 lets one switch serve
		// both layouts; for example, origCol 0 becomes case 2.
		int col = usingMultipleFiles ? origCol : origCol + 2;

		switch (col) {

			case 0:
			case 1:
	
				LotInsertion li = part.getInsertion();
		
				if (li == null)
					return "";
				
				// Cases 0 and 1 are reached only in the multi-file layout; column 1 gives the
				// sub-lot label and column 0 the lot id, with "" when the insertion or lot is
				// missing.
				if (origCol == 1) {
					return li.getSubLotLabel();
				}
		
				Lot lot = li.getLot();
				return (lot == null ? "" : lot.getLotid());
		
			case 2:
		
				return part.getId();
		
			case 3:
		
				return part.getXLocation();
		
			case 4:
		
				return part.getYLocation();
		
			case 5:
		
				return part.getHardwareBin();
		
			case 6:
		
				return part.getSoftwareBin();
		
			case 7:
		
				return tr.getTest().toString();
		
			case 8:
				
				return tr.getResultString();
		
			case 9:
				
				// When the failed flag is invalid, control falls through to default and the cell
				// is null rather than P or F.
				if (!tr.isTestFailedInvalid()) {
					return tr.isTestFailed() ? "F" : "P";
				}
			
			default:
				return null;	
		}

	}
}
