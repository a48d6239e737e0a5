/*
 * Watches a directory for STDF files, parses each new one with StdfReader, and writes one CSV into
 * the output directory with a row per tested part. The class registers itself as the reader's
 * record user. PIR records open a part in a head/site table, and PRR records close it and queue it
 * in the per-file LotInfo. MIR and SDR records fill the lot-level fields. Queued parts are flushed
 * to the CSV once more than five have built up, and again when the reader calls finish. The lot
 * prefix is built at the first flush of each file, so lot fields that arrive later never reach the
 * rows.
 */
package spry.ext.phoenix;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.DataStoreFactory;
import spry.model.part.AbstractPartInsertion;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfReader;
import spry.ui.util.StdfFileFilter;

public class PhoenixFileOutputter implements RecordUser {
    private static final BigInteger trialApiKey = new BigInteger(	
    		"xxxx"	
    		);
	StdfReader reader = null;
	File stdfDir;
	File outputDir;
	LotInfo lotInfo;
	BufferedWriter output;
	private long start;
	
	/**
	 * Creates the output directory with mkdir, which makes only one missing level. If the STDF
	 * directory exists, the constructor goes straight into watchDir, whose loop ends only when a
	 * Throwable escapes it, so construction normally does not return.
	 */
	public PhoenixFileOutputter(String dir, String outputDirName) throws IOException {
		stdfDir = new File(dir);
		outputDir = new File(outputDirName);
		if ( ! outputDir.exists() ) {
			outputDir.mkdir();
		}
		if ( stdfDir.exists() ) {
			watchDir();
		} else {
			System.out.println("Directory " + dir + " does not exist");
		}
	}
	
	public void run() {
		watchDir();
	}
	
	/**
	 * Polls forever, handing each file the filter accepts to readFile once per process. It sleeps
	 * two seconds only after a pass that found nothing new, so a burst of new files is read back
	 * to back.
	 */
	private void watchDir() {
		try {
		StdfFileFilter filter = new StdfFileFilter();
		boolean foundFile;
		Set<File> readFiles = new TreeSet<File>();
		while ( true ) {
			foundFile = false;
			lotInfo = null;
			File[] children = stdfDir.listFiles(filter);
			if ( children != null ) {
				for ( int i = 0; i < children.length; i++ ) {
					if ( ! readFiles.contains(children[i]) ) {
						try {
							readFile(children[i]);
						} catch ( Exception e ) {
							e.printStackTrace();
						}
						// The file is recorded even when readFile threw, so a failed file is never
						// retried.
						readFiles.add(children[i]);
						foundFile = true;
					}
				}
			}
			if ( ! foundFile ) {
				try {
					Thread.sleep(2000);
				} catch ( InterruptedException ie ) {
				}
			}
		}
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Resets every piece of per-file state before reading: reader, lot info, prefix, part table
	 * and the start time. Rows report part end times relative to that start time.
	 */
	private void readFile(File f) throws Exception {
		start = System.currentTimeMillis();
		reader = new StdfReader();
		lotInfo = new LotInfo();
		prefixStr = null;
		// Indexed directly by head and site, each 0 to 255.
		currentParts = new PhoenixPart[256][256];
		// A fresh StdfReader is made per file, so this object must be registered again each time.
		reader.addRecordUser(this);
		StdfReader.setApiKey(trialApiKey);
		DataFile df = new DataFile(f);
		InputStream stream = new BufferedInputStream(DataStoreFactory.openStream(f));
		File outputFile = new File(outputDir, f.getName()+".csv");
		output = new BufferedWriter(new FileWriter(outputFile));
		reader.readFile(stream, df);
		stream.close();
		output.close();
		System.out.println("Wrote "+outputFile.getAbsolutePath());
	}
	
	PhoenixPart[][] currentParts;

	@Override
	public void processRecord(DataRecord record, long offset) {
		// Parts are timed with the wall clock when each record is processed, not with times
		// carried in the record. A second PIR on the same head and site replaces the unfinished
		// part.
		if ( record instanceof PIR ) {
			long ts = System.currentTimeMillis();
			PIR pir = (PIR)record;
			PhoenixPart newPart = new PhoenixPart();
			currentParts[pir.getHead_num()][pir.getSite_num()] = newPart;
			newPart.head = pir.getHead_num();
			newPart.site = pir.getSite_num();
			newPart.partStart = ts;
		} else if ( record instanceof PRR ) {
			long ts = System.currentTimeMillis();
			PRR prr = (PRR)record;
			PhoenixPart part = currentParts[prr.getHead_num()][prr.getSite_num()];
			// A PRR with no earlier PIR for its head and site is ignored.
			if ( part != null ) {
				part.partEnd = ts;
				part.bin = prr.getHard_bin();
				part.xLoc = prr.getX_coord();
				part.yLoc = prr.getY_coord();
				// Once any part has a real X coordinate, every later flush for this file uses the
				// probe layout.
				if ( ! lotInfo.useX && part.xLoc > AbstractPartInsertion.NO_COORDINATE ) {
					lotInfo.useX = true;
					System.out.println("Set useX true for " + part.xLoc);
				}
				lotInfo.parts.add(part);
				try {
					considerWriting();
				} catch ( Throwable t ) {
					t.printStackTrace();
				}
			}
			
		} else if ( record instanceof MIR ) {
			MIR mir = (MIR)record;
			lotInfo.program = mir.getJob_nam();
			lotInfo.lotid = mir.getLot_id();
			lotInfo.flowid = mir.getFlow_id();
			lotInfo.tester = mir.getNode_nam();
			lotInfo.temp = mir.getTst_temp();
			lotInfo.testCode = mir.getTest_cod();
			lotInfo.testMode = mir.getMode_cod();
			lotInfo.subLot = mir.getSblot_id();
		} else if ( record instanceof SDR ) {
			SDR sdr = (SDR)record;
			lotInfo.handler = sdr.getHand_id();
		}
	}
	
	/**
	 * The first flush waits for six queued parts; after that, every PRR flushes at once. For
	 * example, parts 1 to 5 queue, the sixth writes six rows, and the seventh writes one row.
	 */
	private void considerWriting() throws IOException {
		if ( lotInfo.startedWriting || lotInfo.parts.size() > 5 ) {
			if ( prefixStr == null ) {
				makePrefixStr();
			}
			if ( lotInfo.useX ) {
				writeProbe();
			} else {
				writeTest();
			}
			lotInfo.startedWriting = true;
			lotInfo.parts.clear();
		}
	}
	
	// A file that ends before its rows were written has them written here.
	@Override
	public void finish() {
		// Raising the flag lets considerWriting pass its threshold even with fewer than six queued
		// parts.
		lotInfo.startedWriting = true;
		try {
			considerWriting();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
	String prefixStr = null;
	
	/**
	 * Each row holds the ip field, the nine prefix fields, the start timestamp, the part duration
	 * in ms, ms since file start, the fixed "8,NONE,NONE", and X and Y. Then come eight site
	 * slots, where the part's site gets its bin and every other slot gets 0. For site 2 the slots
	 * read ",0,x,y,0,x,y,<bin>,x,y" followed by five ",0,x,y".
	 */
	private void writeProbe() throws IOException {
		for ( int i = 0; i < lotInfo.parts.size(); i++) {
			PhoenixPart part = lotInfo.parts.get(i);
			StringBuilder sb = new StringBuilder();
			sb.append(ip).append(",").append(prefixStr).append(dateFormat.format(part.partStart)).append(",");
			sb.append(part.partEnd - part.partStart).append(",").append(part.partEnd - start);
			sb.append(",8,NONE,NONE"); // # of DUT, Location, Retest DUT
			sb.append(",").append(part.xLoc).append(",").append(part.yLoc);
			for ( int preSite = 0; preSite < part.site; preSite++ ) {
				sb.append(",0,x,y"); // Not Tested
			}
			sb.append(",").append(part.bin).append(",x,y"); // Bin, X, Y
			for ( int postSite = part.site + 1; postSite < 8; postSite++ ) {
				sb.append(",0,x,y"); // Not Tested
			}
			output.write(sb.toString());
			output.newLine();
		}
	}
	
	/**
	 * Same row as writeProbe without the X/Y columns, and each site slot is a single value. For
	 * site 0 the slots are ",<bin>" plus seven ",0".
	 */
	private void writeTest() throws IOException {
		for ( int i = 0; i < lotInfo.parts.size(); i++ ) {
			PhoenixPart part = lotInfo.parts.get(i);
			StringBuilder sb = new StringBuilder();
			sb.append(ip).append(",").append(prefixStr).append(dateFormat.format(part.partStart)).append(",");
			sb.append(part.partEnd - part.partStart).append(",").append(part.partEnd - start);
			sb.append(",8,NONE,NONE"); // # of DUT, Location, Retest DUT
			for ( int preSite = 0; preSite < part.site; preSite++ ) {
				sb.append(",0"); // Not Tested
			}
			sb.append(",").append(part.bin); // Bin
			for ( int postSite = part.site + 1; postSite < 8; postSite++ ) {
				sb.append(",0"); // Not Tested
			}
			output.write(sb.toString());
			output.newLine();
		}
	}
	
	/**
	 * A null value still emits its comma, so the prefix always has nine fields and the columns
	 * stay aligned.
	 */
	private void addValue(String value, StringBuilder sb) {
		if ( value != null ) {
			sb.append(value);
		}
		sb.append(",");
	}
	
	private void makePrefixStr() {
		StringBuilder sb = new StringBuilder();
		addValue(lotInfo.program, sb);
		addValue(lotInfo.lotid, sb);
		addValue(lotInfo.flowid, sb);
		addValue(lotInfo.tester, sb);
		addValue(lotInfo.temp, sb);
		addValue(lotInfo.handler, sb);
		addValue(lotInfo.testCode, sb);
		addValue(lotInfo.testMode, sb);
		addValue(lotInfo.subLot, sb);
		
		prefixStr = sb.toString();
	}
	
	public static void main(String[] args) {
		if ( args.length < 2 ) {
			System.out.println("Usage PhoenixFileOutputter <stdf directory> <output directory");
			System.exit(1);
		}
		try {
		PhoenixFileOutputter pfo = new PhoenixFileOutputter(args[0], args[1]);
		pfo.run();
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}
	
	/**
	 * The milliseconds follow a colon rather than a dot.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
	
	private static String ip = "192.168.0.1";
	
	/**
	 * Times are milliseconds from System.currentTimeMillis; bin is the PRR hard bin.
	 */
	class PhoenixPart {
		long partStart;
		long partEnd;
		short head;
		short site;
		int bin;
		int xLoc;
		int yLoc;
	}
	
	/**
	 * parts holds only completed parts not yet written and is cleared after each flush;
	 * startedWriting disables the six-part threshold.
	 */
	private class LotInfo {
		String program;
		String lotid;
		String flowid;
		String tester;
		String temp;
		String handler;
		String testCode;
		String testMode;
		String subLot;
		List<PhoenixPart> parts = new ArrayList<PhoenixPart>();
		boolean useX = false;
		boolean startedWriting = false;
	}
}
