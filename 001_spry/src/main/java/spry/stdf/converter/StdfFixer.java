/*
 * Rewrites STDF files (plain or gzip) from the command line by passing each record through
 * user-chosen replacements and keep filters and writing the result beside the input or into a
 * chosen directory. main reads arguments left to right and sets options on one shared fixer, and
 * each file argument runs filterFile with whatever options were set so far, so options only affect
 * files named after them. filterFile registers the ReplaceFilters on a StdfReader, optionally
 * queues an ATR describing the command line, then adds a RecordSaver holding the exclude filters.
 * The keep filters remember each test number's first decision and reuse it for later records with
 * that number.
 */
package spry.stdf.converter;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.input.ReplaceFilter;
import spry.input.SaverExcludeFilter;
import spry.model.test.TestResult;
import spry.reader.stdf.ATR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.TSR;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;
import spry.util.FileUtils;

/**
 * Applies filters to a STDF file and writes the result.
 */
public class StdfFixer {
	
	/**
	 * Printed by printUsage with %f, so 3.0 appears as 3.000000.
	 */
	private static double version = 3.0;
	
	/**
	 * Three groups (record, field, value): --replace:MIR.lot_id=aaa yields MIR, lot_id and aaa.
	 */
	private static String replaceStr = "--replace:(\\w+)\\.([\\w_]+)=(\\S+)";
	/**
	 * Two groups (friendly name, value); the name is looked up in filterReplacements to get the
	 * record and field.
	 */
	private static String otherReplaceStr = "--replace:([\\w_]+)=(\\S+)";

	/**
	 * Each one is registered on the reader before the RecordSaver, so values are replaced before
	 * records are written.
	 */
	private ArrayList<ReplaceFilter> filters;
	public File testExcludeFile;
	public File outputDir;
	/**
	 * Handed to the RecordSaver in filterFile; a record is checked against these filters as it is
	 * saved.
	 */
	private List<SaverExcludeFilter> saverFilters;
	//Whether all records/fields should be saved
	private boolean saveAllTestInfo;
	//By default add atr, but can be overriden by adding -omitatr (can be useful for writing test fixtures of the same data 
	//written by stdfconverter, which does not add an atr
	private boolean addAtr = true;
	
	//The default settings are no for inserting missing records
	private boolean insertWir = false;
	private boolean insertWrr = false;
	private boolean insertMrr = false;
	/**
	 * When true, a successful run deletes the input and renames the mod_ output over it;
	 * -createcopy clears it so both files stay.
	 */
	private boolean moveOutputFileToInput = true;
	
	/**
	 * The constructor zeros all user-provided fields
	 */
	public StdfFixer()
	{
		filters = new ArrayList<ReplaceFilter>();
		saverFilters = Lists.newArrayList();
		saveAllTestInfo = false;
		moveOutputFileToInput = true;
		testExcludeFile = null;
		outputDir = null;
		addAtr = true;
	}
	
	/**
	 * This variant of the filter file method accepts various parameters directly rather than at point
	 * where the file is read.
	 * @param filter
	 * @param inputFile
	 * @param changeDesc
	 * @param insertWrr
	 * @param insertWir
	 */
	public static void filterFile(List<ReplaceFilter> filter, File inputFile, String changeDesc, boolean insertWrr, boolean insertWir) {
		// A fresh fixer is used, so an ATR is added, no output directory is set and the output
		// replaces the input.
		StdfFixer fixer = new StdfFixer();
		fixer.insertWir = insertWir;
		fixer.insertWrr = insertWrr;
		if (filter != null) fixer.filters.addAll(filter);
		
		fixer.filterFile(inputFile, changeDesc);	
	}
	
	/**
	 * Lists tests to keep from a file specified by the user. 
	 * Supports '*' as a wildcard.
	 */
	void addTestKeepUser(File keepFile, boolean keepMatches)
	{
		// A missing keep file only prints a message and adds no filter, so tests are not narrowed.
		if(keepFile.exists())
		{
			try {
				List<String> testNames = Files.readLines(keepFile, Charset.defaultCharset());
				List<Pattern> testPatterns = Lists.newArrayList();
				for(String test : testNames)
				{
					try
					{
						// Only * is rewritten (to .*); other regex characters keep their regex
						// meaning, and matches() needs the whole name, so VDD* matches VDD_LEAK
						// but not XVDD.
						testPatterns.add(Pattern.compile(test.replaceAll("\\*", "\\.\\*")));
					}
					catch(PatternSyntaxException pse)
					{
						// A line that fails to compile is reported and skipped; the other lines
						// still form the filter.
						System.err.println("Could not make matching pattern from " + test);
					}
					
				}
				SaverExcludeFilter sf = new KeepTestsFilter(testPatterns, keepMatches);
				this.saverFilters.add(sf);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		else
		{
			System.err.println("Keep file " + keepFile.getAbsolutePath() + " does not exist");
		}
	}
	
	/**
	 * Indicates no tests should make it into the file - ie. MIR and ATR are still included
	 */
	void addKeepNoTestsUser()
	{
		// Patterns may be null because includeRecord returns false for every test record before it
		// reads them.
		KeepTestsFilter kf = new KeepTestsFilter(null, false);
		kf.keepNoTests = true;
		this.saverFilters.add(kf);
	}

	public void filterFile(File inputFile, String changeDesc) {
		// Returns before anything is written when no replacement, insertion or keep filter is set;
		// -omitatr or -alltestinfo alone do not count.
		if((filters == null || filters.size() == 0) && !insertWrr && !insertWir && (this.saverFilters == null || this.saverFilters.isEmpty())) {
			System.err.println("No filters were applied");
			return;
		}
		
		// For /data/lot1.stdf.gz this is /data/mod_lot1.stdf.gz, or the same name in outputDir
		// when set.
		File outputFile = new File((outputDir == null ? inputFile.getAbsoluteFile().getParentFile() : outputDir), "mod_" + inputFile.getName());
		DataFileReader reader = new StdfReader();
		// The same extension check decides gzip for both the input stream and the output stream.
		String currentSuffix = FileUtils.getExtension(inputFile);
		
		if(reader == null) {
			System.err.println("Could not find reader for " + inputFile + " because of null StdfReader");
			return;
		}

		// First add all of the filters to this reader.
		if (filters != null) {
			for (ReplaceFilter filter : filters) {
				reader.addRecordUser(filter);
			}
		}
		
		//Add atr to signal change only if this is a stdf reader and addAtr is set to true
		Date modDate = new Date();
		// The ATR is added by reflection; any failure is swallowed and the file is still written
		// without it. mod_tim is in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
		if(reader.getClass().getName().contains("StdfReader") && addAtr) {
			ATR atr = new ATR();
			atr.setCmd_line(changeDesc);     
			atr.setMod_tim(modDate.getTime() / 1000);
			try {
				Method atrSetMethod = reader.getClass().getMethod("addNewAtr", ATR.class);
				if(atrSetMethod != null)
					atrSetMethod.invoke(reader, atr);
			} catch(Exception e) {}
		}	
        
		try {
			// Opening the stream creates or truncates the mod_ file before anything is read.
			OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
			if(currentSuffix.equalsIgnoreCase("gz"))
				output = new GZIPOutputStream(output);

			RecordSaver recordSaver = new spry.input.RecordSaver(output);
			recordSaver.setSaveAllInfo(saveAllTestInfo);
			
			for(SaverExcludeFilter sf : this.saverFilters)
			{
				recordSaver.addFilter(sf);
			}
			
			// Wafer and MRR insertion flags are copied to the saver.
			recordSaver.setInsertWrr(insertWrr);
			recordSaver.setInsertWir(insertWir);
			recordSaver.setInsertMrr(insertMrr);

			// Make sure the recorder is last in the chain
			reader.addRecordUser(recordSaver);
			
			recordSaver.setSaveAllInfo(true);
			
			InputStream is = null;
			InputStream baseStream = new FileInputStream(inputFile);
			if(currentSuffix.equalsIgnoreCase("gz"))
				is = new BufferedInputStream(new GZIPInputStream(baseStream));
			else
				is = new BufferedInputStream(baseStream);
			
			// Reading drives the whole chain: each record goes to the replace filters and then to
			// the saver.
			reader.readFile(is, new DataFile(inputFile));
			
			// The output must be closed before the rename so buffered data and the gzip trailer
			// are on disk.
			output.close();
			is.close();
			
			// The rename runs only when the delete succeeded, so a failed delete leaves the input
			// as it was and the mod_ file beside it. Exceptions are printed rather than thrown, so
			// main goes on with the next argument.
			if(moveOutputFileToInput && inputFile.delete())
				outputFile.renameTo(inputFile);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints out an explanation of how to use the filter
	 */
	private static void printUsage() {
		System.out.println("Usage: java spry.ui.DataFileFilter <filter> [filter2] datafile ...");
		System.out.println(" the filters currently available are: ");
		System.out.println("replace in the form --replace:MIR.lot_id=aaa to make the lotid aaa ");
		System.out.println("You can also use intuitive names, like --replace:ProgramRevision=aaa to make the program revision aaa.  The following are the fields that can be set like this:");
		
		// filterReplacements is a TreeMap, so names print in alphabetical order.
		for (String key: filterReplacements.keySet()) {
            System.out.format("\t%s\n", key);
        }	
	
		System.out.println("provide a list of test names (with * allowed) to keep: -keeptests [test file]");
		System.out.println("provide a list of test number ranges (with each row in the format 1-99) to keep: -keeptestnumbers [test file]");
		System.out.println("add the MRR at end of file if it is missing: -insertmissingmrr");
		System.out.println("add the wafer records WIR and WRR if they are missing: -insertmissingwafer");
		
		System.out.println("You may provide as many filters as desired in one call");
		System.out.format("Current DataFileFilter version is %f\n", version);
	}

	/**
	 * Checks the license and if record/field format is valid, allows user to filter file of their choice
	 * @param args
	 */
	public static void main(String[] args)
	{
		// Exit code 2 for no arguments or --help, -1 when unlicensed, 3 for a missing plain input
		// file, 4 for out of memory, 6 for any other Throwable, 0 otherwise.
		if (args.length == 0 || args[0].equals("--help")) {
			printUsage();
			System.exit(2);
		}
		
		if(!ConverterSupport.isLicensed()) {
			System.err.println("You do not have a valid license so DataFileFilter will not run.");
			System.err.println("Use StdfConverter to update license information.");
			
			System.exit(-1);
		}

		StdfFixer fixer = new StdfFixer();
		int argsIndex = 0;
		Pattern replace = Pattern.compile(replaceStr);
		Pattern otherReplace = Pattern.compile(otherReplaceStr);
		
		try {
			// Options and files may be mixed; a value argument such as a keep file or output
			// directory is consumed by advancing argsIndex.
			for(; argsIndex < args.length; argsIndex++) {
				Matcher replaceMatcher = replace.matcher(args[argsIndex]);
				String recordName = null;
				String fieldName = null;
				String newValue = null;
				
				// The dotted form is tried first; --replace:ProgramRevision=B2 has no dot, fails
				// it, and resolves through the friendly map to MIR.job_rev.
				if(!replaceMatcher.matches()) {
					replaceMatcher = otherReplace.matcher(args[argsIndex]);
					if(replaceMatcher.matches() && replaceMatcher.groupCount() == 2) {
						String recordFieldName = filterReplacements.get(replaceMatcher.group(1));
						if(recordFieldName != null) {
							newValue = replaceMatcher.group(2);

							// The map values always hold exactly one dot, so parts has two
							// entries.
							String[] parts = recordFieldName.split("\\.");
							recordName = parts[0];
							fieldName = parts[1];
							
							System.out.format("Set %s.%s = %s\n", recordName, fieldName, newValue );
						}
						else System.out.println("Unknown field name " + replaceMatcher.group(1));
					}
				} else {
					if(replaceMatcher.groupCount() == 3) {
						recordName = replaceMatcher.group(1);
						fieldName = replaceMatcher.group(2);
						newValue = replaceMatcher.group(3);
					} else System.out.println("Unexpected replace group count " + replaceMatcher.groupCount());
				}
					
				// newValue is set only when a replace argument was fully resolved; otherwise the
				// argument is checked against the option names below.
				if(newValue != null) {
					ReplaceFilter filter = new ReplaceFilter(recordName, fieldName, newValue);
					fixer.filters.add(filter);
				} else if(args[argsIndex].equals("-keeptests")) {
					// The next argument is taken as the file name; if none exists the index error
					// reaches the Throwable handler and exits with 6.
					argsIndex++;
					String keepTestsFileName = args[argsIndex];
					File testKeepFile = new File(keepTestsFileName);
					fixer.addTestKeepUser(testKeepFile, true);
				} else if(args[argsIndex].equals("-keeptestnumbers")) {
					File keepNumbersFile = new File(args[++argsIndex]);
					// excludeMatches is false, so numbers inside the listed ranges are kept and
					// all other test numbers are dropped.
					fixer.saverFilters.add(fixer.new TestNumberFilter(false, keepNumbersFile));
				} else if(args[argsIndex].equals("-alltestinfo")) {
					fixer.saveAllTestInfo = true;
				} else if(args[argsIndex].equals("-keepnotests")) {
					fixer.addKeepNoTestsUser();
				} else if(args[argsIndex].equals("-omitatr")) {
					fixer.addAtr = false;
				} else if(args[argsIndex].equals("-insertmissingwafer")) {
					fixer.insertWir = true;
					fixer.insertWrr = true;
				} else if(args[argsIndex].equals("-insertmissingmrr")) {
					fixer.insertMrr = true;
				} else if(args[argsIndex].equals("-outputdir")) {
					if(args.length > argsIndex+1)
						fixer.outputDir = new File(args[++argsIndex]);
					else
						System.err.println("No output directory was provided");
				} else if(args[argsIndex].equals("-createcopy")) {
					fixer.moveOutputFileToInput = false;
				} else {
					// Any argument that is not a known option is treated as an input file.
					File inputFile = new File(args[argsIndex]);
					if(!inputFile.exists())
					{
						// Only the file name may hold *, which becomes .+ and needs at least one
						// character, so lot*.stdf matches lot1.stdf but not lot.stdf.
						if(inputFile.getName().indexOf('*') > -1)
						{
						File[] matchingFiles = inputFile.getParentFile().listFiles(new FileFilter() {
							String filter = inputFile.getName().replaceAll("\\*", ".+");
							public boolean accept(File pathname) {
								if(pathname.getName().matches(filter))
									return true;
								return false;
							}
						});
						if(matchingFiles != null)
						{
							for(File matchingFile : matchingFiles)
								fixer.filterFile(matchingFile, Joiner.on(" ").join(args));
						}
						}
						else
						{
							System.err.println("Input file " + inputFile + " does not exist.\n");
							System.exit(3);
						}
						
					} else {
						fixer.filterFile(inputFile, Joiner.on(" ").join(args));
					}
				}
			}
		} catch(OutOfMemoryError m) {
			m.printStackTrace();
			System.exit(4);
		} catch(Throwable t) {
			t.printStackTrace();
			System.exit(6);
		}

		System.exit(0);
	}
	
	//Keeps or excludes tests by the number ranges listed in a file
	private class TestNumberFilter implements spry.input.SaverExcludeFilter {
		
		/**
		 * Caches of numbers already decided, checked before the ranges are scanned.
		 */
		private Set<Long> includeNumbers;
		private Set<Long> excludeNumbers;
		
		/**
		 * When true, numbers inside the ranges are dropped instead of kept.
		 */
		private boolean excludeMatches;
		private List<Range<Long>> ranges;
		
		public TestNumberFilter(boolean excludeMatches, File rangeFile)
		{
			includeNumbers = Sets.newHashSet();
			excludeNumbers = Sets.newHashSet();
			this.excludeMatches = excludeMatches;
			try
			{
			
				ranges = Lists.newArrayList();
				List<String> lines = Files.readLines(rangeFile, Charset.defaultCharset());
				for(String line : lines)
				{
					try {
						// A line without - is one number (100 becomes the singleton 100); 1-99
						// becomes the closed range 1 to 99, with spaces around each bound trimmed.
						if(line.indexOf("-") == -1)
						{
							Long value = Long.parseLong(line);
							ranges.add(Range.singleton(value));
						}
						else {
							String[] parts = line.split("-");
							Long start = Long.parseLong(parts[0].trim());
							Long end = Long.parseLong(parts[1].trim());
							ranges.add(Range.closed(start, end));
						}
					}
					catch(NumberFormatException nfe)
					{
						// Unparseable lines are printed and skipped; the other lines still add
						// ranges.
						nfe.printStackTrace();
					}
				}
			} catch (IOException ioe) {
				// Without its ranges the filter would drop every test, so the fixer stops here.
				throw new UncheckedIOException(ioe);
			}
		}
		
		 
		public boolean includeRecord(DataRecord dr)
		{
			// Records that are not test results or TSRs, such as MIR or PRR, always pass.
			if(!(dr instanceof TestResult) && !(dr instanceof TSR)) return true;
			
			Long number = null;
			if(dr instanceof PTR) {
				number = ((PTR)dr).getTest_num();
			}
			else if(dr instanceof PTRResult)
			{
				number = ((PTRResult)dr).getTest_num();
			}
			else if(dr instanceof FTRResult)
			{
				number = ((FTRResult)dr).getTest_num();
			}
			else if(dr instanceof FTR)
			{
				number = ((FTR)dr).getTest_num();
			}
			else if(dr instanceof MPRResult)
			{
				number = ((MPRResult)dr).getTest_num();
			}
			else if(dr instanceof MPR)
			{
				number = ((MPR)dr).getTest_num();
			}
			else if(dr instanceof TSR)
			{
				number = ((TSR)dr).getTest_num();
			}
			
			// Cached answers come first; otherwise the first range holding the number decides and
			// is cached.
			if(includeNumbers.contains(number)) return true;
			if(excludeNumbers.contains(number)) return false;
			
			for(Range<Long> range : ranges)
			{
				if(range.contains(number))
				{
					if(excludeMatches)
					{
						excludeNumbers.add(number);
						return false;
					}
					else
					{
						includeNumbers.add(number);
						return true;
					}
				}
			}
				
			//Numbers outside all ranges are remembered as the opposite of the *matches
			if(excludeMatches)
			{
				includeNumbers.add(number);
			}
			else
			{
				excludeNumbers.add(number);
			}
			return false;
		}
	}
	
	/**
	 * Indicates which tests should be kept - by name or number.  Implies all other tests should be ignored
	 */
	private class KeepTestsFilter implements SaverExcludeFilter
	{
		/**
		 * Numbers already decided; once a number is in one of these sets, later records with that
		 * number skip the name check.
		 */
		private Set<Long> keepNumbers;
		private Set<Long> excludeNumbers;
		private List<Pattern> testPatterns = null;
		private boolean keepMatches;
		private boolean keepNoTests = false;
		
		public KeepTestsFilter(List<Pattern> patterns, boolean keepMatches)
		{
			this.keepNumbers = Sets.newHashSet();
			this.excludeNumbers = Sets.newHashSet();		
			this.testPatterns = patterns;
			this.keepMatches = keepMatches;
		}
		
		@Override
		public boolean includeRecord(DataRecord dr) {
			// Non-test records always pass, so MIR and ATR survive even with -keepnotests.
			if(!(dr instanceof TestResult) && !(dr instanceof TSR))  return true;
			if(this.keepNoTests) return false;
			
			String testName = null;
			Long number = null;
			if(dr instanceof PTR) {
				testName = ((PTR)dr).getTest_txt();
				number = ((PTR)dr).getTest_num();
			}
			else if(dr instanceof PTRResult)
			{
				testName = ((PTRResult)dr).getTest_txt();
				number = ((PTRResult)dr).getTest_num();
			}
			else if(dr instanceof FTRResult)
			{
				testName = ((FTRResult)dr).getTest_txt();
				number = ((FTRResult)dr).getTest_num();
			}
			else if(dr instanceof FTR)
			{
				testName = ((FTR)dr).getTest_txt();
				number = ((FTR)dr).getTest_num();
			}
			else if(dr instanceof MPRResult)
			{
				testName = ((MPRResult)dr).getTest_txt();
				number = ((MPRResult)dr).getTest_num();
			}
			else if(dr instanceof MPR)
			{
				testName = ((MPR)dr).getTest_txt();
				number = ((MPR)dr).getTest_num();
			}
			else if(dr instanceof TSR)
			{
				testName = ((TSR)dr).getTest_nam();
				number = ((TSR)dr).getTest_num();
			}
			
			// The first record seen for a number fixes the result: if test 100 named VDD_LEAK is
			// kept, every later record numbered 100 is kept without its name being checked.
			if(this.keepNumbers.contains(number)) return true;
			if(this.excludeNumbers.contains(number)) return false;
			
			// A record without a name is dropped and its number is not cached.
			if(testName != null && !testName.isEmpty())
			{
				for(Pattern pattern : this.testPatterns)
				{
					Matcher matcher = pattern.matcher(testName);
					if(matcher.matches())
					{
						if(!this.keepMatches)
							this.excludeNumbers.add(number);
						else
							this.keepNumbers.add(number);
						return true;
					}
				}
			}
			else
			{
				return false;
			}
			// No pattern matched; with keepMatches true the number is cached as excluded and the
			// record dropped.
			if(!this.keepMatches)
				this.keepNumbers.add(number);
			else
				this.excludeNumbers.add(number);
			
			
			return false;
		}
		
	}
	
    /**
     * Friendly names accepted by --replace:Name=value, each mapped to RECORD.field; Temp and
     * Temperature both set MIR.tst_temp.
     */
    private static Map<String, String> filterReplacements = new TreeMap<String, String>();
    
    static {
    	filterReplacements.put("LotID", "MIR.lot_id");
    	filterReplacements.put("Program", "MIR.job_nam");
    	filterReplacements.put("ProgramRevision", "MIR.job_rev");
    	filterReplacements.put("TestCode", "MIR.test_cod");
    	filterReplacements.put("WaferID", "WIR.wafer_id");
    	filterReplacements.put("PartNumber", "MIR.part_typ");
    	filterReplacements.put("Handler", "SDR.hand_id");  
    	filterReplacements.put("TestFacility", "MIR.facil_id");  
    	filterReplacements.put("SublotID", "MIR.sblot_id");  
    	filterReplacements.put("Temperature", "MIR.tst_temp"); 
    	filterReplacements.put("ModeCode", "MIR.mode_cod");  
    	filterReplacements.put("RetestCode", "MIR.rtst_cod"); 
    	filterReplacements.put("UserText", "MIR.user_txt"); 
    	filterReplacements.put("ProcessID", "MIR.proc_id"); 
    	filterReplacements.put("Temp", "MIR.tst_temp");  

    }
}
