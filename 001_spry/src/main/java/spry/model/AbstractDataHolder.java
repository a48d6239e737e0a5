/*
 * Keeps a DataHolder's keys and values as strings in insertion-ordered maps, and its parents and
 * named sub-lists in maps made on first use. Setting a name that is already present replaces its
 * value but keeps its first position in iteration. Keys and values survive serialization. Parents
 * and sub-lists are transient, so after reading they come back as new empty maps through their
 * accessors.
 */
package spry.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A DataHolder that keeps its keys, values, parents and sub-lists in maps, in the order they were
 * first set.
 */
public abstract class AbstractDataHolder implements DataHolder, Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, String> keys = new LinkedHashMap<>();
	private final Map<String, String> values = new LinkedHashMap<>();
	/**
	 * Transient, so it is null after deserialization; every use goes through parents(), which
	 * makes it again when it is null.
	 */
	private transient Map<String, DataHolder> parents;
	private transient Map<String, List<DataHolder>> subLists;

	@Override
	public Iterator<String> getKeyNames() {
		return keys.keySet().iterator();
	}

	@Override
	public Object getKey(String name) {
		return keys.get(name);
	}

	@Override
	public void setKey(String name, String value) {
		keys.put(name, value);
	}

	@Override
	public Iterator<String> getValueNames() {
		return values.keySet().iterator();
	}

	@Override
	public Object getValue(String valueName) {
		return values.get(valueName);
	}

	@Override
	public void setValue(String valueName, String value) {
		values.put(valueName, value);
	}

	/**
	 * Lazy creation means a freshly read object reports no parents rather than failing with a null
	 * map.
	 */
	private Map<String, DataHolder> parents() {
		if (parents == null)
			parents = new LinkedHashMap<>();
		return parents;
	}

	private Map<String, List<DataHolder>> subLists() {
		if (subLists == null)
			subLists = new LinkedHashMap<>();
		return subLists;
	}

	@Override
	public Iterator<String> getParentNames() {
		return parents().keySet().iterator();
	}

	@Override
	public DataHolder getParent(String parentName) {
		return parents().get(parentName);
	}

	@Override
	public void setParent(String parentName, DataHolder parent) {
		parents().put(parentName, parent);
	}

	@Override
	public List<String> getSubListNames() {
		// Returns a copy of the names, so a caller can change the list without touching the map.
		return new ArrayList<>(subLists().keySet());
	}

	@Override
	public List<? extends DataHolder> getSubList(String listName) {
		// Gives null for a name with no list, not an empty list.
		return subLists().get(listName);
	}
}
