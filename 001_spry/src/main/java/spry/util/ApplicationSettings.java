/*
 * A process-wide singleton that reads and writes application options through an options manager
 * found by reflection, and stores the Cpk goal in Java Preferences. The static initializer looks
 * up the manager class and its getOption, setOption, optionIsTrue and getInstance methods once;
 * the static helpers and the test comparator then invoke those handles on the shared manager
 * instance. The comparator orders Tests by number, name and class name, and which key wins depends
 * on three reuse options.
 */
package spry.util;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.model.BasicSummary;
import spry.model.Test;

/**
 * This is a thin wrapper on top of the options manager.
 * The options manager is located by reflection: NewOptionsManager
 * is used when available, otherwise spry.ui.util.OptionsManager.
 */
public class ApplicationSettings
{
    /**
     * Cached Cpk goal; it stays null until getCpkGoal first loads it from Preferences.
     */
    private Double cpkGoal = null;
    private static ApplicationSettings instance = new ApplicationSettings();
    
    public static ApplicationSettings getInstance()
    {
        return instance;
    }

    private ApplicationSettings()
    {
    }

    /**
     * @return a Comparator that will decide how Tests should be
     * sorted.
     */
    public Comparator<Test> getCurrentTestSort()
    {
        // A new comparator is built on each call, so the reuse options are read again each time a
        // sort is requested.
        return new DefaultTestSort();
    }

    private static Method getOption = null;
    private static Method setOption = null;
    private static Method optionIsTrue = null;
    private static Object optionsManager = null;
    
    /**
     * Set when the first manager class cannot be loaded; checkOptionSafely uses it to pick how it
     * reads an option.
     */
    private static boolean useOld = false;
    
    static
    {
        defineOMFields();
    }
    
    private static void defineOMFields()
    {
    	try
    	{
    		String omPath = "spry.util.NewOptionsManager";
    		String oldOmPath = "spry.ui.util.OptionsManager";
    		Class<?> cl = null;
    		try
    		{
    			cl = Class.forName(omPath);

    		}
    		catch (Throwable e2)
    		{
				// Any Throwable counts as absence here, including linkage errors raised while
				// loading the class.
				useOld = true;
    			cl = Class.forName(oldOmPath);
    			
    		}
    		// If any lookup below fails, the remaining handles stay null, and later invoke calls
    		// throw exceptions that their callers catch and print.
    		getOption = cl.getMethod("getOption", String.class);
    		setOption = cl.getMethod("setOption", String.class, Object.class);
    		optionIsTrue = cl.getMethod("optionIsTrue", String.class);
    		Method getInstance = cl.getMethod("getInstance");
    		optionsManager = getInstance.invoke(null);
    	}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }

    /**
     * Coping with migration of options management --
     * would normally call OptionsManager directly.
     */
    public static void setOptionSafely(String optionName, Object optionValue)
    {
    	try
    	{
    		setOption.invoke(optionsManager, optionName, optionValue);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Coping with migration of options management --
     * would normally call OptionsManager directly.
     */
    public static boolean checkOptionSafely(String optionName)
    {
    	try
        {
    		Boolean value = false;
    		if (useOld) {
    		// The old path casts the raw option value, so a value that is not a Boolean throws
    		// ClassCastException, which the catch turns into false.
    		value = (Boolean) getOption.invoke(optionsManager, optionName);
    		} else {
    			value = NewOptionsManager.getInstance().optionIsTrue(optionName);
    		}
    		// A missing option reads as false rather than causing a NullPointerException when
    		// unboxed.
    		if (value == null) {
    			return false;
    		}
    		return value;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	return false;
        }
    }

    private class DefaultTestSort implements Comparator<Test>
    {
        private boolean nameReuse;
        private boolean numberReuse;

        public DefaultTestSort()
        {
        	try
        	{
        		// A null result here fails to unbox and skips the remaining reads, so the flags
        		// not yet set stay false.
        		nameReuse = (Boolean) optionIsTrue.invoke(optionsManager, "Allow Multiple Tests Per Name");
        		numberReuse = (Boolean) optionIsTrue.invoke(optionsManager, "Allow Multiple Tests Per Number");
        		// The shared-limits option is read only when plain number reuse is off; either one
        		// lets tests with equal numbers be told apart by name.
        		if (!numberReuse)
        		{
        			numberReuse =
        					(Boolean) optionIsTrue.invoke(optionsManager, "Allow Multiple Tests Per Number But Share Limits");
        		}
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }

        @Override
        public int compare(Test t1, Test t2)
        {
            // Nulls sort last: null against a Test returns 1, and two nulls compare equal.
            if (t1 == null)
            {
                if (t2 == null)
                    return 0;
                return 1;
            }

            BiFunction<Test, Test, Integer> classCompare = (a,b) -> a.getClass().getName().compareTo(b.getClass().getName());
            BiFunction<Test, Test, Integer> nameCompare = (a,b) -> {
            	if (a.getName() == null)
                {
                    if (b.getName() == null)
                        return 0;
                    return 1;
                }
                if (b.getName() == null)
                	return -1;
                return a.getName().compareTo(b.getName());
            };
            
            if (t2 == null)
                return -1;
            try
            {
                // For example, numbers 5 and 3 give 2, so t1 sorts after t2.
                int numberCmp = (int) (t1.getNumber() - t2.getNumber());
                if (numberCmp != 0)
                {
                    // With name reuse, different numbers decide the order at once; otherwise the
                    // names are compared first.
                    if (nameReuse)
                        return numberCmp;
                }
                else if (!numberReuse)
                    return classCompare.apply(t1, t2).intValue();
                int cmp = nameCompare.apply(t1, t2).intValue();
                if (cmp != 0)
                {
                    // Number still outranks name when both differ; for example, numbers 3 and 5
                    // with names "B" and "A" return -2.
                    if (numberCmp != 0)
                        return numberCmp;
                    return cmp;
                }
                return classCompare.apply(t1, t2).intValue();
            }
            catch (Exception e)
            {
                // Any exception is logged and reported on stderr, and the pair is treated as
                // equal.
                Logger.getAnonymousLogger().warning(e.toString());
                System.err.println(e.toString());
                return 0;
            }
        }
    }

    public Double getCpkGoal()
    {
        if (this.cpkGoal == null)
        {
            // The value is stored under the user node for BasicSummary's package, with 2.0 used
            // when no value is stored.
            Preferences prefs = Preferences.userNodeForPackage(BasicSummary.class);
            this.cpkGoal = prefs.getDouble("Cpk Goal", 2.0);
        }
        return this.cpkGoal;
    }

    public void setCpkGoal(Double cpkGoal)
    {
        this.cpkGoal = cpkGoal;
        Preferences prefs = Preferences.userNodeForPackage(BasicSummary.class);
        // cpkGoal must be non-null, because putDouble takes a primitive and unboxing null throws
        // NullPointerException.
        prefs.putDouble("Cpk Goal", cpkGoal);
    }
}
