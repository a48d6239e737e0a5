package spry.stdf.converter;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.TdtfReader;
import spry.model.DataStore;
import spry.reader.CsvToStdfReader;
import spry.reader.stdf.JsonStdfImporter;
import spry.util.Pair;

/**
 * Manage converters to STDF format.
 * 
 * Loosely modeled after "factory" pattern, this is a repository, keyed by file
 * suffix, of BiFunctions taking in a source file and an output file to convert
 * data from a source format into a data file and data store.
 */
public class FormatConverters {
	
	/**
	 * Created eagerly, so all converters are registered when the class loads.
	 */
	private static FormatConverters instance = new FormatConverters();
	
	private Logger logger = Logger.getLogger("spry.stdf.converter");
	public static FormatConverters getInstance() {
		return instance;
	}
	
	private FormatConverters() {
		init();
	}
		
	private Map<String,BiFunction<File,File,Pair<DataFile, DataStore>>> converters = Maps.newTreeMap();
	
	public void addConverter(String suffix, BiFunction<File,File,Pair<DataFile, DataStore>> converter) {
		// Suffixes are lowercased, making lookup case-insensitive; a later converter for the same
		// suffix replaces the earlier one.
		converters.put(suffix.toLowerCase(), converter);
	}

	public BiFunction<File,File,Pair<DataFile, DataStore>> getConverter(String suffix) {
		// Null for a null or unregistered suffix.
		if (suffix == null) return null;
		return converters.get(suffix.toLowerCase());
	}
	
	private void init() {
		// An IOException becomes a null result rather than an exception.
		converters.put("csv", (inp,outp)->{try { return CsvToStdfReader.generateFromCsv(inp, outp); } catch (IOException e) { return null; }});
		// optional converters, loaded by class name if present
		registerPossibleType("spry.reader.wat.TsmcWatReader","wat");
		converters.put("json", JsonStdfImporter::createDataFromJson);
		
		converters.put("tdtf", TdtfReader::createDataFromTdtf);
		registerPossibleType("spry.input.Dta881Reader","dta");
		registerPossibleType("spry.ext.tdkinvensense.WafFileReader","waf"); 
	} 
	
	@SuppressWarnings("unchecked")
	private void registerPossibleType(String className,String suffix) {
		try { 
		    // A missing class, a missing no-arg constructor, or a class not implementing
		    // ConverterSource is caught below; the suffix then stays unregistered.
		    Class<? extends ConverterSource> cl = (Class<? extends ConverterSource>) Class.forName(className); 
			ConverterSource source = cl.newInstance(); 
			addConverter(suffix, source.getConverter());
		} catch(Throwable t) {
			logger.warning("Could not make converter source from "+className+" for "+suffix);
		}
	}
}
