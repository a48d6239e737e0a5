/*
 * Registers a serial through the register dialog while a background thread plays the user, filling
 * in and confirming each dialog that shows. It checks that a serial is stored only when the
 * validation handed to LicenseRegisterTool accepts it: first with a check that refuses, then with
 * one that takes exactly SERIAL. The flag done stops the answering thread, and the stored entry is
 * removed at the end.
 */
package spry.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigInteger;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import spry.model.util.license.LicenseChecker;

/** Types a serial into the register dialog, as a user would; needs a display (Xvfb). */
@Tag("gui")
class LicenseRegisterToolTest {

	private static final String PRODUCT = "registerToolTest";
	private static final BigInteger SERIAL = new BigInteger("123456789");
	/**
	 * Written by the test thread and read by the answering thread, hence volatile.
	 */
	private volatile boolean done;

	@Test
	void storesTheSerialOnlyWhenTheValidationPasses() throws Exception {
		// Without a display the test is skipped rather than failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Thread user = new Thread(this::answerDialogs);
		// A daemon thread cannot keep the JVM running if the loop never ends.
		user.setDaemon(true);
		user.start();
		try {
			// Through the licence check as the program calls it: the licence server refuses.
			LicenseRegisterTool refused = new LicenseRegisterTool(PRODUCT, "Test",
					s -> LicenseChecker.VerifyValidSerialNumber(s, Set.of(SERIAL.longValue()), Set.of(), 0L));
			// A refused registration returns false and leaves nothing stored.
			assertFalse(refused.performRegisterLicense());
			assertNull(LicenseChecker.findSerialNumber(PRODUCT, false));
			// SERIAL::equals accepts only the exact serial typed by the answering thread.
			assertTrue(new LicenseRegisterTool(PRODUCT, "Test", SERIAL::equals).performRegisterLicense());
			assertEquals(SERIAL, LicenseChecker.findSerialNumber(PRODUCT, false));
		} finally {
			done = true;
			// In finally, so the PRODUCT entry is cleared even when an assertion fails.
			Preferences.userNodeForPackage(LicenseChecker.class).remove(PRODUCT);
		}
	}

	/** Answers each dialog that shows: the serial into a text field, then its first button (OK). */
	private void answerDialogs() {
		// Polls every 100 ms until the test sets done.
		while (!done) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					try {
						// Swing components are read and changed on the event thread; invokeAndWait
						// lets the click finish before polling again.
						SwingUtilities.invokeAndWait(() -> {
							JTextField field = find(w, JTextField.class);
							if (field != null) field.setText(SERIAL.toString());
							// The first button in depth-first order is taken as OK.
							JButton ok = find(w, JButton.class);
							if (ok != null) ok.doClick();
						});
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the thread.
				return;
			}
		}
	}

	/**
	 * Depth-first search returning c itself if it matches, otherwise the first match among its
	 * children in order, or null if none does.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
