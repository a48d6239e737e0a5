package spry.ui.util;

import java.io.File;

/**
 * Receives the files chosen through an OpenAction in place of the default open.
 */
public interface FileSelectAction {

	boolean allowMultiSelect();

	void selectFiles(File[] files);
}
