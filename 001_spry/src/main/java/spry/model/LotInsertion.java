package spry.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import spry.input.DataFile;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;
import spry.util.NewOptionsManager;

/**
 * One insertion of a lot (or sublot) into a test step: where, when and how it was tested, its
 * parts, their bins and the statistics of their results.
 */
public class LotInsertion extends AbstractDataHolder implements Insertion, Comparable<LotInsertion> {
	private static final long serialVersionUID = 1L;

	private String id;
	private DataFile sourceFile;
	private Lot lot;
	private String subLotLabel;
	private Program program;
	private Date setupTime, startTime, finishTime;
	private String operator, userComment, temperature, partType, operation, foundry;
	private String testCode, testType, testStage;
	private TestStep testStep;
	private Equipment testerNode, handler, probeCard, loadBoard;
	private Set<SubLot> wafers = new LinkedHashSet<>();
	private DefaultPartResultHolder partResultHolder = new DefaultPartResultHolder();
	private transient Map<Integer, TestSiteGroup> siteGroups;
	private Map<TesterHeadSite, TesterHeadSite> headSites;
	private transient Map<TestConditionSet, TestConditionSet> conditionSets;
	private transient TestConditionSet currentConditions;
	private BinSummaryList<TesterHeadSite, HardBin> hardBinSummaries;
	private BinSummaryList<TesterHeadSite, SoftBin> softBinSummaries;
	private transient TestedCounts countedTotals;
	private transient DataStore dataStore;

	public LotInsertion() {
	}

	/** The lot's id, as a SubLotInsertion's is its sublot's. */
	@Override
	public String getId() {
		if (id != null)
			return id;
		return lot == null ? "" : lot.toString();
	}

	public void setId(String id) {
		this.id = id;
	}

	public DataFile getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(DataFile sourceFile) {
		this.sourceFile = sourceFile;
	}

	public DataStore getDataStore() {
		return dataStore;
	}

	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	public Lot getLot() {
		return lot;
	}

	public void setLot(Lot lot) {
		this.lot = lot;
	}

	public String getSubLotLabel() {
		return subLotLabel;
	}

	public void setSubLotLabel(String subLotLabel) {
		this.subLotLabel = subLotLabel;
	}

	public Program getProgram() {
		return program;
	}

	public void setProgram(Program program) {
		this.program = program;
	}

	public Date getSetupTime() {
		return setupTime;
	}

	public void setSetupTime(Date setupTime) {
		this.setupTime = setupTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(Date finishTime) {
		this.finishTime = finishTime;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getUserComment() {
		return userComment;
	}

	public void setUserComment(String userComment) {
		this.userComment = userComment;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getPartType() {
		return partType;
	}

	public void setPartType(String partType) {
		this.partType = partType;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getFoundry() {
		return foundry;
	}

	public void setFoundry(String foundry) {
		this.foundry = foundry;
	}

	public String getTestCode() {
		return testCode;
	}

	public void setTestCode(String testCode) {
		this.testCode = testCode;
	}

	public String getTestType() {
		return testType;
	}

	public void setTestType(String testType) {
		this.testType = testType;
	}

	public String getTestStage() {
		return testStage;
	}

	public void setTestStage(String testStage) {
		this.testStage = testStage;
	}

	public TestStep getTestStep() {
		return testStep;
	}

	public void setTestStep(TestStep testStep) {
		this.testStep = testStep;
	}

	/** The mode letter of the test step, or "" when unknown. */
	public String getTestMode() {
		return testStep == null || testStep.getMode() == null ? "" : testStep.getMode().name();
	}

	public Equipment getTesterNode() {
		return testerNode;
	}

	public void setTesterNode(Equipment testerNode) {
		this.testerNode = testerNode;
	}

	public Equipment getHandler() {
		return handler;
	}

	public void setHandler(Equipment handler) {
		this.handler = handler;
	}

	public Equipment getProbeCard() {
		return probeCard;
	}

	public void setProbeCard(Equipment probeCard) {
		this.probeCard = probeCard;
	}

	public Equipment getLoadBoard() {
		return loadBoard;
	}

	public void setLoadBoard(Equipment loadBoard) {
		this.loadBoard = loadBoard;
	}

	public Set<SubLot> getWafers() {
		return wafers;
	}

	/** The known wafer with this id, of the lot with this id (any lot when null). */
	public SubLot getWafer(String lotId, String waferId) {
		for (SubLot w : wafers)
			if (Objects.equals(w.getId(), waferId)
					&& (lotId == null || (w.getLot() != null && lotId.equals(w.getLot().getLotid()))))
				return w;
		return null;
	}

	public Map<Integer, TestSiteGroup> getSiteGroups() {
		if (siteGroups == null)
			siteGroups = new TreeMap<>();
		return siteGroups;
	}

	/** The head/site of this insertion, made (and listed on the tester node) when create is true. */
	public synchronized TesterHeadSite getHeadSite(short head, short site, boolean create) {
		if (headSites == null)
			headSites = new TreeMap<>();
		TesterHeadSite key = new TesterHeadSite(head, site);
		TesterHeadSite hs = headSites.get(key);
		if (hs == null && create) {
			hs = key;
			headSites.put(hs, hs);
			if (testerNode != null)
				testerNode.getHeadSites().add(hs);
		}
		return hs;
	}

	/** The head/sites that tested parts (not head or site 255, which in STDF stands for all). */
	public Collection<TesterHeadSite> getSites() {
		List<TesterHeadSite> sites = new ArrayList<>();
		if (headSites != null)
			for (TesterHeadSite hs : headSites.keySet())
				if (hs.getHeadNumber() != 255 && hs.getSiteNumber() != 255)
					sites.add(hs);
		return sites;
	}

	/** The highest site number seen, or -1. */
	public int getMaxSite() {
		return getSites().stream().mapToInt(TesterHeadSite::getSiteNumber).max().orElse(-1);
	}

	public DefaultPartResultHolder getPartResultHolder() {
		return partResultHolder;
	}

	public void addPartResult(PartInsertion part) {
		partResultHolder.addPart(part);
		if (part.getHeadSite() != null) // listed as a site of this insertion
			getHeadSite(part.getHeadSite().getHeadNumber(), part.getHeadSite().getSiteNumber(), true);
	}

	/** Flags the part as superseded by a retest; it stays listed but no longer counts. */
	public void removeSupersededPartResult(PartInsertion part) {
		partResultHolder.markSuperseded(part);
	}

	/** Tags the result with the current test conditions and adds it to the test statistics. */
	public void addResult(TestResult result, TesterHeadSite headSite) {
		if (currentConditions != null)
			for (int i = 0; i < Math.max(1, result.getResultCount()); i++)
				result.setTestConditionN(i, currentConditions);
		partResultHolder.getBasicSummaryList().addResult(result, headSite);
	}

	/** Sets one condition (from a DTR) for the results that follow. */
	public void setCondition(String name, String value) {
		TestConditionSet base = currentConditions == null ? TestConditionSet.emptyTestCondition : currentConditions;
		currentConditions = getTestConditionSet(base.with(name, value));
	}

	private TestConditionSet getTestConditionSet(TestConditionSet set) {
		if (conditionSets == null)
			conditionSets = new TreeMap<>();
		return conditionSets.computeIfAbsent(set, s -> s);
	}

	/** The insertion's own instances of these condition sets (none for null). */
	public Set<TestConditionSet> getTestConditionSets(Set<TestConditionSet> sets) {
		Set<TestConditionSet> own = new LinkedHashSet<>();
		if (sets != null)
			for (TestConditionSet s : sets)
				own.add(getTestConditionSet(s));
		return own;
	}

	public Set<String> getAllConditionNames() {
		Set<String> names = new LinkedHashSet<>();
		if (conditionSets != null)
			conditionSets.keySet().forEach(s -> names.addAll(s.getNames()));
		return names;
	}

	public BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries() {
		if (hardBinSummaries == null)
			hardBinSummaries = new BinSummaryList<>();
		return hardBinSummaries;
	}

	public BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries() {
		if (softBinSummaries == null)
			softBinSummaries = new BinSummaryList<>();
		return softBinSummaries;
	}

	/** Rebuilds the hard and soft bin summaries from the parts, per head/site. */
	public void recreateBinSummaries() {
		getHardBinSummaries().clear();
		getSoftBinSummaries().clear();
		for (PartInsertion p : partResultHolder.getParts()) {
			TesterHeadSite hs = p.getHeadSite();
			if (hs == null)
				continue;
			if (p.getHardwareBin() != null)
				getHardBinSummaries().addValue(p.getHardwareBin(), hs, count(new BinSummary<>(hs, p.getHardwareBin()), p));
			if (p.getSoftwareBin() != null)
				getSoftBinSummaries().addValue(p.getSoftwareBin(), hs, count(new BinSummary<>(hs, p.getSoftwareBin()), p));
		}
	}

	private static <B extends spry.model.bin.Bin<B>> BinSummary<B, TesterHeadSite> count(BinSummary<B, TesterHeadSite> s, PartInsertion p) {
		// The total counts every part; superseded ones are counted apart as well, so readers
		// subtract them unless original results of retested parts are included.
		s.setTotalPartsInBin(1);
		if (p.isSuperseded())
			s.setSupersededPartsInBin(1);
		return s;
	}

	/** Totals from the PCR, used while there are no parts to count. */
	public void setCountedTotals(long tested, long failed) {
		countedTotals = new TestedCounts();
		countedTotals.setTested(tested);
		countedTotals.setFailed(failed);
		countedTotals.setGood(tested - failed);
	}

	/**
	 * Tested, good and failed parts; parts whose pass/fail is not valid do not count, nor do
	 * superseded ones unless the option includes the original results of retested parts.
	 */
	public TestedCounts getTestedCounts() {
		if (partResultHolder.getPartResultCount() == 0 && countedTotals != null)
			return countedTotals;
		boolean includeSuperseded = NewOptionsManager.getInstance()
				.optionIsTrue("Include Original Results of Retested Parts in Counts");
		long tested = 0, failed = 0;
		for (PartInsertion p : partResultHolder.getParts()) {
			if (p.isFailedInvalid() || (p.isSuperseded() && !includeSuperseded))
				continue;
			tested++;
			if (p.isPartFailed())
				failed++;
		}
		TestedCounts counts = new TestedCounts();
		counts.setTested(tested);
		counts.setFailed(failed);
		counts.setGood(tested - failed);
		return counts;
	}

	/** Mean test time of the parts that have one, in the file's unit (ms). */
	public double getAvgTestTime() {
		return partResultHolder.getParts().stream().mapToLong(PartInsertion::getTestTime).filter(t -> t > 0)
				.average().orElse(0);
	}

	@Override
	public int compareTo(LotInsertion o) {
		int c = lot == null ? (o.lot == null ? 0 : 1) : lot.compareTo(o.lot);
		if (c == 0 && startTime != null && o.startTime != null)
			c = startTime.compareTo(o.startTime);
		return c != 0 ? c : toString().compareTo(o.toString());
	}

	/** Lot, sublot and start (seconds), e.g. "LOT1/S1/1700000100". */
	@Override
	public String toString() {
		if (id != null)
			return id;
		return getId() + "/" + (subLotLabel == null ? "" : subLotLabel) + "/"
				+ (startTime == null ? "" : Long.toString(startTime.getTime() / 1000));
	}
}
