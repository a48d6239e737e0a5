package spry.model;

/**
 * The test mode of an insertion: the STDF MIR MODE_COD letters, and R for a retest.
 */
public enum ModeCode {
	A, C, D, E, M, P, Q, R;

	/** The mode of an MIR: R when RTST_COD says the lot was tested before, else MODE_COD (null if unknown). */
	public static ModeCode fromMir(String modeCode, String retestCode) {
		if (retestCode != null && (retestCode.equals("Y") || (retestCode.length() == 1 && Character.isDigit(retestCode.charAt(0)))))
			return R;
		if (modeCode == null || modeCode.trim().isEmpty())
			return null;
		try {
			return valueOf(modeCode.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
