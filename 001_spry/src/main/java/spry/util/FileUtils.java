/*
 * Answers questions about file names and locations for data files. It finds extensions and base
 * names, tells whether a name ends in a gzip suffix, and finds the format under a .gz, .stdgz or
 * .zip wrapper, where a zip counts as STDF when it holds an entry whose underlying extension
 * starts with "std". It also joins files into one output stream in 4 KiB chunks and closes
 * resources without throwing. It keeps the last used directory in user Preferences under the key
 * "FileDirectory".
 */
package spry.util;

import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
	/**
	 * Preferences node shared by getLastDirectory and saveLastDirectory; it is per user and tied
	 * to this class's package, so the saved directory outlives the process.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(FileUtils.class);
	static final String ALT_DB_LOC_KEY = "altDbDir";

	/**
	 * checks extension of specified file to determine if it is a ".gz" or a ".stdgz"
	 * 
	 * @param f
	 * @return
	 */
	public static boolean isGzipped(java.io.File f) {
		if (f == null) return false;
		String extension = getExtension(f);
		// Goes by getExtension, so only the text after the last dot counts, in any case:
		// "lot.STDGZ" gives true, while "lot.gz.bak" gives false.
		return (extension != null && (extension.equalsIgnoreCase("gz") || extension.equalsIgnoreCase("stdgz")));
	}

	/**
	 * Returns the qc directory under the user's home directory. Creates it if necessary.
	 * 
	 * @return
	 */
	public static File getAppDir() {
		String userHomePath = System.getProperty("user.home");
		File dbFileDir = new File(userHomePath, "qc");
		// mkdir makes only the qc folder itself, one level below the home directory, which must
		// already exist.
		if (!dbFileDir.exists()) dbFileDir.mkdir();
		return dbFileDir;
	}

	public static String getBaseName(File f) {
		String name = f.getName();
		// Unlike getExtension this accepts a dot at index 0, so ".profile" gives an empty base
		// name, and "a.b.c" gives "a.b".
		int i = name.lastIndexOf(".");
		if (i >= 0) {
			return name.substring(0, i);
		} else {
			return name;
		}
	}

	public static String getNameWithoutZipSuffix(File f) {
		// Only the last suffix is removed, so "lot.stdf.gz" gives "lot.stdf"; the ".zip" test
		// ignores case, like isGzipped.
		if (isGzipped(f) || f.getName().toLowerCase().endsWith(".zip")) return getBaseName(f);
		else
			return f.getName();
	}

	public static String getExtension(File f) {
		if (f == null) return null;
		return getExtension(f.getName());
	}

	/**
	 * 
	 * @param filename
	 * @return file extension or null
	 */
	public static String getExtension(String filename) {
		int i = filename.lastIndexOf('.');
		// i > 0 rejects a name whose only dot is its first character, and the second test rejects
		// a trailing dot, so ".gz" and "lot." both give null, while "a.tar.gz" gives "gz".
		if (i > 0 && i < filename.length() - 1) {
			return filename.substring(i + 1);
		}
		return null;
	}

	public static List<ZipEntry> getZipStdfEntries(ZipFile zip) {
		if (zip == null) return null;
		// Stays null until a match is found, so a zip with no STDF entries yields null rather than
		// an empty list, and callers must check for null.
		List<ZipEntry> stdfEntries = null;
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry nextEntry = entries.nextElement();
			// Guava returns an empty string, not null, for a name without a dot, so the
			// comparisons below need no null check.
			String entryExtension = Files.getFileExtension(nextEntry.getName());
			if (entryExtension.equalsIgnoreCase("gz") || entryExtension.equalsIgnoreCase("stdgz")) {
				// A compressed entry is judged by the extension under the compression suffix:
				// "w1.stdf.gz" gives "stdf". The .gz branch of getOriginalExtension never reads
				// its File argument, so null is passed.
				entryExtension = getOriginalExtension(nextEntry.getName(), null);
			}
			// Prefix match in any case, so "stdf" and "STD" both count; getOriginalExtension may
			// return null, hence the null test.
			if (entryExtension != null && entryExtension.toLowerCase().startsWith("std")) {
				if (stdfEntries == null) {
					stdfEntries = Lists.newArrayList();
				}
				stdfEntries.add(nextEntry);
			}
		}
		return stdfEntries;
	}

	public static String getOriginalExtension(File f) {
		if (f == null) return null;
		return getOriginalExtension(f.getName(), f);
	}

	/**
	 * Peels one compression layer or looks inside a zip. For "lot1.stdf.gz" the 2-character suffix
	 * and its dot are cut, leaving "lot1.stdf", so the result is "stdf"; for "x.gz" the rest has
	 * no extension and null is returned. Any other extension is returned unchanged.
	 */
	public static String getOriginalExtension(String name, File file) {
		String extension = getExtension(name);
		if (extension != null) {
			if (extension.equalsIgnoreCase("gz") || extension.equalsIgnoreCase("stdgz"))
				extension = getExtension(name.substring(0, name.length() - (extension.length() + 1)));
			else if (extension.equalsIgnoreCase("zip")) {
				ZipFile zf = null;
				try {
					File sFile = new File(name);
					List<ZipEntry> stdfEntries = null;
					// The name is tried as a path first, and the File argument is used only when
					// nothing exists at that name.
					if (sFile.exists()) {
						zf = new ZipFile(name);
						stdfEntries = getZipStdfEntries(zf);
					} else {
						// fall back to the given file when the name does not exist
						if (file.exists()) {
							zf = new ZipFile(file);
							stdfEntries = getZipStdfEntries(zf);
						}

					}
					// A zip with at least one STDF entry reports "stdf"; otherwise the result
					// stays "zip".
					if (stdfEntries != null && stdfEntries.size() > 0) extension = "stdf";

				} catch (IOException ioe) {
					// Failures come back in the returned string rather than as exceptions:
					// "unknown" for I/O errors and "unknowne" for any other exception.
					extension = "unknown";
				} catch (Exception other) {
					extension = "unknowne";
				} finally {
					// The zip is closed on every path, and an error on close is ignored, so it
					// cannot replace the computed result.
					if (zf != null) {
						try {
							zf.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return extension;
	}

	private static final int BUFFER_SIZE = 1024 * 4;

	/**
	 * Files are appended in the collection's iteration order, and the returned count is the sum of
	 * bytes copied. The output stream is left open. Deletion starts only after every file was
	 * copied, so an IOException partway through leaves all inputs in place.
	 */
	public static long mergeFiles(OutputStream output, Collection<File> inputFiles, boolean deleteInputs)
			throws IOException {
		long totalBytes = 0;
		for (File source : inputFiles) {
			totalBytes += appendFile(output, source);

		}
		if (deleteInputs) {
			for (File input : inputFiles) {
				input.delete();
			}
		}
		return totalBytes;
	}

	private static long appendFile(OutputStream output, File source) throws IOException {
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(source));
			return copyStream(input, output);
		} finally {
			// Closes the input even when copying fails; the output stays open for the caller.
			closeQuietly(input);
		}
	}

	public static long copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];

		long count = 0;
		int n = 0;
		// read returns -1 only at end of stream, and each chunk of up to 4096 bytes is written
		// before the next read; a 10,000-byte file, for instance, may be read as 4096, 4096 and
		// 1808 bytes.
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * @param output
	 */
	public static void closeQuietly(Closeable output) {
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException ioe) {
			// A failed close is printed, not rethrown, so this can run in a finally block without
			// hiding the exception already in flight.
			ioe.printStackTrace();
		}
	}

	public static File getLastDirectory() {
		// The empty string is the default for a key never saved; a saved path whose directory no
		// longer exists also gives null.
		String dirName = prefs.get("FileDirectory", "");
		File lastDirectory = null;
		if (!dirName.equals("")) {
			lastDirectory = new File(dirName);
			if (!lastDirectory.exists()) lastDirectory = null;
		}
		return lastDirectory;
	}

	/**
	 * @param lastDirectory
	 */
	public static void saveLastDirectory(File lastDirectory) {
		if (lastDirectory == null) return;
		// Saved as an absolute path, so getLastDirectory does not depend on the working directory.
		prefs.put("FileDirectory", lastDirectory.getAbsolutePath());
	}

	/**
	 * creates the directory if it does not exist; returns null if it could not be created
	 */
	public static File createDirIfNotPresent(String name) {
		File dir = new File(name);
		if (!dir.exists()) {
			// mkdir makes only the last path element, so a missing parent makes this print a
			// message and return null.
			if (!dir.mkdir()) {
				System.err.println("Could not create directory " + dir.getAbsolutePath());
				return null;
			}
		}
		return dir;
	}

}
