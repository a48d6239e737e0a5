/*
 * Lets the user convert a file to STDF. The converter for the suffix is looked up first; then a
 * chooser limited to that suffix asks for the file, and the directory is remembered. The STDF is
 * written beside the source and the resulting store is opened in a new view. A missing converter
 * or a failed conversion only shows a message.
 */
package spry.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.stdf.converter.FormatConverters;
import spry.ui.QuickEditApp;

/**
 * Converts a chosen file to STDF with the converter that FormatConverters holds for the file
 * suffix, writes the STDF file beside it (same base name, ".stdf") and opens the result. An
 * optional converter is one that is present only when its class is installed.
 */
public class FileSuffixConverterAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private String suffix;
	private String description;
	private boolean optional;

	public FileSuffixConverterAction(String suffix, String description, boolean optional) {
		// E.g. suffix csv with description "CSV file" gives "STDF from CSV file...".
		super("STDF from " + description + "...");
		this.suffix = suffix;
		this.description = description;
		this.optional = optional;
	}

	public void actionPerformed(ActionEvent e) {
		Component parent = QuickEditApp.getInstance().getFrame();
		BiFunction<File, File, Pair<DataFile, DataStore>> converter = FormatConverters.getInstance().getConverter(suffix);
		// Checked before the chooser so no file is asked for in vain; optional only changes the
		// wording of the message.
		if (converter == null) {
			JOptionPane.showMessageDialog(parent, optional ? "The optional converter for " + description + "s is not installed."
					: "There is no converter for " + description + "s.");
			return;
		}
		JFileChooser chooser = new JFileChooser(FileUtils.getLastDirectory());
		chooser.setFileFilter(new FileNameExtensionFilter(description + " (." + suffix + ")", suffix));
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File source = chooser.getSelectedFile();
		FileUtils.saveLastDirectory(source.getParentFile());
		// E.g. data/run.csv gives data/run.stdf, the path handed to the converter as its output.
		File stdf = new File(source.getParentFile(), FileUtils.getBaseName(source) + ".stdf");
		Pair<DataFile, DataStore> result = converter.apply(source, stdf);
		// A null pair or a pair without a store counts as failure; only the store is used after
		// this.
		if (result == null || result.second() == null) {
			JOptionPane.showMessageDialog(parent, "Could not convert " + source.getName() + " to STDF.", "Conversion failed",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		Logger.getLogger("spry.ui").info("Converted " + source.getAbsolutePath() + " to " + stdf.getAbsolutePath());
		QuickEditApp.getInstance().createViewFromDataStores(Collections.singletonList(result.second()), false, null);
	}
}
