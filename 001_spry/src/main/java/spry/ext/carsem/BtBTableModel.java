/*
 * Presents one site's back-to-back results as a read-only grid for display and Excel export. Rows
 * 0 to 12 are a header block, and each later row is one part from SiteResults.getSiteParts.
 * Columns 0 to 4 are fixed, and each test in the copied test list then takes four columns.
 * getValueAt picks a per-row helper for the header rows, while getColTest and getTestRelCol map
 * any column past the fixed ones to its test and its position within that test's four.
 * isHighlightRow and getBackgroundColor mark double-unit parts and flagged results for the export.
 */
package spry.ext.carsem;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.util.HSSFColor;

import spry.model.Test;
import spry.util.Counter;
import spry.util.ExcelFormatSource;
import spry.util.Pair;

/**
 * Table model used to display the back-to-back data in raw format.
 *
 */
public class BtBTableModel implements TableModel, ExcelFormatSource
{
	/**
	 * Constructor
	 * @param sr The site results the table is putting out in raw form
	 * @param headerValues Some of the values for the header, which are not in
	 * sr.
	 * @param fileFailed If true, the format row reports "DOUBLE UNIT",
	 * otherwise "PASS".
	 * @param filterRules The current test filter rules.
	 */
	public BtBTableModel(SiteResults sr,
		Map<String, String> headerValues, boolean fileFailed,
		Table<Long, String, TestFilterRule> filterRules)
	{
		// The tests are copied into a list owned by the model, so column positions stay fixed. The
		// log opens in append mode in the temp directory; if opening fails, the error is printed
		// and b2bLog stays null.
		this.results = sr;
		this.fileFailed = fileFailed;
		this.tests = Lists.newArrayList();
		this.tests.addAll(this.results.getTests());
		this.headerValues = headerValues;
		this.pctFormat = NumberFormat.getPercentInstance();
		this.currentTestRules = filterRules;
		File logFile = new File(System.getProperty("java.io.tmpdir"),
			"b2blog.txt");
		System.out.println("Log is " + logFile.getAbsolutePath());
		try {
			this.b2bLog = new BufferedWriter(new FileWriter(logFile, true));
		}
		catch(IOException io) {
			io.printStackTrace();
		}
	}

	@Override
	public int getRowCount()
	{
		// Thirteen header rows plus one row per part, so 20 parts give 33 rows.
		return results.getSiteParts().size() + LAST_COL_HEADER + 1;
	}

	@Override
	public int getColumnCount()
	{
		// With no tests there are only four columns; otherwise there are five fixed columns plus
		// four per test, so three tests give 17.
		if (this.tests.isEmpty())
			return 4;
		return COLS_BEFORE_TESTS + this.tests.size() * COLS_PER_TEST;
	}

	@Override
	public String getColumnName(int columnIndex)
	{
		return "";
	}

	private Object getFormat(int columnIndex)
	{
		if (columnIndex == 0)
			return "Spreadsheet:";
		else if (columnIndex == 1)
			return "Format";
		else if (columnIndex == 3) {
			// Column 3 shows the verdict given at construction, or Not Applicable when the site
			// has no parts; column 5 joins the names of the tests with double units, separated by
			// spaces.
			if (this.results.getSiteParts().isEmpty())
				return "Not Applicable";
			else
				return this.fileFailed ? "DOUBLE UNIT" : "PASS";
		} else if (columnIndex == 4) {
			return "Parameters with Double Unit";
		} else if (columnIndex == 5) {
			return this.results.getTestsWithDoubleUnit().stream().map(
				test -> test.getName()).collect(Collectors.joining(" "));
		}

		return "";
	}

	private Object getTestProgram(int columnIndex)
	{
		if (columnIndex == 0)
			return "Test Program:";
		else if (columnIndex == 1)
			return this.headerValues.get("PROGRAM");
		return "";
	}

	private Object getLotID(int columnIndex)
	{
		if (columnIndex == 0)
			return "Lot ID:";
		else if (columnIndex == 1)
			return this.headerValues.get("LOTID");
		else if (columnIndex == 3)
			return "Test Result (Raw Data)";
		return "";
	}

	private Object getSubLotID(int columnIndex)
	{
		if (columnIndex == 0)
			return "SubLot ID:";
		else if (columnIndex == 1)
			return this.headerValues.get("SUBLOTID");
		return "";
	}

	private Object getOperator(int columnIndex)
	{
		if (columnIndex == 0)
			return "Operator:";
		else if (columnIndex == 1)
			return this.headerValues.get("OPERATOR");
		return "";
	}

	private Object getComputer(int columnIndex)
	{
		if (columnIndex == 0)
			return "Computer:";
		else if (columnIndex == 1)
			return "";
		return "";
	}

	private Object getDate(int columnIndex)
	{
		if (columnIndex == 0)
			return "Date:";
		else if (columnIndex == 1)
			return this.headerValues.get("DATE");
		else if (columnIndex <= 4)
			return "";
		int mod = getTestRelCol(columnIndex);
		if (mod == 0)
			return "";
		return "";
	}

	private Object getLoadBoard(int columnIndex)
	{
		if (columnIndex == 0)
			return "Load Board:";
		else if (columnIndex == 1)
			return this.headerValues.get("LOAD_BOARD");
		else if (columnIndex <= 4)
			return "";
		int mod = getTestRelCol(columnIndex);
		// In this row only the range column of each test gets a label, placed above the stored
		// range values.
		if (mod == 2)
			return "BTB Range";
		return "";
	}

	private float[] getTestRange(int columnIndex)
	{
		// Returns null when no ranges are stored, when there are no tests, or when the test has no
		// entry; the cell then shows null.
		if (this.results.testRanges == null) {
			System.err.println("testRanges is null");
			return null;
		}
		Test test = getColTest(columnIndex);
		if (test == null)
			return null;
		return this.results.testRanges.get(test);
	}

	private Object getMaxBtb(int columnIndex)
	{
		// Rows 8 to 12 share a layout for test columns. Going down, the first column of each test
		// shows number, name, high limit, low limit and unit, the third shows the stored range
		// values, and the fourth shows labels. In the range column this row shows element 2, the
		// next row element 1 and the row after that element 0.
		if (columnIndex > 4 && !this.tests.isEmpty()) {
			int mod = getTestRelCol(columnIndex);
			if (mod == 0)
				return getColTest(columnIndex).getNumber();
			else if (mod == 1)
				return "";
			else if (mod == 2) {
				float [] testRange = getTestRange(columnIndex);
				return testRange == null ? null : testRange[2];
			} else
				return "MAX BTB";
		}
		return "";
	}

	private Object getMinBtb(int columnIndex)
	{
		if (columnIndex > 4 && !this.tests.isEmpty()) {
			int mod = getTestRelCol(columnIndex);
			if (mod == 0)
				return getColTest(columnIndex).getName();
			else if (mod == 1)
				return "";
			else if (mod == 2) {
				float [] testRange = getTestRange(columnIndex);
				return testRange == null ? null : testRange[1];
			} else
				return "MIN BTB";
		}
		return "";
	}

	private Object getBtbRange(int columnIndex)
	{
		if (columnIndex > 4 && !this.tests.isEmpty()) {
			int mod = getTestRelCol(columnIndex);
			if (mod == 0) {
				Float lim = getColTest(columnIndex).getHighLimit();
				// A missing, infinite or NaN limit is shown as a blank cell rather than a number.
				if (lim == null || lim.isInfinite() || lim.isNaN())
					return "";
				return lim;
			}
			else if (mod == 1)
				return "";
			else if (mod == 2) {
				float [] testRange = getTestRange(columnIndex);
				return testRange == null ? null : testRange[0];
			} else
				return "BTB Range";
		}
		return "";
	}

	private int getTestRelCol(int columnIndex)
	{
		// Position within a test's four columns: column 9 gives (9 - 5) % 4 = 0, the first column
		// of the second test, and column 12 gives 3.
		return (columnIndex - COLS_BEFORE_TESTS) % COLS_PER_TEST;
	}

	private Object getLowLimitRow(int columnIndex)
	{
		// Column 1 holds the test count and column 2 holds its label.
		if (columnIndex == 2)
			return "Total Processed Parameters";
		else if (columnIndex == 1)
			return this.tests.size();
		else if (columnIndex > 4 && !this.tests.isEmpty()) {
			int mod = getTestRelCol(columnIndex);
			if (mod == 0) {
				Float lim = getColTest(columnIndex).getLowLimit();
				if (lim == null || lim.isInfinite() || lim.isNaN())
					return "";
				return lim;
			}
			else if (mod == 1)
				return "Output 1";
			else if (mod == 2)
				return "Output 2";
			else
				return "Output 3";
		}
		return "";
	}

	private Object getLastColHeader(int columnIndex)
	{
		if (columnIndex == 0)
			return "Serial#";
		else if (columnIndex == 1)
			return "% Double Unit";
		else if (columnIndex == 2)
			return "Double Unit";
		else if (columnIndex == 3)
			return "HardBin#";
		else if (columnIndex == 4)
			return "Site";
		else if (this.tests.isEmpty())
			return "";
		else {
			int mod = getTestRelCol(columnIndex);
			if (mod == 0)
				return getColTest(columnIndex).getUnit();
			else if (mod == 1)
				return "BTB Value";
			else if (mod == 2)
				return "BTB Range%";
			else
				return "Flagged";
		}
	}

	private Test getColTest(int columnIndex)
	{
		if (this.tests.isEmpty())
			return null;
		// Column 9 gives (9 - 5) / 4 = 1, the second test; a column beyond the last test logs both
		// indexes and rethrows.
		int testIndex = (columnIndex - COLS_BEFORE_TESTS) / COLS_PER_TEST;
		try {
			return this.tests.get(testIndex);
		}
		catch (IndexOutOfBoundsException i) {
			System.out.println("out of bounds for " + columnIndex +
				" test index " + testIndex);
			throw i;
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return Object.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		if (row == FORMAT)
			return getFormat(col);
		if (row == PROGRAM)
			return getTestProgram(col);
		if (row == LOTID)
			return getLotID(col);
		if (row == SUBLOTID)
			return getSubLotID(col);
		if (row == OPERATOR)
			return getOperator(col);
		if (row == COMPUTER)
			return getComputer(col);
		if (row == DATE)
			return getDate(col);
		if (row == LOAD_BOARD)
			return getLoadBoard(col);
		if (row == MAX_BTB)
			return getMaxBtb(col);
		if (row == MIN_BTB)
			return getMinBtb(col);
		if (row == BTB_RANGE)
			return getBtbRange(col);
		if (row == LOW_LIMIT_ROW)
			return getLowLimitRow(col);
		if (row == LAST_COL_HEADER)
			return getLastColHeader(col);

		// Data rows start after the header block, so table row 13 is part 0.
		row -= LAST_COL_HEADER + 1;
		// The hard bin column always shows 1 and the site column shows the results' site, both
		// returned before the part is looked up.
		if (col == 3)
			return "1";
		else if (col == 4)
			return results.site;
		String part = this.results.getSiteParts().get(row);
		if (col == 0)
			return part;
		else if (col == 1) {
			// Percent of this part's results that were flagged: 3 of 12 gives 0.25, shown by the
			// default-locale percent format as 25%. A part with no counters gives a blank cell and
			// a zero total gives NA.
			Pair <Counter, Counter> totalFlagged =
				this.results.partResultsTotalFlagged.get(part);
			if (totalFlagged != null) {
				if (totalFlagged.first.getCount() == 0)
					return "NA";
				// compute percent flagged
				double flaggedPct = 1.0 * totalFlagged.second.getCount() /
					totalFlagged.first.getCount();
				return pctFormat.format(flaggedPct);
			} else
				return "";
		} else if (col == 2)
			return results.partIsDoubleUnit(part) ? "Double Unit" : "";

		if (this.tests.isEmpty())
			return "";
		Test test = getColTest(col);
		if (test == null) {
			try {
				b2bLog.write("No test found for column " + col);
				b2bLog.newLine();
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
		// A part with no result for this test shows null in all four of the test's columns.
		B2bResult b2bResult = this.results.getResult(test, part);
		if (b2bResult == null)
			return null;
		int mod = getTestRelCol(col);
		if (mod == 0)
			return b2bResult.result;
		else if (mod == 1) {
			// A NaN back-to-back value shows as null in the value, percent and flag columns.
			if (Float.isNaN(b2bResult.b2b))
				return null;
			return b2bResult.b2b;
		} else if (mod == 2 || mod == 3) {
			if (Float.isNaN(b2bResult.b2b))
				return null;
			float [] testRange = this.results.testRanges.get(test);
			// A zero range can't be divided by, so the percent column shows NA and the flag column
			// stays blank.
			if (testRange[0] == 0) {
				if (mod == 2)
					return "NA";
				return "";
			}
			// Back-to-back value divided by the stored range: 0.5 over 2 gives 0.25. The flag
			// column shows 1 when that is at or below the test's reject level, and 0 otherwise.
			float pct =
				b2bResult.b2b / this.results.testRanges.get(test)[0];
			if (mod == 2)
				return pct;
			return pct <= this.results.getRejectLevel(test) ? 1 : 0;
		} else {
			try {
				b2bLog.write("No result logic matched for row " + row +
					" col " + col);
				b2bLog.newLine();
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Edits and listeners are ignored, so tables showing this model get no change events.
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
	}

	@Override
	public void addTableModelListener(TableModelListener l)
	{
	}

	@Override
	public void removeTableModelListener(TableModelListener l)
	{
	}

	@Override
	public boolean isHighlightRow(int row)
	{
		// Header rows never highlight; a data row highlights when its part is a double unit.
		if (row < LAST_COL_HEADER + 1)
			return false;
		row -= LAST_COL_HEADER + 1;
		return this.results.partIsDoubleUnit(
			this.results.getSiteParts().get(row));
	}

	@Override
	public short getBackgroundColor(int row, int col)
	{
		// -1 is returned for header rows and uncoloured cells. Double-unit rows get orange in the
		// percent and double-unit columns. The flag column of a result marked flagged is orange
		// too, and this uses the result's flagged field rather than the reject-level comparison
		// shown in the cell.
		if (row < LAST_COL_HEADER + 1)
			return -1;
		if (isHighlightRow(row) && (col == 1 || col == 2))
			return HSSFColor.HSSFColorPredefined.ORANGE.getIndex();

		if (col >= COLS_BEFORE_TESTS) {
			B2bResult b2b = this.results.getResult(getColTest(col),
				this.results.getSiteParts().get(row - LAST_COL_HEADER - 1));
			if (b2b != null && b2b.flagged && getTestRelCol(col) == 3)
				return HSSFColor.HSSFColorPredefined.ORANGE.getIndex();
		}
		return -1;
	}

	private SiteResults results;
	private List<Test> tests;
	private Map<String, String> headerValues;
	private boolean fileFailed;
	private Table<Long, String, TestFilterRule> currentTestRules;
	private NumberFormat pctFormat;
	private static final int COLS_PER_TEST = 4;
	private static final int COLS_BEFORE_TESTS = 5;
	/**
	 * Row indexes of the header block; data rows begin at LAST_COL_HEADER + 1.
	 */
	private static final int FORMAT = 0;
	private static final int PROGRAM = 1;
	private static final int LOTID = 2;
	private static final int SUBLOTID = 3;
	private static final int OPERATOR = 4;
	private static final int COMPUTER = 5;
	private static final int DATE = 6;
	private static final int LOAD_BOARD = 7;
	private static final int MAX_BTB = 8;
	private static final int MIN_BTB = 9;
	private static final int BTB_RANGE = 10;
	private static final int LOW_LIMIT_ROW = 11;
	private static final int LAST_COL_HEADER = 12;
	/**
	 * Append log in the temp directory for cells that no rule could fill.
	 */
	private BufferedWriter b2bLog = null;
}
