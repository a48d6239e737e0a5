package spry.util;

/**
 * Told by NewOptionsManager when an option's value changes.
 */
public interface NewOptionChangeListener {
	void optionValueChanged(String optionName, Object newValue);
}
