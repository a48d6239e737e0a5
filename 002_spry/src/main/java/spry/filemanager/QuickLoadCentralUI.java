/*
 * Builds the Swing window over manager.storeList, with a toolbar, the list of store folders on the
 * left, and on the right the selected store's files above a statistics table. Data flows one way:
 * loadStores refills the store list and keeps the previous selection, and either the selection
 * listener or loadStores itself calls loadFiles to refill the file table. showStats rebuilds
 * DataFile objects from the file table's rows, computes the statistics on a SwingWorker off the
 * event thread, and installs the resulting model in the statistics table. The constructor is
 * private, so the window is only made through create().
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import spry.input.DataFile;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;
import spry.ui.pro.StatSummaryTableModel;
import spry.ui.util.LicenseRegisterTool;

/**
 * The window of QuickLoad-Central: the stores and the files of the selected store, switches for
 * batch processing and the file listener, the statistics of the selected files, and About.
 */
public class QuickLoadCentralUI
{
    private final StdfFileManager manager = StdfFileManager.getInstance();
    private final JFrame frame = new JFrame(StdfFileManager.app + " " + manager.getVersion());
    private final DefaultListModel<File> stores = new DefaultListModel<File>();
    private final JList<File> storeList = new JList<File>(stores);
    /**
     * Rows are read-only. showStats rebuilds each path from column 0 (the name) and column 1 (the
     * parent folder), so the column order matters.
     */
    private final DefaultTableModel files = new DefaultTableModel(new Object[] { "File", "Folder" }, 0)
    {
        @Override
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }
    };
    private final JTable fileTable = new JTable(files);
    private final JTable statsTable = new JTable();

    public static void create()
    {
        // Swing components are created and shown on the event dispatch thread, so the constructor
        // and the first loadStores run there too.
        SwingUtilities.invokeLater(() -> new QuickLoadCentralUI().frame.setVisible(true));
    }

    /**
     * Says that there is no valid license and asks for a serial; it is stored only when the
     * validation accepts it.
     * @return true when a serial was accepted
     */
    public static boolean showLicenseErrorDialog(Function<BigInteger, Boolean> validation)
    {
        String message = "You do not have a valid " + StdfFileManager.app + " license installed.";
        // Without a display no dialog can be shown, so the message goes to stderr and no serial is
        // taken, and the result is false.
        if (GraphicsEnvironment.isHeadless())
        {
            System.err.println(message);
            return false;
        }
        JOptionPane.showMessageDialog(null, message, StdfFileManager.app, JOptionPane.ERROR_MESSAGE);
        return new LicenseRegisterTool(StdfFileManager.appNameForLicense, StdfFileManager.app, validation).performRegisterLicense();
    }

    private QuickLoadCentralUI()
    {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(button("Add Store...", this::addStore));
        bar.add(button("Remove Store", this::removeStore));
        bar.add(button("Refresh", this::loadStores));
        bar.add(button("Statistics", this::showStats));
        bar.addSeparator();
        // Starts from the manager's current setting and writes every toggle back to it.
        JCheckBox batch = new JCheckBox("Batch Processing", manager.getBatchProcessingEnabled());
        batch.addActionListener(e -> manager.setBatchProcessingEnabled(batch.isSelected()));
        bar.add(batch);
        JCheckBox listener = new JCheckBox("File Listener");
        // After the listener is switched on or off, the stores and files are reloaded so the
        // window shows what is now stored.
        listener.addActionListener(e -> {
            if (listener.isSelected())
                manager.enableFileListener();
            else
                manager.disableFileListener();
            loadStores();
        });
        bar.add(listener);
        bar.addSeparator();
        bar.add(button("About", this::showAbout));

        storeList.addListSelectionListener(e -> {
            // Skips the intermediate events of a drag, so the files load once for each settled
            // selection.
            if (!e.getValueIsAdjusting())
                loadFiles();
        });
        JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, titled(fileTable, "Files"), titled(statsTable, "Statistics"));
        // Extra height is shared evenly between the files and the statistics.
        right.setResizeWeight(0.5);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, titled(storeList, "Stores"), right);
        main.setDividerLocation(260);
        frame.getContentPane().add(bar, BorderLayout.NORTH);
        frame.getContentPane().add(main, BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(new Dimension(1000, 650));
        // Fills the list at once; with nothing selected yet, the first store becomes selected.
        loadStores();
    }

    private static JButton button(String text, Runnable action)
    {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        return b;
    }

    private static JComponent titled(JComponent c, String title)
    {
        JScrollPane sp = new JScrollPane(c);
        sp.setBorder(BorderFactory.createTitledBorder(title));
        return sp;
    }

    private void loadStores()
    {
        // Clearing the model drops the selection, so it is read first and restored by equality on
        // File; if that store is gone, nothing is selected and the file table ends up empty.
        File selected = storeList.getSelectedValue();
        stores.clear();
        for (FileStore s : manager.storeList.getStores())
            stores.addElement(s.getStore());
        if (selected != null)
            storeList.setSelectedValue(selected, true);
        else if (!stores.isEmpty())
            storeList.setSelectedIndex(0);
        // Called explicitly because no selection event fires in some cases, for example when the
        // list is empty, and the table must still be refreshed.
        loadFiles();
    }

    private void loadFiles()
    {
        // Rows are cleared first so that an empty selection leaves an empty table.
        files.setRowCount(0);
        File store = storeList.getSelectedValue();
        if (store == null)
            return;
        // A fresh FileStore wrapper is enough, because getFiles matches files by comparing store
        // folders, not wrapper objects.
        for (FileStoreFile f : manager.storeList.getFiles(new FileStore(store)))
            files.addRow(new Object[] { f.getFile().getName(), f.getFile().getParent() });
    }

    private void addStore()
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
            return;
        // addStores saves the folder as a store together with the STDF files found under it, so
        // the reload shows them at once.
        manager.storeList.addStores(ImmutableList.of(chooser.getSelectedFile()));
        loadStores();
    }

    private void removeStore()
    {
        File store = storeList.getSelectedValue();
        if (store != null && JOptionPane.showConfirmDialog(frame, "Remove the store " + store + " and its data?", "Remove Store",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            manager.storeList.removeStore(new FileStore(store));
            // Clearing the selection first makes loadStores fall back to the first store instead
            // of trying to restore the removed one.
            storeList.clearSelection();
            loadStores();
        }
    }

    /** Shows the statistics of the selected files (of all the store's files when none is selected). */
    private void showStats()
    {
        List<DataFile> selected = new ArrayList<DataFile>();
        // With no rows selected, every row counts as selected.
        boolean all = fileTable.getSelectedRowCount() == 0;
        for (int row = 0; row < files.getRowCount(); row++)
        {
            if (all || fileTable.isRowSelected(row))
                selected.add(new DataFile(new File((String) files.getValueAt(row, 1), (String) files.getValueAt(row, 0))));
        }
        // A store with no files gives nothing to compute, so no worker is started.
        if (selected.isEmpty())
            return;
        new SwingWorker<StatSummaryTableModel, Void>()
        {
            @Override
            protected StatSummaryTableModel doInBackground()
            {
                return manager.getStatsModel(selected);
            }

            @Override
            protected void done()
            {
                try
                {
                    // done runs on the event thread. get() rethrows any failure from
                    // doInBackground wrapped in an exception, and the catch below reports it in a
                    // dialog.
                    StatSummaryTableModel model = get();
                    if (model == null)
                        JOptionPane.showMessageDialog(frame, "No statistics for the selected files.");
                    else
                        statsTable.setModel(model);
                } catch (Exception e)
                {
                    JOptionPane.showMessageDialog(frame, "Could not get the statistics: " + e);
                }
            }
        }.execute();
    }

    private void showAbout()
    {
        // The about text is shown read-only in a monospaced font, inside a scroll pane so that
        // long text fits the dialog.
        JTextArea text = new JTextArea(manager.getAboutString());
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JOptionPane.showMessageDialog(frame, new JScrollPane(text), "About " + StdfFileManager.app, JOptionPane.INFORMATION_MESSAGE);
    }
}
