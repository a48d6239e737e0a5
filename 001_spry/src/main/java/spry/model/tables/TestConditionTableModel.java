package spry.model.tables;

import java.util.ArrayList;
import java.util.List;

import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.util.Pair;

/**
 * The test conditions of a file: a row for each test and condition set it ran under, with the
 * file, the test and a column per condition name.
 */
public class TestConditionTableModel extends AbstractDataStoreBasedTableModel<Pair<Test, TestConditionSet>> {

	private static final long serialVersionUID = 1L;

	private List<Pair<Test, TestConditionSet>> rows = new ArrayList<>();

	public TestConditionTableModel(RecordBasedDataStore ds) {
		super(ds);
		setDataStore(ds);
	}

	/** The model of the store's conditions, also stored in the database (in place of the file's earlier rows). */
	public static TestConditionTableModel makeForDataStore(RecordBasedDataStore ds) {
		TestConditionTableModel tm = new TestConditionTableModel(ds);
		if (!(ds instanceof MultiFileDataStore) && tm.getRowCount() > 0) {
			tm.deleteFromDb("\"File\"=?", tm.getValue(0, 0));
			tm.saveToDb();
		}
		return tm;
	}

	@Override
	protected void makeColumnLists() {
		List<String> names = new ArrayList<>();
		for (String n : dataStore.getAllConditionNames()) {
			if (n != null && !n.isEmpty()) {
				names.add(n);
			}
		}
		columnNames = new String[3 + names.size()];
		columnTypes = new Class<?>[columnNames.length];
		columnNames[0] = "File";
		columnNames[1] = "Test_Number";
		columnNames[2] = "Test_Name";
		for (int i = 0; i < columnNames.length; i++) {
			if (i >= 3) {
				columnNames[i] = names.get(i - 3);
			}
			columnTypes[i] = i == 1 ? Long.class : String.class;
		}
		rows.clear();
		for (Test t : dataStore.getTestHolder().getTestList().getTests()) {
			if (t.getTestConditions() != null) {
				for (TestConditionSet cs : t.getTestConditions()) {
					rows.add(new Pair<>(t, cs));
				}
			}
		}
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public Pair<Test, TestConditionSet> getRowUnit(int row) {
		return rows.get(row);
	}

	@Override
	protected Object getValue(int row, int col) {
		Pair<Test, TestConditionSet> r = rows.get(row);
		switch (col) {
		case 0:
			return dataStore.getDataFile(0).getSourceFile().getAbsolutePath();
		case 1:
			return r.first.getNumber();
		case 2:
			return r.first.getName();
		default:
			return r.second.getValue(columnNames[col]);
		}
	}

	@Override
	protected void setValue(Object value, int row, int col) {
	}
}
