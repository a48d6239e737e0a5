package spry.ui.util;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Small helpers for JTable columns and renderers.
 */
public class TableUtils {

	/** Sets the column at view index col to the given width and keeps the user from resizing it. */
	public static void fixColumn(JTable table, int col, int width) {
		TableColumn column = table.getColumnModel().getColumn(col);
		column.setMinWidth(width);
		column.setMaxWidth(width);
		column.setPreferredWidth(width);
		column.setResizable(false);
	}

	/** A cell renderer that draws its text in the given font. */
	public static TableCellRenderer getRendererForFont(final Font font) {
		return new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				c.setFont(font);
				return c;
			}
		};
	}
}
