package spry.input;

import spry.reader.stdf.StdfReader;

/**
 * Gives the reader for a data file. Every data file the application opens is STDF (other formats
 * are converted to STDF by the converters of FormatConverters), so this is a new StdfReader.
 */
public class DataFileReaderFactory {
	private static final DataFileReaderFactory instance = new DataFileReaderFactory();

	private DataFileReaderFactory() {
	}

	public static DataFileReaderFactory getInstance() {
		return instance;
	}

	public DataFileReader getReader(DataFile file) {
		return new StdfReader();
	}
}
