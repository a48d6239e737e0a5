package spry.ui;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import spry.model.util.ExceptionHandlerManager;

/**
 * Shows the exceptions that reach the application to the user: logged with their stack trace
 * (the log goes to the Messages window) and shown in an error dialog.
 */
public class QuickEditExceptionHandler implements ExceptionHandlerManager.ExceptionHandler {

	private static final QuickEditExceptionHandler instance = new QuickEditExceptionHandler();

	public static QuickEditExceptionHandler getInstance() {
		return instance;
	}

	private QuickEditExceptionHandler() {
	}

	public void handleException(Throwable t) {
		Logger.getLogger("spry.ui").log(Level.SEVERE, String.valueOf(t), t);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		String message = t.getMessage() == null ? t.getClass().getSimpleName() : t.getClass().getSimpleName() + ": " + t.getMessage();
		// Later, on the event thread, so that a loading thread that reports goes on.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
				KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), message, "Error", JOptionPane.ERROR_MESSAGE));
	}
}
