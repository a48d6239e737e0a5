package spry.ui.pro.chart;

import javax.swing.JMenuItem;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

/**
 * A JFreeChart panel that knows the test limits on its value axis and can zoom that axis to them
 * (a tenth of the limit span is kept on either side).
 */
public class ChartPanel extends org.jfree.chart.ChartPanel {
	private static final long serialVersionUID = 1L;
	private boolean includeScaleToLimits = false;
	private Float lowYLimit, highYLimit;

	public ChartPanel(JFreeChart chart) {
		super(chart);
	}

	/** True adds "Zoom to Limits" to the popup menu. */
	public void setIncludeScaleToLimits(boolean include) {
		if (include && !includeScaleToLimits && getPopupMenu() != null) {
			JMenuItem item = new JMenuItem("Zoom to Limits");
			item.addActionListener(e -> zoomToLimits());
			getPopupMenu().add(item);
		}
		includeScaleToLimits = include;
	}

	public void setLowYLimit(Float lowYLimit) {
		this.lowYLimit = lowYLimit;
	}

	public void setHighYLimit(Float highYLimit) {
		this.highYLimit = highYLimit;
	}

	public void zoomToLimits() {
		Plot plot = getChart() == null ? null : getChart().getPlot();
		ValueAxis axis = plot instanceof XYPlot ? ((XYPlot) plot).getRangeAxis()
				: plot instanceof CategoryPlot ? ((CategoryPlot) plot).getRangeAxis() : null;
		if (axis == null || lowYLimit == null || highYLimit == null || lowYLimit >= highYLimit)
			return;
		double margin = (highYLimit - lowYLimit) / 10.0;
		axis.setRange(lowYLimit - margin, highYLimit + margin);
	}
}
