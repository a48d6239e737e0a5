package spry.ui.pro;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfDataStore;
import spry.ui.DataFileView;
import spry.ui.QuickEditApp;
import spry.ui.QuickEditExceptionHandler;

/**
 * Edit > Create Record: adds an empty record of the type to the view's file, before its MRR (at
 * the end when there is none), where its fields can then be edited.
 */
public class CreateRecordAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private DataRecordType type;

	private DataFileView view;

	public CreateRecordAction(DataRecordType type, DataFileView view) {
		super(type.getName());
		this.type = type;
		this.view = view;
	}

	public void actionPerformed(ActionEvent e) {
		if (view == null || !(view.getDataStore() instanceof StdfDataStore)) {
			JOptionPane.showMessageDialog(QuickEditApp.getInstance().getFrame(), "Records can be added to the view of a single STDF file only.");
			return;
		}
		StdfDataStore ds = (StdfDataStore) view.getDataStore();
		try {
			DataRecord record = type.getRecordClass().getDeclaredConstructor().newInstance();
			record.setSourceFile(ds.getDataFile(0));
			int index = ds.getRecords().size();
			while (index > 0 && ds.getRecords().get(index - 1) instanceof MRR) {
				index--;
			}
			ds.insertRecord(record, index);
			view.recordAdded(record, type.getName());
		} catch (Exception ex) {
			QuickEditExceptionHandler.getInstance().handleException(ex);
		}
	}
}
