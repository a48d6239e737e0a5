/*
 * Drives the QuickEdit window end to end and checks the views, tables, files and dialog texts it
 * produces. Each test starts from the empty window made in start, writes small STDF files into the
 * temp directory, and opens them through arguments, a file list or the menus. Menu picks go
 * through pick, which opens each menu so its listeners fill it and clicks the final item in a
 * later event, so a modal dialog cannot block the test thread. The daemon helper in answerDialogs
 * fills such dialogs from answer and records their labels in said, while view and waitFor poll
 * until the expected state shows. Swing state is read and changed through edt, and closeViews
 * stops the helper and closes every open view so the next test starts clean.
 */
package spry.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.StdfBytes;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.MultiFileDataStore;
import spry.model.part.PartFilter;
import spry.model.tables.TestResultTableModel2;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreTest;
import spry.ui.pro.CreateChartAction;
import spry.ui.pro.FtMergeAction;
import spry.ui.pro.MultipleTestResultByTestTableModel;
import spry.ui.pro.chart.CombinedChartSaveAsListener;
import spry.ui.pro.chart.MultiPlot;
import spry.ui.util.PrintUtilities;
import spry.util.NewOptionsManager;

/**
 * The QuickEdit window's jobs behind the licence check (launchWithFiles, then the menus as a user
 * picks them; dialogs are answered by a helper thread). Needs a display (Xvfb).
 */
@Tag("gui")
class QuickEditAppTest {
	static {
		// Runs once when the class loads, before start launches any window, so what
		// StdfBytes.useTempHome sets up is in place first.
		StdfBytes.useTempHome();
	}

	/**
	 * A fresh directory for each test holds the STDF, list, CSV and saved files, so tests never
	 * see each other's files.
	 */
	@TempDir
	Path dir;

	/**
	 * The window returned by getInstance after launch; later launchWithFiles calls in the tests
	 * open their views in it, and view finds them through this reference.
	 */
	private QuickEditApp app;

	/** What the dialog helper puts in the next file chooser or text field. */
	private volatile String answer;

	/**
	 * Label texts of the dialogs the helper answered, in order; a copy-on-write list because the
	 * helper thread adds while a test thread reads.
	 */
	private final List<String> said = new CopyOnWriteArrayList<>();

	/**
	 * Set by closeViews to end the helper's loop; volatile so the helper thread sees the change.
	 */
	private volatile boolean done;

	@BeforeEach
	void start() {
		// Skips every test when there is no display, since the app opens real windows.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Launched with no files only to create the window; each test then opens what it needs.
		QuickEditApp.launchWithFiles(new DataFile[0], null);
		app = QuickEditApp.getInstance();
		Thread helper = new Thread(this::answerDialogs);
		// A daemon, so a helper still polling cannot keep the JVM alive after the tests.
		helper.setDaemon(true);
		helper.start();
	}

	@AfterEach
	void closeViews() throws Exception {
		done = true;
		// app is still null when the assumption skipped the test; otherwise views are closed one
		// at a time until none is current.
		while (app != null && edt(app::getCurrentView) != null) {
			edt(() -> {
				app.closeCurrentFile();
				return null;
			});
		}
	}

	private File stdf(String name, String lot) throws Exception {
		// Entry 1 is the MIR and entry 13 a PRR, as the casts show; the part text T1 is looked for
		// later in the Part Text column.
		List<DataRecord> records = StdfDataStoreTest.twoSiteFile(2);
		((MIR) records.get(1)).setLot_id(lot);
		((PRR) records.get(13)).setPart_txt("T1");
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), StdfBytes.of(records));
		return f;
	}

	/**
	 * Runs the callable on the event thread, waits for it and rethrows its exception on the
	 * calling thread; the result and the failure go through a list and an array because the lambda
	 * cannot assign locals.
	 */
	private static <T> T edt(Callable<T> c) throws Exception {
		List<T> out = new ArrayList<>();
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				out.add(c.call());
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return out.get(0);
	}

	/** Waits until the current view shows the files named. */
	private DataFileView view(String title) throws Exception {
		// Polls every 100 ms for about ten seconds; the title must match exactly, such as "a.stdf,
		// b.stdf" for a view of two files.
		for (int i = 0; i < 100; i++) {
			DataFileView v = edt(app::getCurrentView);
			if (v != null && title.equals(v.getViewFrame().getTitle())) {
				return v;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no view of " + title + ", current: " + edt(app::getCurrentView));
	}

	/** Picks a menu item as a user does: each menu on the way is opened (its listeners fill it). */
	private void pick(String... path) throws Exception {
		edt(() -> {
			// Starts from the menu bar; at each level the first item whose text starts with the
			// name wins, so a short name such as "Comma" matches a longer label.
			Component[] items = app.getFrame().getJMenuBar().getComponents();
			for (String name : path) {
				AbstractButton found = null;
				for (Component c : items) {
					if (found == null && c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(name)) {
						found = (AbstractButton) c;
					}
				}
				assertNotNull(found, name);
				// A leaf item is clicked in a later event, after this invokeAndWait has returned,
				// so a modal dialog it opens does not hold up the test thread and the helper can
				// answer it.
				if (!(found instanceof JMenu)) {
					AbstractButton item = found;
					SwingUtilities.invokeLater(item::doClick);
					return null;
				}
				// Menus are filled by their listeners when selected, so each menu on the path is
				// selected by hand before its items are searched.
				for (MenuListener l : ((JMenu) found).getMenuListeners()) {
					l.menuSelected(null);
				}
				items = ((JMenu) found).getMenuComponents();
			}
			return null;
		});
		// Gives the click time to start before the caller goes on.
		Thread.sleep(300);
	}

	/** Answers the modal dialogs that show: a file chooser gets the answer, a text field too, then the first button. */
	private void answerDialogs() {
		// Every 100 ms, until closeViews sets done, each showing modal dialog is answered on the
		// event thread.
		while (!done) {
			try {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
							JFileChooser chooser = find(w, JFileChooser.class);
							if (chooser != null) {
								// Both the single and the multiple selection are set, so a chooser
								// in either mode gets the answer before approval.
								chooser.setSelectedFile(new File(answer));
								chooser.setSelectedFiles(new File[] { new File(answer) });
								chooser.approveSelection();
								// A chooser dialog adds nothing to said, so said holds only
								// message and input dialogs.
								continue;
							}
							JLabel label = find(w, JLabel.class);
							// The first showing label is recorded, or an empty string when there
							// is none, so waits on said can match a dialog's message.
							said.add(label == null ? "" : label.getText());
							JTextField field = find(w, JTextField.class);
							if (field != null) {
								field.setText(answer);
							}
							// The first showing button found depth-first is clicked; the tests
							// treat it as the dialog's default answer.
							find(w, JButton.class).doClick();
						}
					}
				});
			} catch (Exception e) {
				// the next round tries again
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c) && c.isShowing()) {
			return (T) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times at 100 ms, then asserts the condition once more, so a timeout ends
		// in a failed assertion instead of returning quietly.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** Collects what the "spry.ui" logger logs until the handler is removed. */
	private static Handler collect(List<String> log) {
		// Keeps only the message text of each record; the caller removes the handler in a finally
		// block, since the logger outlives the test.
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				log.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("spry.ui").addHandler(h);
		return h;
	}

	@Test
	void filesOpenFromArgumentsListAndMenuAndMissingOnesAreSkipped() throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		Handler h = collect(log);
		try {
			// Opens a.stdf together with gone.stdf, which was never written: a.stdf still opens
			// with its two parts, and the missing file is only logged.
			QuickEditApp.launchWithFiles(new String[] { stdf("a.stdf", "LOTA").getPath(), dir.resolve("gone.stdf").toString() }, 0, null);
			assertEquals(2, view("a.stdf").getDataStore().getPartResultHolder().getParts().size());
			waitFor(() -> log.stream().anyMatch(m -> m.contains("gone.stdf") && m.contains("does not exist")));
			File list = dir.resolve("files.list").toFile();
			// The list names one file per line; reading it opens b.stdf as the current view.
			Files.write(list.toPath(), Arrays.asList(stdf("b.stdf", "LOTB").getPath()));
			app.readFileList(list.getPath());
			view("b.stdf");
			// Set before the pick, so the helper puts c.stdf into the Open chooser.
			answer = stdf("c.stdf", "LOTC").getPath();
			pick("File", "Open");
			view("c.stdf");
			// The Window menu lists each open view by its file name, and picking one makes that
			// view current again.
			pick("Window", "a.stdf");
			view("a.stdf");
		} finally {
			Logger.getLogger("spry.ui").removeHandler(h);
		}
	}

	@Test
	void viewMenuShowsEachReportAndRecordTypeWithTheFilesData() throws Exception {
		QuickEditApp.launchWithFiles(new String[] { stdf("a.stdf", "LOTA").getPath() }, 0, null);
		DataFileView v = view("a.stdf");
		// Each report tab the view names is shown through the menu and must have at least one row.
		for (String report : edt(() -> v.getTabNames(true))) {
			pick("View", "Reports", report);
			Component shown = edt(v::getSelectedView);
			JTable table = shown instanceof JTable ? (JTable) shown : find(shown, JTable.class);
			assertTrue(edt(table::getRowCount) > 0, report);
		}
		pick("View", "Reports", "Results by Test");
		TableModel byTest = ((JTable) edt(v::getSelectedView)).getModel();
		assertEquals("0.5", String.valueOf(edt(() -> byTest.getValueAt(2, 8))), "LEAK on pin P2 of part 1");
		// NewOptionsManager is shared across tests, so the option is turned back off in finally.
		NewOptionsManager.getInstance().setOption(MultipleTestResultByTestTableModel.SHOW_NON_TEST_ROWS_FIRST, true);
		try {
			MultipleTestResultByTestTableModel infoFirst = edt(() -> new MultipleTestResultByTestTableModel((StdfDataStore) v.getDataStore()));
			// With non-test rows first, row 0 is an info row with no test behind it, while row 7
			// already shows a test whose name is in column 2.
			assertNull(infoFirst.getTest(0, 0), "an info row");
			assertEquals(infoFirst.getValueAt(7, 2), infoFirst.getTest(7, 0).getName());
		} finally {
			NewOptionsManager.getInstance().setOption(MultipleTestResultByTestTableModel.SHOW_NON_TEST_ROWS_FIRST, false);
		}
		MIR mirA = ((StdfDataStore) v.getDataStore()).getLotInsertion().getMir();
		// Set on the MIR before the report is opened, so the parts report shows them in its
		// Package and Process columns.
		mirA.setPkg_typ("PKG");
		mirA.setProc_id("PROC");
		pick("View", "Reports", TestResultTableModel2.NAME);
		TableModel parts = ((JTable) edt(v::getSelectedView)).getModel();
		List<Object> columns = Arrays.asList(edt(() -> IntStream.range(0, parts.getColumnCount()).mapToObj(parts::getColumnName).toArray()));
		assertEquals(Arrays.asList("PKG", "PROC"), edt(() -> Arrays.asList(parts.getValueAt(0, columns.indexOf("Package")), parts.getValueAt(0, columns.indexOf("Process")))));
		// failing is the row of the failing part: row 0 if its Part Passed shows F, otherwise row
		// 1.
		int passed = columns.indexOf("Part Passed"), failing = edt(() -> "F".equals(parts.getValueAt(0, passed)) ? 0 : 1);
		assertEquals(Arrays.asList("T", "F"), edt(() -> {
			// Set to T and read back, then set back to F, so the part is left as it was.
			parts.setValueAt("T", failing, passed);
			Object set = parts.getValueAt(failing, passed);
			parts.setValueAt("F", failing, passed);
			return Arrays.asList(set, parts.getValueAt(failing, passed));
		}), "Part Passed set as shown");
		int text = columns.indexOf("Part Text");
		assertTrue(edt(() -> IntStream.range(0, parts.getRowCount()).anyMatch(r -> "T1".equals(parts.getValueAt(r, text)))));
		assertTrue(columns.contains("20 LEAK_P2"), "an MPR pin's column carries the MPR's number: " + columns);
		// Test columns are named by test number and name; the two results are sorted so the check
		// does not depend on row order.
		int vdd = columns.indexOf("10 VDD");
		assertEquals(Arrays.asList("1.2", "1.5"), edt(() -> IntStream.range(0, 2).mapToObj(r -> String.valueOf(parts.getValueAt(r, vdd))).sorted().toList()),
				"the results, as shown and exported");
		edt(() -> {
			parts.setValueAt("1.9", 0, vdd);
			parts.setValueAt("", 0, vdd); // as Cut writes: no number, so ignored
			return null;
		});
		assertEquals("1.9", String.valueOf(edt(() -> parts.getValueAt(0, vdd))), "an edited result goes to its own test");
		int p1 = columns.indexOf("20 LEAK_P1"), p2 = columns.indexOf("20 LEAK_P2");
		// leak is the first row with a value under pin P1, that is, the part that has the MPR's
		// pin results.
		int leak = edt(() -> IntStream.range(0, parts.getRowCount()).filter(r -> parts.getValueAt(r, p1) != null).findFirst().getAsInt());
		edt(() -> {
			// Editing pin P2 must leave P1's 0.1 untouched.
			parts.setValueAt("0.2", leak, p2);
			return null;
		});
		assertEquals(Arrays.asList("0.1", "0.2"), edt(() -> Arrays.asList(String.valueOf(parts.getValueAt(leak, p1)), String.valueOf(parts.getValueAt(leak, p2)))),
				"a pin's edit goes to that pin");
		pick("View", "STDF Record Types", "PRR");
		JTable prrs = (JTable) edt(v::getSelectedView);
		assertEquals(2, edt(prrs::getRowCount));
		edt(() -> {
			// Only passing parts remain, so the by-test report keeps one part column besides its
			// fixed ones.
			v.setPartFilter(new PartFilter(p -> !p.isPartFailed()));
			return null;
		});
		pick("View", "Reports", "Results by Test");
		assertEquals(8, edt(((JTable) edt(v::getSelectedView))::getColumnCount), "7 fixed columns and the passing part");
	}

	@Test
	void editedRecordIsSavedWithAnAuditRecordAndOpensAgain() throws Exception {
		QuickEditApp.launchWithFiles(new String[] { stdf("a.stdf", "LOTA").getPath() }, 0, null);
		DataFileView v = view("a.stdf");
		pick("View", "STDF Record Types", "MIR");
		JTable mir = (JTable) edt(v::getSelectedView);
		edt(() -> {
			// Editing a cell of the MIR table changes the record and puts it on the view's list of
			// edited records.
			mir.setValueAt("EDITED", 0, mir.getColumnModel().getColumnIndex("lot_id"));
			return null;
		});
		assertTrue(v.getEditedRecords().stream().anyMatch(r -> r instanceof MIR));
		// Create Record adds a new DTR, which must also show up in the saved file.
		pick("Edit", "Create Record", "DTR");
		waitFor(() -> v.getDataStore().getTypeCount((byte) 31) == 1);
		// Save As must write gzip under this .gz name, since the file is read back through a
		// GZIPInputStream.
		File saved = dir.resolve("saved.stdf.gz").toFile();
		answer = saved.getPath();
		pick("File", "Save As");
		// said staying empty means no dialog complained during the save; the sleep after it lets
		// the write finish before the file is read.
		waitFor(() -> saved.length() > 0 && said.isEmpty());
		Thread.sleep(500);
		List<String> records = StdfBytes.read(new GZIPInputStream(new FileInputStream(saved)), new DataFile(saved));
		// StdfBytes.read names each record, with the MIR's lot after a colon; an ATR is written
		// right after the FAR.
		assertEquals(Arrays.asList("FAR", "ATR", "MIR:EDITED"), records.subList(0, 3));
		assertTrue(records.contains("DTR"));
		StdfDataStore again = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(saved);
		assertEquals("EDITED", again.getLotInsertion().getMir().getLot_id());
		// With no view left, Save As must show a message instead of writing.
		pick("File", "Close");
		waitFor(() -> edt(app::getCurrentView) == null);
		pick("File", "Save As");
		waitFor(() -> said.contains("There is no current data store to save"));
	}

	@Test
	void cutCopiesTheSelectedCellsAndEmptiesTheEditableOnes() throws Exception {
		QuickEditApp.launchWithFiles(new String[] { stdf("a.stdf", "LOTA").getPath() }, 0, null);
		DataFileView v = view("a.stdf");
		pick("View", "STDF Record Types", "MIR");
		JTable mir = (JTable) edt(v::getSelectedView);
		int lot = edt(() -> mir.getColumnModel().getColumnIndex("lot_id"));
		edt(() -> {
			// Selects from the file column to lot_id in row 0; the second call extends the first
			// selection.
			mir.changeSelection(0, 0, false, false);
			mir.changeSelection(0, lot, true, false);
			mir.requestFocus();
			return null;
		});
		// Cut acts on the focused table, so the test waits until the MIR table holds permanent
		// focus.
		waitFor(() -> edt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == mir));
		pick("Edit", "Cut");
		waitFor(() -> "".equals(edt(() -> mir.getValueAt(0, lot))));
		// Cut cells go to the clipboard separated by tabs, in column order.
		assertEquals("a.stdf\tLOTA", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// Column 0 holds the file name and is not editable, so Cut leaves it, while lot_id becomes
		// empty.
		assertEquals("a.stdf", String.valueOf(edt(() -> mir.getValueAt(0, 0))), "the file column is not editable");
		assertTrue(v.getEditedRecords().stream().anyMatch(r -> r instanceof MIR));
	}

	@Test
	void customChartIsDeletedFromTheChartsMenu() throws Exception {
		QuickEditApp.launchWithFiles(new String[] { stdf("a.stdf", "LOTA").getPath() }, 0, null);
		view("a.stdf");
		// Stored in the MultiPlot preferences node, which is checked for the name after deletion.
		CreateChartAction.saveCustomChart("My Pair", "Histogram|Box Plot");
		pick("Charts", "Delete Custom Chart", "My Pair");
		waitFor(() -> !CreateChartAction.getSupportedChartNames().contains("My Pair"));
		assertNull(Preferences.userNodeForPackage(MultiPlot.class).get("My Pair", null));
		// Opening Charts again runs its listeners, which rebuild the menu; with no custom chart
		// left it has no submenus.
		pick("Charts");
		JMenu charts = (JMenu) edt(() -> Arrays.stream(app.getFrame().getJMenuBar().getComponents())
				.filter(c -> c instanceof JMenu && "Charts".equals(((JMenu) c).getText())).findFirst().get());
		assertTrue(edt(() -> Arrays.stream(charts.getMenuComponents()).noneMatch(c -> c instanceof JMenu)), "no custom chart is left to delete");
	}

	@Test
	void chartNamedBeforeTheFilesOpensOnceTheyAreReadAndIsNoFile() throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		Handler h = collect(log);
		try {
			// -chart takes the next argument as a chart name, so "Bin Pareto" must not be treated
			// as a file; the chart opens once a.stdf is read.
			QuickEditApp.openArguments(new String[] { "-chart", "Bin Pareto", stdf("a.stdf", "LOTA").getPath() });
			view("a.stdf");
			Callable<Window> chart = () -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog
					&& "Bin Pareto - a.stdf".equals(((JDialog) w).getTitle())).findFirst().orElse(null);
			waitFor(() -> edt(chart) != null);
			edt(chart).dispose();
			assertTrue(log.stream().noneMatch(m -> m.contains("does not exist")), log.toString());
		} finally {
			Logger.getLogger("spry.ui").removeHandler(h);
		}
		// -chart with nothing after it must return within ten seconds instead of waiting for a
		// name.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> QuickEditApp.openArguments(new String[] { "-chart" }), "-chart as the last argument");
	}

	@Test
	void findAndExportWorkOnTheShownReport() throws Exception {
		QuickEditApp.launchWithFiles(new String[] { stdf("a.stdf", "LOTA").getPath() }, 0, null);
		DataFileView v = view("a.stdf");
		pick("View", "Reports", "Part Summary");
		JTable parts = (JTable) edt(v::getSelectedView);
		// The helper types this into the Find dialog, and the first matching cell, in row 0,
		// becomes selected.
		answer = "LOTA";
		pick("Edit", "Find");
		waitFor(() -> edt(parts::getSelectedRow) == 0 && "LOTA".equals(edt(() -> parts.getValueAt(0, parts.getSelectedColumn()))));
		File csv = dir.resolve("parts.csv").toFile();
		answer = csv.getPath();
		// Picks the export item whose label starts with Comma; the chooser gets the CSV path.
		pick("File", "Export", "Comma");
		waitFor(() -> csv.length() > 0);
		Thread.sleep(300);
		List<String> lines = Files.readAllLines(csv.toPath());
		assertTrue(lines.get(0).startsWith("Lot id,SubLotid,Partid"));
		// One header line and one line for each part of the two-part file.
		assertEquals(3, lines.stream().filter(l -> !l.isEmpty()).count());
		pick("View", "Reports", "File Summary");
		// The File Summary view carries a listener that saves its charts as PNG.
		assertTrue(Arrays.stream(edt(v::getSelectedView).getMouseListeners()).anyMatch(l -> l instanceof CombinedChartSaveAsListener),
				"the summary's Save All As PNG");
		Graphics2D page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB).createGraphics();
		// Printing page 0 of the shown view onto an off-screen image must report that the page
		// exists.
		assertEquals(Printable.PAGE_EXISTS, edt(() -> new PrintUtilities(v.getSelectedView()).print(page, new PageFormat(), 0)), "File > Print's page");
	}

	@Test
	void mergedAppendedAndRetestMergedViewsCountTheirParts() throws Exception {
		File a = stdf("a.stdf", "LOTA"), b = stdf("b.stdf", "LOTB");
		// true merges both files into one StdfDataStore holding all four parts.
		app.createView(Arrays.asList(a, b), true, null);
		DataFileView merged = view("a.stdf, b.stdf");
		assertTrue(merged.getDataStore() instanceof StdfDataStore);
		assertEquals(4, merged.getDataStore().getPartResultHolder().getParts().size());
		// A panel not on screen, filled from the merged store so its model's rows can be read: row
		// 12 counts tested parts and row 2 holds the lot IDs.
		LotSummaryPanel summary = new LotSummaryPanel();
		edt(() -> {
			summary.recreateModel(merged.getDataStore());
			return null;
		});
		assertEquals("4", summary.getModel().getValueAt(12, 1), "the Tested row of the totals");
		assertEquals("LOTA", summary.getModel().getValueAt(2, 3), "the Lot ID row of the header");
		List<DataStore> counted = new ArrayList<>();
		for (String name : new String[] { "p.stdf", "q.stdf" }) { // parts counted by a PCR only, lot LOTA at stage FT
			MIR mir = StdfBytes.mir("LOTA");
			mir.setFlow_id("FT");
			PCR pcr = new PCR();
			pcr.setHead_num((short) 255);
			pcr.setSite_num((short) 255);
			pcr.setPart_cnt(3);
			// Entry 0 of twoSiteFile is reused as the first record, followed by the MIR, the PCR
			// and an MRR, so these files count parts only through the PCR.
			Files.write(dir.resolve(name), StdfBytes.of(Arrays.asList(StdfDataStoreTest.twoSiteFile(2).get(0), mir, pcr, new MRR())));
			counted.add(DataStoreFactory.getInstance().loadDataFile(dir.resolve(name).toFile()));
		}
		MultiFileDataStore lotA = new MultiFileDataStore(counted);
		LotSummaryPanel oneLot = new LotSummaryPanel();
		// Splitting lots by stage gives the column key LOTA#FT from the lot and flow ID; the
		// option is restored in finally.
		NewOptionsManager.getInstance().setOption(NewOptionsManager.SEPARATE_LOTS_BY_STAGE, true);
		try {
			edt(() -> {
				oneLot.recreateModel(lotA);
				// Drawn twice so the total must stay 6 instead of adding up again, while each lot
				// insertion still keeps its own 3.
				oneLot.recreateModel(lotA);
				return null;
			});
		} finally {
			NewOptionsManager.getInstance().setOption(NewOptionsManager.SEPARATE_LOTS_BY_STAGE, false);
		}
		assertEquals(Arrays.asList("LOTA#FT", "6", 3L), Arrays.asList(oneLot.getModel().getValueAt(11, 2), oneLot.getModel().getValueAt(12, 2),
				lotA.getLotInsertions().get(0).getTestedCounts().getTested()), "one column for both files, drawn twice; each file keeps its count");
		// false opens a.stdf on its own; the next call appends b.stdf into that same view, which
		// then holds a MultiFileDataStore with one lot insertion per file.
		app.createView(Arrays.asList(a), false, null);
		DataFileView appended = view("a.stdf");
		app.createView(new DataFile[] { new DataFile(b) }, false, appended, null);
		view("a.stdf, b.stdf");
		assertTrue(appended.getDataStore() instanceof MultiFileDataStore);
		assertEquals(2, appended.getDataStore().getLotInsertions().size());
		assertEquals(4, appended.getDataStore().getPartResultHolder().getParts().size());
		edt(() -> {
			// The FT merge treats b as a retest of a, so only three parts remain.
			new FtMergeAction().selectFiles(new File[] { a, b });
			return null;
		});
		DataFileView retest = view("a.stdf, b.stdf");
		assertEquals(3, retest.getDataStore().getPartResultHolder().getParts().size(), "a's part in the retested bin 2 is replaced");
	}

	@Test
	void advancedConvertsAndHelpShowsVersionAndRefusesSerials() throws Exception {
		File csv = dir.resolve("parts.csv").toFile();
		// A row before the header sets MIR.lot_id, and each header cell after Part names a test by
		// number and name.
		Files.write(csv.toPath(), Arrays.asList("MIR.lot_id,CSVLOT", "Part,10:VDD", "p1,1.5", "p2,2.5"));
		answer = csv.getPath();
		pick("Advanced", "STDF from CSV");
		// The converted file opens as parts.stdf, with its lot taken from the CSV.
		assertEquals("CSVLOT", view("parts.stdf").getDataStore().getLotInsertions().get(0).getLot().getLotid());
		// A result that is not a number makes the conversion fail with a dialog naming the CSV.
		Files.write(csv.toPath(), Arrays.asList("Part,10:VDD", "p1,abc"));
		pick("Advanced", "STDF from CSV");
		waitFor(() -> said.contains("Could not convert parts.csv to STDF."));
		pick("Advanced", "STDF from Foundry WAT");
		// The WAT converter is not installed here, so a dialog says so.
		waitFor(() -> said.stream().anyMatch(s -> s.contains("WAT") && s.contains("not installed")));
		pick("Help", "About");
		waitFor(() -> said.stream().anyMatch(s -> s.contains("version " + app.getVersion())));
		// An invalid serial is typed into the Register dialog and must be refused.
		answer = "123456789";
		pick("Help", "Register");
		waitFor(() -> said.stream().anyMatch(s -> s.contains("123456789 is not a valid")));
	}
}
