/*
 * Builds a MultiPlot of charts made by type name through CreateChartAction.makeChart. Each chart
 * is made without a store and drawn later on the store the MultiPlot holds. The dialog path saves
 * the setting checkboxes to the chart preferences under their own labels and may register the
 * selected types as a custom chart. The other path passes null tests, which MultiPlot fills from a
 * single test selection.
 */
package spry.ui.pro.chart;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import spry.model.DataStore;
import spry.model.Test;
import spry.ui.pro.CreateChartAction;

/**
 * "Combine Plot Types": asks for the chart types to draw side by side, the tests, the grouping
 * and the chart settings (kept in the chart preferences), and may save the types as a custom
 * chart of the Charts menu. Not shown (or without a screen), the plot is a histogram and a box
 * plot of the tests TestSelectionManager gives.
 */
public class MultiPlotDialog {
	/**
	 * Names passed to CreateChartAction.makeChart; the first two are selected by default.
	 */
	private static final String[] TYPES = { "Histogram", "Box Plot", "Trend Chart", "Normal Probability Plot", "Test Bar Chart",
			"Scatter Plot", "Drift Analysis", "Statistics", "Limit Analysis", "Wafer Parametric Map" };
	/**
	 * Labels of the setting checkboxes, also used as their preference keys.
	 */
	private static final String[] SETTINGS = { "Draw limits", "Draw Normal Curve", "Use Anova", "Fit Line Using Method" };
	private MultiPlot plot;

	public MultiPlotDialog(DataStore ds, boolean show) {
		// The dialog runs on the event thread. Without a store, a screen or the show flag, the
		// default plot is built directly with null tests and no grouping.
		if (show && !GraphicsEnvironment.isHeadless() && ds != null)
			ChartHelper.runOnEdt(() -> ask(ds));
		else
			plot = makePlot(ds, Arrays.asList("Histogram", "Box Plot"), null, Collections.emptyList());
	}

	/** The combined chart, or null when the dialog was cancelled. */
	public MultiPlot getPlot() {
		return plot;
	}

	private void ask(DataStore ds) {
		JList<String> types = new JList<>(TYPES);
		types.setSelectedIndices(new int[] { 0, 1 });
		List<Test> all = TestSelectionManager.getChartableTests(ds);
		JList<Test> tests = new JList<>(all.toArray(new Test[0]));
		if (!all.isEmpty())
			tests.setSelectedIndex(0);
		List<Object> choices = new ArrayList<>();
		choices.add("None");
		choices.addAll(Arrays.asList(GroupingOptions.values()));
		JComboBox<Object> grouping = new JComboBox<>(choices.toArray());
		Preferences prefs = ChartHelper.getPreferences();
		JPanel settings = new JPanel(new GridLayout(0, 1));
		List<JCheckBox> boxes = new ArrayList<>();
		for (String s : SETTINGS) {
			// With nothing stored, only "Draw limits" starts checked.
			JCheckBox box = new JCheckBox(s, prefs.getBoolean(s, s.equals("Draw limits")));
			boxes.add(box);
			settings.add(box);
		}
		settings.add(new JLabel("Group by"));
		settings.add(grouping);
		settings.add(new JLabel("Save as custom chart named"));
		JTextField name = new JTextField(14);
		settings.add(name);
		JPanel panel = new JPanel(new BorderLayout(6, 6));
		JScrollPane typeScroll = new JScrollPane(types), testScroll = new JScrollPane(tests);
		typeScroll.setPreferredSize(new Dimension(200, 300));
		testScroll.setPreferredSize(new Dimension(260, 300));
		panel.add(typeScroll, BorderLayout.WEST);
		panel.add(testScroll, BorderLayout.CENTER);
		panel.add(settings, BorderLayout.EAST);
		// Cancelling or choosing no type leaves plot null and saves neither the settings nor a
		// custom chart.
		if (!ChartHelper.ask(panel, "Combine Plot Types") || types.isSelectionEmpty())
			return;
		for (JCheckBox box : boxes)
			prefs.putBoolean(box.getText(), box.isSelected());
		// The types are stored joined by "|", for example "Histogram|Box Plot".
		if (!name.getText().trim().isEmpty())
			CreateChartAction.saveCustomChart(name.getText().trim(), String.join("|", types.getSelectedValuesList()));
		// The "None" choice is not a GroupingOptions, so it gives an empty grouping list.
		plot = makePlot(ds, types.getSelectedValuesList(), tests.getSelectedValuesList(),
				grouping.getSelectedItem() instanceof GroupingOptions ? Collections.singletonList((GroupingOptions) grouping.getSelectedItem())
						: Collections.emptyList());
	}

	private static MultiPlot makePlot(DataStore ds, List<String> types, List<Test> tests, List<GroupingOptions> grouping) {
		List<DataStoreChart> charts = new ArrayList<>();
		for (String type : types) {
			DataStoreChart chart = CreateChartAction.makeChart(null, type, tests);
			// Grouping is set only on charts of tests, and a type that makeChart turns into no
			// chart is skipped.
			if (chart instanceof PartTestChart)
				((PartTestChart) chart).setGroupingFields(grouping);
			if (chart != null)
				charts.add(chart);
		}
		return new MultiPlot(ds, charts);
	}
}
