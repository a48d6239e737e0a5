package spry.filemanager;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import spry.qlc.dao.DaoSingletonManager;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;
import spry.ui.util.StdfFileFilter;
import spry.util.NewOptionsManager;

/**
 * The stores (folders) of STDF files that the file manager watches, and their files, as kept in
 * the database. A file is saved with read_success 0; the background processor sets it to 1 once
 * the file is scanned, or to -1 with the error when it can't be read.
 */
public class DataStoreList
{
    private static final Logger logger = Logger.getLogger("spry.filemanager");
    private final DaoSingletonManager daoManager;

    public DataStoreList(DaoSingletonManager daoManager)
    {
        this.daoManager = daoManager;
    }

    /** Saves each folder as a store and its STDF files as files of the store. */
    public void addStores(ImmutableList<File> folders)
    {
        for (File folder : folders)
        {
            FileStore store = new FileStore(folder);
            daoManager.getFileStoreDao().save(store);
            refresh(store);
        }
    }

    public void removeStore(FileStore store)
    {
        daoManager.getFileStoreDao().delete(store);
    }

    public List<FileStore> getStores()
    {
        return daoManager.getFileStoreDao().getAll();
    }

    public List<FileStoreFile> getFiles(FileStore store)
    {
        return daoManager.getFileStoreFileDao().getAll().stream()
                .filter(f -> f.getFileStore().getStore().equals(store.getStore())).collect(Collectors.toList());
    }

    /** Saves the STDF files that came into the stores; files gone are dropped when the option says so. */
    public int refresh()
    {
        int added = 0;
        for (FileStore store : getStores())
            added += refresh(store);
        return added;
    }

    private int refresh(FileStore store)
    {
        int added = 0;
        List<FileStoreFile> known = getFiles(store);
        Set<File> knownFiles = known.stream().map(FileStoreFile::getFile).collect(Collectors.toSet());
        for (File f : listStdfFiles(store.getStore(), new ArrayList<File>()))
        {
            if (!knownFiles.contains(f) && daoManager.getFileStoreFileDao().save(new FileStoreFile(store, f)))
                added++;
        }
        if (NewOptionsManager.getInstance().optionIsTrue("Remove Deleted Files From Dashboard"))
        {
            for (FileStoreFile f : known)
            {
                if (!f.getFile().exists())
                    daoManager.getFileStoreFileDao().delete(f);
            }
        }
        return added;
    }

    private static List<File> listStdfFiles(File folder, List<File> found)
    {
        File[] files = folder.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if (f.isDirectory())
                    listStdfFiles(f, found);
                else if (new StdfFileFilter().accept(f))
                    found.add(f);
            }
        }
        return found;
    }

    /** The files not scanned yet, by their stored (canonical) paths. */
    public List<File> getUnreadFiles()
    {
        return daoManager.getFileStoreFileDao().getUnread().stream().map(FileStoreFile::getFile).collect(Collectors.toList());
    }

    /** Records the outcome of scanning the file: read, or the error it gave. */
    public void setReadResult(File file, boolean success, String error)
    {
        daoManager.getFileStoreFileDao().setReadResult(file, success, error);
    }

    public void logCounts()
    {
        List<FileStore> stores = getStores();
        int files = daoManager.getFileStoreFileDao().getAll().size();
        logger.info(stores.size() + " stores with " + files + " files, " + getUnreadFiles().size() + " not scanned yet");
    }
}
