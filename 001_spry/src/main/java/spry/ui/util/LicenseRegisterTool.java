/*
 * Prompts for a serial, parses it as an integer, checks it with the validation function and stores
 * it under productName. Every failing step ends with false, and all but a cancel show a message,
 * so true comes back only after the serial is stored. actionPerformed runs the same path from a
 * menu or button.
 */
package spry.ui.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import javax.swing.JOptionPane;

import spry.model.util.license.LicenseChecker;

/**
 * Asks the user for a serial number, checks it with the validation it is handed and, only when
 * that accepts it, registers it for the product (LicenseChecker.storeSerialNumber).
 */
public class LicenseRegisterTool implements ActionListener {

	private String productName;
	private String productTitle;
	private Function<BigInteger, Boolean> validation;

	public LicenseRegisterTool(String productName, String productTitle, Function<BigInteger, Boolean> validation) {
		this.productName = productName;
		this.productTitle = productTitle;
		this.validation = validation;
	}

	public void actionPerformed(ActionEvent e) {
		performRegisterLicense();
	}

	/** @return true when a serial was accepted and stored */
	public boolean performRegisterLicense() {
		String input = JOptionPane.showInputDialog(null, "Enter the serial number of your " + productTitle + " license:",
				"Register " + productTitle + " License", JOptionPane.QUESTION_MESSAGE);
		// A cancel (null) or blank input ends quietly, with no message.
		if (input == null || input.trim().isEmpty()) {
			return false;
		}
		BigInteger serial;
		try {
			// The trimmed text must be a whole decimal number: " 12345 " parses, while "12-34"
			// gets the error message.
			serial = new BigInteger(input.trim());
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(null, "\"" + input.trim() + "\" is not a serial number.");
			return false;
		}
		// A null from the validation counts as a refusal, just as false does.
		if (!Boolean.TRUE.equals(validation.apply(serial))) {
			JOptionPane.showMessageDialog(null, "The serial number " + serial + " is not a valid " + productTitle + " license.",
					"License refused", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			// If the preferences cannot be written, the failure is logged and shown, and the
			// serial is left unregistered.
			LicenseChecker.storeSerialNumber(productName, serial);
		} catch (BackingStoreException bse) {
			Logger.getLogger("spry.ui").warning("Could not store the serial number: " + bse);
			JOptionPane.showMessageDialog(null, "The serial number could not be stored: " + bse.getMessage());
			return false;
		}
		JOptionPane.showMessageDialog(null, productTitle + " license " + serial + " is registered.");
		return true;
	}
}
