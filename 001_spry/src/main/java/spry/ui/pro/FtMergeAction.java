/*
 * Opens several final-test files and merges them into one data set. Each file is loaded on its
 * own; a file that fails with IOException is reported and left out, and the rest continue. The
 * loaded stores go to a RetestMergeDialog, the bins chosen there drive
 * StdfDataStoreMerger.mergeRetest, and the single merged store opens as a new view.
 */
package spry.ui.pro;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.apache.commons.compress.utils.Lists;

import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.stdf.StdfDataStoreMerger;
import spry.ui.QuickEditApp;
import spry.ui.RetestMergeDialog;
import spry.ui.util.FileSelectAction;
import spry.ui.util.OpenAction;
import spry.util.NewOptionsManager;

public class FtMergeAction extends OpenAction implements FileSelectAction
{
	private static final long serialVersionUID = 1L;

	Logger logger = Logger.getLogger("spry.ui");

	public FtMergeAction()
	{
		super("Open and Merge FT STDF", new ImageIcon(ClassLoader.getSystemResource("spry/ui/open_document_16_h.gif")), null);
		setFileSelectAction(this);
	}

	public boolean allowMultiSelect()
	{
		return true;
	}

	public void selectFiles(File[] files)
	{
		// Lists here comes from commons-compress, not Guava, and gives a plain mutable list.
		List<RecordBasedDataStore> dsList = Lists.newArrayList();
		for (int i = 0; i < files.length; i++)
		{
			try
			{
				logger.info("Reading files");
				RecordBasedDataStore newDataStore = 
					DataStoreFactory.getInstance().loadDataFile(
							new DataFile(files[i]), null, null, true, true);
				dsList.add(newDataStore);
			}
			catch (IOException io)
			{
				io.printStackTrace();
			}
		}
		// The dialog receives only the stores that loaded without error and is drawn before its
		// selected bins are read for the merge.
		RetestMergeDialog dialog = new RetestMergeDialog(dsList);
		dialog.draw();
		logger.info("Start merging");
		// The limits option is unset only for the merge and restored afterwards, also when the merge
		// or the view creation throws.
		NewOptionsManager.getInstance().unsetTransientOption(
				"Use Current Limits When Recreating Summaries");
		try {
			RecordBasedDataStore merged = 
				StdfDataStoreMerger.mergeRetest(dsList, dialog.getSelectedBins(), true);
			QuickEditApp.getInstance().createViewFromDataStores(ImmutableList.of(merged), false, null);
		} finally {
			NewOptionsManager.getInstance().restoreTransientOptions();
		}
		logger.info("Finished merging");
	}
}
