/*
 * Checks that StdfMirReader returns the MIR of a file made of a FAR, a MIR with lot L7 and 20000
 * PRRs. It does so once through the static readFile on a file on disk, and once through read on a
 * stream that counts the bytes taken from it.
 */
package spry.stdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.StdfBytes;
import spry.reader.stdf.FAR;
import spry.reader.stdf.PRR;

class StdfMirReaderTest {
	@Test
	void givesTheMirWithoutReadingTheRest(@TempDir Path dir) throws Exception {
		List<DataRecord> records = new ArrayList<>(List.of(new FAR(), StdfBytes.mir("L7")));
		for (int i = 0; i < 20000; i++) records.add(new PRR());
		byte[] bytes = StdfBytes.of(records);
		File f = dir.resolve("lot.stdf").toFile();
		Files.write(f.toPath(), bytes);
		assertEquals("L7", StdfMirReader.readFile(new DataFile(f)).getMir().getLot_id());

		// A one-element array, because the anonymous stream below can change only state reached
		// through a final local.
		long[] count = { 0 };
		StdfMirReader r = new StdfMirReader();
		r.read(new FilterInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			public int read() throws IOException {
				count[0]++;
				return super.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				// read gives -1 at the end of the stream, which must not lower the count.
				count[0] += Math.max(n, 0);
				return n;
			}
		}, new DataFile(f));
		assertEquals("L7", r.getMir().getLot_id());
		// Under a quarter of the bytes read shows that reading stops soon after the MIR instead of
		// walking through the PRRs.
		assertTrue(count[0] < bytes.length / 4, count[0] + " of " + bytes.length + " bytes read");
	}
}
