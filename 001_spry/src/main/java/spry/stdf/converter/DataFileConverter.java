package spry.stdf.converter;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import spry.reader.stdf.StdfReader;

/**
 * Base of the licensed converters: the serials they no longer accept, and the licence key they
 * hand to the STDF reader (which names its caller by it).
 */
public class DataFileConverter {

	/** No serial of the converters is withdrawn in this build. */
	private static final Set<BigInteger> blackList = Collections.unmodifiableSet(new TreeSet<BigInteger>());

	public static Set<BigInteger> getBlackList() {
		return blackList;
	}

	public void setLicenseKey(String key) {
		StdfReader.setApiKey(new BigInteger(key.trim()));
	}
}
