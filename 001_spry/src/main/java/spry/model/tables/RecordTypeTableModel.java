/*
 * Shows each record of one record class as a row: a data-file column followed by one string column
 * for each attribute name that the record type registry lists for that class. Values are read and
 * written through JavaBeans introspection. makeProperties matches bean properties to the attribute
 * names, and getValue, isCellEditable and setValue each find a property by its column's name.
 * Short properties whose names contain "fl" are treated as flags, shown as hex and accepted back
 * in hex. Successful edits are passed to RecordPropertyChangeDistributor along with the old and
 * new values.
 */
package spry.model.tables;

import com.google.common.collect.Sets;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.StdfRecordTypes;
import spry.util.RecordPropertyChangeDistributor;
import spry.util.StringUtils;

@SuppressWarnings("rawtypes")
public class RecordTypeTableModel<T extends DataRecord> extends AbstractDataStoreBasedTableModel<T> {

	/**
	 * Bean properties keyed by name, limited to the record type's attribute names; a column whose
	 * name is not here shows an empty string and cannot be edited.
	 */
	Map<String, PropertyDescriptor> usedProperties = new HashMap<String, PropertyDescriptor>();
	/**
	 * Short-typed properties whose name contains "fl"; their values are shown as hexadecimal and
	 * parsed as hexadecimal when edited.
	 */
	Set<PropertyDescriptor> flags = Sets.newHashSet();
	/**
	 * Type code of the row class, set in makeColumnLists and used for every row count and row
	 * fetch.
	 */
	byte recordType = 0x00;

	/**
	 * Constructor. Takes in a data store and populates the data
	 * 
	 * @param dataStore
	 */
	public RecordTypeTableModel(RecordBasedDataStore dataStore, Class<T> rowUnitClass) {
		super(dataStore);
		setRowUnitClass(rowUnitClass);
		setDataStore(dataStore);
	}

	/**
	 * Constructor without a data store for the given record class
	 */
	public RecordTypeTableModel(Class<T> rowUnitClass) {
		this.dataStore = null;
		setRowUnitClass(rowUnitClass);
	}

	/**
	 * Default constructor
	 */
	public RecordTypeTableModel() {
		this.dataStore = null;
	}

	public int getKeyColumnCount() {
		return 1;
	}

	protected void makeColumnLists() {

		recordType = StdfRecordTypes.getIdForClass(getRowUnitClass());
		DataRecordType drt = DataRecordTypeList.getInstance().getType(getRowUnitClass());
		// A class the registry does not know yields an empty name set, which leaves only the
		// data-file column.
		Set<String> names = drt == null ? null : drt.getAttributeNames();
		if (names == null) {
			names = new TreeSet<String>();
		}

		String[] fixedColNames = { "Data_File" };
		int index = 0;
		columnNames = new String[fixedColNames.length + names.size()];
		columnTypes = new Class[fixedColNames.length + names.size()];

		// First column is the data file name
		for (index = 0; index < fixedColNames.length; index++) {
			columnNames[index] = fixedColNames[index].toUpperCase();
			columnTypes[index] = String.class;
		}

		// Remaining columns are the attributes of the record type
		for (String name : names) {
			columnNames[index] = name;
			columnTypes[index++] = String.class;
		}

		try {
			// An introspection failure is printed, and the property map is not rebuilt.
			makeProperties(names);
		} catch (IntrospectionException e) {
			e.printStackTrace();
		}
	}

	private void makeProperties(Set<String> names) throws IntrospectionException {

		if (getRowUnitClass() == null)
			return;

		BeanInfo info = Introspector.getBeanInfo(getRowUnitClass());
		PropertyDescriptor[] allProperties = info.getPropertyDescriptors();
		usedProperties.clear();

		for (int index = 0; index < allProperties.length; index++) {
			// Only properties named in the attribute set are kept; among those, short ones with
			// "fl" in the name are also marked as flags.
			if (names.contains(allProperties[index].getName())) {
				usedProperties.put(allProperties[index].getName(), allProperties[index]);
				if (allProperties[index].getPropertyType().toString().equals("short")
						&& allProperties[index].getName().contains("fl")) {
					flags.add(allProperties[index]);
				}
			}
		}

	}

	public int getRowCount() {
		return dataStore.getTypeCount(recordType);
	}

	/**
	 * Gets the record with the specified row of the STDF file.
	 * 
	 * @param row
	 *            The index which specifies what record in the STDF to choose
	 */
	@SuppressWarnings("unchecked")
	public T getRowUnit(int row) {

		return (T) dataStore.getRecordByType(recordType, row);

	}

	protected Object getValue(int row, int col) {
		
		try {

			T rowUnit = getRowUnit(row);

			if (rowUnit == null)
				return null;

			if (col == 0) {
	
				// Prefers the source file's STDF file object, then the source file's name; when
				// both are missing, the cell is null.
				DataFile df = rowUnit.getSourceFile();
				if (df == null) {
					return null;
				} else if (df.getStdfFile() != null) {
					return df.getStdfFile();
				} else if (df.getSourceFile() != null) {
					return (rowUnit.getSourceFile().getName());
				}
				return null;
	
			} else {
	
				PropertyDescriptor p = usedProperties.get(this.getColumnName(col));
	
				if (p == null) {
					return "";
	
				} else if (p instanceof IndexedPropertyDescriptor) {
					
					// Indexed properties are shown as all their elements joined by spaces.
					return getArrayValue((IndexedPropertyDescriptor) p, rowUnit);
				
				} else {
				
					Method m = p.getReadMethod();
					Object rtn = null;
		
					try {
						// A getter that throws is printed and the cell shows an empty string.
						rtn = m.invoke(rowUnit);
					} catch (Exception e) {
						e.printStackTrace();
					}
		
					if (rtn == null) {
		
						return "";
		
					} else if (flags.contains(p)) {
		
						// Flags are shown as hex, dates through the date-time formatter, and
						// anything else through toString.
						return StringUtils.hexFormatShort((Short) rtn);
		
					} else if (rtn instanceof Date) {
		
						return StringUtils.makeDateTime((Date) rtn);
		
					} else {
		
						return rtn.toString();
					}
				}
			}
		
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Calls the indexed getter with 0, 1, 2 and so on until a call throws, which is the only way
	 * the loop ends; the text gathered so far is returned, and null elements add nothing but their
	 * separating space.
	 */
	protected String getArrayValue(IndexedPropertyDescriptor p, T rowUnit) {

		// Go until exception occurs!
		StringBuffer rtn = new StringBuffer();
		Method m = p.getIndexedReadMethod();

		try {

			for (int i = 0; true; i++) {
				if (i > 0)
					rtn.append(" ");
				Object o = m.invoke(rowUnit, i);
				if (o != null)
					rtn.append(o.toString());
			}

		} catch (Exception e) {
			return rtn.toString();
		}

	}

	/**
	 * A cell is editable only outside column 0, for a row that has a source file, and where the
	 * column maps to a property with a setter.
	 */
	public boolean isCellEditable(int row, int col) {
		if (col == 0) {
			return false;
		}
		T rowUnit = getRowUnit(row);
		if (rowUnit == null || rowUnit.getSourceFile() == null) {
			return false;
		}
		PropertyDescriptor p = usedProperties.get(this.getColumnName(col));

		if (p == null) {
			return false;
		}

		Method write = p.getWriteMethod();

		if (write == null) {
			return false;
		} else {
			return true;
		}
	}

	protected void setArrayValue(IndexedPropertyDescriptor p, T rowUnit, Object value) {
		
	}
	
	protected void setValue(Object value, int row, int col) {
		
		try {
			if (col == 0) {
				return;
			}
	
			T rowUnit = getRowUnit(row);
	
			if (rowUnit == null || rowUnit.getSourceFile() == null) {
				return;
			}
	
			PropertyDescriptor p = usedProperties.get(getColumnName(col));
	
			if (p == null) {
				return;
			}
			
			if (p instanceof IndexedPropertyDescriptor) {
				setArrayValue((IndexedPropertyDescriptor) p, rowUnit, value);
				return;
			}
			
			Method write = p.getWriteMethod();
	
			if (write == null) {
				return;
			}
	
			Method m = p.getReadMethod();
			Object oldValue = null;
	
			try {
				oldValue = m.invoke(rowUnit);
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			try {
				// Text input is converted to the type of the property's current value, so a null
				// current value leaves the input as a string.
				if (value instanceof String) {
					if (oldValue instanceof Long) {
						value = Long.parseLong(value.toString());
					} else if (oldValue instanceof Integer) {
						value = Integer.parseInt(value.toString());
					} else if (oldValue instanceof Short) {
						// For shorts, the text after the last 'x' is parsed as hex, so "0x1F"
						// becomes 31; an 'x' at the very end gives null.
						if (((String) value).contains("x")) {
							int index = value.toString().lastIndexOf('x');
							if (index < (value.toString().length() - 1)) {
								value = value.toString().substring(index + 1);
								value = Short.parseShort((String) value, 16);
							} else {
								value = null;
							}
						} else {
							value = Short.parseShort(value.toString());
						}
					} else if (oldValue instanceof Float) {
						value = Float.parseFloat(value.toString());
					}
				}
				if (m != null) {
					// A parse or invoke failure is printed and skips both the write and the change
					// notification.
					write.invoke(rowUnit, value);
					// Listeners receive the property name with its value before and after the
					// write.
					RecordPropertyChangeDistributor.getInstance().fireChange(rowUnit, p.getName(), oldValue, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
	}

}
