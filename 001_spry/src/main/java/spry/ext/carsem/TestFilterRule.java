/*
 * Config rule keyed by test number and name, optionally narrowed to a program and device. compile
 * parses its text reject level and consecutive count into numbers that SiteResults reads.
 */
package spry.ext.carsem;

import spry.util.ConfigRule;

public class TestFilterRule implements ConfigRule, Comparable<TestFilterRule> {
	String program;
	String device;
	Long testNumber; // test first
	String testName; // test first
	String btbRejectLevel;
	String consecutivePartNum; // number of consecutive failures

	Double actualBtbRejectLevel;
	Integer actualConsecutivePartNum;
	boolean isExclude;

	/**
	 * A missing or unparsable text value leaves its parsed field null; the error is printed rather
	 * than thrown.
	 */
	public void compile() {
		if (btbRejectLevel != null) {
			try {
				actualBtbRejectLevel = Double.parseDouble(btbRejectLevel);
			} catch (NumberFormatException nfe) {
				System.err.println(nfe + " for b2bRejectLevel " + btbRejectLevel);
			}
		}

		if (consecutivePartNum != null) {
			try {
				actualConsecutivePartNum = Integer.parseInt(consecutivePartNum);
			} catch (NumberFormatException nfe) {
				System.err.println(nfe + " for consecutivePartNum " + consecutivePartNum);
			}
		}
	}

  @Override
  public int compareTo(TestFilterRule other) {
  	if (other == null) return -1;

  	int cmp = testNumber.compareTo(other.testNumber);
  	if (cmp == 0) cmp = testName.compareTo(other.testName);
  	if (cmp == 0) {
  		if (program != null) {
  			if (other.program == null) return -1; 
  			cmp = program.compareTo(other.program);
  		} else if (other.program != null) return 1;
  	
  		if (cmp != 0) return cmp;
  
  		if (device != null) {
  			if (other.device == null) return -1;
  			cmp = device.compareTo(other.device);
  		} else if (other.device != null) return 1;
	  }

  	return cmp;
  }
}
