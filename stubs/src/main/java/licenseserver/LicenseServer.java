package licenseserver;

import java.math.BigInteger;

/**
 * Stand-in for the licence server, which can't be reached from here. It answers every request with
 * a refusal, so no serial number is ever accepted through it.
 */
public final class LicenseServer {
	private LicenseServer() {
	}

	/**
	 * @return whether the server accepts the serial for the caller named by apiKey: always false
	 */
	public static boolean verify(BigInteger serial, long apiKey) {
		return false;
	}
}
