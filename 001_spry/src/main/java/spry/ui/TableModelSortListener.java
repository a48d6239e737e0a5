package spry.ui;

import java.awt.event.MouseAdapter;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

/**
 * Sorts a table by one column through its row sorter. Added to the table header, it leaves the
 * clicks to the header's own sorter handling.
 */
public class TableModelSortListener extends MouseAdapter {

	private JTable table;

	public TableModelSortListener(JTable table) {
		this.table = table;
	}

	/** @param column index in the table model */
	public void sort(int column, boolean ascending) {
		table.getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(column, ascending ? SortOrder.ASCENDING : SortOrder.DESCENDING)));
	}
}
