package spry.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.model.test.TestFilter;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.StdfReader;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

/**
 * Loads data files into stores: one StdfDataStore per STDF file, or a MultiFileDataStore when a
 * zip file or a list holds several.
 */
public class DataStoreFactory {
	private static DataStoreFactory instance;

	public static synchronized DataStoreFactory getInstance() {
		if (instance == null)
			instance = new DataStoreFactory();
		return instance;
	}

	/** True for an object-store path (s3:...), which need not exist as a local file. */
	public static boolean isS3Path(File f) {
		return f != null && f.getPath().toLowerCase().startsWith("s3:");
	}

	/** The STDF bytes of a file: plain, gunzipped, or the first STDF entry of a zip. */
	public static InputStream openStream(File f) throws IOException {
		DataFileIterator files = new DataFileIterator(new DataFile(f));
		if (!files.hasNext()) {
			files.close();
			throw new IOException("No STDF data in " + f);
		}
		try {
			return new FilterInputStream(files.next().second) {
				@Override
				public void close() throws IOException {
					super.close();
					files.close();
				}
			};
		} catch (UncheckedIOException e) {
			files.close();
			throw e.getCause();
		}
	}

	public RecordBasedDataStore loadDataFile(File f) throws IOException {
		return loadDataFile(new DataFile(f), null, null, true, false);
	}

	/**
	 * Loads the STDF file(s) of a data file.
	 *
	 * @param progress told of the bytes read ("bytesRead") and when a store has finished loading ("finishedAdding"); may be null
	 * @param keepTests only tests it matches keep results; null keeps all
	 * @param keepResults false counts results in the statistics but does not keep them
	 * @param recreateSummaries true makes the summary records again from the parts
	 */
	public RecordBasedDataStore loadDataFile(DataFile df, PropertyChangeListener progress, TestFilter keepTests,
			boolean keepResults, boolean recreateSummaries) throws IOException {
		List<DataStore> stores = new ArrayList<>();
		try (DataFileIterator files = new DataFileIterator(df)) {
			while (files.hasNext()) {
				Pair<DataFile, InputStream> file = files.next();
				try (InputStream is = file.second) {
					stores.add(load(file.first, is, progress, keepTests, keepResults, recreateSummaries));
				}
			}
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
		if (stores.isEmpty())
			throw new IOException("No STDF data in " + df.getDescription());
		return stores.size() == 1 ? (RecordBasedDataStore) stores.get(0) : new MultiFileDataStore(stores);
	}

	private StdfDataStore load(DataFile df, InputStream is, PropertyChangeListener progress, TestFilter keepTests,
			boolean keepResults, boolean recreateSummaries) throws IOException {
		StdfReader reader = new StdfReader();
		StdfDataStore ds = StdfDataStoreGenerator.generateFromFile(df, reader);
		ds.setKeepTestFilter(keepTests);
		ds.setKeepResults(keepResults);
		if (progress != null)
			ds.addProgressListener(progress);
		try {
			reader.readFile(progress == null ? is : new ProgressStream(is, progress), df);
		} catch (InvalidKeyException | TooManyErrorsException e) {
			throw new IOException("Cannot read " + df.getDescription() + ": " + e.getMessage(), e);
		}
		if (recreateSummaries)
			ds.recreateSummaries(true);
		return ds;
	}

	/** Tells the progress listener "bytesRead" (a Long, the bytes of the file read so far) as the file is read. */
	private static class ProgressStream extends FilterInputStream {
		private final PropertyChangeListener progress;
		private long count;

		ProgressStream(InputStream in, PropertyChangeListener progress) {
			super(in);
			this.progress = progress;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0)
				advance(1);
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0)
				advance(n);
			return n;
		}

		private void advance(long n) {
			long before = count;
			count += n;
			if (count >> 16 != before >> 16)
				progress.propertyChange(new PropertyChangeEvent(this, "bytesRead", before, count));
		}
	}

	/** One store for the files together; a single file gives its own store. */
	public RecordBasedDataStore loadFileList(Collection<DataFile> files) throws IOException {
		List<DataStore> stores = new ArrayList<>();
		for (DataFile f : files) {
			RecordBasedDataStore ds = loadDataFile(f, null, null, true, false);
			if (ds instanceof MultiFileDataStore)
				stores.addAll(((MultiFileDataStore) ds).getDataStores());
			else
				stores.add(ds);
		}
		return stores.size() == 1 ? (RecordBasedDataStore) stores.get(0) : new MultiFileDataStore(stores);
	}
}
