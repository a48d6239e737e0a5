package spry.stdf;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfReader;
import spry.util.Pair;

/**
 * Reads the MIR of an STDF file and stops there, without reading the rest of the file.
 */
public class StdfMirReader implements RecordUser {
	private MIR mir;

	/** The MIR of the (first) STDF file in the data file; getMir() is null when it has none. */
	public static StdfMirReader readFile(DataFile dataFile) {
		StdfMirReader mirReader = new StdfMirReader();
		try (DataFileIterator iter = new DataFileIterator(dataFile)) {
			if (iter.hasNext()) {
				Pair<DataFile, InputStream> file = iter.next();
				try (InputStream is = file.second) {
					mirReader.read(is, file.first);
				}
			}
		} catch (Exception e) {
			Logger.getLogger("spry.stdf").log(Level.WARNING, "Cannot read the MIR of " + dataFile.getDescription(), e);
		}
		return mirReader;
	}

	void read(InputStream is, DataFile dataFile) throws Exception {
		StdfReader reader = new StdfReader();
		reader.addRecordUser(this);
		reader.readFile(is, dataFile);
	}

	public MIR getMir() {
		return mir;
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		if (record instanceof MIR) mir = (MIR) record;
	}

	@Override
	public boolean isFinished() {
		return mir != null;
	}

	@Override
	public void finish() {
	}
}
