package spry.model.util.license;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import licenseserver.LicenseServer;

/**
 * Finds, stores and verifies the serial numbers that license the programs. A serial is a positive
 * decimal number, registered in the user preferences under the product name. A serial of more
 * than 15 digits is temporary: its last eight digits give the day it ends, as yyyyMMdd.
 */
public class LicenseChecker {
	private static final int SERIAL_DIGITS = 15;

	private static Preferences prefs() {
		return Preferences.userNodeForPackage(LicenseChecker.class);
	}

	public static BigInteger findSerialNumber(String productName) {
		return findSerialNumber(productName, true);
	}

	/**
	 * @return the serial registered for the product, or null when there is none (which is reported
	 *         on stderr when report is set)
	 */
	public static BigInteger findSerialNumber(String productName, boolean report) {
		String value = productName == null ? null : prefs().get(productName, null);
		try {
			if (value != null) return new BigInteger(value.trim());
		} catch (NumberFormatException e) {
		}
		if (report) System.err.println("No serial number is registered for " + productName);
		return null;
	}

	/** Registers the serial for the product; callers store only a serial that was verified. */
	public static void storeSerialNumber(String productName, BigInteger serial) throws BackingStoreException {
		prefs().put(productName, serial.toString());
		prefs().flush();
	}

	/** The day a temporary serial ends, or null for a permanent serial (or none). */
	public static Date getExpiration(BigInteger serial) {
		if (serial == null) return null;
		String digits = serial.toString();
		if (digits.length() <= SERIAL_DIGITS) return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setLenient(false);
		try {
			return f.parse(digits.substring(digits.length() - 8));
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Refuses a missing, non-positive, blacklisted or expired serial and any serial when the caller
	 * has no keys; otherwise the license server decides for the caller named by apiKey.
	 */
	public static boolean VerifyValidSerialNumber(BigInteger serial, Set<Long> keys, Set<BigInteger> blacklist, long apiKey) {
		if (serial == null || serial.signum() <= 0) return false;
		if (keys == null || keys.isEmpty()) return false;
		if (blacklist != null && blacklist.contains(serial)) return false;
		if (serial.toString().length() > SERIAL_DIGITS) {
			Date end = getExpiration(serial);
			if (end == null || !new Date().before(end)) return false;
		}
		return LicenseServer.verify(serial, apiKey);
	}
}
