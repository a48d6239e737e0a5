/*
 * Lists, in the order added, the key, value, parent and sub-list names that describe one kind of
 * DataHolder. Names are appended without a check, so duplicates are kept.
 */
package spry.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The key, value, parent and sub-list names shared by every DataHolder of one class.
 */
public class DataHolderType implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<String> keyNames = new ArrayList<>();
	private final List<String> valueNames = new ArrayList<>();
	private final List<String> parentNames = new ArrayList<>();
	private final List<String> subListNames = new ArrayList<>();

	public void addKeyName(String name) {
		keyNames.add(name);
	}

	public void addValueName(String name) {
		valueNames.add(name);
	}

	public void addParentName(String name) {
		parentNames.add(name);
	}

	public void addSubListName(String name) {
		subListNames.add(name);
	}

	/**
	 * Returns the live list, so the caller's changes alter this type. Value and parent names are
	 * handed out only as iterators.
	 */
	public List<String> getKeyNames() {
		return keyNames;
	}

	public Iterator<String> getValueNames() {
		return valueNames.iterator();
	}

	public Iterator<String> getParentNames() {
		return parentNames.iterator();
	}

	public List<String> getSubListNames() {
		return subListNames;
	}
}
