/*
 * Starts the desktop application and holds its shared services. main checks the stored license
 * against a fixed key set and blacklist, then builds the single StdfFileManager. The constructor
 * registers three options, creates the SQL DAO manager, hands a DataStoreList to the background
 * processor and starts it. Unless "-headless" is passed, main then opens the UI. The instance also
 * supplies the About text, version, build date, stats models and a batch-processing preference
 * that starts or stops the background processor.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import spry.input.DataFile;
import spry.model.util.license.LicenseChecker;
import spry.output.DatabaseConnectionManager;
import spry.qlc.dao.DaoSingletonManager;
import spry.qlc.dao.SqlDaoManager;
import spry.server.ListenServer;
import spry.ui.pro.StatSummaryTableModel;
import spry.ui.util.VersionFile;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;

/**
 *
 * Class that handles creation of the UI and calls in to parsing jobs
 */
public class StdfFileManager
{

    /**
     * Name used to look up the stored serial number, both in getAboutString and in verifyLicense.
     */
    public static final String appNameForLicense = "QuickLoadCentral";

    /**
     * The name of the product, WITHOUT the spaces
     */
    public static final String app = "QuickLoad-Central";

    /**
     * Port handed to ListenServer when enableFileListener starts it.
     */
    private static final int SERVER_PORT = 26094;
    public static final int debug = 0;
    public static final String ONLY_SHOW_FILTERED = "Only Show Files When Filter is Set";
    /**
     * Option label the constructor registers with a default of false.
     */
    public static final String YIELD_TOOL_MODE = "Save All Data in DB (Postgres Only)";

    public static final String REPORT_LOGGING = "Extra Logging of Report Generation";

    /**
     * Filled by the static block below and passed, with blackList and apiKey, to every serial
     * check.
     */
    private static Set<Long> keys = new TreeSet<Long>();
    private static StdfFileManager instance = null;
    /**
     * Created in the constructor and shared with the background processor; enableFileListener adds
     * the incoming directory to it.
     */
    DataStoreList storeList;
    Logger logger = Logger.getLogger("spry.filemanager");
    /**
     * Instance field initializers run before the constructor body, so sbp and reportRunner are set
     * before the constructor uses sbp.
     */
    StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();
    ReportRunner reportRunner = ReportRunner.getReportRunner();

    /**
     * Set in the static block; main passes it to the license error dialog so a newly entered
     * serial can be checked with the same rules.
     */
    private static Function<BigInteger, Boolean> validationCall;
    /**
     * Stays null until initializeDaos runs.
     */
    private DaoSingletonManager daoManager = null;


    /**
     * Fourth argument to every VerifyValidSerialNumber call.
     */
    private static final long apiKey = 427817604796220L;

    /**
     * The order of steps matters: the DAO manager must exist before DataStoreList receives it, and
     * the processor gets the store list before it runs in the background.
     */
    private StdfFileManager()
    {
        // Registers options with their default values (true here, false for the next two).
        NewOptionsManager.getInstance().createOption("Remove Deleted Files From Dashboard", Boolean.TRUE, null);

        NewOptionsManager.getInstance().createOption(YIELD_TOOL_MODE, Boolean.FALSE, null);

        NewOptionsManager.getInstance().createOption(REPORT_LOGGING, Boolean.FALSE, null);

        // Must run before the next line, or DataStoreList would be built with a null DAO manager.
        initializeDaos();

        storeList = new DataStoreList(daoManager);

        sbp.init(storeList);
        sbp.runInBackground();

        storeList.logCounts();
    }

    /**
     * If a plain file already has the name server_incoming in the app directory, it is deleted so
     * that a directory can be made there. The listen server then watches that directory on
     * SERVER_PORT, and the directory is added to storeList as a store.
     */
    void enableFileListener()
    {
        File incomingDir = new File(FileUtils.getAppDir(), "server_incoming");
        if (incomingDir.exists() && !incomingDir.isDirectory())
            incomingDir.delete();
        if (!incomingDir.exists())
            incomingDir.mkdir();

        ListenServer.getInstance().run(incomingDir, SERVER_PORT);
        storeList.addStores(ImmutableList.of(incomingDir));
    }

    /**
     * Only stops the server; the incoming directory stays registered in storeList.
     */
    void disableFileListener()
    {
        ListenServer.getInstance().stop();
    }

    /**
     * Public and callable again; each call replaces daoManager with a new SqlDaoManager.
     */
    public void initializeDaos()
    {
        daoManager = new SqlDaoManager();
    }

    /**
     * Builds the multi-line About text: version, build date, database location, Java and OS
     * properties, license serial and third-party notices.
     */
    public String getAboutString()
    {
        String vmVersion = System.getProperty("java.vm.version");
        String javaVersion = System.getProperty("java.version");
        String javaHome = System.getProperty("java.home");
        BigInteger num = LicenseChecker.findSerialNumber(appNameForLicense);

        final String lineSep = System.getProperty("line.separator");

        StringBuilder sb = new StringBuilder();
        sb.append(app);
        sb.append(" version ");
        sb.append(getVersion());
        sb.append(lineSep);
        sb.append("Copyright Northwind Labs, 2012-2023");
        sb.append(lineSep);
        sb.append("Built ");
        sb.append(makeBuildDate());
        sb.append(lineSep);
        sb.append("Current database ");
        sb.append(DatabaseConnectionManager.getInstance().getLocationValue());
        sb.append(lineSep);

        sb.append("Java VM version ").append(vmVersion).append(lineSep);
        sb.append("Java version: ").append(javaVersion).append(lineSep);
        sb.append("Java Home ").append(javaHome).append(lineSep);

        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");

        sb.append("OS: ").append(osName).append(" Version ").append(osVersion).append(lineSep);
        sb.append(lineSep);
        sb.append("License ");
        // A serial that findSerialNumber cannot find is shown as "Unknown".
        sb.append(num == null ? "Unknown" : num.toString());
        sb.append(lineSep);
        final Date expiration = LicenseChecker.getExpiration(num);
        // The expiry sentence appears only for a non-null date, but the following line separator
        // is always appended, so a blank line is left when there is no expiry.
        if (expiration != null) {
            DateFormat dateParser = new SimpleDateFormat("MM/dd/yyyy");
            sb.append("Temporary license will expire on ").append(dateParser.format(expiration)).append(".");
        }
        sb.append(lineSep);
        sb.append("Includes components developed by the Apache Commons project");
        sb.append(lineSep);
        // The notice lines from here on end in "\n" rather than the platform separator used above.
        sb.append("Includes components developed by JIDE Software, Yuvi Masonry, Google, JFree.org, Qoppa Software and the Apache Commons project\n");
        sb.append("See https://github.com/ymasory/OrangeExtensions/blob/master/LICENSE for Yuvi Masonry copyright information\n");
        sb.append("See http://www.apache.org/licenses/ for Apache Commons license and copyright information\n");
        sb.append("PDF Technology by Qoppa Software, LLC www.qoppa.com\n");
        sb.append("See http://commons.apache.org/ for information about the Apache Commons project\n");
        sb.append("The Google Guava libary is used under the Apache license. \n");
        sb.append("See https://code.google.com/p/guava-libraries/source/checkout for source information\n");
        sb.append("See http://www.jfree.org/index.html for information about the JFreeChart and JCommon libraries \n\tpublished by JFree.org under the LGPL.  LGPL information is available at http://www.gnu.org/licenses/lgpl.html\n");
        sb.append("Custom modifications to JFreeChart are published at https://git.example/jfreechart-mods\n");
        return sb.toString();
    }

    /**
     * Loads a summary model for the files. When it lacks detailed stats, updateAllStats(null)
     * computes them before the model is returned. An IOException is logged and null is returned,
     * so callers must allow for null.
     */
    public StatSummaryTableModel getStatsModel(Collection<DataFile> files)
    {
        try
        {
            StatSummaryTableModel model = StatSummaryTableModel.loadForFiles(files, false, true);
            if (!model.hasDetailedStats())
            {
                model.updateAllStats(null);
            }
            return model;
        } catch (IOException io)
        {
            logger.warning(io.toString());
        }
        return null;
    }

    /**
     * Reads from the user preference node for this package; the value defaults to true if it was
     * never stored.
     */
    public boolean getBatchProcessingEnabled()
    {
        Preferences prefs = Preferences.userNodeForPackage(StdfFileManager.class);
        return prefs.getBoolean("BatchProcessingEnabled", true);
    }

    /**
     * When reportRunner is non-null, the processor is started or stopped to match before the new
     * value is written to preferences.
     */
    public void setBatchProcessingEnabled(boolean newValue)
    {
        Preferences prefs = Preferences.userNodeForPackage(StdfFileManager.class);

        if (reportRunner != null)
        {
            if (newValue)
                sbp.start();
            else
                sbp.stop();
        }
        prefs.putBoolean("BatchProcessingEnabled", newValue);
    }


    /**
     * Lazy singleton: creation happens under the class lock, so concurrent first callers build
     * only one instance. The first call also starts background processing through the constructor.
     */
    static StdfFileManager getInstance()
    {
        synchronized (StdfFileManager.class)
        {
            if (instance == null)
            {
                instance = new StdfFileManager();
            }
        }
        return instance;
    }

    /**
     * Falls back to the built-in version string when the resource is missing, empty or reads
     * "Unknown".
     */
    public String getVersion()
    {
        String version = VersionFile.getVersionFromLoader(getClass().getClassLoader(), "/spry/filemanager/QuickLoad-Central.version");
        if ((version == null) || (version.isEmpty()) || (version.equals("Unknown")))
            version = "1.4.80";
        return version;
    }

    /**
     * Uses the last-modified time of qlcentral.jar, resolved against the working directory,
     * formatted as dd-MMM-yyyy HH:mm:ss. When no such jar exists, the result is "Unknown".
     */
    public String makeBuildDate()
    {
        String buildDate = null;
        File jar = new File("qlcentral.jar");
        if (jar.exists())
        {
            Date bd = new Date(jar.lastModified());
            DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
            buildDate = df.format(bd);
        }
        if (buildDate == null)
        {
            return "Unknown";
        }
        return buildDate;
    }

    public DaoSingletonManager getDaoManager()
    {
        return daoManager;
    }

    /**
     * Replaces the manager that StdfScanClient.readJsonFile uses through
     * getInstance().getDaoManager().
     */
    public void setDaoManager(DaoSingletonManager value)
    {
        daoManager = value;
    }


    /**
     * Must stay declared above the static block, because static initializers run in text order and
     * the block adds to this set.
     */
    static Set<BigInteger> blackList = new TreeSet<BigInteger>();

    /**
     * Fills the accepted keys and the rejected serials, then builds validationCall, which checks
     * any given serial with the same sets and apiKey that verifyLicense uses.
     */
    static
    {
        /*
         * keys allowed for :
         * Appname - QuickLoadCentral
         */
        keys.add(553834991L);
        keys.add(666808669L);
        keys.add(481383144589683L);
        keys.add(666522871809211L);

        // serial numbers that are no longer accepted
        blackList.add(BigInteger.valueOf(106719167200699L));
        blackList.add(BigInteger.valueOf(241842571684979L));
        blackList.add(BigInteger.valueOf(493069323457462L));
        blackList.add(BigInteger.valueOf(287464175233613L));
        blackList.add(BigInteger.valueOf(176111773448126L));
        blackList.add(BigInteger.valueOf(116742323917899L));
        blackList.add(BigInteger.valueOf(280670835234007L));
        blackList.add(BigInteger.valueOf(216526220411378L));
        blackList.add(BigInteger.valueOf(121236141034873L));
        blackList.add(BigInteger.valueOf(209662543367915L));
        blackList.add(BigInteger.valueOf(461216611620079L));
        blackList.add(BigInteger.valueOf(204143023847609L));
        blackList.add(BigInteger.valueOf(102154310254959L));
        blackList.add(BigInteger.valueOf(282443661040198L));

        // create lambda for error dialog to use
        validationCall = (BigInteger licenseNum) -> {
            return LicenseChecker.VerifyValidSerialNumber(licenseNum, keys, blackList, apiKey);
        };

    }


    /**
     * Returns the same function that main hands to the license dialog.
     */
    protected static Function<BigInteger, Boolean> getValidation()
    {
        return validationCall;
    }


    /**
     * Checks the serial stored for appNameForLicense. StdfScan.main also calls this and exits with
     * status 2 when it is false.
     */
    protected static boolean verifyLicense()
    {

        return LicenseChecker.VerifyValidSerialNumber(
                LicenseChecker.findSerialNumber(appNameForLicense),
                keys,
                blackList,
                apiKey);

    }

    public static void main(String[] args)
    {

        try
        {
            if (verifyLicense())
            {
                getInstance();
            } else
            {
                // When the dialog returns true, the instance is built. In both cases main returns
                // here, before the headless check and UI creation.
                boolean setLicense = QuickLoadCentralUI.showLicenseErrorDialog(validationCall);
                if (setLicense)
                    getInstance();
                return;
            }

            // "-headless" in any position skips the UI, and other arguments are ignored. The
            // instance is already built, so background processing runs with no window.
            boolean headless = false;
            if (args.length > 0)
            {
                for (int i = 0; i < args.length; i++)
                {
                    if (args[i].equals("-headless"))
                    {
                        headless = true;
                    }
                }
            }
            if (!headless)
            {
                QuickLoadCentralUI.create();
            }
        } catch (Throwable e)
        {
            // Any startup failure is printed to stderr, then reported in two dialogs: a short
            // message and then the full stack trace.
            e.printStackTrace();
            final StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            try
            {
                // A failure from the dialogs themselves, for example when there is no display, is
                // caught below, so main still returns normally.
                JOptionPane.showMessageDialog(null, "Error starting up: " + e.toString() + ", please report this to technical support");
                JOptionPane.showMessageDialog(null, "More details for tech support: " + sw.toString());
            } catch (Throwable e1)
            {
                // if it's the headless exception or something, swallow it
            }
        }
    }

}
