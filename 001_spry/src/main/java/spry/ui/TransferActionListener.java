package spry.ui;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Runs the Edit menu's Cut, Copy and Paste (the action command names the TransferHandler action)
 * on the component that has the keyboard focus. A table cannot import text by default, so pasting
 * into a table writes the clipboard's rows (newline) and columns (tab) into its editable cells,
 * starting at the selected cell; nor can it cut, so cutting copies its selected cells and empties
 * the editable ones.
 */
public class TransferActionListener implements ActionListener {

	public void actionPerformed(ActionEvent e) {
		Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		// A cell editor's component sits inside the table; the table is the target.
		JTable table = focus instanceof JTable ? (JTable) focus
				: (JTable) SwingUtilities.getAncestorOfClass(JTable.class, focus);
		String command = e.getActionCommand();
		if (table != null && !table.isEditing() && "paste".equals(command)) {
			pasteIntoTable(table);
			return;
		}
		if (table != null && !table.isEditing() && "cut".equals(command)) {
			cutFromTable(table);
			return;
		}
		if (focus instanceof JComponent) {
			Action a = ((JComponent) focus).getActionMap().get(command);
			if (a != null) {
				a.actionPerformed(new ActionEvent(focus, ActionEvent.ACTION_PERFORMED, null));
			}
		}
	}

	/** The table's own handler only copies: the selected cells are copied, then the editable ones emptied. */
	private void cutFromTable(JTable table) {
		table.getActionMap().get("copy").actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, null));
		for (int row : table.getSelectedRows()) {
			for (int col : table.getSelectedColumns()) {
				if (table.isCellEditable(row, col)) {
					table.setValueAt("", row, col);
				}
			}
		}
	}

	private void pasteIntoTable(JTable table) {
		int row0 = table.getSelectedRow(), col0 = table.getSelectedColumn();
		if (row0 < 0 || col0 < 0) {
			return;
		}
		String text;
		try {
			text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception ex) {
			Logger.getLogger("spry.ui").info("Nothing to paste: " + ex);
			return;
		}
		String[] lines = text.split("\r?\n");
		for (int r = 0; r < lines.length && row0 + r < table.getRowCount(); r++) {
			String[] cells = lines[r].split("\t", -1);
			for (int c = 0; c < cells.length && col0 + c < table.getColumnCount(); c++) {
				if (table.isCellEditable(row0 + r, col0 + c)) {
					table.setValueAt(cells[c], row0 + r, col0 + c);
				}
			}
		}
	}
}
