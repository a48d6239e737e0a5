package spry.ui.util;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import spry.ui.QuickEditApp;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;

/**
 * File > Open: lets the user choose STDF files, starting in the last used directory, and opens
 * them in a new view. A FileSelectAction, when set, takes the chosen files instead (the merge and
 * append actions extend this class that way).
 */
public class OpenAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private FileSelectAction fileSelectAction;

	public OpenAction(String name, Icon icon, FileSelectAction fileSelectAction) {
		super(name, icon);
		this.fileSelectAction = fileSelectAction;
	}

	/** A plain open action under the given name. */
	public static OpenAction getOpenAction(String name) {
		return new OpenAction(name, new ImageIcon(ClassLoader.getSystemResource("spry/ui/open_document_16_h.gif")), null);
	}

	public void setFileSelectAction(FileSelectAction fileSelectAction) {
		this.fileSelectAction = fileSelectAction;
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser(FileUtils.getLastDirectory());
		chooser.setMultiSelectionEnabled(fileSelectAction == null || fileSelectAction.allowMultiSelect());
		final StdfFileFilter stdfFilter = new StdfFileFilter();
		chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory() || stdfFilter.accept(f);
			}

			public String getDescription() {
				return "STDF files (.std, .stdf, .gz, .zip)";
			}
		});
		if (chooser.showOpenDialog(QuickEditApp.getInstance().getFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File[] files = chooser.isMultiSelectionEnabled() ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
		FileUtils.saveLastDirectory(chooser.getCurrentDirectory());
		if (fileSelectAction != null) {
			fileSelectAction.selectFiles(files);
		} else {
			QuickEditApp.getInstance().createView(Arrays.asList(files),
					NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.MERGE_MULTIPLE_OPEN), null);
		}
	}
}
