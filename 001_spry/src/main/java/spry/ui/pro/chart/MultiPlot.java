package spry.ui.pro.chart;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import spry.model.DataStore;
import spry.model.Test;

/**
 * Several charts drawn as one panel: a column for each member chart, a row for each of its
 * panels (each test, wafer or file). Members that chart tests and have none share one choice of
 * tests and grouping, asked once.
 */
public class MultiPlot extends DataStoreChart {
	private final List<DataStoreChart> charts;

	public MultiPlot(DataStore ds, List<DataStoreChart> charts) {
		super(ds);
		this.charts = charts;
		chartSize = new Dimension(420, 320);
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		List<Test> tests = null;
		List<GroupingOptions> grouping = null;
		for (DataStoreChart chart : charts) {
			if (chart instanceof PartTestChart && ((PartTestChart) chart).getTests() == null) {
				PartTestChart partChart = (PartTestChart) chart;
				if (tests == null) {
					tests = TestSelectionManager.getInstance().selectTests(ds, partChart);
					grouping = partChart.getGroupingFields();
				}
				partChart.setTests(tests);
				partChart.setGroupingFields(grouping);
			}
		}
		List<List<JComponent>> columns = new ArrayList<>();
		int rows = 0;
		for (DataStoreChart chart : charts) {
			chart.setChartSize(chartSize);
			List<JComponent> panels = chart.draw(ds);
			if (!panels.isEmpty()) {
				columns.add(panels);
				rows = Math.max(rows, panels.size());
			}
		}
		if (columns.isEmpty())
			return Collections.emptyList();
		JPanel grid = new JPanel(new GridLayout(rows, columns.size(), 4, 4));
		for (int r = 0; r < rows; r++)
			for (List<JComponent> column : columns)
				grid.add(r < column.size() ? column.get(r) : new JPanel());
		return Collections.singletonList(grid);
	}

	@Override
	public String getTypeName() {
		return charts.stream().map(DataStoreChart::getTypeName).collect(Collectors.joining(", "));
	}

	@Override
	public boolean isShowOnePlotAtATime() {
		return false;
	}
}
