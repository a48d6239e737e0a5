package spry.stdf;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import spry.input.DataRecord;

/**
 * Tells of the edits by the record types the user edited and how many of each, e.g.
 * "QuickEdit edited MIR, PRR x3".
 */
public class UserRecordTypesAuditWriter extends AuditWriter {
	@Override
	protected String describe(Collection<? extends DataRecord> editedRecords) {
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (DataRecord r : editedRecords) {
			counts.merge(r.getClass().getSimpleName(), 1, Integer::sum);
		}
		StringBuilder sb = new StringBuilder("QuickEdit edited ");
		counts.forEach((type, n) -> sb.append(type).append(n > 1 ? " x" + n : "").append(", "));
		return sb.substring(0, sb.length() - 2);
	}
}
