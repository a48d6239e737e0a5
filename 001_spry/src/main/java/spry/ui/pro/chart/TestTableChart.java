package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.util.GroupResults;

/**
 * A table of rows computed for each test (and rows for the store as a whole, when a table has
 * them), in place of a chart.
 */
public abstract class TestTableChart extends PartTestChart {
	protected TestTableChart(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	protected abstract String[] getColumns();

	/** The rows of the test; of the store as a whole for a null test (none by default). */
	protected abstract List<Object[]> makeRows(Test test, DataStore ds);

	protected List<Test> getDefaultTests(DataStore ds) {
		return TestSelectionManager.getInstance().selectTests(ds, this);
	}

	@Override
	protected List<JComponent> makeCharts(DataStore ds) {
		if (tests == null)
			tests = getDefaultTests(ds);
		List<Object[]> rows = new ArrayList<>(makeRows(null, ds));
		for (Test test : tests)
			rows.addAll(makeRows(test, ds));
		if (rows.isEmpty())
			return Collections.emptyList();
		return Collections.singletonList(new AnalysisTable(getColumns(), rows));
	}

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		return ChartOutput.getComponentOutput(new AnalysisTable(getColumns(), makeRows(test, dataStore)));
	}
}
