/*
 * Handles drops of file lists on the window. A drag without a file list is refused on entry and
 * again on drop. An accepted drop opens the files in a view, merged or not as the merge option
 * says, and tells the source whether it worked.
 */
package spry.ui.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import spry.ui.QuickEditApp;
import spry.util.NewOptionsManager;

/**
 * Opens the files dropped on the window, as File > Open does.
 */
public class FileDropListener extends DropTargetAdapter {

	@Override
	public void dragEnter(DropTargetDragEvent e) {
		if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			e.rejectDrag();
		}
	}

	@SuppressWarnings("unchecked")
	public void drop(DropTargetDropEvent e) {
		if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			e.rejectDrop();
			return;
		}
		// The drop is accepted before its data is read. Any failure while reading or opening is
		// logged and reported as an incomplete drop.
		e.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			QuickEditApp.getInstance().createView(files,
					NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.MERGE_MULTIPLE_OPEN), null);
			e.dropComplete(true);
		} catch (Exception ex) {
			Logger.getLogger("spry.ui").warning("Could not open the dropped files: " + ex);
			e.dropComplete(false);
		}
	}
}
