package spry.ui.pro;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import spry.util.ExcelFormatSource;

/**
 * Writes tables as the sheets of a spreadsheet: a row of column names (when a table has any),
 * then its rows; numbers stay numbers. finish writes the workbook to the output stream, as .xlsx
 * when the file is named so and as .xls otherwise. A format source set before a table colours
 * its cells.
 */
public class XlsOutput {

	private OutputStream output;

	private ExcelFormatSource formatSource;

	private final List<Object[]> sheets = new ArrayList<>();

	public void setOutputStream(OutputStream output) {
		this.output = output;
	}

	public void setFormatSource(ExcelFormatSource formatSource) {
		this.formatSource = formatSource;
	}

	public void outputData(TableModel model, String sheetName) {
		sheets.add(new Object[] { model, sheetName, formatSource });
	}

	/** Writes the workbook and closes the output stream. */
	public void finish(File file) throws IOException {
		try (Workbook wb = file.getName().toLowerCase().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook()) {
			for (Object[] s : sheets) {
				write(wb, (TableModel) s[0], (String) s[1], (ExcelFormatSource) s[2]);
			}
			wb.write(output);
		} finally {
			output.close();
		}
	}

	private static void write(Workbook wb, TableModel model, String name, ExcelFormatSource format) {
		Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(name + (wb.getSheetIndex(name) >= 0 ? " " + wb.getNumberOfSheets() : "")));
		int maxRows = wb.getSpreadsheetVersion().getMaxRows(), cols = Math.min(model.getColumnCount(), wb.getSpreadsheetVersion().getMaxColumns());
		int r = 0;
		for (int c = 0; c < cols; c++) {
			if (model.getColumnName(c) != null && !model.getColumnName(c).isEmpty()) {
				Row header = sheet.createRow(r++);
				for (int h = 0; h < cols; h++) {
					header.createCell(h).setCellValue(model.getColumnName(h));
				}
				break;
			}
		}
		Map<Short, CellStyle> styles = new HashMap<>();
		for (int row = 0; row < model.getRowCount() && r < maxRows; row++) {
			Row out = sheet.createRow(r++);
			for (int c = 0; c < cols; c++) {
				Object v = model.getValueAt(row, c);
				Cell cell = out.createCell(c);
				if (v instanceof Number) {
					cell.setCellValue(((Number) v).doubleValue());
				} else if (v instanceof Boolean) {
					cell.setCellValue((Boolean) v);
				} else if (v != null) {
					cell.setCellValue(v.toString());
				}
				short color = format == null ? -1 : format.getBackgroundColor(row, c);
				if (color >= 0) {
					cell.setCellStyle(styles.computeIfAbsent(color, k -> {
						CellStyle style = wb.createCellStyle();
						style.setFillForegroundColor(k);
						style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						return style;
					}));
				}
			}
		}
	}
}
