/*
 * Converts a loaded STDF data store into a comma-separated text file of tagged lines. The
 * constructor fixes some shared options and registers header writers, each pairing a $$LABEL$$
 * with a getter on the data store. convert runs those writers in registration order, then writes
 * bin summary records, test info records, column-aligned header rows, two spec-limit lines and one
 * line per part. writeTest must run before the header rows, because it fills the test-name map and
 * stringTests, which decide the test columns and their types in every later row. Write failures
 * are parked in ioError so output continues, and main parses arguments and drives one conversion.
 */
package spry.ext.psemi;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import spry.model.DataStoreFactory;
import spry.model.PartTestMatrix;
import spry.model.Test;
import spry.model.equipment.TestSiteGroup;
import spry.model.part.PartInsertion;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.model.util.license.LicenseChecker;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.WCR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.stdf.FTRResult;
import spry.stdf.converter.DataFileConverter;
import spry.ui.util.VersionFile;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.StringUtils;
import spry.util.TooManyErrorsException;

/**
 * <p>
 * Stdf converter for custom customer format.
 * </p>
 */
public class DcConverter {
	/**
	 * One entry per header line, built by makeHeaderEntry from a label and a getter. convert calls
	 * them in list order, so the order of addHeader calls is the order of lines in the output.
	 */
	private List<BiConsumer<BufferedWriter, StdfDataStore>> headers;
	/**
	 * Write failures are stored here instead of thrown, and writing goes on. Only the last one is
	 * kept, and convert throws it at its end.
	 */
	private IOException ioError = null;
	/**
	 * Used for the $$DATE$$, $$TIME$$ and end date/time headers and for main's timing messages;
	 * combinedDateTimeFormat serves makeDate. All three format in the JVM default time zone.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
	private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private DateFormat combinedDateTimeFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	/**
	 * Prints at most 15 fraction digits and at least one integer digit, so 0.5 gives "0.5".
	 * longDecimalFormat allows 20 fraction digits and is chosen by -longdecimal.
	 */
	private static final DecimalFormat defaultDecimalFormat = new DecimalFormat("#############0.###############");
	private static final DecimalFormat longDecimalFormat = new DecimalFormat("#############0.####################");
	/**
	 * Formatter for every float written by formatFloat; main swaps in longDecimalFormat when
	 * -longdecimal is given, before convert runs.
	 */
	private DecimalFormat decFormat = defaultDecimalFormat;
	/**
	 * Case-insensitive regexes read from the templates file by readStringTestTemplates. A test
	 * whose use name fully matches any of them is labelled STRING and recorded in stringTests,
	 * which writeResultTypeHeader reads later.
	 */
	private List<Pattern> stringPatterns = Lists.newArrayList();
	private Set<Test> stringTests = Sets.newHashSet();
	/**
	 * Set by main from the argument after the two file names; when it is null or does not exist no
	 * patterns are loaded and every test is labelled REAL.
	 */
	private File testTemplatesFile = null;
	//Placeholder license key, replaced by setKey()
	private BigInteger key = new BigInteger("0");
	
	/**
	 * Number of fixed columns before the real test columns in each aligned row, one per phony test
	 * written by writePhonyTests.
	 */
	private static final int PHONY_TERM_COUNT = 5;
	
	/**
	 * Options are set on the instance returned by NewOptionsManager.getInstance() before any data
	 * file is loaded in convert, then every header writer is registered once.
	 */
	public DcConverter() {
		headers = Lists.newArrayList();
		
		//Pre-set some parameters
		NewOptionsManager.getInstance().setOption("Results by Test", false);
		NewOptionsManager.getInstance().setOption("Sort Tests By Test Order", true);
		NewOptionsManager.getInstance().setOption("Describe Pin With Physical Name", true);
		NewOptionsManager.getInstance().setOption("Describe Pin With Channel Name", false);
		NewOptionsManager.getInstance().setOption("Describe Pin With Logical Name", false);
		NewOptionsManager.getInstance().setOption("Include Out Of Sequence Test Results", false);
		
		makeHeaderEntries();
	}
	
	/**
	 * Type labels written in the last field of a real test's TEST_INFO_RECORD and in the
	 * $$RESULT_TYPE$$ row.
	 */
	private static final String REAL = "REAL";
	private static final String STRING = "STRING";
	
	/**
	 * Returns true once the whole pass has run; any IOException caught here or stored by a helper
	 * is thrown only after the writer is closed. Template patterns are read first because
	 * writeTest consults them while writing the test records.
	 */
	public boolean convert(File input, File output) throws TooManyErrorsException, IOException {
		readStringTestTemplates();
		StdfDataStore ds = (StdfDataStore)DataStoreFactory.getInstance().loadDataFile(input);
		// try-with-resources closes, and so flushes, the writer before any stored error is thrown,
		// so lines written so far reach the file.
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(output));) {
			headers.forEach(he -> he.accept(bw, ds));
			writeSoftBinSummaries(bw, ds);
			writeHardBinSummaries(bw, ds);
			
			//Find microsite test
      Optional<Test> foundMicroSite = ds.getTestHolder().getTestList().getTests().stream()
          .filter(t -> t.getName().startsWith("MICROSITE")).findFirst();
      // Only the first test whose name starts with MICROSITE is used. All MICROSITE tests are kept
      // out of testsByOrder, so none gets a data column; the first one appears only in the
      // COND=MICROSITE field of each part line.
      Test microSiteTest = foundMicroSite.isPresent() ? foundMicroSite.get() : null;
      
      //Do not include microsite test, write phony test records, do include test order.
      List<Test> testsByOrder = ds.getTestHolder().getTestList().getTests().stream()
          .filter(t -> !t.getName().startsWith("MICROSITE"))
          .sorted((t1, t2) -> Long.compare(t1.getTestOrder(), t2.getTestOrder())).collect(Collectors.toList());
      // Maps each full test name to its split (use name, part after the slash) pair. writeTest
      // fills it, and a test's presence here is the filter every header, spec and part row applies
      // to the matrix row tests, which keeps their columns aligned.
      Map<String, Pair<String, String>> testNameUseName = Maps.newHashMap();
      
      // Phony tests go first, then the microsite test with a null map so it is not added to
      // testNameUseName, then the ordered tests, which are added.
      writePhonyTests(bw);
      if (foundMicroSite.isPresent()) {
        writeTest(bw, microSiteTest, null);
      }
      
      //Write tests
      testsByOrder.forEach(t -> writeTest(bw, t, testNameUseName));
			// isWafer picks the column layout: wafer rows carry serial, X, Y, bin, die position
			// and microsite (six columns after the label), other rows serial, bin, site and
			// microsite (four).
			boolean isWafer = ds.isWaferData();
			// The matrix's row tests define the column order; every writer below walks
			// getRowTests() in the same order with the same map filter.
			PartTestMatrix ptMatrix = new PartTestMatrix(ds, true, false, true, null, null);
			writeTestNumberHeader(bw, isWafer, ptMatrix, testNameUseName);
			writeMeasurePinHeader(bw, isWafer, testNameUseName, ptMatrix);
			writePinNameHeader(bw, isWafer, ptMatrix, testNameUseName);
			writeUnitHeader(bw, isWafer, ptMatrix, testNameUseName);
			writeResultTypeHeader(bw, isWafer, testNameUseName, ptMatrix);
      writeParametricHeader(bw, testNameUseName, isWafer, ptMatrix);
			// The skip count must match the leading columns of the $$FORMAT$$ row: 6 for wafer
			// data, 4 otherwise.
			writeSpecLines(bw, testsByOrder, isWafer ? 6 : 4, microSiteTest, ptMatrix, testNameUseName);
			// Serial is the Y then the X location, each zero-padded to three digits: Y=5 and X=12
			// give "005012".
			final Function<PartInsertion, String> makeSerial = 
					pi -> String.format("%03d%03d", pi.getYLocation(), pi.getXLocation());
			System.out.format("Write %d parts\n", ds.getPartResultHolder().getPartResultCount());
			// A failed write only sets ioError, so the loop still visits every part.
			ds.getPartResultHolder().getParts().forEach(
					pi -> writeParametricLine(bw, testsByOrder, pi, makeSerial, isWafer, microSiteTest, ptMatrix, testNameUseName));
		}
		catch (IOException io) {
			// Covers failures not already stored by a helper, such as opening or closing the
			// output file; it replaces any earlier stored error.
			ioError = io;
		}
		System.out.println("Finishing convert call");
		// Reached even after a caught failure, so the caller sees the exception only after the
		// whole pass has finished.
		if (ioError != null) throw ioError;
		return true;
	}
	
	/**
	 * Registers the header writers in output order: named summary headers first, each with its own
	 * fallback, then raw record fields grouped as MIR, MRR, WIR, WCR, WRR and SDR. $$DEVICE$$
	 * falls back from part type to family id before NA_DEVICE. $$MASKSET_ID$$ uses the mask id of
	 * the first WRR when one exists, and NA_MASKSET_ID if that id is blank, and uses the design
	 * revision only when there is no WRR. Getters run at write time against the store loaded in
	 * convert.
	 */
	private void makeHeaderEntries() {
		// nullReplace treats only null or empty as missing, so a whitespace-only MIR field is
		// written as is here, whereas the record headers registered below trim before testing.
		addHeader("$$LOT$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getLot_id()), "NA_LOT"));
		addHeader("$$OPERATION$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getOper_frq()), "NA_OPERATION"));
		addHeader("$$RETEST$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getRtst_cod()), "NA_RETEST"));
		//TODO Check
		addHeader("$$DEVICE$$", 
				ds -> nullReplace(getMirValue(ds, mir -> mir.getPart_typ()),
						nullReplace(getMirValue(ds, mir -> mir.getFamly_id()), "NA_DEVICE")));
		addHeader("$$DEVICE_REV$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getDsgn_rev()), "NA_DEVICE_REV"));
		//TODO - should be related to mask set used in the fab that produced it
		addHeader("$$MASKSET_ID$$", 
				ds -> nullReplace(
						ds.getRecordByType((byte) 19, 0) != null 
					      ? ((WRR)ds.getRecordByType((byte) 19, 0)).getMask_id()
					      : getMirValue(ds, mir -> mir.getDsgn_rev()), "NA_MASKSET_ID"));
		// FOUNDRY and COMMENT both read the MIR user text, so they carry the same value unless it
		// is missing.
		addHeader("$$FOUNDRY$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getUser_txt()), "NA_FOUNDRY"));
		//TODO - what about wafer size? Process id... "300A"?
		addHeader("$$PROCESS$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getProc_id()), "NA_PROCESS"));
		addHeader("$$PROGRAM$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getJob_nam()), "NA_PROGRAM"));
		addHeader("$$PROGRAM_REV$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getJob_rev()), "NA_PROGRAM_REV"));
		//TODO Does this make sense?
		addHeader("$$OPERATOR$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getOper_nam()), "NA_OPERATOR"));
		addHeader("$$TESTER$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getTstr_typ()), "NA_TESTER"));
		//TODO Confirm
		addHeader("$$TEST_SYSTEM$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getSerl_num()), "NA_TEST_SYSTEM"));
		//TODO Confirm
		addHeader("$$STATION$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getFacil_id()), "NA_STATION"));
		// Same source as $$SDR_CONTACTOR$$, registered later by addSiteHeaders, and with the same
		// NA_SDR_CONTACTOR fallback, but under a different label.
		addHeader("$$CONTACTOR$$", ds -> getSiteValue(ds, sdr -> sdr.getCont_id(), "CONTACTOR"));
		// An absent lot insertion or probe card yields an empty string, which nullReplace turns
		// into NA_PROBE_CARD.
		addHeader("$$PROBE_CARD$$", 
				ds -> nullReplace(
						ds.getLotInsertion() != null 
						 && ds.getLotInsertion().getProbeCard() != null
						  ? ds.getLotInsertion().getProbeCard().toString() : "", "NA_PROBE_CARD"));
		// A missing MIR makes getMirValue return null before the formatter runs, giving NA_DATE.
		addHeader("$$DATE$$", 
				ds -> nullReplace(getMirValue(ds, mir -> dateFormat.format(mir.getStartDate())), "NA_DATE" ));
		addHeader("$$TIME$$", 
				ds -> nullReplace(getMirValue(ds, mir -> timeFormat.format(mir.getStartDate())), "NA_TIME" ));
		// These two have no NA_ fallback: with no finish time the value is empty and the line
		// holds only the label and a space.
		addHeader("$$END_DATE$$", 
				ds -> ds.getLotInsertion() != null 
				 && ds.getLotInsertion().getFinishTime() != null
				?  dateFormat.format(ds.getLotInsertion().getFinishTime()) : "" );
		addHeader("$$END_TIME$$", 
				ds -> ds.getLotInsertion() != null 
				 && ds.getLotInsertion().getFinishTime() != null
				? timeFormat.format(ds.getLotInsertion().getFinishTime()) : "" );
		// These read the lot insertion's WCR, while the WCR_ headers read the first record stored
		// under type 20.
		addHeader("$$FLAT$$", 
				ds -> nullReplace(
						ds.getLotInsertion() != null 
						 && ds.getLotInsertion().getWcr() != null 
						 ? ds.getLotInsertion().getWcr().getWf_flat() : null, "NA_FLAT"));
		addHeader("$$POSITIVE_X_DIRECTION$$", 
				ds -> nullReplace(
						ds.getLotInsertion() != null 
						 && ds.getLotInsertion().getWcr() != null 
						 ? ds.getLotInsertion().getWcr().getPos_x() : null, "NA_POSITIVE_X_DIRECTION"));
		addHeader("$$POSITIVE_Y_DIRECTION$$", 
				ds -> nullReplace(
						ds.getLotInsertion() != null 
						 && ds.getLotInsertion().getWcr() != null 
						 ? ds.getLotInsertion().getWcr().getPos_y() : null, "NA_POSITIVE_Y_DIRECTION"));
		addHeader("$$DELIMITER$$", ds -> "COMMA");
		addHeader("$$COMMENT$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getUser_txt()), "NA_COMMENT"));
		addMirHeaders();
		addMrrHeaders();
		addWirHeaders();
		addWcrHeaders();
		addWrrHeaders();
		addSiteHeaders();
	}
	
	/**
	 * Each SDR header reads the SDR of the first site group; the label gets an SDR_ prefix and a
	 * blank value becomes NA_SDR_<name>.
	 */
	private void addSiteHeaders() {
    addHeaderFromSiteValue(sdr -> sdr.getCont_id(), "CONTACTOR");
    addHeaderFromSiteValue(sdr -> sdr.getHand_typ(), "HANDLER_TYPE");
    addHeaderFromSiteValue(sdr -> sdr.getHand_id(), "HANDLER_ID");
    addHeaderFromSiteValue(sdr -> sdr.getCard_typ(), "PROBE_CARD_TYPE");
    addHeaderFromSiteValue(sdr -> sdr.getCard_id(), "PROBE_CARD_ID");
    addHeaderFromSiteValue(sdr -> sdr.getLoad_typ(), "LOAD_BOARD_TYPE");
    addHeaderFromSiteValue(sdr -> sdr.getLoad_id(), "LOAD_BOARD_ID");
    addHeaderFromSiteValue(sdr -> sdr.getDib_typ(), "DIB_TYPE");
    addHeaderFromSiteValue(sdr -> sdr.getDib_id(), "DIB_ID");
    addHeaderFromSiteValue(sdr -> sdr.getCabl_typ(), "CABLE_TYPE");
    addHeaderFromSiteValue(sdr -> sdr.getCabl_id(), "CABLE_ID");
    addHeaderFromSiteValue(sdr -> sdr.getCont_typ(), "CONTACTOR_TYPE");
    addHeaderFromSiteValue(sdr -> sdr.getLasr_typ(), "LASR_TYPE");
    addHeaderFromSiteValue(sdr -> sdr.getLasr_id(), "LASR_ID");
    addHeaderFromSiteValue(sdr -> sdr.getExtr_typ(), "EXTRA_TYPE");
    addHeaderFromSiteValue(sdr -> sdr.getExtr_id(), "EXTRA_ID");
	}
	
	private void addHeaderFromSiteValue(Function<SDR, String> valueSource, String name) {
		addHeader("$$SDR_" + name + "$$", ds -> getSiteValue(ds, valueSource, name));
	}
	
	/**
	 * Takes whichever group the map's iterator yields first. A missing lot insertion, a null map
	 * or an empty map returns null, which getSiteValue turns into an NA_ value.
	 */
	private TestSiteGroup getTestSiteGroup(StdfDataStore ds) {
		Map<Integer, TestSiteGroup> siteGroups = ds.getLotInsertion() == null ? null : ds.getLotInsertion().getSiteGroups(); 
		if (siteGroups == null || siteGroups.isEmpty()) {
			return null;
		}
		else {
			return siteGroups.values().iterator().next();
		}
	}
	
	/**
	 * A value is used only if it is non-blank after trimming, but it is returned untrimmed.
	 */
	private String getSiteValue(StdfDataStore ds, Function<SDR, String> valueSource, String name) {
		TestSiteGroup group = getTestSiteGroup(ds);
		if (group != null) {
			String value = valueSource.apply(group.getSdr());
			if (value != null && !value.trim().isEmpty()) {
				return value.toString(); 
			}
		}
		return "NA_SDR_" + name;
	}
	
	/**
	 * Treats value as seconds since the epoch: 60 becomes a Date 60,000 ms after it.
	 */
	private String makeDate(long value) {
		return combinedDateTimeFormat.format(new Date(1000 * value));
	}
	
	/**
	 * Numeric WCR fields always render as text, for example 0.0, so they fall back to NA only when
	 * no WCR record exists; only the string fields can be blank.
	 */
	private void addWcrHeaders() {
		addHeaderFromWcr(wcr -> Float.toString(wcr.getWafr_siz()), "WAFR_SIZ");
		addHeaderFromWcr(wcr -> Float.toString(wcr.getDie_ht()), "DIE_HT");
		addHeaderFromWcr(wcr -> Float.toString(wcr.getDie_wid()), "DIE_WID");
		addHeaderFromWcr(wcr -> Short.toString(wcr.getWf_units()), "WF_UNITS");
		addHeaderFromWcr(wcr -> wcr.getWf_flat(), "WF_FLAT");
		addHeaderFromWcr(wcr -> Short.toString(wcr.getCenter_x()), "CENTER_X");
		addHeaderFromWcr(wcr -> Short.toString(wcr.getCenter_y()), "CENTER_Y");
		addHeaderFromWcr(wcr -> wcr.getPos_x(), "POS_X");
		addHeaderFromWcr(wcr -> wcr.getPos_y(), "POS_Y");
	}
	
	private void addHeaderFromWcr(Function<WCR, String> valueSource, String name) {
		addHeader("$$WCR_" + name + "$$", ds -> getWcrValue(ds, valueSource, name));
	}
	
	/**
	 * Takes the first record stored under type 20 as the WCR; a missing record or a blank result
	 * yields NA_WCR_<name>.
	 */
	private String getWcrValue(StdfDataStore ds, Function<WCR, String> valueSource, String name) {
		String value = null;
		WCR wcr = (WCR)ds.getRecordByType((byte) 20, 0);
		if (wcr != null) {
				value = valueSource.apply(wcr);
		}
		if (value == null || value.trim().isEmpty()) {
			return "NA_WCR_" + name;
		}
		return value; 
	}
	
	/**
	 * Count and number fields always render when a WRR exists, and FINISH_T goes through makeDate.
	 */
	private void addWrrHeaders() {
		addHeaderFromWrr(wrr -> Short.toString(wrr.getHead_num()), "HEAD_NUM");
		addHeaderFromWrr(wrr -> Short.toString(wrr.getSite_grp()), "SITE_GRP");
		addHeaderFromWrr(wrr -> makeDate(wrr.getFinish_t()), "FINISH_T");
		addHeaderFromWrr(wrr -> Long.toString(wrr.getPart_cnt()), "PART_CNT");
		addHeaderFromWrr(wrr -> Long.toString(wrr.getRtst_cnt()), "RTST_CNT");
		addHeaderFromWrr(wrr -> Long.toString(wrr.getAbrt_cnt()), "ABRT_CNT");
		addHeaderFromWrr(wrr -> Long.toString(wrr.getGood_cnt()), "GOOD_CNT");
		addHeaderFromWrr(wrr -> Long.toString(wrr.getFunc_cnt()), "FUNC_CNT");
		addHeaderFromWrr(wrr -> wrr.getWafer_id(), "WAER_ID");
		addHeaderFromWrr(wrr -> wrr.getFabwf_id(), "FABWF_ID");
		addHeaderFromWrr(wrr -> wrr.getFrame_id(), "FRAME_ID");
		//TODO - should be related to mask set used in the fab that produced it. Not sure this makes sense here.
		addHeaderFromWrr(wrr -> wrr.getMask_id(), "MASK_ID");
		addHeaderFromWrr(wrr -> wrr.getUsr_desc(), "USR_DESC");
		addHeaderFromWrr(wrr -> wrr.getExc_desc(), "EXC_DESC");
	}
	
	private void addHeaderFromWrr(Function<WRR, String> valueSource, String name) {
		addHeader("$$WRR_" + name + "$$", ds -> getWrrValue(ds, valueSource, name));
	}
	
	private String getWrrValue(StdfDataStore ds, Function<WRR, String> valueSource, String name) {
		String value = null;
		// The first record of type 19 is the same WRR that $$MASKSET_ID$$ reads.
		WRR wrr = (WRR)ds.getRecordByType((byte) 19, 0);
		if (wrr != null) {
				value = valueSource.apply(wrr);
		}
		if (value == null || value.trim().isEmpty()) {
			return "NA_WRR_" + name;
		}
		return value; 
	}
	
	private void addMrrHeaders() {
		addHeaderFromMrr(mrr -> makeDate(mrr.getFinish_t()), "FINISH_T");
		addHeaderFromMrr(mrr -> mrr.getDisp_cod(), "DISP_COD");
		addHeaderFromMrr(mrr -> mrr.getUsr_desc(), "USR_DESC");
		addHeaderFromMrr(mrr -> mrr.getExc_desc(), "EXC_DESC");
	}
	
	private void addHeaderFromMrr(Function<MRR, String> valueSource, String name) {
		addHeader("$$MRR_" + name + "$$", ds -> getMrrValue(ds, valueSource, name));
	}
	
	/**
	 * Unlike the WIR, WCR and WRR getters, the MRR comes from the lot insertion rather than from a
	 * lookup by record type.
	 */
	private String getMrrValue(StdfDataStore ds, Function<MRR, String> valueSource, String name) {
		MRR mrr = ds.getLotInsertion() == null ? null : ds.getLotInsertion().getMrr();
		String value = null;
		if (mrr != null) {
				value = valueSource.apply(mrr);
		}
		if (value == null || value.trim().isEmpty()) {
			return "NA_MRR_" + name;
		}
		return value; 
	}
	
	/**
	 * SETUP_T and START_T are seconds that makeDate turns into combined date-time text.
	 */
	private void addMirHeaders() {
		addHeaderFromMir(mir -> makeDate(mir.getSetup_t()), "SETUP_T");
		addHeaderFromMir(mir -> makeDate(mir.getStart_t()), "START_T");
		addHeaderFromMir(mir -> Short.toString(mir.getStat_num()), "STAT_NUM");
		addHeaderFromMir(mir -> mir.getMode_cod(), "MODE_COD");
		addHeaderFromMir(mir -> mir.getRtst_cod(), "RTST_COD");
		addHeaderFromMir(mir -> mir.getProt_cod(), "PROT_COD");
		addHeaderFromMir(mir -> Integer.toString(mir.getBurn_tim()), "BURN_TIM");
		addHeaderFromMir(mir -> mir.getCmod_cod(), "CMOD_COD");
		addHeaderFromMir(mir -> mir.getLot_id(), "LOT_ID");
		addHeaderFromMir(mir -> mir.getPart_typ(), "PART_TYP");
		addHeaderFromMir(mir -> mir.getNode_nam(), "NODE_NAM");
		addHeaderFromMir(mir -> mir.getTstr_typ(), "TSTR_TYP");
		addHeaderFromMir(mir -> mir.getJob_nam(), "JOB_NAM");
		addHeaderFromMir(mir -> mir.getJob_rev(), "JOB_REV");
		addHeaderFromMir(mir -> mir.getSblot_id(), "SBLOT_ID");
		addHeaderFromMir(mir -> mir.getOper_nam(), "OPER_NAM");
		addHeaderFromMir(mir -> mir.getExec_typ(), "EXEC_TYP");
		addHeaderFromMir(mir -> mir.getExec_ver(), "EXEC_VER");
		addHeaderFromMir(mir -> mir.getTest_cod(), "TEST_COD");
		addHeaderFromMir(mir -> mir.getTst_temp(), "TST_TEMP");
		addHeaderFromMir(mir -> mir.getUser_txt(), "USER_TXT");
		addHeaderFromMir(mir -> mir.getAux_file(), "AUX_FILE");
		addHeaderFromMir(mir -> mir.getPkg_typ(), "PKG_TYP");
		addHeaderFromMir(mir -> mir.getFamly_id(), "FAMLY_ID");
		addHeaderFromMir(mir -> mir.getDate_cod(), "DATE_COD");
		addHeaderFromMir(mir -> mir.getFacil_id(), "FACIL_ID");
		addHeaderFromMir(mir -> mir.getFloor_id(), "FLOOR_ID");
		addHeaderFromMir(mir -> mir.getProc_id(), "PROC_ID");
		addHeaderFromMir(mir -> mir.getOper_frq(), "OPER_FRQ");
		addHeaderFromMir(mir -> mir.getSpec_nam(), "SPEC_NAM");
		addHeaderFromMir(mir -> mir.getSpec_ver(), "SPEC_VER");
		addHeaderFromMir(mir -> mir.getFlow_id(), "FLOW_ID");
		addHeaderFromMir(mir -> mir.getSetup_id(), "SETUP_ID");
		addHeaderFromMir(mir -> mir.getDsgn_rev(), "DSGN_REV");
		addHeaderFromMir(mir -> mir.getEng_id(), "ENG_ID");
		addHeaderFromMir(mir -> mir.getRom_cod(), "ROM_COD");
		addHeaderFromMir(mir -> mir.getSerl_num(), "SERL_NUM");
		addHeaderFromMir(mir -> mir.getSupr_nam(), "SUPR_NAM");
	}
	
	/**
	 * The blank check lives here because getMirValue returns the raw value or null; anything blank
	 * after trimming becomes NA_MIR_<name>.
	 */
	private void addHeaderFromMir(Function<MIR, String> valueSource, String name) {
		addHeader("$$MIR_" + name + "$$", ds -> {
			String value = getMirValue(ds, valueSource);
			if (value == null || value.trim().isEmpty()) {
				return "NA_MIR_" + name;
			}
			return value; 
		});
	}
	
	/**
	 * Returns null when there is no lot insertion or no MIR, and the getter is not called then, so
	 * each caller supplies its own fallback.
	 */
	private String getMirValue(StdfDataStore ds, Function<MIR, String> valueSource) {
		String value = null;
		StdfLotInsertion stLi = ds.getLotInsertion();
		if (ds.getLotInsertion() != null && stLi.getMir() != null) {
				value = valueSource.apply(stLi.getMir());
		}
		return value;
	}
	
	private void addWirHeaders() {
		addHeaderFromWir(wir -> Short.toString(wir.getHead_num()), "HEAD_NUM");
		addHeaderFromWir(wir -> Short.toString(wir.getSite_grp()), "SITE_GRP");
		addHeaderFromWir(wir -> makeDate(wir.getStart_t()), "START_T");
		addHeaderFromWir(wir -> wir.getWafer_id(), "WAFER_ID");
	}
	
	private void addHeaderFromWir(Function<WIR, String> valueSource, String name) {
		addHeader("$$WIR_" + name + "$$", ds -> getWirValue(ds, valueSource, name));
	}
	
	/**
	 * Takes the first record stored under type 18 as the WIR; a missing record or a blank result
	 * yields NA_WIR_<name>.
	 */
	private String getWirValue(StdfDataStore ds, Function<WIR, String> valueSource, String name) {
		ds.getLotInsertion();
		String value = null;
		WIR wir = (WIR)ds.getRecordByType((byte) 18, 0);
		if (wir != null) {
				value = valueSource.apply(wir);
		}
		if (value == null || value.trim().isEmpty()) {
			return "NA_WIR_" + name;
		}
		return value; 
	}
	
	/**
	 * writeTestNumberHeader lists these numbers 1 to 5 in the order 1, 5, 3, 4, 2 to match the
	 * DATA columns of the $$FORMAT$$ row.
	 */
	private void writePhonyTests(BufferedWriter bw) {
		writePhonyTest(bw, "1", "PART_ID", "real");
		writePhonyTest(bw, "2", "DEVICE_TEST_TIME", "real");
		writePhonyTest(bw, "3", "TESTS_FAILED", "string");
		writePhonyTest(bw, "4", "TESTS_PERFORMED", "real");
		writePhonyTest(bw, "5", "HARDWARE_BIN", "real");
  }
	
	/**
	 * Writes, for example, $$TEST_INFO_RECORD$$,3,TESTS_FAILED,NA,NA,string, with a lowercase type
	 * unlike the REAL and STRING labels of real tests.
	 */
	private void writePhonyTest(BufferedWriter bw, String number, String name, String type) {
		try {
			bw.write(String.format("$$TEST_INFO_RECORD$$,%s,%s,NA,NA,%s", number, name, type));
			bw.newLine();
		}
		catch (IOException io) {
			ioError = io;
		}
	}
	
	/**
	 * Records the split name in testNameUseName when a map is given, and labels the test STRING if
	 * its use name fully matches any template pattern. Matching keeps going over all patterns, but
	 * stringTests is a set, so repeat matches change nothing.
	 */
	private void writeTest(BufferedWriter bw, Test test, Map<String, Pair<String, String>> testNameUseName) {
		//TEST_INFO_RECORD, Test number, Test name, Test Unit, Test pin if present, REAL/STRING
		try {
			Pair<String, String> useNameType = getTestUseNameAndType(test);
			String testLabel = REAL;
			if (testNameUseName != null) {
        testNameUseName.put(test.getName(), useNameType);
			}
			
			for (Pattern p : stringPatterns) {
				if (p.matcher(useNameType.first).matches()) {
					testLabel = STRING;
					stringTests.add(test);
				}
			}
			// A test 12 named VDD_LEAK/PIN3 with unit A and no matching pattern gives
			// $$TEST_INFO_RECORD$$,12,VDD_LEAK,A,PIN3,REAL.
			bw.write(String.format("$$TEST_INFO_RECORD$$,%d,%s,%s,%s,%s", 
					test.getNumber(), useNameType.first, getTestUnit(test), useNameType.second, testLabel));
			bw.newLine();
		}
		catch (IOException io) {
			ioError = io;
		}
	}

	//Splits a "name/type" test name into its name and type parts
  private Pair<String, String> getTestUseNameAndType(Test test) {
    String useName = test.getName();
		String useType = "NA";
		// Only exactly two pieces split: A/B gives (A, B) and /B gives an empty name with B. A, A/
		// and A/B/C keep the whole name with NA.
		String[] sp = useName.split("/");
		if (sp.length == 2) {
			useName = sp[0];
			useType = sp[1];
		}
		return new Pair<String, String>(useName, useType);
  }
	
	/**
	 * A null unit is written as NA.
	 */
	private String getTestUnit(Test test) {
		return (test.getUnit() == null ? "NA" : test.getUnit());
	}
	
	/**
	 * Appends one unit per mapped row test after the fixed NA columns that printFormatRow
	 * supplies.
	 */
	private void writeUnitHeader(BufferedWriter outputWriter, boolean isWafer, PartTestMatrix ptMatrix,
	    Map<String, Pair<String, String>> testNameUseName) {
	  printFormatRow(outputWriter, "$$UNITS$$", isWafer, terms -> {
	    for (Test t : ptMatrix.getRowTests()) {
	      if (testNameUseName.get(t.getName()) != null) {
	        terms.add(getTestUnit(t));
	      }
	    }
	  });
	}
	
	/**
	 * STRING only for tests that writeTest matched against a template, so this depends on
	 * writeTest having run first.
	 */
	private void writeResultTypeHeader(BufferedWriter outputWriter, boolean isWafer, 
	    Map<String, Pair<String, String>> testNameUseName, 
	    PartTestMatrix ptMatrix) {
	  printFormatRow(outputWriter, "$$RESULT_TYPE$$", isWafer, terms -> {
	    for (Test t : ptMatrix.getRowTests()) {
	      if (testNameUseName.get(t.getName()) != null) {
	        terms.add(stringTests.contains(t) ? STRING : REAL);
	      }
	    }
	  });
	}

	/**
	 * Writes the part after the slash of each mapped test name, or NA when the name did not split.
	 */
	private void writeMeasurePinHeader(BufferedWriter outputWriter, boolean isWafer, 
	    Map<String, Pair<String, String>> testNameUseName, 
	    PartTestMatrix ptMatrix) {
	  printFormatRow(outputWriter, "$$MEASURE_PIN$$", isWafer, terms -> {
	    for (Test t : ptMatrix.getRowTests()) {
	      if (testNameUseName.get(t.getName()) != null) {
  	      terms.add(testNameUseName.get(t.getName()).second);
	      }
	    }
	  });
	}
	
	/**
	 * A row pin index of -1 yields NA; otherwise the row's pin number is looked up in the test's
	 * pin map and the result is formatted.
	 */
	private void writePinNameHeader(BufferedWriter outputWriter, boolean isWafer, 
	    PartTestMatrix ptMatrix, Map<String, Pair<String, String>> testNameUseName) {
	  printFormatRow(outputWriter, "$$MPR_PIN_NAME$$", isWafer, terms -> {
	    Test[] rowTests = ptMatrix.getRowTests();
	    Integer[] rowPins = ptMatrix.getRowPins();
	    int[] rowPinIndexes = ptMatrix.getRowPinIndexes();
	    for (int i = 0; i < rowTests.length; i++) {
	      if (testNameUseName.get(rowTests[i].getName()) != null) {
  	      if (rowPinIndexes[i] == -1) {
  	        terms.add("NA");
  	      }
  	      else {
  	        //Tests with a pin number return a full pin name rather than job file index
  	        terms.add(StringUtils.formatPinName(rowTests[i].getPinMap().get(rowPins[i])));
  	      }
	      }
	    }
	  });
	}
	
	/**
	 * Builds the label, 6 or 4 empty fields and five NA fields for the phony tests, then whatever
	 * the consumer appends. For non-wafer data with two mapped tests this gives 1 + 4 + 5 + 2 = 12
	 * fields.
	 */
	private void printFormatRow(BufferedWriter outputWriter, String formatName, boolean isWafer, 
	    Consumer<List<String>> r) {
	  List<String> terms = Lists.newArrayList();
	  terms.add(formatName);
	  int emptyTerms = isWafer ? 6 : 4;
	  for (int i = 0; i < emptyTerms; i++) {
	    terms.add("");
	  }
	  for (int i = 0; i < PHONY_TERM_COUNT; i++) {
	    terms.add("NA");
	  }
	  r.accept(terms);
	  printTerms(outputWriter, terms);
	}
	
	/**
	 * Same layout as printFormatRow, but the five phony columns hold their test numbers instead of
	 * NA.
	 */
	private void writeTestNumberHeader(BufferedWriter outputWriter, boolean isWafer, 
	    PartTestMatrix ptMatrix, Map<String, Pair<String, String>> testNameUseName) {
    List<String> terms = Lists.newArrayList();
    terms.add("$$TEST_NUMBER$$");
    int emptyTerms = isWafer ? 6 : 4;
    for (int i = 0; i < emptyTerms; i++) {
      terms.add("");
    }
    // This order matches DATA=part_id, hardware_bin, tests_failed, tests_performed and
    // device_test_time in writeParametricHeader.
    String[] PHONY_TESTS = {"1", "5", "3", "4", "2"};
    for (String phonyTest : PHONY_TESTS) {
      terms.add(phonyTest);
    }
    Test[] rowTests = ptMatrix.getRowTests();
    for (int i = 0; i < rowTests.length; i++) {
      Test t = rowTests[i];
      if (testNameUseName.get(t.getName()) != null) {
        terms.add(Long.toString(t.getNumber()));
      }
    }
    printTerms(outputWriter, terms);
	}

	/**
	 * The first field carries the label, with WAFER appended for wafer data. writeParametricLine
	 * fills the named columns per part in the same order.
	 */
	private void writeParametricHeader(BufferedWriter bw, Map<String, Pair<String, String>> testNameUseName, 
	    boolean useWaferHeader, PartTestMatrix ptMatrix) {
		//Terms: None, Serial (Site), X, Y, bin, site, microsite, plus result names for printable results
	  //TODO Fix for sublot
		List<String> terms = Lists.newArrayList();
		terms.add(useWaferHeader ? "$$FORMAT$$ WAFER" : "$$FORMAT$$");
		terms.add("SERIAL");
		if (useWaferHeader) {
			terms.add("X_COORD");
			terms.add("Y_COORD");
			terms.add("BIN_NUMBER");
			terms.add("COND=DIE_POSITION");
		}
		else {
			terms.add("BIN_NUMBER");
			terms.add("COND=SITE");
		}
		terms.add("COND=MICROSITE");
		terms.add("DATA=part_id");
		terms.add("DATA=hardware_bin");
		terms.add("DATA=tests_failed");
		terms.add("DATA=tests_performed");
		terms.add("DATA=device_test_time");
		for (Test t : ptMatrix.getRowTests()) {
			if (testNameUseName.get(t.getName()) != null) {
        //TODO - temporary - DATA should have test name only without unit
			  terms.add("DATA=" + testNameUseName.get(t.getName()).first);
			}
		}
		printTerms(bw, terms);
	}

  /**
   * Joins fields with plain commas and no quoting or escaping.
   */
  private void printTerms(BufferedWriter bw, List<String> terms) {
    try {
      bw.write(String.join(",", terms));
      bw.newLine();
    }
    catch (IOException io) {
      ioError = io;
    }
  }

	private String getTruncatedWaferId(String waferId) {
    if (waferId.length() > 2) {
      int dashIndex = waferId.lastIndexOf("-");
      if (dashIndex > -1) {
        return waferId.substring(dashIndex + 1);
    }
  }
		return waferId;
  }
	
	/**
	 * Builds one part row whose leading fields match the $$FORMAT$$ columns: wafer id or sublot
	 * label, serial, coordinates for wafer data, soft bin, site and microsite result. The five
	 * phony values follow, then one result per mapped row test.
	 */
	private void writeParametricLine(BufferedWriter bw, List<Test> tests, PartInsertion pi, 
			Function<PartInsertion, String> makeSerial, boolean useWaferHeader, Test microSiteTest,
			PartTestMatrix ptMatrix, 
			Map<String, Pair<String, String>> testNameUseName) {
		List<String> values = Lists.newArrayList();
		if (useWaferHeader) {
			values.add(pi.getWafer() == null || pi.getWafer().getId() == null ? "" : pi.getWafer().getId()); 
		}
		else {
			values.add(pi.getInsertion().getSubLotLabel());
		}
		values.add(makeSerial.apply(pi));
		// The soft bin goes through fixBinNumber like the soft bin summaries, so a number above
		// 32767 is written as 22222; a missing soft bin gives an empty field.
		String softBinStr = pi.getSoftwareBin() == null ? "" : Integer.toString(fixBinNumber(pi.getSoftwareBin().getNumber()));
		if (useWaferHeader) {
			values.add(Short.toString(pi.getXLocation()));
			values.add(Short.toString(pi.getYLocation()));
			values.add(softBinStr);
			values.add(Short.toString(pi.getSite_num()));
		}
		else {
			values.add(softBinStr);
			values.add(Short.toString(pi.getSite_num()));
		}
		// Without a microsite test the field is 999; with one, an empty or "0" result becomes
		// 99999.
		String msResult = "999";
		ResultsForTest<PartInsertion, Test> results = pi.getPartResultList().getResults(pi);
		if (microSiteTest != null) {
			msResult = formatTestResult(results.getResult(microSiteTest));
			if (msResult.isEmpty() || msResult.equals("0")) {
				msResult = "99999";
			}
		}
		values.add(msResult);
		values.add(pi.getId() == null ? "" : pi.getId());
		values.add(pi.getHardwareBin() == null ? "" : pi.getHardwareBin().getNumber().toString());
		values.add(StringUtils.getFailedTestsString(pi, false));
		// Tests performed is the count of results held for this part.
		values.add(Integer.toString(results.getResults().size()));
		values.add(Long.toString(pi.getTestTime()));
		
		// Each value comes from matrix row i at this part's index, under the same map filter as
		// the header rows, so it lines up with its header column.
		Test[] rowTests = ptMatrix.getRowTests();
		for (int i = 0; i < rowTests.length; i++) {
	    if (testNameUseName.get(rowTests[i].getName()) != null) {
				values.add(formatTestResult(ptMatrix.getResult(pi.getIndex(), i)));
	    }
		}
		printTerms(bw, values);
	}
	
	/**
	 * @param f float value
	 * @return string representing the float
	 */
	private String formatFloat(float f) {
		// The float widens to double first, so 0.1f prints as 0.100000001490116 with the default
		// pattern rather than 0.1.
		return decFormat.format(f);
	}
	
	/**
	 * Null or invalid results give an empty field. A non-empty result list is reduced to its
	 * latest result and formatted again. Otherwise the first value is formatted, and a result with
	 * no values gives its cycle count if it is an FTR result, else an empty field.
	 */
	private String formatTestResult(TestResult result) {
		if (result == null) {
			return "";
		}
		if (result.isCompleteResultNotValid()) {
			return "";
		}
		if (result instanceof TestResultList && ((TestResultList)result).getResultCount() > 0) {
			return formatTestResult(((TestResultList) result).getLatestResult());
		}
		else {
			if (result.getResultCount() > 0) {
				return formatFloat(result.getResultN(0));
			}
			else {
				if (result instanceof FTRResult) {
					return Long.toString(((FTRResult) result).getCycl_cnt());
				}
				else {
					return "";
				}
			}
		}
	}
	
	/**
	 * Writes $$SPEC_HIGH$$ and then $$SPEC_LOW$$. A missing test limit becomes 1e9 or -1e9, the
	 * four default fields use the same placeholder, and the microsite limit, or 0.0 without one,
	 * ends the header part.
	 */
	private void writeSpecLines(BufferedWriter bw, List<Test> tests, int skipCols, Test microSiteTest,
	    PartTestMatrix ptMatrix, Map<String, Pair<String, String>> testNameUseName) {
		try {
			Function<Test, String> formatHighLimit = test -> test == null || test.getHighLimit() == null 
					? "1e9" : formatFloat(test.getHighLimit().floatValue());
			bw.write(makeOneSpecLine(formatHighLimit, 
					makeLimitHeader("$$SPEC_HIGH$$", skipCols, 
							microSiteTest == null || microSiteTest.getHighLimit() == null 
							  ? 0.0 : microSiteTest.getHighLimit().floatValue(), 4, "1e9"), ptMatrix, testNameUseName));
			bw.newLine();
			bw.write(makeOneSpecLine(test -> test.getLowLimit() == null 
					? "-1e9" : formatFloat(test.getLowLimit().floatValue()), 
					makeLimitHeader("$$SPEC_LOW$$", skipCols, 
							microSiteTest == null || microSiteTest.getLowLimit() == null 
							 ? 0.0 : microSiteTest.getLowLimit().floatValue(), 4, "-1e9"), ptMatrix, testNameUseName));
			bw.newLine();
		}
		catch (IOException io) {
			ioError = io;
		}
	}
	
	/**
	 * Appends a comma and then one limit per mapped row test, in row order, after the header.
	 */
	private String makeOneSpecLine(Function<Test, String> getLimit, String header,
	    PartTestMatrix ptMatrix, Map<String, Pair<String, String>> testNameUseName) {
		StringBuilder sb = new StringBuilder(header);
		sb.append(",");
		sb.append(Arrays.stream(ptMatrix.getRowTests())
		  .filter(t -> testNameUseName.get(t.getName()) != null)
		  .map(getLimit)
			.collect(Collectors.joining(",")));
		return sb.toString();
	}
	
	/**
	 * With skipCols 4, four defaults of 1e9 and a limit of 2.5, this yields
	 * $$SPEC_HIGH$$,,,,,1e9,1e9,1e9,1e9,2.5.
	 */
	private String makeLimitHeader(String label, int skipCols, Double microSiteTestLimit, int emptyDataFields, 
			String defaultLimit) {
		List<String> terms = Lists.newArrayList(); 
		terms.add(label);
		for (int i = 0; i < skipCols; i++) {
			terms.add("");
		}
		for (int i = 0; i < emptyDataFields; i++) {
			terms.add("" + defaultLimit);
		}
		terms.add(microSiteTestLimit == null ? "" : microSiteTestLimit.toString());
		return String.join(",", terms);
	}

	/**
	 * Soft bin records are read by index from type 7. Only those with head or site number 255 are
	 * written, and their bin numbers pass through fixBinNumber; these lines come before the hard
	 * bin lines.
	 */
	private void writeSoftBinSummaries(BufferedWriter bw, StdfDataStore ds) {
		//_BIN_RECORD,bin number,label,pass/fail, lotsize
		byte sbrType = 7;
		for (int i = 0; i < ds.getTypeCount(sbrType); i++) {
			SBR sbr = (SBR) ds.getRecordByType(sbrType, i);
			if (sbr.getHead_num() == 255 || sbr.getSite_num() == 255) {
				makeBinEntry(bw, true, fixBinNumber(sbr.getSbin_num()), sbr.getSbin_nam(), sbr.getSbin_pf(),
						sbr.getSbin_cnt());
			}
		}
	}
	
	/**
	 * Same filter as the soft bins, but hard bin numbers are written without fixBinNumber.
	 */
	private void writeHardBinSummaries(BufferedWriter bw, StdfDataStore ds) {
		//_BIN_RECORD,bin number,label,pass/fail, lotsize
		byte hbrType = 6;
		for (int i = 0; i < ds.getTypeCount(hbrType); i++) {
			HBR hbr = (HBR) ds.getRecordByType(hbrType, i);
			if (hbr.getHead_num() == 255 || hbr.getSite_num() == 255) {
				makeBinEntry(bw, false, hbr.getHbin_num(), hbr.getHbin_nam(), hbr.getHbin_pf(),
						hbr.getHbin_cnt());
			}
		}
	}
	
	private String returnEmpty(StdfDataStore ds) { return "";}

	private void addHeader(String label, Function<StdfDataStore, String> getter) {
		headers.add(makeHeaderEntry(label, getter));
	}
	
	private String nullReplace(String value, String alt) {
		return value == null || value.isEmpty() ? alt : value;
	}
	
	/** Set API key */
	private void setKey() {
		// main calls this before convert, so the reader holds the key before the file is loaded,
		// and showInfo prints the same key.
		BigInteger num = LicenseChecker.findSerialNumber("StdfConverter");
		key = num;
		StdfReader.setApiKey(key);
	}
	
	/**
	 * Prints the key, its expiration date or "null", and the version read from a resource next to
	 * DataFileConverter.
	 */
	private void showInfo() {
		Date expiration = LicenseChecker.getExpiration(key);
		String version = VersionFile.getVersion(
				DataFileConverter.class, "/spry/stdf/converter/STDFConverter.version");
		System.out.format("License key: %s Expiration Date: %s API version: %s\n",
				String.valueOf(key), expiration == null ? "null" : StringUtils.dateOnly.format(expiration),
						version);
	}
	
	/**
	 * Arguments are an optional -timing, an optional --info, an optional -longdecimal, the input
	 * and output files, and an optional templates file. Exit codes are 1 for usage or a missing
	 * input, 2 when an existing output cannot be deleted, 3 for any failure in convert and 0 on
	 * success.
	 */
	public static void main(String[] args) {
		DcConverter converter = new DcConverter();		
		converter.setKey();
		int index = 0;
		boolean timing = true;
		if (args.length > 0 && args[0].equals("-timing")) {
			timing = true;
			index++;
		}
		// With fewer than two arguments the info is printed, then the usage message, and the run
		// exits with 1.
		if (args.length < 2 || args[index].equals("--info")) {
			converter.showInfo();
			index++;
		}
		if (args.length < 2) {
			System.out.println(
					"Usage spry.ext.psemi.DcConverter [-longdecimal] <Input File> <Output File> [test template file]");
			System.exit(1);
		}
		// -longdecimal is recognised only as the very first argument.
		if (args[0].equals("-longdecimal")) {
			index++;
			converter.decFormat = longDecimalFormat;
		}

		File input = new File(args[index++]);
		File output = new File(args[index++]);

		if (!input.exists()) {
			System.out.println(input.getAbsolutePath() + " does not exist");
			System.exit(1);
		}

		// An existing output is removed first; if it cannot be, the run stops with exit code 2.
		if (output.exists()) {
			if (!output.delete()) {
				System.out.println("Could not remove existing output file " + output.getAbsolutePath());
				System.exit(2);
			}
		}
		
		// The argument after the two file names is taken as the templates file; any later
		// arguments are ignored.
		if (index < args.length) {
			converter.testTemplatesFile = new File(args[index++]);
			System.out.println("The test templates file is " + converter.testTemplatesFile.getAbsolutePath());
		}
		try {
			Date start = null;
			Date finish = null;
			if (timing) {
				start = new Date();
				System.out.println("Start " + converter.timeFormat.format(start));
			}
			converter.convert(input, output);
			if (timing) {
				finish = new Date();
				long duration = finish.getTime() - start.getTime();
				double fd = duration * 1.0 / 1000.0;
				System.out.format("Finished at %s, duration was %f seconds\n",
						converter.timeFormat.format(finish), fd);
			}
		}
		catch (Throwable t) {
			// Any failure, including the IOException that convert rethrows, prints a stack trace
			// and exits with 3.
			t.printStackTrace();
			System.exit(3);
		}
		System.out.println("About to exit");
		System.exit(0);
	}
	
	/**
	 * Each entry writes the label, a space and the getter's value on its own line, for example
	 * $$LOT$$ NA_LOT; the getter runs only when the entry is invoked.
	 */
	private BiConsumer<BufferedWriter, StdfDataStore> makeHeaderEntry(String label,
			Function<StdfDataStore, String> getter) {
		return (bw, ds) -> {
			try {
				bw.write(String.format("%s %s", label, getter.apply(ds)));
				bw.newLine();
			}
			catch (IOException io){
				ioError = io;
			}
		};
	}

	/**
	 * A missing name becomes sbin_<n> or hbin_<n>, and a null, empty or single-space pass/fail
	 * field becomes NA. Soft bin 3 with no name, pass/fail " " and count 120 gives
	 * $$SOFTWARE_BIN_RECORD$$,3,sbin_3,NA,120.
	 */
	private void makeBinEntry(BufferedWriter bw, boolean isSoftBin, int binNumber, String binName, String pfField,
			long totalCount) {
		try {
			if (binName == null || binName.isEmpty()) {
				binName = String.format("%sbin_%s", isSoftBin ? "s" : "h", binNumber);
			}

			String pf = (pfField == null || pfField.isEmpty() || pfField.equals(" ")) ? "NA" : pfField;
			String name = (binName == null || binName.isEmpty()) ? "NA" : binName;

			bw.write(String.format("$$%sWARE_BIN_RECORD$$,%d,%s,%s,%d", (isSoftBin ? "SOFT" : "HARD"), binNumber, name,
					pf, totalCount));
			bw.newLine();
		}
		catch (IOException io) {
			ioError = io;
		}
	}
	
	/**
	 * Any number above Short.MAX_VALUE (32767) is replaced by BAD_BIN_REPLACEMENT: 40000 gives
	 * 22222, while 32767 passes through.
	 */
	private int fixBinNumber(int rawBinNumber) {
		if (rawBinNumber > Short.MAX_VALUE) {
			return BAD_BIN_REPLACEMENT;
		}
		return rawBinNumber;
	}
	
	private static final int BAD_BIN_REPLACEMENT = 22222;
	
	private void readStringTestTemplates() {
		if (testTemplatesFile == null || !testTemplatesFile.exists()) {
			return;
		}
		
		try (Stream<String> lines = Files.lines(testTemplatesFile.toPath())) {
			lines.forEach(line -> {
				String stripped = line;
				if (line.startsWith("/") && line.endsWith("/")) {
					stripped = line.substring(1, line.length() - 1);
				}
				stringPatterns.add(Pattern.compile(stripped, Pattern.CASE_INSENSITIVE));
			});
		}
		catch (IOException i) {
			ioError = i;
		}
	}
}
