/*
 * Reads a text dump in which each line is a lowercase record name, a backtick, and comma-separated
 * KEY=VALUE pairs. Each line becomes the matching STDF record object and goes to the registered
 * RecordUser. The constructor maps nine names to generator methods. readFile sends a leading FAR,
 * then each parsed record, then finish. getConverter wraps this by passing a fresh reader to
 * StdfDataStoreGenerator, reading the input through that reader, and saving the store as an .stdf
 * file. Numeric fields that are missing or bad become -1, or NaN for floats.
 */
package spry.ext.phoenix;

import com.google.common.collect.Maps;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.DataStore;
import spry.reader.stdf.FAR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.stdf.converter.ConverterSource;
import spry.util.FileUtils;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class TextFileReader implements DataFileReader, ConverterSource  {

	private RecordUser recordUser = null;
	private boolean stop = false;
	private Map<String, Function<String, DataRecord>> recordGenerators = Maps.newTreeMap();
	
	/**
	 * The output name is FileUtils.getBaseName(inp) plus ".stdf". A null target puts it in the
	 * working directory, a directory target puts it inside that directory, and any other target is
	 * used as given. If reading or saving throws, the trace is printed and the converter returns
	 * null instead of the pair.
	 */
	@Override
	public BiFunction<File, File, Pair<DataFile, DataStore>> getConverter() {
		return (inp, stdf) -> {
					String defaultName = FileUtils.getBaseName(inp) + ".stdf";
					if ( stdf == null ) {
						stdf = new File(defaultName);
					} else if ( stdf.isDirectory() ){
						File outputDir = stdf;
						stdf = new File(outputDir, defaultName);
					}
					DataFile df = new DataFile(stdf);
					TextFileReader importer = new TextFileReader();
					StdfDataStore dataStore = StdfDataStoreGenerator.generateFromFile(df, importer);
					try ( InputStream is = new FileInputStream(inp)) {
						importer.readFile(is, df);
						try ( BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(stdf)); ) {
							dataStore.save(os);
						}
					} catch ( Exception e ) {
						e.printStackTrace();
						return null;
					}
					return new Pair<DataFile, DataStore>(df, dataStore);
				};
    }
	
	
	/**
	 * Lookups in this TreeMap are case-sensitive, so only these lowercase names select a
	 * generator.
	 */
	public TextFileReader() {
		recordGenerators.put("pir", this::pirGenerator);
		recordGenerators.put("prr", this::prrGenerator);
		recordGenerators.put("sdr", this::sdrGenerator);
		recordGenerators.put("ptr", this::ptrGenerator);
		recordGenerators.put("mir", this::mirGenerator);
		recordGenerators.put("pcr", this::pcrGenerator);
		recordGenerators.put("mrr", this::mrrGenerator);
		recordGenerators.put("sbr", this::sbrGenerator);
		recordGenerators.put("hbr", this::hbrGenerator);
	}
	
	/**
	 * Only one user is kept: a later non-null call replaces the earlier one, and null is ignored.
	 * A user must be set before readFile, which calls it directly.
	 */
	@Override
	public void addRecordUser(RecordUser user) {
		if ( user != null ) {
			this.recordUser = user;
		}
	}

	@Override
	public void readFile(InputStream is, DataFile file) throws IOException,
			InvalidKeyException, TooManyErrorsException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		// An STDF file begins with a FAR, for which the dump has no line.
		recordUser.processRecord(new FAR(), -1);
		// Reading stops at end of stream, at the first empty line, or once abortReading sets stop.
		// Nothing resets stop, so an aborted reader stays stopped. finish is called in all three
		// cases.
		while ( ! stop ) {
			String nextLine = br.readLine();
			if ( nextLine == null || nextLine.isEmpty()) {
				break;
			}
			// Only the text between the first and second backtick is used. A known name with no
			// backtick gives a one-element array, and the index below throws out of readFile.
			String [] lineParts = nextLine.split("\\`", -1);
			Function<String, DataRecord> generator = recordGenerators.get(lineParts[0]);
			// Unknown record names are reported on stderr and skipped, and reading goes on.
			if ( generator == null ) {
				System.err.println("Could not find generator for "+lineParts[0]);
			} else {
				// Text lines have no byte offset, so -1 is passed.
				recordUser.processRecord(generator.apply(lineParts[1]), -1);
			}
		}
		recordUser.finish();
	}

	@Override
	public void abortReading() {
		this.stop = true;
	}
	
	/**
	 * Keys absent from the line leave the string fields null. The two times go through toLong, so
	 * absent times become -1.
	 */
	private MIR mirGenerator(String text) {
		Map<String, String> keyValues = splitIntoValues(text);
		MIR mir = new MIR();
		mir.setLot_id(keyValues.get("LOT_ID"));
		mir.setSblot_id(keyValues.get("SBLOT_ID"));
		mir.setPart_typ(keyValues.get("PART_TYP"));
		mir.setJob_nam(keyValues.get("JOB_NAM"));
		mir.setJob_rev(keyValues.get("JOB_REV"));
		mir.setFlow_id(keyValues.get("FLOW_ID"));
		mir.setMode_cod(keyValues.get("MODE_COD"));
		mir.setTest_cod(keyValues.get("TEST_COD"));
		mir.setTst_temp(keyValues.get("TST_TEMP"));
		mir.setSetup_t(toLong(keyValues.get("SETUP_T")));
		mir.setStart_t(toLong(keyValues.get("START_T")));
		mir.setNode_nam(keyValues.get("NODE_NAM"));
		mir.setTstr_typ(keyValues.get("TSTR_TYP"));
		mir.setOper_nam(keyValues.get("OPER_NAM"));
		mir.setExec_typ(keyValues.get("EXEC_TYP"));
		mir.setExec_ver(keyValues.get("EXEC_VER"));
		mir.setFloor_id(keyValues.get("FLOOR_ID"));
		mir.setSetup_id(keyValues.get("SETUP_ID"));
		mir.setPkg_typ(keyValues.get("PKG_TYP"));
		mir.setSpec_nam(keyValues.get("SPEC_NAM"));
		mir.setSpec_ver(keyValues.get("SPEC_VER"));
		mir.setUser_txt(keyValues.get("USER_TXT"));
		mir.setDsgn_rev(keyValues.get("DSGN_REV"));
		mir.setEng_id(keyValues.get("ENG_ID"));
		return mir;
	}
	
	private SDR sdrGenerator(String text) {
		Map<String, String> keyValues = splitIntoValues(text);
		SDR sdr = new SDR();
		sdr.setHead_num(toShort(keyValues.get("HEAD_NUM")));
		sdr.setSite_grp(toShort(keyValues.get("SITE_GRP")));
		sdr.setSite_cnt(toShort(keyValues.get("SITE_CNT")));
		sdr.setHand_typ(keyValues.get("HAND_TYP"));
		sdr.setHand_id(keyValues.get("HAND_ID"));
		sdr.setCard_typ(keyValues.get("CARD_TYP"));
		sdr.setCard_id(keyValues.get("CARD_ID"));
		sdr.setLoad_typ(keyValues.get("LOAD_TYP"));
		sdr.setLoad_id(keyValues.get("LOAD_ID"));
		sdr.setDib_typ(keyValues.get("DIB_TYP"));
		sdr.setDib_id(keyValues.get("DIB_ID"));
		sdr.setCabl_typ(keyValues.get("CABL_TYP"));
		sdr.setCabl_id(keyValues.get("CABL_ID"));
		sdr.setCont_typ(keyValues.get("CONT_TYP"));
		sdr.setCont_id(keyValues.get("CONT_ID"));
		sdr.setLasr_typ(keyValues.get("LASR_TYP"));
		sdr.setLasr_id(keyValues.get("LASR_ID"));
		return sdr;
	}
	
	private PRR prrGenerator(String text) {
		Map<String, String> keyValues = splitIntoValues(text);

		PRR prr = new PRR();
		prr.setHead_num(toShort(keyValues.get("HEAD_NUM")));
		prr.setSite_num(toShort(keyValues.get("SITE_NUM")));
		prr.setNum_test(toInt(keyValues.get("NUM_TEST")));
		prr.setHard_bin(toInt(keyValues.get("HARD_BIN")));
		prr.setSoft_bin(toInt(keyValues.get("SOFT_BIN")));
		prr.setX_coord(toShort(keyValues.get("X_COORD")));
		prr.setY_coord(toShort(keyValues.get("Y_COORD")));
		prr.setPart_id(keyValues.get("PART_ID"));
		prr.setTest_t(toLong(keyValues.get("TEST_T")));
		return prr;
	}
	
	private PCR pcrGenerator(String text) {
		Map<String, String> keyValues = splitIntoValues(text);
		PCR pcr = new PCR();
		pcr.setHead_num(toShort(keyValues.get("HEAD_NUM")));
		pcr.setSite_num(toShort(keyValues.get("SITE_NUM")));
		pcr.setPart_cnt(toLong(keyValues.get("PART_CNT")));
		pcr.setRtst_cnt(toLong(keyValues.get("RTST_CNT")));
		pcr.setAbrt_cnt(toLong(keyValues.get("ABRT_CNT")));
		pcr.setGood_cnt(toLong(keyValues.get("GOOD_CNT")));
		pcr.setFunc_cnt(toLong(keyValues.get("FUNC_CNT")));
		return pcr;
	}
	
	private SBR sbrGenerator(String text) {
		Map<String, String> keyValues = splitIntoValues(text);
		SBR sbr = new SBR();
		sbr.setHead_num(toShort(keyValues.get("HEAD_NUM")));
		sbr.setSite_num(toShort(keyValues.get("SITE_NUM")));
		sbr.setSbin_cnt(toLong(keyValues.get("SBIN_CNT")));
		sbr.setSbin_pf(keyValues.get("SBIN_PF"));
		sbr.setSbin_nam(keyValues.get("SBIN_NAM"));
		return sbr;
	}
	
	private HBR hbrGenerator(String text) {
		Map<String, String> keyValues = splitIntoValues(text);
		HBR hbr = new HBR();
		hbr.setHead_num(toShort(keyValues.get("HEAD_NUM")));
		hbr.setSite_num(toShort(keyValues.get("SITE_NUM")));
		hbr.setHbin_cnt(toLong(keyValues.get("HBIN_CNT")));
		hbr.setHbin_pf(keyValues.get("HBIN_PF"));
		hbr.setHbin_nam(keyValues.get("HBIN_NAM"));
		return hbr;
	}
	
	/**
	 * Only head and site are read. PhoenixFileOutputter uses these two values to index its part
	 * table.
	 */
	private PIR pirGenerator(String text) {
		Map<String, String> keyValues = splitIntoValues(text);
		PIR pir = new PIR();
		pir.setHead_num(toShort(keyValues.get("HEAD_NUM")));
		pir.setSite_num(toShort(keyValues.get("SITE_NUM")));
		return pir;
	}
	
	private MRR mrrGenerator(String text) {
		Map<String, String> keyValues = splitIntoValues(text);
		MRR mrr = new MRR();
		mrr.setFinish_t(toLong(keyValues.get("FINISH_T")));
		return mrr;
	}
	
	/**
	 * Flags are parsed as shorts and result and limits as floats, so an absent RESULT becomes NaN.
	 */
	private PTR ptrGenerator(String text) {
		Map<String, String> keyValues = splitIntoValues(text);
		PTR ptr = new PTR();
		ptr.setHead_num(toShort(keyValues.get("HEAD_NUM")));
		ptr.setSite_num(toShort(keyValues.get("SITE_NUM")));
		ptr.setTest_flg(toShort(keyValues.get("TEST_FLG")));
		ptr.setParm_flg(toShort(keyValues.get("PARM_FLG")));;
		ptr.setResult(toFloat(keyValues.get("RESULT")));
		ptr.setTest_txt(keyValues.get("TEST_TXT"));
		ptr.setAlarm_id(keyValues.get("ALARM_ID"));
		ptr.setLo_limit(toFloat(keyValues.get("LO_LIMIT")));
		ptr.setHi_limit(toFloat(keyValues.get("HI_LIMIT")));
		ptr.setUnits(keyValues.get("UNITS"));
		ptr.setTest_num(toLong(keyValues.get("TEST_NUM")));
		return ptr;
	}
	
	/**
	 * Short.parseShort throws NumberFormatException both for a null (absent) key and for values
	 * outside the short range such as "40000", so both give -1. A stored -1 cannot be told apart
	 * from a real -1.
	 */
	private short toShort(String strValue) {
		try {
			return Short.parseShort(strValue);
		} catch ( NumberFormatException nfe ) {
			nfe.printStackTrace();
			return -1;
		}
		
	}
	
	/**
	 * Missing or unparsable text gives NaN instead of stopping the line.
	 */
	private float toFloat(String strValue) {
		// Float.parseFloat throws NullPointerException rather than NumberFormatException for null,
		// which is why both exceptions are caught here, unlike in the other helpers.
		try {
			return Float.parseFloat(strValue);
		} catch ( NumberFormatException | NullPointerException nfe ) {
			nfe.printStackTrace();
			return Float.NaN;
		}

	}
	
	/**
	 * As in toShort, an absent or unparsable value, or one outside the int range, gives -1.
	 */
	private int toInt(String strValue) {
		try {
			return Integer.parseInt(strValue);
		} catch ( NumberFormatException nfe ) {
			nfe.printStackTrace();
			return -1;
		}

	}
	/**
	 * An absent key reaches Long.parseLong as null, which throws NumberFormatException, so it also
	 * gives -1.
	 */
	private long toLong(String strValue) {
		try {
			return Long.parseLong(strValue);
		} catch ( NumberFormatException nfe ) {
			nfe.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Splits on commas, then on '=', and keeps only pieces with exactly two parts; a repeated key
	 * keeps its last value. For example, "HEAD_NUM=1,SITE_NUM=3" gives HEAD_NUM→1 and SITE_NUM→3.
	 * "TEST_TXT=a=b" is dropped, and "KEY=" splits to one element and is dropped too, so an empty
	 * value reads as absent. A value containing a comma is cut at the comma.
	 */
	private Map<String, String> splitIntoValues(String text) {
		Map<String, String> keyValues = Maps.newHashMap();
		String[] parts = text.split("\\,");
		for ( String part : parts ) {
			String[] keyValue = part.split("\\=");
			if ( keyValue.length == 2 ) {
				keyValues.put(keyValue[0], keyValue[1]);
			}
		}
		return keyValues;
	}

}
