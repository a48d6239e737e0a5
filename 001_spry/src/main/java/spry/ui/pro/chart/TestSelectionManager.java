package spry.ui.pro.chart;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;

/**
 * The tests (and the grouping) chosen for the charts of each store. A chart without tests asks
 * here: a dialog lists the store's tests with numeric results, the last choice for the store
 * selected; without a screen the last choice, or else every such test, is taken.
 */
public class TestSelectionManager {
	private static TestSelectionManager instance;
	private final Map<DataStore, List<Test>> selections = new WeakHashMap<>();
	private final Map<DataStore, List<GroupingOptions>> groupings = new WeakHashMap<>();

	public static synchronized TestSelectionManager getInstance() {
		if (instance == null)
			instance = new TestSelectionManager();
		return instance;
	}

	/** Forgets what was chosen for the store. */
	public synchronized void clearDataStore(DataStore ds) {
		selections.remove(ds);
		groupings.remove(ds);
	}

	/** The store's tests that have numeric results (functional tests left out). */
	public static List<Test> getChartableTests(DataStore ds) {
		return ds.getTestHolder().getTestList().getTests().stream().filter(t -> !(t instanceof FunctionalTest))
				.sorted().collect(Collectors.toList());
	}

	/** The tests for the chart (empty when cancelled); the grouping chosen is set on the chart. */
	public List<Test> selectTests(DataStore ds, DataStoreChart chart) {
		List<Test> last;
		List<GroupingOptions> grouping;
		synchronized (this) {
			last = selections.get(ds);
			grouping = groupings.get(ds);
		}
		List<Test> all = getChartableTests(ds);
		if (GraphicsEnvironment.isHeadless()) {
			if (grouping != null && chart instanceof PartTestChart)
				((PartTestChart) chart).setGroupingFields(grouping);
			return last != null ? last : all;
		}
		JList<Test> list = new JList<>(all.toArray(new Test[0]));
		List<Test> preselected = last != null ? last : all.isEmpty() ? all : all.subList(0, 1);
		list.setSelectedIndices(preselected.stream().mapToInt(all::indexOf).filter(i -> i >= 0).toArray());
		PartTestChart partChart = chart instanceof PartTestChart ? (PartTestChart) chart : null;
		List<Object> choices = new ArrayList<>();
		choices.add("None");
		for (GroupingOptions g : GroupingOptions.values())
			if ((g != GroupingOptions.TEST || (partChart != null && partChart.allowsGroupByTest()))
					&& (g != GroupingOptions.CONDITION || !ds.getAllConditionNames().isEmpty()))
				choices.add(g);
		JComboBox<Object> group = new JComboBox<>(choices.toArray());
		List<GroupingOptions> current = grouping != null ? grouping : partChart != null ? partChart.getGroupingFields() : Collections.emptyList();
		if (!current.isEmpty())
			group.setSelectedItem(current.get(0));
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(320, 300));
		JPanel panel = new JPanel(new BorderLayout(4, 4));
		panel.add(scroll, BorderLayout.CENTER);
		if (partChart != null) {
			JPanel south = new JPanel(new BorderLayout(4, 4));
			south.add(new JLabel("Group by"), BorderLayout.WEST);
			south.add(group, BorderLayout.CENTER);
			panel.add(south, BorderLayout.SOUTH);
		}
		if (!ChartHelper.ask(panel, "Select Tests for " + chart.getTypeName()))
			return Collections.emptyList();
		List<Test> chosen = list.getSelectedValuesList();
		List<GroupingOptions> chosenGrouping = group.getSelectedItem() instanceof GroupingOptions
				? Collections.singletonList((GroupingOptions) group.getSelectedItem()) : Collections.emptyList();
		synchronized (this) {
			selections.put(ds, chosen);
			if (partChart != null)
				groupings.put(ds, chosenGrouping);
		}
		if (partChart != null)
			partChart.setGroupingFields(chosenGrouping);
		return chosen;
	}
}
