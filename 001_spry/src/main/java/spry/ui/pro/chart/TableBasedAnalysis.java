package spry.ui.pro.chart;

import java.util.Collection;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A view made of tables: its data as table models, and the measures that draw it whole (all rows,
 * not only the visible ones) when it is saved as an image.
 */
public interface TableBasedAnalysis {
	TableModel getModel();

	Collection<TableModel> getAllModels();

	int getRowCount();

	double getTotalColumnWidth();

	double getRowHeight();

	double getRowMargin();

	double getHeaderHeight();

	/** The header of the one table to draw, or null when the view draws itself. */
	JTableHeader getTableHeader();
}
