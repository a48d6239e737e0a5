/*
 * Runs as a separate process that turns data files into JSON summaries for StdfScanClient to load.
 * main temporarily turns off the "Always Recreate STDF Summary Records" option, checks the
 * license, strips a leading "-allstats" flag, and scans each remaining path through scanFiles.
 * scanFile uses a lightweight summarizer pass when ReportRunner has no sub-lot reports, and a full
 * data store load that can also produce those reports when it has some. Both paths write the JSON
 * to the file named by makeOutputFile, which must match the client's naming. The process closes
 * the database connection and exits 0 on overall success or 1 otherwise.
 */
package spry.filemanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.model.BasicSummaryList;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.test.TestFilter;
import spry.output.DatabaseConnectionManager;
import spry.output.JsonExport;
import spry.stdf.StdfSummarizer;
import spry.stdf.converter.FormatConverters;
import spry.ui.pro.chart.TestSelectionManager;
import spry.util.NewOptionsManager;

/**
 * Reads files via calls to read and exports a json summary
 *
 *
 */
class StdfScan
{

    static Logger logger = Logger.getLogger("spry.filemanager");

    boolean finishedReading = false;

    public StdfScan()
    {
        init();
    }

    /**
     * Makes sure the converter singleton exists before any file is read.
     */
    private void init()
    {
        FormatConverters.getInstance();
    }

    /**
     * StdfSummarizer gets the output file and the all-stats flag, and readOneFile feeds the file
     * through it. On a false result the partial output is deleted, so the client finds no JSON for
     * that file.
     */
    private boolean readLightweight(DataFile f, boolean includeTests, boolean calcAllStats)
    {
        // the summarizer writes the json summary directly

        File outputFile = makeOutputFile(f);
        StdfSummarizer summarizer = new StdfSummarizer(outputFile, calcAllStats);

        boolean read = DataFileIterator.readOneFile(f, summarizer);
        // the reader finishes its users even when the file is not STDF: no summary for it then
        if (!read)
            outputFile.delete();
        return read;
    }


    /**
     * @return true on success
     */
    private boolean readAsDs(DataFile f, TestFilter testFilter, boolean includeTests, Collection reports)
    {
        ReportRunner rr = ReportRunner.getReportRunner();
        // This is a static setting, so it stays off for everything else this process reads
        // afterward.
        BasicSummaryList.setUseSummaryStatsGenerator(false);

        RecordBasedDataStore ds = null;
        try
        {
            ds = DataStoreFactory.getInstance().loadDataFile(f, null, testFilter, false, false);

        } catch (IOException io)
        {
            logger.warning(io.toString());
        }

        if (ds == null)
        {
            logger.fine("Null datastore");
            return false;
        }
        logger.fine("After loadDataFile in readAsDs for " + f.getSourceFile().getAbsolutePath());

        List<LotInsertion> insertions = new ArrayList<LotInsertion>();
        String lotid = null;
        // lotid ends as the id of the last insertion that has a lot; for insertions with lots A,
        // none and B, it is B.
        for (LotInsertion li : ds.getLotInsertions())
        {
            double testTime = li.getAvgTestTime();
            insertions.add(li);
            if (li.getLot() != null)
                lotid = li.getLot().getLotid();
        }

        File jsonOutput = makeOutputFile(f);

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(jsonOutput)))
        {
            JsonExport.exportLi(ds.getLotInsertions(), bw);
        } catch (IOException io)
        {
            logger.warning(io.toString());
        }

        // Sub-lot reports are built only when tests are included, at least one insertion was found
        // and reports exist; lotid may still be null here.
        if (includeTests && (insertions.size() > 0) && (reports.size() > 0))
        {
            rr.makeSubLotReports(rr.cleanLot(f, lotid), f, f.getSourceFile().lastModified(), ds);
        }

        if (ds != null)
        {
            // Clears the store and drops it from the chart selection cache, so memory is freed
            // between files in one process.
            ds.clear();
            // clear our cache so memory is freed
            TestSelectionManager.getInstance().clearDataStore(ds);
            return true;
        }
        return false;

    }

    /**
     * @return true on success
     */
    private boolean scanFile(DataFile f, boolean force, boolean includeTests, boolean calcAllStats)
    {

        ReportRunner rr = ReportRunner.getReportRunner();
        List<String> reports = rr.getSubLotLevelReports();

        if ((reports == null) || reports.isEmpty())
        {
            // no sub-lot reports, only the summary is needed
            return readLightweight(f, includeTests, calcAllStats);
        } else
        {
            // read it in and save sublot report
            return readAsDs(f, includeTests ? null : rr.keepNoTestsFilter, includeTests, reports);

        }

    }

    /**
     * A non-command line way to do scanning w/ this code
     *
     */
    static boolean scanFiles(String[] args, boolean isRemote, boolean allStats)
    {
        StdfScan scanner = new StdfScan();
        boolean success = true;
        // read in each file from disk, writing json as we go
        for (int i = 0; i < args.length; i++)
        {
            File file = new File(args[i]);
            success &= scanner.scanFile(new DataFile(file), false, true, allStats);
        }
        return success;
    }

    public static void main(String[] args)
    {
        // main entry point when remoted
        // args are the files to read

        // exit code reports success
        boolean success = true;

        try
        {
            NewOptionsManager om = NewOptionsManager.getInstance();
            // The option is switched off for the scan and switched back on after scanFiles returns
            // normally.
            boolean recreateWasTrue = om.optionIsTrue("Always Recreate STDF Summary Records");

            if (recreateWasTrue)
            {
                om.setOption("Always Recreate STDF Summary Records", Boolean.FALSE);
                System.out.println("Disabled option");
            }

            // System.exit does not return, so on a failed check the finally block's close and exit
            // are not reached and the status is 2.
            if (!StdfFileManager.verifyLicense())
                System.exit(2);

            boolean allStats = false;

            if (args.length > 0)
            {
                if (args[0].equals("-allstats"))
                {
                    allStats = true;
                    // Only the first argument is checked for the flag, and it is removed so the
                    // remaining arguments are all file paths.
                    args = Arrays.copyOfRange(args, 1, args.length);
                }
            }

            success = scanFiles(args, true, allStats);

            if (recreateWasTrue)
            {
                om.setOption("Always Recreate STDF Summary Records", Boolean.TRUE);
            }

        } catch (Throwable t)
        {
            t.printStackTrace();
            success = false;
        } finally
        {
            // Runs after success or any throwable, so the exit status is 0 only when every file
            // scanned.
            DatabaseConnectionManager.getInstance().close();
            System.exit(success ? 0 : 1);
        }
    }

    /**
     * The directory is read from ReportRunner's preference node on every call and created if it is
     * missing. The hex hash of the absolute path keeps same-named files from different directories
     * apart.
     */
    private static File makeOutputFile(DataFile f)
    {
        Preferences prefs = Preferences.userNodeForPackage(ReportRunner.class);
        // Defaults to user.home/qc/json. For example, a source file /data/lot1.stdf maps to
        // <jsonDir>/lot1.stdf.<hash of /data/lot1.stdf>.json.
        File jsonDir = new File(prefs.get("jsonDir", System.getProperty("user.home") + File.separator + "qc" + File.separator + "json"));
        if (!jsonDir.exists())
            jsonDir.mkdirs();
        return new File(jsonDir, f.getSourceFile().getName() + "." + Integer.toHexString(f.getSourceFile().getAbsolutePath().hashCode()) + ".json");
    }

}
