package spry.ui.pro;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.ui.QuickEditApp;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;

/**
 * An action used to open previously loaded lots for which summary information has
 * been saved( optionally). It will pop up a table of the sets of files and, when selected,
 * will automatically re-open the associated data files.
 *
 */
public class OpenRecentFilesAction extends AbstractAction implements WindowListener {
	/** This is a part of Java serializable model needed for GUI components. */
	private static final long serialVersionUID = 1L;

	/** The dialog box used in selecting the known insertions, set while its
	 * close is being handled. Otherwise this is null.
	 */
	private KnownInsertionsDialog knownDialog = null;
	
	/** Creates the action object associated with it. */
	public OpenRecentFilesAction() {
		super("Open Recent Files...");
		// Registers on the main frame so that, while a dialog close is being handled, activating
		// the frame brings that dialog to the front.
		QuickEditApp.getInstance().getFrame().addWindowListener(this);
	}

	/**
	 * Method needed as part of Action interface.
	 * @param event Ignored.
	 */
	public void actionPerformed(ActionEvent event) {
		showKnownInsertionsDialog();
	}

	private void showKnownInsertionsDialog() {
		// A new dialog is built on each use. The knownDialog field is set only while that dialog's
		// close is handled.
		KnownInsertionsDialog knownDialog = new KnownInsertionsDialog();
		knownDialog.setSize(1000,300);
		// Files are reopened only once the dialog closes, from the selection it holds at that
		// point.
		knownDialog.addWindowListener(new KnownInsertionsDialogListener());
		knownDialog.setVisible(true);
	}
	

	private final class KnownInsertionsDialogListener extends WindowAdapter {
		/* (non-Javadoc)
		 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
		 */
		public void windowClosed(WindowEvent e) {
			// Set for the duration of close handling so that windowActivated can raise the dialog.
			// It is reset to null at the end.
			OpenRecentFilesAction.this.knownDialog = ((KnownInsertionsDialog)e.getWindow());
			List<LotInsertion> insertions = OpenRecentFilesAction.this.knownDialog.getSelectedInsertions();
			if (insertions != null && insertions.size() > 0) {
				// Rebuild files list from the source files of insertions
				DataFile[] files = new DataFile[insertions.size()];
				Logger.getLogger("spry.ui").fine(files.length + " insertions");
				int inserted=0;
				for ( Iterator<LotInsertion> dfIter = insertions.iterator(); dfIter.hasNext(); ) {
					LotInsertion insertion = dfIter.next();
					// Files are kept in the same order as the selected insertions.
					files[inserted++]=insertion.getSourceFile();
					
					// Restore description from insertion
					insertion.getSourceFile().setDescription(insertion.getUserComment());
					
					// The last directory is saved only from the first selected insertion's file.
					if(inserted==1){
						  FileUtils.saveLastDirectory( files[0].getSourceFile().getParentFile());
					}
				}
				// The merge option decides whether the reopened files are merged into a single
				// view.
				QuickEditApp.getInstance().createView( files, NewOptionsManager.getInstance().optionIsTrue("Merge Simultaneously Opened Files"), null, null);
				// The dialog's selection is cleared only after the files are handed to the new
				// view. Closing with nothing selected opens nothing.
				OpenRecentFilesAction.this.knownDialog.clear();
			}
			OpenRecentFilesAction.this.knownDialog = null;
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowFocusListener#windowGainedFocus(java.awt.event.WindowEvent)
	 */
	public void windowGainedFocus(WindowEvent winEvent) {
		if (knownDialog != null)
			knownDialog.toFront();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowFocusListener#windowLostFocus(java.awt.event.WindowEvent)
	 */
	public void windowLostFocus(WindowEvent event) { }

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
	 */
	public void windowActivated(WindowEvent event) {
		if (knownDialog != null)
			knownDialog.toFront();
	}
	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
	 */
	public void windowClosed(WindowEvent event) { }

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 */
	public void windowClosing(WindowEvent event) { }

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
	 */
	public void windowDeactivated(WindowEvent event) { }

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
	 */
	public void windowDeiconified(WindowEvent event) { }

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
	 */
	public void windowIconified(WindowEvent event) { }

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
	 */
	public void windowOpened(WindowEvent event) { }
}
