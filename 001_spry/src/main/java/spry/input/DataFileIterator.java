package spry.input;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import spry.reader.stdf.StdfReader;
import spry.util.FileUtils;
import spry.util.Pair;

/**
 * Gives the STDF files inside a data file, each as its DataFile and an open stream of its STDF
 * bytes: a plain file is one STDF file, a gzip file (.gz, .stdgz) holds one, and a zip file holds
 * one per STDF entry (a gzipped entry is unpacked). For a zip DataFile that names an entry, only
 * that entry is given. The caller closes each stream; close() closes the source.
 */
public class DataFileIterator implements Iterator<Pair<DataFile, InputStream>>, AutoCloseable {
	private static final Logger logger = Logger.getLogger("spry.input");

	private final DataFile dataFile;
	private ZipFile zip;
	private final List<ZipEntry> entries = new ArrayList<ZipEntry>();
	private int next = 0;
	private boolean closed = false;

	public DataFileIterator(DataFile dataFile) {
		this.dataFile = dataFile;
		File f = dataFile.getSourceFile();
		if (f.getName().toLowerCase().endsWith(".zip")) {
			try {
				zip = new ZipFile(f);
				List<ZipEntry> stdfEntries = FileUtils.getZipStdfEntries(zip);
				if (stdfEntries != null) {
					for (ZipEntry e : stdfEntries) {
						if (dataFile.getStdfFile() == null || dataFile.getStdfFile().equals(e.getName())) entries.add(e);
					}
				}
			} catch (IOException e) {
				logger.warning("Cannot open " + f + ": " + e);
				closed = true;
			}
		}
	}

	@Override
	public boolean hasNext() {
		return !closed && (zip == null ? next == 0 : next < entries.size());
	}

	@Override
	public Pair<DataFile, InputStream> next() {
		if (!hasNext()) throw new NoSuchElementException();
		try {
			if (zip == null) {
				next++;
				InputStream is = new BufferedInputStream(new FileInputStream(dataFile.getSourceFile()));
				if (!FileUtils.isGzipped(dataFile.getSourceFile())) return new Pair<>(dataFile, is);
				String name = dataFile.getStdfFile() != null ? dataFile.getStdfFile()
						: FileUtils.getNameWithoutZipSuffix(dataFile.getSourceFile());
				return new Pair<>(new DataFile(dataFile.getSourceFile(), name), new BufferedInputStream(new GZIPInputStream(is)));
			}
			ZipEntry e = entries.get(next++);
			InputStream is = new BufferedInputStream(zip.getInputStream(e));
			if (FileUtils.isGzipped(new File(e.getName()))) is = new BufferedInputStream(new GZIPInputStream(is));
			return new Pair<>(new DataFile(dataFile.getSourceFile(), e.getName()), is);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + dataFile.getDescription(), e);
		}
	}

	@Override
	public void close() {
		closed = true;
		if (zip != null) FileUtils.closeQuietly(zip);
	}

	/**
	 * Reads the first STDF file of the data file into the user.
	 * 
	 * @return true when it was read to its end without an error
	 */
	public static boolean readOneFile(DataFile dataFile, RecordUser user) {
		try (DataFileIterator iter = new DataFileIterator(dataFile)) {
			if (!iter.hasNext()) return false;
			Pair<DataFile, InputStream> file = iter.next();
			try (InputStream is = file.second) {
				StdfReader reader = new StdfReader();
				reader.addRecordUser(user);
				reader.readFile(is, file.first);
			}
			return true;
		} catch (Exception e) {
			logger.warning("Cannot read " + dataFile.getDescription() + ": " + e);
			return false;
		}
	}
}
