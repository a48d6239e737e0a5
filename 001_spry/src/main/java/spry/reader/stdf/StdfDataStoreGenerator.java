/*
 * Builds an in-memory model of one STDF test run: a lot insertion with its program, tests, bins,
 * wafers, head/sites and finished part results. It acts in two steps. The byte-level processRecord
 * maps each STDF record type/subtype pair to a record object and fills it from the buffer. The
 * object-level processRecord then numbers each record and passes it through insertRecord to a
 * per-type handler. Between a PIR and the matching PRR, a head/site's test results collect in a
 * HeadSiteCurrentPartData entry, which finishPart turns into a part. finish closes any parts still
 * open. The error store must be set before records arrive, because handlers write parse problems
 * to it.
 */
package spry.reader.stdf;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.AbstractDataSource;
import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.input.SkippedDataRecord;
import spry.model.ActualLotInsertion;
import spry.model.Lot;
import spry.model.ModeCode;
import spry.model.Pin;
import spry.model.SubLot;
import spry.model.Test;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.AbstractPartInsertion;
import spry.model.part.DefaultPartInsertion;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.model.util.ExceptionHandlerManager;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;
import spry.util.ErrorStore;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * Consumes STDF records one at a time and keeps the state for parts still in progress between
 * records. It reports tests, results, parts, bins and text to the listener fields it inherits when
 * those are set.
 */
public class StdfDataStoreGenerator extends AbstractDataSource implements RecordUser, StdfUser {

    /**
     * Logger
     */
    private Logger logger = Logger.getLogger("spry.reader.stdf");
    /**
     * Created lazily by getLotInsertion on the first handler that needs it, so every record
     * handler sees the same insertion.
     */
    StdfLotInsertion lotInsertion = null;
    private DataFile dataFile = null;
    /**
     * Holds the open PIR for each head/site until its PRR removes it. Any entry left when finish
     * runs becomes an artificial part.
     */
    private Map<TesterHeadSite, PIR> lastPir;
    /**
     * The same PTR instance is returned for every PTR in the stream and refilled by readRecord,
     * and PTRResult copies land in it too. A caller that keeps a returned PTR sees its fields
     * overwritten by the next one. The same holds for loadMpr and loadFtr.
     */
    private PTR loadPtr;
    private MPR loadMpr;
    private FTR loadFtr;

    /**
     * Results for the part currently under test on each head/site, keyed by head/site. Insertion
     * order is kept, so the DTR scans that take the first matching entry pick the head/site that
     * started a part earliest. finishPart removes an entry, and the next lookup creates a fresh
     * one.
     */
    private Map<TesterHeadSite, HeadSiteCurrentPartData> headSiteResults = new LinkedHashMap<>();

    private boolean mrrFound = false;
    /**
     * Next part index to hand out. Each new part takes the current value and the counter goes up
     * by one, so indexes run 0, 1, 2… in the order parts start.
     */
    private int partsUsed = 0;
    private boolean allowDuplicateTests = false;
    private boolean useGdrQrtag = false;
    private boolean usePartText = false;
    /**
     * Test names already reported by getTest as differing from the stored name, so each mismatch
     * is logged once instead of once per part.
     */
    private Set<String> warnOnTest = Sets.newHashSet();

    private boolean readConditionsFromDtr = false;
    /**
     * Upper-case prefix that marks a DTR as a single name=value condition. It is null unless the
     * custom key option is on.
     */
    private String conditionKey = null;
    private boolean waferDataFromDtr = false;
    private boolean allowVariableLimits = false;
    boolean finishedReading;
    private ErrorStore parseErrors;
    /**
     * PMR records fill this map keyed by pin index. addTest hands it to each test, and MPR per-pin
     * failures look pins up in it.
     */
    private Map<Integer, Pin> pinMap = Maps.newHashMap();
    /**
     * Read once, when the field is initialised. When true, a failing MPR is charged to a
     * pin-specific test for each out-of-limit pin rather than to the whole test.
     */
    private boolean mprTestPerPin = NewOptionsManager.getInstance().optionIsTrue("Make Separate Test Per MPR PIN");

    /**
     * Counts records seen. The object-level processRecord passes the old value to insertRecord and
     * then increments it. Artificial PRRs and PTRs also take numbers from it.
     */
    private int recordCount = 0;

    /**
     * Wafer that following PRRs attach to. It is set by WIR, or by makeWafer when a WRR or a
     * located PRR arrives without one.
     */
    private SubLot currentWafer = null;

    /**
     * Wires a new generator to a data store and registers it with the reader, which drives the
     * record callbacks later. The error store is attached before registration so the first record
     * can log errors.
     */
    public static StdfDataStore generateFromFile(DataFile df, DataFileReader reader) {
        StdfDataStoreGenerator gen = new StdfDataStoreGenerator(df);
        ErrorStore es = new ErrorStore(Logger.getLogger("spry.reader.stdf"));
        gen.setErrorStore(es);
        StdfDataStore dataStore = new StdfDataStore(df, gen);
        reader.addRecordUser(gen);

        return dataStore;
    }

    /**
     * Setup reads all constructor-time options, so options changed later only take effect for the
     * settings that are read per record.
     */
    public StdfDataStoreGenerator(DataFile df) {
        initialize(df);
    }

    public ErrorStore getErrorStore() {
        return parseErrors;
    }

    public void setErrorStore(ErrorStore value) {
        parseErrors = value;
    }

    /**
     * Set up class
     */
    private void initialize(DataFile dataFile) {
        this.dataFile = dataFile;
        loadPtr = new PTR();
        loadMpr = new MPR();
        loadFtr = new FTR();
        mrrFound = false;
        lotInsertion = null;
        lastPir = new HashMap<>();
        finishedReading = false;
        partsUsed = 0;
        recordCount = 0;
        headSiteResults.clear();
        allowVariableLimits = NewOptionsManager.getInstance().optionIsTrue("Allow Variable Limits");
        allowDuplicateTests = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number");
        useGdrQrtag = NewOptionsManager.getInstance().optionIsTrue("Use QRTAG GDR Entries as Part ID");
        usePartText = NewOptionsManager.getInstance().optionIsTrue("Use Part Text as Part ID");
        readConditionsFromDtr = NewOptionsManager.getInstance().optionIsTrue("Read Test Conditions from DTR with COND:name=value,[name=value]...");
        if (NewOptionsManager.getInstance().optionIsTrue("Read Test Conditions from DTR with Custom Key Name")) {
            conditionKey = Preferences.userNodeForPackage(NewOptionsManager.class).get("Condition_Key", null);
        }
        waferDataFromDtr = NewOptionsManager.getInstance().optionIsTrue("Read Wafer Info from DTR");
    }

    /**
     * Becomes true as soon as an MRR record object is created in the byte-level processRecord,
     * before that MRR is handled.
     */
    @Override
    public boolean isFinished() {
        return finishedReading;
    }

    /**
     * (non-Javadoc)
     *
     * @see spry.input.RecordUser#finish()
     */
    @Override
    public void finish() {
        // Check to see whether any PIR records were left unclosed,
        // and create artificial parts with some sort of failure
        // code to flag this.
        try {
            // Each PIR still present means a part started but was never closed by a PRR, so it is
            // logged and turned into a placeholder part.
            for (TesterHeadSite hs : lastPir.keySet()) {
                PIR pir = lastPir.get(hs);
                if (pir != null) {
                    parseErrors.addError("PIR found for head " + pir.getHead_num() + ", site "
                            + pir.getSite_num() + " found after last PRR for that head/site");
                    createArtificialPart(pir.getHead_num(), pir.getSite_num());
                }
            }
            // Cleared after the loop so no PIR is closed twice.
            lastPir.clear();
            // Runs the lot-level checks after all parts are in. finishedAdding then tells
            // listeners that the model is complete. Any exception on this path goes to the shared
            // exception handler instead of propagating.
            checkTestStepAndRetestRecord();
            checkBins();
            progressSupport.firePropertyChange("finishedAdding", false, true);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Logs an error for each soft or hard bin that has no name. Nothing happens when no lot
     * insertion was ever created.
     */
    private void checkBins() {
        if (lotInsertion == null) {
            return;
        }
        // The label passed to the format already contains the word "bin", so messages read like
        // "Hard bin  Bin 3 has no description".
        Consumer<Bin> checkBin = b -> {
            if (b.getName() == null || b.getName().isEmpty()) {
                parseErrors.addError(String.format("%s Bin %d has no description",
                        (b instanceof HardBin ? "Hard bin " : "Soft bin"),
                        b.getNumber()));
            }
        };
        lotInsertion.getSoftBinSummaries().getAllBins().forEach(checkBin);
        lotInsertion.getHardBinSummaries().getAllBins().forEach(checkBin);
    }

    /**
     * Checks that the test step and its mode are known. For a retest (mode R) it marks each hard
     * bin listed in the RDR as retested, creating any bin that is not yet in the bin list.
     */
    private void checkTestStepAndRetestRecord() {
        if (lotInsertion == null) {
            return;
        }
        if (lotInsertion.getTestStep() == null) {
            parseErrors.addError("TestStep was not defined");
        } else if (lotInsertion.getTestStep().getMode() == null) {
            parseErrors.addError("Could not determine mode for TestStep");
        } else if (lotInsertion.getTestStep().getMode().equals(ModeCode.R)) {
            RDR rdr = lotInsertion.getRdr();
            if (rdr == null) {
                parseErrors.addError("RetestDataRecord was not provided for retest insertion; cannot identify retested bins");
            } else {
                for (int i = 0; i < rdr.getNum_bins(); i++) {
                    Bin bin = getLotInsertion().getProgram().getBinList().getHardwareBin(rdr.getRtst_bin(i), true);
                    if (bin != null) {
                        bin.setRetested(true);
                    }
                }
            }
        }
    }

    /**
     * Here when the stream reader encounters the next record
     */
    @Override
    public DataRecord processRecord(int length, short rec_typ, short rec_sub, ByteBuffer buf, long offset) {

        DataRecord rec = null;

        switch (rec_typ) {
            case 0:

                switch (rec_sub) {
                    case 10:
                        rec = new FAR();
                        break;
                    case 20:
                        rec = new ATR();
                        break;
                    case 30:
                        rec = new VUR();
                        break;
                }
                break;
            case 1:
                switch (rec_sub) {
                    case 10:
                        rec = new MIR();
                        break;
                    case 20:
                        rec = new MRR();
                        // The reader can stop once this is true, so the flag is raised when the
                        // MRR is recognised, not after it is processed.
                        finishedReading = true;
                        break;
                    case 30:
                        rec = new PCR();
                        break;
                    case 40:
                        rec = new HBR();
                        break;
                    case 50:
                        rec = new SBR();
                        break;
                    case 60:
                        rec = new PMR();
                        break;
                    case 62:
                        rec = new PGR();
                        break;
                    case 63:
                        rec = new PLR();
                        break;
                    case 70:
                        rec = new RDR();
                        break;
                    case 80:
                        rec = new SDR();
                        break;
                    case 90:
                        rec = new PSR();
                        break;
                }
                break;
            case 2:
                switch (rec_sub) {
                    case 10:
                        rec = new WIR();
                        break;
                    case 20:
                        rec = new WRR();
                        break;
                    case 30:
                        rec = new WCR();
                        break;
                }
                break;
            case 5:
                switch (rec_sub) {
                    case 10:
                        rec = new PIR();
                        break;
                    case 20:
                        rec = new PRR();
                        break;
                }
                break;
            case 10:
                switch (rec_sub) {
                    case 30:
                        rec = new TSR();
                        break;
                }
                break;
            case 15:
                switch (rec_sub) {
                    case 10:
                        // Shared instance, refilled on each call; see loadPtr.
                        rec = loadPtr;
                        break;
                    case 15:
                        rec = loadMpr;
                        break;
                    case 20:
                        rec = loadFtr;
                        break;
                    case 30:
                        rec = new STR();
                        break;
                }
                break;
            case 20:
                switch (rec_sub) {
                    case 10:
                        rec = new BPS();
                        break;
                    case 20:
                        rec = new EPS();
                        break;
                }
                break;

            case 50:
                switch (rec_sub) {
                    case 10:
                        rec = new GDR();
                        break;
                    case 30:
                        rec = new DTR();
                        break;
                }

                break;
        }

        if (rec != null) {
            try {
                // A short record leaves the remaining fields at whatever readRecord had not
                // filled. It is still returned, so processing continues with partial data and an
                // error entry.
                rec.readRecord(buf);
            } catch (BufferUnderflowException e) {
                parseErrors.addError("Less bytes seen than expected for record " + recordCount
                        + " of type " + StdfRecordTypes.getTypeClass(rec_typ, rec_sub).getName());
            }
        } else {
            parseErrors.addError("Unknown record type " + rec_typ + " " + rec_sub);
        }
        return rec;
    }

    /**
     * Lazy accessor used by nearly every handler. It never returns null, so the first handler that
     * needs the insertion creates it and notifies the insertion listener.
     */
    public StdfLotInsertion getLotInsertion() {
        if (lotInsertion == null) {
            lotInsertion = createLotInsertion();
        }
        return lotInsertion;
    }

    /**
     * Builds the insertion for this data file and announces it to the lot insertion listener when
     * one is set. It does not store the result; getLotInsertion does that.
     */
    private StdfLotInsertion createLotInsertion() {
        StdfLotInsertion lotInsertion = new StdfLotInsertion();
        lotInsertion.setSourceFile(dataFile);
        if (lotInsertionListener != null) {
            lotInsertionListener.accept(lotInsertion);
        }
        return lotInsertion;
    }

    public void processFar(FAR far) {

    }

    /**
     * getLotInsertion creates the insertion if needed, so this call ensures it exists before later
     * records.
     */
    public void processVur(VUR vur) {
        if (getLotInsertion() == null) {
            createLotInsertion();
        }
    }

    public void processAtr(ATR atr) {
        if (getLotInsertion() == null) {
            createLotInsertion();
        }
        getLotInsertion().setAtr(atr);

    }

    /**
     * Stores the first MIR only; later ones are logged and dropped. Lot, sublot, program and part
     * type must be present, and the two timestamps are checked against getMinSeconds.
     */
    public void processMir(MIR mir) {
        StdfLotInsertion lotInsertion = getLotInsertion();
        if (lotInsertion == null) {
            lotInsertion = createLotInsertion();
        }
        if (lotInsertion.getMir() != null) {
            parseErrors.addError(
                    "Unexpected second MIR seen.  You should only have one, so this one will be ignored");
        } else {
            lotInsertion.setMir(mir);
        }
        validateFieldPresent("Lot ID", mir.getLot_id());
        validateFieldPresent("Sublot ID", mir.getSblot_id());
        validateFieldPresent("Program name", mir.getJob_nam());
        validateFieldPresent("Part Type ", mir.getPart_typ());
        // STDF spec time stamps are unix epoch seconds;
        // values below getMinSeconds() are reported as invalid
        if (mir.getSetup_t() < getMinSeconds()) {
            parseErrors.addError("MIR.setup_t is not valid");
        }
        if (mir.getStart_t() < getMinSeconds()) {
            parseErrors.addError("MIR.start_t is not valid");
        }
    }

    /**
     * Lower bound, in seconds, used by every timestamp check in this class (MIR, MRR, WIR, WRR).
     */
    private static long getMinSeconds() {
        return 654451065;
    }

    /**
     * Treats null and values whose string form is empty as missing and logs them with the given
     * label.
     */
    private void validateFieldPresent(String label, Object value) {
        if (value == null || value.toString().isEmpty()) {
            parseErrors.addError(label + " is empty");
        }
    }

    /**
     * Records the MRR even when one was already seen, so the last MRR wins, and logs the repeat.
     */
    public void processMrr(MRR mrr) {
        if (mrrFound) {
            parseErrors.addError("Unexpected multiple MRR records seen.  You should only have one.");
        }

        getLotInsertion().setMrr(mrr);
        if (mrr.getFinish_t() < getMinSeconds()) {
            parseErrors.addError("MRR.finish_t is not valid");
        }
        // When the file defines exactly one site group, every head/site of the tester node is
        // assigned to it, including head/sites that no SDR listed.
        if (getLotInsertion().getSiteGroups().size() == 1) {
            TestSiteGroup siteGroup = getLotInsertion().getSiteGroups().values().iterator().next();
            if (getLotInsertion().getTesterNode() != null) {
                for (TesterHeadSite ths : getLotInsertion().getTesterNode().getHeadSites()) {
                    ths.setSiteGroup(siteGroup);
                }
            }
        }
        mrrFound = true;
    }

    /**
     * A PCR for head 255 and site 255 carries the totals over all heads and sites. Only that one
     * is reported to the totals listener, as (tested, failed). For example, part_cnt 1000 and
     * good_cnt 950 give (1000, 50).
     */
    public void processPcr(PCR pcr) {
        pcr.setLotInsertion(getLotInsertion());
        if (pcr.getHead_num() == 255 && pcr.getSite_num() == 255 && totalTestedListener != null) {
            long failed = pcr.getPart_cnt() - pcr.getGood_cnt();
            totalTestedListener.accept(new Pair<>(pcr.getPart_cnt(), failed));
        }
    }

    /**
     * Links a bin summary record to its head/site and bin. It then forwards it to the bin summary
     * and data record listeners, with index -1 because a summary belongs to no part.
     */
    private <B extends Bin<B>> void processBinSummary(BinSummary<B, TesterHeadSite> s, short headNum, short siteNum, B bin,
            BinSummaryList<TesterHeadSite, B> bsl) throws Exception {
        TesterHeadSite headSite = null;
        if (getLotInsertion() != null) {
            headSite = getHeadSite(headNum, siteNum);

            s.setSummaryGroup(headSite);
            s.setBin(bin);

            // Summaries for head 255 or site 255 are combined totals and are kept out of the
            // per-head/site list. For example, head 1, site 255 is skipped, while head 1, site 2
            // is added. addValueIfGreater keeps the larger value when a bin and head/site pair
            // repeats.
            if (headNum != 255 && siteNum != 255) {
                bsl.addValueIfGreater(bin, headSite, s);
            }
        }
        if (binSummaryListener != null) {
            binSummaryListener.accept(s);
        }
        if (dataRecordListener != null) {
            dataRecordListener.accept((DataRecord) s, -1);
        }
    }

    /**
     * Gets or creates the soft bin by number, sets its name and pass/fail from the SBR, then
     * records the summary. Exceptions go to the shared handler.
     */
    public void processSbr(SBR sbr) {
        SoftBin bin;
        try {
            bin = getLotInsertion().getProgram().getBinList().getSoftwareBin(sbr.getSbin_num(), true);
            if (bin != null) {
                bin.populate(sbr.getSbin_nam(), sbr.getSbin_pf());
            }
            processBinSummary(sbr, sbr.getHead_num(), sbr.getSite_num(), bin,
                    this.getLotInsertion().getSoftBinSummaries());
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Same as processSbr but for hard bins and HBR records.
     */
    public void processHbr(HBR hbr) {
        HardBin bin;
        try {
            bin = getLotInsertion().getProgram().getBinList().getHardwareBin(hbr.getHbin_num(), true);
            if (bin != null) {
                bin.populate(hbr.getHbin_nam(), hbr.getHbin_pf());
            }
            processBinSummary(hbr, hbr.getHead_num(), hbr.getSite_num(), bin,
                    this.getLotInsertion().getHardBinSummaries());
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Later PMRs with the same index replace earlier ones.
     */
    public void processPmr(PMR pmr) {
        if (pinMap == null) {
            pinMap = new TreeMap<>();
        }
        pinMap.put(pmr.getPmr_indx(), pmr);
    }

    public void processPgr(PGR pgr) {

    }

    public void processPlr(PLR plr) {

    }

    /**
     * The RDR is stored only when an insertion already exists. checkTestStepAndRetestRecord reads
     * it at finish.
     */
    public void processRdr(RDR rdr) {
        if (lotInsertion != null) {
            lotInsertion.setRdr(rdr);
        }
        logger.info("Found rdr in " + dataFile.getSourceFile().getAbsolutePath());
    }

    public void processPsr(PSR psr) {

    }

    /**
     * Creates a site group from the SDR and links every listed site on its head to that group,
     * creating head/sites as needed. The SDR's equipment fields then become the insertion's
     * handler, probe card, load board, DIB, cable, contactor and laser.
     */
    public void processSdr(SDR sdr) {
        if (null == sdr) {
            return;
        }

        ActualLotInsertion currentInsertion = getLotInsertion();
        TestSiteGroup group = new TestSiteGroup(sdr);
        currentInsertion.addSiteGroup(group);
        short[] sites = sdr.getSite_num();
        if (sites == null) {
            parseErrors.addError("SDR record seen with no sites");
        } else {
            for (int index = 0; index < sites.length; index++) {
                TesterHeadSite headSite = getLotInsertion().getHeadSite(sdr.getHead_num(),
                        sites[index],
                        true);
                if (headSite != null) {
                    headSite.setSiteGroup(group);
                }
            }
        }
        currentInsertion.setHandler(Equipment.make(sdr.getHand_typ(), sdr.getHand_id()));
        currentInsertion.setProbeCard(Equipment.make(sdr.getCard_typ(), sdr.getCard_id()));
        currentInsertion.setLoadBoard(Equipment.make(sdr.getLoad_typ(), sdr.getLoad_id()));
        currentInsertion.setDib(Equipment.make(sdr.getDib_typ(), sdr.getDib_id()));
        currentInsertion.setCable(Equipment.make(sdr.getCabl_typ(), sdr.getCabl_id()));
        currentInsertion.setContactor(Equipment.make(sdr.getCont_typ(), sdr.getCont_id()));
        currentInsertion.setLaser(Equipment.make(sdr.getLasr_typ(), sdr.getLasr_id()));
    }

    /**
     * The wafer belongs to the insertion's lot and is flagged as wafer data so it is treated as a
     * wafer rather than a plain sublot.
     */
    private SubLot makeWaferFromWir(WIR wir) {
        SubLot wafer = new SubLot(getLotInsertion().getLot(), wir.getWafer_id());
        wafer.setIsWaferData(true);
        return wafer;
    }

    /**
     * Starts a new current wafer that later PRRs attach to. The listener writes a renamed wafer ID
     * back into this WIR, so the record and the model stay consistent when the wafer is edited.
     */
    public void processWir(WIR wir) {
        currentWafer = makeWaferFromWir(wir);
        currentWafer.addPropertyChangeListener(e -> wir.setWafer_id((String) e.getNewValue()));
        StdfLotInsertion lotInsertion = getLotInsertion();
        lotInsertion.getWafers().add(currentWafer);
        validateFieldPresent("Wafer ID", wir.getWafer_id());
        if (wir.getStart_t() < getMinSeconds()) {
            parseErrors.addError("WIR.start_t is not valid");
        }
    }

    /**
     * Looks up the STR's test by number and name, accepting any test type, and creates a
     * ParametricTest when none exists. The result is recorded only when the keep-test filter
     * accepts it, but the test is registered either way.
     */
    public void processStr(STR str) {
        try {
            boolean useTest = useTest(str.getTest_num(), str.getTest_txt());
            TesterHeadSite headSite = getHeadSite(str.getHead_num(), str.getSite_num());

            Test test = getTest(str.getTest_num(),
                    str.getTest_txt(), Test.class);
            if (test == null) {
                ParametricTest pt = new ParametricTest(str.getTest_num(), str.getTest_txt());
                test = pt;
                pt.setProgram(getLotInsertion().getProgram());
                pt.setPinMap(pinMap);
                addTest(test);
            }
            if (useTest) {
                addTestResultToLists(str, headSite, test, useTest, true);
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Creates, registers and makes current a wafer with the given ID. A null ID creates nothing
     * and leaves currentWafer unchanged.
     */
    private SubLot makeWafer(String id) {
        if (id != null) {
            currentWafer = new SubLot(getLotInsertion().getLot(), id);
            currentWafer.setIsWaferData(true);
            getLotInsertion().getWafers().add(currentWafer);
            return currentWafer;
        }
        return null;
    }

    /**
     * A WRR without a preceding WIR still gets a wafer when it carries an ID. The rename listener
     * mirrors the one processWir sets.
     */
    public void processWrr(WRR wrr) {
        if (currentWafer == null) {
            logger.warning("Found WRR " + wrr.getWafer_id() + " with no matching WIR");
            makeWafer(wrr.getWafer_id());
        }
        if (currentWafer != null)
            currentWafer.addPropertyChangeListener(e -> wrr.setWafer_id((String) e.getNewValue()));
        if (wrr.getFinish_t() < getMinSeconds()) {
            parseErrors.addError("WRR.finish_t is not valid");
        }
    }

    public void processWcr(WCR wcr) {
        getLotInsertion().setWcr(wcr);

    }

    /**
     * First looks the head/site up without creating it, then with creation. The result is the same
     * object either way, and the head/site exists afterwards.
     */
    public TesterHeadSite getHeadSite(short head, short site) {
        TesterHeadSite headSite = getLotInsertion().getHeadSite(head, site, false);
        if (headSite == null) {
            headSite = getLotInsertion().getHeadSite(head, site, true);
        }
        return headSite;
    }

    /**
     * Opens a part on the PIR's head/site. If results are already recorded there (they arrived
     * before this PIR), the out-of-sequence option decides: keep them under a newly assigned
     * index, or discard them. A head/site with no index yet takes partsUsed and advances it. For
     * example, with partsUsed 0, the first PIR on a fresh site gets index 0 and partsUsed becomes
     * 1. The PIR is then held in lastPir until its PRR.
     */
    public void processPir(PIR pir) {
        try {
            TesterHeadSite headSite = getHeadSite(pir.getHead_num(), pir.getSite_num());
            HeadSiteCurrentPartData currentPart = getCurrentPartData(headSite, false);

            if (currentPart.getResultCount() > 0) {
                if (NewOptionsManager.getInstance().optionIsTrue("Include Out Of Sequence Test Results")) {
                    currentPart.setNextPartIndex(partsUsed++);
                } else {
                    currentPart.reset();
                }
            }

            if (currentPart.getNextPartIndex() > -1) {
                // index was already set
                currentPart = getCurrentPartData(headSite, false);
            } else if (currentPart.getNextPartIndex() == (-1)) {
                currentPart.setNextPartIndex(partsUsed++);
            }

            pir.setHeadSite(headSite);
            lastPir.put(headSite, pir);
            if (partStartListener != null) {
                partStartListener.accept(null);
            }
        } catch (NullPointerException n) {
            // A NullPointerException here is printed and the PIR is not recorded in lastPir, so
            // its PRR will log a missing match.
            n.printStackTrace();
        }
    }

    /**
     * Matches the FTR to an existing FunctionalTest by number and cleaned name. An existing test
     * of another type is reported, and a new FunctionalTest is made instead. A test that was
     * registered without a name takes this record's name.
     */
    public void processFtr(FTR ftr) {
        try {
            String testName = Test.getCleanTestName(ftr.getTest_txt());
            boolean useTest = useTest(ftr.getTest_num(), testName);
            TesterHeadSite headSite = getHeadSite(ftr.getHead_num(), ftr.getSite_num());

            Test anyTest = getTest(ftr.getTest_num(), testName, FunctionalTest.class);
            Test test = null;
            if (anyTest != null) {
                if (anyTest instanceof FunctionalTest) {
                    test = anyTest;
                } else {
                    warnOnUnexpectedTestType(ftr.getTest_num(), anyTest, "FTR");
                }
            }
            if (test == null) {
                test = new FunctionalTest(ftr);
                addTest(test);
            } else if (test.getName() == null && testName != null) {
                test.setName(testName);
            }
            if (useTest) {
                addTestResultToLists(ftr, headSite, test, useTest, true);
            }
        } catch (Exception e) {
            handleException(e);
        }

    }

    /**
     * Copies a compact FTR result into the shared load FTR and handles it as a normal FTR.
     */
    private void processFTRResult(FTRResult result) {
        try {
            FTR ftr = result.copyIntoFtr(loadFtr);
            this.processFtr(ftr);
        } catch (Exception e) {
            handleException(e);
        }

    }

    /**
     * Returns the in-progress part data for a head/site, or null for a null head/site. With
     * removeResults false a missing entry is created, so callers can rely on a non-null result.
     * With removeResults true the entry is taken out of the map and may be null.
     */
    HeadSiteCurrentPartData getCurrentPartData(TesterHeadSite headSite, boolean removeResults) {
        if (headSite == null) {
            return null;
        }
        HeadSiteCurrentPartData partData
                = removeResults ? headSiteResults.remove(headSite) : headSiteResults.get(headSite);
        if (!removeResults && partData == null) {
            partData = new HeadSiteCurrentPartData();
            headSiteResults.put(headSite, partData);
        }

        return partData;
    }

    /**
     * Finds or creates the MultipleParametricTest for this MPR. The first accepted MPR with return
     * indexes sets the test's default pin order, which per-pin failure attribution relies on. It
     * then records the result and the number of results for the part.
     */
    public void processMpr(MPR mpr) {
        try {
            String testName = Test.getCleanTestName(mpr.getTest_txt());
            boolean useTest = useTest(mpr.getTest_num(), testName);
            TesterHeadSite headSite = getHeadSite(mpr.getHead_num(), mpr.getSite_num());

            Test testForNumber = getTest(mpr.getTest_num(), testName, MultipleParametricTest.class);
            MultipleParametricTest test = null;
            if (testForNumber != null) {
                if (testForNumber instanceof MultipleParametricTest) {
                    test = (MultipleParametricTest) testForNumber;
                } else {
                    warnOnUnexpectedTestType(mpr.getTest_num(), testForNumber, "MPR");
                }
            }

            if (test == null) {
                test = new MultipleParametricTest(mpr);
                addTest(test);
            }
            if (useTest) {
                if (test.getDefaultRtn_indx() == null && mpr.getRtn_indx() != null && mpr.getRtn_indx().length > 0) {
                    test.setDefaultRtn_indx(mpr.getRtn_indx());
                }
                addTestResultToLists(mpr, headSite, test, useTest, true);
                HeadSiteCurrentPartData partData = getCurrentPartData(headSite, false);
                partData.setTestSites(mpr.getRslt_cnt());
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Central sink for a test result. It links the result to its test, adds it to the insertion
     * and the listeners, and updates the head/site's in-progress part. The part gets the record
     * position, the first test condition set, failed tests, limit drift and wafer X/Y. recordCount
     * - 1 is the index this record was inserted at. For example, the first record is inserted with
     * recordCount 0, which then becomes 1, so it is stored as 0. useAsFailed false keeps
     * artificial results out of the failed test list.
     */
    private void addTestResultToLists(TestResult result, TesterHeadSite headSite, Test test,
            boolean useTest, boolean useAsFailed) throws IOException {
        result.setTest(test);
        if (useTest) {
            if (getLotInsertion() != null) {
                getLotInsertion().addResult(result, headSite);
            }
            if (testResultListener != null) {
                testResultListener.accept(result);
            }
            // The result is given to the data record listener with the index of the part it
            // belongs to. This is why insertRecord does not forward these records itself.
            HeadSiteCurrentPartData hs = getCurrentPartData(headSite, false);
            if (hs != null) {
                if (dataRecordListener != null && result instanceof DataRecord) {
                    dataRecordListener.accept((DataRecord) result, hs.getNextPartIndex());
                }
                hs.addTestResult(recordCount - 1);
                hs.addTestConditionSet(result.getTestConditionN(0));
                if (result.isTestFailed() && useAsFailed) {
                    // Per-pin attribution: each MPR value outside its limits is charged to the pin
                    // at the same position in the test's default return index list. For example,
                    // with lo 0, hi 1 and results [0.5, 1.3], only position 1 fails and its pin's
                    // test is added. Positions past the record's own return index list, or with a
                    // negative pin index, fall back to the whole test.
                    if (result instanceof MPR && mprTestPerPin && test instanceof MultipleParametricTest) {
                        MultipleParametricTest multiple = (MultipleParametricTest) test;
                        MPR mpr = (MPR) result;
                        for (int i = 0; i < mpr.getResultCount(); i++) {
                            float res = mpr.getResultN(i);
                            if ((!mpr.isNoLowLimit() && (res < mpr.getLo_limit()))
                                    || (!mpr.isNoHighLimit() && (res > mpr.getHi_limit()))) {
                                boolean foundFailPin = false;
                                if ((mpr.getRtn_indx() != null) && i < mpr.getRtn_indx().length) {
                                    int pinIndex = multiple.getDefaultRtn_indx(i);
                                    if (pinIndex >= 0) {
                                        hs.addFailedTest(multiple.getPinSpecificTest(multiple.getPinMap().get(pinIndex),
                                                pinIndex));
                                        foundFailPin = true;
                                    }
                                }
                                if (!foundFailPin) {
                                    hs.addFailedTest(result.getTest());
                                }
                            }
                        }
                    } else {
                        hs.addFailedTest(result.getTest());
                    }
                }

                // With variable limits allowed, the test checks each result's limits against its
                // own and logs differences together with the part index. A missing limit is passed
                // as null.
                if (allowVariableLimits) {
                    if (result instanceof PTR) {
                        PTR ptr = (PTR) result;
                        test.compareLimits(
                                ptr.isNoLowLimit() ? null : ptr.getLo_limit(),
                                ptr.isNoHighLimit() ? null : ptr.getHi_limit(),
                                logger, hs.getNextPartIndex());
                    } else if (result instanceof MPR) {
                        MPR mpr = (MPR) result;
                        test.compareLimits(
                                mpr.isNoLowLimit() ? null : mpr.getLo_limit(),
                                mpr.isNoHighLimit() ? null : mpr.getHi_limit(),
                                logger, hs.getNextPartIndex());
                    }
                }

                // A parametric test flagged as the X or Y coordinate test supplies the part's
                // wafer location. The result value is cast to short, so any fraction is dropped.
                if (test instanceof ParametricTest) {
                    ParametricTest pt = (ParametricTest) test;
                    if (pt.isXTest()) {
                        hs.setWaferXLoc((short) result.getResultValue());
                    } else if (pt.isYTest()) {
                        hs.setWaferYLoc((short) result.getResultValue());
                    }
                }
            }
        }
    }

    /**
     * Copies a compact MPR result into the shared load MPR and handles it as a normal MPR.
     */
    private void processMPRResult(MPRResult result) {
        try {
            MPR mpr = result.copyIntoMpr(loadMpr);
            this.processMpr(mpr);
        } catch (Exception e) {
            handleException(e);
        }

    }

    /**
     * Gives the test the shared pin map and announces it to the test listener.
     */
    private void addTest(Test test) {
        test.setPinMap(pinMap);
        if (testListener != null) {
            testListener.accept(test);
        }
    }

    /**
     * Looks the test up in the program's test list by number, trimmed name and expected class. A
     * found test with a different name is logged once per new name unless duplicates per number
     * are allowed. A found test with a null or empty name takes the new name.
     */
    private Test getTest(long testNumber, String testName, Class<? extends Test> expectedTestClass) {
        if (testName != null) {
            testName = testName.trim();
        }
        Test test = getLotInsertion().getProgram().getTestList().getTest(testNumber, testName, expectedTestClass);
        if (test != null) {
            if (!allowDuplicateTests && test.getName() != null && testName != null && !testName.equals(test.getName()) && !warnOnTest.contains(testName)) {
                warnOnTest.add(testName);
                StringBuilder message = new StringBuilder("New test name ");
                message.append(testName);
                if (test.getNumber() != testNumber) {
                    message.append(" and number ").append(testNumber);
                }
                message.append(" seen for existing test ");
                message.append(test.getNumber()).append(" ").append(test.getName());
                parseErrors.addError(message.toString());
            }
            if (test.getName() == null || test.getName().equals("")) {
                test.setName(testName);
            }
        }
        return test;
    }

    /**
     * Logs that a test number first seen in one record type now appears in another. The earlier
     * type is named from the stored test's class.
     */
    private void warnOnUnexpectedTestType(long testNum, Test oldType, String newType) {
        String oldTypeDesc = "Unknown type";
        if (oldType instanceof FunctionalTest) {
            oldTypeDesc = "FTR";
        } else if (oldType instanceof MultipleParametricTest) {
            oldTypeDesc = "MPR";
        } else if (oldType instanceof ParametricTest) {
            oldTypeDesc = "PTR";
        }

        // MultipleParametricTest is checked before ParametricTest so a subclass relationship
        // between them, if any, cannot mislabel an MPR test as PTR.
        StringBuffer sb = new StringBuffer(
                "Unexpected test type for test number ");
        sb.append(testNum).append(" found in a record of type ").append(newType);
        sb.append(", an earlier ").append(oldTypeDesc).append(" record used this test number");
        parseErrors.addError(sb.toString());
    }

    /**
     * Without a keep-test filter every test is kept. Otherwise the filter decides by number and
     * name.
     */
    private boolean useTest(long num, String name) {
        if (keepTestFilter == null) {
            return true;
        }
        return keepTestFilter.match(num, name);
    }

    /**
     * Creates ParametricTest if not already known. Optionally allows multiples per number that share limits.
     *
     * @param ptr
     */
    public void processPtr(PTR ptr) {
        try {
            String testName = Test.getCleanTestName(ptr.getTest_txt());
            boolean useTest = useTest(ptr.getTest_num(), testName);
            ParametricTest test = null;
            Test anyTest = getTest(ptr.getTest_num(),
                    testName, ParametricTest.class);
            if (anyTest instanceof ParametricTest) {
                test = (ParametricTest) anyTest;
            } else if (anyTest != null) {
                warnOnUnexpectedTestType(ptr.getTest_num(), anyTest, "PTR");
            }
            if (test == null) {
                test = new ParametricTest(ptr);

                if (useTest && NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number But Share Limits")) {
                    // A null name makes the lookup match on number only, so this finds a test
                    // registered under another name.
                    Test altForNumberRaw = getTest(ptr.getTest_num(), null, ParametricTest.class);
                    if (altForNumberRaw != null && altForNumberRaw instanceof ParametricTest) {
                        ParametricTest altForNumber = (ParametricTest) altForNumberRaw;
                        if (ptr.isNoLowLimit() || ptr.getLo_limit() == 0) {
                            if (altForNumber.getLowLimit() != null) {
                                test.setLo_limit(altForNumber.getLowLimit());
                            }
                            test.setLowLimit(altForNumber.getLowLimit());
                        }
                        if (ptr.isNoHighLimit() || ptr.getHi_limit() == 0) {
                            if (altForNumber.getHighLimit() != null) {
                                test.setHi_limit(altForNumber.getHighLimit());
                            }
                            test.setHighLimit(altForNumber.getHighLimit());
                        }
                        if (ptr.getUnits() == null) {
                            test.setUnit(altForNumber.getUnit());
                        }
                        test.setRes_scal(altForNumber.getRes_scal());
                        test.setLlm_scal(altForNumber.getLlm_scal());
                        test.setHlm_scal(altForNumber.getHlm_scal());
                    }
                }
                addTest(test);
            }
            // The head/site is looked up only for kept tests, so filtered tests add no head/site.
            if (useTest) {
                TesterHeadSite headSite = getHeadSite(ptr.getHead_num(), ptr.getSite_num());
                addTestResultToLists(ptr, headSite, test, useTest, true);
            }
        } catch (Exception e) {
            handleException(e);
            e.printStackTrace();
        }
    }

    /**
     * Copies a compact PTR result into the shared load PTR and handles it as a normal PTR.
     */
    private void processPTRResult(PTRResult result) {
        try {
            PTR ptr = result.copyIntoPtr(this.loadPtr);
            this.processPtr(ptr);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Closes a part whose PIR never got a PRR. With the Create Missing PRR option it builds a PRR
     * flagged as failed with invalid pass/fail and no coordinates, numbered from recordCount.
     * Otherwise it uses a default part. The ID names the part index, for example "Placeholder at
     * index 4".
     */
    private void createArtificialPart(short head, short site) {
        AbstractPartInsertion part = null;
        PRR prr = null;
        if (NewOptionsManager.getInstance().optionIsTrue("Create Missing PRR")) {
            prr = new PRR();
            prr.setRecordNumber(recordCount++);
            prr.setPartFailedInvalid(true);
            prr.setPartFailed(true);
            prr.setX_coord(AbstractPartInsertion.NO_COORDINATE);
            prr.setY_coord(AbstractPartInsertion.NO_COORDINATE);
            part = prr;
        } else {
            part = new DefaultPartInsertion();
        }

        // The head/site already exists because processPir created it, so this lookup does not
        // create one.
        TesterHeadSite headSite = getLotInsertion().getHeadSite(head, site, false);
        HeadSiteCurrentPartData currentPartData = getCurrentPartData(headSite, false);
        part.setHeadSite(headSite);

        if (currentPartData.hasUnsetPartIndex()) {
            currentPartData.setNextPartIndex(partsUsed++);
        }

        part.setId("Placeholder at index " + Integer.toString(currentPartData.getNextPartIndex()));
        finishPart(part);
        if (prr != null && dataRecordListener != null) {
            dataRecordListener.accept(prr, -1);
        }
    }

    /**
     * Turns the head/site's in-progress data into a finished part: removes the data from
     * headSiteResults, copies it into the part and resets it. For PRRs it then applies wafer, X/Y
     * and ID overrides gathered from DTR, GDR and part text. Finally it attaches the insertion and
     * condition sets, marks X/Y valid when both are set, and adds the part. With no in-progress
     * data the part gets an empty failed test list.
     */
    private void finishPart(AbstractPartInsertion partIns) {
        TesterHeadSite headSite = partIns.getHeadSite();
        HeadSiteCurrentPartData currentPartData = null;
        if (headSite != null) {
            currentPartData = getCurrentPartData(headSite, true);
            if (currentPartData != null) {
                currentPartData.copyIntoPartInsertion(partIns);
                currentPartData.reset();
            } else {
                partIns.setFailedTests(ImmutableList.of());
            }

            if (partIns instanceof PRR && currentPartData != null) {
                PRR prr = (PRR) partIns;
                // Wafer information from DTR is used only when the PRR lacks a wafer or a valid
                // location. A wafer not yet known is created under a new lot built from the DTR
                // lot name.
                if (waferDataFromDtr && partIns instanceof PRR) {
                    if (prr.getWafer() == null || !partIns.hasValidXY()) {
                        SubLot wafer = getLotInsertion().getWafer(currentPartData.getWaferLot(),
                                currentPartData.getWaferId());
                        if (wafer == null && currentPartData.getWaferId() != null) {
                            Lot waferLot = new Lot(currentPartData.getWaferLot());
                            wafer = new SubLot(waferLot, currentPartData.getWaferId());
                            wafer.setIsWaferData(true);

                            getLotInsertion().getWafers().add(wafer);
                        }
                        if (wafer != null) {
                            prr.setWafer(wafer);
                        }
                    }
                }

                // Locations from X/Y tests or DTR text override the PRR's own coordinates.
                if (currentPartData.getWaferXLoc() != null) {
                    prr.setXLocation(currentPartData.getWaferXLoc());
                }
                if (currentPartData.getWaferYLoc() != null) {
                    prr.setYLocation(currentPartData.getWaferYLoc());
                }
                if (currentPartData.getUseId() != null) {
                    prr.reassignId(currentPartData.getUseId(), true);
                }
            }
        } else {
            parseErrors.addError("headSite was null reading part insertion");
        }
        // With this option a part whose ID is exactly "Test Plan Delimiter" is dropped after its
        // head/site data was already consumed, so it neither appears nor leaves results behind.
        if (NewOptionsManager.getInstance().optionIsTrue("Ignore Test Plan Delimiter")
                && partIns.getId() != null && partIns.getId().equals("Test Plan Delimiter")) {
            return;
        }

        partIns.setInsertion(getLotInsertion());
        if (currentPartData != null) {
            partIns.setTestConditionSets(
                    partIns.getInsertion().getTestConditionSets(currentPartData.getTestConditions()));
        }
        // Both coordinates must differ from NO_COORDINATE for the location to count as valid.
        if (partIns.getXLocation() != AbstractPartInsertion.NO_COORDINATE && partIns.getYLocation() != AbstractPartInsertion.NO_COORDINATE) {
            partIns.setValidXY(true);
        }
        getLotInsertion().addPartResult(partIns);
        if (partFinishListener != null) {
            partFinishListener.accept(partIns);
        }
    }

    /**
     * Match the x,y location (on the same wafer) of the supplied prr against the lot insertion's partResultHolder's parts.
     *
     * @param prr
     */
    private void removeXYSupersededPredecessors(PRR prr) {
        short x = prr.getXLocation();
        short y = prr.getYLocation();
        prr.getInsertion().getPartResultHolder().getParts().forEach(pi -> {
            // though it is likely poor design to have a predecessor finished out of
            // order, check its superseded flag prior to setting it
            if (pi != prr && pi.getXLocation() == x && pi.getYLocation() == y
                    && Objects.equals(pi.getWafer(), prr.getWafer()) && !pi.isSuperseded()) {
                pi.setSuperseded(true);
                // move superseded part result to separate holder
                getLotInsertion().removeSupersededPartResult(pi);
            }
        });
    }

    /**
     * Same as the X/Y version, but matches on equal part ID. A null ID on either side never
     * matches.
     */
    private void removePartIdSupersededPredecessors(PRR prr) {
        String id = prr.getId();
        prr.getInsertion().getPartResultHolder().getParts().forEach(pi -> {
            if (pi != null && id != null && pi != prr && id.equals(pi.getId()) && !pi.isSuperseded()) {
                pi.setSuperseded(true);
                getLotInsertion().removeSupersededPartResult(pi);
            }
        });
    }

    /**
     * Chooses the retest matching rule: by location when the PRR is flagged as retested by X/Y,
     * otherwise by part ID when flagged that way. Neither flag means nothing is superseded.
     */
    private void supersedePriorPart(PRR prr) {
        if (prr == null) {
            return;
        }

        if (prr.isRetestedPartByXY()) {
            removeXYSupersededPredecessors(prr);
        } else if (prr.isRetestedPartByPartid()) {
            removePartIdSupersededPredecessors(prr);
        }
    }

    /**
     * Closes the part on the PRR's head/site. It attaches wafer and bins, updates bin pass/fail,
     * optionally adds test time and bins as artificial tests, builds the part, pairs it with the
     * open PIR and finally supersedes earlier copies of a retested part. finishPart must run
     * before superseding, because superseding scans the stored parts.
     */
    public void processPrr(PRR prr) {

        TesterHeadSite headSite = getHeadSite(prr.getHead_num(), prr.getSite_num());
        prr.setHeadSite(headSite);
        prr.setId(prr.getPart_id());
        // A located part with no current wafer gets a wafer named after the MIR sublot ID, so its
        // coordinates have a wafer to belong to.
        if (prr.hasValidXY() && currentWafer == null && getLotInsertion().getMir() != null) {
            makeWafer(getLotInsertion().getMir().getSblot_id());
        }
        prr.setWafer(currentWafer);
        // With the part text option, the PRR's text becomes the part's ID; finishPart applies it
        // through reassignId.
        if (usePartText && prr.getPart_txt() != null && !prr.getPart_txt().isEmpty()) {
            setPartId(prr.getHead_num(), prr.getSite_num(), prr.getPart_txt());
        }
        HardBin hardBin = getLotInsertion().getProgram().getBinList().getHardwareBin(prr.getHard_bin(), true);
        prr.setHardwareBin(hardBin);
        SoftBin softBin = getLotInsertion().getProgram().getBinList().getSoftwareBin(prr.getSoft_bin(), true);
        if (softBin != null) {
            softBin.setRelatedHardBin(hardBin);
        }
        // Bin pass/fail is updated only when the PRR's pass/fail flag is valid. Each later valid
        // part overwrites it.
        if (!prr.isPartFailedInvalid()) {
            if (softBin != null) {
                softBin.setPassing(!prr.isPartFailed());
            }
            if (hardBin != null) {
                hardBin.setPassing(!prr.isPartFailed());
            }
        }

        prr.setSoftwareBin(softBin);
        // Adds soft bin (-2) and hard bin (-3) as artificial parametric results, plus test time
        // (-1) when it is non-zero. The PRR's record number is pushed past them by the count
        // added. For example, a test time of 0 adds two results and moves the number up by 2.
        if (NewOptionsManager.getInstance().optionIsTrue("Store Part Test Time As Test")) {
            int added = 2;
            if (prr.getTest_t() != 0) {
                addArtificialTest(-1, "Test Time", prr.getTest_t(), prr, headSite, null);
                added += 1;
            }
            addArtificialTest(-2, "Soft Bin", prr.getSoft_bin(), prr, headSite, softBin.isPassing());
            addArtificialTest(-3, "Hard Bin", prr.getHard_bin(), prr, headSite, hardBin.isPassing());
            prr.setRecordNumber(prr.getRecordNumber() + added);
        }
        finishPart(prr);
        // Removing the PIR closes the part for finish's leftover check. A PRR with no open PIR is
        // still kept and only logged.
        PIR matchedPir = lastPir.remove(headSite);
        prr.setMatchedPIR(matchedPir);
        if (matchedPir != null) {
            matchedPir.setMatchedPrr(prr);
        } else {
            parseErrors.addError(String.format("Did not find matching PRR for part %s", prr));
        }

        if (prr.isRetestedPart()) {
            supersedePriorPart(prr);
        }
    }

    /**
     * Records a PRR-derived value as a PTR on a test with a negative number, creating the test
     * once. The PTR is numbered from recordCount. A null passing marks the pass/fail invalid, used
     * for test time. useAsFailed false keeps these out of the part's failed tests.
     */
    private void addArtificialTest(int num, String name, long result, PRR prr,
            TesterHeadSite headSite, Boolean passing) {
        Test test = getTest(num, name, ParametricTest.class);
        if (test == null) {
            test = new ParametricTest(num, name);
            addTest(test);
        }

        try {
            PTR ptr = new PTR();
            ptr.setHead_num(prr.getHead_num());
            ptr.setSite_num(prr.getSite_num());
            ptr.setTest_num(num);
            ptr.setTest_txt(name);
            ptr.setTest(test);
            ptr.setResult(result);
            ptr.setRecordNumber(recordCount++);
            if (passing == null) {
                ptr.setPassFailNotValid(true);
            } else {
                ptr.setTestFailed(!passing);
            }
            addTestResultToLists(ptr, headSite, test, true, false);
        } catch (IOException io) {
            io.printStackTrace();
            logger.warning(io.toString());
        }
    }

    /**
     * Links the TSR to its test and the insertion. A test known only by number takes the TSR's
     * name.
     */
    public void processTsr(TSR tsr) {
        Test test = getTest(tsr.getTest_num(), tsr.getTest_nam(),
                Test.class);
        if (test != null && test.getName() == null) {
            test.setName(tsr.getTest_nam());
        }
        tsr.setLotInsertion(getLotInsertion());
        tsr.setTest(test);
    }

    public void processBps(BPS bps) {

    }

    /**
     * Forwards the DTR first, then looks for condition text, wafer data or lot data in it, and
     * finally passes the raw text to the text listener. Any exception in parsing is handled, and
     * the rest of the DTR is then skipped, including the text listener.
     */
    public void processDtr(DTR dtr) {

        try {
            if (dataRecordListener != null) {
                dataRecordListener.accept(dtr, -1);
            }
            if (dtr.getText_dat() != null) {
                String text = dtr.getText_dat().trim();
                boolean matchedCond = false;
                // Form "COND:name=value,name=value". For example, "COND: VDD=1.2, TEMP=25" gives
                // VDD → 1.2 and TEMP → 25. Names are trimmed and values are not. Pairs without
                // exactly one "=" are skipped.
                if (readConditionsFromDtr) {
                    String s = text;
                    if (s.toUpperCase().startsWith("COND:")) {
                        s = s.substring(5);
                        s = s.replaceAll("\r", "");
                        s = s.replaceAll("\n", "");
                        String[] pairs = s.split(",");
                        for (int i = 0; i < pairs.length; i++) {
                            String[] parts = pairs[i].split("=");
                            if (parts.length == 2) {
                                parts[0] = parts[0].trim();
                                matchedCond = true;
                                if (setConditionListener != null) {
                                    setConditionListener.accept(parts[0], parts[1]);
                                }
                            }
                        }
                    }
                }

                // Used only when no COND pair matched. The upper-cased text must start with
                // conditionKey, and the text must split into exactly one name and value, both
                // trimmed.
                if (!matchedCond && conditionKey != null && text.toUpperCase().startsWith(conditionKey)) {
                    String[] parts = dtr.getText_dat().trim().split("=");
                    if (parts.length == 2) {
                        parts[1] = parts[1].trim();
                        parts[0] = parts[0].trim();
                        if (setConditionListener != null) {
                            setConditionListener.accept(parts[0], parts[1]);
                        }
                    }
                }

                if (waferDataFromDtr) {
                    if (text.contains("ULTTAG")) {
                        // For example, "3:ULTTAG:07_ABC123_12_-4" gives site 3, wafer 07, lot
                        // ABC123, x 12 and y -4. Text that is not exactly four
                        // underscore-separated fields after the second colon is ignored. If there
                        // is no second colon, the whole text is split.
                        int colonIndex = text.indexOf(":");
                        if (colonIndex > (-1)) {
                            String siteStr = text.substring(0, colonIndex);
                            // expected form: site:ULTTAG:wafer_lot_x_y
                            try {
                                Short.parseShort(siteStr);
                                String remainder = text.substring(1 + text.indexOf(":", colonIndex + 1));
                                String[] parts = remainder.split("\\_");
                                if (parts.length == 4) {
                                    assignWaferValuesFromDtr(siteStr, parts[1], parts[0], parts[2], parts[3]);
                                }
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        }
                    } else if (text.contains("XPOS") && text.contains("Scribe") && text.contains("YPOS")) {
                        // Whitespace-separated report. Token 1 is the site, token 4 the wafer, and
                        // tokens 8 and 12 the X and Y; no lot is given. Fewer than 13 tokens are
                        // ignored.
                        String[] parts = text.split("\\s+");
                        if (parts.length >= 13) {
                            assignWaferValuesFromDtr(parts[1], null, parts[4], parts[8], parts[12]);

                        }
                    } else {
                        // Space-separated key/value tokens such as "Read:: LotID= L1 WaferNo= 5
                        // XLoc= 10 YLoc= 3". They go to the first head/site, in insertion order,
                        // whose part has no wafer lot yet. A key without a following value ends
                        // parsing.
                        if (text.startsWith("Read:: LotID=")) {
                            HeadSiteCurrentPartData currentPart = null;
                            for (Map.Entry<TesterHeadSite, HeadSiteCurrentPartData> nextEntry : headSiteResults.entrySet()) {
                                HeadSiteCurrentPartData nextPart = nextEntry.getValue();
                                if (nextPart != null && nextPart.getWaferLot() == null) {
                                    currentPart = nextPart;
                                    break;
                                }
                            }

                            if (currentPart != null) {
                                String[] pairs = text.trim().substring("Read:: ".length()).split("\\s+");
                                int i = 0;
                                while (i < pairs.length) {
                                    String key = pairs[i++];
                                    if (i >= pairs.length) {
                                        break;
                                    }
                                    String value = pairs[i++];
                                    if (key.equals("LotID=")) {
                                        currentPart.setWaferLot(value);
                                    } else if (key.equals("WaferNo=")) {
                                        currentPart.setWaferId(value);
                                    } else if (key.equals("XLoc=")) {
                                        try {
                                            short x = Short.parseShort(value);
                                            currentPart.setWaferXLoc(x);
                                        } catch (NumberFormatException nfe) {
                                            logger.info("Could not part wafer x from " + value);
                                        }
                                    } else if (key.equals("YLoc=")) {
                                        try {
                                            short y = Short.parseShort(value);
                                            currentPart.setWaferYLoc(y);
                                        } catch (NumberFormatException nfe) {
                                            logger.info("Could not part wafer y from " + value);
                                        }
                                    }
                                }
                            }
                        } else if (text.startsWith("ECID_LOT_ID") || text.startsWith("ECID_WAFER_ID")
                                || text.startsWith("ECID_X_COORD") || text.startsWith("ECID_Y_COORD")) {
                            // Comma-separated, with the site in the third field and the value in
                            // the fourth. For example, "ECID_X_COORD,SITE,0,4" sets X 4 on the
                            // first head/site with site number 0 on any head.
                            String[] tokens = text.split(",");
                            int site = Integer.parseInt(tokens[2]);
                            Optional<Map.Entry<TesterHeadSite, HeadSiteCurrentPartData>> result
                                    = headSiteResults.entrySet().stream()
                                            .filter((e) -> e.getKey().getSiteNumber().intValue() == site)
                                            .findFirst();

                            if (result.isPresent()) {
                                HeadSiteCurrentPartData currentPart = result.get().getValue();
                                if (tokens.length >= 4) {
                                    switch (tokens[0]) {
                                        case "ECID_LOT_ID": //dtr: ECID_LOT_ID,SITE,0,F6XYYY
                                            currentPart.setWaferLot(tokens[3]);
                                            break;
                                        case "ECID_WAFER_ID": //dtr:ECID_WAFER_ID,SITE,0,01
                                            currentPart.setWaferId(tokens[3]);
                                            break;
                                        case "ECID_X_COORD": //dtr:ECID_X_COORD,SITE,0,4
                                            currentPart.setWaferXLoc(Short.parseShort(tokens[3]));
                                            break;
                                        case "ECID_Y_COORD": //dtr:ECID_Y_COORD,SITE,0,6
                                            currentPart.setWaferYLoc(Short.parseShort(tokens[3]));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (textDataListener != null) {
                textDataListener.accept(dtr.getText_dat());
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Applies lot, wafer and X/Y to the part in progress on every head/site with this site number.
     * A site that is not numeric is logged and ignored. X or Y that is not numeric throws to the
     * caller.
     */
    private void assignWaferValuesFromDtr(String siteStr, String lot, String wafer, String x, String y) {
        short site = -1;
        try {
            site = Short.parseShort(siteStr);
        } catch (NumberFormatException nfe) {
            logger.info("Could not parse DTR site from " + siteStr);
            return;
        }

        for (Map.Entry<TesterHeadSite, HeadSiteCurrentPartData> nextEntry : headSiteResults.entrySet()) {
            if (nextEntry.getKey().getSiteNumber().shortValue() == site) {
                HeadSiteCurrentPartData thisPart = nextEntry.getValue();
                thisPart.setWaferLot(lot);
                thisPart.setWaferId(wafer);
                thisPart.setWaferXLoc(Short.parseShort(x));
                thisPart.setWaferYLoc(Short.parseShort(y));
            }
        }
    }

    public void processEps(EPS eps) {

    }

    /**
     * With the QRTAG option, a GDR whose first field mentions QRTAG and whose second is a string
     * of the form site:id sets that site's part ID. Head -1 is used for the lookup. The existing
     * "01:12345678" example yields site 1 and ID "12345678".
     */
    public void processGdr(GDR gdr) {
        if (useGdrQrtag && gdr.getFld_cnt() >= 2) {
            if (gdr.getGen_data(0).toString().contains("QRTAG")
                    && gdr.getValueType(1) == 10) { // 10 = character string
                String value2 = (String) gdr.getGen_data(1);
                String[] parts = value2.split(":");
                if (parts.length >= 2) {
                    try {
                        //01:12345678
                        setPartId((short) -1, Short.parseShort(parts[0]), parts[1]);

                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        logger.warning(nfe.toString() + " processing site " + parts[0] + " in qrtag " + value2);
                    }
                }
            }
        }

    }

    /**
     * Stores the ID on the head/site's in-progress part; finishPart applies it to the PRR.
     */
    private void setPartId(short head, short site, String idStr) {
        TesterHeadSite ths = getHeadSite(head, site);
        HeadSiteCurrentPartData hs = getCurrentPartData(ths, false);
        hs.setUseId(idStr);
    }

    /**
     * Object-level entry point: the current recordCount is the insert index, so record numbers
     * start at 1.
     */
    @Override
    public void processRecord(DataRecord record, long offset) {
        insertRecord(record, recordCount++);
    }

    /**
     * Numbers the record as insertAtIndex + 1, defaults its source file, and sends it to its
     * handler. Records whose handlers send data record events themselves are flagged so they are
     * not sent twice. All other records go to the data record listener afterwards with index -1.
     * Filtered test results are therefore never sent.
     */
    public void insertRecord(DataRecord dataRecord, int insertAtIndex) {
        if (dataRecord == null) {
            System.out.println("Null data record passed to insertRecord");
            return;
        }
        dataRecord.setRecordNumber(insertAtIndex + 1);
        if (dataRecord.getSourceFile() == null) {
            dataRecord.setSourceFile(dataFile);
        }
        boolean insertedDuringProcessing = false;
        if (dataRecord instanceof PTR) {
            insertedDuringProcessing = true;
            this.processPtr((PTR) dataRecord);
        } else if (dataRecord instanceof FTR) {
            insertedDuringProcessing = true;
            this.processFtr((FTR) dataRecord);
        } else if (dataRecord instanceof MPR) {
            insertedDuringProcessing = true;
            this.processMpr((MPR) dataRecord);
        } else if (dataRecord instanceof DTR) {
            insertedDuringProcessing = true;
            this.processDtr((DTR) dataRecord);
        } else if (dataRecord instanceof PTRResult) {
            insertedDuringProcessing = true;
            this.processPTRResult((PTRResult) dataRecord);
        } else if (dataRecord instanceof FTRResult) {
            insertedDuringProcessing = true;
            this.processFTRResult((FTRResult) dataRecord);
        } else if (dataRecord instanceof MPRResult) {
            insertedDuringProcessing = true;
            this.processMPRResult((MPRResult) dataRecord);
        } else if (dataRecord instanceof PIR) {
            this.processPir((PIR) dataRecord);
        } else if (dataRecord instanceof PRR) {
            this.processPrr((PRR) dataRecord);
        } else if (dataRecord instanceof HBR) {
            insertedDuringProcessing = true;
            this.processHbr((HBR) dataRecord);
        } else if (dataRecord instanceof PGR) {
            this.processPgr((PGR) dataRecord);
        } else if (dataRecord instanceof PLR) {
            this.processPlr((PLR) dataRecord);
        } else if (dataRecord instanceof PMR) {
            this.processPmr((PMR) dataRecord);
        } else if (dataRecord instanceof SBR) {
            insertedDuringProcessing = true;
            this.processSbr((SBR) dataRecord);
        } else if (dataRecord instanceof TSR) {
            this.processTsr((TSR) dataRecord);
        } else if (dataRecord instanceof GDR) {
            this.processGdr((GDR) dataRecord);
        } else if (dataRecord instanceof PCR) {
            this.processPcr((PCR) dataRecord);
        } else if (dataRecord instanceof WCR) {
            this.processWcr((WCR) dataRecord);
        } else if (dataRecord instanceof WIR) {
            this.processWir((WIR) dataRecord);
        } else if (dataRecord instanceof WRR) {
            this.processWrr((WRR) dataRecord);
        } else if (dataRecord instanceof EPS) {
            this.processEps((EPS) dataRecord);
        } else if (dataRecord instanceof FAR) {
            this.processFar((FAR) dataRecord);
        } else if (dataRecord instanceof ATR) {
            this.processAtr((ATR) dataRecord);
        } else if (dataRecord instanceof VUR) {
            this.processVur((VUR) dataRecord);
        } else if (dataRecord instanceof BPS) {
            this.processBps((BPS) dataRecord);
        } else if (dataRecord instanceof MIR) {
            this.processMir((MIR) dataRecord);
        } else if (dataRecord instanceof SDR) {
            this.processSdr((SDR) dataRecord);
        } else if (dataRecord instanceof MRR) {
            this.processMrr((MRR) dataRecord);
        } else if (dataRecord instanceof RDR) {
            this.processRdr((RDR) dataRecord);
        } else if (dataRecord instanceof STR) {
            insertedDuringProcessing = true;
            this.processStr((STR) dataRecord);
        } else if (dataRecord instanceof PSR) {
            this.processPsr((PSR) dataRecord);
        } else {
            // Skipped records are expected and are still forwarded below; only other unknown
            // classes are reported.
            if (dataRecord instanceof SkippedDataRecord) {
                // ignore
            } else {
                System.out.println("Data record of unknown type " + dataRecord.getClass());
            }
        }

        if (!insertedDuringProcessing) {
            if (dataRecordListener != null) {
                dataRecordListener.accept(dataRecord, -1);
            }
        }
    }

    /**
     * Sends every exception caught in this class to the shared application handler.
     */
    private void handleException(Throwable e) {
        ExceptionHandlerManager.getInstance().handleException(e);
    }
}
