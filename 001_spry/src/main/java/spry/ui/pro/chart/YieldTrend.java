/*
 * Sorts the counted parts into points, counting the parts and the passing parts of each, then
 * plots each point's pass percent as a line with a value label on every point. FILE, WAFER and
 * SITE each build a key from the part. PARTS has no key, so parts fall into consecutive runs of
 * partsPerPoint in list order. Points keep the order in which their first part appears.
 */
package spry.ui.pro.chart;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JComponent;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

import spry.model.DataStore;
import spry.model.part.PartInsertion;

/**
 * The yield (percent of the counted parts, see ChartHelper.getCountedParts, that passed) of
 * each file, wafer or site, or of each run of a number of parts in test order, as a line.
 */
public class YieldTrend extends DataStoreChart {
	public enum Point {
		FILE("File"), WAFER("Wafer"), SITE("Site"), PARTS("Number of Parts");

		private final String label;

		Point(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private final Point point;
	private final int partsPerPoint;

	public YieldTrend(DataStore ds, Point point, int partsPerPoint) {
		super(ds);
		this.point = point;
		// Clamped to at least 1, so a 0 or negative count becomes 1 and the run division in
		// makeCharts never divides by zero.
		this.partsPerPoint = Math.max(1, partsPerPoint);
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		List<PartInsertion> parts = ChartHelper.getCountedParts(ds);
		// With no counted parts there is no chart. Every point that is created therefore has at
		// least one part.
		if (parts.isEmpty())
			return Collections.emptyList();
		Function<PartInsertion, String> key;
		switch (point) {
		case FILE:
			key = p -> String.valueOf(p.getInsertion());
			break;
		case WAFER:
			// The file prefix is added only when there are several lot insertions, so wafers with
			// the same id from different files stay apart.
			key = p -> (ds.getLotInsertions().size() > 1 ? p.getInsertion() + " " : "") + (p.getWafer() == null ? "" : p.getWafer());
			break;
		case SITE:
			key = p -> "Site " + p.getSite_num();
			break;
		default:
			// PARTS leaves the key null, which selects the run labels below.
			key = null;
		}
		Map<String, int[]> counts = new LinkedHashMap<>();
		for (int i = 0; i < parts.size(); i++) {
			int run = i / partsPerPoint;
			// Example: 25 parts with 10 per point give the labels "1-10", "11-20" and "21-25",
			// because the last run is capped at the part count.
			String k = key != null ? key.apply(parts.get(i))
					: (run * partsPerPoint + 1) + "-" + Math.min(parts.size(), (run + 1) * partsPerPoint);
			// c[0] counts the parts of the point and c[1] counts those not failed.
			int[] c = counts.computeIfAbsent(k, x -> new int[2]);
			c[0]++;
			if (!parts.get(i).isPartFailed())
				c[1]++;
		}
		DefaultCategoryDataset data = new DefaultCategoryDataset();
		// Example: 8 passing of 10 gives 80.0. The divisor is never zero, since an entry exists
		// only once a part was counted into it.
		counts.forEach((k, c) -> data.addValue(100.0 * c[1] / c[0], "Yield %", k));
		CategoryAxis x = new CategoryAxis(point.toString());
		// When there are more than eight points, the category labels are tilted by 45 degrees.
		if (counts.size() > 8)
			x.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		NumberAxis y = new NumberAxis("Yield %");
		// The axis stays fixed at 0 to 105 whatever the data, so a point at 100 keeps some room
		// above it.
		y.setRange(0, 105);
		LineAndShapeRenderer renderer = new LineAndShapeRenderer(true, true);
		// Each point is labelled with its value ({2}) to one decimal place.
		renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator("{2}", new java.text.DecimalFormat("0.0")));
		renderer.setBaseItemLabelsVisible(true);
		JFreeChart chart = ChartHelper.makeChart("Yield Trend by " + point, new CategoryPlot(data, x, y, renderer), false);
		return Collections.singletonList(ChartHelper.makePlainChartPanel(chart, chartSize));
	}

	@Override
	public String getTypeName() {
		return "Yield Trend";
	}
}
