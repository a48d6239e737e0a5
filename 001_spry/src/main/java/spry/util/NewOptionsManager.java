/*
 * Keeps one process-wide table of named options, keyed by a descriptive string, whose values are
 * read from and written back to user Preferences under that same string. Names not in the table
 * are looked up in a Properties object, which the constructor fetches by reflection or setProps
 * replaces. Options are also grouped into named context lists. Every change made through setOption
 * is saved and then reported to registered listeners outside the lock. The transient methods flip
 * boolean options for a while and record what restoreTransientOptions needs to put them back.
 */
package spry.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class NewOptionsManager {

	/**
	 * Built on the first getInstance call and never replaced.
	 */
	private static NewOptionsManager instance;

	/**
	 * A TreeMap, so getOptions and getAllOptions iterate in alphabetical order of option name.
	 */
	private Map<String, NewOption> options;

	private HashSet<NewOptionChangeListener> listeners;
	/**
	 * Maps a context name to the option names listed under it, in insertion order.
	 * addOptionToContext appends without checking, so a name can appear twice if createOption is
	 * called again with the same context.
	 */
	private Map<String, List<String>> contextOptions = new HashMap<String, List<String>>();
	private Preferences prefs;
	/**
	 * Stays null if the reflective lookup in the constructor fails; getOption then returns null
	 * for any name not in the table.
	 */
	private Properties props = null;
	/**
	 * Names that unsetTransientOption turned off from true, which restoreTransientOptions turns
	 * back on; the set below holds names turned on from false. Both are created on first use and
	 * are TreeSets, so a restore runs in name order.
	 */
	private Set<String> transientOptionsToSet;
	private Set<String> transientOptionsToUnset;

	// options used in many places

	public static final String USE_QRTAG = "Use QRTAG GDR Entries as Part ID";

	/**
	 * Each constant's text is both the options-map key and the Preferences key, so changing the
	 * text of one means its earlier saved value is no longer read.
	 */
	public static final String USE_PART_TEXT = "Use Part Text as Part ID";

	public static final String SHOW_EMPTY_BINS = "Show Empty Bins";

	public static final String INCLUDE_HEAD = "Include Head in Site Description";

	public static final String INCLUDE_BIN_NAME_IN_DESCRIPTION = "Include Bin Name in Description";

	public static final String INCLUDE_LOTS_IN_SUMMARY = "Include Lots";

	public static final String SEPARATE_LOTS_BY_STAGE = "Separate Lots by Test Stage";

	public static final String INCLUDE_SUBLOTS_IN_SUMMARY = "Include Sublots";

	public static final String INCLUDE_SITES_IN_SUMMARY = "Include Site Results";

	/**
	 * A context name, not an option name; initOptions lists three file-loading options under it.
	 */
	public static String FILE_LOADING = "File Loading";

	public static final String USE_PIN_PHYSICAL_NAME = "Describe Pin With Physical Name";

	public static final String USE_PIN_CHANNEL_NAME = "Describe Pin With Channel Name";

	public static final String USE_PIN_LOGICAL_NAME = "Describe Pin With Logical Name";

	public static final String CREATE_MISSING_PRR = "Create Missing PRR";

	public static final String TRUNCATE_TEST_NAMES = "Truncate Test Names at First Space";

	public static final String ALWAYS_RECREATE_SUMMARIES = "Always Recreate STDF Summary Records";

	public static final String ZOOM_TO_LIMITS = "Default Zoom to Limits";

	public static final String SHOW_CONDITIONS = "Read Test Conditions from DTR with COND:name=value,[name=value]...";

	public static final String SHOW_CONFIGURED_CONDITIONS = "Read Test Conditions from DTR with Custom Key Name";

	public static final String MERGE_MULTIPLE_OPEN = "Merge Simultaneously Opened Files";

	public static final String MERGE_WAFERS_WHEN_MERGING = "Merge Wafers When Merging Files";

	public static final String MAXIMIZE_PLOT_WINDOW = "Maximize Plot Window Size";

	public static final String SORT_TESTS_TEST_ORDER = "Sort Tests By Test Order";

	public static final String FORMAT_UNSCALED_RESULTS = "Display Unscaled Test Results Using Format String";

	public static final String FORMAT_TEST_RESULTS = "Display Scaled Test Results Using Format String";

	public static final String SCALE_TEST_RESULTS = "Display Scaled Test Results";

	public static final String INCLUDE_BIN_COUNT_IN_MAP = "Include Bin Count in Wafer Map";

	public static final String INCLUDE_BIN_PCT_IN_MAP = "Include Bin Percent in Wafer Map";

	public static final String SHOW_BIN_NUMBER_ON_MAP = "Show Bin Number on Wafer Map";

	public static final String SHOW_WAFER_EDGE = "Show Wafer Edge on Wafer Map";

	public static final String SHOW_LARGE_PLOTS = "Show One Plot Per Page";

	public static final String SMALL_PLOT_POINT_SIZE = "Use Small Point Size In Charts";

	public static final String ALLOW_TEST_NUMBER_REUSE = "Allow Multiple Tests Per Number";

	public static final String ALLOW_TEST_NAME_REUSE = "Allow Multiple Tests Per Name";

	public static final String REUSE_TEST_LIMITS = "Allow Multiple Tests Per Number But Share Limits";

	public static final String USE_GMT = "Use UTC Instead of Local Time";

	public static final String INCLUDE_UNITS = "Include Units in Displayed Test Name";

	public static final String USE_UPDATED_LIMITS = "Use Current Limits When Recreating Summaries";

	public static final String FORCE_SUPERSEDE_DUPLICATE_XY = "Force Superseding of Duplicate X/Y Parts";

	public static final String FORCE_SUPERSEDE_DUPLICATE_PARTID = "Force Superseding of Duplicate Partids";

	public static final String PARETO_PER_FILE = "Generate Separate Pareto Per File";

	public static final String SHOW_PARETO_PCT = "Show Pct on Pareto";

	public static final String SHOW_PARETO_COUNT = "Show Count on Pareto";

	public static final String OTHERS_IN_PARETO = "Include Others Category in Paretos";

	public static final String REVERSE_Y = "Reverse Y Axis of Wafer Map";

	public static final String REVERSE_X = "Reverse X Axis of Wafer Map";

	public static final String SHOW_SURROUNDING_GRID = "Show Surrounding Grid on Wafer Map";

	public static final String YIELD_TREND_PER_FILE = "One Point Per File on Yield Trend";

	public static final String USE_PART_AS_X = "Use Partid as X Value in Trend Charts";

	public static final String WAFER_INFO_FROM_DTR = "Read Wafer Info from DTR";

	public static final String MERGE_PROGRAMS = "Merge Programs When Loading Multiple Files";

	public static final String ASSUME_ORIGINAL_MATCH = "Assume Missing Retest Point Matches Original in Kappa";

	public static final String INCLUDE_ONLY_LAST = "Include Only Last Result for Each Test for Each Part";

	public static final String SEPARATE_TEST_PER_MPR_PIN = "Make Separate Test Per MPR PIN";

	public static final String ALLOW_VARIABLE_LIMITS = "Allow Variable Limits";

	public static final String INCLUDE_OUT_OF_SEQUENCE_RESULTS = "Include Out Of Sequence Test Results";

	public static final String TEST_TIME_AS_TEST = "Store Part Test Time As Test";

	public static final String EXPECT_UNIT = "Expect Unit for All Tests";

	public static final String EXPECT_ALL_TESTS = "Expect All Tests For Every Passed Unit";

	public static final String SHOW_FIRST_FAIL_TEST_ONLY = "Show Only First Failed Test";

	public static NewOptionsManager getInstance() {
		// The test and the construction run under the class lock, so concurrent first calls build
		// one instance and read Preferences once.
		synchronized (NewOptionsManager.class) {
			if (instance == null) {
				instance = new NewOptionsManager();
			}
		}
		return instance;
	}

	/**
	 * private constructor
	 * 
	 */
	private NewOptionsManager() {
		// Per-user node for this package: createOption reads stored values from it and setOption
		// writes to it.
		prefs = Preferences.userNodeForPackage(NewOptionsManager.class);
		try {
			// application properties are read reflectively from the application class
			@SuppressWarnings("rawtypes")
			Class qe;
			Method m;
			String appName = "spry.ui.QuickEdit";
			qe = Class.forName(appName);
			// getMethod throws rather than returning null when the method is absent, and invoke
			// with a null target needs getProperties to be static. Every failure ends in the empty
			// catch below and leaves props null.
			m = qe.getMethod("getProperties", (Class[]) null);
			if (m != null) {
				props = (Properties) m.invoke(null, (Object[]) null);
			}
		} catch (Exception e) {
		}

		listeners = new HashSet<NewOptionChangeListener>();
		initOptions();
	}

	private void initOptions() {
		// Each createOption below first looks for a stored value in Preferences, so a saved user
		// choice overrides the default given here; a name already present is left as it is.
		options = new TreeMap<String, NewOption>();
		// options relating to parts
		createOption(USE_QRTAG, false, "Parts");
		createOption(USE_PART_TEXT, false, "Parts");
		createOption(CREATE_MISSING_PRR, false, "Parts");

		// options relating to PTRs
		createOption("Show PF Per Test", false, "Parametric Results");
		createOption("Ignore Test Plan Delimiter", true, "Parametric Results");

		// wafer map options
		NewOption inc = createOption(INCLUDE_BIN_NAME_IN_DESCRIPTION, false, "Wafer Bin Map");
		// Adds "Charts" to the option object itself, not to contextOptions; recheckContexts is
		// what copies an option's own contexts into the context lists.
		inc.addContext("Charts");
		createOption(SHOW_BIN_NUMBER_ON_MAP, false, "Wafer Bin Map");
		createOption(SHOW_WAFER_EDGE, true, "Wafer Bin Map");

		createOption(MAXIMIZE_PLOT_WINDOW, false, "Charts");
		createOption(SMALL_PLOT_POINT_SIZE, true, "Charts");

		// These string literals equal PARETO_PER_FILE, SHOW_PARETO_COUNT, SHOW_PARETO_PCT and
		// OTHERS_IN_PARETO, so they create the entries that those constants look up.
		createOption("Generate Separate Pareto Per File", true, "Charts");
		createOption("Show Count on Pareto", true, "Charts");
		createOption("Show Pct on Pareto", false, "Charts");
		createOption("Include Others Category in Paretos", false, "Charts");

		createOption("One Point Per File on Yield Trend", true, "Charts");
		createOption("Use Partid as X Value in Trend Charts", false, "Charts");

		createOption("Include Goal Cpk in TestStatsTable When Set", true, "Charts");
		// A NoClassDefFoundError thrown in this block skips the rest of the block, but the options
		// after the catch are still created.
		try {
			createOption(SORT_TESTS_TEST_ORDER, true, "Parametric Results");
			createOption(FORMAT_UNSCALED_RESULTS, false, "Parametric Results");
			createOption(FORMAT_TEST_RESULTS, false, "Parametric Results");
			createOption(SCALE_TEST_RESULTS, false, "Parametric Results");
			createOption(USE_PIN_CHANNEL_NAME, true, "Parametric Results");
			createOption(USE_PIN_LOGICAL_NAME, false, "Parametric Results");
			createOption(USE_PIN_PHYSICAL_NAME, false, "Parametric Results");
			createOption("Show Cycle Count for FTR", false, "Parametric Results");
			createOption("Use Part Sequence Instead of Part ID", false, "Parametric Results");
			createOption("Show Non-Test Rows First in Results by Test", false, "Parametric Results");
			createOption(SHOW_FIRST_FAIL_TEST_ONLY, false, "Parametric Results");
			createOption(INCLUDE_BIN_COUNT_IN_MAP, false, "Wafer Bin Map");
			createOption(INCLUDE_BIN_PCT_IN_MAP, false, "Wafer Bin Map");

			createOption(REVERSE_Y, false, "Wafer Bin Map");
			createOption(REVERSE_X, false, "Wafer Bin Map");
			createOption(SHOW_SURROUNDING_GRID, false, "Wafer Bin Map");
			createOption(SHOW_LARGE_PLOTS, false, "Charts");
			createOption("Default Zoom to Limits", false, "Charts");
			createOption("Assume Missing Retest Point Matches Original in Kappa", true, "Charts");
			createOption("Use Hard Bin in Summary and Wafer Map", true, "Wafer Bin Map");

			createOption(SHOW_EMPTY_BINS, true, "File Summary");
			createOption(INCLUDE_SITES_IN_SUMMARY, true, "File Summary");
			createOption(INCLUDE_SUBLOTS_IN_SUMMARY, true, "File Summary");
			createOption(INCLUDE_LOTS_IN_SUMMARY, true, "File Summary");
			createOption(SEPARATE_LOTS_BY_STAGE, false, "File Summary");
			createOption("Include Soft Bins in Summary", true, "File Summary");
			createOption("Include Hard Bins in Summary", false, "File Summary");
			createOption(INCLUDE_HEAD, false, "File Summary");
			createOption(INCLUDE_ONLY_LAST, false, "File Summary");
			// A null context puts the option in the table without listing it under any context.
			createOption(INCLUDE_OUT_OF_SEQUENCE_RESULTS, false, null);
		} catch (NoClassDefFoundError ncdf) {

		}
		createOption("Include Test Number in Displayed Test Name", true, "Tests");
		createOption("Include Test Name in Displayed Test Name", true, "Tests");
		createOption(MERGE_PROGRAMS, false, "Tests");
		createOption(TEST_TIME_AS_TEST, false, "Tests");
		NewOption pin = createOption(SEPARATE_TEST_PER_MPR_PIN, true, "Tests");
		// Lists the option under "Parametric Results" as well as "Tests".
		addOptionToContext(pin, "Parametric Results");
		createOption("Include Original Results of Retested Parts in Counts", false, "Parts");
		createOption("Save All Test Info In Every Record", true, "File Saving");
		createOption(SHOW_CONDITIONS, false, null);
		createOption(SHOW_CONFIGURED_CONDITIONS, false, null);
		createOption(WAFER_INFO_FROM_DTR, false, null);
		createOption("Show Limits as First Rows", false, "Parametric Results");
		createOption(ALWAYS_RECREATE_SUMMARIES, false, FILE_LOADING);
		createOption(MERGE_MULTIPLE_OPEN, false, FILE_LOADING);
		createOption(MERGE_WAFERS_WHEN_MERGING, false, FILE_LOADING);

		createOption(ALLOW_TEST_NUMBER_REUSE, true, "Tests");
		createOption(ALLOW_TEST_NAME_REUSE, true, "Tests");
		createOption(INCLUDE_UNITS, false, "Tests");
		createOption(TRUNCATE_TEST_NAMES, false, "Tests");
		createOption(ALLOW_VARIABLE_LIMITS, false, "Tests");
		createOption(USE_GMT, false, null);
		createOption(USE_UPDATED_LIMITS, false, "File Summary");
		createOption(REUSE_TEST_LIMITS, false, "Tests");
		createOption(FORCE_SUPERSEDE_DUPLICATE_XY, false, "Parts");

		createOption(FORCE_SUPERSEDE_DUPLICATE_PARTID, false, "Parts");
		// USE Validation Context
		createOption(EXPECT_UNIT, false, "Validation");
		createOption(EXPECT_ALL_TESTS, true, "Validation");
	}

	public Iterable<String> getOptions() {
		synchronized (this) {
			// Returns the live key view; the lock covers only fetching it, so the caller iterates
			// without the lock.
			return options.keySet();
		}
	}

	public Collection<NewOption> getAllOptions() {
		return options.values();
	}

	/**
	 * returns the value of the specified option, or its default value if none is set; unknown options are looked up
	 * in the application properties
	 * 
	 * @param name
	 * @return
	 */
	public Object getOption(String name) {
		NewOption o;
		synchronized (this) {
			o = options.get(name);

			if (o != null) {
				// o.value is filled in by setOption; until then defaultValue answers. For example,
				// an option built with true and later set false returns false.
				if (o.value != null) return o.value;
				return o.defaultValue;
			} else if (props != null) {
				try {
					// Only names missing from the table reach props; once setOption has created a
					// name, props is no longer consulted for it.
					return props.get(name);
				} catch (Exception mpe) {
					mpe.printStackTrace();
					return null;
				}
			}
			return null;
		}
	}

	public boolean optionIsTrue(String name) {
		// Compares identity with Boolean.TRUE. Values from prefs.getBoolean or autoboxing are that
		// canonical instance, while an option holding the String "true" gives false.
		return getOption(name) == Boolean.TRUE;
	}

	/**
	 * set the specified option value, creating the option if it does not exist, store it in the preferences and
	 * notify the listeners if the value changed
	 * 
	 * @param name
	 * @param value
	 */
	public void setOption(String name, Object value) {

		boolean notify = false;
		NewOption o = null;
		synchronized (this) {
			o = options.get(name);
			if (o == null) {
				// An unknown name is created here with no context, so it is in no context list,
				// and this first setting always notifies.
				o = new NewOption(name, value, value, null);
				options.put(name, o);
				notify = true;
			} else {
				Object oldValue = o.value;
				o.value = value;
				// A change is judged by equals, so setting Boolean.TRUE twice notifies only once;
				// an option whose value was still null always notifies.
				if (oldValue == null || !oldValue.equals(value)) notify = true;
			}
			if (value instanceof Boolean) {
				prefs.putBoolean(name, (Boolean) value);
			} else {
				// Non-boolean values are saved as their toString text, so value must not be null;
				// createOption reads such values back as strings.
				prefs.put(name, value.toString());
			}
		}
		// Listeners run after the lock is released, so other threads can use the manager while
		// listeners execute.
		if (notify && o != null) notifyListeners(o);
	}

	private void notifyListeners(NewOption o) {
		Set<NewOptionChangeListener> oldListeners = null;
		try {
			synchronized (this) {
				// Iterating over a copy lets a listener add or remove listeners during
				// notification without disturbing this loop.
				oldListeners = new HashSet<NewOptionChangeListener>(listeners);
			}
		} catch (ConcurrentModificationException c) {
			System.out.println("cme");
		}
		if (oldListeners != null) {
			for (NewOptionChangeListener l : oldListeners) {
				l.optionValueChanged(o.name, o.value);
			}
		}
	}

	/**
	 * @param name
	 * @param def
	 * @param context
	 */
	public NewOption createOption(String name, Object def, String context) {
		synchronized (this) {
			NewOption o = options.get(name);
			if (o == null) {
				// A null default becomes the empty string, so the option is read from Preferences
				// as a string.
				if (def == null) def = "";
				Object value;
				if (def instanceof Boolean) {
					// The saved preference wins, and def is used only when nothing was stored
					// under this name; def true with false saved earlier gives false.
					value = prefs.getBoolean(name, (Boolean) def);
				} else {
					value = prefs.get(name, def.toString());
				}
				o = new NewOption(name, null, value, context);
				options.put(name, o);
			}
			// Runs even when the option already existed, so each repeat call with a context
			// appends the name to that list again.
			if (context != null) addOptionToContext(o, context);
			return o;
		}
	}

	/**
	 * @param o
	 * @param context
	 */
	private void addOptionToContext(NewOption o, String context) {
		List<String> contextOptionList = contextOptions.get(context);
		if (contextOptionList == null) {
			contextOptionList = Lists.newArrayList();
			contextOptions.put(context, contextOptionList);
		}
		contextOptionList.add(o.getName());
	}

	public Collection<String> getOptionContexts() {
		synchronized (this) {
			// HashMap key view, so the order of contexts is unspecified.
			return contextOptions.keySet();
		}
	}

	/**
	 * @param context
	 * @return
	 */
	public List<String> getContextOptionList(Object context) {
		synchronized (this) {
			// Null for a context under which no option was ever listed, otherwise the live list.
			return contextOptions.get(context);
		}
	}

	/**
	 * add an option change listener
	 * 
	 * @param o
	 */
	public void addListener(NewOptionChangeListener o) {
		synchronized (this) {
			if (o != null) {
				// A null listener is ignored, and a listener equal to one already registered is
				// not added again.
				if (!listeners.contains(o)) listeners.add(o);
			}
		}
	}

	/**
	 * remove the specified option change listener
	 * 
	 * @param o
	 */
	public void removeListener(NewOptionChangeListener o) {
		synchronized (this) {
			if (o != null) listeners.remove(o);
		}
	}

	/**
	 * The contains test stops repeat calls from appending a name twice; each call scans every
	 * option and all of its contexts.
	 */
	private void recheckContexts() {
		// lists each option also under the contexts added to the option itself (NewOption.addContext)
		for (NewOption o : options.values())
			for (String c : o.getContexts())
				if (contextOptions.get(c) == null || !contextOptions.get(c).contains(o.getName())) addOptionToContext(o, c);
	}

	/**
	 * @param logger
	 */
	public void logOptions(final Logger logger) {
		// This iterates under the lock, so setOption cannot add an option meanwhile. Output lines
		// read "name,value", and options with a null value are skipped.
		synchronized (this) {
			options.entrySet().forEach(e -> {
				// getOption takes the lock this thread already holds, which Java monitors allow.
				// It falls back to the default when no value was set, so the log shows the values
				// in effect.
				Object o = getOption(e.getKey());
				if (e.getValue() != null && o != null)
					logger.info(String.format("%s,%s", e.getKey(), o.toString()));
			});
		}
	}

	/**
	 * @param newValue
	 */
	public void setProps(Properties newValue) {
		// Replaces the fallback properties that getOption uses for unknown names, then brings the
		// context lists up to date with each option's own contexts.
		props = newValue;
		recheckContexts();
	}

	/**
	 * @param optionName
	 */
	public void setTransientOption(String optionName) {
		// Only a name not already true is changed. For example, X true: unsetTransientOption(X)
		// makes it false and records it in transientOptionsToSet. A later setTransientOption(X)
		// makes it true and removes it from that set, so a restore leaves X alone. A name that is
		// not yet an option is created by setOption.
		boolean oSet = optionIsTrue(optionName);
		if (!oSet) {
			setOption(optionName, Boolean.TRUE);
			if (transientOptionsToUnset == null) transientOptionsToUnset = Sets.newTreeSet();
			// An option unset transiently before was true to begin with, so it needs no restore now.
			if (transientOptionsToSet == null || !transientOptionsToSet.remove(optionName)) transientOptionsToUnset.add(optionName);
		}
	}

	/**
	 * @param optionName
	 */
	public void unsetTransientOption(String optionName) {
		// Mirrors setTransientOption: a true option is set false. If it had been turned on
		// transiently, it is only dropped from transientOptionsToUnset; otherwise it is recorded
		// in transientOptionsToSet to be turned back on.
		boolean oSet = optionIsTrue(optionName);
		if (oSet) {
			setOption(optionName, Boolean.FALSE);
			if (transientOptionsToSet == null) transientOptionsToSet = Sets.newTreeSet();
			if (transientOptionsToUnset == null || !transientOptionsToUnset.remove(optionName)) transientOptionsToSet.add(optionName);
		}

	}

	/**
	 * Example: X false, setTransientOption(X) makes it true and records it in
	 * transientOptionsToUnset, and this method sets it false again. Every restore goes through
	 * setOption, so the values are saved to Preferences and listeners hear of each change.
	 */
	public void restoreTransientOptions() {
		if (transientOptionsToSet != null) {
			// Each name is in one set at most, and the sets are emptied once restored.
			transientOptionsToSet.forEach(opt -> setOption(opt, Boolean.TRUE));
			transientOptionsToSet.clear();
		}
		if (transientOptionsToUnset != null) {
			transientOptionsToUnset.forEach(opt -> setOption(opt, Boolean.FALSE));
			transientOptionsToUnset.clear();
		}

	}

}
