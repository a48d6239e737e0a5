package spry.input;

import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Sets one field of every record of one type to a new value as the records pass, e.g. record MIR,
 * field lot_id and value X call setLot_id on each MIR. Placed before a RecordSaver, the saved file
 * holds the new value. The text value is converted to the setter's parameter type.
 */
public class ReplaceFilter implements RecordUser {
	private static final Logger logger = Logger.getLogger("spry.input");

	private final String recordName;
	private final String fieldName;
	private final String newValue;
	private Method setter;
	private Object value;
	private boolean failed = false;

	public ReplaceFilter(String recordName, String fieldName, String newValue) {
		this.recordName = recordName;
		this.fieldName = fieldName;
		this.newValue = newValue;
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		if (failed || !record.getClass().getSimpleName().equalsIgnoreCase(recordName)) return;
		try {
			if (setter == null) findSetter(record.getClass());
			if (setter != null) setter.invoke(record, value);
		} catch (Exception e) {
			failed = true;
			logger.warning("Cannot set " + recordName + "." + fieldName + " to " + newValue + ": " + e);
		}
	}

	/** Takes the first setter of the field whose parameter type the value converts to. */
	private void findSetter(Class<?> recordClass) {
		String name = "set" + fieldName;
		for (Method m : recordClass.getMethods()) {
			if (m.getName().equalsIgnoreCase(name) && m.getParameterCount() == 1) {
				try {
					value = convert(m.getParameterTypes()[0]);
					setter = m;
					if (m.getParameterTypes()[0] == String.class) return;
				} catch (IllegalArgumentException e) {
					// try the next overload
				}
			}
		}
		if (setter == null) {
			failed = true;
			logger.warning("No field " + fieldName + " in " + recordName + " can take the value " + newValue);
		}
	}

	private Object convert(Class<?> type) {
		if (type == String.class) return newValue;
		if (type == short.class || type == Short.class) return Short.valueOf(newValue);
		if (type == int.class || type == Integer.class) return Integer.valueOf(newValue);
		if (type == long.class || type == Long.class) return Long.valueOf(newValue);
		if (type == float.class || type == Float.class) return Float.valueOf(newValue);
		if (type == double.class || type == Double.class) return Double.valueOf(newValue);
		if (type == byte.class || type == Byte.class) return Byte.valueOf(newValue);
		if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(newValue);
		if ((type == char.class || type == Character.class) && newValue.length() == 1) return newValue.charAt(0);
		throw new IllegalArgumentException(type.getName());
	}

	@Override
	public void finish() {
	}
}
