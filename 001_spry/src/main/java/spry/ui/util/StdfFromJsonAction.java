package spry.ui.util;

import spry.util.FileSuffixConverterAction;

/**
 * Advanced > STDF from JSON: converts a chosen JSON file to STDF and opens it.
 */
public class StdfFromJsonAction extends FileSuffixConverterAction {

	private static final long serialVersionUID = 1L;

	public StdfFromJsonAction() {
		super("json", "JSON file", false);
	}
}
