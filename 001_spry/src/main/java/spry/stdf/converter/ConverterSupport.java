/*
 * Reports whether the serial number that LicenseChecker finds for the converter passes its check
 * against the fixed key set, the converter blacklist and the fixed API key.
 */
package spry.stdf.converter;

import java.math.BigInteger;
import java.util.TreeSet;

import spry.model.util.license.LicenseChecker;

public class ConverterSupport {
	
	public static final boolean isLicensed() {
		BigInteger serialNumber = LicenseChecker.findSerialNumber("StdfConverter", false);
		if (!LicenseChecker.VerifyValidSerialNumber(serialNumber, keys, DataFileConverter.getBlackList(), apiKey))
			return false;
		return true;		
	}
	
	static private final TreeSet<Long> keys = new TreeSet<Long>();
	static { 
		keys.add(737800643L);
		keys.add(241842571684979L);
		keys.add(184889743L);
	}
	static private long apiKey = 558054981681612L;

}
