package spry.ext.carsem;

/**
 * The back-to-back verdict of a file: its value in the tads table's btb_failed column (1 == fail,
 * 0 == pass) and the label its log file is named with.
 */
public enum FileOutcome {
	Passed("0", "PASS"), Failed("1", "FAIL"), NotApplicable("NA", "NA");

	private final String desc;
	private final String fileLabel;

	FileOutcome(String desc, String fileLabel) {
		this.desc = desc;
		this.fileLabel = fileLabel;
	}

	public String getDesc() {
		return desc;
	}

	public String getFileLabel() {
		return fileLabel;
	}
}
