/*
 * Builds, draws and shows charts by name, and keeps the list of chart names the UI may offer. That
 * list holds the built-in names plus custom charts, which are '|'-separated lists of chart names
 * stored in the user preferences node of MultiPlot. A user action sets a name and optional test
 * list; actionPerformed reads the current view's data store and calls makeChart on a new thread.
 * makeChart maps the name to a chart, expands custom charts by recursive calls, and draws the
 * result into a dialog only when a data store is present.
 */
package spry.ui.pro;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.Test;
import spry.ui.DataFileView;
import spry.ui.QuickEditApp;
import spry.ui.pro.chart.BinPareto;
import spry.ui.pro.chart.BinWaferMap;
import spry.ui.pro.chart.BoxPlot;
import spry.ui.pro.chart.ChartHelper;
import spry.ui.pro.chart.CustomWaferMapProxy;
import spry.ui.pro.chart.DataStoreChart;
import spry.ui.pro.chart.DriftAnalysis;
import spry.ui.pro.chart.GaugeRR;
import spry.ui.pro.chart.KappaCorrelation;
import spry.ui.pro.chart.LimitAnalysisPanel;
import spry.ui.pro.chart.MultiPlot;
import spry.ui.pro.chart.MultiPlotDialog;
import spry.ui.pro.chart.NormalPlot;
import spry.ui.pro.chart.ParametricWaferMap;
import spry.ui.pro.chart.PartTestHistogram;
import spry.ui.pro.chart.PartTestXYChart;
import spry.ui.pro.chart.ScatterPlot;
import spry.ui.pro.chart.StackedBinWaferMap;
import spry.ui.pro.chart.StatsPanel;
import spry.ui.pro.chart.TestBarChart;
import spry.ui.pro.chart.TestFailPareto;
import spry.ui.pro.chart.TestStatisticsTable;
import spry.ui.pro.chart.WaferMap;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

public class CreateChartAction extends AbstractAction
{
	/**
	 * Some names carry a trailing space, but makeChart trims the action and compares against
	 * trimmed literals, so the spaces never affect matching.
	 */
	public static String[] supportedChartNames =
	{
		"Combine Plot Types",
		"Bin Pareto",
		"Bin Failure Pareto",
		"Box Plot ",
		"Drift Analysis ",
		"Gauge R&R",
		"Histogram ",
		"Kappa Correlation",
		"Limit Analysis",
		"Normal Probability Plot ",
		"Scatter Plot",
		"Stacked Bin Map",
		"Statistics ",
		"Test Fail Pareto",
		"Trend Chart ",
		"Wafer Bin Map",
		"Wafer Map, Custom Stacked or Bin",
		"Wafer Parametric Map",
		"Yield Trend",
		"Test Bar Chart"
	};

	private static final long serialVersionUID = 1L;

	private Object chartParam = null;
	private String commandName = null;
	static Logger logger = Logger.getLogger("spry.ui");

	/**
	 * Tree set, so names come back sorted; holds the built-in names plus every custom chart name.
	 */
	private static Set<String> supportedChartNameSet = Sets.newTreeSet();
	/**
	 * Maps a custom chart name to the chart names it combines, e.g. the stored value
	 * "Histogram|Box Plot" becomes ["Histogram", "Box Plot"].
	 */
	private static Map<String, String[]> customChartActions = Maps.newTreeMap();
	/**
	 * Keys in the same preferences node that hold plot settings rather than custom charts; the
	 * static block skips them when loading custom charts.
	 */
	private static Set<String> nonChartOptions = ImmutableSet.<String>builder()
		   .add("SaveDirectory")
		   .add("Draw Normal Curve")
		   .add("Draw Separate Plot")
		   .add("Label Group Values")
		   .add("Show One Plot")
		   .add("Draw PAT limits")
		   .add("Draw limits")
		   .add("Filter outliers")
		   .add("Fit Line Using Method")
		   .add("Separate pins")
		   .add("Sequential Groups")
		   .add("Show One Plot")
		   .add("TitleFont")
		   .add("TitleFontSize")
		   .add("Use Anova")
		   .add("Sigma Choice")
		   .build();

	/**
	 * Runs once when the class loads: built-in names first, then every other key in the
	 * preferences node is taken as a custom chart. If the store can't be read, only the stack
	 * trace is printed and the built-in names remain.
	 */
	static 
	{
		for (String name : supportedChartNames)
			supportedChartNameSet.add(name);
		
		Preferences prefs = Preferences.userNodeForPackage(MultiPlot.class);
		try 
		{
			for (String name : prefs.keys()) 
			{
				if (!nonChartOptions.contains(name)) 
				{
					supportedChartNameSet.add(name);
					String actionStr = prefs.get(name, null);
					if (actionStr != null) 
					{
						// split takes a regular expression, so the pipe must be escaped.
						String[] actions = actionStr.split("\\|");				
						customChartActions.put(name, actions);
						logger.fine("Add custom action " + name);
					}
				}
			}
		} 
		catch (BackingStoreException bs) 
		{
			bs.printStackTrace();
		}
	}
	
	/**
	 * Saves the chart and lists it as supported; makeChart and getCustomChartNames see it at once.
	 */
	public static void saveCustomChart(String name, String value)
	{
		Preferences prefs = Preferences.userNodeForPackage(MultiPlot.class);		
		prefs.put(name, value);
		supportedChartNameSet.add(name);
		customChartActions.put(name, value.split("\\|"));
	}
	
	public static Collection<String> getCustomChartNames()
	{
		// Returns the map's live key set in sorted order, so later saves and deletes show through
		// it.
		return customChartActions.keySet();
	}
	
	/**
	 * A null name is ignored; otherwise the name leaves the preferences, the supported set and the
	 * custom map alike.
	 */
	public static void deleteCustomChart(String name)
	{
		if (name == null)
			return;
		Preferences prefs = Preferences.userNodeForPackage(MultiPlot.class);		
		prefs.remove(name);
		supportedChartNameSet.remove(name);
		customChartActions.remove(name);
	}

	/**
	 * The live, mutable set, not a copy.
	 */
	public static Set<String> getSupportedChartNames()
	{
		return supportedChartNameSet;
	}
	
	public static CreateChartAction getChartAction(String typeName)
	{
		return new CreateChartAction(typeName, null);
	}
	
	public static CreateChartAction getParameterizedChartAction(String typeName, Object param)
	{
		return new CreateChartAction(typeName, param);
	}

	/**
	 * Label is the name alone when there is no parameter; otherwise name + "for " + a summary. A
	 * list of 5 tests with name "Histogram " gives "Histogram for 5 Selected Tests"; a list of 3
	 * or fewer uses the list's toString, and the name's trailing space supplies the gap.
	 */
	private CreateChartAction(String name, Object param)
	{
		super(
			(param == null) ? name :
			(name + "for " + ((param instanceof List && ((List<?>)param).size() > 3) ?
						((List<?>)param).size() + " Selected Tests" 
					: param.toString())));
		chartParam = param;
		commandName = name;
	}
	
	/**
	 * With no event the stored command name is used. The data store is read and the chart built on
	 * a separate thread, so the caller returns at once; anything thrown there is only logged as a
	 * warning.
	 */
	public void actionPerformed(ActionEvent arg0)
	{
		final String actionCommand = (arg0 == null) ?
				commandName : arg0.getActionCommand();
		Runnable runnable = new Runnable() {

			public void run()
			{
				DataStore ds = getDataStore();
				try
				{
					if (ds == null)
						System.out.println("DS is null in run");
					makeChart(ds, actionCommand, (List<Test>)chartParam);
				}
				catch (Throwable t)
				{
					logger.warning(StringUtils.getStackTraceString(t));
				}
			}
		};
		Thread t = new Thread(runnable);
		t.start();
	}
	
	@SuppressWarnings("unchecked")
	static public DataStoreChart makeChart(DataStore ds, String action, Test test)
	{
		List<Test> testList = Lists.newArrayList();
		testList.add(test);
		return makeChart(ds, action, testList);
	}
	
	@SuppressWarnings("unchecked")
	static public DataStoreChart makeChart(DataStore ds, String action, List<Test> tests)
	{
		DataStoreChart chart = null;
		boolean isMultiPlot = false;

		action = action.trim();
		if (action.equals("Wafer Bin Map".trim())) 
		{
			chart = new BinWaferMap(ds, false, WaferMap.getDefaultRotation(ds));
		}
		else if (action.equals("Stacked Bin Map".trim())) 
		{
			chart = new StackedBinWaferMap(ds, false);
		}
		else if (action.equals("Bin Pareto".trim()))
		{
			boolean useHardBin = NewOptionsManager.getInstance()
				.optionIsTrue("Use Hard Bin in Summary and Wafer Map");
			chart = new BinPareto(ds, useHardBin, true);
		}
		else if (action.equals("Bin Failure Pareto".trim()))
		{
			boolean useHardBin = NewOptionsManager.getInstance()
				.optionIsTrue("Use Hard Bin in Summary and Wafer Map");
			chart = new BinPareto(ds, useHardBin, false);
		}
		else if (action.contains("Statistics ".trim())) 
		{
			chart = new StatsPanel(ds, tests);
		}
		else if (action.contains("Limit Analysis"))
		{
			chart = new LimitAnalysisPanel(ds, tests);
		}
		else if (action.contains("Trend Chart ".trim())) 
		{
			chart = new PartTestXYChart(ds, tests);
		}
		else if (action.contains("Drift Analysis ".trim())) 
		{
			chart = new DriftAnalysis(ds, tests);
		}
		else if (action.contains("Histogram ".trim())) 
		{
			chart = new PartTestHistogram(ds, tests);
		}
		else if (action.contains("Normal Probability Plot ".trim())) 
		{
			chart = new NormalPlot(ds, tests);
		}
		else if (action.contains("Test Fail Pareto".trim())) 
		{
			chart = new TestFailPareto(ds);
			System.out.println("made " + chart);
		}
		else if (action.contains("Test Bar Chart".trim())) 
		{
			chart = new TestBarChart(ds, tests);
		}
		else if (action.contains("Box Plot ".trim())) 
		{
			chart = new BoxPlot(ds, tests);
		}
		else if (action.contains("Scatter Plot".trim())) 
		{
			chart = new ScatterPlot(ds);
		}
		else if (action.contains("Yield Trend".trim())) 
		{
			chart = ChartHelper.defineCustomYieldTrend(ds);
		}
		else if (action.contains("Combine Plot Types".trim())) 
		{
			MultiPlotDialog mpd = new MultiPlotDialog(ds, true);
			chart = mpd.getPlot();
			isMultiPlot = true;
		}
		else if (action.contains("Wafer Parametric Map".trim())) 
		{
			chart = new ParametricWaferMap(ds, tests);
		}
		else if (action.contains("Test Stats Table".trim())) 
		{
			chart = new TestStatisticsTable(ds, tests);
		}
		else if (action.contains("Kappa Correlation".trim())) 
		{
			chart = new KappaCorrelation(ds);
		}
		else if (action.contains("Wafer Map, Custom Stacked or Bin".trim())) 
		{
			// A null data store, as in the nested calls for custom charts, gets a proxy instead of
			// a map built from data.
			if (ds == null)
				chart = new CustomWaferMapProxy();
			else
				chart = ChartHelper.defineCustomWaferMap(ds);
		}
		else if (action.contains("Gauge R&R".trim())) 
		{
			chart = new GaugeRR(ds, tests);
		}
		else // check for custom charts
		{
			if (customChartActions.containsKey(action)) 
			{
				List<DataStoreChart> charts = Lists.newArrayList();
				for (String nextChart : customChartActions.get(action)) 
				{
					// Nested charts are built with no data store and no tests, so the recursive
					// call only returns them and never displays them; the combined MultiPlot is
					// drawn once with the real store.
					DataStoreChart nestedChart = makeChart(null, nextChart, (List<Test>)null);
					if (nestedChart != null) 
						charts.add(nestedChart);

				}
				if (charts.size() > 0) 
				{
					chart = new MultiPlot(ds, charts);
					isMultiPlot = true;
				}					
			}
		}
		// Drawing and display happen only with both a chart and a data store; otherwise the chart
		// is returned undrawn.
		if (chart != null && ds != null)
			displayCharts(chart.draw(ds), isMultiPlot, chart);
		else if (chart == null)
			System.out.println("Chart is null");
		else
			System.out.println("ds was null for " + chart);
		
		return chart;
	}
	
	/**
	 * Shows the drawn components in one dialog using the chart's title, size and
	 * one-plot-at-a-time setting.
	 */
	static public void displayCharts(List<JComponent> charts, boolean isMultiPlot, DataStoreChart chart)
	{
		ChartHelper.showPanelsInDialog(charts,
				chart.getTitle(),
				chart.getChartSize(),
				chart.isShowOnePlotAtATime());
	}
	
	/**
	 * Null when no view is open, which makeChart then treats as the undrawn case.
	 */
	private DataStore getDataStore()
	{
		DataFileView dfView = QuickEditApp.getInstance().getCurrentView();
		if (dfView == null)
			return null;
		return dfView.getDataStore();
	}

	
}
