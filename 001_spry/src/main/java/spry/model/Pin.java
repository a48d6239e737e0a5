/*
 * A pin described by four plain fields, shown by its most readable name.
 */
package spry.model;

import java.io.Serializable;

/**
 * A tester pin, known by its index and its channel, physical and logical names.
 */
public class Pin implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int index;
	protected String channelName;
	protected String physicalName;
	protected String logicalName;

	public int getIndex() {
		return index;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getPhysicalName() {
		return physicalName;
	}

	public String getLogicalName() {
		return logicalName;
	}

	@Override
	public String toString() {
		// Shows the first non-empty name, logical before physical before channel; with all three
		// null or empty, a pin with index 7 shows as 7.
		if (logicalName != null && !logicalName.isEmpty())
			return logicalName;
		if (physicalName != null && !physicalName.isEmpty())
			return physicalName;
		if (channelName != null && !channelName.isEmpty())
			return channelName;
		return Integer.toString(index);
	}
}
