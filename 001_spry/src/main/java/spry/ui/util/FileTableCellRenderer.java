package spry.ui.util;

import java.io.File;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a File cell by its name, or by its full path when showPath is set; the tooltip always
 * gives the full path.
 */
public class FileTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private boolean showPath = false;

	public boolean isShowPath() {
		return showPath;
	}

	public void setShowPath(boolean showPath) {
		this.showPath = showPath;
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof File) {
			File f = (File) value;
			setText(showPath ? f.getAbsolutePath() : f.getName());
			setToolTipText(f.getAbsolutePath());
		} else {
			super.setValue(value);
			setToolTipText(null);
		}
	}
}
