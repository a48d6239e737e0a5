/*
 * Checks which names StdfFileFilter accepts by listing a temporary folder. Plain and
 * gzip-compressed STDF names in any letter case are expected to pass, as is a zip holding an .stdf
 * entry; other extensions, a bare .gz, a directory named like an STDF file, and a zip holding only
 * a text entry are expected to be rejected.
 */
package spry.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StdfFileFilterTest {

	@Test
	void acceptsStdfNamesAndTheirCompressedForms(@TempDir Path dir) throws Exception {
		File folder = dir.toFile();
		for (String name : new String[] { "a.std", "b.STDF", "c.stdf.gz", "d.std.gz", "e.stdgz", "x.txt", "y.csv.gz", "z.gz" }) {
			new File(folder, name).createNewFile();
		}
		new File(folder, "sub.stdf").mkdir();
		zip(new File(folder, "w.zip"), "w1.stdf");
		zip(new File(folder, "v.zip"), "notes.txt");
		File[] accepted = folder.listFiles(new StdfFileFilter());
		// listFiles gives no fixed order, so the names are sorted by path to make the joined
		// string comparable.
		java.util.Arrays.sort(accepted);
		assertEquals("a.std b.STDF c.stdf.gz d.std.gz e.stdgz w.zip",
				String.join(" ", java.util.Arrays.stream(accepted).map(File::getName).toArray(String[]::new)));
	}

	private static void zip(File f, String entry) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			out.putNextEntry(new ZipEntry(entry));
			// Writes one byte as the entry's content before the entry is closed.
			out.write(1);
			out.closeEntry();
		}
	}
}
