/*
 * A lot identified only by its lot id string. Equality, hashing and ordering all compare that id,
 * and the identifier accessors read and write the same field.
 */
package spry.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A production lot, known by its lot id.
 */
public class Lot implements Comparable<Lot>, ModelClass, Serializable {
	private static final long serialVersionUID = 1L;

	private String lotid;

	public Lot(String lotid) {
		this.lotid = lotid;
	}

	public String getLotid() {
		return lotid;
	}

	public void setLotid(String lotid) {
		this.lotid = lotid;
	}

	@Override
	public String getIdentifier() {
		return lotid;
	}

	@Override
	public void setIdentifier(String value) {
		lotid = value;
	}

	/**
	 * Lots with a null id sort after those with an id, and a null argument sorts after this; for
	 * example, "A", then "B", then a lot with no id.
	 */
	@Override
	public int compareTo(Lot o) {
		if (o == null)
			return -1;
		if (lotid == null)
			return o.lotid == null ? 0 : 1;
		return o.lotid == null ? -1 : lotid.compareTo(o.lotid);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Lot && Objects.equals(lotid, ((Lot) o).lotid);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(lotid);
	}

	@Override
	public String toString() {
		// A null id prints as an empty string rather than "null".
		return lotid == null ? "" : lotid;
	}
}
