/*
 * Checks the charts of the Charts menu against values worked out by hand from one shared file that
 * is loaded once. That file holds ten parts; nine count unless original results of retests are
 * included. A test changes options through option, which records each first value so that restore
 * can put it back after every test. draw builds a chart from its menu name with no tests given.
 * chart and counts read the JFreeChart datasets back for the assertions.
 */
package spry.ui.pro.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import org.jfree.ui.Layer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.input.StdfBytes;
import spry.model.DataStore;
import spry.model.MultiFileDataStore;
import spry.model.test.FunctionalTest;
import spry.ui.pro.CreateChartAction;
import spry.util.NewOptionsManager;

/**
 * The charts of the Charts menu on one wafer of 3 x 3 dies tested on two sites (see ChartFiles):
 * VDD fails on die 6 and on the retest of die 9, whose first test (bin 3, site 1) is superseded.
 * Non-superseded VDD: site 1 1.18 1.38 1.30 1.22, site 2 1.43 1.35 1.55 1.47 1.58.
 */
class ChartsTest {
	static {
		// Runs when the class is initialized, before load and before any test.
		StdfBytes.useTempHome();
	}
	static DataStore ds;
	/**
	 * JUnit makes a new instance for each test, so this map holds only the options the current
	 * test changed, each with its value before that test.
	 */
	private final Map<String, Object> saved = new HashMap<>();

	@BeforeAll
	static void load(@TempDir Path dir) throws Exception {
		ds = ChartFiles.load(dir, 1, 3, 2, 1);
	}

	private void option(String name, boolean value) {
		// putIfAbsent keeps the oldest value when a test sets the same option twice, as the Pareto
		// test does.
		saved.putIfAbsent(name, NewOptionsManager.getInstance().getOption(name));
		NewOptionsManager.getInstance().setOption(name, value);
	}

	@AfterEach
	void restore() {
		// An option that had no value comes back as FALSE. The Draw limits preference, turned off
		// in one test, is removed after every test.
		saved.forEach((k, v) -> NewOptionsManager.getInstance().setOption(k, v == null ? Boolean.FALSE : v));
		ChartHelper.getPreferences().remove("Draw limits");
	}

	private static List<JComponent> draw(String name) {
		// With null instead of a test list the chart chooses its own tests, every numeric test for
		// the box plot.
		DataStoreChart chart = CreateChartAction.makeChart(ds, name, (List<spry.model.Test>) null);
		return chart.draw(ds);
	}

	private static JFreeChart chart(JComponent c) {
		return ((org.jfree.chart.ChartPanel) c).getChart();
	}

	private static Map<String, Number> counts(JComponent c) {
		// Reads only row 0 and keys each value by its column.
		CategoryDataset data = chart(c).getCategoryPlot().getDataset();
		Map<String, Number> counts = new HashMap<>();
		for (int i = 0; i < data.getColumnCount(); i++)
			counts.put(data.getColumnKey(i).toString(), data.getValue(0, i));
		return counts;
	}

	@Test
	void paretosCountTheBinsAndFailedTestsOfTheCountedParts() {
		option("Use Hard Bin in Summary and Wafer Map", true);
		option("Include Original Results of Retested Parts in Counts", false);
		// Seven dies pass; bin 2 holds die 6 and the retest of die 9, and the superseded bin-3
		// test of die 9 is left out.
		assertEquals(Map.of("1", 7L, "2", 2L), counts(draw("Bin Pareto").get(0)));
		assertEquals(Map.of("2", 2L), counts(draw("Bin Failure Pareto").get(0)));
		// Die 6 fails VDD (1.55), and the retest of die 9 fails both VDD (1.58) and IDD (5.6).
		assertEquals(Map.of("100 VDD", 2L, "101 IDD", 1L), counts(draw("Test Fail Pareto").get(0)));
		option(NewOptionsManager.SHOW_FIRST_FAIL_TEST_ONLY, true);
		// VDD, test 100, comes before IDD in each part, so the IDD failure of die 9's retest
		// drops.
		assertEquals(Map.of("100 VDD", 2L), counts(draw("Test Fail Pareto").get(0)));
		option("Include Original Results of Retested Parts in Counts", true);
		// With original results counted, the first test of die 9 adds its bin 3.
		assertEquals(Map.of("2", 2L, "3", 1L), counts(draw("Bin Failure Pareto").get(0)));
	}

	@Test
	void boxPlotQuartilesAndGroupingBySite() {
		List<JComponent> panels = draw("Box Plot ");
		assertEquals(2, panels.size(), "no tests handed in and no screen: every numeric test (VDD, IDD)");
		BoxAndWhiskerCategoryDataset data = (BoxAndWhiskerCategoryDataset) chart(panels.get(0)).getCategoryPlot().getDataset();
		// The nine counted VDD values sorted: 1.18 1.22 1.30 1.35 1.38 1.43 1.47 1.55 1.58; median
		// 1.38, Q1 (1.22 + 1.30) / 2 = 1.26, Q3 (1.47 + 1.55) / 2 = 1.51.
		assertEquals(1.26, data.getQ1Value(0, 0).doubleValue(), 1e-4);
		assertEquals(1.38, data.getMedianValue(0, 0).doubleValue(), 1e-4);
		assertEquals(1.51, data.getQ3Value(0, 0).doubleValue(), 1e-4);

		BoxPlot bySite = new BoxPlot(ds, TestSelectionManager.getChartableTests(ds).subList(0, 1));
		bySite.setGroupingFields(List.of(GroupingOptions.SITE));
		data = (BoxAndWhiskerCategoryDataset) chart(bySite.draw(ds).get(0)).getCategoryPlot().getDataset();
		assertEquals(List.of("1", "2"), data.getColumnKeys());
		// Site 1 holds 1.18 1.22 1.30 1.38, median 1.26; site 2 holds 1.35 1.43 1.47 1.55 1.58,
		// median 1.47.
		assertEquals(1.26, data.getMedianValue(0, 0).doubleValue(), 1e-4);
		assertEquals(1.47, data.getMedianValue(0, 1).doubleValue(), 1e-4);

		spry.model.Test func = ds.getTestHolder().getTestList().getTests().stream().filter(t -> t instanceof FunctionalTest).findFirst().get();
		BoxPlot byTest = new BoxPlot(ds, List.of(func, bySite.getTests().get(0)));
		byTest.setGroupingFields(List.of(GroupingOptions.TEST));
		assertEquals(2, chart(byTest.draw(ds).get(0)).getCategoryPlot().getRangeMarkers(Layer.FOREGROUND).size(), "VDD's limits, FUNC first");

		StatsPanel stats = new StatsPanel(ds, bySite.getTests());
		stats.setGroupingFields(List.of(GroupingOptions.SITE));
		AnalysisTable table = (AnalysisTable) stats.draw(ds).get(0);
		assertEquals(2, table.getRowCount());
		// Row 1 is site 2 and reads 5 in column 2, matching its five counted VDD results.
		assertEquals(5L, table.getModel().getValueAt(1, 2));
	}

	@Test
	void waferMapsHoldTheBinOfTheLastDieTestedAtEachPlace() {
		option("Use Hard Bin in Summary and Wafer Map", true);
		XYZDataset cells = (XYZDataset) chart(draw("Wafer Bin Map").get(0)).getXYPlot().getDataset();
		assertEquals(9, cells.getItemCount(0));
		Map<String, Integer> bins = new HashMap<>();
		for (int i = 0; i < 9; i++)
			bins.put(cells.getXValue(0, i) + "," + cells.getYValue(0, i), (int) cells.getZValue(0, i));
		// Die 9 lies at x 2, y 2; die 6 is index 5, so x = 5 % 3 = 2 and y = 5 / 3 = 1.
		assertEquals(2, bins.get("2.0,2.0"), "the retest (bin 2) and not the first test (bin 3)");
		assertEquals(2, bins.get("2.0,1.0"));
		assertEquals(7, bins.values().stream().filter(b -> b == 1).count());

		cells = (XYZDataset) chart(new BinWaferMap(ds, false, 90).draw(ds).get(0)).getXYPlot().getDataset();
		assertEquals(-2.0, cells.getXValue(0, 8));
		assertEquals(2.0, cells.getYValue(0, 8));

		XYZDataset stacked = (XYZDataset) chart(draw("Stacked Bin Map").get(0)).getXYPlot().getDataset();
		double failing = 0;
		for (int i = 0; i < stacked.getItemCount(0); i++)
			failing += stacked.getZValue(0, i);
		// The z values add up to the two failing dies, die 6 and the retest of die 9, without the
		// superseded test.
		assertEquals(2, failing);
	}

	@Test
	void limitsAreDrawnUnlessTurnedOff() {
		spry.model.Test vdd = TestSelectionManager.getChartableTests(ds).get(0);
		CategoryPlot plot = chart(new BoxPlot(ds, List.of(vdd)).draw(ds).get(0)).getCategoryPlot();
		// One marker for each VDD limit, 1 V and 1.5 V.
		assertEquals(2, plot.getRangeMarkers(Layer.FOREGROUND).size());
		XYPlot histogram = chart(new PartTestHistogram(ds, List.of(vdd)).draw(ds).get(0)).getXYPlot();
		assertEquals(2, histogram.getDomainMarkers(Layer.FOREGROUND).size(), "limits of a histogram are vertical");

		ChartHelper.getPreferences().putBoolean("Draw limits", false);
		plot = chart(new BoxPlot(ds, List.of(vdd)).draw(ds).get(0)).getCategoryPlot();
		// JFreeChart returns null, not an empty collection, when a layer has no markers.
		assertNull(plot.getRangeMarkers(Layer.FOREGROUND));
	}

	@Test
	void anEmptySelectionDrawsNothing() {
		// An empty list, unlike null, leaves the chart without tests and without panels.
		assertTrue(CreateChartAction.makeChart(ds, "Histogram ", Collections.emptyList()).draw(ds).isEmpty());
		ScatterPlot scatter = new ScatterPlot(ds);
		scatter.setTests(TestSelectionManager.getChartableTests(ds).subList(0, 1));
		assertTrue(scatter.draw(ds).isEmpty(), "a scatter plot needs two tests");
		XYDataset points = chart(draw("Scatter Plot").get(0)).getXYPlot().getDataset();
		// One point for each of the nine counted dies.
		assertEquals(9, points.getItemCount(0));
	}

	@Test
	void retestChartsPairEachSupersededPartWithItsRetest() {
		AnalysisTable kappa = (AnalysisTable) draw("Kappa Correlation").get(0);
		assertEquals("Part Pass/Fail", kappa.getModel().getValueAt(0, 0));
		// Only die 9 was retested, so there is a single pair.
		assertEquals(1L, kappa.getModel().getValueAt(0, 1));
		assertEquals("100 VDD", kappa.getModel().getValueAt(1, 0));
		// Die 9's VDD reads 1.42 on its first test and 1.58 on the retest.
		assertEquals(1L, kappa.getModel().getValueAt(1, 4), "VDD passed first, failed on retest");
		// The single pair disagrees, and column 7 reads 0.
		assertEquals(0.0, (Double) kappa.getModel().getValueAt(1, 7), 1e-9);

		XYDataset drift = chart(draw("Drift Analysis ").get(0)).getXYPlot().getDataset();
		// x is the first result of the pair and y the retest.
		assertEquals(1.42, drift.getXValue(0, 0), 1e-4);
		assertEquals(1.58, drift.getYValue(0, 0), 1e-4);
	}

	@Test
	void yieldTrendAndHistogramCountTheParts() {
		CategoryDataset yield = chart(new YieldTrend(ds, YieldTrend.Point.SITE, 0).draw(ds).get(0)).getCategoryPlot().getDataset();
		// Site 1 has four counted parts, all passing; site 2 has five, with die 6 and the retest
		// of die 9 failing, so 3 of 5 = 60 %.
		assertEquals(100.0, yield.getValue(0, 0).doubleValue(), 1e-9);
		assertEquals(60.0, yield.getValue(0, 1).doubleValue(), 1e-9);
		XYDataset histogram = chart(draw("Histogram ").get(0)).getXYPlot().getDataset();
		double n = 0;
		for (int i = 0; i < histogram.getItemCount(0); i++)
			n += histogram.getYValue(0, i);
		// The bar heights add up to the nine counted parts.
		assertEquals(9, n);
	}

	@Test
	void chartOfSeveralFilesCountsEveryFilesResults(@TempDir Path dir) throws Exception {
		// Both files go into one directory; the second has 2 x 2 dies on two sites and no retests.
		DataStore two = new MultiFileDataStore(List.of(ChartFiles.load(dir, 1, 3, 2, 1), ChartFiles.load(dir, 1, 2, 2, 0)));
		spry.model.Test vdd = TestSelectionManager.getChartableTests(two).get(0);
		XYDataset histogram = chart(new PartTestHistogram(two, List.of(vdd)).draw(two).get(0)).getXYPlot().getDataset();
		double n = 0;
		for (int i = 0; i < histogram.getItemCount(0); i++)
			n += histogram.getYValue(0, i);
		assertEquals(9 + 4, n, "the 9 dies of the first file and the 4 of the second");
	}

	@Test
	void customChartDrawsAsOneMultiPlotAndSavesAsPng(@TempDir Path dir) throws Exception {
		// The custom chart is stored under its name as chart names joined by '|'.
		CreateChartAction.saveCustomChart("My Pair", "Histogram|Box Plot");
		DataStoreChart custom = CreateChartAction.makeChart(ds, "My Pair", (List<spry.model.Test>) null);
		assertTrue(custom instanceof MultiPlot);
		List<JComponent> panels = custom.draw(ds);
		assertEquals(1, panels.size());
		assertEquals(4, ((JPanel) panels.get(0)).getComponentCount(), "histogram and box plot of VDD and IDD");

		CombinedChartSaveAsListener saver = new CombinedChartSaveAsListener();
		List<JComponent> charts = new ArrayList<>(draw("Bin Pareto"));
		charts.addAll(draw("Statistics "));
		charts.forEach(saver::add);
		File png = dir.resolve("charts.png").toFile();
		saver.save(png);
		BufferedImage image = ImageIO.read(png);
		// The saved image stacks the Pareto panel above the statistics table: the panel's
		// preferred height plus the table header and two rows (VDD, IDD), rounded up.
		assertEquals(charts.get(0).getPreferredSize().height + (int) Math.ceil(((AnalysisTable) charts.get(1)).getHeaderHeight()
				+ 2 * ((AnalysisTable) charts.get(1)).getRowHeight()), image.getHeight());

		CreateChartAction.deleteCustomChart("My Pair");
		// Once deleted, the name no longer builds a chart.
		assertNull(CreateChartAction.makeChart(ds, "My Pair", (List<spry.model.Test>) null));
		assertFalse(CreateChartAction.getSupportedChartNames().contains("My Pair"));
	}
}
