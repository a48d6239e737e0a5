/*
 * Supplies a converter that takes a source file and an output file and returns a data file and
 * data store pair.
 */
package spry.stdf.converter;

import java.io.File;
import java.util.function.BiFunction;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.util.Pair;

public interface ConverterSource {
	BiFunction<File,File,Pair<DataFile,DataStore>> getConverter();
}
