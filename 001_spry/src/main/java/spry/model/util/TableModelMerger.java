package spry.model.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Puts several tables one under the other in one table: each starts with a row of its column
 * names. The merged table is as wide as the widest of them; its column names are empty.
 */
public class TableModelMerger {

	public static TableModel mergeTableModels(Collection<TableModel> models) {
		List<TableModel> parts = new ArrayList<>();
		int width = 0, height = 0;
		for (TableModel m : models) {
			if (m != null) {
				parts.add(m);
				width = Math.max(width, m.getColumnCount());
				height += m.getRowCount() + 1;
			}
		}
		final int columns = width, rows = height;
		return new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				return rows;
			}

			public int getColumnCount() {
				return columns;
			}

			@Override
			public String getColumnName(int col) {
				return "";
			}

			public Object getValueAt(int row, int col) {
				for (TableModel m : parts) {
					if (row <= m.getRowCount()) {
						if (col >= m.getColumnCount()) {
							return null;
						}
						return row == 0 ? m.getColumnName(col) : m.getValueAt(row - 1, col);
					}
					row -= m.getRowCount() + 1;
				}
				return null;
			}
		};
	}
}
