package spry.input;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A kind of record: its name, its class and the names of its fields as bean properties of the
 * class, in file order. A user may create records of the types marked user creatable.
 */
public class DataRecordType implements Comparable<DataRecordType> {
	private final String name;
	private final Class<? extends DataRecord> recordClass;
	private final Set<String> attributeNames;
	private final boolean userCreatable;

	public DataRecordType(String name, Class<? extends DataRecord> recordClass, String attributeNames,
			boolean userCreatable) {
		this.name = name;
		this.recordClass = recordClass;
		this.attributeNames = Collections.unmodifiableSet(attributeNames.isBlank() ? new LinkedHashSet<>()
				: new LinkedHashSet<>(Arrays.asList(attributeNames.trim().split("\\s+"))));
		this.userCreatable = userCreatable;
	}

	public String getName() {
		return name;
	}

	public Class<? extends DataRecord> getRecordClass() {
		return recordClass;
	}

	public Set<String> getAttributeNames() {
		return attributeNames;
	}

	public boolean isUserCreatable() {
		return userCreatable;
	}

	@Override
	public int compareTo(DataRecordType o) {
		return name.compareTo(o.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
