package spry.ext.carsem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.stdf.converter.ConverterSupport;
import spry.stdf.converter.StdfMonitor;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
  Monitors an input directory, processes each stdf file and moves it to the good or bad directory
  based on the outcome, writing a log file for each.
*/
public class TadsApplication implements Runnable {
	File stageDir;
	File monitorDir;
	File goodDir;
	File badDir;
	File logDir;

	/** args: dir to monitor, good dir, invalid dir, log dir, then either a config file or "-database" followed by the database string */
	public static void main(String[] args) {
		String dbStr = null;
		// With fewer than five arguments the program exits with status 0.
		if (args.length < 5) {
			System.out.println("Usage: spry.ext.carsem.TadsApplication <dir to monitor> <good dir> <invalid dir> <log dir> <config file>");
			System.exit(0);
		}

		if (!ConverterSupport.isLicensed()) {
			System.err.println("You do not have a valid license so TadsApplication will not run.");
			System.exit(3);
		}

		// "-database" is recognized only when there are exactly six arguments. Otherwise args[4]
		// is taken as a config file path.
		if (args.length == 6 && args[4].equals("-database")) dbStr = args[5];

		TadsApplication app = null;
		if (dbStr != null) app = new TadsApplication(FileUtils.createDirIfNotPresent(args[0]),
									FileUtils.createDirIfNotPresent(args[1]), 
									FileUtils.createDirIfNotPresent(args[2]),
									FileUtils.createDirIfNotPresent(args[3]), dbStr);
		else app = new TadsApplication(FileUtils.createDirIfNotPresent(args[0]),
									FileUtils.createDirIfNotPresent(args[1]), 
									FileUtils.createDirIfNotPresent(args[2]),
									FileUtils.createDirIfNotPresent(args[3]), 
									new File(args[4]));
		app.run();
	}

	File configFile = null;
	String dbStr = null; // database connection info
	DateFormat df = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");


	public TadsApplication(File stageDir, File goodDir, File badDir, File logDir, String dbStr) {
		init(stageDir, goodDir, badDir, logDir);
		this.dbStr = dbStr;
	}
	
	public TadsApplication(File stageDir, File goodDir, File badDir, File logDir, File configFile) {
		this.configFile = configFile;
		init(stageDir, goodDir, badDir, logDir);
	}

	private void init(File stageDir, File goodDir, File badDir, File logDir) {
		this.stageDir = stageDir;
		monitorDir = stageDir;
		this.goodDir = goodDir;
		this.badDir = badDir;
		this.logDir = logDir;
		
		// Count the original results of retested parts and do not supersede duplicate parts.
		NewOptionsManager.getInstance().setTransientOption("Include Original Results of Retested Parts in Counts");
		NewOptionsManager.getInstance().unsetTransientOption("Force Superseding of Duplicate Partids");
		NewOptionsManager.getInstance().unsetTransientOption("Force Superseding of Duplicate X/Y Parts");
	}

	@Override
	public void run() {
		StdfMonitor monitor = new StdfMonitor(stageDir.toPath(), null, this::readFile, null);
		monitor.run();
		// The options set in init are restored only after monitor.run returns.
		NewOptionsManager.getInstance().restoreTransientOptions();
	}

	/**
	 * Each entry from the iterator gets a new processor. failed is set when any entry fails, and
	 * the file moves once its last entry is processed.
	 */
	private void readFile(Path p) {
		Date start = new Date();
		boolean failed = false;

		System.out.println("Check " + p.toFile().getAbsolutePath() + " " + df.format(start));
		try (DataFileIterator iter = new DataFileIterator(new DataFile(p.toFile()))){
			while (iter.hasNext()) {
				Pair<DataFile, InputStream> nextDF = iter.next();
				try {
					TadsStdfProcessor processor = new TadsStdfProcessor(configFile, dbStr);
					processor.processFile(nextDF.first, nextDF.second);
					FileOutcome outcome = processor.getFileOutcome();
					failed |= outcome == FileOutcome.Failed;
					File destDir = !failed ? goodDir : badDir;
					// The log name is "<source file name>_<outcome label>.xlsx", and the same name
					// is recorded in the database entry.
					String outputName = nextDF.first.getSourceFile().getName() +"_" +  outcome.getFileLabel() + ".xlsx";
					File logFile = new File(logDir, outputName);
					processor.writeFailureLotFile(logFile);
					processor.writeDbEntry(outputName);
					// REPLACE_EXISTING overwrites a file of the same name already in the
					// destination.
					if (!iter.hasNext()) {
						iter.close();
						Files.move(p, (new File(destDir, p.toFile().getName())).toPath(), StandardCopyOption.REPLACE_EXISTING);
					}

				} catch (Throwable t) {
					System.err.println("Error reading " + p.toFile().getName() + ": " + t);
					t.printStackTrace();
				} finally {
					try {
						// The entry stream is closed even when processing failed.
						nextDF.second.close();
					} catch (IOException io) {
						// okay to not do anything
					}
				}
			}
		} 
		Date finish = new Date();
		System.out.println("Finish " + df.format(finish) + " failed: " + failed);
	}
}
