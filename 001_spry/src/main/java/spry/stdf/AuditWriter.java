package spry.stdf;

import java.util.Collection;

import spry.input.DataRecord;
import spry.reader.stdf.ATR;

/**
 * Makes the audit trail record (ATR) that a saved file carries to tell of the edits made to it.
 */
public abstract class AuditWriter {
	private static final int MAX_TEXT = 255;

	/** The ATR describing the edits of these records, stamped now; null when nothing was edited. */
	public ATR createAuditRecord(Collection<? extends DataRecord> editedRecords) {
		if (editedRecords == null || editedRecords.isEmpty()) return null;
		String text = describe(editedRecords);
		ATR atr = new ATR();
		atr.setMod_tim(System.currentTimeMillis() / 1000);
		atr.setCmd_line(text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text);
		return atr;
	}

	/** The ATR's text for the edited records. */
	protected abstract String describe(Collection<? extends DataRecord> editedRecords);
}
