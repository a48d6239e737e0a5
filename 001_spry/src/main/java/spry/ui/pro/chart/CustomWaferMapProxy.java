package spry.ui.pro.chart;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import spry.model.DataStore;

/**
 * Stands for a custom wafer map before there is a store to define it on (a member of a combined
 * chart): drawing it asks for the map (ChartHelper.defineCustomWaferMap) and draws that.
 */
public class CustomWaferMapProxy extends DataStoreChart {
	public CustomWaferMapProxy() {
		super(null);
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		WaferMap map = ChartHelper.defineCustomWaferMap(ds);
		return map == null ? Collections.emptyList() : map.draw(ds);
	}

	@Override
	public String getTypeName() {
		return "Wafer Map, Custom Stacked or Bin";
	}
}
