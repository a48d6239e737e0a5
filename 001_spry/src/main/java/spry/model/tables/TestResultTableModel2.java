/*
 * Presents parsed test data as a table with one part insertion per row: 41 fixed descriptive
 * columns, then optional test-condition columns, then one column per test, each optionally
 * followed by a pass/fail column. makeColumnLists reads the display options and builds a
 * PartTestMatrix from the data store and the current view's part and test filters. It then derives
 * the column names, the types and the firstTestCol boundary that getValue, setValue, getTest and
 * the limit rows all index against. When limits are shown, five header rows (test number, name,
 * unit, low and high limit) come before the part rows, so every row index is shifted by five
 * before the matrix is consulted. getValue and setValue decode the fixed columns through index
 * shifts, and edits are written straight into the parts, lot insertions, MIR, WCR and site-group
 * records.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import spry.model.BasicSummary;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.NullDataStoreException;
import spry.model.PartTestMatrix;
import spry.model.RecordBasedDataStore;
import spry.model.SubLot;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.WCR;
import spry.stdf.FTRResult;
import spry.ui.QuickEditApp;
import spry.ui.util.FilterUtils;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

/**
 * This model shows the test results in terms of a single part per row.
 * @see PartTestMatrix
 */
public class TestResultTableModel2 extends AbstractDataStoreBasedTableModel<PartInsertion> implements
		TestResultBasedTableModel, FilterableTableModel 
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Parametric Results";
	
	/**
	 * Option keys looked up in NewOptionsManager; INCLUDE_LIMITS is also matched by name in the
	 * change listener registered in makeColumnLists.
	 */
	public static final String SHOW_PF 				= "Show PF Per Test";
	public static final String INCLUDE_LIMITS 		= "Show Limits as First Rows";
	public static final String SHOW_CYCLE_CNT_FOR_FTR = "Show Cycle Count for FTR";
	public static final String USE_PART_SEQUENCE 	= "Use Part Sequence Instead of Part ID";
	public static final String IGNORE_TEST_PLAN_DELIMITER 	= "Ignore Test Plan Delimiter";
	
	/**
	 * Number of fixed descriptive columns. makeColumnLists sets it to 41, and it is 0 before that
	 * runs. It is also the index of the first condition column.
	 */
	private int fixedColumnCount = 0;
	
	/**
	 * When set, each test condition name gets its own column between the
	 * fixed columns and the test columns.
	 */
	protected boolean useConditions = false;
	
	private boolean usePfCol = false;
	private boolean includeLimits = false;
	private boolean usePartSequence = false;
	private boolean showFirstFailOnly = false;
	/**
	 * Count of condition columns shown, leaving out null and empty condition names; stays 0 when
	 * conditions are off.
	 */
	private int conditionCols = 0;
	/**
	 * Absolute index of the first test column, fixedColumnCount plus conditionCols. getTestCol,
	 * isColPF, getTest and the limit rows all subtract it. Example: 41 fixed and 2 condition
	 * columns give 43.
	 */
	private int firstTestCol = 0;
	private NewOptionsManager optionsManager = NewOptionsManager.getInstance();
	/**
	 * Built by makeColumnLists; while it is null, getRowCount reports a single row and getTest
	 * returns null.
	 */
	private PartTestMatrix matrix = null;
	
	/**
	 * Set when results are displayed using the format string.
	 */
	private boolean formatResults = false;
	
	/**
	 * Set when results are displayed scaled.
	 */
	private boolean scaleResults = false;
	
	/**
	 * Both filters are refreshed from the current view each time getPartTestMatrix runs, then
	 * passed into the new matrix.
	 */
	private PartFilter partFilter = null;
	private Predicate<BasicSummary<?>> testFilter = null;

	/*
	 * This indicates that the test result lookup needs to lookup the results on a 
	 * per test basis, rather than using the part based test row cache.
	 * It is turned on for datasets with large site counts, where caching the entire row is 
	 * expensive both in memory and the amount of time to grab values and process.
	 */
	private boolean useTestBasedResultLookup = false;
	
	

	public TestResultTableModel2(RecordBasedDataStore dataStore) throws NullDataStoreException {
		super(dataStore);
		setDataStore(dataStore);
	}

	/**
	 * Leaves the model without a data store; makeColumnLists dereferences dataStore, so one must
	 * be set before the columns are built.
	 */
	public TestResultTableModel2() {
		super();
		this.dataStore = null;
	}

	
	/**
	 * Counts only the fixed columns (41 once the columns are built), so condition and test columns
	 * are not treated as keys.
	 */
	public int getKeyColumnCount() {
		return this.fixedColumnCount;
	}
	
	/**
	 * The part filter comes from the current view, and the test filter from the running
	 * QuickEditApp view when there is one. If that class cannot be loaded, the
	 * NoClassDefFoundError is swallowed and the previous testFilter stays in use. useConditions
	 * must already be set, because the matrix uses it to split rows by condition.
	 */
	protected PartTestMatrix getPartTestMatrix()
	{
		this.partFilter = FilterUtils.getCurrentViewPartFilter();
		try {
			if(QuickEditApp.getInstance() != null)
			{
				if(QuickEditApp.getInstance().getCurrentView() != null)
				{
					this.testFilter = QuickEditApp.getInstance().getCurrentView().getTestFilter();
				}
			}
		} catch (NoClassDefFoundError e) {}
	
			return new PartTestMatrix(this.dataStore, true, this.useConditions, NewOptionsManager.getInstance()
					.optionIsTrue("Make Separate Test Per MPR PIN"), this.testFilter, this.partFilter);
	}
	
	/**
	 * The column is ignored: the row alone picks the part, and limit header rows give null.
	 */
	public PartInsertion getPartInsertion(int row, int col)
	{
		return getRowUnit(row);
	}
	
	/**
	 * Options are read first because the matrix and the column layout depend on them. The matrix
	 * and the column arrays are built next, and the result lookup strategy is chosen last.
	 */
	protected void makeColumnLists() {

		/** listen for changes to options that may effect its row and column make up */
		optionsManager.addListener((name, value) -> {
			if (name.equals(INCLUDE_LIMITS)) {
				this.includeLimits = value.equals(Boolean.TRUE);
			}
		});
		this.formatResults = optionsManager.optionIsTrue("Display Scaled Test Results Using Format String");
		
		this.scaleResults = optionsManager.optionIsTrue("Display Scaled Test Results");
		
		/** determine the columns available and their order */
		this.useConditions = NewOptionsManager.getInstance().optionIsTrue("Read Test Conditions from DTR with COND:name=value,[name=value]...") ||
							NewOptionsManager.getInstance().optionIsTrue("Read Test Conditions from DTR with Custom Key Name");
		this.usePfCol = NewOptionsManager.getInstance().getOption(
				SHOW_PF).equals(Boolean.TRUE);
		this.includeLimits = NewOptionsManager.getInstance().getOption(
				INCLUDE_LIMITS).equals(Boolean.TRUE);
		this.usePartSequence = NewOptionsManager.getInstance().optionIsTrue(USE_PART_SEQUENCE);
		this.showFirstFailOnly = NewOptionsManager.getInstance().optionIsTrue("Show Only First Failed Test");
		
		
		/** build test result holder and matrix */
		this.matrix = getPartTestMatrix();


		// LinkedHashMap keeps insertion order, and that order is the visible column order that
		// getValue and setValue decode by index. There are 41 entries: Lot id at 0 and the
		// failed-tests column at 40.
		LinkedHashMap<String,Class<?>> fixedCols = new LinkedHashMap<String,Class<?>>();
		fixedCols.put("Lot id", String.class);
		fixedCols.put("SubLotid", String.class);
		fixedCols.put(this.usePartSequence ? "Part_Sequence" : "Partid", String.class);
		fixedCols.put("X_Location", Short.class);
		fixedCols.put("Y_Location", Short.class);
		fixedCols.put("Test_Head", Integer.class);
		fixedCols.put("Test_Site", Integer.class);
		fixedCols.put("Hardware_Bin", Integer.class);
		fixedCols.put("Hardware_Bin_Name", String.class);
		fixedCols.put("Software_Bin", Integer.class);
		fixedCols.put("Software_Bin_Name", String.class);
		fixedCols.put("Device", String.class);
		fixedCols.put("Device_Rev", String.class);
		fixedCols.put("Package", String.class);
		fixedCols.put("Foundry", String.class);
		fixedCols.put("Process", String.class);
		fixedCols.put("Program", String.class);
		fixedCols.put("Program_Rev", String.class);
		fixedCols.put("Temperature", String.class);
		fixedCols.put("Test_Code", String.class);
		fixedCols.put("Operator", String.class);
		fixedCols.put("Tester", String.class);
		fixedCols.put("Station", Short.class);
		fixedCols.put("User Text", String.class);
		fixedCols.put("Handler", String.class);
		fixedCols.put("Load_Board", String.class);
		fixedCols.put("Contactor", String.class);
		fixedCols.put("Probe_System", String.class);
		fixedCols.put("Probe_Card", String.class);
		fixedCols.put("Flat", String.class);
		fixedCols.put("Die_Length", Float.class);
		fixedCols.put("Die_Width", Float.class);
		fixedCols.put("Start Date", String.class);
		fixedCols.put("End Date", String.class);
		fixedCols.put("Test_Time", Long.class);
		fixedCols.put("Part Text", String.class);
		fixedCols.put("Part Passed", String.class);
		fixedCols.put("Max Site", Integer.class);
		fixedCols.put("Retest", String.class);
		fixedCols.put("Tests_Performed", Integer.class);
		// Only the header differs; getValue passes showFirstFailOnly to the same formatter for
		// column 40.
		if (showFirstFailOnly) {
			fixedCols.put("First_Failed_Test", String.class);
		} else {
			fixedCols.put("Tests_Failed", String.class);
		}

		this.fixedColumnCount = fixedCols.size();
		
		/** handle the dynamic columns */
		int columnCount = fixedCols.size();
		List<String> conditionNames = null;

		if (useConditions) {
			
			/**
			 * Don't display empty non-null conditions, or the null condition name.
			 */
			Set<String> allCondNameSet = this.dataStore.getAllConditionNames();
			conditionNames = new ArrayList<String>(allCondNameSet.size());
			for (String n :allCondNameSet)
			{
				if (n == null || n.equals(""))
				{
					continue;
				}
				conditionNames.add(n);
			}
			
			// Example: names {null, "", "VDD", "TEMP"} give conditionCols 2 and, with 41 fixed
			// columns, firstTestCol 43.
			conditionCols = conditionNames.size();
			columnCount += conditionCols;
			firstTestCol = fixedColumnCount + conditionCols;
		} else {
			firstTestCol = fixedColumnCount;
		}
		
		String[] testColNames = this.matrix.getColNames();
		
		// Each test gets one value column, plus a PF column when usePfCol is on, so 10 tests add
		// 10 or 20 columns.
		columnCount += testColNames.length;
		
		if (usePfCol) {
			columnCount += testColNames.length;
		}

		String[] newColumnNames = new String[columnCount];
		Class<?>[] newColumnTypes = new Class<?>[columnCount];

		int index = 0;

		for (String col : fixedCols.keySet()) {
			newColumnNames[index] = col;
			newColumnTypes[index] = fixedCols.get(col);
			index++;
		}
		
		String conditionName = null;
		
		if (conditionNames != null) {

			for (int i = 0; i < conditionNames.size(); i++,index++) {
				conditionName = conditionNames.get(i);
				newColumnNames[index] = conditionName;
				newColumnTypes[index] = String.class;
			}
		}
		// testIndex counts the value columns placed so far; isColPF relies on firstTestCol, which
		// is already set above.
		int testIndex = 0;
		
		for (; index < columnCount; index++) {	
			// With PF columns, offsets from firstTestCol alternate value, PF. A PF column reuses
			// the name of the test just placed, hence testIndex - 1, which stays non-negative
			// because offset 0 is always a value column. Example: "VDD" at 41 gives "PFVDD" at 42.
			if (isColPF(index)) {
				newColumnNames[index] = "PF" + testColNames[testIndex - 1];
				newColumnTypes[index] = String.class;
			} else {
				newColumnNames[index] = testColNames[testIndex];
				newColumnTypes[index] = Object.class;
				testIndex++;
			}
		}
		this.columnNames = newColumnNames;
		this.columnTypes = newColumnTypes;

		if(this.dataStore.getLotInsertions() != null && !this.dataStore.getLotInsertions().isEmpty())
		{
			/**
			 * Note, we use the first insertion, and assume that the site count is the same throughout and across all program revs
			 */
			LotInsertion li = this.dataStore.getLotInsertions().get(0);
			int siteCount = li.getSites().size();
			// More than 64 sites switches getValue to per-test lookups through the result holder;
			// exactly 64 keeps the matrix's cached rows.
			this.useTestBasedResultLookup = siteCount > 64;
		}
		
		
	}

	/**
	 * Every cell reports itself editable; setValue decides which edits take effect and drops the
	 * rest without notice.
	 */
	@Override
	public boolean isCellEditable(int row, int col) {
		return true;
	}

	@Override
	public int getRowCount() {
		if (this.matrix == null)
		{
			return 1;
		}
		// Example: 100 part rows with limits on give 105 rows, rows 0 to 4 being the limit header.
		return this.matrix.getRowCount() + (this.includeLimits ? 5 : 0);
	}
	
	/**
	 * With PF columns each test spans two columns, so a value column and its PF column map to the
	 * same test. Example: with firstTestCol 41, columns 43 and 44 both give test 1. The result is
	 * meaningful only for col >= firstTestCol.
	 */
	private int getTestCol(int col)
	{
		int testIndex;
		
		testIndex = col - this.firstTestCol;
		
		if(this.usePfCol)
		{
			return testIndex /2;
		}
		else
		{
			return testIndex;
		}
	}
	
	/**
	 * A column is PF only when PF columns are on and its offset from firstTestCol is odd. Example:
	 * with firstTestCol 41, column 44 (offset 3) is PF and 43 is not.
	 */
	private boolean isColPF(int col)
	{
		if(this.usePfCol)
		{
			if( (col -this.firstTestCol) % 2 == 0)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	@Override
	public PartInsertion getRowUnit(int row) {
		// The first five rows are limit headers when limits are shown and give null, as does a row
		// past the end; otherwise the matrix supplies the part.
		if (this.includeLimits) {
			row -= 5;
		}
		if (row < 0)
		{
			return null;
		}
		if(row >= this.getRowCount())
		{
			return null;
		}
		return this.matrix.getPart(row);
	}

	
	/**
	 * Only STDF lot insertions carry a MIR; any other insertion, or none, gives null, and callers
	 * then show or change nothing.
	 */
	private MIR getMir(PartInsertion part)
	{
		StdfLotInsertion insertion = null;
		MIR mir = null;
		
		if (part.getInsertion() != null && part.getInsertion() instanceof StdfLotInsertion) {
			
			insertion = (StdfLotInsertion) part.getInsertion();
			mir = insertion.getMir();
		}
		return mir;
	}

	/**
	 * Maps a table row to a matrix row; with limits on, header rows 0 to 4 become -5 to -1.
	 */
	protected int getAdjustedRow(int row)
	{
		int adjustedRow = row;
		if(this.includeLimits)
		{
			adjustedRow -= 5;
		}
		return adjustedRow;
	}
	
	@Override
	protected Object getValue(int row, int column) {
		try
		{
			// Limit header rows go to getLimitRelatedValue with the unadjusted row (0 to 4). Part
			// rows are decoded in three bands: fixed columns 0 to 40, condition columns below
			// firstTestCol, and test columns.
			int adjustedRow = getAdjustedRow(row);
	
			if(adjustedRow < 0)
			{
				return getLimitRelatedValue(row, column);
			}
				
			PartInsertion part = this.getRowUnit(row);
	
			if (part == null)
			{
				return null;
			}
	
			int fixedCols = 40;
			// Column 8 and later pass through two prefix decrements in the else-if tests below. So
			// past visible column 10, the comparisons use the visible index minus 2: case 9 is
			// visible column 11 (Device), case 22 is visible column 24 (Handler), and 38 is
			// visible column 40. Only the checks for 0 to 7 use the visible index.
			if (column <= fixedCols) {
				if (column == 0 || column == 1) {
					// Both lot columns need the lot insertion; without one they show an empty
					// string.
					LotInsertion li = part.getInsertion();
					if(li == null)
					{
						return "";
					}
					if(column == 1)
					{
						// The sublot column prefers the wafer: the lot text, a dash, then the
						// wafer id, padded with a leading zero when it is one character long.
						// Example: lot L1 and wafer 7 give "L1-07"; with no lot text the result is
						// just "07".
						if (part.getWafer() != null) {
							SubLot wafer = part.getWafer();
							StringBuilder combined = new StringBuilder();
							
							if(wafer.getLot() != null)
							{
								combined.append(wafer.getLot().toString());
							}
							if (combined.length() > 0) {
								combined.append("-");
							}
							if( wafer.getId().length() == 1 )
							{
								combined.append("0");
							}
							combined.append( wafer.getId());
							
							return combined.toString();
						} else {
							return li.getSubLotLabel();
						}
					}
					else if (column == 13)
					{
						// Test Result Type
						return li == null ? "" : li.getTestType();
					}
					else // Get Lot
					{
						Lot lot = li.getLot();
						return (lot == null) ? "" : lot.getLotid();
					}
				} else if (column == 2)
				{
					// Part_Sequence mode shows the part's index instead of its id, matching the
					// header chosen in makeColumnLists.
					return this.usePartSequence ? part.getIndex() : part.getId();
				} else if (column == 3)
				{
					// X and Y are shown as null when the part has no valid coordinates.
					return part.hasValidXY() ? part.getXLocation() : null;
				} else if (column == 4)
				{
					return part.hasValidXY() ? part.getYLocation() : null;
				} else if (column == 5)
				{
					return part.getHead_num();
				} else if (column == 6)
				{
					return part.getSite_num();
				} else if (column == 7)
				{
					if (part.getHardwareBin() != null)
					{
						return part.getHardwareBin().getNumber();
					}
					else
					{
						return null;
					}
				} else if (--column == 7)
				{
					if (part.getHardwareBin() == null)
					{
						return null;
					} else
					{
						return part.getHardwareBin().getName();
					}
					
				} else if (column == 8)
				{
					if (part.getSoftwareBin() != null)
					{
						return part.getSoftwareBin().getNumber();
					} else
					{
						return null;
					}
				} else if (--column == 8)
				{
					if (part.getSoftwareBin() != null)
					{
						return part.getSoftwareBin().getName();
					} else
					{
						return null;
					}
				} else if (column >= 9 && column <= 21)
				{
					
					// MIR fields (visible 11 to 23), null when the part's insertion carries no
					// MIR.
					MIR mir = getMir(part);
					if(mir == null)
					{
						return null;
					}
					switch (column) {
					case 9:
						return mir.getPart_typ();
					case 10:
						return mir.getDsgn_rev();
					case 11:
						return mir.getPkg_typ();
					case 12:
						return mir.getFacil_id();
					case 13:
						return mir.getProc_id();
					case 14:
						return mir.getJob_nam();
					case 15:
						return mir.getJob_rev();
					case 16:
						return mir.getTst_temp();
					case 17:
						return mir.getTest_cod();
					case 18:
						return mir.getOper_nam();
					case 19:
						return mir.getNode_nam();
					case 20:
						return mir.getStat_num();
					case 21:
						return mir.getUser_txt();
					}
				} else if (column > 21 && column <= 26)
				{
					
					// Equipment comes from the site group of the part's head/site; a missing
					// head/site or site group gives null.
					TesterHeadSite ths = part.getHeadSite();
					if(ths == null)
					{
						return null;
					}
					TestSiteGroup siteGroup = ths.getSiteGroup();
					if(siteGroup == null)
					{
						return null;
					}
					switch(column)
					{
					case 22:
						return siteGroup.getHandler();
					case 23:
						return siteGroup.getLoadBoard();
					case 24:
						return siteGroup.getContactor();
					case 25:
						return siteGroup.getProbeSystem();
					case 26:
						return siteGroup.getProbeCard();
					}
				} else if (column > 26 && column <= 29)
				{
	
					// Wafer configuration fields (visible 29 to 31) exist only for STDF insertions
					// that have a WCR; otherwise null.
					if (part.getInsertion() != null && part.getInsertion() instanceof StdfLotInsertion) {
						StdfLotInsertion insertion = (StdfLotInsertion) part.getInsertion();
						WCR wcr = insertion.getWcr();
						if(wcr == null)
						{
							return null;
						}
						switch (column) {
						case 27:
							return wcr.getWf_flat();
						case 28:
							return wcr.getDie_ht();
						case 29:
							return wcr.getDie_wid();
						}
					}
					return null;
				} else if (column == 30)
				{
					if(part.getInsertion() != null)
					{
						return StringUtils.makeDateTime(part.getInsertion().getStartTime());
					}
					else
					{
						return null;
					}
				} else if (column == 31)
				{
					if(part.getInsertion() != null)
					{
						return StringUtils.makeDateTime(part.getInsertion().getFinishTime());
					}
					else
					{
						return null;
					}
				
				} else if (column == 32)
				{
					
					return part.getTestTime();
				} else if (column == 33)
				{
					return part.getComment();
				}else if (column == 34 )
				{
					// null when the part's failure status is invalid, otherwise "F" or "T".
					if (part.isFailedInvalid())
					{
						return null;
					} else
					{
						return part.isPartFailed() ? "F" : "T";
					}	
				}
				else if (column == 35 )
				{
					if(part.getInsertion() != null)
					{
						return part.getInsertion().getMaxSite();
					}
					else
					{
						return null;
					}
				}
				else  if (column == 36 )
				{
					// Superseded is checked before retest, so a part that is both shows
					// "Superseded".
					if (part.isSuperseded()) {
						return "Superseded";
					}
					if (part.isRetestedPart()) {
						return "Retest";
					}
					return "Original";
					
				}
				else if (column == 37)
				{
					return part.getResultCount();
				}
				else if (column == 38)
				{
						return StringUtils.getFailedTestsString(part,this.showFirstFailOnly);
				}
			}
			
			// condition and test result columns
			TestConditionSet rowCondition = this.matrix.getTestConditions(adjustedRow);
			// Condition columns look their value up by column name in the row's condition set, or
			// give an empty string when the row has none.
			if (column < this.firstTestCol)
			{
				if (rowCondition == null)
				{
					return "";
				}
				return rowCondition.getValue(columnNames[column]);
			}
			else 
			{
				try
				{
					TestResult result = null;
					// Per-test lookup is used for large site counts or while the inherited
					// retrievingByColumn flag is set; otherwise the matrix's cached row supplies
					// the result. Both paths go through getTestCol, so a PF column reads the same
					// result as its value column.
					if(this.useTestBasedResultLookup || this.retrievingByColumn)
					{
						result = this.dataStore.getTestResultHolder().getResultForPart(matrix.getTest(getTestCol(column)), part);
					}
					else
					{
						result = this.matrix.getResult(adjustedRow, getTestCol(column));
					}
					if (result == null) {
						return null;
					}
					// PF column: null when the failure is invalid, otherwise "F" or "P".
					if (isColPF(column))
					{
						if(result.isTestFailedInvalid())
						{
							return null;
						}
						else if (result.isTestFailed())
						{
							return "F";
						}
						else
						{
							return "P";
						}
					}
					else
					{
						// In a value column, a result that holds values is returned as the
						// TestResult itself. An FTRResult without values gives its result string,
						// and any other result gives "0" for failed or "1" for passed.
						if(result.isCompleteResultNotValid())
						{
							return null;
						}
						else if(result.getResultCount() > 0) 
						{
							return result;
						}
						else if (result instanceof FTRResult)
						{
							return result.getResultString();
						}
						else
						{
							if (result.isTestFailedInvalid()) {
								return null;
							}
							else if(result.isTestFailed())
							{
								return "0";
							}
							else
							{
								return "1";
							}
						}
					}
				} catch (NullPointerException n) 
				{
					n.printStackTrace();
				}
			}
		}
		catch (java.lang.OutOfMemoryError o)
		{
			o.printStackTrace();
			return null;
		}
		catch (NullPointerException n)
		{
			throw n;
		}
		return "";
	}

	public boolean isUseTestBasedResultLookup() {
		return useTestBasedResultLookup;
	}

	/**
	 * Lets callers force per-test lookup whatever the site count. makeColumnLists overwrites it
	 * only when the data store has lot insertions.
	 */
	public void setUseTestBasedResultLookup(boolean useTestBasedResultLookup) {
		this.useTestBasedResultLookup = useTestBasedResultLookup;
	}

	/**
	 * The row is ignored. Fixed and condition columns, or a missing matrix, give null, and a PF
	 * column maps to the same test as its value column.
	 */
	public Test getTest(int row, int col)
	{
		if (this.matrix == null || col < this.firstTestCol)
		{
			return null;
		}
		if (usePfCol)
		{
			return this.matrix.getTest((col - this.firstTestCol) / 2);
		}
		return this.matrix.getTest(col - this.firstTestCol);
	}
	
	/**
	 * Fills the five limit header rows, where row is the raw table row 0 to 4. The part-id column
	 * (2) carries the row labels.
	 */
	private Object getLimitRelatedValue(int row, int column)
	{
		if( column == 2)
		{
			switch(row)
			{
			case 0:
				return "Test#";
			case 1:
				return "Test_Name";
			case 2:
				return "Unit";
			case 3:
				return "Low_Limit";
			case 4:
				return "High_Limit";
			case 5:
			case 6:
			default:
				return null;
			}
		}
		else if (column < this.firstTestCol)
		{
			return null;
		}
		else
		{
			// Test and PF columns show the test number in row 0 and its name in row 1. Unit and
			// limits come only from ParametricTest; other tests show null there.
			Test test = this.matrix.getTest( getTestCol(column));
			
			if (test == null)
			{
				return null;
			}
			else if (row == 0)
			{
				return test.getNumber();
			}
			else if(row == 1)
			{
				return test.getName();
			}
			else
			{
				if (!(test instanceof ParametricTest))
				{
					return null;
				}
				else
				{
					ParametricTest pt = (ParametricTest) test;
					switch(row)
					{
					case 2:
						// The scaled unit is shown whenever either scaling option is on, so the
						// header matches the displayed values.
						if(this.formatResults || this.scaleResults)
						{
							return pt.scaleUnit();
						}
						return test.getUnit();
					case 3:
						return pt.formatLowLimit(false);
					case 4:
						return pt.formatHighLimit(false);
					}
					return null;
				}
			}	
		}
	}
	
	/**
	 * Limit header rows have no conditions and give null.
	 */
	public TestConditionSet getRowConditions(int row) {
		row = getAdjustedRow(row);
		
		if(row < 0)
		{
			return null;
		}
		
		return matrix.getTestConditions(row);
		
	}
	
	@Override
	protected void setValue(Object newValue, int row, int column) {
		try
		{
			// Limit header rows and rows without a part are ignored. Visible columns are
			// translated to the indices getValue reaches after its decrements: 9 becomes 8 and
			// columns past 10 drop by two. The two bin-name columns (8 and 10) cannot be edited.
			int adjustedRow = row;
			if (this.includeLimits)
			{
				if (row < 5)
				{
					return;
				}
				adjustedRow -= 5;
			}
			
			PartInsertion rowUnit = this.matrix.getPart(adjustedRow);
			if (rowUnit == null)
			{
				return;
			}
			if (column == 8)
			{
				return; // ignore this
			}
			if (column == 10)
			{
				return; // ignore this
			}
			if (column == 9)
			{
				column = 8;
			}
			else if (column > 9)
			{
				column -= 2;
			}
			
			if (column == 0)
			{
				rowUnit.getInsertion().getLot().setLotid(newValue.toString());
			}
			else if (column == 1)
			{
				if(rowUnit.getWafer() == null)
				{
					rowUnit.getInsertion().setSubLotLabel(newValue.toString());
				}
				else
				{
					rowUnit.getWafer().setId(newValue.toString());
				}
			}
			else if (column == 2)
			{
				rowUnit.setId(newValue.toString());
			}
			else if (column == 3)
			{
				// newValue must have the column's type from makeColumnLists: Short for X/Y and
				// Integer for head/site (narrowed to short) and for bins. Any other type throws
				// ClassCastException, which is not caught here.
				rowUnit.setXLocation((Short) newValue);
			}
			else if (column == 4)
			{
				rowUnit.setYLocation((Short) newValue);
			}
			else if (column == 5)
			{
				rowUnit.setHead_num(((Integer) newValue).shortValue());
			}
			else if (column == 6)
			{
				rowUnit.setSite_num(((Integer) newValue).shortValue());
			}
			else if (column == 7)
			{
				// The new bin is looked up by number in the bin list of the insertion's program.
				rowUnit.setHardwareBin(rowUnit.getInsertion().getProgram().getBinList().getHardwareBin((Integer) newValue, true));
			}
			else if (column == 8)
			{
				rowUnit.setSoftwareBin(rowUnit.getInsertion().getProgram().getBinList().getSoftwareBin((Integer) newValue, true));
			}
			else if (column >= 9 && column <= 21)
			{
				
				MIR mir = getMir(rowUnit);
				if(mir == null)
				{
					return;
				}
				switch (column)
				{
				case 9:
					mir.setPart_typ((String) newValue);
					break;
				case 10:
					mir.setDsgn_rev((String) newValue);
					break;
				case 11:
					mir.setPkg_typ((String) newValue);
					break;
				case 12:
					mir.setFacil_id((String) newValue);
					break;
				case 13:
					mir.setProc_id((String) newValue);
					break;
				case 14:
					mir.setJob_nam((String) newValue);
					break;
				case 15:
					mir.setJob_rev((String) newValue);
					break;
				case 16:
					mir.setTst_temp((String) newValue);
					break;
				case 17:
					mir.setTest_cod((String) newValue);
					break;
				case 18:
					mir.setOper_nam((String) newValue);
					break;
				case 19:
					mir.setNode_nam((String) newValue);
					break;
				case 20:
					mir.setStat_num((Short) newValue);
					break;
				case 21:
					mir.setUser_txt((String) newValue);
				}	
			} else if (column >= 22 && column <= 26)
			{
				// The site group is found through the part's head and site numbers on its
				// insertion.
				TestSiteGroup siteGroup = rowUnit.getInsertion().getHeadSite(rowUnit.getHead_num(), rowUnit.getSite_num(), false)
						.getSiteGroup();
				if(siteGroup == null)
				{
					return;
				}
				switch(column)
				{
				case 22:
					siteGroup.setHandler(new Equipment((String) newValue));
					break;
				case 23:
					siteGroup.setLoadBoard(new Equipment((String) newValue));
					break;
				case 24:
					siteGroup.setContactor(new Equipment((String) newValue));
					break;
				case 25:
					siteGroup.setProbeSystem(new Equipment((String) newValue));
					break;
				case 26:
					siteGroup.setProbeCard(new Equipment((String) newValue));
					break;				
				}
			} else if (column >= 27 && column <= 29)
			{
				
				if (rowUnit.getInsertion() instanceof StdfLotInsertion)
				{
					StdfLotInsertion insertion = (StdfLotInsertion) rowUnit.getInsertion();
					WCR wcr = insertion.getWcr();
					if(wcr == null)
					{
						return;
					}
					switch (column)
					{
					case 27:
						wcr.setWf_flat((String) newValue);
						break;
					case 28:
						wcr.setDie_ht((Float) newValue);
						break;
					case 29:
						wcr.setDie_wid((Float) newValue);
					}
				}
			} 
			// columns from 30 to 38
			else if (column <= 38)
			{		
				LotInsertion li = rowUnit.getInsertion();
				
				switch (column)
				{
				case 30:if (li != null){
					li.setStartTime(StringUtils.parseDateTime((String)newValue)); }
					 return;
				case 31: if (li != null){
					li.setFinishTime(StringUtils.parseDateTime((String)newValue)); }
					 return;
				case 32:
					// Test time and part text change only when the part object is a PRR.
					if (rowUnit instanceof PRR) {
						((PRR) rowUnit).setTest_t((Long) newValue);
					}
					return;
				case 33:
					if (rowUnit instanceof PRR) {
						((PRR) rowUnit).setPart_txt((String) newValue);
					}
					return;
				case 34: 
					// Only "T" or "F" are accepted; any other value leaves the part unchanged.
					if(newValue.equals("T")) {rowUnit.setPartFailed(false);}
					else if (newValue.equals("F")) {rowUnit.setPartFailed(true);}
					return;
				}
				
				return;
			} else if (column + 2 < fixedColumnCount + conditionCols)
			{
				return;
			}
			else if (column > 38)
			{
				// Example: with firstTestCol 43 and no PF columns, internal 43 is visible 45,
				// which is test index 2.
				int testCol = getTestCol(column + 2); // the visible column
	
				try
				{
					// A cell without a result makes this line throw NullPointerException, and a value
					// that is no number NumberFormatException; both are ignored. The edit then has no
					// effect, but the row update still fires.
					Test columnUnit = this.matrix.getResult(adjustedRow, testCol).getTest();
					// The pin index comes from the matrix's row pin indexes, clamped to at least
					// 0. The row's conditions are passed only when conditions are on.
					rowUnit.changeResult(columnUnit, Math.max(0, this.matrix.getRowPinIndexes()[testCol]), (String) newValue, this.useConditions ? this.matrix
							.getTestConditions(adjustedRow) : null);
				} catch (NullPointerException | NumberFormatException n)
				{
				}
			}

			// Fired for edits to visible columns 0 to 7, 9, 11 to 31 and test columns; the other
			// paths return before reaching this.
			this.fireTableRowsUpdated(row, row);
		}
		catch (java.lang.OutOfMemoryError o)
		{
			// Running out of memory is printed, and no update event fires.
			o.printStackTrace();
		}
	}

	/**
	 * Clears the part/test matrix.
	 */
	public void clear()
	{
		// Only the matrix contents are cleared, while the column arrays stay as built; nothing
		// happens before makeColumnLists has created a matrix.
		if(this.matrix != null)
		{
			this.matrix.clear();
		}
	}

}
