package spry.stdf;

import java.util.Collection;
import java.util.List;

import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;

/**
 * Merges the stores of a final test and its retests into the first one.
 */
public class StdfDataStoreMerger {

	/**
	 * Before each retest store is merged, the parts merged so far that ended in one of the
	 * retested bins (hard or soft) are superseded by it; with deleteSuperseded they are dropped
	 * with their records. Returns the first store, or null for none.
	 */
	public static RecordBasedDataStore mergeRetest(List<RecordBasedDataStore> dataStores,
			Collection<? extends Bin<?>> retestedBins, boolean deleteSuperseded) {
		if (dataStores == null || dataStores.isEmpty())
			return null;
		RecordBasedDataStore merged = dataStores.get(0);
		for (RecordBasedDataStore retest : dataStores.subList(1, dataStores.size())) {
			if (retestedBins != null) {
				for (LotInsertion li : merged.getLotInsertions())
					for (PartInsertion p : li.getPartResultHolder().getParts())
						if (!p.isSuperseded() && (retestedBins.contains(p.getHardwareBin()) || retestedBins.contains(p.getSoftwareBin())))
							li.removeSupersededPartResult(p);
			}
			merged.mergeDataStore(retest, deleteSuperseded);
		}
		return merged;
	}
}
