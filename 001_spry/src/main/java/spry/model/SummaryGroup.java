package spry.model;

import java.io.Serializable;

/**
 * A named group of results in a summary, such as a lot or a sublot.
 */
public class SummaryGroup implements Comparable<SummaryGroup>, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public SummaryGroup(String name) {
		this.name = name == null ? "" : name;
	}

	@Override
	public int compareTo(SummaryGroup o) {
		return name.compareTo(o.name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SummaryGroup && name.equals(((SummaryGroup) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
