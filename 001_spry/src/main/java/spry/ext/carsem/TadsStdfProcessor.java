/*
 * Reads an STDF test file, tracks how much each parametric test's value changes from one bin-1
 * part to the next on the same site, and looks for runs of parts where most of those changes are
 * small, then records an outcome for the file. processFile first loads thresholds and
 * include/exclude test rules, either from a rule file through ruleReader or from database tables,
 * then lets StdfReader hand every record to processRecord, which queues PTR results per head and
 * site until the part's PRR arrives. The MIR header selects the rules for the program and part
 * type. finish turns the gathered gaps into per-part flag counts and streak checks in finishSite.
 * writeFailureLotFile and writeDbEntry then output the results, both reading the shared header
 * values, counts and fileOutcome.
 */
package spry.ext.carsem;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.google.common.collect.TreeMultimap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.Program;
import spry.model.Test;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.FTR;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfReader;
import spry.ui.pro.XlsOutput;
import spry.util.ConfigFileReader;
import spry.util.ConfigRule;
import spry.util.Counter;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class TadsStdfProcessor implements RecordUser {

	Logger logger = Logger.getLogger("spry.ext.carsem");
	/**
	 * Results of the part now under test, keyed by head and site; processRecord appends PTRs here
	 * and the matching PRR consumes and clears the list.
	 */
	private Table<Short, Short, List<TestResult>> pendingResults = HashBasedTable.create();
	/**
	 * One SiteResults per site; the tree map keeps sites in ascending order for finish and for the
	 * spreadsheet sheets.
	 */
	Map<Short, SiteResults> allSiteResults = Maps.newTreeMap();
	/**
	 * Default number of consecutive over-flagged parts that fails the file.
	 */
	private static final int DOUBLE_UNIT_STREAK = 5;
	private Program program = null;
	/**
	 * Starts as Passed; notifyDoubleUnit sets Failed, and writeDbEntry may turn a pass into
	 * NotApplicable.
	 */
	private FileOutcome fileOutcome = FileOutcome.Passed;

	// Used to feed the processor.
	private BiConsumer<List<TestResult>, PRR> prrProcessor = this::processResults;
	/**
	 * Header fields from MIR and SDR under the keys LOTID, SUBLOTID, PROGRAM, PROGREV, TESTER,
	 * DATE, OPERATOR and LOAD_BOARD, read by writeDbEntry and the spreadsheet model.
	 */
	private Map<String, String> headerValues = Maps.newTreeMap();
	private Timestamp setupTime;

	DateFormat df = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");
	private File configFile = null;
	/**
	 * Rule-file include and exclude entries keyed by the rule's program, or by its device when no
	 * program is given; MIR merges the entries for its job and part type into includedTests and
	 * excludedTests.
	 */
	private Map<String, Multimap<Long, String>> programExcludedTests = null;
	private Map<String, Multimap<Long, String>> programIncludedTests = null;
	/**
	 * Active test number to test name pairs that exclude checks.
	 */
	private Multimap<Long, String> includedTests = null;
	private Multimap<Long, String> excludedTests = null;
	/**
	 * Per-test rules by number and name, handed to each SiteResults and to the spreadsheet model.
	 */
	private Table<Long, String, TestFilterRule> currentTestRules = TreeBasedTable.create();
	/**
	 * Rule-file rules keyed by program or device, which copyRules moves into currentTestRules once
	 * MIR names them.
	 */
	private Multimap<String, TestFilterRule> allKeyRules = TreeMultimap.create();
	/**
	 * A part counts as over-flagged when more than this fraction of its tests are flagged; 0.60
	 * means over 60%.
	 */
	private double partExcessiveFlaggedPct = .60d;
	/**
	 * Default flag threshold: a gap is flagged when it is below this fraction of its test's gap
	 * range at the site.
	 */
	private double btbRejectLevel = .05d;
	private int consecutivePartNum = DOUBLE_UNIT_STREAK;
	/**
	 * Lets the first consecutive_part_num from a database rule replace the default even when it is
	 * smaller.
	 */
	private boolean programConsecutivePartNumSet = false;
	private File input;
	private Timestamp processStart;
	private int bin1Count = 0;
	/**
	 * Counts every PRR, and serves as the fallback part id.
	 */
	private int partsSeen = 0;
	/**
	 * Set when no SQL Server connection is available; this switches to the manager's current
	 * connection and to the alternate column types.
	 */
	private boolean useSqlite = false;
	private String dbStr;

	public static final String DEFAULT_CONFIG_TABLE = "tbl_defaultconfig";
	public static final String TEST_PROGRAM_TABLE = "tbl_testprogram";
	public static final String PART_TYPE_TABLE = "tbl_parttype";

	/**
	 * A null dbStr makes processFile read its rules from configFile; otherwise the defaults and
	 * rules come from the database.
	 */
	public TadsStdfProcessor(File configFile, String dbStr) {
		this.configFile = configFile;
		this.dbStr = dbStr;
		DatabaseConnectionManager.getInstance().setSqlServerConnectString(dbStr);
	}

	/**
	 * Config must be loaded before reading, because MIR handling and every PTR depend on the
	 * rules; the transient option set here is restored once the file is read.
	 */
	public void processFile(DataFile df, InputStream is ) throws IOException, TooManyErrorsException, InvalidKeyException {
		processStart = new Timestamp(System.currentTimeMillis());
		NewOptionsManager.getInstance().setTransientOption("Allow Multiple Tests Per Number");
		input = df.getSourceFile();
		if ( dbStr == null ) {
			logger.info("Read config from file");
			// ruleReader is called for the lines of the rule file and updates this processor's
			// fields directly.
			ConfigFileReader.read(configFile, df.getSourceFile(), this::ruleReader);
			// Called here only for its side effects: choosing SQL Server or the fallback
			// connection, and creating the tables.
			getConnection();
		} else {
			readConfigFromDb(getConnection());
		}
		StdfReader reader = new StdfReader();
		reader.addRecordUser(this);
		// The results of each bin-1 part go to processResults.
		prrProcessor = this::processResults;
		reader.readFile(is, df);
		NewOptionsManager.getInstance().restoreTransientOptions();
	}

	/**
	 * Prefers the SQL Server connection. A null result or any exception falls back to the
	 * manager's current connection and sets useSqlite, which later queries and the create
	 * statements rely on. Table creation errors are printed, not thrown.
	 */
	private Connection getConnection() {
		Connection conn = null;
		try {
			conn = DatabaseConnectionManager.getInstance().getSqlServerConnection();
			if (conn == null) {
				useSqlite = true;
			}
		} catch (Exception e) {
			logger.warning("Could not find Sql Server, use sqLite");
			useSqlite = true;
		}
		if (conn == null) {
			conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
		}
		try {
			createTableIfNotExists(conn);
		} catch (SQLException se) {
			se.printStackTrace();
		}
		return conn;
	}

	/**
	 * Stores one summary row in tads for the processed file. It reuses the connection choice that
	 * getConnection made, so processFile must run first. SQL errors are logged rather than thrown,
	 * and the manager is closed in every case.
	 */
	public void writeDbEntry(String outputName) {
		Connection conn = useSqlite ? DatabaseConnectionManager.getInstance().getCurrentConnection()
				: DatabaseConnectionManager.getInstance().getSqlServerConnection();
		try (Statement stmt = conn.createStatement()) {
			if (!useSqlite)
				conn.setAutoCommit(true);

			String insert = "insert into tads (lot_id,sub_lot,program_name, revision, tester, "
					+ "file_start_time,test_condition, remark, file_name, bin1_count, btb_range_config, "
					+ "part_pct_config,btb_failed, process_time, output_file_name, cust) values"
					+ "(?, ?, ?, ?,?,?,?,?,?,?,?,?,?,?,?,?)";

			try (PreparedStatement ins = conn.prepareStatement(insert)) {

				ins.setString(1, headerValues.get("LOTID"));
				ins.setString(2, headerValues.get("SUBLOTID"));
				ins.setString(3, headerValues.get("PROGRAM"));
				ins.setString(4, headerValues.get("PROGREV"));
				ins.setString(5, headerValues.get("TESTER"));
				ins.setTimestamp(6, setupTime);
				ins.setString(7, "");
				ins.setString(8, "");
				ins.setString(9, input.getName());
				ins.setInt(10, bin1Count);
				ins.setDouble(11, btbRejectLevel);
				ins.setDouble(12, partExcessiveFlaggedPct);
				// With fewer than two bin-1 parts there is no part-to-part gap to judge, so a pass
				// is stored as NotApplicable; for example, bin1Count 1 turns Passed into
				// NotApplicable, while a Failed outcome is kept.
				if (fileOutcome == FileOutcome.Passed && bin1Count < 2)
					fileOutcome = FileOutcome.NotApplicable;
				ins.setString(13, fileOutcome.getDesc());
				ins.setTimestamp(14, processStart);
				ins.setString(15, outputName);
				ins.setString(16, "");
				ins.executeUpdate();
			}

		} catch (SQLException sql) {
			logger.warning(sql.toString());
			sql.printStackTrace();
		} finally {
			DatabaseConnectionManager.getInstance().close();
		}

	}

	/**
	 * Attempts every create on each call. A create on a table that already exists fails, and
	 * runCreate swallows that failure, so the remaining creates still run. Timestamp columns use
	 * the fallback database's type when useSqlite is set, and datetime otherwise.
	 */
	private void createTableIfNotExists(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement()) {
			String createTads = "create table tads(lot_id varchar(255),\r\n" + "sub_lot varchar(50),\r\n"
					+ "program_name varchar(100),\r\n" + "revision varchar(100),\r\n"
					+ "part_type varchar(100),\r\n" + "tester varchar(100),\r\n" + "file_start_time "
					+ (useSqlite ? "timestamp without time zone" : "datetime") + ",\r\n"
					+ "test_condition varchar(100),\r\n" + "remark varchar(100),\r\n"
					+ "file_name varchar(255),\r\n" + "bin1_count int,\r\n" + "btb_range_config numeric,\r\n"
					+ "part_pct_config numeric,\r\n" + "btb_failed varchar(20),--1 == fail, 0==pass\r\n"
					+ "process_time " + (useSqlite ? "timestamp without time zone" : "datetime") + ",\r\n"
					+ "output_file_name varchar(255),\r\n" + "cust varchar(20),\r\n"
					+ "Buyoff_Remark varchar(8000),\r\n" + "Buyoff_Status varchar(8000),\r\n"
					+ "TADSFlag varchar(30)\r\n" + ")";
			runCreate(st, createTads);

			final String defaultConfig = "create table tbl_defaultconfig (part_pct float,btb_reject_level float,consecutive_part_num integer)";
			runCreate(st, defaultConfig);

			String createProgTest = "create table tbl_testprogram(program_name varchar(50),test_number bigint, test_name varchar(255), btb_reject_level float, consecutive_part_num integer, is_exclude integer)";

			runCreate(st, createProgTest);

			String createPartTest = "create table tbl_parttype(part_type varchar(50),test_number bigint, test_name varchar(255), btb_reject_level float, consecutive_part_num integer, is_exclude integer)";
			runCreate(st, createPartTest);
		}
	}

	/**
	 * Every SQLException is swallowed; only errors with codes other than 2714 and 0 are logged.
	 */
	private void runCreate(Statement st, String create) {
		try {
			st.executeUpdate(create);
		} catch (SQLException se) {
			if (se.getErrorCode() != 2714 && se.getErrorCode() != 0) {
				logger.info(se.toString() + " " + Integer.toString(se.getErrorCode()));
			}
		}
	}

	/**
	 * Creates and registers an empty list on the first use of a head and site pair, so callers
	 * always get a list held by the table.
	 */
	private List<TestResult> getPendingResultsList(short head, short site) {
		List<TestResult> results = pendingResults.get(head, site);
		if (results == null) {
			results = Lists.newArrayList();
			pendingResults.put(head, site, results);
		}
		return results;
	}

	/**
	 * Uses the program named by an empty string when no MIR has been seen; returns null when the
	 * program's test list has no matching test.
	 */
	private Test getTest(long testNumber, String testName, Class<?> expectedTestClass) {
		if (program == null) {
			program = Program.getProgram("");
		}
		return program.getTestList().getTest(testNumber, testName, expectedTestClass);
	}

	public FileOutcome getFileOutcome() {
		return fileOutcome;
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		if (record instanceof PTR) {
			PTR ptr = (PTR) record;
			Test test = getTest(ptr.getTest_num(), ptr.getTest_txt(), ParametricTest.class);
			if (test == null) {
				// An unknown test is built from the PTR itself and registered, so later PTRs with
				// the same number and name find it.
				test = new ParametricTest(ptr);
				program.getTestList().addTest(test);
			}
			// Excluded tests are dropped here, before they can reach any site's gap data.
			if (!exclude(test)) {
				ptr.setTest(test);
				getPendingResultsList(ptr.getHead_num(), ptr.getSite_num()).add(ptr);
			}
		} else if (record instanceof FTR || record instanceof MPR) {
			// Functional and multi-result records are ignored.
			return;
		} else if (record instanceof PRR) {
			PRR prr = (PRR) record;
			++partsSeen;
			List<TestResult> results = getPendingResultsList(prr.getHead_num(), prr.getSite_num());
			// A part without an id gets the running PRR count; for example, the third PRR with no
			// id becomes "3".
			if (prr.getPart_id() == null) {
				prr.setPart_id(Integer.toString(partsSeen));
			}
			// Only hard bin 1 parts feed the gap analysis and bin1Count; other parts only make
			// sure their site has a SiteResults entry.
			if (prr.getHard_bin() == 1 && prr.getPart_id() != null) {
				prrProcessor.accept(results, prr);
				bin1Count++;
			} else {
				getOrMakeSiteResults(prr.getSite_num());
			}
			// The list stays in the table, so clearing it readies the same head and site for the
			// next part; processResults keeps individual results, not the list.
			results.clear();
		} else if (record instanceof MIR) {
			MIR mir = (MIR) record;
			headerValues.put("LOTID", mir.getLot_id());
			headerValues.put("SUBLOTID", mir.getSblot_id());
			program = Program.getProgram(mir.getJob_nam());
			headerValues.put("PROGRAM", mir.getJob_nam());
			headerValues.put("PROGREV", mir.getJob_rev());
			headerValues.put("TESTER", mir.getNode_nam());

			setupTime = new Timestamp(mir.getSetupDate().getTime());
			headerValues.put("DATE", df.format(mir.getSetupDate()));
			headerValues.put("OPERATOR", mir.getOper_nam());
			// In database mode, fresh include and exclude lists are filled from the program table
			// first and then from the part-type table.
			if (dbStr != null) {
				includedTests = TreeMultimap.create();
				excludedTests = TreeMultimap.create();
				readProgramConfigFromDb(mir.getJob_nam());
				readPartConfigFromDb(mir.getPart_typ());
			} else {
				// In file mode, the rule-file entries for the job name and for the part type are
				// merged into the global lists, alongside any rules that had no program or device.
				if (programIncludedTests != null) {
					if (includedTests == null)
						includedTests = TreeMultimap.create();
					Multimap<Long, String> progT = mir.getJob_nam() == null ? null
							: programIncludedTests.get(mir.getJob_nam());
					if (progT != null) {
						includedTests.putAll(progT);
					}
					Multimap<Long, String> partT = mir.getPart_typ() == null ? null
							: programIncludedTests.get(mir.getPart_typ());
					if (partT != null) {
						includedTests.putAll(partT);
					}
				}
				if (programExcludedTests != null) {
					if (excludedTests == null)
						excludedTests = TreeMultimap.create();
					if (mir.getJob_nam() != null) {
						Multimap<Long, String> entries = programExcludedTests.get(mir.getJob_nam());
						if (entries != null)
							excludedTests.putAll(entries);
					}
					if (mir.getPart_typ() != null) {
						Multimap<Long, String> entries = programExcludedTests.get(mir.getPart_typ());
						if (entries != null)
							excludedTests.putAll(entries);
					}
				}
				// A part-type rule overwrites a job rule that has the same test number and name.
				copyRules(mir.getJob_nam());
				copyRules(mir.getPart_typ());
			}
		} else if (record instanceof SDR) {
			SDR sdr = (SDR) record;
			headerValues.put("LOAD_BOARD", sdr.getLoad_id());
		}
	}

	/**
	 * A non-empty include list acts as a whitelist: a test passes only if its number and name pair
	 * is listed, and the exclude list is then not consulted. Otherwise only the listed excluded
	 * pairs are dropped. For example, includes {(100, VDD)} drop test 101 even though no exclude
	 * names it.
	 */
	private boolean exclude(Test test) {
		if (includedTests != null && !includedTests.isEmpty()) {
			if (includedTests.containsEntry(test.getNumber(), test.getName()))
				return false;
			return true;
		}
		if (excludedTests != null) {
			if (excludedTests.containsEntry(test.getNumber(), test.getName()))
				return true;
		}
		return false;
	}

	private void copyRules(String key) {
		if (key == null || key.isEmpty())
			return;
		for (TestFilterRule rule : allKeyRules.get(key)) {
			currentTestRules.put(rule.testNumber, rule.testName, rule);
		}
	}

	/**
	 * For each parametric result of a bin-1 part, records the gap to the same test's previous
	 * result at that site, together with the raw value. The part joins the site's part order only
	 * if at least one result was used; otherwise it is reported and left out.
	 */
	private void processResults(List<TestResult> results, PRR prr) {

		String partId = prr.getId();
		Short site = prr.getSite_num();
		SiteResults sr = null;
		for (TestResult tr : results) {
			if (useTest(tr.getTest())) {
				if (sr == null)
					sr = getOrMakeSiteResults(site);
				sr.addTestIfNew(tr.getTest());
				// Also stores this result as the test's new previous result, so the next part
				// compares against it.
				TestResult prevResult = getPrevResult(site, tr);
				sr.addB2bValue(tr.getTest(), partId, new B2bResult(makeBtB(tr, prevResult), tr.getResultValue()));
			}
		}
		if (sr != null)
			sr.addSitePart(partId);
		else
			System.out.println("Do not add part " + partId);
	}

	private boolean useTest(Test test) {
		if (test.isParametric()) {
			return true;
		}
		return false;
	}

	@Override
	public void finish() {
		for (Short site : this.allSiteResults.keySet()) {
			try {
				SiteResults sr = this.allSiteResults.get(site);
				if (sr != null) {
					finishSite(sr);
				}
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
	}

	/**
	 * The first pass, per test, finds the lowest and highest gap at the site and stores [range,
	 * low, high] in testRanges. It then flags each part's gap that is small relative to that range
	 * and counts total and flagged tests per part. The second pass walks the parts in site order,
	 * looking for runs of over-flagged parts.
	 */
	private void finishSite(SiteResults sr) throws IOException {
		// Find the range of each B2B
		for (Test test : sr.getTests()) {
			// Per test: low in [0], high in [1]; gaps are never negative. NaN values are skipped.
			float[] lowHigh = new float[2];
			lowHigh[1] = 0;
			lowHigh[0] = Float.MAX_VALUE;

			Map<String, B2bResult> row = sr.getTestResults(test);
			if (row == null)
				continue;
			row.values().stream().forEach(d -> {
				if (Float.isNaN(d.b2b))
					return;
				if (lowHigh[1] < d.b2b) {
					lowHigh[1] = d.b2b;
				}
				if (lowHigh[0] > d.b2b) {
					lowHigh[0] = d.b2b;
				}
			});
			// For example, gaps 0.08, 0.5 and 2.08 give low 0.08, high 2.08 and range 2.0.
			float range = lowHigh[1] - lowHigh[0];
			float[] ranges = new float[3];
			ranges[0] = range;
			ranges[1] = lowHigh[0];
			ranges[2] = lowHigh[1];
			sr.testRanges.put(test, ranges);
			row.entrySet().stream().forEach(entry -> {
				B2bResult b2br = entry.getValue();
				// A NaN gap, such as the first result for a test at a site, gives a NaN ratio that
				// compares false, so it is counted but never flagged. With range 2.0 and reject
				// level 0.05, gap 0.08 gives 0.04 and is flagged, while 0.5 gives 0.25 and is not.
				double pct = b2br.b2b / range;
				b2br.flagged = pct < sr.getRejectLevel(test);
				sr.setTestHasDoubleUnit(test);
				// Per part, first counts the tests with a gap entry and second counts the flagged
				// ones.
				Pair<Counter, Counter> totalFlagged = sr.partResultsTotalFlagged.get(entry.getKey());
				if (totalFlagged == null) {
					totalFlagged = new Pair<Counter, Counter>(new Counter(), new Counter());
					sr.partResultsTotalFlagged.put(entry.getKey(), totalFlagged);
				}
				totalFlagged.first.increment();
				if (b2br.flagged)
					totalFlagged.second.increment();
			});
		}
		List<String> doubleUnitStreak = Lists.newArrayList();
		logger.info("Using consecutive part num " + consecutivePartNum);
		for (String part : sr.getSiteParts()) {
			Pair<Counter, Counter> totalFlagged = sr.partResultsTotalFlagged.get(part);
			if (totalFlagged != null) {
				// For example, 7 flagged out of 10 tests gives 0.7, above the default 0.60, so the
				// part extends the streak.
				double flaggedPct = 1.d * totalFlagged.second.getCount() / totalFlagged.first.getCount();
				if (flaggedPct > getPartExcessiveFlaggedPct()) {
					doubleUnitStreak.add(part);
					// When the streak reaches consecutivePartNum, the file fails. At exactly that
					// length every part in the run is marked, and each later part of the same run
					// is marked alone. With the default 5, the fifth over-flagged part marks parts
					// one to five, and a sixth marks only itself.
					if (doubleUnitStreak.size() >= consecutivePartNum) {
						notifyDoubleUnit(doubleUnitStreak);
						sr.setDoubleUnit(part);
						if (doubleUnitStreak.size() == consecutivePartNum) {
							for (String p : doubleUnitStreak)
								sr.setDoubleUnit(p);
						}
					}
				} else {
					// Any part at or below the fraction breaks the streak; a part with no counts
					// neither extends nor breaks it.
					doubleUnitStreak.clear();
				}
			}
		}
	}

	private void notifyDoubleUnit(List<String> streak) {
		// Reaching a streak fails the whole file; the list of parts itself is not used.
		this.fileOutcome = FileOutcome.Failed;
	}

	private double getPartExcessiveFlaggedPct() {
		return this.partExcessiveFlaggedPct;
	}

	/**
	 * A null value keeps the current fraction.
	 */
	private void setPartExcessiveFlaggedPct(Double value) {
		if (value != null)
			this.partExcessiveFlaggedPct = value;
	}

	/**
	 * Returns NaN for a test's first result at a site. When both limits exist and sum to zero,
	 * magnitudes are compared, so a sign change does not count as a gap. For example, with limits
	 * -5 and 5, a previous value of -2.5 and a current value of 2.0 give 0.5, where other limits
	 * would give 4.5.
	 */
	private double makeBtB(TestResult result, TestResult prevResult) {
		if (prevResult == null) {
			return Double.NaN;
		}
		if (result.getTest().getHighLimit() != null && result.getTest().getLowLimit() != null
				&& result.getTest().getHighLimit().floatValue() + result.getTest().getLowLimit().floatValue() == 0.0F) {
			return Math.abs(Math.abs(result.getResultValue()) - Math.abs(prevResult.getResultValue()));
		}

		return Math.abs(result.getResultValue() - prevResult.getResultValue());
	}

	/**
	 * Swaps in the new result as the test's latest at this site and returns the result it
	 * replaces, or null for the first.
	 */
	private TestResult getPrevResult(Short site, TestResult newResult) {
		TestResult prevResult = null;
		SiteResults siteResults = getOrMakeSiteResults(site);

		prevResult = siteResults.prevResult.get(newResult.getTest());
		siteResults.prevResult.put(newResult.getTest(), newResult);
		return prevResult;
	}

	/**
	 * Created on first use, with the reject level and rule table current at that moment.
	 */
	public SiteResults getOrMakeSiteResults(Short site) {
		SiteResults siteResults = this.allSiteResults.get(site);
		if (siteResults == null) {
			siteResults = new SiteResults(site, btbRejectLevel, currentTestRules);
			this.allSiteResults.put(site, siteResults);
		}
		return siteResults;
	}

	/**
	 * Replaces any existing file and writes one sheet per site, named like "Site 3", in ascending
	 * site order. Each sheet's model gets the header values, whether the file failed, and the
	 * active rules.
	 */
	public void writeFailureLotFile(File name) throws IOException {
		if (name.exists())
			name.delete();
		BufferedOutputStream outputStr = new BufferedOutputStream(new FileOutputStream(name));
		XlsOutput xls = new XlsOutput();
		xls.setOutputStream(outputStr);

		for (Map.Entry<Short, SiteResults> entry : this.allSiteResults.entrySet()) {
			BtBTableModel model = new BtBTableModel(entry.getValue(), this.headerValues,
					this.fileOutcome == FileOutcome.Failed, this.currentTestRules);
			xls.setFormatSource(model);
			xls.outputData(model, "Site " + entry.getKey().toString());
		}
		xls.finish(name);
	}

	/**
	 * Adds part-type rules through readTestRulesFromResultSet; a null or empty part type is
	 * skipped, and SQL errors are printed. It relies on the lists that MIR created just before.
	 */
	private void readPartConfigFromDb(String part) {
		if (part == null || part.isEmpty())
			return;
		Connection conn = useSqlite ? DatabaseConnectionManager.getInstance().getCurrentConnection()
				: DatabaseConnectionManager.getInstance().getSqlServerConnection();
		String query = "select test_number,test_name, btb_reject_level, consecutive_part_num, is_exclude "
				+ " from " + PART_TYPE_TABLE + " where part_type = ?";
		try (PreparedStatement st = conn.prepareStatement(query)) {
			st.setString(1, part);
			try (ResultSet rs = st.executeQuery()) {
				readTestRulesFromResultSet(rs);
			}

		} catch (SQLException se) {
			se.printStackTrace();
		}
	}

	/**
	 * Works like readPartConfigFromDb but matches program_name in the program table; MIR runs it
	 * before the part-type query.
	 */
	private void readProgramConfigFromDb(String program) {
		if (program == null || program.isEmpty())
			return;
		Connection conn = useSqlite ? DatabaseConnectionManager.getInstance().getCurrentConnection()
				: DatabaseConnectionManager.getInstance().getSqlServerConnection();
		String query = "select test_number,test_name, btb_reject_level, consecutive_part_num, is_exclude "
				+ " from " + TEST_PROGRAM_TABLE + " where program_name = ?";
		try (PreparedStatement st = conn.prepareStatement(query)) {
			st.setString(1, program);
			try (ResultSet rs = st.executeQuery()) {
				readTestRulesFromResultSet(rs);
			}

		} catch (SQLException se) {
			se.printStackTrace();
		}
	}

	/**
	 * Turns each row into a rule, treating SQL NULL in the level and part-number columns as unset.
	 * Every row lands in either the exclude list or the include list, so a single non-excluded row
	 * turns the include list into a whitelist.
	 */
	private void readTestRulesFromResultSet(ResultSet rs) throws SQLException {
		while (rs.next()) {
			TestFilterRule rule = new TestFilterRule();
			rule.testNumber = rs.getLong(1);
			rule.testName = rs.getString(2);
			rule.actualBtbRejectLevel = rs.getDouble(3);
			if (rs.wasNull())
				rule.actualBtbRejectLevel = null;
			rule.actualConsecutivePartNum = rs.getInt(4);
			if (rs.wasNull()) {
				rule.actualConsecutivePartNum = null;
			} else if (rule.actualConsecutivePartNum > consecutivePartNum || !programConsecutivePartNumSet) {
				consecutivePartNum = rule.actualConsecutivePartNum;
				programConsecutivePartNumSet = true;
			}
			int exclude = rs.getInt(5);
			// NULL or 0 in is_exclude means include.
			if (!rs.wasNull() && exclude != 0)
				rule.isExclude = true;
			else
				rule.isExclude = false;
			if (rule.isExclude)
				excludedTests.put(rule.testNumber, rule.testName);
			else
				includedTests.put(rule.testNumber, rule.testName);
			// A later row with the same test number and name overwrites the earlier rule.
			currentTestRules.put(rule.testNumber, rule.testName, rule);
		}

	}

	/**
	 * Each row overwrites the defaults column by column, skipping NULLs, so with several rows the
	 * last non-null value wins.
	 */
	private void readConfigFromDb(Connection conn) {
		logger.info("Read config from db");
		try (Statement st = conn.createStatement()) {
			final String query = "select part_pct, btb_reject_level, consecutive_part_num from "
					+ DEFAULT_CONFIG_TABLE;
			try (ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					double partPct = rs.getDouble(1);
					if (!rs.wasNull()) {
						this.setPartExcessiveFlaggedPct(partPct);
					}
					double btbRejectLevel = rs.getDouble(2);
					if (!rs.wasNull()) {
						this.btbRejectLevel = btbRejectLevel;
					}
					int consecutivePartNum = rs.getInt(3);
					if (!rs.wasNull()) {
						this.consecutivePartNum = consecutivePartNum;
						logger.info("Read from db consecutive part num " + consecutivePartNum);
					}
				}
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Parses one rule-file line of the form Key===Value, where the value is JSON. Lines starting
	 * with --, empty lines, and lines without exactly one === separator are ignored. It always
	 * returns null because its work is done on this processor's fields, so later lines override
	 * earlier ones for thresholds.
	 */
	private ConfigRule ruleReader(String line, File df) {
		if (line.startsWith("--"))
			return null; // comment
		if (line.isEmpty())
			return null;
		String[] parts = line.split("===");
		if (parts.length != 2)
			return null;
		// Strips the quotes around a quoted line and collapses doubled quotes; for example,
		// "IncludeTest==={""testNumber"":100}" becomes the key IncludeTest and the value
		// {"testNumber":100}.
		if (parts[0].startsWith("\""))
			parts[0] = parts[0].substring(1);
		if (parts[1].endsWith("\""))
			parts[1] = parts[1].substring(0, parts[1].length() - 1);
		parts[1] = parts[1].replaceAll("\"\"", "\"");
		Gson gson = new Gson();
		TestFilterRule rule = null;
		if (parts[0].equals("IncludeTest")) {
			rule = gson.fromJson(parts[1], TestFilterRule.class);
			rule.isExclude = false;
			rule.compile();
			// The rule is keyed by program, else by device; with neither, it goes straight into
			// the global include list.
			String key = rule.program == null ? rule.device : rule.program;
			if (key == null) {
				if (includedTests == null)
					includedTests = TreeMultimap.create();
				includedTests.put(rule.testNumber, rule.testName);
			} else {
				if (programIncludedTests == null)
					programIncludedTests = new TreeMap<>();
				Multimap<Long, String> programIncludes = programIncludedTests.computeIfAbsent(key,
						r -> TreeMultimap.create());
				programIncludes.put(rule.testNumber, rule.testName);
				allKeyRules.put(key, rule);
			}
			// A rule's part number overrides the streak length immediately.
			if (rule.actualConsecutivePartNum != null) {
				this.consecutivePartNum = rule.actualConsecutivePartNum;
				logger.info("Read from file consecutive part num " + consecutivePartNum);
			}
		} else if (parts[0].equals("ExcludeTest")) {
			// Unlike an include rule, a malformed exclude rule is reported and skipped.
			try {
				rule = gson.fromJson(parts[1], TestFilterRule.class);
				rule.isExclude = true;
				rule.compile();
				String key = rule.program == null ? rule.device : rule.program;
				if (key == null) {
					if (excludedTests == null)
						excludedTests = TreeMultimap.create();
					excludedTests.put(rule.testNumber, rule.testName);
				} else {
					if (programExcludedTests == null)
						programExcludedTests = new TreeMap<>();
					Multimap<Long, String> programExcludes = programExcludedTests.computeIfAbsent(key,
							r -> TreeMultimap.create());
					programExcludes.put(rule.testNumber, rule.testName);
					allKeyRules.put(key, rule);
				}
				if (rule.actualConsecutivePartNum != null)
					this.consecutivePartNum = rule.actualConsecutivePartNum;

			} catch (JsonSyntaxException jse) {
				System.err.format("Could not parse rule %s\n", parts[1]);
			}
		} else if (parts[0].equals("FailureFlags")) {
			// Null fields leave the current thresholds untouched.
			FailureFlags ff = gson.fromJson(parts[1], FailureFlags.class);
			if (ff.partPct != null) {
				this.setPartExcessiveFlaggedPct(ff.partPct);
			}
			if (ff.btbRejectLevel != null) {
				this.btbRejectLevel = ff.btbRejectLevel;
			}
			if (ff.consecutivePartNum != null)
				this.consecutivePartNum = ff.consecutivePartNum;
		} else if (parts[0].equals("Database")) {
			// Sets the SQL Server connect string that getConnection then uses in processFile.
			DatabaseConnectionManager.getInstance().setSqlServerConnectString(parts[1]);
		}
		return null;
	}

	/**
	 * Gson target for FailureFlags lines; keys missing from the JSON stay null.
	 */
	static private class FailureFlags implements ConfigRule {
		Double partPct;
		Double btbRejectLevel;
		Integer consecutivePartNum;
	}

}
