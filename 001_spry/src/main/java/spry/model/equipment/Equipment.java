package spry.model.equipment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A piece of test equipment (tester node, handler, probe card, load board, ...), known by its
 * type and identifier. A tester node also lists the head/sites seen on it.
 */
public class Equipment implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;
	private String identifier;
	private transient List<TesterHeadSite> headSites;

	public Equipment(String identifier) {
		this(null, identifier);
	}

	public Equipment(String type, String identifier) {
		this.type = type;
		this.identifier = identifier;
	}

	/** Null when neither type nor identifier has text. */
	public static Equipment make(String type, String identifier) {
		if ((type == null || type.trim().isEmpty()) && (identifier == null || identifier.trim().isEmpty()))
			return null;
		return new Equipment(type, identifier);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public List<TesterHeadSite> getHeadSites() {
		if (headSites == null)
			headSites = new ArrayList<>();
		return headSites;
	}

	@Override
	public String toString() {
		return identifier == null ? "" : identifier;
	}
}
