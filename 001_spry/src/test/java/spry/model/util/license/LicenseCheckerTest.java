/*
 * Checks the licence helpers: the converters report no licence, and a serial stored under a
 * product key in user Preferences is found again. It also checks that VerifyValidSerialNumber
 * refuses a blacklisted serial, a null one, one checked against no keys and one whose date suffix
 * has passed. Finally it checks that getExpiration reads an eight-digit yyyyMMdd suffix and gives
 * null when there is none.
 */
package spry.model.util.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import spry.stdf.converter.ConverterSupport;

class LicenseCheckerTest {
	@Test
	void convertersAreNotLicensed() {
		assertFalse(ConverterSupport.isLicensed());
	}

	@Test
	void storedSerialIsFoundAgain() throws Exception {
		// The nanoTime suffix makes the key new on every run, so the first lookup must return null
		// even if earlier runs left entries behind.
		String product = "SpryTest" + System.nanoTime();
		BigInteger serial = new BigInteger("123456789012345");
		try {
			assertNull(LicenseChecker.findSerialNumber(product, false));
			LicenseChecker.storeSerialNumber(product, serial);
			assertEquals(serial, LicenseChecker.findSerialNumber(product, false));
		} finally {
			// Removing the key in finally keeps the test serial out of the user's preferences even
			// when an assertion fails.
			Preferences.userNodeForPackage(LicenseChecker.class).remove(product);
		}
	}

	@Test
	void refusesBlacklistedMissingAndExpiredSerials() throws Exception {
		BigInteger serial = new BigInteger("569124804862930");
		Set<Long> keys = Set.of(900050009L);
		assertFalse(LicenseChecker.VerifyValidSerialNumber(serial, keys, Set.of(serial), 1L));
		assertFalse(LicenseChecker.VerifyValidSerialNumber(null, keys, Set.of(), 1L));
		assertFalse(LicenseChecker.VerifyValidSerialNumber(serial, Set.of(), Set.of(), 1L));
		// Appending the digits 20000101 gives the serial a date suffix in the past, so the check
		// fails on expiry alone.
		assertFalse(LicenseChecker.VerifyValidSerialNumber(new BigInteger(serial + "20000101"), keys, Set.of(), 1L));
		// The bare serial carries no date suffix, so there is no expiration to read.
		assertNull(LicenseChecker.getExpiration(serial));
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20311231"), LicenseChecker.getExpiration(new BigInteger(serial + "20311231")));
	}
}
