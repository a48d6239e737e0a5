package spry.input;

import java.io.File;
import java.io.IOException;

import spry.model.DataStore;
import spry.reader.CsvToStdfReader;
import spry.util.Pair;

/**
 * Reads a TDTF (Tester Data Text Format) file: the CSV form of CsvToStdfReader with tabs between
 * the cells. Its record field lines carry the insertion, equipment and wafer; the table of parts
 * may be left out.
 */
public class TdtfReader extends CsvToStdfReader {

	public TdtfReader() {
		super("\t");
	}

	/** Converts the TDTF file to an STDF file (see CsvToStdfReader.outputFile); null when it cannot. */
	public static Pair<DataFile, DataStore> createDataFromTdtf(File tdtf, File stdf) {
		try {
			return convert(new TdtfReader(), tdtf, outputFile(tdtf, stdf));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The store the TDTF file describes, written nowhere. */
	public static Pair<DataFile, DataStore> getDataStoreFromTdtf(File tdtf) throws IOException {
		return convert(new TdtfReader(), tdtf, null);
	}
}
