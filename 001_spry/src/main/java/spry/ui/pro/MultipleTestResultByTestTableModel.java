package spry.ui.pro;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.LotInsertion;
import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.FilterableTableModel;
import spry.model.tables.TestResultBasedTableModel;
import spry.model.test.MultipleParametricTest;
import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.stdf.FTRResult;
import spry.ui.QuickEditApp;
import spry.ui.util.FilterUtils;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;
import spry.util.StringUtils;

/**
 * This implements a table model that contains all the results to a given test
 * in a column set for each part. For multi-parametric tests a row is included for each
 * returned value (pin name).
 * <p>
 * The implementation of this requires a mapping of rows
 * to tests and a mapping of parts into effective columns.
 * </p>
 * @param usePfCol The Pass/Fail option controls whether or not a column should be created, for each 
 * 						part, to show a P or F indicator, rather than raw test results
 * @param nonTestRowsFirst "Setting" affects the order that Non-Test* info rows will 
 * 						appear on the page
 * 						*Non-Test info row to include:
 * 							Site#, Software_Bin, Hardware_Bin, Test_Time, Start Date, Start Time, File description   
 */

public class MultipleTestResultByTestTableModel extends AbstractDataStoreBasedTableModel<Test> 
										implements FilterableTableModel, TestResultBasedTableModel {

	/**An instance of the options manager that is referenced a lot. */
	private static NewOptionsManager om = NewOptionsManager.getInstance();
	/**The format to use for converting times to time strings. */
	private static DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**The list of test that are associated with specific rows. */
	private Test[] rowTest;
	/**The list of pin indexes that are associated with specific rows if the tests are multi-value. */
	private Integer[] rowPin;
	/**The list of pin/calculated results that are associated with specific test row */
	private int[] rowPinIndex;
	/**
	 * A hash table that maps a table column index (key) to the index of the
	 * part in parts whose results that column shows (value). Fixed columns
	 * have no entry; with the P/F option both the value column and the P/F
	 * column of a part map to the same part.
	 */
	private HashMap<Integer, Integer> partsEffectiveColumn = new HashMap<>();

	/**parts(effective columns) is an arrayList of the parts shown in the table, in column order */
	private ArrayList<PartInsertion> parts = new ArrayList<>();

	/** Controls whether or not a column should be created, for each part, 
	 *  to show a P or F indicator, rather than raw test results. */
	private boolean usePfCol = false;
	
	/**
	 * Read once when the model is constructed, so changing this option later affects only models
	 * created afterwards.
	 */
	private boolean nonTestRowsFirst=
			NewOptionsManager.getInstance().optionIsTrue(
					SHOW_NON_TEST_ROWS_FIRST);
	
	public final static String SHOW_NON_TEST_ROWS_FIRST=
			"Show Non-Test Rows First in Results by Test";

	/**
	 * Constructs a MultipleTestResultByTestTableModel.
	 *
	 * @param d The data store used for this model.
	 * @throws NullDataStoreException if the value passed in to be the dataStore reference is a null pointer.
	 */	
	public MultipleTestResultByTestTableModel(RecordBasedDataStore d) throws NullDataStoreException {
		super(d);
		setDataStore(d);
	}

	/**
	 * This constructs a prototype object. It MUST (eventually) be kicked
	 * with the setDataSore method to allow initialization of the column model and elements.
	 * This constructor is used by other internal objects to provide an instance
	 * with the same job specific behaviors that can then be given a specific
	 * datastore.
	 */
	public MultipleTestResultByTestTableModel() { dataStore = null; }
	
	 @Override
	 public void recreateTable() {
		   // Rows are rebuilt before columns, and the structure event is fired before the data
		   // event, so views rebuild their columns before they read any cells.
		   recreateTestRows();
		   makeColumnLists();
		   fireTableStructureChanged();
		   fireTableDataChanged();
	 }

	 /**
	  * This method drives the recreation of the row levels of a complex
	  * table. It must filter and order the rows (tests) of the table.
	  */
	protected void recreateTestRows() {
		List<Test> tests = dataStore.getTestHolder().getTestList().getTests();
		int testPinCount = 0;
		int singleTestCount = 0;
		Predicate<BasicSummary<?>> testFilter = null;
		// view may be null if weren't in a view.
		try {
			// The test filter comes from the current view when there is one. NoClassDefFoundError
			// is caught so the model still builds without UI classes, and then every test is kept.
			if (QuickEditApp.getInstance() != null && QuickEditApp.getInstance().getCurrentView() != null)
				testFilter = QuickEditApp.getInstance().getCurrentView().getTestFilter();
		} catch (NoClassDefFoundError ncdfe) {
			// UI classes unavailable; continue without a test filter.
		}
		final Predicate<BasicSummary<?>> finalTf = testFilter;

		if (tests != null) {
			BasicSummaryList<TesterHeadSite> bsl = dataStore.getPartResultHolder().getBasicSummaryList();
			// Tests with negative numbers are dropped, as are tests whose complete summary the
			// view filter rejects. The test sorter fixes the row order.
			tests = tests.stream().filter(test -> (test.getNumber() >= 0 && (finalTf == null || finalTf.test(bsl.getCompleteSummary(test))))).sorted(SortUtils.getTestSorter()).collect(Collectors.toList());
			for (Test test : tests) {
				// A multi-parametric test with a non-empty return index list takes one row per
				// index, and every other test takes one row. For example, a test with 3 indexes
				// plus a plain test give 4 rows.
				if (test instanceof MultipleParametricTest) {
					MultipleParametricTest multiTest = (MultipleParametricTest)test;
					final int[] pinIndexes = multiTest.getDefaultRtn_indx();
					if (pinIndexes != null && pinIndexes.length > 0)
						testPinCount += pinIndexes.length;
					else
						singleTestCount++;
				} else {
					singleTestCount++;
				}
			}
		}

		rowTest = new Test[testPinCount + singleTestCount];
		rowPin = new Integer[testPinCount + singleTestCount];
		rowPinIndex = new int[testPinCount + singleTestCount];
		int testPin = 0;
		for (Iterator<Test> testIter = tests.iterator(); testIter.hasNext(); ) {
			Test nextTest = testIter.next();
			if ((nextTest instanceof MultipleParametricTest) && (((MultipleParametricTest)nextTest).getDefaultRtn_indx() != null)
					&& ((MultipleParametricTest)nextTest).getDefaultRtn_indx().length > 0) {
				MultipleParametricTest test = (MultipleParametricTest)nextTest;
				int i = 0;
				for (; i < test.getDefaultRtn_indx().length; i++) {
					// Just add in a row for each entry.
					rowTest[testPin] = test;
					// rowPin holds the pin index used as the key into the test's pin map for
					// Pin_Name.
					rowPin[testPin] = test.getDefaultRtn_indx(i);
					// rowPinIndex holds the position within the return index list, which getValue
					// uses to pick the result value.
					rowPinIndex[testPin] = i;
					testPin++;
				}
			} else {
				rowTest[testPin]  = nextTest;
				// A value of -1 marks a row without a pin: Pin_Name is blank and the first result
				// value is shown.
				rowPin[testPin]  = -1;
				rowPinIndex[testPin] = -1;
				testPin++;
			}
		}
	}

	
	@Override
	protected void makeColumnLists() {
		// The P/F option is read again on every rebuild, so toggling it takes effect at the next
		// recreateTable.
		usePfCol = NewOptionsManager.getInstance().optionIsTrue("Show PF Per Test");
		String[] fixedColNames = {"Test_Index", "Test#","Test_Name", "Pin_Name","Unit", "Low_Limit", "High_Limit"};
		Class<?>[] fixedColTypes = {Long.class, Long.class,  String.class, String.class, String.class, String.class, String.class};
		int columnCount = 7;
		Iterable<PartInsertion> partIter = null;
		if (getDataStore() != null) {
			List<PartInsertion> usableCols = new ArrayList<>();
			PartFilter partFilter = FilterUtils.getCurrentViewPartFilter();
			if (dataStore != null && dataStore.getPartResultHolder() != null)
				partIter = dataStore.getPartResultHolder().getParts();
			if (partFilter != null && partIter != null)
				partIter = StreamSupport.stream(partIter.spliterator(), false).filter(partFilter).collect(Collectors.toList());
			if (partIter != null) {
				for (PartInsertion part : partIter) {
					if (part != null)
						usableCols.add(part);
				}
			}
			columnCount += usableCols.size();
			if (usePfCol) {
				// With P/F enabled, each PartInsertion gets 2 columns; one for value, one for P/F indicator
				columnCount += usableCols.size();
				// A fresh BitSet is made on each rebuild so that column positions from a previous
				// layout do not carry over.
				pfCols = new java.util.BitSet();
			}
		}
		columnNames = new String[columnCount];
		columnTypes = new Class<?>[columnCount];
		int index = 0;
		for ( ; index < fixedColNames.length; index++) {
			columnNames[index] = fixedColNames[index];
			columnTypes[index] = fixedColTypes[index];
		}
		
		// Now create columns for each file's results.
		partsEffectiveColumn.clear();
		parts.clear();
		if (partIter != null) {
			int i = 0;
			for (PartInsertion value : partIter) {
				if (value != null) {
					// Part columns follow the 7 fixed ones in part order. With P/F enabled, each
					// value column is followed by its _PF column, so the first part uses columns 7
					// and 8 and the second uses 9 and 10.
					columnNames[index] = value.toString();
					partsEffectiveColumn.put(index, i);
					parts.add(value);
					columnTypes[index++] = String.class;
					if (usePfCol) {
						columnNames[index] =  value.toString() + "_PF";
						partsEffectiveColumn.put(index, i);
						// Marks P/F columns so that getValue and getNonTestValue can tell them
						// apart from value columns.
						pfCols.set(index);
						columnTypes[index++] = String.class;
					}
					i++;
				}
			}
		}
	}

	/**
	 * Null until a rebuild with the P/F option enabled. It is only read when usePfCol is true.
	 */
	private java.util.BitSet pfCols = null;
	
	/**Return a class object representing that which properties the values in the specific column. */
	@Override
	public Class<?> getColumnClass(int col) {
		if (col >= 0 && col < columnTypes.length)
			return columnTypes[col];
		return null;
	}

	/**Return the number of columns. */
	@Override
	public int getColumnCount() {
		return columnTypes.length;
	}

	/**Return the name of a specific column. */
	@Override
	public String getColumnName(int col) {
		if (col >= 0 && col < columnNames.length)
			return columnNames[col];
		return null;
	}

	/**Return the number of rows (test rows plus the non-test info rows). */
	@Override
	public int getRowCount() {
		// determine number of tests.
		if (rowPin == null)
			return 0;
		// 7 extra rows: Site#, Software_Bin, Hardware_Bin, Test_Time, Start_Date, Start_Time, File_Description
		return rowPin.length + 7;
	}

	/**
	 * Returns the value of a non-test info row (site, bins, test time,
	 * start date, start time, file description) for a given column.
	 */
	private Object getNonTestValue(int row, int column) {
		// P/F columns stay blank on the info rows.
		if (usePfCol && pfCols.get(column))
			return "";
		getRowCount();
		
		//7 non-test rows, fill in the labels in the Test_Name column
		if (column == 2) {
				// Info row labels go in the Test_Name column: 0 site, 1 software bin, 2 hardware
				// bin, 3 test time, 4 start date, 5 start time, 6 file description.
				if (row == 6)				return "File Desc";
				if ((row == 3)) return "Test_Time";
				if ((row == 5)) return "Start Time";
				if ((row == 4)) return "Start Date";
				if ((row == 2)) return "Hardware_Bin";
				if ((row == 1)) return "Software_Bin";
				if ((row == 0)) return "Test_Site";
		}

		  
		//fill the 8th column and beyond, the result of each part
		//7 non-test row, fill in the values for all the rows after the 8th column        
		if (column < 7) return "";
		PartInsertion columnUnit = this.parts.get(partsEffectiveColumn.get(column));      
		if (columnUnit == null) return null;
			// Rows 4 to 6 come from the part's lot insertion: 6 is the description of its first
			// data file, 5 is the start time, and 4 is the start date.
			if (row >= 4) {
				LotInsertion li = columnUnit.getInsertion();
				if (li != null) {
					if ( (row == 6) && li.getDataStore() != null && (li.getDataStore().getDataFile(0) != null)) return li.getDataStore().getDataFile(0).getDescription();
					if ((row == 5)) return StringUtils.makeTime(li.getStartTime());
					return StringUtils.makeDate(li.getStartTime());
				}
			}
			if (row == 1)	return columnUnit.getSoftwareBin();
			if (row == 2)	return columnUnit.getHardwareBin();
			if (row == 3)	return columnUnit.getTestTime();
			if (row == 0)	return columnUnit.getHeadSite() == null ? "" : columnUnit.getHeadSite().getSiteNumber();
 
		return null;
	}

	/**return the data object for a given column and row without filtering. */
	@Override
	public Test getRowUnit(int index) {
		if (rowTest != null && rowTest.length > index && index >= 0)
			return rowTest[index];
		return null;
	}
	
	/**return the test object for a given column and row. This is used
	 * to enable properties editing.
	 */
	@Override
	public Test getTest(int row, int col) {
		return getRowUnit(nonTestRowsFirst ? row - 7 : row);
	}

	
	/**
	 * Provides a reference back to a given TestInsertion and hence the
	 * part result it came from.
	 */
	@Override
	public PartInsertion getPartInsertion(int row, int col) {
		// If the column is a consolidated column then it doesn't have a part.
		Integer originalColumn = this.partsEffectiveColumn.get(col);
		// Fixed columns have no entry in the map, so they have no part.
		if (originalColumn == null)
			return null;
		return parts.get(originalColumn);
	}
	
	/**return the data object for a given column and row. */
	@Override
	protected Object getValue(int row, int column) {
		// Any exception or OutOfMemoryError raised while reading a cell is printed, and that cell
		// shows null.
		try {
			// With nonTestRowsFirst set, rows 0-6 are info rows and test rows are shifted down by
			// 7. Otherwise the info rows follow the last test. For example, with 10 test rows, row
			// 12 is info row 2 (Hardware_Bin).
			if(nonTestRowsFirst){
				if(row<7) return getNonTestValue(row, column);
				else row-=7;
			}else{
				if(row >= rowTest.length)
					return getNonTestValue(row - rowTest.length, column);
			}
			
			// The value is the 1-based position among the test rows, taken after the info-row
			// shift.
			if (column == 0) {
				// Display the row number in the leftmost "Test_Index" column
				return row + 1;
			}
			
			Test test = rowTest[row];
			if (column == 1)
				return test == null ? null : test.getNumber();
			if (column == 2)
				return test == null ? null : test.getName();
			if (column == 3)
			{
				if (rowPinIndex[row] == -1 || test == null)
					return "";
				return StringUtils.formatPinName(test.getPinMap().get(rowPin[row]));
			}
			if (column == 4) {
				if (test == null || test.getUnit() == null)
					return "";
				// Either scaling option switches to the scaled unit.
				if (om.optionIsTrue("Display Scaled Test Results Using Format String") || om.optionIsTrue("Display Scaled Test Results"))
					return ((ParametricTest)test).scaleUnit();
				else
					return test.getUnit();

			}
			if (column == 5)
				return test == null || !(test instanceof ParametricTest) ? "" : ((ParametricTest)test).formatLowLimit(true);
			if (column == 6)
				return test == null || !(test instanceof ParametricTest) ? "" : ((ParametricTest)test).formatHighLimit(true);
			
			int fixedColumnCount=7;
			// The map holds one entry per part column, P/F columns included, so this covers every
			// part column.
			if (column < fixedColumnCount + partsEffectiveColumn.size()) {
				// So we have to retrieve the appropriate test result.
				Integer originalColumn = this.partsEffectiveColumn.get(column);
				PartInsertion columnUnit = parts.get(originalColumn);
				// When retrieving by column, the result is read from the part itself; otherwise it
				// comes from the data store's result holder.
				TestResult result = isRetrievingByColumn() ? columnUnit.getResultForTest(test) : dataStore.getTestResultHolder().getResultForPart(test, columnUnit);
				if (result == null)
					return "";
				// A P/F cell shows F or P from the result's failure flag, and stays blank when
				// that flag is marked invalid.
				if (usePfCol && pfCols.get(column)) {
					if (!result.isTestFailedInvalid())
						return result.isTestFailed() ? "F" : "P";
					return "";
				}
				// When a result list is returned, only the latest result is displayed.
				if (result instanceof TestResultList) {
					result = ((TestResultList)result).getLatestResult();
				}
				MultiplePartParametricTestResult multiResult = result instanceof MultiplePartParametricTestResult ? (MultiplePartParametricTestResult)result : null;
				float resultValue;
				if (multiResult == null) {
					if (result == null)
						return "";
					// FTR results are shown as their own string rather than as a number.
					if (result instanceof FTRResult)
						return ((FTRResult)result).getResultString();
					resultValue = result.getResultN(0);
				} else {
					try {
						// Multi-value results are indexed by the row's return index position.
						// Counts too short for that position give a blank cell.
						int resultIndex=rowPinIndex[row];
						// Single-value rows use the first result.
						if(resultIndex==-1) resultIndex=0;
						if (multiResult.getResultCount() <= resultIndex)
							return "";
						try {
							resultValue = multiResult.getResultValue(resultIndex);
						} catch (ArrayIndexOutOfBoundsException aioobe) {
							return "";
						}
					} catch (NullPointerException npe) {
						npe.printStackTrace();
						System.out.println("Null pointer for " + row + "," + column);
						return "";
					} catch (ArrayIndexOutOfBoundsException aioobe) {
						aioobe.printStackTrace();
						System.out.println("Array out of bounds for " + row + "," + column);
						return "";
					}
				}
				// Formatted by the test when there is one; otherwise the raw Float is returned.
				if (test != null) 
					return ((ParametricTest)test).formatResult(resultValue);
				return Float.valueOf(resultValue);
			}
			
			return null;
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Cells are not editable; this does nothing.
	 */
	@Override
	protected void setValue(Object obj, int row, int column) {
		// Do nothing.
	}
}
