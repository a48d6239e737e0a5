package spry.ui.pro.chart;

import javax.swing.JComponent;

import org.jfree.chart.JFreeChart;

/**
 * What a chart made for one test: a JFreeChart, or a component such as a table.
 */
public class ChartOutput {
	private final JFreeChart chart;
	private final JComponent component;

	private ChartOutput(JFreeChart chart, JComponent component) {
		this.chart = chart;
		this.component = component;
	}

	public static ChartOutput getJFreeOutput(JFreeChart chart) {
		return new ChartOutput(chart, null);
	}

	public static ChartOutput getComponentOutput(JComponent component) {
		return new ChartOutput(null, component);
	}

	public JFreeChart getChart() {
		return chart;
	}

	public JComponent getComponent() {
		return component;
	}
}
