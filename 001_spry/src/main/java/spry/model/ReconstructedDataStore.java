/*
 * Implements DataStore with no contents of its own: the accessors return null, 0 or false, clear
 * and addListener do nothing, and save and mergeDataStore throw UnsupportedOperationException.
 */
package spry.model;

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
 * A constructed data store to data that's already in the data model
 */
public class ReconstructedDataStore extends AbstractDataHolder implements DataStore {
  private static final long serialVersionUID = 1L;

  @Override
  public int compareTo(DataStore o) {
    // Returning 0 makes every pair of stores compare equal, so ordering puts no store ahead of
    // another.
    return 0;
  }

  @Override
  public TestHolder getTestHolder() {
    return null;
  }

  @Override
  public PartResultHolder getPartResultHolder() {
    return null;
  }

  @Override
  public TestResultHolder getTestResultHolder() {
    return null;
  }

  @Override
  public BinSummaryHolder getBinSummaryHolder() {
    return null;
  }

  @Override
  public List<LotInsertion> getLotInsertions() {
    return null;
  }

  @Override
  public int getDataFileCount() {
    return 0;
  }

  @Override
  public DataFile getDataFile(int index) {
    return null;
  }

  @Override
  public boolean isSaveAllowed(StringBuffer errorString) {
    // Returns false without writing anything into errorString, so a caller that shows that buffer
    // gets no reason text.
    return false;
  }

  @Override
  public void save(OutputStream output) {
    // Callers should check isSaveAllowed first; calling save regardless raises this exception.
    throw new UnsupportedOperationException("save");
  }


  @Override
  public DataStore mergeDataStore(DataStore newDs, boolean deleteSuperseded) {
    throw new UnsupportedOperationException("mergeDataStore");

  }

  @Override
  public Set<String> getAllConditionNames() {
    // Null rather than an empty set, so callers must check before iterating.
    return null;
  }

  @Override
  public void clear() {
  }

  @Override
  public TestBinMapping getTestBinMapping() {
    return null;
  }

  @Override
  public void addListener(DataStoreListener listener) {
  }

  @Override
  public WaferMapConfiguration getWaferMapConfiguration() {
    return null;
  }
  
  @Override
  public ErrorStore getErrors()
  {
      return null;
  }
}
