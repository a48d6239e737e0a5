package spry.model.util;

/**
 * A summary of results for one key (a bin, a test) within one group (a head/site, a lot).
 */
public interface ResultsSummary<R extends Comparable, C> {
	R getSummaryKey();

	C getSummaryGroup();
}
