/*
 * Modal dialog that lists previously opened lot insertions from the database and lets the user
 * pick some to open. Loading first deletes database entries whose file is gone from disk; the
 * table then shows a reduced set of columns with sorting. Checking rows in the model enables "Open
 * Selected Files", which stores the model's selection and closes the dialog, so the caller reads
 * getSelectedInsertions after it returns. Other buttons open a file chooser and close, close
 * alone, or wipe the whole list from the model and the database.
 */
package spry.ui.pro;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import spry.model.LotInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.ui.DialogCancelAction;
import spry.ui.TableModelSortListener;
import spry.ui.util.FileTableCellRenderer;
import spry.ui.util.OpenAction;
import spry.ui.util.TableUtils;

/**
 * Shows a list of files that were previously opened. Also a button for a file chooser if
 * you want to open something that's not on the list.
 */
public class KnownInsertionsDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	JTable insertionsTable;
	LotInsertionTableModel insertionsModel;
	/**
	 * Stays null unless "Open Selected Files" succeeds, so null after the dialog closes means
	 * nothing was chosen from the list.
	 */
	List<LotInsertion> selectedInsertions;
	private JCheckBox showPathCheckBox;
	private FileTableCellRenderer ftcr = new FileTableCellRenderer();

	public KnownInsertionsDialog()
	{
		JButton addButton = new JButton(OpenAction.getOpenAction("Open New Files"));
		// This button both starts the open action and closes the dialog.
		addButton.addActionListener(new DialogCancelAction(this));
		final JButton addSelectedButton = new JButton("Open Selected Files");
		addSelectedButton.addActionListener(new OpenSelectedFiles());
		// Starts disabled; the model listener below enables it once the model reports a selection.
		addSelectedButton.setEnabled(false);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new DialogCancelAction(this));
		
		
		selectedInsertions = null;
		insertionsTable = new JTable();
		loadInsertionModel();
		insertionsTable.setModel(insertionsModel);
		insertionsModel.addTableModelListener(new TableModelListener() {

			public void tableChanged(TableModelEvent tme)
			{
				// Change the state of the buttons based on what might have changed.
				List<LotInsertion> selectedInsertions = insertionsModel.getSelectedInsertions();
				if (selectedInsertions == null || selectedInsertions.size() == 0)
					addSelectedButton.setEnabled(false);
				else
					addSelectedButton.setEnabled(true);
			}
			
		});
		insertionsTable.setDefaultRenderer(File.class, ftcr);
		
		TableRowSorter<LotInsertionTableModel> sorter = new TableRowSorter<LotInsertionTableModel>();
		sorter.setModel(insertionsModel);
		insertionsTable.setRowSorter(sorter);
		
		TableColumnModel tcm = insertionsTable.getColumnModel();
		// Columns are removed from the view from the highest index down, so each index still
		// matches the model's numbering at the moment it is used; the model keeps all 31 columns.
		// View columns left: model columns 0, 1, 2, 3, 6, 7, 9, 10 and 15.
		tcm.removeColumn(tcm.getColumn(30));
		tcm.removeColumn(tcm.getColumn(29));
		tcm.removeColumn(tcm.getColumn(28));
		tcm.removeColumn(tcm.getColumn(27));
		tcm.removeColumn(tcm.getColumn(26));
		tcm.removeColumn(tcm.getColumn(25));
		tcm.removeColumn(tcm.getColumn(24));
		tcm.removeColumn(tcm.getColumn(23));
		tcm.removeColumn(tcm.getColumn(22));
		tcm.removeColumn(tcm.getColumn(21));
		tcm.removeColumn(tcm.getColumn(20));
		tcm.removeColumn(tcm.getColumn(19));
		tcm.removeColumn(tcm.getColumn(18));
		tcm.removeColumn(tcm.getColumn(17));
		tcm.removeColumn(tcm.getColumn(16));
		tcm.removeColumn(tcm.getColumn(14));
		tcm.removeColumn(tcm.getColumn(13));
		tcm.removeColumn(tcm.getColumn(12));
		tcm.removeColumn(tcm.getColumn(11));
		tcm.removeColumn(tcm.getColumn(8));
		tcm.removeColumn(tcm.getColumn(5));
		tcm.removeColumn(tcm.getColumn(4));
		
		// The row sorter takes model column indexes, not view positions.
		sorter.setSortable(14, false);
		sorter.setSortable(9, false);
		sorter.setSortable(4, false);

		TableUtils.fixColumn(insertionsTable, 4, 350);
		
		// shouldn't be resizable
		TableUtils.fixColumn(insertionsTable, 7, 50);
		TableUtils.fixColumn(insertionsTable, 8, 60);

		JScrollPane tableScrollPane = new JScrollPane();
		tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		insertionsTable.setColumnSelectionAllowed(false);
		TableModelSortListener sortListener = new TableModelSortListener(insertionsTable);

		insertionsTable.setCellSelectionEnabled(true);
		sortListener.sort(18, true);
		insertionsTable.getTableHeader().addMouseListener(sortListener);

		tableScrollPane.setViewportView(insertionsTable);
		tableScrollPane.setVisible(true);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tableScrollPane, BorderLayout.CENTER);
		Box northPanel = new Box(BoxLayout.X_AXIS);
		getContentPane().add(northPanel, BorderLayout.NORTH);
		northPanel.add(addButton);
		northPanel.add(addSelectedButton);
		northPanel.add(closeButton);
		setModal(true);
		setTitle("Select Data Files");
		
		// add a checkbox to have it show or hide the full path.
		showPathCheckBox = new JCheckBox("Show Full File Path",
				ftcr.isShowPath());
		showPathCheckBox.setBorder(BorderFactory.createLineBorder(Color.BLACK, 10));
		// Toggles the renderer between full path and short name, repainting only when the setting
		// actually changes.
		showPathCheckBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				if (showPathCheckBox.isSelected() != ftcr.isShowPath())
				{
					ftcr.setShowPath(showPathCheckBox.isSelected());
					insertionsTable.repaint();
				}
			}
			
		});
		northPanel.add(showPathCheckBox);
		// add some glue so the clear button goes on the right
		northPanel.add(Box.createHorizontalGlue());
		// add a button to clear the list
		JButton clearButton = new JButton("Clear Recent Files List");
		// Clears both the displayed list and every stored entry in the database.
		clearButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				insertionsModel.setLotInsertionList(new ArrayList<LotInsertion>());
				insertionsModel.deleteAllInDb();
			}
			
		});
		northPanel.add(clearButton);
	}

	// Load the list of files opened in the past from the model.
	private void loadInsertionModel()
	{
		insertionsModel = new LotInsertionTableModel();
		insertionsModel.loadFromDb();
		for (int i = insertionsModel.getRowCount() - 1; i >= 0 ; i--) {
			File f = (File)insertionsModel.getValue(i, 5);
			if(f != null && !f.exists()) {
				// if the file has been deleted, clean up the db entry
				insertionsModel.deleteInDb(i);
			}
		}
	}

	// get the list of files the user selected to open
	public List<LotInsertion> getSelectedInsertions()
	{
		return selectedInsertions;
	}

	public void setSelectedInsertions(List<LotInsertion> selectedInsertions)
	{
		this.selectedInsertions = selectedInsertions;
	}

	// closes the dialog once one or more files are selected
	private class OpenSelectedFiles extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		/**
		 * With nothing selected the dialog stays open behind a message; otherwise it closes and
		 * the selection stays in selectedInsertions.
		 */
		public void actionPerformed(ActionEvent arg0)
		{
			selectedInsertions = insertionsModel.getSelectedInsertions();
			if (selectedInsertions.size() == 0)
				JOptionPane.showMessageDialog(KnownInsertionsDialog.this,
						"Please choose one or more data files to open");
			else
				KnownInsertionsDialog.this.dispose();
		}
	}

	/**
	 * Empties the list that getSelectedInsertions returned, since it is the same object, so
	 * callers must copy it before this. Afterwards the model and table fields are null, so the
	 * dialog can't be used again.
	 */
	public void clear()
	{
		insertionsModel.clear();
		insertionsModel = null;
		insertionsTable = null;
		if (selectedInsertions != null)
			selectedInsertions.clear();
		selectedInsertions = null;
	}
}
