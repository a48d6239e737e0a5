package spry.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import spry.input.DataFile;
import spry.model.bin.BinSummaryHolder;
import spry.model.part.PartResultHolder;
import spry.model.test.TestBinMapping;
import spry.model.test.TestHolder;
import spry.model.test.TestResultHolder;
import spry.ui.pro.chart.WaferMapConfiguration;
import spry.util.ErrorStore;

/**
 * The data of one or more test data files: lot insertions, tests, parts, results and summaries.
 */
public interface DataStore extends Comparable<DataStore> {
	TestHolder getTestHolder();

	PartResultHolder getPartResultHolder();

	TestResultHolder getTestResultHolder();

	BinSummaryHolder getBinSummaryHolder();

	List<LotInsertion> getLotInsertions();

	int getDataFileCount();

	DataFile getDataFile(int index);

	/** False, with the reason appended, when this store cannot be written as a file. */
	boolean isSaveAllowed(StringBuffer errorString);

	void save(OutputStream output) throws IOException;

	/** Adds the other store's data to this one; superseded parts are dropped when asked. */
	DataStore mergeDataStore(DataStore newDs, boolean deleteSuperseded);

	Set<String> getAllConditionNames();

	void clear();

	TestBinMapping getTestBinMapping();

	void addListener(DataStoreListener listener);

	WaferMapConfiguration getWaferMapConfiguration();

	ErrorStore getErrors();
}
