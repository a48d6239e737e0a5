package spry.ui.util;

import java.text.Format;
import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows numbers through a Format, right aligned by default.
 */
public class NumberRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private Format formatter;

	public NumberRenderer(Format formatter) {
		this.formatter = formatter;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public Format getFormatter() {
		return formatter;
	}

	@Override
	protected void setValue(Object value) {
		// Anything that is not a number (null, text) is shown as it is.
		if (value instanceof Number && formatter != null) {
			setText(formatter.format(value));
		} else {
			super.setValue(value);
		}
	}

	/** A new renderer each call, so a caller may change its format without touching others. */
	public static NumberRenderer getPercentRenderer() {
		return new NumberRenderer(NumberFormat.getPercentInstance());
	}
}
