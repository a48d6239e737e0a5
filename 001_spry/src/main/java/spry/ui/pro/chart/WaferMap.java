package spry.ui.pro.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.annotations.XYShapeAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.part.PartInsertion;
import spry.reader.stdf.StdfLotInsertion;
import spry.util.NewOptionsManager;

/**
 * A map of the dies of wafers at their x/y, each die a block painted by its value. The dies are
 * turned by the rotation (degrees, a multiple of 90); y grows downwards, and either axis is
 * reversed as the store's WaferMapConfiguration says. The options show the wafer edge, a grid
 * and text on the dies.
 */
public abstract class WaferMap extends DataStoreChart {
	protected int rotation;
	protected boolean useHardBin = NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map");
	/** The bins to show or count; all when empty. */
	protected Set<Integer> selectedBins = Collections.emptySet();

	protected WaferMap(DataStore ds, int rotation) {
		super(ds);
		this.rotation = rotation;
		chartSize = new java.awt.Dimension(520, 520);
	}

	/** From the flat of the store's wafer configuration (WCR): 0 for a flat down or none, 90 left, 180 up, 270 right. */
	public static int getDefaultRotation(DataStore ds) {
		if (ds != null)
			for (LotInsertion li : ds.getLotInsertions())
				if (li instanceof StdfLotInsertion && ((StdfLotInsertion) li).getWcr() != null) {
					String flat = ((StdfLotInsertion) li).getWcr().getWf_flat();
					return "L".equals(flat) ? 90 : "U".equals(flat) ? 180 : "R".equals(flat) ? 270 : 0;
				}
		return 0;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setUseHardBin(boolean useHardBin) {
		this.useHardBin = useHardBin;
	}

	public void setSelectedBins(Set<Integer> bins) {
		selectedBins = bins;
	}

	protected Integer getBin(PartInsertion p) {
		return useHardBin ? (p.getHardwareBin() == null ? null : p.getHardwareBin().getNumber())
				: (p.getSoftwareBin() == null ? null : p.getSoftwareBin().getNumber());
	}

	/** The dies of each wafer (of each file, when there are several): the last part tested at each x/y. */
	protected Map<String, Map<Die, PartInsertion>> getWafers(DataStore ds) {
		Map<String, Map<Die, PartInsertion>> wafers = new LinkedHashMap<>();
		boolean severalFiles = ds.getLotInsertions().size() > 1;
		for (PartInsertion p : ChartHelper.getParts(ds, true)) {
			if (!p.hasValidXY())
				continue;
			String name = (severalFiles ? p.getInsertion() + " " : "") + (p.getWafer() == null ? "" : p.getWafer().toString());
			wafers.computeIfAbsent(name.trim(), k -> new TreeMap<>()).put(new Die(p.getXLocation(), p.getYLocation()), p);
		}
		return wafers;
	}

	/**
	 * The map of the dies' values: each value painted by the scale, with its text on the die when
	 * given; a legend of the items, or else of the scale.
	 */
	protected JFreeChart makeMap(String title, Map<Die, Double> values, Map<Die, String> text, PaintScale scale,
			LegendItemCollection legend) {
		DefaultXYZDataset data = new DefaultXYZDataset();
		double[][] series = new double[3][values.size()];
		int i = 0;
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Map.Entry<Die, Double> e : values.entrySet()) {
			int[] xy = rotate(e.getKey().x, e.getKey().y);
			series[0][i] = xy[0];
			series[1][i] = xy[1];
			series[2][i++] = e.getValue();
			minX = Math.min(minX, xy[0]);
			maxX = Math.max(maxX, xy[0]);
			minY = Math.min(minY, xy[1]);
			maxY = Math.max(maxY, xy[1]);
		}
		data.addSeries("Dies", series);
		NumberAxis x = new NumberAxis("X"), y = new NumberAxis("Y");
		for (NumberAxis axis : new NumberAxis[] { x, y }) {
			axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			axis.setAutoRangeIncludesZero(false);
			axis.setLowerMargin(0.05);
			axis.setUpperMargin(0.05);
		}
		WaferMapConfiguration config = dataStore.getWaferMapConfiguration();
		x.setInverted(config != null && config.isReverseX());
		y.setInverted(config == null || !config.isReverseY());
		XYBlockRenderer renderer = new XYBlockRenderer();
		renderer.setPaintScale(scale);
		XYPlot plot = new XYPlot(data, x, y, renderer);
		NewOptionsManager om = NewOptionsManager.getInstance();
		boolean grid = om.optionIsTrue(NewOptionsManager.SHOW_SURROUNDING_GRID);
		plot.setDomainGridlinesVisible(grid);
		plot.setRangeGridlinesVisible(grid);
		if (text != null)
			for (Map.Entry<Die, String> e : text.entrySet()) {
				int[] xy = rotate(e.getKey().x, e.getKey().y);
				XYTextAnnotation label = new XYTextAnnotation(e.getValue(), xy[0], xy[1]);
				label.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
				renderer.addAnnotation(label);
			}
		if (om.optionIsTrue(NewOptionsManager.SHOW_WAFER_EDGE) && !values.isEmpty()) {
			double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
			double r = Math.hypot(Math.max(maxX - cx, cx - minX) + 0.5, Math.max(maxY - cy, cy - minY) + 0.5) + 0.25;
			plot.addAnnotation(new XYShapeAnnotation(new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r), new BasicStroke(1.5f), Color.DARK_GRAY));
			x.setRange(cx - r - 0.5, cx + r + 0.5);
			y.setRange(cy - r - 0.5, cy + r + 0.5);
		}
		JFreeChart chart = ChartHelper.makeChart(title, plot, legend != null);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setDomainGridlinePaint(Color.GRAY);
		plot.setRangeGridlinePaint(Color.GRAY);
		if (legend != null) {
			plot.setFixedLegendItems(legend);
		} else {
			PaintScaleLegend scaleLegend = new PaintScaleLegend(scale, new NumberAxis());
			scaleLegend.setPosition(RectangleEdge.RIGHT);
			scaleLegend.setMargin(new RectangleInsets(4, 4, 4, 4));
			scaleLegend.setStripWidth(12);
			chart.addSubtitle(scaleLegend);
		}
		return chart;
	}

	private int[] rotate(int x, int y) {
		switch (((rotation % 360) + 360) % 360) {
		case 90:
			return new int[] { -y, x };
		case 180:
			return new int[] { -x, -y };
		case 270:
			return new int[] { y, -x };
		default:
			return new int[] { x, y };
		}
	}

	/** Blue for the lower bound through green and yellow to red for the upper. */
	protected static PaintScale gradient(double lower, double upper) {
		return new PaintScale() {
			@Override
			public double getLowerBound() {
				return lower;
			}

			@Override
			public double getUpperBound() {
				return upper;
			}

			@Override
			public Paint getPaint(double value) {
				double f = upper > lower ? (value - lower) / (upper - lower) : 0;
				return Color.getHSBColor((float) (0.66 * (1 - Math.max(0, Math.min(1, f)))), 0.85f, 0.95f);
			}
		};
	}

	/** A die position, ordered by y then x. */
	protected static final class Die implements Comparable<Die> {
		final int x, y;

		Die(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public int compareTo(Die o) {
			return y != o.y ? Integer.compare(y, o.y) : Integer.compare(x, o.x);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Die && ((Die) o).x == x && ((Die) o).y == y;
		}

		@Override
		public int hashCode() {
			return 31 * x + y;
		}
	}
}
