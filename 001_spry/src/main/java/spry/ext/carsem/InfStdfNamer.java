/*
 * Watches a staging directory and, for each STDF file handed over by the monitor, gives it a
 * standard name and packs it with a generated info file into a tar.gz in the output directory.
 * renameFile drives the work in a fixed order. OldFileFields reads the MIR record, and
 * InputTextFile then overwrites some of those fields from a matching text file. NewStdf copies the
 * fields and builds the name, and InfTxtFile writes the info file. NewStdf.getName must run before
 * InfTxtFile.generate and before the tar name is built, because it is what sets baseName, testMode
 * and testType.
 */
package spry.ext.carsem;

import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.poi.util.IOUtils;

import spry.input.DataFile;
import spry.model.util.license.LicenseChecker;
import spry.reader.stdf.MIR;
import spry.stdf.StdfMirReader;
import spry.stdf.converter.DataFileConverter;
import spry.stdf.converter.StdfMonitor;
import spry.util.FileUtils;
import spry.util.Pair;

public class InfStdfNamer {
	private File stageDir;
	private File outputDir;
	private File txtDir;

	/** pass in directory to monitor, dir to TXT files and dir to write standard names into */
	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("Usage: spry.ext.carsem.InfStdfNamer <dir to monitor> <txt input dir> <output dir> ");
			System.exit(1);
		}
		
		InfStdfNamer outputter = new InfStdfNamer(FileUtils.createDirIfNotPresent(args[0]),
									FileUtils.createDirIfNotPresent(args[1]), 
									FileUtils.createDirIfNotPresent(args[2]));
		
		outputter.run();
	}
	
	public InfStdfNamer(File stageDir, File txtDir, File outputDir) {
		this.stageDir = stageDir;
		this.txtDir = txtDir;
		this.outputDir = outputDir;

		BigInteger num = LicenseChecker.findSerialNumber("StdfConverter");
		System.out.println(num);
		DataFileConverter dc = new DataFileConverter();
		dc.setLicenseKey(num.toString());
	}

	public void run() {
		// renameFile is handed to the monitor as the callback that receives each file path.
		StdfMonitor monitor = new StdfMonitor(stageDir.toPath(), null, this::renameFile, null);
		monitor.run();
	}


	public void renameFile(Path inputPath) {
		File inputFile = inputPath.toFile();

		// InputTextFile must run before NewStdf is built, because the NewStdf constructor copies
		// salesCode, retestedBins, revision, device and program once and does not see later
		// changes.
		OldFileFields oldFields = new OldFileFields(inputFile, txtDir);
		
		// txt file info will get added to all the fields
		new InputTextFile(oldFields, txtDir, inputFile);

		NewStdf newStdf = new NewStdf(oldFields, outputDir);
		// Calling getNewStdf runs getName, which fills baseName, testMode and testType; both
		// inf.generate and tarName below depend on them.
		File newF = newStdf.getNewStdf();

		InfTxtFile inf = new InfTxtFile(newStdf);
		File infFile = inf.generate();

		System.out.println(inputFile.getAbsolutePath() + " to " + newF.getAbsolutePath());

		// Any earlier file with the target name is removed before the move.
		if (newF.exists()) newF.delete();

		try {
			Files.move(inputFile, newF);
			String tarName = newStdf.baseName + ".tar.gz";
			File tarF = new File(outputDir, tarName);
			
			if (tarF.exists()) tarF.delete();

			// The tar stream writes through gzip and a buffer into the file; finish writes the tar
			// trailer, and closing the try block closes the gzip stream. The two source files are
			// deleted only after both entries have been copied, so after an exception they stay in
			// the output directory.
			try (TarArchiveOutputStream tos = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tarF))))) {
				copyEntryToTar(tos, newF);
				copyEntryToTar(tos, infFile);
				tos.finish();

				newF.delete();
				infFile.delete();
			}
		} catch (IOException io) {
			io.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Each entry is named by the bare file name, so the archive holds no directories.
	 * putArchiveEntry, the copy and closeArchiveEntry must run in this order for each entry.
	 */
	private void copyEntryToTar(TarArchiveOutputStream tos, File f) throws IOException {
		tos.putArchiveEntry(tos.createArchiveEntry(f, f.getName()));
		
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
			IOUtils.copy(bis, tos);
		}
		tos.closeArchiveEntry();
	}
	
	/**
	 * All the work happens in the constructor, which writes into the given OldFileFields; the
	 * instance holds no state. When no text file is found, the fields keep their MIR values.
	 */
	private static class InputTextFile {
		public InputTextFile(OldFileFields fields, File textDir, File inputF) {
  		File textF = findTextFile(fields, textDir, inputF);
  		if (textF != null) readTextFile(textF, fields);
		}

		/**
		 * Each line is trimmed and split at colons, and only the first two parts are used, so
		 * "REVISION: B2" sets revision to "B2" and "A:B:C" yields "B". Unknown keys and lines
		 * without a colon are ignored. A space before the colon keeps the key from matching.
		 */
		private void readTextFile(File textF, OldFileFields fields) {
			try {
				java.nio.file.Files.readAllLines(textF.toPath()).forEach(line -> {
					if (line.isEmpty()) return;
					String[] parts = line.trim().split(":");
					if (parts.length < 2) return;
						
					String value = parts[1].trim();
					switch (parts[0]) {
						case ("PRODUCT_PART") : fields.device = value; break;
						case ("TEMPERATURE") : fields.tempNum = value; break;
						case ("REVISION") : fields.revision = value; break;
						case ("SALESCODE") : fields.salesCode = value; break;
						case ("RETESTEDBINS") : fields.retestedBins = value; break;
					}
				});
			} catch (IOException io) {
				io.printStackTrace();
			}
		}

		/** The TXT file probably has the same lot number, but we need to grab info from it such as retestedbins.
		 This is tricky because the lot number in the stdf may not match the lot number of the txt file when super lots are used.
		 So let's grab all the files that contain the lot number and inspect them to find the best match. */
		private File findTextFile(OldFileFields fields, File textDir, File inputF) {
			File useTextF = null;

  		// Candidates are the files in the text directory whose names contain the lot taken from
  		// the MIR lot id.
  		File[] candidates = textDir.listFiles((File pathname) -> {return pathname.getName().contains(fields.lot); });
  		// retry without the first character of the lot number
  		if (candidates.length == 0) candidates = textDir.listFiles((File pathname) -> {return pathname.getName().contains(fields.lot.substring(1)); });
  		// With no candidate the method returns null; with exactly one it is used without any
  		// further check.
  		if (candidates.length == 0) {
      	System.err.println("Could not find txt files for " + fields.lot + " in " + textDir.getAbsolutePath());
  		} else if (candidates.length == 1) {
      	System.err.println("Assuming use " + candidates[0].getName() + " for " + inputF.getName());
  			useTextF = candidates[0]; 
 		 	} else { // multiple text candidates
      	// The program name is cut at its first dot, so "PROG.v2" becomes "PROG".
      	String useProg = fields.program.indexOf(".")<0 ? fields.program : fields.program.substring(0, fields.program.indexOf("."));
  			List<File> progMatches = Arrays.stream(candidates).filter(file -> file.getName().contains(useProg)).collect(Collectors.toList());

      	System.err.println("Found " + progMatches.size() + " prog matches for use prog " + useProg);
  			// A single program match is used directly; zero or several matches go on to the
  			// temperature check.
  			if (progMatches.size() == 1) { 
  				useTextF = progMatches.get(0); }
  			else { // no single program match, so try to match the temperature in the txt name
  				File firstRoom = null;
  				for (File f : progMatches) {
  					// The temperature is taken as the third token from the end, so
  					// "X_LOT_PROG_85C_a_b.txt" gives "85C". Names with fewer than three
  					// underscore-separated parts match no temperature.
  					String[] parts = f.getName().split("\\_");
  					String tempInTxtName = parts.length < 3 ? null : parts[parts.length - 3];
  					// The first program match whose temperature token appears in the STDF file
  					// name wins.
  					if (tempInTxtName != null && inputF.getName().contains(tempInTxtName)) {
  						useTextF = f;
  						System.err.println("Match txt " + f.getName() + " based on temp " + tempInTxtName + " for " + inputF.getName());
  						break;
  					} else if  (firstRoom == null && f.getName().toUpperCase().contains("ROOM")) {
  								firstRoom = f;
  					}
  				}

  				// When no temperature matched, the first program match is used; with no program
  				// matches at all the result stays null.
  				if (useTextF == null && progMatches.size() > 1) { useTextF = progMatches.get(0); }
  				if (useTextF == null) System.err.println("Could not match txt file for " +inputF.getName() + " with prog " + useProg);
  			}
  		}
  		return useTextF; 
  	}  	
	}

	/**
	 * Holds fields from the MIR record, some of which InputTextFile later overwrites. tempClass
	 * and waferLot are never set here.
	 */
	private static class OldFileFields {
		String waferLot = null;
		String lot = null;
		String device = null;
		String tempClass = null;
		String tempNum = null;
		String testStep = null;
		/**
		 * Defaults to "FT1" and becomes "FT2" only when the job name contains "FT2".
		 */
		String insertion = "FT1";
		String program = null;
		String revision = null;
		String salesCode = null;
		String retestedBins = null;
		boolean isGZ = false;
		Date dt = null;

		public OldFileFields(File f, File txtDir) {
			StdfMirReader mirHolder = StdfMirReader.readFile(new DataFile(f));
			MIR mir = mirHolder.getMir();
			program = mir.getJob_nam();
			if (program.contains("FT2")) insertion = "FT2";
			// A null or empty MIR temperature leaves tempNum null, so the text file's TEMPERATURE
			// is its only other source.
			if (mir.getTst_temp() != null && !mir.getTst_temp().isEmpty()) tempNum = mir.getTst_temp();
			Pair<String, String> lotTs = makeLot(mir.getLot_id());
			if (lotTs != null) {
				lot = lotTs.first;
				if (lotTs.second != null) testStep = lotTs.second;
			}

			dt = mir.getStartDate();

			// isGZ makes the new name keep a ".gz" suffix.
			if (f.getName().endsWith(".gz")) isGZ = true;
		}

		/** makes up to 2 return values: lot and testStep */
		private Pair<String, String> makeLot(String str) {
			// Without an underscore the whole id is the lot and there is no test step. Otherwise
			// the lot is the first part, and the test step is the fourth part only when there are
			// exactly four parts: "L123_A_B_P2" gives ("L123", "P2"), while "L123_A" gives
			// ("L123", null).
			if (str.indexOf("_") == -1) return new Pair<String, String> (str, null);
			String[] parts = str.split("\\_");
			Pair<String, String> values = new Pair<String, String> (parts[0], null);
			if (parts.length == 4) values.second = parts[3];

			return values;
		}
	}
	
	private static class NewStdf {
		OldFileFields oldFields;
		File outputDir;
		/**
		 * These defaults are replaced in the constructor by the OldFileFields values, even when
		 * those are null.
		 */
		String program = "programfromsoap";
		String baseName;
		String testMode;
    String testType;
    String revision = "";
    String part = "";
    String retestedBins = "";
    String salesCode = "Salescode";

		public NewStdf(OldFileFields of, File outputDir) {
			oldFields = of;
			this.outputDir = outputDir;
			salesCode = of.salesCode;
			retestedBins = of.retestedBins;
			revision = of.revision;
			part = of.device;
			program = of.program;
		}

		/**
		 * Sets testMode, testType and baseName as a side effect. For lot "L123", mode "B11P", type
		 * "F" and program "PROG", the result is "<yyMMddHHmm of start date>_L123_B11P_F_PROG.STD",
		 * with ".gz" added when the input ended in ".gz".
		 */
		public String getName() {
			DateFormat df = new SimpleDateFormat("yyMMddHHmm");
			testMode = makeTestMode();
			testType = makeTestType();
			baseName = String.format("%s_%s_%s_%s_%s", df.format(oldFields.dt), oldFields.lot, testMode, testType, program);
			String name = baseName + ".STD";
			if (oldFields.isGZ) name = name + ".gz";
			return name;
		}

		public File getNewStdf() {
			return new File(outputDir, getName());
		}
		
		/**
		 * Stores the defaults "P" for a null testStep and "R" for a null tempClass back into
		 * oldFields; makeTestType and getTemp rely on this. A step starting with "Q" wins over
		 * everything else. For example, a null step with insertion "FT1" becomes "P", "R" and
		 * "FT1", which gives "B11P". An unmatched combination returns "UNKNOWNTESTMODE" followed
		 * by class, step and insertion.
		 */
		private String makeTestMode() {
			if (oldFields.testStep == null) oldFields.testStep = "P";
			if (oldFields.tempClass == null) oldFields.tempClass = "R";
			if (oldFields.testStep.startsWith("Q") ) return "Q11P";

			if (oldFields.tempClass.equals("R")) {
				if (oldFields.insertion.equals("FT1")) return "B11P";
				if (oldFields.insertion.equals("FT2")) return "BQ1P";
			} else if (oldFields.tempClass.equals("H")) {
				if (oldFields.insertion.equals("FT1")) return "BA1P";
				if (oldFields.insertion.equals("FT2")) return "BP1P";
			} else if (oldFields.tempClass.equals("C")) {
				if (oldFields.insertion.equals("FT1")) return "B91P";
				if (oldFields.insertion.equals("FT2")) return "B81P";
			}
			return "UNKNOWNTESTMODE" + oldFields.tempClass + oldFields.testStep + oldFields.insertion;
		}

		/**
		 * Must run after makeTestMode so that testStep is not null. "R2" gives "W", "P1" gives
		 * "N", "P2" or the default "P" gives "F", and anything else gives "UNKNOWNTESTTYPE".
		 */
		private String makeTestType() {
			String ts = oldFields.testStep;
			if (ts.startsWith("R")) return "W";
			if (ts.equals("P1") || ts.equals("Q1") ) return "N";
			if (ts.startsWith("P") || ts.startsWith("Q") ) return "F";
			return "UNKNOWNTESTTYPE";
		}

		/**
		 * The sign comes from tempClass: class "C" with tempNum "40" gives "-40", and any other
		 * class gives "+40".
		 */
		public String getTemp() {
			if (oldFields.tempClass.equals("C")) return "-" + oldFields.tempNum;
			return "+" + oldFields.tempNum;
		}

	}

	private static class InfTxtFile {
		NewStdf values;
		
		public InfTxtFile(NewStdf ns) {
			values = ns;
		}

		/** Writes the info file "I_" + base name into the output dir, one "LABEL: value" line per field. */
		public File generate() {
			// The name has no extension and reuses baseName, so getName must already have run.
			String name = "I_" + values.baseName;
			File f = new File(values.outputDir, name);
			OldFileFields of = values.oldFields;

			if (f.exists()) f.delete();

			try (BufferedWriter writer = new BufferedWriter(new FileWriter(f));) {
				addField(writer, "LOTID", of.lot);
				addField(writer, "TESTMODE", values.testMode);
				addField(writer, "TESTTYPE", values.testType);
				addField(writer, "TEMPERATURE", values.getTemp());
				addField(writer, "PROGRAM", values.program);
				addField(writer, "REVISION", values.revision);
				addField(writer, "PRODUCT_PART", values.part);
				addField(writer, "RETESTEDBINS", values.retestedBins);
				addField(writer, "SALESCODE", values.salesCode);
				addField(writer, "GDR", "Infofile_ENV,TestLocation, ACME_MY_S-Site");
				addField(writer, "GDR", "Infofile_ENV,SourceLot1," + of.waferLot);
			} catch (IOException io) {
				io.printStackTrace();
			}
			return f;
		}

		/**
		 * Writes "LABEL: value" and a line break. A null value leaves the value empty and is
		 * reported on stderr instead of throwing.
		 */
		private void addField(BufferedWriter writer, String label, String value) throws IOException {
			writer.write(label);
			writer.write(": ");
			
			if (value == null) {
				System.err.println(label + " is null");
			} else {
				writer.write(value);
			}
			writer.newLine();
		}
	}
}
