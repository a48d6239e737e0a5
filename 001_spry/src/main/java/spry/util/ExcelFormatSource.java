package spry.util;

/**
 * A table that tells a spreadsheet writer how to colour its cells.
 */
public interface ExcelFormatSource {
	boolean isHighlightRow(int row);

	/** A spreadsheet colour index for the cell. */
	short getBackgroundColor(int row, int col);
}
