/*
 * Holds the files, records and lot insertions that subclasses fill in, and answers store queries
 * from them. Records are grouped by STDF type id in a map built on first use. Tests and parts come
 * straight from the insertion when there is exactly one, otherwise from combined holders built on
 * first use. recordsChanged drops these cached views, so a subclass that edits records or
 * lotInsertions must call it before the next query.
 */
package spry.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.bin.BinSummaryHolder;
import spry.model.part.AbstractPartInsertion;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.TestBinMapping;
import spry.model.test.TestHolder;
import spry.model.test.TestResultHolder;
import spry.reader.stdf.StdfRecordTypes;
import spry.stdf.RecordList;
import spry.ui.pro.chart.WaferMapConfiguration;
import spry.util.ErrorStore;

/**
 * A store that keeps the records of its files in order, with the lot insertions built from them.
 * Records are found by their STDF type id (see StdfRecordTypes).
 */
public abstract class RecordBasedDataStore extends AbstractDataHolder implements DataStore {
	private static final long serialVersionUID = 1L;

	protected final List<DataFile> dataFiles = new ArrayList<>();
	protected final RecordList records = new RecordList();
	protected final List<LotInsertion> lotInsertions = new ArrayList<>();
	protected ErrorStore errors;
	private final transient List<DataStoreListener> listeners = new ArrayList<>();
	/**
	 * Records grouped by type id, in file order within each type; null until byType() builds it.
	 */
	private transient Map<Byte, List<DataRecord>> byType;
	private transient WaferMapConfiguration waferMapConfiguration;
	/**
	 * Combined views over several insertions, built only when there isn't exactly one insertion.
	 */
	private transient Program allTests;
	private transient DefaultPartResultHolder allParts;

	/** All records, in file order. */
	public RecordList getRecords() {
		return records;
	}

	/** Call after the record list changed. */
	protected void recordsChanged() {
		// Nulling the caches makes the next query rebuild them from the current records and
		// insertions; without it, stale groupings and combined holders would be returned.
		byType = null;
		allTests = null;
		allParts = null;
	}

	/**
	 * Synchronized so two threads don't both build the map; each record goes into the list of its
	 * class's type id, so getRecordByType(id, 2) is the third such record in file order.
	 */
	private synchronized Map<Byte, List<DataRecord>> byType() {
		if (byType == null) {
			byType = new HashMap<>();
			for (DataRecord r : records)
				byType.computeIfAbsent(StdfRecordTypes.getIdForClass(r.getClass()), k -> new ArrayList<>()).add(r);
		}
		return byType;
	}

	public int getTypeCount(byte typeId) {
		List<DataRecord> l = byType().get(typeId);
		return l == null ? 0 : l.size();
	}

	/** The index-th record of the type, or null. */
	public DataRecord getRecordByType(byte typeId, int index) {
		List<DataRecord> l = byType().get(typeId);
		return l == null || index < 0 || index >= l.size() ? null : l.get(index);
	}

	@Override
	public int getDataFileCount() {
		return dataFiles.size();
	}

	@Override
	public DataFile getDataFile(int index) {
		return index >= 0 && index < dataFiles.size() ? dataFiles.get(index) : null;
	}

	@Override
	public List<LotInsertion> getLotInsertions() {
		return lotInsertions;
	}

	@Override
	public TestHolder getTestHolder() {
		// With one insertion its own program is returned and nothing is cached; with none, an
		// empty Program is built.
		if (lotInsertions.size() == 1)
			return lotInsertions.get(0).getProgram();
		if (allTests == null) {
			allTests = new Program(null);
			for (LotInsertion li : lotInsertions)
				if (li.getProgram() != null)
					allTests.getTestList().addTestList(li.getProgram().getTestList());
		}
		return allTests;
	}

	@Override
	public PartResultHolder getPartResultHolder() {
		if (lotInsertions.size() == 1)
			return lotInsertions.get(0).getPartResultHolder();
		// Copies every insertion's parts and merges their summary lists into one holder.
		if (allParts == null) {
			allParts = new DefaultPartResultHolder();
			for (LotInsertion li : lotInsertions) {
				for (PartInsertion p : li.getPartResultHolder().getParts())
					allParts.addPart(p);
				allParts.getBasicSummaryList().addSummaryList(li.getPartResultHolder().getBasicSummaryList());
			}
		}
		return allParts;
	}

	@Override
	public TestResultHolder getTestResultHolder() {
		return new TestResultHolder(getPartResultHolder());
	}

	@Override
	public BinSummaryHolder getBinSummaryHolder() {
		// Uses only the first insertion's hard and soft summaries.
		if (lotInsertions.isEmpty())
			return null;
		LotInsertion li = lotInsertions.get(0);
		return new BinSummaryHolder(li.getHardBinSummaries(), li.getSoftBinSummaries());
	}

	@Override
	public TestBinMapping getTestBinMapping() {
		return new TestBinMapping(getPartResultHolder());
	}

	@Override
	public Set<String> getAllConditionNames() {
		// The LinkedHashSet keeps first-seen order and keeps each name once across insertions.
		Set<String> names = new LinkedHashSet<>();
		for (LotInsertion li : lotInsertions)
			names.addAll(li.getAllConditionNames());
		return names;
	}

	/** True when any insertion has wafers. */
	public boolean isWaferData() {
		return lotInsertions.stream().anyMatch(li -> li.getWafers().stream().anyMatch(SubLot::getIsWaferData));
	}

	/** Gives the parts of a wafer that several merged files tested (same lot and wafer id) one wafer. */
	public void mergeWafers() {
		// Per insertion, the first wafer with a given lot id and wafer id is kept and parts on a
		// later duplicate are pointed at it. Example: W1 and W2 both have lot L and id 3, so parts
		// on W2 move to W1 and the list becomes [W1].
		for (LotInsertion li : lotInsertions) {
			Map<List<String>, SubLot> wafers = new LinkedHashMap<>();
			for (SubLot w : li.getWafers())
				wafers.putIfAbsent(waferKey(w), w);
			for (PartInsertion p : li.getPartResultHolder().getParts())
				if (p.getWafer() != null && p instanceof AbstractPartInsertion)
					((AbstractPartInsertion) p).setWafer(wafers.computeIfAbsent(waferKey(p.getWafer()), k -> p.getWafer()));
			li.getWafers().clear();
			li.getWafers().addAll(wafers.values());
		}
	}

	private static List<String> waferKey(SubLot w) {
		// Arrays.asList compares by element values and allows null, so a missing lot gives a null
		// first element that still matches.
		return Arrays.asList(w.getLot() == null ? null : w.getLot().getLotid(), w.getId());
	}

	@Override
	public void addListener(DataStoreListener listener) {
		listeners.add(listener);
	}

	protected void fireChanged() {
		// Iterates over a copy so a listener may add listeners while being notified.
		for (DataStoreListener l : new ArrayList<>(listeners))
			l.dataStoreChanged(this);
	}

	@Override
	public WaferMapConfiguration getWaferMapConfiguration() {
		if (waferMapConfiguration == null)
			waferMapConfiguration = new WaferMapConfiguration();
		return waferMapConfiguration;
	}

	@Override
	public ErrorStore getErrors() {
		return errors;
	}

	@Override
	public void clear() {
		records.clear();
		for (LotInsertion li : lotInsertions)
			li.getPartResultHolder().clear();
		lotInsertions.clear();
		recordsChanged();
	}

	@Override
	public int compareTo(DataStore o) {
		// Orders by first data file; a store with no file sorts after one with a file, and two
		// without are equal.
		DataFile mine = getDataFile(0), other = o.getDataFile(0);
		if (mine == null || other == null)
			return mine == null ? (other == null ? 0 : 1) : -1;
		return mine.compareTo(other);
	}

	@Override
	public String toString() {
		return dataFiles.isEmpty() ? "empty store" : dataFiles.get(0).getDescription();
	}
}
