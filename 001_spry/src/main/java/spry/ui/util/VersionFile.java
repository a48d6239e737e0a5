package spry.ui.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a program's version from a ".version" resource: the first non-blank line of the file.
 * "Unknown" when the resource is missing, unreadable or blank.
 */
public class VersionFile {

	private static final String UNKNOWN = "Unknown";

	public static String getVersion(Class<?> cl, String resourceName) {
		return read(cl.getResourceAsStream(resourceName));
	}

	public static String getVersionFromLoader(ClassLoader loader, String resourceName) {
		// A class loader takes names without the leading slash that Class.getResource allows.
		return read(loader.getResourceAsStream(resourceName.startsWith("/") ? resourceName.substring(1) : resourceName));
	}

	private static String read(InputStream in) {
		if (in == null) {
			return UNKNOWN;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					return line.trim();
				}
			}
		} catch (IOException e) {
			return UNKNOWN;
		}
		return UNKNOWN;
	}
}
