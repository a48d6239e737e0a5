package spry.ui.pro.chart;

import java.util.Collection;
import java.util.stream.Collectors;

import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;

/**
 * What the results of a chart are grouped by. An indirect grouping takes its value from the
 * named test conditions of each result instead of from the part.
 */
public enum GroupingOptions {
	TEST("Test"), SITE("Site"), HEAD("Head"), WAFER("Wafer"), LOT("Lot"), FILE("File"), HARD_BIN("Hard Bin"),
	SOFT_BIN("Soft Bin"), PASS_FAIL("Pass/Fail"), CONDITION("Test Conditions");

	private final String label;

	GroupingOptions(String label) {
		this.label = label;
	}

	public boolean isGroupByIndirectValue() {
		return this == CONDITION;
	}

	/** The group of the part's result; conditionNames are the names a CONDITION group is made of. */
	public String getValue(PartInsertion part, TestResult result, Collection<String> conditionNames) {
		switch (this) {
		case TEST:
			return String.valueOf(result.getTest());
		case SITE:
			return String.valueOf(part.getSite_num());
		case HEAD:
			return String.valueOf(part.getHead_num());
		case WAFER:
			return part.getWafer() == null ? "" : part.getWafer().toString();
		case LOT:
			return part.getInsertion() == null ? "" : String.valueOf(part.getInsertion().getLot());
		case FILE:
			return part.getInsertion() == null || part.getInsertion().getSourceFile() == null ? ""
					: part.getInsertion().getSourceFile().getName();
		case HARD_BIN:
			return String.valueOf(part.getHardwareBin());
		case SOFT_BIN:
			return String.valueOf(part.getSoftwareBin());
		case PASS_FAIL:
			return result.isTestFailed() ? "Fail" : "Pass";
		default:
			TestConditionSet set = result.getTestConditionN(0);
			if (set == null || conditionNames == null)
				return "";
			return conditionNames.stream().map(n -> String.valueOf(set.getValue(n))).collect(Collectors.joining("-"));
		}
	}

	@Override
	public String toString() {
		return label;
	}
}
