package spry.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import spry.model.Pin;
import spry.model.Test;
import spry.model.part.PartInsertion;

/**
 * Formatting and parsing of the strings shown to the user. Dates and times are shown in local time,
 * or in UTC when the option "Use UTC Instead of Local Time" is on.
 */
public class StringUtils {
	public static final DateFormat dateOnly = new SimpleDateFormat("yyyy-MM-dd");

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	private static DateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		if (NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.USE_GMT)) f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	public static String makeDateTime(Date d) {
		return d == null ? null : format(DATE_TIME).format(d);
	}

	public static String makeDate(Date d) {
		return d == null ? null : format("yyyy-MM-dd").format(d);
	}

	public static String makeTime(Date d) {
		return d == null ? null : format("HH:mm:ss").format(d);
	}

	/** Reads a date written by makeDateTime, or a date alone; null for an empty or unreadable text. */
	public static Date parseDateTime(String s) {
		if (s == null || s.trim().isEmpty()) return null;
		try {
			return format(DATE_TIME).parse(s.trim());
		} catch (ParseException e) {
			try {
				return format("yyyy-MM-dd").parse(s.trim());
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	/** A flag value as hex, e.g. 0x1F; null gives an empty string. */
	public static String hexFormatShort(Short s) {
		return s == null ? "" : String.format("0x%02X", s);
	}

	/**
	 * The pin's channel, physical and/or logical name, as the "Describe Pin With ..." options choose
	 * (joined by '/' when several are on); the pin's own description when none of them gives one.
	 */
	public static String formatPinName(Pin pin) {
		if (pin == null) return "";
		NewOptionsManager om = NewOptionsManager.getInstance();
		List<String> names = new ArrayList<String>();
		addName(names, om.optionIsTrue(NewOptionsManager.USE_PIN_CHANNEL_NAME), pin.getChannelName());
		addName(names, om.optionIsTrue(NewOptionsManager.USE_PIN_PHYSICAL_NAME), pin.getPhysicalName());
		addName(names, om.optionIsTrue(NewOptionsManager.USE_PIN_LOGICAL_NAME), pin.getLogicalName());
		return names.isEmpty() ? pin.toString() : String.join("/", names);
	}

	private static void addName(List<String> names, boolean use, String name) {
		if (use && name != null && !name.isEmpty()) names.add(name);
	}

	/** The tests the part failed, in the order they failed, separated by ';'; only the first when firstOnly. */
	public static String getFailedTestsString(PartInsertion part, boolean firstOnly) {
		Collection<Test> failed = part == null ? null : part.getFailedTests();
		if (failed == null || failed.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		for (Test t : failed) {
			if (sb.length() > 0) sb.append(';');
			sb.append(t);
			if (firstOnly) break;
		}
		return sb.toString();
	}

	public static String getStackTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
