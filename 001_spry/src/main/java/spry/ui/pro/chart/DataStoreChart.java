package spry.ui.pro.chart;

import java.awt.Dimension;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;

import spry.model.DataStore;
import spry.util.NewOptionsManager;

/**
 * A chart (or table) drawn from the parts, results, bins and wafers of a data store. A chart may be
 * made without a store (as a member of a combined chart) and drawn on one later.
 */
public abstract class DataStoreChart {
	protected static Logger logger = Logger.getLogger("spry.ui.pro.chart");
	protected DataStore dataStore;
	protected Dimension chartSize = new Dimension(560, 420);

	protected DataStoreChart(DataStore ds) {
		dataStore = ds;
	}

	/** The panels of the chart for the store (one per test, wafer or file); empty when there is nothing to draw. */
	public List<JComponent> draw(DataStore ds) {
		dataStore = ds;
		return ds == null ? Collections.emptyList() : makeCharts(ds);
	}

	protected abstract List<JComponent> makeCharts(DataStore ds);

	public abstract String getTypeName();

	public String getTitle() {
		return getTypeName() + (dataStore == null ? "" : " - " + dataStore);
	}

	public Dimension getChartSize() {
		return chartSize;
	}

	public void setChartSize(Dimension chartSize) {
		this.chartSize = chartSize;
	}

	public boolean isShowOnePlotAtATime() {
		return NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.SHOW_LARGE_PLOTS)
				|| ChartHelper.getPreferences().getBoolean("Show One Plot", false);
	}
}
