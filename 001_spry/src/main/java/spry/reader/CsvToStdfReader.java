package spry.reader;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.input.ReplaceFilter;
import spry.model.DataStore;
import spry.model.part.AbstractPartInsertion;
import spry.reader.stdf.FAR;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.FileUtils;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

/**
 * Reads a table of parts and hands it on as the records of an STDF file: FAR, MIR, SDR and WIR
 * when the file names their fields, then for each part a PIR, a PTR per result and the PRR, and
 * at the end the WRR and the MRR. A line "MIR.lot_id,LOT1" sets a field of the record named; the
 * table's first row names its columns (Part, Head, Site, HardBin, SoftBin, X, Y, and one column
 * per test, "number:name" or a name), rows starting with Units, LowLimit or HighLimit give the
 * tests' units and limits, and each other row is a part. The format is in README.md.
 */
public class CsvToStdfReader implements DataFileReader {
	private static final Pattern FIELD = Pattern.compile("(MIR|SDR|WIR|WRR|MRR)\\.(\\w+)", Pattern.CASE_INSENSITIVE);

	/** A test column: number, name, units and limits (null for none). */
	protected static class TestColumn {
		public long number;
		public String name, units;
		public Float lowLimit, highLimit;
	}

	private final String separator;
	private final List<RecordUser> users = new ArrayList<>();
	private boolean stop = false;

	/** What the file holds: record fields (RECORD.field to value), tests and parts. */
	protected final Map<String, String> fields = new LinkedHashMap<>();
	protected final List<TestColumn> tests = new ArrayList<>();
	/** Each part's cells by lower-case column name (part, head, site, hardbin, softbin, x, y). */
	protected final List<Map<String, String>> parts = new ArrayList<>();
	/** Each part's results in the order of the tests, null where it has none. */
	protected final List<Float[]> results = new ArrayList<>();

	public CsvToStdfReader() {
		this(",");
	}

	protected CsvToStdfReader(String separator) {
		this.separator = separator;
	}

	public static Pair<DataFile, DataStore> generateFromCsv(File in, File out) throws IOException {
		return convert(new CsvToStdfReader(), in, outputFile(in, out));
	}

	/** The STDF file to write: as given, or the input's base name + ".stdf" in the folder given (null: the working folder). */
	protected static File outputFile(File in, File out) {
		String name = FileUtils.getBaseName(in) + ".stdf";
		return out == null ? new File(name) : out.isDirectory() ? new File(out, name) : out;
	}

	/** Reads the file through the reader into a store and, when out is given, writes the store there as STDF. */
	protected static Pair<DataFile, DataStore> convert(DataFileReader reader, File in, File out) throws IOException {
		DataFile df = new DataFile(out == null ? in : out);
		StdfDataStore ds = StdfDataStoreGenerator.generateFromFile(df, reader);
		try (InputStream is = new FileInputStream(in)) {
			reader.readFile(is, df);
		} catch (InvalidKeyException | TooManyErrorsException | NumberFormatException e) {
			throw new IOException(e);
		}
		if (out != null)
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
				ds.save(os);
			}
		return new Pair<>(df, ds);
	}

	@Override
	public void addRecordUser(RecordUser user) {
		users.add(user);
	}

	@Override
	public void abortReading() {
		stop = true;
	}

	/** Fills fields, tests, parts and results from the text. */
	protected void parse(BufferedReader in) throws IOException {
		List<Integer> testIndexes = null;
		String[] columns = null;
		for (String line; (line = in.readLine()) != null;) {
			String[] cells = line.split(Pattern.quote(separator), -1);
			for (int i = 0; i < cells.length; i++)
				cells[i] = cells[i].trim();
			String first = cells[0];
			if (line.trim().isEmpty())
				continue;
			if (FIELD.matcher(first).matches()) {
				fields.put(first, cells.length > 1 ? cells[1] : "");
			} else if (columns == null) {
				columns = cells;
				testIndexes = new ArrayList<>();
				for (int i = 0; i < cells.length; i++) {
					if (cells[i].isEmpty() || cells[i].toLowerCase().matches("part|head|site|hardbin|softbin|x|y"))
						continue;
					testIndexes.add(i);
					TestColumn t = new TestColumn();
					int colon = cells[i].indexOf(':');
					t.number = colon > 0 ? Long.parseLong(cells[i].substring(0, colon).trim()) : tests.size() + 1;
					t.name = cells[i].substring(colon + 1).trim();
					tests.add(t);
				}
			} else if (first.matches("(?i)units|lowlimit|highlimit")) {
				for (int i = 0; i < tests.size(); i++) {
					String v = cell(cells, testIndexes.get(i));
					TestColumn t = tests.get(i);
					if (first.equalsIgnoreCase("units"))
						t.units = v;
					else if (first.equalsIgnoreCase("lowlimit"))
						t.lowLimit = number(v);
					else
						t.highLimit = number(v);
				}
			} else {
				Map<String, String> part = new LinkedHashMap<>();
				for (int i = 0; i < columns.length; i++)
					if (!testIndexes.contains(i) && !cell(cells, i).isEmpty())
						part.put(columns[i].toLowerCase(), cell(cells, i));
				Float[] values = new Float[tests.size()];
				for (int i = 0; i < values.length; i++)
					values[i] = number(cell(cells, testIndexes.get(i)));
				parts.add(part);
				results.add(values);
			}
		}
	}

	private static String cell(String[] cells, int i) {
		return i < cells.length ? cells[i] : "";
	}

	protected static Float number(String s) {
		return s == null || s.trim().isEmpty() ? null : Float.valueOf(s.trim());
	}

	@Override
	public void readFile(InputStream is, DataFile file) throws IOException, InvalidKeyException, TooManyErrorsException {
		parse(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
		FAR far = new FAR();
		far.setCpu_type((short) 2);
		far.setStdf_ver((short) 4);
		emit(far);
		MIR mir = set(new MIR());
		emit(mir);
		TreeSet<Short> sites = new TreeSet<>();
		for (Map<String, String> p : parts)
			sites.add((short) value(p, "site", 1));
		if (named("SDR")) {
			SDR sdr = new SDR();
			sdr.setHead_num((short) 1);
			sdr.setSite_grp((short) 1);
			sdr.setSite_cnt((short) sites.size());
			short[] numbers = new short[sites.size()];
			int n = 0;
			for (short s : sites)
				numbers[n++] = s;
			sdr.setSite_num(numbers);
			emit(set(sdr));
		}
		WIR wir = null;
		if (named("WIR")) {
			wir = new WIR();
			wir.setHead_num((short) 1);
			wir.setSite_grp((short) 255);
			wir.setStart_t(mir.getStart_t());
			emit(set(wir));
		}
		long good = 0;
		for (int i = 0; i < parts.size() && !stop; i++)
			good += emitPart(i) ? 0 : 1;
		MRR mrr = set(new MRR());
		if (wir != null) {
			WRR wrr = new WRR();
			wrr.setHead_num((short) 1);
			wrr.setSite_grp((short) 255);
			wrr.setFinish_t(mrr.getFinish_t());
			wrr.setPart_cnt(parts.size());
			wrr.setGood_cnt(good);
			wrr.setWafer_id(wir.getWafer_id());
			emit(set(wrr));
		}
		emit(mrr);
		for (RecordUser u : users)
			u.finish();
	}

	/** Hands on the records of one part; true when it failed. */
	private boolean emitPart(int index) {
		Map<String, String> p = parts.get(index);
		short head = (short) value(p, "head", 1), site = (short) value(p, "site", 1);
		PIR pir = new PIR();
		pir.setHead_num(head);
		pir.setSite_num(site);
		emit(pir);
		boolean failed = false;
		int count = 0;
		for (int i = 0; i < tests.size(); i++) {
			Float v = results.get(index)[i];
			if (v == null)
				continue;
			TestColumn t = tests.get(i);
			boolean fail = (t.lowLimit != null && v < t.lowLimit) || (t.highLimit != null && v > t.highLimit);
			PTR ptr = new PTR();
			ptr.setTest_num(t.number);
			ptr.setHead_num(head);
			ptr.setSite_num(site);
			ptr.setTest_flg((short) (fail ? 0x80 : 0));
			ptr.setResult(v);
			ptr.setTest_txt(t.name);
			ptr.setUnits(t.units);
			ptr.setLo_limit(t.lowLimit == null ? 0 : t.lowLimit);
			ptr.setHi_limit(t.highLimit == null ? 0 : t.highLimit);
			// scale valid, no spec limits; no low/high limit where none is given
			ptr.setOpt_flag((short) (0x0E | (t.lowLimit == null ? 0x40 : 0) | (t.highLimit == null ? 0x80 : 0)));
			emit(ptr);
			failed |= fail;
			count++;
		}
		PRR prr = new PRR();
		prr.setHead_num(head);
		prr.setSite_num(site);
		prr.setPart_flg((short) (failed ? 0x08 : 0));
		prr.setNum_test(count);
		prr.setHard_bin(value(p, "hardbin", failed ? 0 : 1));
		prr.setSoft_bin(value(p, "softbin", prr.getHard_bin()));
		prr.setX_coord((short) value(p, "x", AbstractPartInsertion.NO_COORDINATE));
		prr.setY_coord((short) value(p, "y", AbstractPartInsertion.NO_COORDINATE));
		prr.setPart_id(p.containsKey("part") ? p.get("part") : Integer.toString(index + 1));
		emit(prr);
		return failed;
	}

	private static int value(Map<String, String> part, String column, int missing) {
		String v = part.get(column);
		return v == null ? missing : Integer.parseInt(v);
	}

	private boolean named(String record) {
		return fields.keySet().stream().anyMatch(k -> k.regionMatches(true, 0, record + ".", 0, 4));
	}

	/** Sets the fields the file names for this record's type. */
	private <R extends DataRecord> R set(R record) {
		fields.forEach((name, value) -> {
			Matcher m = FIELD.matcher(name);
			if (m.matches())
				new ReplaceFilter(m.group(1), m.group(2), value).processRecord(record, -1);
		});
		return record;
	}

	private void emit(DataRecord record) {
		for (RecordUser u : users)
			if (!u.isFinished())
				u.processRecord(record, -1);
	}
}
