package spry.filemanager;

import java.io.File;
import java.util.Collections;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Scans, in a background thread, the files that come into the stores: each new file is read in a
 * sub-process (StdfScanClient.readInSubProcess) and its summary saved to the database. A file that
 * can't be read is reported and marked so, and the next one is taken. Batch processing can be
 * stopped and started again; its setting is kept in StdfFileManager's preferences.
 */
public class StdfBackgroundProcessor
{
    private static final Logger logger = Logger.getLogger("spry.filemanager");
    private static final long INTERVAL_MS = 10000;
    private static StdfBackgroundProcessor instance = null;

    private DataStoreList storeList;
    private volatile boolean enabled = true;
    private Thread thread = null;

    public static synchronized StdfBackgroundProcessor getInstance()
    {
        if (instance == null)
            instance = new StdfBackgroundProcessor();
        return instance;
    }

    public void init(DataStoreList storeList)
    {
        this.storeList = storeList;
    }

    /** Starts the thread that looks for new files every few seconds (at once after start()) while batch processing is on. */
    public synchronized void runInBackground()
    {
        if (thread != null)
            return;
        enabled = Preferences.userNodeForPackage(StdfFileManager.class).getBoolean("BatchProcessingEnabled", true);
        thread = new Thread(this::loop, "StdfBackgroundProcessor");
        thread.start();
    }

    public synchronized void start()
    {
        enabled = true;
        notifyAll();
    }

    public synchronized void stop()
    {
        enabled = false;
    }

    private void loop()
    {
        while (true)
        {
            try
            {
                synchronized (this)
                {
                    wait(INTERVAL_MS);
                }
                if (enabled)
                    processNewFiles();
            } catch (InterruptedException ie)
            {
                return;
            } catch (RuntimeException re)
            {
                logger.warning("Background processing: " + re);
            }
        }
    }

    /** Takes in the stores' new files and scans those not read yet, one sub-process each. */
    void processNewFiles()
    {
        storeList.refresh();
        for (File f : storeList.getUnreadFiles())
        {
            if (!enabled)
                return;
            boolean read = StdfScanClient.readInSubProcess(Collections.singletonList(f));
            if (!read)
                logger.warning("Could not read " + f.getAbsolutePath());
            storeList.setReadResult(f, read, "could not be read");
        }
    }
}
