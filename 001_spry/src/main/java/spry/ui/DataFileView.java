package spry.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.TableModel;

import com.google.common.collect.Lists;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.BasicSummary;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.part.PartFilter;
import spry.model.tables.FilterableTableModel;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.PartTableModel;
import spry.model.tables.PartTestTableModel;
import spry.model.tables.RecordTypeTableModel;
import spry.model.tables.TSRTableModel;
import spry.model.tables.TestResultTableModel2;
import spry.model.test.TestFilter;
import spry.ui.pro.MultipleTestResultByTestTableModel;
import spry.ui.pro.StatSummaryTableModel;
import spry.ui.view.NewModelView;
import spry.util.RecordPropertyChangeDistributor;

/**
 * The view of one or more open data files: an internal frame with a "Reports" tab (the file
 * summary and the part, result and statistics tables) and an "STDF Records" tab (a table per
 * record type the files hold). Reports are made when they are first shown. Cell edits of the
 * store's records are kept as its edited records.
 */
public class DataFileView implements PropertyChangeListener {

	public static final String REPORTS = "Reports", RECORDS = "STDF Records";

	public static final String FILE_SUMMARY = "File Summary", PART_RESULTS = "Part Test Results",
			TEST_STATISTICS = "Test Statistics", RESULTS_BY_TEST = "Results by Test";

	private static final Logger logger = Logger.getLogger("spry.ui");

	private RecordBasedDataStore dataStore;

	private final JInternalFrame frame = new JInternalFrame();

	private final JTabbedPane tabs = new JTabbedPane();

	private final JTabbedPane reportTabs = new JTabbedPane();

	private final JTabbedPane recordTabs = new JTabbedPane();

	/** The reports not yet made, by their tab's placeholder. */
	private final Map<Component, Supplier<JComponent>> unmade = new HashMap<>();

	private final List<NewModelView> modelViews = new ArrayList<>();

	private final List<TableModel> models = new ArrayList<>();

	private final Set<DataRecord> editedRecords = Collections.newSetFromMap(new IdentityHashMap<>());

	private PartFilter partFilter;

	private boolean closed = false;

	public DataFileView() {
		frame.getContentPane().add(tabs, BorderLayout.CENTER);
		frame.setSize(880, 560);
		tabs.addTab(REPORTS, reportTabs);
		tabs.addTab(RECORDS, recordTabs);
		reportTabs.addChangeListener(e -> make(reportTabs));
		recordTabs.addChangeListener(e -> make(recordTabs));
		tabs.addChangeListener(e -> make((JTabbedPane) tabs.getSelectedComponent()));
		frame.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				QuickEditApp.getInstance().removeInternalFrame(frame);
				close();
			}
		});
	}

	/**
	 * Loads a data file (an STDF file, or each STDF file of a zip) and adds it to the view. The
	 * insertions read are remembered in the database of known insertions (File > Open Recent).
	 *
	 * @param progress told of the bytes read
	 * @param keepTests only the tests it matches keep their results; null keeps all
	 * @return true once the file was added
	 */
	public boolean addDataFile(DataFile df, boolean keepResults, boolean mergeIfMultiple, PropertyChangeListener progress,
			TestFilter keepTests) throws IOException {
		RecordBasedDataStore ds = DataStoreFactory.getInstance().loadDataFile(df, progress, keepTests, keepResults, false);
		addDataStore(ds, df, mergeIfMultiple);
		try {
			for (LotInsertion li : ds.getLotInsertions()) {
				LotInsertionTableModel.saveLotInsertion(li);
			}
		} catch (Throwable t) {
			logger.info("Could not remember " + df.getDescription() + ": " + t);
		}
		logger.info("Read " + df.getDescription());
		return true;
	}

	/**
	 * Adds a store to the view: the first becomes the view's store; a later one is merged into it
	 * (mergeIfMultiple) or shown beside it in a store of several files. redrawViews shows it.
	 */
	public synchronized void addDataStore(RecordBasedDataStore ds, DataFile df, boolean mergeIfMultiple) {
		if (dataStore == null) {
			dataStore = ds;
			RecordPropertyChangeDistributor.getInstance().addPropertyChangeListener(this);
		} else if (mergeIfMultiple || dataStore instanceof MultiFileDataStore) {
			dataStore = (RecordBasedDataStore) dataStore.mergeDataStore(ds, false);
		} else {
			dataStore = new MultiFileDataStore(Lists.newArrayList(dataStore, ds));
		}
	}

	/** Gives each wafer that several merged files tested one wafer (RecordBasedDataStore.mergeWafers). */
	public void mergeWafers() {
		dataStore.mergeWafers();
	}

	public RecordBasedDataStore getDataStore() {
		return dataStore;
	}

	public JInternalFrame getViewFrame() {
		return frame;
	}

	/** Names the frame after its files. */
	public void setTitle() {
		List<String> names = new ArrayList<>();
		for (int i = 0; dataStore != null && i < dataStore.getDataFileCount(); i++) {
			names.add(dataStore.getDataFile(i).getDescription());
		}
		frame.setTitle(String.join(", ", names));
	}

	/** Makes the tabs again from the store, keeping the tabs that were selected. */
	public void redrawViews() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::redrawViews);
			return;
		}
		String report = selectedTitle(reportTabs), record = selectedTitle(recordTabs);
		disposeReports();
		if (dataStore == null) {
			return;
		}
		RecordBasedDataStore ds = dataStore;
		addReport(FILE_SUMMARY, () -> {
			LotSummaryPanel panel = new LotSummaryPanel();
			try {
				panel.recreateModel(ds);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			panel.addMouseListener(null); // the built view gets its "Save All As PNG..." popup
			modelViews.add(panel);
			return panel.getView();
		});
		addTable(reportTabs, PartTableModel.NAME, () -> new PartTableModel(ds));
		addTable(reportTabs, PART_RESULTS, () -> {
			PartTestTableModel tm = new PartTestTableModel();
			tm.setDataStore(ds);
			return tm;
		});
		addTable(reportTabs, TestResultTableModel2.NAME, () -> new TestResultTableModel2(ds));
		addTable(reportTabs, TEST_STATISTICS, () -> {
			StatSummaryTableModel tm = new StatSummaryTableModel(false);
			tm.setDataStore(ds);
			return tm;
		});
		addTable(reportTabs, RESULTS_BY_TEST, () -> new MultipleTestResultByTestTableModel(ds));
		addTable(reportTabs, TSRTableModel.NAME, () -> new TSRTableModel(ds));
		Map<String, Class<? extends DataRecord>> types = new TreeMap<>();
		for (byte id = 0; id < 32; id++) {
			DataRecord first = ds.getRecordByType(id, 0);
			DataRecordType type = first == null ? null : DataRecordTypeList.getInstance().getType(first.getClass());
			if (type != null) {
				types.put(type.getName(), first.getClass());
			}
		}
		types.forEach((name, cl) -> addTable(recordTabs, name, () -> new RecordTypeTableModel<>(ds, cl)));
		select(reportTabs, report);
		select(recordTabs, record);
		make(reportTabs);
		make(recordTabs);
	}

	private interface ModelMaker {
		TableModel make() throws Exception;
	}

	private void addReport(String title, Supplier<JComponent> maker) {
		JPanel placeholder = new JPanel();
		unmade.put(placeholder, maker);
		reportTabs.addTab(title, placeholder);
	}

	private void addTable(JTabbedPane pane, String title, ModelMaker maker) {
		JPanel placeholder = new JPanel();
		unmade.put(placeholder, () -> {
			try {
				TableModel tm = maker.make();
				models.add(tm);
				JTable table = new JTable(tm);
				table.setAutoCreateRowSorter(true);
				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				table.setCellSelectionEnabled(true);
				return new JScrollPane(table);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		pane.addTab(title, placeholder);
	}

	/** Puts the made report in place of the selected tab's placeholder. */
	private void make(JTabbedPane pane) {
		int index = pane.getSelectedIndex();
		Supplier<JComponent> maker = index < 0 ? null : unmade.remove(pane.getComponentAt(index));
		if (maker != null) {
			try {
				JComponent c = maker.get();
				pane.setComponentAt(index, c == null ? new JPanel() : c);
			} catch (RuntimeException e) {
				QuickEditExceptionHandler.getInstance().handleException(e.getCause() == null ? e : e.getCause());
			}
		}
	}

	private static String selectedTitle(JTabbedPane pane) {
		return pane.getSelectedIndex() < 0 ? null : pane.getTitleAt(pane.getSelectedIndex());
	}

	private static void select(JTabbedPane pane, String title) {
		int index = title == null ? -1 : pane.indexOfTab(title);
		if (index >= 0) {
			pane.setSelectedIndex(index);
		}
	}

	/** The titles of the reports, or of the record types. */
	public List<String> getTabNames(boolean reports) {
		JTabbedPane pane = reports ? reportTabs : recordTabs;
		List<String> names = new ArrayList<>();
		for (int i = 0; i < pane.getTabCount(); i++) {
			names.add(pane.getTitleAt(i));
		}
		return names;
	}

	/** Shows the report, or the table of the record type, of that title. */
	public void showTab(boolean reports, String title) {
		tabs.setSelectedIndex(reports ? 0 : 1);
		select(reports ? reportTabs : recordTabs, title);
		make(reports ? reportTabs : recordTabs);
	}

	/** The shown report (its printable component) or record table. */
	public Component getSelectedView() {
		JTabbedPane pane = (JTabbedPane) tabs.getSelectedComponent();
		make(pane);
		Component c = pane.getSelectedComponent();
		if (c instanceof JScrollPane) {
			Component inner = ((JScrollPane) c).getViewport().getView();
			for (NewModelView mv : modelViews) {
				if (mv.getView() == c) {
					return mv.getPrintableView();
				}
			}
			return inner;
		}
		return c;
	}

	/** Asks for a text and selects the next cell of the shown table that holds it. */
	public void find() {
		Component c = getSelectedView();
		if (!(c instanceof JTable)) {
			JOptionPane.showMessageDialog(frame, "Find works on the tables; choose a table report or a record type.");
			return;
		}
		String text = JOptionPane.showInputDialog(frame, "Find:", "Find", JOptionPane.QUESTION_MESSAGE);
		if (text != null && !text.isEmpty() && !find((JTable) c, text)) {
			JOptionPane.showMessageDialog(frame, "\"" + text + "\" was not found.");
		}
	}

	/** Selects the first cell after the selected one (row by row, wrapping) whose text contains the text. */
	static boolean find(JTable table, String text) {
		int rows = table.getRowCount(), cols = table.getColumnCount();
		int start = Math.max(table.getSelectedRow(), 0) * cols + Math.max(table.getSelectedColumn(), -1) + 1;
		String wanted = text.toLowerCase();
		for (int n = 0; n < rows * cols; n++) {
			int cell = (start + n) % (rows * cols), row = cell / cols, col = cell % cols;
			Object v = table.getValueAt(row, col);
			if (v != null && v.toString().toLowerCase().contains(wanted)) {
				table.changeSelection(row, col, false, false);
				return true;
			}
		}
		return false;
	}

	/** The records of this view's store that were edited or added. */
	public Collection<DataRecord> getEditedRecords() {
		return editedRecords;
	}

	/** Keeps a record added to the store as edited and shows its type's table. */
	public void recordAdded(DataRecord record, String typeName) {
		editedRecords.add(record);
		redrawViews();
		SwingUtilities.invokeLater(() -> showTab(false, typeName));
	}

	/** A record edit: kept when the record is one of this store's. */
	public void propertyChange(PropertyChangeEvent evt) {
		if (!(evt.getSource() instanceof DataRecord) || dataStore == null) {
			return;
		}
		DataRecord record = (DataRecord) evt.getSource();
		for (int i = 0; i < dataStore.getDataFileCount(); i++) {
			if (dataStore.getDataFile(i).equals(record.getSourceFile())) {
				editedRecords.add(record);
				return;
			}
		}
	}

	public PartFilter getPartFilter() {
		return partFilter;
	}

	/** No test filter is set on a view: every test is shown. */
	public Predicate<BasicSummary<?>> getTestFilter() {
		return null;
	}

	/** Shows only the parts the filter takes (null: all) in the reports that follow the filters. */
	public void setPartFilter(PartFilter partFilter) {
		this.partFilter = partFilter;
		refilter();
	}

	private void refilter() {
		for (TableModel tm : models) {
			if (tm instanceof FilterableTableModel) {
				((FilterableTableModel) tm).recreateTable();
			}
		}
	}

	private void disposeReports() {
		modelViews.forEach(NewModelView::close);
		modelViews.clear();
		models.clear();
		unmade.clear();
		reportTabs.removeAll();
		recordTabs.removeAll();
	}

	/** Closes the view: its reports, its frame and its store. */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		RecordPropertyChangeDistributor.getInstance().removePropertyChangeListener(this);
		disposeReports();
		dataStore = null;
		Container desktop = frame.getParent();
		if (desktop != null) {
			desktop.remove(frame);
			desktop.repaint();
		}
		frame.dispose();
	}
}
