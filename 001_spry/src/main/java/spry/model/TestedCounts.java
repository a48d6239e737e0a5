/*
 * Three independent part counts in long fields; nothing here keeps good plus failed equal to
 * tested, so callers set each count themselves.
 */
package spry.model;

import java.io.Serializable;

/**
 * Tested, good and failed part counts.
 */
public class TestedCounts implements Serializable {
	private static final long serialVersionUID = 1L;

	private long tested;
	private long good;
	private long failed;

	public long getTested() {
		return tested;
	}

	public void setTested(long tested) {
		this.tested = tested;
	}

	public long getGood() {
		return good;
	}

	public void setGood(long good) {
		this.good = good;
	}

	public long getFailed() {
		return failed;
	}

	public void setFailed(long failed) {
		this.failed = failed;
	}
}
