package spry.ui.util;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A logging handler that appends each record, as "LEVEL: message", to a text area.
 */
public class TextAreaLogHandler extends Handler {

	private JTextArea textArea;

	public TextAreaLogHandler(JTextArea textArea) {
		this.textArea = textArea;
		setFormatter(new SimpleFormatter());
	}

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		String line = record.getLevel().getLocalizedName() + ": " + getFormatter().formatMessage(record) + "\n";
		// Records come from loader threads too; the text area is only touched on the event thread.
		SwingUtilities.invokeLater(() -> {
			textArea.append(line);
			textArea.setCaretPosition(textArea.getDocument().getLength());
		});
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
