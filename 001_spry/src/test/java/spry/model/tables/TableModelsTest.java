package spry.model.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.StdfBytes;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.PartTestMatrix;
import spry.model.RecordBasedDataStore;
import spry.model.bin.Bin;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreTest;
import spry.reader.stdf.TSR;
import spry.ui.pro.StatSummaryTableModel;
import spry.ui.pro.XlsOutput;
import spry.util.ExcelFormatSource;
import spry.util.NewOptionsManager;
import spry.util.RecordPropertyChangeDistributor;
import spry.util.StringUtils;

/** The table models' rules: edits written back, the database round trips, filtering, sorting and the spreadsheet. */
class TableModelsTest {
	static {
		StdfBytes.useTempHome();
	}

	@TempDir
	Path dir;

	@AfterAll
	static void closeDb() {
		DatabaseConnectionManager.getInstance().close();
	}

	/** The two-site file of the store tests, with VDD failing too on the failing part (site 1). */
	private RecordBasedDataStore store(String name, String lot) throws Exception {
		List<DataRecord> records = StdfDataStoreTest.twoSiteFile(2);
		((MIR) records.get(1)).setLot_id(lot);
		((PTR) records.get(8)).setTest_flg((short) 0x80);
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), StdfBytes.of(records));
		return DataStoreFactory.getInstance().loadDataFile(f);
	}

	@Test
	void recordEditIsWrittenBackAndAnnounced() throws Exception {
		RecordBasedDataStore ds = store("a.stdf", "LOT1");
		RecordTypeTableModel<PRR> prrs = new RecordTypeTableModel<>(ds, PRR.class);
		List<Object> edited = new ArrayList<>();
		PropertyChangeListener l = e -> edited.add(e.getSource());
		RecordPropertyChangeDistributor.getInstance().addPropertyChangeListener(l);
		try {
			int flag = Arrays.asList(prrs.columnNames).indexOf("part_flg"), id = Arrays.asList(prrs.columnNames).indexOf("part_id");
			assertTrue(prrs.isCellEditable(0, flag));
			prrs.setValueAt("0x1F", 0, flag);
			prrs.setValueAt("NEW", 0, id);
			PRR prr = prrs.getRowUnit(0);
			assertEquals(0x1F, prr.getPart_flg());
			assertEquals(StringUtils.hexFormatShort((short) 0x1F), prrs.getValueAt(0, flag));
			assertEquals("NEW", prr.getPart_id());
			assertSame(prr, edited.get(0));
		} finally {
			RecordPropertyChangeDistributor.getInstance().removePropertyChangeListener(l);
		}
	}

	@Test
	void recordTablesTakeNumberEditsAndShowSummariesMadeAnew() throws Exception {
		StdfDataStore ds = (StdfDataStore) store("u.stdf", "LOTU");
		RecordTypeTableModel<TSR> tsrs = new RecordTypeTableModel<>(ds, TSR.class);
		tsrs.setValueAt("0.5", 0, Arrays.asList(tsrs.columnNames).indexOf("test_min"));
		assertEquals(0.5f, tsrs.getRowUnit(0).getTest_min());
		ds.recreateSummaries(true); // summaries made anew are of no file
		TSRTableModel synopsis = new TSRTableModel(ds);
		assertEquals(Arrays.asList(null, null, 10L), Arrays.asList(synopsis.getValueAt(0, 0), synopsis.getValueAt(0, 1), synopsis.getValueAt(0, 2)));
	}

	@Test
	void partTableEditsGoToTheirOwnColumns() throws Exception {
		RecordBasedDataStore ds = store("s.stdf", "LOTS");
		PartTableModel parts = new PartTableModel(ds);
		parts.setValueAt("P9", 0, 2);
		parts.setValueAt((short) 7, 0, 5);
		assertEquals(Arrays.asList("P9", (short) 7), Arrays.asList(parts.getValueAt(0, 2), parts.getValueAt(0, 5)));
	}

	@Test
	void knownInsertionsAreStoredReplacedSelectedAndDeleted() throws Exception {
		RecordBasedDataStore ds = store("b.stdf", "LOTB");
		LotInsertion li = ds.getLotInsertions().get(0);
		LotInsertionTableModel.saveLotInsertion(li);
		LotInsertionTableModel.saveLotInsertion(li);
		LotInsertionTableModel tm = new LotInsertionTableModel();
		tm.loadFromDb();
		int row = -1;
		for (int i = 0; i < tm.getRowCount(); i++) {
			if (li.getSourceFile().getSourceFile().getAbsoluteFile().equals(tm.getValue(i, 5))) {
				assertEquals(-1, row, "a file saved again replaces its row");
				row = i;
			}
		}
		assertEquals("LOTB", tm.getValue(row, 0));
		assertEquals(2L, tm.getValue(row, 15));
		tm.setValueAt(true, row, 10);
		LotInsertion selected = tm.getSelectedInsertions().get(0);
		assertEquals(li.getSourceFile(), selected.getSourceFile());
		assertEquals("LOTB", selected.getLot().getLotid());
		int before = tm.getRowCount();
		tm.deleteInDb(row);
		assertTrue(tm.getSelectedInsertions().isEmpty());
		tm.loadFromDb();
		assertEquals(before - 1, tm.getRowCount());
	}

	@Test
	void statisticsSavedForAFileLoadBack() throws Exception {
		RecordBasedDataStore ds = store("c.stdf", "LOTC");
		String path = ds.getDataFile(0).getSourceFile().getAbsolutePath();
		StatSummaryTableModel saved = new StatSummaryTableModel(true);
		saved.setSummaries(ds.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values(), path);
		saved.saveToDb();
		StatSummaryTableModel loaded = StatSummaryTableModel.loadForFiles(Collections.singletonList(ds.getDataFile(0)), false, false);
		assertEquals(saved.getRowCount(), loaded.getRowCount());
		for (int row = 0; row < saved.getRowCount(); row++) {
			for (int col : new int[] { 0, 1, 2, 3, 4, 19, 20 }) {
				assertEquals(String.valueOf(saved.getValueAt(row, col)), String.valueOf(loaded.getValueAt(row, col)), saved.getColumnName(col));
			}
		}
	}

	/** The row of VDD and the column named, in the statistics table. */
	private static int[] vddCell(StatSummaryTableModel tm, String column) {
		int col = 0, name = 0;
		while (!tm.getColumnName(col).equals(column)) col++;
		while (!tm.getColumnName(name).equals("Test_Name")) name++;
		for (int row = 0; row < tm.getRowCount(); row++)
			if ("VDD".equals(tm.getValueAt(row, name))) return new int[] { row, col };
		throw new AssertionError("no VDD row");
	}

	private static double vdd(StatSummaryTableModel tm, String column) {
		int[] cell = vddCell(tm, column);
		return ((Number) tm.getValueAt(cell[0], cell[1])).doubleValue();
	}

	@Test
	void testStatisticsGiveCapabilitiesAndQuartilesOfTheResults() throws Exception {
		StatSummaryTableModel tm = new StatSummaryTableModel(false);
		tm.setDataStore(store("j.stdf", "LOTJ")); // VDD 1.5 and 1.2, limits 1 and 2
		assertEquals(0.55, vdd(tm, "Cpk"), 1e-3);
		assertEquals(1.021, vdd(tm, "Cpu"), 1e-3);
		assertEquals(1.35, vdd(tm, "Median"), 1e-6);
		assertEquals(0.3, vdd(tm, "IQR"), 1e-6);
	}

	/** The file manager's table; a limit edit looks for the QuickEdit window's part filter, so it needs a display. */
	@Test
	@Tag("gui")
	void fileStatisticsNameTheFileAndRecountAfterALimitEdit() throws Exception {
		RecordBasedDataStore ds = store("k.stdf", "LOTK");
		StatSummaryTableModel tm = StatSummaryTableModel.makeForDataStore(ds);
		int[] low = vddCell(tm, "Low Limit");
		assertEquals(ds.getDataFile(0).getSourceFile().getAbsolutePath(), tm.getValueAt(low[0], 0));
		List<String> editable = new ArrayList<>();
		for (int col = 0; col < tm.getColumnCount(); col++)
			if (tm.isCellEditable(low[0], col)) editable.add(tm.getColumnName(col));
		assertEquals(List.of("Low Limit", "High Limit"), editable);
		double sd = vdd(tm, "Std Deviation");
		List<Integer> updated = new ArrayList<>();
		tm.addTableModelListener(e -> updated.add(e.getFirstRow()));
		tm.setValueAt(1.6f, low[0], low[1]); // both values now fail
		assertEquals(List.of(low[0]), updated, "the row is shown anew");
		assertEquals(List.of(2.0, 2.0, sd, -0.393), List.of(vdd(tm, "Tested"), vdd(tm, "Failed"), vdd(tm, "Std Deviation"),
				Math.round(vdd(tm, "Cpk") * 1000) / 1000.0));
	}

	@Test
	void failureTableHidesPassedTestsUnlessAskedAndSortsByFailures() throws Exception {
		NewOptionsManager om = NewOptionsManager.getInstance();
		Object old = om.getOption("Show Tests with 0 Failures"), perPin = om.getOption(NewOptionsManager.SEPARATE_TEST_PER_MPR_PIN);
		om.setOption(NewOptionsManager.SEPARATE_TEST_PER_MPR_PIN, true);
		RecordBasedDataStore ds = store("d.stdf", "LOTD");
		try {
			om.setOption("Show Tests with 0 Failures", false);
			TestSiteSummaryModel failing = new TestSiteSummaryModel(false, ds.getLotInsertions());
			om.setOption("Show Tests with 0 Failures", true);
			TestSiteSummaryModel all = new TestSiteSummaryModel(false, ds.getLotInsertions());
			assertEquals(2, failing.getRowCount());
			assertEquals(3, all.getRowCount());
			JTable table = new JTable(all);
			table.setAutoCreateRowSorter(true);
			table.getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(3, SortOrder.DESCENDING)));
			assertEquals("FUNC", table.getValueAt(2, 0));
			failing.setTestBinMapping(ds.getTestBinMapping());
			for (int row = 0; row < 2; row++) {
				if ("VDD".equals(failing.getValueAt(row, 0))) {
					assertEquals(50.0, failing.getValueAt(row, 4));
				}
				assertEquals("2 (1)", failing.getValueAt(row, failing.getHardBinIndex()), "VDD and LEAK (failed on its pin P2)");
				assertEquals("20 (1)", failing.getValueAt(row, failing.getSoftBinIndex()));
			}
		} finally {
			om.setOption("Show Tests with 0 Failures", old == null ? Boolean.FALSE : old);
			om.setOption(NewOptionsManager.SEPARATE_TEST_PER_MPR_PIN, perPin == null ? Boolean.TRUE : perPin);
		}
	}

	@Test
	void statisticsOfSeveralFilesCombineTheirValues() throws Exception {
		RecordBasedDataStore ds = new MultiFileDataStore(Arrays.asList(store("g.stdf", "LOTG"), store("h.stdf", "LOTH")));
		StatSummaryTableModel tm = new StatSummaryTableModel(false);
		tm.setDataStore(ds);
		List<String> cols = new ArrayList<>();
		for (int col = 0; col < tm.getColumnCount(); col++) {
			cols.add(tm.getColumnName(col));
		}
		for (int row = 0; row < tm.getRowCount(); row++) {
			if ("VDD".equals(String.valueOf(tm.getValueAt(row, cols.indexOf("Test_Name"))))) {
				assertEquals(1.35, ((Number) tm.getValueAt(row, cols.indexOf("Mean"))).doubleValue(), 1e-6);
				assertEquals(0.03, ((Number) tm.getValueAt(row, cols.indexOf("Variance"))).doubleValue(), 1e-6);
				return;
			}
		}
		throw new AssertionError("no VDD row in " + cols);
	}

	@Test
	void statisticsRowsOfTwoProgramsGiveTheQuartilesOfTheirOwnResults() throws Exception {
		List<DataRecord> records = StdfDataStoreTest.twoSiteFile(2);
		((MIR) records.get(1)).setJob_nam("PROGB");
		((PTR) records.get(8)).setResult(2.5f);
		((PTR) records.get(9)).setResult(2.2f);
		File f = dir.resolve("q.stdf").toFile();
		Files.write(f.toPath(), StdfBytes.of(records));
		StatSummaryTableModel tm = new StatSummaryTableModel(false);
		tm.setDataStore(new MultiFileDataStore(Arrays.asList(store("p.stdf", "LOTP"), DataStoreFactory.getInstance().loadDataFile(f))));
		List<String> cols = new ArrayList<>();
		for (int col = 0; col < tm.getColumnCount(); col++)
			cols.add(tm.getColumnName(col));
		List<List<Long>> meanAndMedian = new ArrayList<>();
		for (int row = 0; row < tm.getRowCount(); row++)
			if ("VDD".equals(tm.getValueAt(row, cols.indexOf("Test_Name"))))
				meanAndMedian.add(Arrays.asList(Math.round(((Number) tm.getValueAt(row, cols.indexOf("Mean"))).doubleValue() * 1000),
						Math.round(((Number) tm.getValueAt(row, cols.indexOf("Median"))).doubleValue() * 1000)));
		meanAndMedian.sort((a, b) -> Long.compare(a.get(0), b.get(0)));
		assertEquals(Arrays.asList(Arrays.asList(1350L, 1350L), Arrays.asList(2350L, 2350L)), meanAndMedian, "two values a row: median and mean agree");
	}

	@Test
	void severalFilesGiveEachFilesPartsTheirRowsAndResults() throws Exception {
		RecordBasedDataStore ds = new MultiFileDataStore(Arrays.asList(store("m.stdf", "LOTM"), store("n.stdf", "LOTN")));
		PartTestTableModel rows = new PartTestTableModel();
		rows.setDataStore(ds);
		assertEquals(2 * 4, rows.getRowCount(), "the 4 results of each file's two parts");
		assertEquals(Arrays.asList(Short.class, Bin.class), Arrays.asList(rows.getColumnClass(3), rows.getColumnClass(5)), "X_Location, Hardware_Bin");
		spry.model.Test vdd = ds.getTestHolder().getTestList().getTest(10, "VDD", null);
		assertEquals(4, ds.getTestResultHolder().getAllResultsForTest(vdd).getResults().size());
		PartTestMatrix matrix = new PartTestMatrix(ds, true, false, false, null, null);
		int col = Arrays.asList(matrix.getRowTests()).indexOf(vdd);
		assertEquals(4, matrix.getRowCount());
		for (int row = 0; row < matrix.getRowCount(); row++)
			assertNotNull(matrix.getResult(row, col), matrix.getPart(row).getInsertion().toString());
	}

	@Test
	void binTableGivesEachLotsShareSortedByBin() throws Exception {
		List<LotInsertion> lots = new ArrayList<>(store("e.stdf", "LOTE").getLotInsertions());
		lots.addAll(store("f.stdf", "LOTF").getLotInsertions());
		BinSiteSummaryModel<?> bins = new BinSiteSummaryModel<>(lots, true, false, false, true);
		assertEquals(6, bins.getColumnCount());
		assertEquals("LOTF Count", bins.getColumnName(4));
		assertEquals(2, bins.getRowCount());
		for (int row = 0; row < 2; row++) {
			assertEquals(row + 1, ((spry.model.bin.Bin<?>) bins.getValueAt(row, 0)).getNumber());
			assertEquals(1L, bins.getValueAt(row, 2));
			assertEquals(0.5, bins.getValueAt(row, 5));
		}
	}

	@Test
	void spreadsheetKeepsNumbersAndColours() throws Exception {
		DefaultTableModel tm = new DefaultTableModel(new Object[][] { { "a", 1.5 }, { null, 7L } }, new Object[] { "Name", "Value" });
		File f = dir.resolve("t.xlsx").toFile();
		XlsOutput xls = new XlsOutput();
		xls.setOutputStream(new FileOutputStream(f));
		xls.setFormatSource(new ExcelFormatSource() {
			public boolean isHighlightRow(int row) {
				return row == 1;
			}

			public short getBackgroundColor(int row, int col) {
				return (short) (row == 1 ? 10 : -1);
			}
		});
		xls.outputData(tm, "Sheet/1");
		xls.finish(f);
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(f))) {
			Sheet s = wb.getSheetAt(0);
			assertEquals("Name", s.getRow(0).getCell(0).getStringCellValue());
			assertEquals(1.5, s.getRow(1).getCell(1).getNumericCellValue());
			assertEquals(7.0, s.getRow(2).getCell(1).getNumericCellValue());
			assertEquals(10, s.getRow(2).getCell(1).getCellStyle().getFillForegroundColor());
		}
	}
}
