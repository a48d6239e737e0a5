/*
 * Reads a JSON file into a data store and saves that store to an output file, returning the data
 * file and store, or null if anything fails.
 */
package spry.reader.stdf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import spry.input.DataFile;
import spry.input.JsonImporter;
import spry.model.DataStore;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class JsonStdfImporter {

public static Pair<DataFile, DataStore> createDataFromJson(final File inp, File stdf) {
	// With no output given, the default name is used relative to the working directory; with a
	// directory, it is placed inside it; otherwise the given file is used as is.
	final String defaultName = FileUtils.getBaseName(inp) + ".stdf";
	if (stdf == null) {
		stdf = new File(defaultName);
	} else if (stdf.isDirectory()) {
		stdf = new File(stdf, defaultName);
	}
	// The option is forced on for the import and save, and its earlier value is restored on both
	// the success and failure paths.
	final boolean originalSaveAll = NewOptionsManager.getInstance().optionIsTrue("Save All Test Info In Every Record");
	NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", Boolean.TRUE);
	final DataFile df = new DataFile(stdf);
	final JsonImporter importer = new JsonImporter();
	// The store is built from the data file and importer before readFile runs.
	final StdfDataStore dataStore = StdfDataStoreGenerator.generateFromFile(df, importer);
	try (InputStream is = new FileInputStream(inp)) {
		importer.readFile(is, df);
		try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(stdf))) {
			dataStore.save(outputStream);
		}

	} catch (final Exception e) {
		e.printStackTrace();
		NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", originalSaveAll);
		return null;
	}
	NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", originalSaveAll);
	return new Pair<>(df, dataStore);
}
}
