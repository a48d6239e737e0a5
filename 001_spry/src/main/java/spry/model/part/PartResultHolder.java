package spry.model.part;

import java.util.List;
import java.util.stream.Stream;

import spry.model.BasicSummaryList;
import spry.model.SubLot;
import spry.model.equipment.TesterHeadSite;

/**
 * The parts of a store or insertion and the test statistics of their results.
 */
public interface PartResultHolder {
	/** Every part in the order it finished, superseded ones included. */
	List<PartInsertion> getParts();

	int getPartResultCount();

	Stream<PartInsertion> getPartsForWafer(SubLot wafer);

	BasicSummaryList<TesterHeadSite> getBasicSummaryList();
}
