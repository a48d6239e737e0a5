package spry.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Sorts a table by one column through its row sorter (one is made when the table has none).
 * Added to the table header of a table without a row sorter, a click sorts by the clicked column;
 * from then on the header's own sorter handling takes the clicks.
 */
public class TableModelSortListener extends MouseAdapter {

	private JTable table;

	public TableModelSortListener(JTable table) {
		this.table = table;
	}

	/** @param column index in the table model */
	public void sort(int column, boolean ascending) {
		RowSorter<? extends TableModel> sorter = table.getRowSorter();
		if (sorter == null) {
			sorter = new TableRowSorter<>(table.getModel());
			table.setRowSorter(sorter);
		}
		sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(column, ascending ? SortOrder.ASCENDING : SortOrder.DESCENDING)));
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// With a row sorter in place the header itself toggles the order on a click.
		if (table.getRowSorter() != null) {
			return;
		}
		int viewColumn = table.getTableHeader().columnAtPoint(e.getPoint());
		if (viewColumn >= 0) {
			sort(table.convertColumnIndexToModel(viewColumn), true);
		}
	}
}
