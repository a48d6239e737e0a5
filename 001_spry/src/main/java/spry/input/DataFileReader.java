package spry.input;

import java.io.IOException;
import java.io.InputStream;

import spry.reader.stdf.InvalidKeyException;
import spry.util.TooManyErrorsException;

/**
 * Reads a data file and hands each record to its record users.
 */
public interface DataFileReader {
	void addRecordUser(RecordUser user);

	void readFile(InputStream is, DataFile file) throws IOException, InvalidKeyException, TooManyErrorsException;

	void abortReading();
}
