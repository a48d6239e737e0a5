/*
 * Shows lot insertions as table rows and stores them to, or reads them back from, the database
 * table named after this class. Each row is an Object array built by describe in the order of
 * NAMES, kept at the same index as its insertion, while the Open column lives in a BitSet of
 * selected rows. Stored rows are found by their File Name column, so saving an insertion first
 * deletes the rows of the same file.
 */
package spry.model.tables;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.Program;
import spry.model.SubLot;
import spry.model.TestedCounts;
import spry.model.equipment.Equipment;
import spry.output.DatabaseOutput;
import spry.output.RetrievedObjectCreator;
import spry.util.StringUtils;

/**
 * The lot insertions known to the database (table LotInsertionTableModel): one row per insertion
 * of a file that was opened or scanned, with its file and a column to select it for opening.
 * Rows read back from the database carry a lot insertion with the stored file, lot, sublot,
 * program and user text.
 */
public class LotInsertionTableModel extends AbstractDataStoreBasedTableModel<LotInsertion> {

	private static final long serialVersionUID = 1L;

	/**
	 * Indexes into NAMES, TYPES and each row array; e.g. FILE_NAME is 5, "File Name".
	 */
	private static final int STDF_FILE = 4, FILE_NAME = 5, OPEN = 10;

	/**
	 * NAMES, TYPES and the arrays describe builds all have 31 entries in the same order; adding a
	 * column means adding it to all three.
	 */
	private static final String[] NAMES = { "Lot", "Sublot", "Program", "Part Type", "Stdf File", "File Name", "Containing File",
			"Start Time", "Finish Time", "User Text", "Open", "Operator", "Tester", "Test Code", "Temperature", "Tested", "Passed",
			"Failed", "Setup Time", "Program Rev", "Test Stage", "Operation", "Foundry", "Test Type", "Handler", "Probe Card",
			"Load Board", "Wafers", "Sites", "Avg Test Time", "Description" };

	private static final Class<?>[] TYPES = { String.class, String.class, String.class, String.class, String.class, File.class,
			File.class, String.class, String.class, String.class, Boolean.class, String.class, String.class, String.class,
			String.class, Long.class, Long.class, Long.class, String.class, String.class, String.class, String.class, String.class,
			String.class, String.class, String.class, String.class, String.class, Integer.class, Double.class, String.class };

	private final List<LotInsertion> insertions = new ArrayList<>();

	private final List<Object[]> rows = new ArrayList<>();

	private final BitSet selected = new BitSet();

	public LotInsertionTableModel() {
		makeColumnLists();
	}

	/** Stores the insertion, in place of the rows its file had. */
	public static void saveLotInsertion(LotInsertion li) {
		LotInsertionTableModel tm = new LotInsertionTableModel();
		tm.setLotInsertionList(new ArrayList<>(Collections.singletonList(li)));
		// The delete runs before the save so a file saved again replaces its rows; an insertion
		// with no file gives a null path, which matches no row since = NULL is never true in SQL.
		tm.deleteFromDb("\"File Name\"=?", path(tm.getValue(0, FILE_NAME)));
		tm.saveToDb();
	}

	@Override
	protected void makeColumnLists() {
		columnNames = NAMES;
		columnTypes = TYPES;
	}

	public void setLotInsertionList(ArrayList<LotInsertion> list) {
		insertions.clear();
		rows.clear();
		// Selections are row numbers, so they are cleared with the rows.
		selected.clear();
		for (LotInsertion li : list) {
			insertions.add(li);
			rows.add(describe(li));
		}
		fireTableDataChanged();
	}

	public void clear() {
		setLotInsertionList(new ArrayList<>());
	}

	public List<LotInsertion> getSelectedInsertions() {
		return selected.stream().mapToObj(insertions::get).collect(Collectors.toList());
	}

	/** Reads all the stored insertions. */
	public void loadFromDb() {
		clear();
		try {
			DatabaseOutput.loadModel(this, null);
		} catch (Exception e) {
			// A failure is logged, not thrown, and the rows added before it stay.
			logger.info("No known insertions: " + e);
		}
		fireTableDataChanged();
	}

	/** Removes the row, and the stored rows of its file. */
	public void deleteInDb(int row) {
		deleteFromDb("\"File Name\"=?", path(getValue(row, FILE_NAME)));
		insertions.remove(row);
		rows.remove(row);
		BitSet shifted = new BitSet();
		// Selected rows after the deleted one move up by one; e.g. selection {1, 3, 4} after
		// deleting row 3 becomes {1, 3}.
		selected.stream().filter(i -> i != row).forEach(i -> shifted.set(i < row ? i : i - 1));
		selected.clear();
		selected.or(shifted);
		fireTableRowsDeleted(row, row);
	}

	public void deleteAllInDb() {
		// Clears the stored table only; the rows in this model stay.
		deleteFromDb(null);
	}

	@Override
	public RetrievedObjectCreator<LotInsertion> getRetrievedObjectCreator() {
		// Each call appends a new insertion and a blank row at the same index, so setValue can
		// fill both from the stored columns.
		return () -> {
			LotInsertion li = new ActualLotInsertion();
			insertions.add(li);
			rows.add(new Object[NAMES.length]);
			return li;
		};
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public LotInsertion getRowUnit(int row) {
		return insertions.get(row);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col == OPEN;
	}

	@Override
	public Object getValue(int row, int col) {
		// The Open column is read from the selection, never from the row array, where it stays
		// null.
		return col == OPEN ? selected.get(row) : rows.get(row)[col];
	}

	/** Sets a cell; a stored value also goes into the row's insertion where it has a place there. */
	@Override
	protected void setValue(Object value, int row, int col) {
		if (col == OPEN) {
			selected.set(row, Boolean.TRUE.equals(value));
			fireTableCellUpdated(row, col);
			return;
		}
		rows.get(row)[col] = value;
		LotInsertion li = insertions.get(row);
		String text = value == null ? null : value.toString();
		DataFile df = li.getSourceFile();
		// Only Lot, Sublot, Program, Stdf File, File Name and User Text reach the insertion; other
		// columns stay in the row array only.
		switch (col) {
		case 0:
			li.setLot(new Lot(text));
			break;
		case 1:
			li.setSubLotLabel(text);
			break;
		case 2:
			li.setProgram(new Program(text));
			break;
		case STDF_FILE:
			// Each file column builds the DataFile again, keeping the other part from the current
			// one.
			li.setSourceFile(new DataFile(df == null ? null : df.getSourceFile(), text));
			break;
		case FILE_NAME:
			// The value must be a File or null.
			li.setSourceFile(new DataFile((File) value, df == null ? null : df.getStdfFile()));
			break;
		case 9:
			li.setUserComment(text);
			break;
		default:
		}
	}

	private static Object[] describe(LotInsertion li) {
		DataFile df = li.getSourceFile();
		File source = df == null || df.getSourceFile() == null ? null : df.getSourceFile().getAbsoluteFile();
		TestedCounts counts = li.getTestedCounts();
		// The absolute source file fills both the File Name and Containing File columns, and Open
		// is left null since the selection holds it; wafers are joined as comma-separated ids.
		return new Object[] { li.getLot() == null ? null : li.getLot().getLotid(), li.getSubLotLabel(),
				li.getProgram() == null ? null : li.getProgram().getName(), li.getPartType(), df == null ? null : df.getStdfFile(),
				source, source, StringUtils.makeDateTime(li.getStartTime()), StringUtils.makeDateTime(li.getFinishTime()),
				li.getUserComment(), null, li.getOperator(), id(li.getTesterNode()), li.getTestCode(), li.getTemperature(),
				counts.getTested(), counts.getGood(), counts.getFailed(), StringUtils.makeDateTime(li.getSetupTime()),
				li.getProgram() == null ? null : li.getProgram().getRevision(), li.getTestStage(), li.getOperation(),
				li.getFoundry(), li.getTestType(), id(li.getHandler()), id(li.getProbeCard()), id(li.getLoadBoard()),
				li.getWafers().stream().map(SubLot::getId).collect(Collectors.joining(",")), li.getSites().size(),
				li.getAvgTestTime(), df == null ? null : df.getDescription() };
	}

	private static String id(Equipment e) {
		return e == null ? null : e.getIdentifier();
	}

	/** A File cell as the path string it is stored under. */
	private static String path(Object file) {
		// Gives the text the delete's where clause compares with the stored File Name; null stays
		// null.
		return file == null ? null : ((File) file).getAbsolutePath();
	}
}
