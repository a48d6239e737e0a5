package spry.model.bin;

import java.io.Serializable;

import spry.model.ModelClass;

public abstract class Bin<B extends Bin> implements Comparable<B>, ModelClass, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String INCLUDE_NAME_IN_DESCRIPTION = "Include Bin Name in Description";
	
	Integer number;
	String name;
	boolean retested = false;
	
	public Bin() {
	}
	public Bin(Integer number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getNumber() {
		return number;
	}
	
	public void setNumber(Integer num){
		this.number = num;
	}
	
	public abstract String getHardness();
	
	@Override
	public String getIdentifier() {
		return (this.number == null) ? "" : this.number.toString();
	}

	@Override
	public void setIdentifier(String value) {
		try {
		// A numeric identifier sets both number and name to it. A non-numeric one changes nothing.
		this.number = Integer.parseInt(value);
		this.name = value;
		} catch (NumberFormatException nfe) {

		}
	}

	/**
	 * Populates the information for a Bin
	 * 
	 * @param name
	 *            The bin name
	 * 
	 * @param pf
	 *            The result of the bin (P, F or null)
	 */
	public void populate(String name, String pf) {
		if (name != null) {
			setName(name);
		}
		
		// Only "P" or "p" changes the pass state. Any other value leaves it as it was and never
		// sets it to failing.
		if (pf != null && (pf.equals("P") || pf.equals("p"))) {
			setPassing(true);
		}
	}
	
	public abstract Boolean isPassing();
	public abstract void setPassing(Boolean passing);
	
	public int compareTo(B other) {
		if (other == null)
			return -1;

		// Bins of different classes never compare equal. They are ordered by class name, so a soft
		// and a hard bin with the same number stay distinct in sets.
		if (!this.getClass().equals(other.getClass())) {
			return this.getClass().getName().compareTo(other.getClass().getName());
		}

		// A bin with no number sorts after the numbered ones.
		if (number == null || other.number == null)
			return (number == null ? 1 : 0) - (other.number == null ? 1 : 0);
		return number.compareTo(other.number);
	}

	/**
	 * Allows a Bin to be used in a set -- returns true if the supplied Object
	 * is also a Bin of the same class, and if its number matches this bin's number
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Bin)) {
			return false;
		}
		// Like hashCode, a bin with no number is equal only to itself.
		if (number == null) {
			return this == obj;
		}

		return (this.compareTo((B) obj) == 0);
	}

	public String toString() {
		if (number != null) {
			return number.toString();
		}
		return "Unknown";
	}

	public int hashCode() {
		if (number == null) {
			return super.hashCode();
		}
		// Bins with a number hash by that number, matching equals among bins of one class.
		return number.hashCode();
	}
	
	/**
	 * Returns a string describing the bin with the bin number and the bin description (bin name).
	 * @param includePrefix if true will prepend "Bin " to the description.
	 * @return the bin description
	 */
	public String getBinString(boolean includePrefix) {
		
		// Number 3 and name "Good" give "Bin 3 Good" with the prefix, or "3 Good" without it.
		StringBuilder sb = new StringBuilder((includePrefix) ? "Bin " : "");
		
		sb.append(this.toString());
		
		if (this.getName() != null && !this.getName().isEmpty()) sb.append(" ").append(this.getName());
		
		return sb.toString();
	}
	public boolean isRetested() {
		return retested;
	}
	public void setRetested(boolean retested) {
		this.retested = retested;
	}
}
