package spry.reader.stdf;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.Program;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.AbstractPartInsertion;
import spry.model.part.PartInsertion;
import spry.model.test.TestFilter;
import spry.model.test.TestResult;
import spry.stdf.PTRResult;
import spry.stdf.RecordList;
import spry.util.NewOptionsManager;

/**
 * The records of one STDF file in file order (test results as compact copies) and the lot
 * insertion that StdfDataStoreGenerator builds from them. Records inserted or merged later go
 * through the same generator, so the model follows them.
 */
public class StdfDataStore extends RecordBasedDataStore {
	private static final long serialVersionUID = 1L;
	/** STDF's value for a count that is not known. */
	private static final long MISSING = 4294967295L;

	private final transient StdfDataStoreGenerator generator;
	private StdfLotInsertion lotInsertion;
	private final transient Map<Integer, RecordList> openResults = new HashMap<>();
	private boolean keepResults = true;
	private boolean binSummariesRead = false;
	/** HBRs and SBRs for all sites (head or site 255), which the generator leaves out of the lists. */
	private final transient List<BinSummary<?, ?>> allSiteSummaries = new ArrayList<>();
	private int insertAt = -1;

	public StdfDataStore(DataFile df, StdfDataStoreGenerator gen) {
		dataFiles.add(df);
		generator = gen;
		errors = gen.getErrorStore();
		gen.setLotInsertionListener(li -> {
			lotInsertion = (StdfLotInsertion) li;
			li.setDataStore(this);
			lotInsertions.add(li);
		});
		gen.setTestListener(this::addTest);
		gen.setDataRecordListener(this::keepRecord);
		gen.setPartFinishListener(this::partFinished);
		gen.setBinSummaryListener(this::binSummaryRead);
		gen.setSetConditionListener((name, value) -> lotInsertion.setCondition(name, value));
		gen.setTotalTestedListener(counts -> lotInsertion.setCountedTotals(counts.first, counts.second));
		gen.addPropertyChangeListener(e -> {
			if ("finishedAdding".equals(e.getPropertyName()))
				finishedAdding();
		});
	}

	/** With false, results are counted in the statistics but not kept, which saves memory. */
	public void setKeepResults(boolean keepResults) {
		this.keepResults = keepResults;
	}

	/** Only tests the filter matches keep their results; null keeps all. */
	public void setKeepTestFilter(TestFilter filter) {
		generator.setKeepTestFilter(filter);
	}

	/** The listener is told "finishedAdding" when the file has been read. */
	public void addProgressListener(PropertyChangeListener listener) {
		generator.addPropertyChangeListener(listener);
	}

	public StdfLotInsertion getLotInsertion() {
		return lotInsertion;
	}

	private void addTest(Test test) {
		Program program = generator.getLotInsertion().getProgram();
		if (test.getProgram() == null)
			test.setProgram(program);
		program.getTestList().addTest(test);
	}

	/** Keeps a record in file order; a result is kept as its compact copy, filed under its part. */
	private void keepRecord(DataRecord record, Integer partIndex) {
		if (record instanceof TestResult) {
			if (!keepResults)
				return;
			TestResult copy = ((TestResult) record).getLightweightCopy();
			if (copy instanceof DataRecord)
				record = (DataRecord) copy;
			if (partIndex != null && partIndex >= 0)
				openResults.computeIfAbsent(partIndex, k -> new RecordList()).add(record);
		}
		if (insertAt >= 0)
			records.add(insertAt++, record);
		else
			records.add(record);
	}

	private void partFinished(PartInsertion part) {
		RecordList results = openResults.remove(part.getIndex());
		if (results == null)
			results = new RecordList();
		for (DataRecord r : results)
			((TestResult) r).setPart(part);
		if (part instanceof AbstractPartInsertion)
			((AbstractPartInsertion) part).setPartResultList(results);
	}

	private void binSummaryRead(BinSummary<?, ?> summary) {
		binSummariesRead = true;
		TesterHeadSite hs = (TesterHeadSite) summary.getSummaryGroup();
		if (hs != null && (hs.getHeadNumber() == 255 || hs.getSiteNumber() == 255))
			allSiteSummaries.add(summary);
	}

	/**
	 * A summary for all sites is the bin's combined summary, in place of the sum over its sites.
	 * The insertion notes the values it read, so that saving writes back only those edited through it.
	 */
	private void finishedAdding() {
		recordsChanged();
		if (lotInsertion != null && !binSummariesRead)
			lotInsertion.recreateBinSummaries();
		for (BinSummary<?, ?> s : allSiteSummaries) {
			if (s instanceof HBR && ((HBR) s).getBin() != null)
				lotInsertion.getHardBinSummaries().getCombinedSummaries().put(((HBR) s).getBin(), (HBR) s);
			else if (s instanceof SBR && ((SBR) s).getBin() != null)
				lotInsertion.getSoftBinSummaries().getCombinedSummaries().put(((SBR) s).getBin(), (SBR) s);
		}
		allSiteSummaries.clear();
		if (NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.ALWAYS_RECREATE_SUMMARIES))
			recreateSummaries(true);
		for (LotInsertion li : lotInsertions)
			((StdfLotInsertion) li).sync(false);
		fireChanged();
	}

	/** Puts the record at the index given, as if it had been read there. */
	public synchronized void insertRecord(DataRecord record, int index) {
		insertAt = Math.max(0, Math.min(index, records.size()));
		try {
			generator.insertRecord(record, insertAt);
		} finally {
			insertAt = -1;
		}
		renumber();
		fireChanged();
	}

	private void renumber() {
		for (int i = 0; i < records.size(); i++)
			records.get(i).setRecordNumber(i + 1);
		recordsChanged();
	}

	/** Where summary and merged records go: before the MRR, or at the end. */
	private int endIndex() {
		for (int i = records.size() - 1; i >= 0; i--)
			if (records.get(i) instanceof MRR)
				return i;
		return records.size();
	}

	@Override
	public boolean isSaveAllowed(StringBuffer errorString) {
		if (records.isEmpty()) {
			errorString.append("There are no records to save");
			return false;
		}
		return true;
	}

	/**
	 * Writes the records as STDF in the byte order of the FAR, with the insertion's edited fields
	 * put back into the MIR, MRR and SDRs. Results of the tests made from PRR values (negative
	 * numbers) are left out.
	 */
	@Override
	public void save(OutputStream output) throws IOException {
		for (LotInsertion li : lotInsertions)
			if (li instanceof StdfLotInsertion)
				((StdfLotInsertion) li).sync();
		RecordSaver saver = new RecordSaver(output);
		saver.setSaveAllInfo(NewOptionsManager.getInstance().optionIsTrue("Save All Test Info In Every Record"));
		try {
			for (DataRecord r : records) {
				if (r instanceof TestResult && ((TestResult) r).getTest() != null && ((TestResult) r).getTest().getNumber() < 0)
					continue;
				saver.processRecord(r instanceof PTRResult ? ((PTRResult) r).copyIntoPtr(new PTR()) : r, 0);
			}
			saver.finish();
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
	}

	/**
	 * Adds the parts of another store: its records, less those that describe its file as a
	 * whole, are replayed before this store's MRR. Retested parts supersede earlier ones as when
	 * reading; with deleteSuperseded those are dropped with their records. The summary records
	 * are then made again.
	 */
	@Override
	public synchronized DataStore mergeDataStore(DataStore newDs, boolean deleteSuperseded) {
		if (newDs instanceof MultiFileDataStore) {
			for (DataStore ds : ((MultiFileDataStore) newDs).getDataStores())
				mergeDataStore(ds, deleteSuperseded);
			return this;
		}
		if (!(newDs instanceof StdfDataStore) || newDs == this)
			return this;
		StdfDataStore source = (StdfDataStore) newDs;
		insertAt = endIndex();
		try {
			for (DataRecord r : new ArrayList<>(source.records))
				if (!skipOnMerge(r))
					generator.insertRecord(r, insertAt);
			generator.finish();
		} finally {
			insertAt = -1;
		}
		dataFiles.addAll(source.dataFiles);
		if (NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.MERGE_WAFERS_WHEN_MERGING))
			mergeWafers();
		if (deleteSuperseded)
			dropSupersededParts();
		recreateSummaries(true);
		fireChanged();
		return this;
	}

	/**
	 * Also gives each such wafer one WIR/WRR pair: the records between a later WIR and WRR of the
	 * same wafer id move before the WRR of its first pair, and the later pair is dropped.
	 */
	@Override
	public synchronized void mergeWafers() {
		super.mergeWafers();
		Map<DataRecord, String> firstWrr = new IdentityHashMap<>();
		Map<String, List<DataRecord>> moved = new HashMap<>();
		List<DataRecord> kept = new ArrayList<>();
		String open = null, dup = null;
		for (DataRecord r : records) {
			if (r instanceof WIR || r instanceof WRR || r instanceof MRR) {
				boolean endsDup = dup != null && r instanceof WRR;
				String id = r instanceof WIR ? String.valueOf(((WIR) r).getWafer_id()) : null;
				dup = moved.containsKey(id) ? id : null;
				if (dup != null || endsDup)
					continue;
				if (r instanceof WRR && open != null) {
					firstWrr.put(r, open);
					moved.put(open, new ArrayList<>());
				}
				open = id;
			}
			(dup == null ? kept : moved.get(dup)).add(r);
		}
		records.clear();
		for (DataRecord r : kept) {
			records.addAll(moved.getOrDefault(firstWrr.get(r), Collections.emptyList()));
			records.add(r);
		}
		renumber();
	}

	private boolean skipOnMerge(DataRecord r) {
		if (r instanceof FAR || r instanceof ATR || r instanceof MIR || r instanceof MRR || r instanceof RDR
				|| r instanceof HBR || r instanceof SBR || r instanceof PCR || r instanceof TSR)
			return true;
		if (r instanceof WCR || r instanceof PMR || r instanceof PGR || r instanceof PLR)
			return records.stream().anyMatch(mine -> mine.getClass() == r.getClass());
		if (r instanceof SDR)
			return lotInsertion != null && lotInsertion.getSiteGroups().containsKey((int) ((SDR) r).getSite_grp());
		return false;
	}

	private void dropSupersededParts() {
		Set<DataRecord> drop = Collections.newSetFromMap(new IdentityHashMap<>());
		for (LotInsertion li : lotInsertions) {
			for (PartInsertion p : new ArrayList<>(li.getPartResultHolder().getSupersededParts())) {
				li.getPartResultHolder().removePart(p);
				if (p instanceof PRR) {
					drop.add((PRR) p);
					if (((PRR) p).getMatchedPIR() != null)
						drop.add(((PRR) p).getMatchedPIR());
				}
				if (p.getPartResultList() != null)
					drop.addAll(p.getPartResultList());
			}
		}
		records.removeIf(drop::contains);
		recordsChanged();
	}

	/**
	 * Makes the bin summaries again from the parts and the test statistics from the parts'
	 * results (judged against the tests' current limits when that option is on). With
	 * replaceRecords the PCR, HBR, SBR and TSR records are replaced by ones made from them.
	 */
	public synchronized void recreateSummaries(boolean replaceRecords) {
		boolean currentLimits = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.USE_UPDATED_LIMITS);
		boolean includeSuperseded = NewOptionsManager.getInstance()
				.optionIsTrue("Include Original Results of Retested Parts in Counts");
		List<DataRecord> summaries = new ArrayList<>();
		for (LotInsertion li : lotInsertions) {
			li.recreateBinSummaries();
			if (keepResults) {
				BasicSummaryList<TesterHeadSite> stats = new BasicSummaryList<>();
				for (PartInsertion p : li.getPartResultHolder().getParts()) {
					if ((p.isSuperseded() && !includeSuperseded) || p.getPartResultList() == null)
						continue;
					for (DataRecord r : p.getPartResultList()) {
						TestResult tr = (TestResult) r;
						if (tr.getTest() == null || tr.getTest().getNumber() < 0)
							continue;
						if (currentLimits)
							judge(tr);
						stats.addResult(tr, p.getHeadSite());
					}
				}
				li.getPartResultHolder().setBasicSummaryList(stats);
			}
			if (replaceRecords)
				makeSummaryRecords(li, includeSuperseded, summaries);
		}
		if (replaceRecords) {
			records.removeIf(r -> r instanceof PCR || r instanceof HBR || r instanceof SBR || r instanceof TSR);
			records.addAll(endIndex(), summaries);
			renumber();
		}
	}

	/** Sets a result's failed flag from its test's limits. */
	private static void judge(TestResult r) {
		Float lo = r.getTest().getLowLimit(), hi = r.getTest().getHighLimit();
		if ((lo == null && hi == null) || r.isCompleteResultNotValid() || r.getResultCount() == 0)
			return;
		boolean failed = false;
		for (int i = 0; i < r.getResultCount(); i++) {
			float v = r.getResultN(i);
			failed |= (lo != null && v < lo) || (hi != null && v > hi);
		}
		r.setTestFailed(failed);
	}

	private void makeSummaryRecords(LotInsertion li, boolean includeSuperseded, List<DataRecord> out) {
		TesterHeadSite all = new TesterHeadSite((short) 255, (short) 255);
		Map<TesterHeadSite, long[]> counts = new java.util.TreeMap<>();
		for (PartInsertion p : li.getPartResultHolder().getParts()) {
			if (p.getHeadSite() == null || (p.isSuperseded() && !includeSuperseded))
				continue;
			for (TesterHeadSite hs : new TesterHeadSite[] { p.getHeadSite(), all }) {
				long[] c = counts.computeIfAbsent(hs, k -> new long[4]);
				c[0]++;
				c[1] += p.isRetestedPart() ? 1 : 0;
				c[2] += p.isPartTestingAborted() ? 1 : 0;
				c[3] += !p.isPartFailed() && !p.isFailedInvalid() ? 1 : 0;
			}
		}
		counts.forEach((hs, c) -> {
			PCR pcr = new PCR();
			pcr.setHead_num(hs.getHeadNumber());
			pcr.setSite_num(hs.getSiteNumber());
			pcr.setPart_cnt(c[0]);
			pcr.setRtst_cnt(c[1]);
			pcr.setAbrt_cnt(c[2]);
			pcr.setGood_cnt(c[3]);
			pcr.setFunc_cnt(MISSING);
			out.add(pcr);
		});
		addBinRecords(li.getHardBinSummaries(), all, includeSuperseded, out, HBR::new);
		addBinRecords(li.getSoftBinSummaries(), all, includeSuperseded, out, SBR::new);
		BasicSummaryList<TesterHeadSite> stats = li.getPartResultHolder().getBasicSummaryList();
		for (Test t : stats.getTests()) {
			if (t.getNumber() < 0)
				continue;
			for (TesterHeadSite hs : stats.getAllColumns())
				if (stats.get(t, hs) != null)
					out.add(makeTsr(t, hs, stats.get(t, hs)));
			out.add(makeTsr(t, all, stats.getCompleteSummary(t)));
		}
	}

	private static <B extends Bin<B>> void addBinRecords(BinSummaryList<TesterHeadSite, B> list, TesterHeadSite all,
			boolean includeSuperseded, List<DataRecord> out, Supplier<? extends BinRecord<B>> maker) {
		for (BinSummary<B, TesterHeadSite> s : list.getAllSpecificSummaries())
			out.add(binRecord(maker.get(), s.getSummaryGroup(), s.getBin(), count(s, includeSuperseded)));
		for (Map.Entry<B, BinSummary<B, TesterHeadSite>> e : list.getCombinedSummaries().entrySet())
			out.add(binRecord(maker.get(), all, e.getKey(), count(e.getValue(), includeSuperseded)));
	}

	private static <B extends Bin<B>> BinRecord<B> binRecord(BinRecord<B> r, TesterHeadSite hs, B bin, long count) {
		r.setHead_num(hs.getHeadNumber());
		r.setSite_num(hs.getSiteNumber());
		r.bin_num = bin.getNumber();
		r.setTotalPartsInBin(count);
		r.bin_pf = passFail(bin);
		r.bin_nam = bin.getName();
		r.setBin(bin);
		r.setSummaryGroup(hs);
		return r;
	}

	private static long count(BinSummary<?, ?> s, boolean includeSuperseded) {
		return s.getTotalPartsInBin() - (includeSuperseded ? 0 : s.getSupersededPartsInBin());
	}

	private static String passFail(Bin<?> bin) {
		Boolean passing = bin.isPassing();
		return passing == null ? " " : passing ? "P" : "F";
	}

	private static TSR makeTsr(Test t, TesterHeadSite hs, BasicSummary<TesterHeadSite> s) {
		TSR tsr = new TSR();
		tsr.setHead_num(hs.getHeadNumber());
		tsr.setSite_num(hs.getSiteNumber());
		tsr.setTest_typ(t.getTSRTypeCode());
		tsr.setTest_num(t.getNumber());
		tsr.setTest_nam(t.getName());
		tsr.setExec_cnt(s.getExecutions());
		tsr.setFail_cnt(s.getFailures());
		tsr.setAlrm_cnt(MISSING);
		tsr.setTest(t);
		// OPT_FLAG: bit 2 (no test time) always, bits 0, 1, 4 and 5 when there are no values
		short flag = 0x04;
		if (s.getN() > 0) {
			double n = s.getN(), sum = s.getSum(), var = s.getVariance();
			tsr.setTest_min(s.getMin());
			tsr.setTest_max(s.getMax());
			tsr.setTst_sums((float) sum);
			tsr.setTst_sqrs((float) ((Double.isNaN(var) ? 0 : var * (n - 1)) + sum * sum / n));
		} else {
			flag |= 0x33;
		}
		tsr.setOpt_flag(flag);
		return tsr;
	}
}
