/*
 * Names one tester head and site by number and links it to the site group that gives its
 * equipment. Ordering, equality and hashing all use the head then the site number, so instances
 * work as keys in sorted and hashed collections.
 */
package spry.model.equipment;

import java.io.Serializable;
import java.util.Objects;

import spry.util.NewOptionsManager;

/**
 * One test head and site of a tester; the site group (SDR) gives its handler, probe card, etc.
 */
public class TesterHeadSite implements Comparable<TesterHeadSite>, Serializable {
	private static final long serialVersionUID = 1L;

	private final Short headNumber;
	private final Short siteNumber;
	private transient TestSiteGroup siteGroup;

	public TesterHeadSite(Short headNumber, Short siteNumber) {
		this.headNumber = headNumber;
		this.siteNumber = siteNumber;
	}

	public Short getHeadNumber() {
		return headNumber;
	}

	public Short getSiteNumber() {
		return siteNumber;
	}

	public TestSiteGroup getSiteGroup() {
		return siteGroup;
	}

	public void setSiteGroup(TestSiteGroup siteGroup) {
		this.siteGroup = siteGroup;
	}

	@Override
	public int compareTo(TesterHeadSite o) {
		// Both numbers are unboxed here, so they must be non-null; e.g. head 1 site 4 sorts before
		// head 2 site 0.
		int c = Short.compare(headNumber, o.headNumber);
		return c != 0 ? c : Short.compare(siteNumber, o.siteNumber);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TesterHeadSite && compareTo((TesterHeadSite) o) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(headNumber, siteNumber);
	}

	@Override
	public String toString() {
		// The label follows the option at call time; e.g. head 1 site 3 shows as "Head 1 Site 3"
		// with it on and "Site 3" with it off.
		if (NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.INCLUDE_HEAD))
			return "Head " + headNumber + " Site " + siteNumber;
		return "Site " + siteNumber;
	}
}
