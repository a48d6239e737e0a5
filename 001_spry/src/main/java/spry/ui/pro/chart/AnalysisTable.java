/*
 * Shows fixed rows under the given column names as a read-only, sortable table in a scroll pane,
 * for analyses that produce a table instead of a chart. A column counts as numeric when its first
 * non-null value is a Number, and that routes it to the Number renderer, which writes doubles and
 * floats to four significant digits and blanks NaN. Column widths are fitted to headers and data
 * before the scroll pane's preferred size is capped, and the getters hand the model and measured
 * sizes to TableBasedAnalysis users.
 */
package spry.ui.pro.chart;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import spry.ui.util.TableColumnAdjuster;

/**
 * A table of computed rows (numbers shown to four significant digits), sortable by column, as a
 * chart component.
 */
public class AnalysisTable extends JScrollPane implements TableBasedAnalysis {
	private static final long serialVersionUID = 1L;
	private final JTable table;

	public AnalysisTable(String[] columns, List<Object[]> rows) {
		// Each Object[] in rows becomes one table row.
		DefaultTableModel model = new DefaultTableModel(rows.toArray(new Object[0][]), columns) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}

			// Only the first non-null value in the column decides its class; for example [null,
			// 3.5, "x"] gives Number, and a column of nulls gives Object.
			@Override
			public Class<?> getColumnClass(int column) {
				for (int r = 0; r < getRowCount(); r++)
					if (getValueAt(r, column) != null)
						return getValueAt(r, column) instanceof Number ? Number.class : Object.class;
				return Object.class;
			}
		};
		table = new JTable(model);
		table.setAutoCreateRowSorter(true);
		table.setDefaultRenderer(Number.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int col) {
				// Integers and longs pass through unchanged; for example 0.0123456 is shown as
				// "0.01235".
				Object text = value instanceof Double || value instanceof Float
						? (Double.isNaN(((Number) value).doubleValue()) ? "" : String.format("%.4g", ((Number) value).doubleValue()))
						: value;
				super.getTableCellRendererComponent(t, text, selected, focus, row, col);
				setHorizontalAlignment(RIGHT);
				return this;
			}
		});
		// With auto-resize off, the widths set by the adjuster are kept and a wide table scrolls
		// sideways.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TableColumnAdjuster adjuster = new TableColumnAdjuster(table);
		adjuster.setColumnHeaderIncluded(true);
		adjuster.setColumnDataIncluded(true);
		adjuster.adjustColumns();
		setViewportView(table);
		// Measured after the columns are fitted; for example a 600 by 300 table asks for 620 by
		// 340, and a 1200-wide one is capped at 1000.
		Dimension size = table.getPreferredSize();
		setPreferredSize(new Dimension(Math.min(size.width + 20, 1000), Math.min(size.height + 40, 500)));
	}

	@Override
	public TableModel getModel() {
		return table.getModel();
	}

	@Override
	public Collection<TableModel> getAllModels() {
		return Collections.singletonList(getModel());
	}

	/**
	 * Rows in the view, which equals the model's rows since the sorter here has no filter.
	 */
	@Override
	public int getRowCount() {
		return table.getRowCount();
	}

	@Override
	public double getTotalColumnWidth() {
		return table.getColumnModel().getTotalColumnWidth();
	}

	@Override
	public double getRowHeight() {
		return table.getRowHeight();
	}

	@Override
	public double getRowMargin() {
		return table.getRowMargin();
	}

	/**
	 * The header's preferred height, not its current laid-out height.
	 */
	@Override
	public double getHeaderHeight() {
		return table.getTableHeader().getPreferredSize().getHeight();
	}

	@Override
	public JTableHeader getTableHeader() {
		return table.getTableHeader();
	}
}
