package spry.ui.util;

import spry.util.FileSuffixConverterAction;

/**
 * Advanced > STDF from CSV: converts a chosen CSV file to STDF and opens it.
 */
public class StdfFromCsvAction extends FileSuffixConverterAction {

	private static final long serialVersionUID = 1L;

	public StdfFromCsvAction() {
		super("csv", "CSV file", false);
	}
}
