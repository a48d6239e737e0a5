package spry.ui.util;

import java.io.File;
import java.io.FileFilter;

import spry.util.FileUtils;

/**
 * Accepts STDF files by name: .std and .stdf, their gzip forms (.std.gz, .stdf.gz, .stdgz) and zip
 * files that hold STDF entries. Directories are not accepted.
 */
public class StdfFileFilter implements FileFilter {

	public boolean accept(File f) {
		if (f == null || f.isDirectory()) {
			return false;
		}
		if (f.getName().toLowerCase().endsWith(".stdgz")) {
			return true;
		}
		// The extension under a .gz suffix, or "stdf" for a zip with STDF entries.
		String extension = FileUtils.getOriginalExtension(f);
		return extension != null && (extension.equalsIgnoreCase("std") || extension.equalsIgnoreCase("stdf"));
	}
}
