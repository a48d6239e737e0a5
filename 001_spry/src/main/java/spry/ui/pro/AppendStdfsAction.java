/*
 * Opens several user-chosen files as a group: each selected file is wrapped in a DataFile, and the
 * array goes to QuickEditApp.createView together with the view that was current before the action
 * ran. It passes false as the flag where MergeStdfsAction passes true.
 */
package spry.ui.pro;

import java.io.File;

import javax.swing.ImageIcon;

import spry.input.DataFile;
import spry.ui.DataFileView;
import spry.ui.QuickEditApp;
import spry.ui.util.FileSelectAction;
import spry.ui.util.OpenAction;

public class AppendStdfsAction extends OpenAction implements FileSelectAction
{
    private static final long serialVersionUID = 1L;

    public AppendStdfsAction()
    {
        super("Append STDF", new ImageIcon(ClassLoader.getSystemResource("spry/ui/open_document_16_h.gif")), null);
        setFileSelectAction(this);
    }

    @Override
    public boolean allowMultiSelect()
    {
        return true;
    }

    @Override
    public void selectFiles(File[] files)
    {
        DataFileView currentView = QuickEditApp.getInstance().getCurrentView();
        DataFile[] dataFiles = new DataFile[files.length];
        for (int i = 0; i < files.length; i++) {
            dataFiles[i] = new DataFile(files[i]);
        }
        QuickEditApp.getInstance().createView(dataFiles, false, currentView, null);
    }
}
