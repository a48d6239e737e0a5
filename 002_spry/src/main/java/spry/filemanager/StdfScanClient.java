/*
 * Runs the StdfScan process on a list of files and loads the JSON summaries it writes into the
 * database. readInSubProcess passes absolute paths as arguments and holds the current connection's
 * lock while the process runs and its results are read. It then finds each file's JSON with
 * makeOutputFile, which uses the same naming as StdfScan, and hands it to readJsonFile.
 * readJsonFile parses an array of lot insertions with custom Gson adapters, fills in missing lot
 * ids, and saves each insertion, its program and its stat summaries before deleting the JSON file.
 */
package spry.filemanager;

import com.google.common.collect.Lists;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.BasicSummary;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.bin.BinSummaryList;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.model.util.BinSummaryListGsonAdapter;
import spry.model.util.DefaultPartResultHolderTypeAdapter;
import spry.model.util.PartInsertionTypeAdapter;
import spry.output.DatabaseConnectionManager;
import spry.ui.pro.StatSummaryTableModel;
import spry.util.RemoteProcessRunner;

/**
 * Client side code that calls out to the scanning sub-process
 *
 *
 */
public class StdfScanClient
{

    private static Logger log = Logger.getLogger("spry.filemanager");
    static Preferences prefs = Preferences.userNodeForPackage(ReportRunner.class);

    /**
     * Read once when the class loads, so a later change to the jsonDir preference is not seen here
     * until restart. The scanning process reads the preference afresh each time it starts.
     */
    static File jsonDir = new File(prefs.get("jsonDir", System.getProperty("user.home") + File.separator + "qc" + File.separator + "json"));

    public StdfScanClient()
    {
    }

    /**
     * Read in the json summary.  Called by the client side.
     *
     */
    public static void readJsonFile(File jsonFile, File sourceFile)
    {
        try
        {
            // nothing to read if the sub-process wrote no output
            if (!jsonFile.exists())
                return;

            // Model types with custom adapters are registered here, and File values are rebuilt
            // from their path string.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(BinSummaryList.class, new BinSummaryListGsonAdapter())
                    .registerTypeAdapter(DefaultPartResultHolder.class, new DefaultPartResultHolderTypeAdapter())
                    .registerTypeAdapter(PartInsertion.class, new PartInsertionTypeAdapter())
                    .registerTypeHierarchyAdapter(File.class, (JsonDeserializer<File>) (json, type, context) -> new File(json.getAsString()))
                    .serializeSpecialFloatingPointValues()
                    .create();

            BufferedReader br = new BufferedReader(new FileReader(jsonFile));

            try
            {
                ActualLotInsertion[] insertions = gson.fromJson(br, ActualLotInsertion[].class);
                // The reader is closed and nulled right after parsing, so the file is released
                // before database work and the finally block does not close it twice.
                br.close();
                br = null;

                String lotId = null;
                for (LotInsertion li : insertions)
                {
                    log.info("Read json for " + li.getSourceFile().getName() + " " + li.getSourceFile().getStdfFile());
                    // A missing lot or lot id becomes "null", so each saved insertion carries a
                    // lot id string.
                    if (li.getLot() == null)
                    {
                        li.setLot(new Lot("null"));
                    } else if (li.getLot().getLotid() == null)
                    {
                        li.getLot().setLotid("null");
                    }

                    LotInsertionTableModel.saveLotInsertion(li);

                    // Only logs; the program is saved whether or not it already has an id.
                    if (li.getProgram().getId() != null)
                    {
                        log.info("Already know about program ");
                    }
                    // getInstance builds StdfFileManager if it does not exist yet, which also
                    // starts its background processing.
                    StdfFileManager.getInstance().getDaoManager().getProgramDao().save(li.getProgram());

                    StatSummaryTableModel stm = new StatSummaryTableModel(true);
                    Collection<BasicSummary<TesterHeadSite>> summaries = li.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values();
                    // The combined summaries are tagged with the source file's absolute path
                    // before they are written to the database.
                    stm.setSummaries(summaries, sourceFile.getAbsolutePath());
                    stm.saveToDb();

                    if (li.getLot() == null)
                    {
                        log.warning("Lotid is null for " + sourceFile.getName());
                    } else
                    {
                        lotId = li.getLot().getLotid();
                    }
                }

                // clean up file if success
                jsonFile.delete();
            } catch (java.lang.StackOverflowError soe)
            {
                // deeply nested json can overflow the stack
                soe.printStackTrace();
            } catch (JsonSyntaxException jse)
            {
                log.warning("Json exception reading " + jsonFile.getAbsolutePath());
                log.warning(jse.toString());
                throw jse;
            } catch (java.lang.IllegalStateException ise)
            {
                log.warning("IllegalStateException exception reading " + jsonFile.getAbsolutePath());
                throw ise;
            } finally
            {
                if (br != null)
                    br.close();
            }
        } catch (java.io.IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * A client side routine to read in files and create summaries via a sub-process.
     *
     * @returns true on success
     */
    public static boolean readInSubProcess(List<File> files)
    {
        if (files == null)
            return false;

        List<String> args = Lists.newArrayList();
        List<DataFile> dataFiles = new ArrayList<DataFile>();
        for (File file : files)
        {
            args.add(file.getAbsolutePath());
            dataFiles.add(new DataFile(file));
        }

        boolean remoteSuccess = false;

        // this is in DB i/o
        // we don't want multiple threads doing this, so only let one go at a time
        synchronized (DatabaseConnectionManager.getInstance().getCurrentConnection())
        {
            try
            {

                // The scanning class is named as a string. No "-allstats" flag is passed, so the
                // process uses its default.
                remoteSuccess = RemoteProcessRunner.runRemoteProcess("spry.filemanager.StdfScan", args, log);
                if (remoteSuccess)
                {
                    for (DataFile df : dataFiles)
                    {
                        File jsonFile = makeOutputFile(df);
                        if (jsonFile.exists())
                        {
                            try
                            {
                                readJsonFile(jsonFile, df.getSourceFile());
                            } catch (RuntimeException re)
                            {
                                // a json file that can't be read fails the call, and the others are still read
                                re.printStackTrace();
                                remoteSuccess = false;
                            }
                        } else
                        {
                            System.err.format("Expected file %s does not exist\n", jsonFile.getAbsolutePath());
                        }
                    }
                }
            } catch (java.lang.InterruptedException e)
            {
                // interrupted, give up quietly
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        // Reports the sub-process result, and false when a json file could not be read; the errors
        // are printed.
        return remoteSuccess;
    }

    /**
     * Creates the directory if it is missing.
     */
    private static File makeOutputFile(DataFile f)
    {
        if (!jsonDir.exists())
            jsonDir.mkdirs();
        // Must produce the same path as StdfScan.makeOutputFile, so both derive the name from the
        // source file name, the hash of its path and ".json" in the same jsonDir.
        return new File(jsonDir, f.getSourceFile().getName() + "." + Integer.toHexString(f.getSourceFile().getAbsolutePath().hashCode()) + ".json");
    }

    private static class LoggingStrategy implements ExclusionStrategy
    {

        @Override
        public boolean shouldSkipClass(Class<?> arg0)
        {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f)
        {
            return false;
        }
    }

}
