package spry.model.test;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import spry.model.Test;
import spry.model.bin.SoftBin;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;

/**
 * Which soft bins the parts that failed each test went to, and how many.
 */
public class TestBinMapping {
	private final Map<Test, Map<SoftBin, Integer>> counts = new HashMap<>();

	public TestBinMapping(PartResultHolder parts) {
		for (PartInsertion p : parts.getParts()) {
			if (p.isSuperseded() || p.getFailedTests() == null || p.getSoftwareBin() == null)
				continue;
			for (Test t : getSummaryTests(p))
				counts.computeIfAbsent(t, k -> new TreeMap<>()).merge(p.getSoftwareBin(), 1, Integer::sum);
		}
	}

	/** The tests the part failed as the test summaries name them: an MPR pin's test as its MPR's test. */
	public static Set<Test> getSummaryTests(PartInsertion p) {
		Set<Test> tests = new LinkedHashSet<>();
		for (Test t : p.getFailedTests())
			tests.add(t instanceof MprSinglePinTest ? ((MprSinglePinTest) t).getMultipleParametricTest() : t);
		return tests;
	}

	/** Soft bin to part count for the parts that failed the test. */
	public Map<SoftBin, Integer> getBinCounts(Test test) {
		Map<SoftBin, Integer> m = counts.get(test);
		return m == null ? new TreeMap<>() : m;
	}
}
