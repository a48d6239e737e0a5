package spry.ui.pro.chart;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.category.DefaultCategoryDataset;

import spry.input.DataRecord;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;
import spry.util.NewOptionsManager;

/**
 * What the charts share: their settings (kept in this package's preferences node, whose keys
 * CreateChartAction lists as settings, not as custom charts), the chart dialog, the part and
 * result look-ups, Pareto charts and the dialogs that define custom wafer maps and yield trends.
 */
public class ChartHelper {
	private static final Logger logger = Logger.getLogger("spry.ui.pro.chart");

	static {
		StandardChartTheme theme = (StandardChartTheme) StandardChartTheme.createJFreeTheme();
		theme.setExtraLargeFont(getPreferredTitleFont());
		theme.setBarPainter(new StandardBarPainter());
		theme.setXYBarPainter(new StandardXYBarPainter());
		theme.setShadowVisible(false);
		ChartFactory.setChartTheme(theme);
	}

	public static Preferences getPreferences() {
		return Preferences.userNodeForPackage(ChartHelper.class);
	}

	public static Font getPreferredTitleFont() {
		Preferences prefs = getPreferences();
		return new Font(prefs.get("TitleFont", JFreeChart.DEFAULT_TITLE_FONT.getName()), Font.BOLD,
				prefs.getInt("TitleFontSize", JFreeChart.DEFAULT_TITLE_FONT.getSize()));
	}

	/** Keeps the font of an edited chart title for the charts that follow. */
	public static void saveTitleConfig(Title title) {
		if (!(title instanceof TextTitle))
			return;
		Font font = ((TextTitle) title).getFont();
		getPreferences().put("TitleFont", font.getName());
		getPreferences().putInt("TitleFontSize", font.getSize());
		if (ChartFactory.getChartTheme() instanceof StandardChartTheme)
			((StandardChartTheme) ChartFactory.getChartTheme()).setExtraLargeFont(getPreferredTitleFont());
	}

	public static JFreeChart makeChart(String title, Plot plot, boolean legend) {
		JFreeChart chart = new JFreeChart(title, getPreferredTitleFont(), plot, legend);
		ChartUtilities.applyCurrentTheme(chart);
		chart.getTitle().addChangeListener(e -> saveTitleConfig(e.getTitle()));
		return chart;
	}

	public static ChartPanel makePlainChartPanel(JFreeChart chart, Dimension size) {
		ChartPanel panel = new ChartPanel(chart);
		if (size != null)
			panel.setPreferredSize(size);
		panel.setMouseWheelEnabled(true);
		return panel;
	}

	static void runOnEdt(Runnable r) {
		if (EventQueue.isDispatchThread()) {
			r.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(r);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** An OK/Cancel question in a dialog; false without a screen. */
	static boolean ask(Object message, String title) {
		if (GraphicsEnvironment.isHeadless())
			return false;
		int[] answer = new int[1];
		runOnEdt(() -> answer[0] = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE));
		return answer[0] == JOptionPane.OK_OPTION;
	}

	/**
	 * Shows the panels in a dialog: all of them in a scrolled grid, or one at a time with Previous
	 * and Next. "Save As PNG..." saves them all as one image. Nothing is shown without a screen.
	 */
	public static void showPanelsInDialog(List<JComponent> panels, String title, Dimension size, boolean onePlotAtATime) {
		if (GraphicsEnvironment.isHeadless()) {
			logger.info("No screen: " + panels.size() + " panel(s) of " + title + " not shown");
			return;
		}
		runOnEdt(() -> {
			JDialog dialog = new JDialog((Frame) null, title, false);
			CombinedChartSaveAsListener saver = new CombinedChartSaveAsListener();
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JComponent center;
			if (panels.isEmpty()) {
				center = new JLabel("  Nothing to chart: no tests were selected, or the file holds no data for this chart.  ");
			} else if (onePlotAtATime && panels.size() > 1) {
				CardLayout cards = new CardLayout();
				JPanel deck = new JPanel(cards);
				panels.forEach(p -> deck.add(p, String.valueOf(deck.getComponentCount())));
				JButton previous = new JButton("Previous"), next = new JButton("Next");
				previous.addActionListener(e -> cards.previous(deck));
				next.addActionListener(e -> cards.next(deck));
				buttons.add(previous);
				buttons.add(next);
				center = deck;
			} else {
				JPanel grid = new JPanel(new GridLayout(0, panels.size() == 1 ? 1 : 2, 4, 4));
				panels.forEach(grid::add);
				center = new JScrollPane(grid);
			}
			panels.forEach(saver::add);
			JButton save = new JButton("Save As PNG..."), close = new JButton("Close");
			save.addActionListener(saver);
			save.setEnabled(!panels.isEmpty());
			close.addActionListener(e -> dialog.dispose());
			buttons.add(save);
			buttons.add(close);
			dialog.getContentPane().add(center, BorderLayout.CENTER);
			dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.pack();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			if (NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.MAXIMIZE_PLOT_WINDOW))
				dialog.setSize(screen);
			else
				dialog.setSize(Math.min(dialog.getWidth() + 20, screen.width * 9 / 10),
						Math.min(dialog.getHeight() + 10, screen.height * 9 / 10));
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		});
	}

	/** The store's parts in test order, superseded ones only when asked. */
	public static List<PartInsertion> getParts(DataStore ds, boolean includeSuperseded) {
		return ds.getPartResultHolder().getParts().stream().filter(p -> includeSuperseded || !p.isSuperseded())
				.collect(Collectors.toList());
	}

	/**
	 * The parts that count in yields and bin counts: not those whose pass/fail is not valid, nor
	 * superseded ones unless the original results of retested parts are included in counts.
	 */
	public static List<PartInsertion> getCountedParts(DataStore ds) {
		boolean includeSuperseded = NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts");
		return getParts(ds, includeSuperseded).stream().filter(p -> !p.isFailedInvalid()).collect(Collectors.toList());
	}

	/** Each valid numeric result of the test among the part's records. */
	public static void forEachResult(PartInsertion part, Test test, Consumer<TestResult> action) {
		if (part.getPartResultList() == null)
			return;
		for (DataRecord r : part.getPartResultList()) {
			if (!(r instanceof TestResult) || !test.equals(((TestResult) r).getTest()))
				continue;
			TestResult tr = (TestResult) r;
			if (tr.getResultCount() > 0 && !tr.isTestNotExecuted() && !tr.isCompleteResultNotValid()
					&& !Float.isNaN(tr.getResultN(0)))
				action.accept(tr);
		}
	}

	/** What tells a part from the others of its file: its wafer and x/y, or else its id (null without). */
	public static String getPartKey(PartInsertion p) {
		return p.hasValidXY() ? p.getInsertion() + "/" + p.getWafer() + "/" + p.getXLocation() + "/" + p.getYLocation()
				: p.getId() == null ? null : p.getInsertion() + "/" + p.getId();
	}

	/** Parts tested again: each superseded part with the next part of the same key (getPartKey). */
	public static List<PartInsertion[]> getRetestPairs(DataStore ds) {
		Map<String, PartInsertion> last = new HashMap<>();
		List<PartInsertion[]> pairs = new ArrayList<>();
		for (PartInsertion p : ds.getPartResultHolder().getParts()) {
			String key = getPartKey(p);
			if (key == null)
				continue;
			PartInsertion previous = last.put(key, p);
			if (previous != null && previous.isSuperseded())
				pairs.add(new PartInsertion[] { previous, p });
		}
		return pairs;
	}

	/**
	 * A Pareto chart: bars of the counts, largest first, with the cumulative percentage as a line.
	 * The options decide the labels on the bars and whether the smallest counts are joined as "Others".
	 */
	public static JFreeChart makePareto(String title, String categoryLabel, Map<String, Long> counts) {
		List<Map.Entry<String, Long>> sorted = counts.entrySet().stream().filter(e -> e.getValue() > 0)
				.sorted(Map.Entry.<String, Long>comparingByValue().reversed()).collect(Collectors.toList());
		NewOptionsManager om = NewOptionsManager.getInstance();
		if (om.optionIsTrue(NewOptionsManager.OTHERS_IN_PARETO) && sorted.size() > 10) {
			long others = sorted.subList(9, sorted.size()).stream().mapToLong(Map.Entry::getValue).sum();
			sorted = new ArrayList<>(sorted.subList(0, 9));
			sorted.add(Map.entry("Others", others));
		}
		long total = sorted.stream().mapToLong(Map.Entry::getValue).sum(), running = 0;
		DefaultCategoryDataset bars = new DefaultCategoryDataset(), cumulative = new DefaultCategoryDataset();
		for (Map.Entry<String, Long> e : sorted) {
			running += e.getValue();
			bars.addValue(e.getValue(), "Count", e.getKey());
			cumulative.addValue(100.0 * running / total, "Cumulative %", e.getKey());
		}
		CategoryAxis categoryAxis = new CategoryAxis(categoryLabel);
		if (sorted.size() > 8)
			categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		BarRenderer renderer = new BarRenderer();
		boolean count = om.optionIsTrue(NewOptionsManager.SHOW_PARETO_COUNT), pct = om.optionIsTrue(NewOptionsManager.SHOW_PARETO_PCT);
		if (count || pct) {
			renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator(count && pct ? "{2} ({3})" : pct ? "{3}" : "{2}",
					NumberFormat.getIntegerInstance(), NumberFormat.getPercentInstance()));
			renderer.setBaseItemLabelsVisible(true);
		}
		CategoryPlot plot = new CategoryPlot(bars, categoryAxis, new NumberAxis("Count"), renderer);
		NumberAxis pctAxis = new NumberAxis("Cumulative %");
		pctAxis.setRange(0, 105);
		plot.setRangeAxis(1, pctAxis);
		plot.setDataset(1, cumulative);
		plot.mapDatasetToRangeAxis(1, 1);
		plot.setRenderer(1, new LineAndShapeRenderer());
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		return makeChart(title, plot, false);
	}

	/** Bin numbers from text such as "1, 3-5"; empty for blank text. */
	static Set<Integer> parseBins(String text) {
		Set<Integer> bins = new LinkedHashSet<>();
		for (String part : text.trim().split("[,\\s]+")) {
			if (part.isEmpty())
				continue;
			String[] range = part.split("-", 2);
			int from = Integer.parseInt(range[0].trim()), to = range.length > 1 ? Integer.parseInt(range[1].trim()) : from;
			for (int b = from; b <= to; b++)
				bins.add(b);
		}
		return bins;
	}

	/**
	 * Asks how to draw a wafer map: bins on each wafer (or all wafers on one map) or the failing
	 * dies stacked over the wafers (as counts or percent), hard or soft bins, the bins to show and
	 * the rotation. Without a screen, the wafer bin map of the options. Null when cancelled.
	 */
	public static WaferMap defineCustomWaferMap(DataStore ds) {
		boolean hard = NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map");
		int rotation = WaferMap.getDefaultRotation(ds);
		if (GraphicsEnvironment.isHeadless())
			return new BinWaferMap(ds, false, rotation);
		JComboBox<String> type = new JComboBox<>(new String[] { "Bin map of each wafer", "Bin map, all wafers on one map",
				"Stacked map of failing dies (count)", "Stacked map of failing dies (percent)" });
		JCheckBox hardBins = new JCheckBox("Use hard bins", hard);
		JTextField bins = new JTextField(12);
		JComboBox<Integer> rotate = new JComboBox<>(new Integer[] { 0, 90, 180, 270 });
		rotate.setSelectedItem(rotation);
		JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
		panel.add(new JLabel("Map"));
		panel.add(type);
		panel.add(new JLabel("Bins"));
		panel.add(hardBins);
		panel.add(new JLabel("Only bins (e.g. 1, 3-5; blank: all)"));
		panel.add(bins);
		panel.add(new JLabel("Rotation (degrees)"));
		panel.add(rotate);
		if (!ask(panel, "Custom Wafer Map"))
			return null;
		int t = type.getSelectedIndex();
		WaferMap map = t < 2 ? new BinWaferMap(ds, t == 1, (Integer) rotate.getSelectedItem()) : new StackedBinWaferMap(ds, t == 3);
		map.setRotation((Integer) rotate.getSelectedItem());
		map.setUseHardBin(hardBins.isSelected());
		try {
			map.setSelectedBins(parseBins(bins.getText()));
		} catch (NumberFormatException e) {
			runOnEdt(() -> JOptionPane.showMessageDialog(null, "Not a bin list: " + bins.getText()));
			return null;
		}
		return map;
	}

	/**
	 * Asks what a point of the yield trend stands for: a file, a wafer, a site or a number of
	 * parts in test order. Without a screen, a file or a wafer as the options say. Null when cancelled.
	 */
	public static YieldTrend defineCustomYieldTrend(DataStore ds) {
		YieldTrend.Point point = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.YIELD_TREND_PER_FILE)
				? YieldTrend.Point.FILE : YieldTrend.Point.WAFER;
		if (GraphicsEnvironment.isHeadless())
			return new YieldTrend(ds, point, 0);
		JComboBox<YieldTrend.Point> points = new JComboBox<>(YieldTrend.Point.values());
		points.setSelectedItem(point);
		JTextField size = new JTextField("100", 6);
		JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
		panel.add(new JLabel("One point per"));
		panel.add(points);
		panel.add(new JLabel("Parts per point"));
		panel.add(size);
		if (!ask(panel, "Yield Trend"))
			return null;
		int parts;
		try {
			parts = Integer.parseInt(size.getText().trim());
		} catch (NumberFormatException e) {
			parts = 100;
		}
		return new YieldTrend(ds, (YieldTrend.Point) points.getSelectedItem(), Math.max(1, parts));
	}

	/** The bin's number, with its name when the option says so. */
	public static String getBinLabel(Bin<?> bin) {
		return NewOptionsManager.getInstance().optionIsTrue(Bin.INCLUDE_NAME_IN_DESCRIPTION) ? bin.getBinString(false) : bin.toString();
	}
}
