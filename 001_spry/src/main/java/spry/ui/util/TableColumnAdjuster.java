/*
 * Sizes each column to its content: adjustColumns measures the header and/or the widest rendered
 * cell, adds fixed padding and sets both the preferred and the current width. The setters choose
 * what is measured and apply to the next adjustColumns call.
 */
package spry.ui.util;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Sets each column of a table to the width its header and/or its cells need.
 */
public class TableColumnAdjuster {

	/**
	 * Padding added after measuring: a header of 40 and a widest cell of 50 plus 1 of intercell
	 * spacing gives max(40, 51) + 6 = 57.
	 */
	private static final int SPACING = 6;

	private JTable table;
	private boolean columnHeaderIncluded = true;
	private boolean columnDataIncluded = true;

	public TableColumnAdjuster(JTable table) {
		this.table = table;
	}

	public void setColumnHeaderIncluded(boolean columnHeaderIncluded) {
		this.columnHeaderIncluded = columnHeaderIncluded;
	}

	public void setColumnDataIncluded(boolean columnDataIncluded) {
		this.columnDataIncluded = columnDataIncluded;
	}

	public void adjustColumns() {
		TableColumnModel tcm = table.getColumnModel();
		for (int col = 0; col < tcm.getColumnCount(); col++) {
			TableColumn column = tcm.getColumn(col);
			int width = 0;
			if (columnHeaderIncluded) {
				TableCellRenderer r = column.getHeaderRenderer();
				// With no column renderer and no table header, the header is not measured and the
				// width starts at 0.
				if (r == null && table.getTableHeader() != null) {
					r = table.getTableHeader().getDefaultRenderer();
				}
				if (r != null) {
					// Row -1 marks the header cell.
					Component c = r.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
					width = c.getPreferredSize().width;
				}
			}
			if (columnDataIncluded) {
				for (int row = 0; row < table.getRowCount(); row++) {
					// prepareRenderer sets up the renderer with the cell's value as the table
					// would draw it.
					Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
					width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width);
				}
			}
			width += SPACING;
			// A fixed column (see TableUtils.fixColumn) keeps its bounds: both setters clamp to them.
			column.setPreferredWidth(width);
			column.setWidth(column.getPreferredWidth());
		}
	}
}
