/*
 * The action command picks the format and the current view's selected report is searched, depth
 * first, for every JTable it holds, so a report built of several tables exports them all in
 * component order. A save dialog then names the file. One buffered stream wraps the whole write:
 * XLSX hands each table's model to XlsOutput, while CSV and text go through writeText and cell. An
 * IOException is passed to QuickEditExceptionHandler and is not rethrown.
 */
package spry.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import spry.ui.pro.XlsOutput;
import spry.util.FileUtils;

/**
 * Does File > Export: writes the tables of the current view's selected report to a file in the
 * format that ExportMenu names by the action command (Excel through XlsOutput, one sheet per
 * table; CSV or tab-delimited text, the tables one after the other, as they are shown).
 */
public class FileController implements ActionListener {

	public void actionPerformed(ActionEvent e) {
		String format = e.getActionCommand();
		// Commands other than the three suffixes return at once, so the listener ignores any other
		// action it hears.
		if (!ExportMenu.XLSX.equals(format) && !ExportMenu.CSV.equals(format) && !ExportMenu.TEXT.equals(format)) {
			return;
		}
		QuickEditApp app = QuickEditApp.getInstance();
		DataFileView view = app.getCurrentView();
		List<JTable> tables = new ArrayList<JTable>();
		// getSelectedView first makes a report that is still a placeholder, so a tab never shown
		// can still be exported.
		if (view != null && view.getSelectedView() != null) {
			findTables(view.getSelectedView(), tables);
		}
		if (tables.isEmpty()) {
			JOptionPane.showMessageDialog(app.getFrame(), "There is no report to export.");
			return;
		}
		JFileChooser chooser = new JFileChooser(FileUtils.getLastDirectory());
		// Starts in the last used directory with the suffix as the file type, e.g. "report.csv".
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), "report." + format));
		if (chooser.showSaveDialog(app.getFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		FileUtils.saveLastDirectory(file.getParentFile());
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			if (ExportMenu.XLSX.equals(format)) {
				XlsOutput xls = new XlsOutput();
				xls.setOutputStream(out);
				for (int i = 0; i < tables.size(); i++) {
					// Sheets are filled from the table model, while writeText reads the JTable,
					// whose getValueAt follows the shown sort and column order.
					xls.outputData(tables.get(i).getModel(), "Table " + (i + 1));
				}
				xls.finish(file);
			} else {
				// The PrintWriter is never closed itself; writeText flushes it and the try block
				// closes the stream beneath it.
				writeText(tables, new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)),
						ExportMenu.CSV.equals(format) ? "," : "\t");
			}
			Logger.getLogger("spry.ui").info("Exported " + file.getAbsolutePath());
		} catch (IOException ex) {
			QuickEditExceptionHandler.getInstance().handleException(ex);
		}
	}

	private static void findTables(Component c, List<JTable> tables) {
		if (c instanceof JTable) {
			tables.add((JTable) c);
		} else if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				findTables(child, tables);
			}
		}
	}

	/**
	 * Each table is a header line, one line per row, then a blank line before the next table.
	 */
	private static void writeText(List<JTable> tables, PrintWriter w, String separator) {
		for (JTable t : tables) {
			for (int col = 0; col < t.getColumnCount(); col++) {
				w.print((col > 0 ? separator : "") + cell(t.getColumnName(col), separator));
			}
			w.println();
			for (int row = 0; row < t.getRowCount(); row++) {
				for (int col = 0; col < t.getColumnCount(); col++) {
					w.print((col > 0 ? separator : "") + cell(t.getValueAt(row, col), separator));
				}
				w.println();
			}
			w.println();
		}
		w.flush();
	}

	private static String cell(Object value, String separator) {
		String s = value == null ? "" : value.toString();
		// CSV quotes a value that holds the separator, a quote or a line break; text drops tabs and breaks.
		if (",".equals(separator)) {
			// Inner quotes are doubled, so a"b,c is written as "a""b,c".
			return s.contains(",") || s.contains("\"") || s.contains("\n") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
		}
		return s.replaceAll("[\t\r\n]", " ");
	}
}
