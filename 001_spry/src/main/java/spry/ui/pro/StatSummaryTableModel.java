/*
 * Presents one table row per test, each row a BasicSummary holding counts, yield, quartiles,
 * spread, capability indices, limits and PAT limits. Rows come from three places: a data store's
 * combined summaries (setDataStore), rows read back from the database through the retrieved-object
 * creator (loadForFiles), or a re-summary of each row under the current view's part and test
 * filters (updateAllStats). makeColumnLists lays out the headers from two parallel static arrays.
 * getValue and setValue take a column index shifted down by one when the File column is shown, so
 * that every case number names the same statistic in both layouts. Editing a limit recomputes that
 * row and writes its new capability and failure figures back through setValue. The row list, the
 * lazily built test-to-summary map and a program looked up once from the database are shared
 * across these paths.
 */
package spry.ui.pro;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import spry.input.DataFile;
import spry.model.BasicSummary;
import spry.model.DataStoreFactory;
import spry.model.MultiFileDataStore;
import spry.model.Program;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.TestConditionTableModel;
import spry.model.test.ParametricTest;
import spry.model.test.ResultsForTest;
import spry.model.test.SanityLimit;
import spry.model.test.TestContainer;
import spry.model.test.TestResult;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.output.RetrievedObjectCreator;
import spry.ui.QuickEditApp;
import spry.ui.util.FilterUtils;
import spry.util.FixedStatsSummary;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;

public class StatSummaryTableModel extends AbstractDataStoreBasedTableModel<BasicSummary<?>> implements TestContainer {

    private static final long serialVersionUID = 1L;

    public static final String INCLUDE_GOAL_CPK = "Include Goal Cpk in TestStatsTable When Set";


    /**
     * Shared by every instance for the Yield column, with one to three fraction digits: 0.75 shows
     * as "75.0%" and 0.98765 as "98.765%".
     */
    public static NumberFormat percentFormat = NumberFormat.getPercentInstance();

    static {
        percentFormat.setMaximumFractionDigits(3);
        percentFormat.setMinimumFractionDigits(1);
    }

    /**
     * Each name is paired by position with the type at the same index in fixedColTypes, and both
     * arrays hold 25 entries. Without the leading File entry, an index here minus one is the
     * switch case used by getValue and setValue: Yield is case 4 and Test_Order is case 23.
     */
    static String[] fixedColNames = { "File", "Test_Number", "Test_Name", "Tested", "Failed",
            "Yield", "Alarms", "Mean", "Q1", "Median", "Q3", "IQR", "Variance", "Std Deviation", "Cpk", "Cpl", "Cpu", 
            "Min", "Max", "Low Limit", "High Limit", "Unit", "Low PAT Limit", "High PAT Limit", 
            "Test_Order"
    };

    static Class<?>[] fixedColTypes = {
        String.class, Long.class, String.class, Integer.class, Integer.class, 
        String.class, Integer.class, Number.class, Number.class, Number.class, Number.class, 
        Number.class, Number.class, Number.class, Number.class, Number.class, Number.class, 
        Float.class, Float.class, Float.class, Float.class, String.class, Float.class, Float.class, Integer.class};

    /**
     * Rows in display order. getValue, setValue and getRowUnit index straight into this list, and
     * it is replaced whenever summaries are set.
     */
    private List<BasicSummary<?>> summaries;

    /**
     * Built on the first call to getTests. After that it is only extended, by makeTest.
     */
    private Map<Test, BasicSummary<?>> tests;
    private boolean includeFile = false;
    private PartResultHolder partResultHolder = null;

    /**
     * Read again on each makeColumnLists call, so a changed option takes effect the next time the
     * columns are laid out.
     */
    private boolean includeGoalCpk = NewOptionsManager.getInstance().optionIsTrue(INCLUDE_GOAL_CPK);


    public StatSummaryTableModel(boolean includeFile) {
        this.includeFile = includeFile;
        this.summaries = Lists.newArrayList();
    }

    public StatSummaryTableModel() {
        super();
        this.dataStore = null;
        this.summaries = Lists.newArrayList();
    }

    /**
     * Returns false at the first row that has executions and no valid median, but whose variance
     * is a number other than zero. Rows with zero or NaN variance do not count against the result.
     * loadForFiles uses this to decide whether rows read from the database need rebuilding from
     * the files.
     */
    public boolean hasDetailedStats() {
        boolean mediansFound = true;
        for (BasicSummary<?> bs : getSummaries()) {
            if (bs.getN() > 0 && !bs.isMedianValid()) {
                if (!Double.isNaN(bs.getVariance()) && bs.getVariance() != 0.0) {
                    mediansFound = false;
                    break;
                }

            }
        }
        return mediansFound;
    }
    public List<BasicSummary<?>> getSummaries() {
        return summaries;
    }

    /**
     * Rebuilds the column layout but does not sort, so callers sort afterwards when order matters.
     */
    public void setSummaries(List<BasicSummary<?>> value) {
        this.summaries = value;
        makeColumnLists();
    }

    @Override
    public void setDataStore(RecordBasedDataStore ds){
        super.setDataStore(ds);
        Logger l = Logger.getLogger("spry.ui");
        String name = null;

        l.fine("Building statistics for all tests for " + ds.toString() + "...");
        if(includeFile && ds.getDataFileCount() > 0){
            name = ds.getDataFile(0).getSourceFile().getAbsolutePath();
        }
        if (ds != null && ds.getPartResultHolder() != null && ds.getPartResultHolder().getBasicSummaryList() != null) {
            setSummaries(ds.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values(), name);

            this.partResultHolder = ds.getPartResultHolder();
        }	
    }

    /**
     * Copies the given summaries into a new list. Each parametric row without a valid median or a
     * Cpk gets its capabilities made, and quartiles are recomputed from the raw results when the
     * median is missing. The row is then labelled with the name if it has no group yet, and the
     * list is laid out and sorted.
     */
    public void setSummaries(Collection<BasicSummary<TesterHeadSite>> summaries, String name) {
        this.summaries = new ArrayList<>(summaries);
        for (BasicSummary<?> bs: this.summaries) {
            BasicSummary<String> sum = (BasicSummary<String>)bs;
            if (bs.getTest().isParametric() && (!bs.isMedianValid() || bs.getCpk() == null)) {
                sum.makeCapabilities(null);
            }
            if (bs.getTest().isParametric() && !bs.isMedianValid()) {
                if (dataStore != null && dataStore.getTestResultHolder() != null) {
                    // the quartiles of the row's results, the other statistics kept as summed: the
                    // summary list files a result under its test's hash, which holds the program
                    // name, so an equal test of another program has a row of its own
                    List<TestResult> results = dataStore.getTestResultHolder().getAllResultsForTest(bs.getTest()).getResults().stream()
                            .filter(r -> r.getTest().hashCode() == bs.getTest().hashCode()).collect(Collectors.toList());
                    BasicSummary<String> values = BasicSummary.summarizeResultsList(new BasicSummary<String>(new DescriptiveStatistics()),
                            results, bs.getTest(), null, false, null, null, null);
                    sum.setQ1(values.getQ1());
                    sum.setMedian(values.getMedian());
                    sum.setQ3(values.getQ3());
                }
            }
            // A group that is already set, such as one read back from the database, is kept.
            if ((sum.getSummaryGroup() == null || sum.getSummaryGroup().isEmpty()) && name != null) {
                sum.setSummaryGroup(name);
            }
        }
        makeColumnLists();
        sortSummaries();
    }

    /**
     * Rows that are null or have no test sort after all others and tie among themselves. The rest
     * follow SortUtils' test order, so [null, B, A] becomes [A, B, null] when A sorts before B.
     */
    private void sortSummaries() {
        if (summaries == null) {
            return;
        }
        Comparator<Test> testSorter = SortUtils.getTestSorter();
        summaries.sort((summary1, summary2) -> {
            if ((summary1 == null) || (summary1.getTest() == null)) {
                if ((summary2 == null) || (summary2.getTest() == null)) {
                    return 0;
                }
                return 1;
            }
            if ((summary2 == null) || (summary2.getTest() == null)) {
                return -1;
            }
            return testSorter.compare(summary1.getTest(), summary2.getTest());

        });
    }



    /**
     * Summarises the test's results again under the given part filter, applying the test's sanity
     * limit when a map is given. The null checks before the lookup only log; the lookup runs after
     * them either way.
     */
    private void recreateSummary(BasicSummary<String> bs, Map<Test, SanityLimit> sanity, PartFilter filter) {
        SanityLimit sanityLimit = null;
        if (sanity != null) {
            sanityLimit = sanity.get(bs.getTest());
        }

        if (bs == null) {
            logger.info("Summary is null");
        }
        else if (bs.getTest() == null) {
            logger.info("Summary test is null");
        }
        else if (dataStore == null) {
            logger.info("Datastore is null");
        }
        else if (dataStore.getTestResultHolder() == null) {
            logger.info("Datastore testresultholder is null");
        }


        ResultsForTest<Test, PartInsertion> resultsMap = dataStore.getTestResultHolder().getAllResultsForTest(bs.getTest());
        // Only results that pass the current view's part filter are counted. If none pass, the
        // capabilities are made again from the summary as it stands and its test's limits.
        Collection<TestResult> results = PartFilter.filterResultsList(resultsMap.getResults(), filter);
        if (results.isEmpty()) {
            bs.makeCapabilities(null);
        }
        else {
            // The statistics object is reset before summing, so the results are counted once
            // rather than added to the old totals.
            bs.setStats(new DescriptiveStatistics());
            bs = BasicSummary.summarizeResultsList(bs, results, bs.getTest(), null, true, sanityLimit, null, null);
        }
        if (includeFile && dataStore.getDataFileCount() > 0) {
            bs.setSummaryGroup(dataStore.getDataFile(0).getSourceFile().getAbsolutePath());
        }
    }

    /**
     * Returns null when there are no rows or no data store. Otherwise the rows that pass the
     * current view's test filter are recomputed in place and placed, as the same objects, into a
     * new model that shows the File column.
     */
    public StatSummaryTableModel updateAllStats(Map<Test, SanityLimit> sanity) {
        if ((summaries == null) || (dataStore == null)) {
            return null;
        }

        List<BasicSummary<?>> newSummaries = Lists.newArrayList();

        PartFilter currentFilter = FilterUtils.getCurrentViewPartFilter();
        Predicate<BasicSummary<?>> testFilter = null;
        // Any failure while reading the current view's test filter leaves the filter null, and
        // then every row is kept.
        try {
            if (QuickEditApp.getInstance() != null && QuickEditApp.getInstance().getCurrentView() != null) {
                testFilter = QuickEditApp.getInstance().getCurrentView().getTestFilter();
            }
        }
        catch (Throwable e) {
            // empty
        }
        if (testFilter != null) {
            // This replaces this model's own row list, so rows filtered out here are also gone
            // from this model.
            summaries = summaries.stream().filter(testFilter).collect(Collectors.toList());
        }

        for (BasicSummary<?> bs : summaries) {
            BasicSummary<String> sum = (BasicSummary<String>)bs;
            recreateSummary(sum, sanity, currentFilter);
            newSummaries.add(sum);
        }
        StatSummaryTableModel newTm = new StatSummaryTableModel(true);
        // The list form of setSummaries does not sort, hence the explicit sort below.
        newTm.setSummaries(newSummaries);

        newTm.sortSummaries();
        return newTm;
    }

    public boolean isIncludeFile() {
        return this.includeFile;
    }

    /**
     * Index 0 is the File header only when includeFile is set. Otherwise it is Test_Number.
     */
    public void setGroupName(String name) {
        this.columnNames[0] = name;
    }

    @Override
    public void makeColumnLists() {
        includeGoalCpk = NewOptionsManager.getInstance().optionIsTrue(INCLUDE_GOAL_CPK);
        int count = includeFile ? fixedColNames.length : fixedColNames.length - 1;
        if (includeGoalCpk) {
            count += 2;
        }
        columnNames = new String[count];
        columnTypes = new Class<?>[count];
        int index = includeFile ? 0 : 1;
        int newIndex = 0;
        for (; index < fixedColNames.length; index++, newIndex++) {
            columnNames[newIndex] = fixedColNames[index];
            columnTypes[newIndex] = fixedColTypes[index];
        }
        if (includeGoalCpk) {
            columnNames[count - 2] = "Low Limit Goal";
            columnTypes[count - 2] = Double.class;
            columnNames[count - 1] = "High Limit Goal";
            columnTypes[count - 1] = Double.class;
        }
    }

    public PartResultHolder getPartResultHolder() {
        return partResultHolder;
    }

    public void setPartResultHolder(PartResultHolder partResultHolder) {
        this.partResultHolder = partResultHolder;
    }

    @Override
    public BasicSummary<?> getRowUnit(int index) {
        // There is no range check, so an out-of-range index fails in List.get.
        return summaries.get(index);
    }

    @Override
    public int getRowCount() {
        if (summaries == null) {
            return 0;
        }
        return summaries.size();
    }

    @Override
    public Object getValue(int row, int c) {
        if (row >= summaries.size()) {
            return null;
        }
        BasicSummary<?> bs = summaries.get(row);
        if ((bs == null) || (bs.getTest() == null)) {
            return null;
        }
        int col = c;

        Test t = bs.getTest();

        if (includeFile) {
            if (col == 0) {
                return bs.getSummaryGroup() == null ? "" : bs.getSummaryGroup().toString();
            }
            col--;
        }
        switch (col) {
        case 0:	return t.getNumber(); 
        case 1: return t.getName();
        case 2: return bs.getExecutions();
        case 3: return bs.getFailures();
        // Yield is one minus the failed fraction: 0.25 failed shows as "75.0%". It is null when no
        // fraction is known.
        case 4: { Float fractionFailed = bs.getFractionFailed();
        Float yield = fractionFailed != null ? (float)(1.0 - fractionFailed) : null;
                return yield == null ? null : percentFormat.format(yield);
        }
        case 5: return bs.getAlarms();
        case 6: return bs.getMean();
        // Quartile and IQR cells are blank unless the summary marks its median as valid.
        case 7: return bs.isMedianValid() ? bs.getQ1() : null;
        case 8: return bs.isMedianValid() ? bs.getMedian() : null;
        case 9: return bs.isMedianValid() ? bs.getQ3() : null;
        case 10: return bs.isMedianValid() ? bs.getIqr() : null;
        case 11: return bs.getVariance();
        case 12: return bs.getStandardDeviation();
        case 13: Double cpk = bs.getCpk();
                return (cpk == null || cpk.isNaN()) ? null : bs.getCpk();
        case 14: return bs.getCpl();
        case 15: return bs.getCpu();
        // Min and Max are hidden while the sum is 0.0 and no mean is set.
        case 16: return bs.getSum() == 0.0 && bs.getMean() == null ? null : bs.getMin();
        case 17: return bs.getSum() == 0.0 && bs.getMean() == null ? null : bs.getMax();
        case 18: return t.getLowLimit();
        case 19: return t.getHighLimit();
        case 20: return t.getUnit();
        case 21: return bs.getMinPatLimit();
        case 22: return bs.getMaxPatLimit();
        case 23: return t.getIndex();
        case 24: return bs.getLowGoalLimit();
        case 25: return bs.getHighGoalLimit();
        default: return t;
        }
    }

    /**
     * Caches the program named for the file in the first File cell that is edited. The flag is set
     * only after a query runs without SQLException, so a missing connection or failed query lets a
     * later edit try again.
     */
    private Program program = null;
    private boolean triedProgramRetrieve = false;
    private void retrieveProgram(String file){
        Connection conn = DatabaseConnectionManager
                .getInstance().getCurrentConnection();
        if(conn == null)
            return;

        String query = "select Program from lotinsertiontablemodel where \"File Name\"=?";
        try (PreparedStatement st = conn.prepareStatement(query)) {
            st.setString(1, file);
            ResultSet rs = st.executeQuery();
            // If several rows match, the program of the last row is kept.
            while(rs.next()){
                String prog = rs.getString(1);
                program = Program.getProgram(prog);
            }
            triedProgramRetrieve = true;
        }
        catch (SQLException e) {
            // empty
        }
    }

    @Override
    public void setValue(Object v, int row, int c){
        BasicSummary bs = summaries.get(row);
        if (bs == null) {
            return;
        }
        int col = c;
        Test t = bs.getTest();

        if(this.includeFile){
            if(col==0){
                // The first File value edited also triggers a single program lookup, so that tests
                // made for later rows can be matched against that program's test list.
                bs.setSummaryGroup((Comparable)v);
                if(program==null && !triedProgramRetrieve && v != null){
                    retrieveProgram(v.toString());
                }
            }
            col--;
        }
        // The check runs on the shifted index, so only columns from Tested onward are affected,
        // never the number or name.
        if (col >= 2 && v != null) {
            // Account for null getting called "Null"
            if (v.equals("Null")) {
                v = null;
            }
        }

        switch(col){
        // A test number can only create a test for a row that has none. For a row with an existing
        // test, the number is left unchanged.
        case 0:
            if (t == null) {
                makeSummaryTest(bs, (Number)v);
            }
            break;
        case 1:
            if (t == null) {
                makeSummaryTest(bs, (String)v);
            }
            else {
                t.setName((String)v);
            }
            break;
        case 2:	bs.setExecutions(((Number)v).intValue()); break;
        case 3: bs.setFailures(((Number)v).intValue()); break;
        case 5: bs.setAlarms((Integer)v); break;
        case 6:	bs.setArithmeticMean((Double)v); break;
        case 7:	bs.setQ1((Double)v); break;
        case 8:	bs.setMedian((Double)v); break;
        case 9: bs.setQ3((Double)v); break;
        case 11: bs.setVariance((Double)v); break;
        case 12: bs.setStandardDeviation((Double)v); break;
        case 13: bs.setCpk((Double)v); break;
        case 14: bs.setCpl((Double)v); break;
        case 15: bs.setCpu((Double)v); break;
        case 16: bs.setMin(((Float)v).floatValue()); break;
        case 17: bs.setMax(((Float)v).floatValue()); break;
        // After a limit changes, the row is recomputed under the current part filter without
        // sanity limits. The new Cpk, Cpl, Cpu and failures are then written through setValue. The
        // offset f undoes the shift that call will apply: with the File column shown, 13 + 1 = 14
        // is shifted back to case 13, which is Cpk.
        case 18: 
        case 19: 
            if (t != null) {
                if (col == 18) {
                    t.setLowLimit((Float)v);
                }
                else if (col == 19) {
                    t.setHighLimit((Float)v);
                }
                if (partResultHolder != null) {
                    recreateSummary(bs, null, FilterUtils.getCurrentViewPartFilter());
                    int f = includeFile ? 1 : 0;
                    this.setValue(bs.getCpk(), row, 13 + f);
                    this.setValue(bs.getCpl(), row, 14 + f);
                    this.setValue(bs.getCpu(), row, 15 + f);
                    this.setValue(bs.getFailures(), row, 3 + f);
                    fireTableRowsUpdated(row, row); // the counts and capabilities shown anew
                }
            }
            break;
        case 20: if (t != null && v != null) t.setUnit(v.toString()); break;
        case 23: if (t != null) t.setIndex((Integer)v); break;
        }
    }

    /**
     * Builds the map on first use, and returns null for a test with no row.
     */
    public BasicSummary<?> getSummary(Test t) {
        getTests();
        return this.tests.get(t);
    }

    /**
     * A missing number becomes -1. When a program is known, an existing parametric test matching
     * the number and name is reused; otherwise a new ParametricTest is made. The map is updated
     * only if getTests has already built it.
     */
    private void makeTest(BasicSummary<?> summary, Number number, String name) {
        if (summary != null) {
            // Try to see if one exists, based on number and name; if not, a blank one will be made
            long num = number == null ? -1: number.longValue();
            Test t = null;
            if(program != null){
                t = program.getTestList().getTest(num, name, ParametricTest.class);
            }
            if(t == null){
                t = new ParametricTest(num, name);
            }
            summary.setTest(t);

            if (tests != null) {
                tests.put(t, summary);
            }
        }
    }
    private void makeSummaryTest(BasicSummary<?> summary, Number number) {
        makeTest(summary, number, null);
    }

    private void makeSummaryTest(BasicSummary<?> summary, String name) {
        makeTest(summary, null, name);
    }

    @Override
    public int getKeyColumnCount(){
        // With the File column shown, the first three columns are File, Test_Number and Test_Name.
        return 3;
    }

    @Override
    public RetrievedObjectCreator<BasicSummary<?>> getRetrievedObjectCreator(){
        // Each database row gets a fresh BasicSummary backed by FixedStatsSummary, appended to the
        // row list while locked on the model. Rows therefore arrive in retrieval order, which is
        // why loadForFiles sorts at the end.
        return new RetrievedObjectCreator<BasicSummary<?>>(){

            @Override
            public BasicSummary<?> instantiateNextRow() {
                BasicSummary<?> ret = null;
                synchronized(StatSummaryTableModel.this){
                    ret = new BasicSummary<>(new FixedStatsSummary());
                    summaries.add(ret);
                }
                return ret;
            }

        };	
    }

    /**
     * Keyed by each row's test, so a later row with an equal test replaces the earlier one in the
     * map. The returned key set is the map's live view.
     */
    public Set<Test> getTests() {
        if (tests == null) {
            tests = new TreeMap<>();
            if (summaries != null) {
                for (BasicSummary<?> bs : summaries) {
                    if (bs != null) {
                        tests.put(bs.getTest(), bs);
                    }
                }
            }
        }
        return tests.keySet();
    }

    @Override
    public int saveToDb(){
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        if(mgr != null && getRowCount() > 0 && this.includeFile){
            try {
                DatabaseOutput databaseOutput = new DatabaseOutput(mgr.getCurrentConnection());
                StringBuilder sb = new StringBuilder("delete from StatSummaryTableModel ");
                sb.append(" where \"File\"='").append(getValue(0, 0).toString().replaceAll("'", "''")).append("'");
                logger.fine(sb.toString());
                if(!databaseOutput.runCommand(sb.toString()))
                    logger.fine("Delete failed");
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        super.saveToDb();
        return 0;
    }

    /**
     * Multi-file stores are not saved. The part result holder is set again because setDataStore
     * keeps it only when it has a summary list.
     */
    public static StatSummaryTableModel makeForDataStore(RecordBasedDataStore ds){
        logger.fine("Enter");
        StatSummaryTableModel stm = new StatSummaryTableModel(true);
        stm.setDataStore(ds);
        logger.fine("About to save");
        if(!(ds instanceof MultiFileDataStore))
            stm.saveToDb();
        stm.setPartResultHolder(ds.getPartResultHolder());
        logger.fine("Exit");
        return stm;
    }

    /**
     * Reads stored rows unless told not to, printing and ignoring any load error. The model is
     * rebuilt from the files when nothing was read, or when detailed statistics are needed and
     * hasDetailedStats is false.
     */
    public static StatSummaryTableModel loadForFiles(Collection<DataFile> files, boolean dontBotherLoading, boolean needDetailedStats) throws IOException{
        StatSummaryTableModel tm = new StatSummaryTableModel(true);
        try {
            if(!dontBotherLoading)
                DatabaseOutput.loadModelForFiles(files, tm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tm == null 
                || tm.getRowCount() == 0
                || needDetailedStats && !tm.hasDetailedStats()) {
            // We've not saved the Test statistics into the db - do it now
            RecordBasedDataStore ds = DataStoreFactory.getInstance().loadFileList(files);
            logger.info("Loading file list");
            if(ds != null){
                // A multi-file store with a null list or no stores gives null, and a store holding
                // exactly one is unwrapped. With several stores it stays multi-file, so
                // makeForDataStore does not save it.
                if(ds instanceof MultiFileDataStore){
                    MultiFileDataStore mf = (MultiFileDataStore)ds;
                    if (mf.getDataStores() == null)
                        return null;
                    else if (mf.getDataStores().size() == 1) {
                        ds = (RecordBasedDataStore)mf.getDataStores().get(0);
                    }
                    else if (mf.getDataStores().isEmpty()) {
                        return null;
                    }
                }
                logger.info("Test list has " + ds.getTestHolder().getTestList().getTests().size());
                tm = StatSummaryTableModel.makeForDataStore(ds);
                logger.info("tm has size " + tm.getRowCount());
                logger.info("Test list now has " + ds.getTestHolder().getTestList().getTests().size());
                // The test condition table is built from the same store here as well.
                TestConditionTableModel.makeForDataStore(ds);

            }
            else {
                // The model read from the database, possibly empty, is still returned.
                logger.info("DS was null");
            }
        }
        tm.sortSummaries();
        return tm;

    }

    @Override
    public Test getTest(int row) {
        // Fails for a row outside the list, as getRowUnit does.
        return getRowUnit(row).getTest();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Mutate only lower and upper limits
        int col = includeFile ? column - 1 : column;
        return (col == 18 || col == 19);
    }

}
