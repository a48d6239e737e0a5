/*
 * Static helpers that turn a property key into a class name and then into a Class, an instance, a
 * field value, a method call or a constructor call through reflection. Every path starts in
 * getPropClass, which reads the name from the given Properties or, when they are null, from
 * NewOptionsManager. Most failures along the way are logged and produce null, so a caller checks
 * for null instead of catching exceptions. The menu helpers build an Action the same way and add
 * it to a menu and a toolbar.
 */
package spry.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * Just a bunch of useful static methods useful in creating
 * configurable instances in Java.
 */
public class ComponentClassHelper
{
    private static Logger logger = Logger.getLogger("spry.ui.util");

    /**************************************************************************/
    /*                              Static Methods                            */
    /**************************************************************************/
    public static Object getPropertyClassProperty(Properties props, String propertyName, String propertyOfClassName, boolean isStatic)
    {
        // o stays null in the static case, so field.get reads a static field from the class
        // itself.
        Object o = null;
        Class<?> cl = null;

        if (!isStatic)
        {
            // A fresh instance is created through its no-argument constructor on every call, so
            // the field is read from a new object, not from a shared one.
            o = getPropertiesClassInstance(props, propertyName);
            if (o != null)
                cl = o.getClass();
        }
        else
            cl = getPropClass(props, propertyName);

        if (cl != null)
        {
            try
            {
                // getField finds only public fields, including inherited ones.
                Field field = cl.getField(propertyOfClassName);

                return field.get(o);
            }
            catch (NoSuchFieldException nsf)
            {
                logger.info(nsf.toString());
                return null;
            }
            catch (IllegalAccessException iae)
            {
                logger.info(iae.toString());
                return null;
            }
        }
        return null;
    }

    public static Method getPropertyClassMethod(Properties props, String className, String methodName)
    {
        Class<?> cl = getPropClass(props, className);
        if (cl != null)
        {
            try
            {
                // Only a public method taking exactly one String parameter is matched.
                return cl.getMethod(methodName, new Class<?>[] { String.class });
            }
            catch (NoSuchMethodException nme)
            {
                logger.info(nme.toString());
                return null;
            }
        }
        return null;
    }

    public static Object invokeMethodForOneArg(Properties props, String className, String methodName, boolean isStatic, Object arg)
    {
        // The method lookup and the instance creation use the same property key, so one class name
        // supplies both.
        Method method = getPropertyClassMethod(props, className, methodName);
        if (method == null)
            return null;

        Object obj = null;
        // For a non-static method, a new instance is created for this single call; arg must be a
        // String or null to match the parameter type.
        if (!isStatic)
            obj = getPropertiesClassInstance(props, className);

        try
        {
            return method.invoke(obj, new Object[] { arg });
        }
        catch (InvocationTargetException ite)
        {
            logger.info(ite.toString());
        }
        catch (IllegalAccessException iae)
        {
            logger.info(iae.toString());
        }
        return null;
    }

    public static Object invokeConstructorForThreeArgs(Properties props, String className, Object arg1, Object arg2, Object arg3, Class<?>[] argTypes)
    {
        Class<?> cl = getPropClass(props, className);
        if (cl != null)
        {
            try
            {
                // getDeclaredConstructor can match a non-public constructor; calling one that is
                // not accessible throws IllegalAccessException, which is logged and returns null.
                Constructor<?> ctor = cl.getDeclaredConstructor(argTypes);
                if (ctor == null)
                    return null;
                try
                {
                    // The three arguments must be assignable to argTypes in order, for example
                    // {String.class, Integer.class, Object.class} for ("a", 1, x).
                    return ctor.newInstance(new Object[] { arg1, arg2, arg3 });
                }
                catch (InvocationTargetException ite)
                {
                    logger.info(ite.toString());
                    return null;
                }
                catch (IllegalAccessException iae)
                {
                    logger.info(iae.toString());
                    return null;
                }
                catch (InstantiationException ie)
                {
                    logger.info(ie.toString());
                    return null;
                }
            }
            catch (NoSuchMethodException nme)
            {
                logger.info(nme.toString());
                // Unlike the other failures, a missing constructor here also prints its stack
                // trace.
                nme.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static Object invokeConstructorForOneArg(Properties props, String className, Object arg1, Class<?>[] argTypes)
    {
        Class<?> cl = getPropClass(props, className);

        if (cl != null)
        {
            try
            {
                // argTypes must hold exactly one type to match the single argument passed below.
                Constructor<?> ctor = cl.getDeclaredConstructor(argTypes);
                if (ctor == null)
                    return null;
                try
                {
                    return ctor.newInstance(new Object[] { arg1 });
                }
                catch (InvocationTargetException ite)
                {
                    logger.info(ite.toString());
                    return null;
                }
                catch (IllegalAccessException iae)
                {
                    logger.info(iae.toString());
                    return null;
                }
                catch (InstantiationException ie)
                {
                    logger.info(ie.toString());
                    return null;
                }
            }
            catch (NoSuchMethodException nme)
            {
                logger.info(nme.toString());
                return null;
            }
        }
        return null;
    }

    public static Class<?> getPropClass(Properties props, String className)
    {
        // With null props the option manager's value is cast to String, so the option must hold a
        // fully qualified class name.
        String value = (props==null)?(String)NewOptionsManager.getInstance().getOption(className): props.getProperty(className);

        if (value == null)
            return null;

        try
        {
            return Class.forName(value);
        }
        catch (ClassNotFoundException cfe)
        {
            // A class that cannot be found is logged at fine level, below the info level used for
            // the other reflection failures.
            logger.fine(cfe.toString());
            return null;
        }
    }

    public static Object getPropertiesClassInstance(Properties props, String propName)
    {
        Class<?> c = getPropClass(props, propName);
        if (c != null)
        {
            try
            {
                // The class needs an accessible no-argument constructor; otherwise the logged
                // exception leads to a null return.
                return c.newInstance();
            }
            catch (IllegalAccessException iae)
            {
                logger.info(iae.toString());
                return null;
            }
            catch (InstantiationException ie)
            {
                logger.info(ie.toString());
                return null;
            }
        }
        return null;
    }
    
    public static Object[] addPropertyMenuItem(Properties props, JMenu menu, String propertyName, KeyStroke accelerator, JToolBar toolbar)
    {
    	// The property must name a class that implements Action; a key that does not resolve
    	// yields null, and addMenuItem then adds nothing.
    	Action newAction = (Action)getPropertiesClassInstance(props, propertyName);
    	return addMenuItem(menu, newAction, accelerator, toolbar);
    }

    /**
     * This is a convenience function to add an action to a menu and a toolbar.
     * 
     * The Action can be null, in which case nothing is added.
     * Either menu or toolbar can be null, in which case null is returned
     * as the JMenuItem or the JButton respectively.
     * The accelerator, if non-null, is set on the created JMenuItem.
     * 
     * The value returned in the array is: 1st: the action (useful to check for null); 2nd: the JMenuItem, 3rd:the JButton
     * Any of the returned values may be null.
     */
   public static Object[] addMenuItem(JMenu menu, Action newAction, KeyStroke accelerator, JToolBar toolbar)
   {
       // For example, a non-null action with a null menu and a toolbar gives {action, null,
       // button}.
       Object[] items = new Object[3];
       items[0] = newAction;
       if (newAction != null)
       {
           if (menu != null)
           {
               JMenuItem newMenuItem = menu.add(newAction);
               if (accelerator != null)
                   newMenuItem.setAccelerator(accelerator);
               items[1] = newMenuItem;
           }
           if (toolbar != null)
               items[2] = toolbar.add(newAction);
       }
       return items;       
   }

}
