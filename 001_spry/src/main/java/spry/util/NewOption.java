package spry.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A named option of NewOptionsManager: its set value (null while unset), its default and the
 * contexts (menu groups) it is listed under.
 */
public class NewOption {
	String name;
	Object value;
	Object defaultValue;
	private final List<String> contexts = new ArrayList<String>();

	public NewOption(String name, Object value, Object defaultValue, String context) {
		this.name = name;
		this.value = value;
		this.defaultValue = defaultValue;
		if (context != null) contexts.add(context);
	}

	public String getName() {
		return name;
	}

	public List<String> getContexts() {
		return contexts;
	}

	public void addContext(String context) {
		if (context != null && !contexts.contains(context)) contexts.add(context);
	}

	@Override
	public String toString() {
		return name;
	}
}
