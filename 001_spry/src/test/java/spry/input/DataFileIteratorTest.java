package spry.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.util.Pair;

class DataFileIteratorTest {
	@TempDir
	Path dir;

	private static byte[] gzip(byte[] b) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (OutputStream g = new GZIPOutputStream(out)) {
			g.write(b);
		}
		return out.toByteArray();
	}

	private File zip(byte[] stdf) throws Exception {
		File zip = dir.resolve("lots.zip").toFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("a.stdf"));
			z.write(stdf);
			z.putNextEntry(new ZipEntry("notes.txt"));
			z.write("not stdf".getBytes());
			z.putNextEntry(new ZipEntry("notes.gz"));
			z.write(gzip("not stdf".getBytes()));
			z.putNextEntry(new ZipEntry("b.stdf.gz"));
			z.write(gzip(stdf));
		}
		return zip;
	}

	private static List<String> readAll(DataFile df, List<String> names) throws Exception {
		List<String> records = new ArrayList<>();
		try (DataFileIterator it = new DataFileIterator(df)) {
			while (it.hasNext()) {
				Pair<DataFile, InputStream> p = it.next();
				try (InputStream is = p.second) {
					records.addAll(StdfBytes.read(is, p.first));
				}
				names.add(p.first.getDescription());
			}
		}
		return records;
	}

	@Test
	void readsStdfFromGzipAndZip() throws Exception {
		byte[] stdf = StdfBytes.of(List.of(new FAR(), StdfBytes.mir("L1"), new PIR(), new PRR(), new MRR()));
		File gz = dir.resolve("lot.stdf.gz").toFile();
		java.nio.file.Files.write(gz.toPath(), gzip(stdf));
		File zip = zip(stdf);
		List<String> one = List.of("FAR", "MIR:L1", "PIR", "PRR:65535", "MRR");
		List<String> names = new ArrayList<>();

		assertEquals(one, readAll(new DataFile(gz), names));
		List<String> two = new ArrayList<>(one);
		two.addAll(one);
		assertEquals(two, readAll(new DataFile(zip), names));
		assertEquals(one, readAll(new DataFile(zip, "b.stdf.gz"), names));
		assertEquals(List.of("lot.stdf.gz:lot.stdf", "lots.zip:a.stdf", "lots.zip:b.stdf.gz", "lots.zip:b.stdf.gz"), names);
		assertEquals(new Pair<>("a", 1), new Pair<>("a", 1));
	}

	@Test
	void readOneFileFeedsTheUserOrSaysNo() throws Exception {
		File zip = zip(StdfBytes.of(List.of(new FAR(), StdfBytes.mir("L2"), new MRR())));
		List<String> lots = new ArrayList<>();
		RecordUser user = new RecordUser() {
			public void processRecord(DataRecord r, long offset) {
				if (r instanceof MIR) lots.add(((MIR) r).getLot_id());
			}

			public void finish() {
			}
		};
		assertTrue(DataFileIterator.readOneFile(new DataFile(zip), user));
		assertEquals(List.of("L2"), lots);
		assertFalse(DataFileIterator.readOneFile(new DataFile(dir.resolve("missing.stdf").toFile()), user));
	}
}
