package spry.filemanager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.DataFile;
import spry.model.RecordBasedDataStore;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.test.TestFilter;
import spry.ui.pro.XlsOutput;
import spry.util.FileUtils;

/**
 * Makes the reports kept for each scanned file. The preference "subLotReports" names them (the
 * classes of table models, comma separated; none by default); each file's reports are the sheets of
 * REPORTDIR/LOT/FILE.xlsx, REPORTDIR being the preference "reportDir" (default qc/reports).
 */
public class ReportRunner
{
    private static final Logger logger = Logger.getLogger("spry.filemanager");
    private static ReportRunner instance = null;

    /** Keeps no test, for reading a file's parts and bins only. */
    public final TestFilter keepNoTestsFilter = (testNum, testName) -> false;

    private final Preferences prefs = Preferences.userNodeForPackage(ReportRunner.class);

    public static synchronized ReportRunner getReportRunner()
    {
        if (instance == null)
            instance = new ReportRunner();
        return instance;
    }

    public List<String> getSubLotLevelReports()
    {
        List<String> reports = new ArrayList<String>();
        for (String name : prefs.get("subLotReports", "").split(","))
        {
            if (!name.trim().isEmpty())
                reports.add(name.trim());
        }
        return reports;
    }

    /** The lot id made fit for a folder name, or the file's name when there is no lot id. */
    public String cleanLot(DataFile f, String lotid)
    {
        String lot = (lotid == null || lotid.trim().isEmpty()) ? FileUtils.getNameWithoutZipSuffix(f.getSourceFile()) : lotid.trim();
        return lot.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Writes the file's reports, unless they are newer than the file (modified, in ms). */
    public void makeSubLotReports(String lot, DataFile f, long modified, RecordBasedDataStore ds)
    {
        File dir = new File(prefs.get("reportDir", new File(FileUtils.getAppDir(), "reports").getPath()), lot);
        File out = new File(dir, FileUtils.getNameWithoutZipSuffix(f.getSourceFile()) + ".xlsx");
        if (out.exists() && out.lastModified() >= modified)
            return;
        try
        {
            XlsOutput xls = new XlsOutput();
            for (String report : getSubLotLevelReports())
            {
                AbstractDataStoreBasedTableModel<?> model = (AbstractDataStoreBasedTableModel<?>) Class.forName(report).getConstructor().newInstance();
                model.setDataStore(ds);
                xls.outputData(model, report.substring(report.lastIndexOf('.') + 1));
            }
            dir.mkdirs();
            xls.setOutputStream(new BufferedOutputStream(new FileOutputStream(out)));
            xls.finish(out);
        } catch (Exception e)
        {
            logger.warning("Reports for " + f + ": " + e);
        }
    }
}
