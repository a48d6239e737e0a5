package spry.model;

import java.util.Iterator;
import java.util.List;

/**
 * A model object that names its keys, values, parents and sub-lists, so that generic views can
 * show and edit it.
 */
public interface DataHolder {
	Iterator<String> getKeyNames() throws UnsupportedOperationException;

	Object getKey(String name) throws UnsupportedOperationException;

	void setKey(String name, String value) throws UnsupportedOperationException;

	Iterator<String> getValueNames() throws UnsupportedOperationException;

	Object getValue(String valueName) throws UnsupportedOperationException;

	void setValue(String valueName, String value) throws UnsupportedOperationException;

	Iterator<String> getParentNames() throws UnsupportedOperationException;

	DataHolder getParent(String parentName) throws UnsupportedOperationException;

	void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException;

	List<String> getSubListNames() throws UnsupportedOperationException;

	Iterable<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException;
}
