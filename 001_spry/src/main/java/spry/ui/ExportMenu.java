package spry.ui;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * File > Export: one item per output format. Choosing one fires this menu's action listeners
 * with the format's file suffix as the action command (FileController does the export).
 */
public class ExportMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	public static final String XLSX = "xlsx", CSV = "csv", TEXT = "txt";

	public ExportMenu() {
		super("Export");
		addFormat("Excel Workbook (.xlsx)", XLSX);
		addFormat("Comma Separated Values (.csv)", CSV);
		addFormat("Tab Delimited Text (.txt)", TEXT);
	}

	private void addFormat(String label, String suffix) {
		JMenuItem item = new JMenuItem(label);
		item.setActionCommand(suffix);
		item.addActionListener(this::fireActionPerformed);
		add(item);
	}
}
