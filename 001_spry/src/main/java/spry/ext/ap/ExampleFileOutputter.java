/*
 * Watches a directory of STDF files and turns each one into a CSV file of per-part rows. watchDir
 * polls the directory and passes each new file to readFile. readFile resets the per-file state and
 * hands the stream to a StdfReader, with this object registered to receive the records through
 * processRecord. PIR and PRR records open and close a Part per head and site, and MIR and SDR
 * records fill LotInfo. considerWriting turns finished parts into rows through writeProbe or
 * writeTest, and finish writes whatever is still held.
 */
package spry.ext.ap;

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
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfReader;
import spry.ui.util.StdfFileFilter;

public class ExampleFileOutputter implements RecordUser
{
	private static final BigInteger trialApiKey = new BigInteger("0");
	StdfReader reader = null;
	File stdfDir;
	File outputDir;
	LotInfo lotInfo;
	BufferedWriter output;
	private long start;

	/**
	 * When the STDF directory exists, the constructor itself starts polling, and that loop returns
	 * only if a Throwable escapes it. When the directory is missing, a message is printed and run
	 * polls instead, sleeping through each pass while listFiles returns null. mkdir creates only
	 * the last directory level.
	 */
	public ExampleFileOutputter(String dir, String outputDirName)
		throws IOException
	{
		stdfDir = new File(dir);
		outputDir = new File(outputDirName);
		if (!outputDir.exists())
			outputDir.mkdir();

		if (stdfDir.exists()) 
			watchDir();
		else
			System.out.println("Directory " + dir + " does not exist");

	}

	public void run()
	{
		watchDir();
	}

	private void watchDir()
	{
		try {
			StdfFileFilter filter = new StdfFileFilter();
			Set<File> readFiles = new TreeSet<>();
			// Polls forever. Each pass reads every matching file not yet in readFiles, and sleeps
			// two seconds only when a pass found nothing new. A file that throws while being read
			// is reported and not read again.
			for (;;) {
				boolean foundFile = false;
				// Cleared between passes; readFile installs a new LotInfo for each file before any
				// record arrives.
				this.lotInfo = null;
				// listFiles returns null when the directory is missing or cannot be read, and that
				// pass counts as finding nothing.
				File [] children = stdfDir.listFiles(filter);
				if (children != null) {
					for (int i = 0; i < children.length; ++i) {
						if (!readFiles.contains(children[i])) {
							try {
								readFile(children[i]);
							}
							catch(Exception e) {
								e.printStackTrace();
							}
							readFiles.add(children[i]);
							foundFile = true;
						}
					}
				}
				if (!foundFile)
				{
					try {
						Thread.sleep(2000);
					}
					catch(InterruptedException ie) {
					}
				}

			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Per-file state is reset before the reader is set up. currentParts is indexed by head and
	 * site, each 0 to 255. Output for a.stdf goes to a.stdf.csv in outputDir.
	 */
	private void readFile(File f)
		throws Exception
	{
		this.start = System.currentTimeMillis();
		this.reader = new StdfReader();
		this.lotInfo = new LotInfo();
		this.prefixStr = null;
		this.currentParts = new Part [256][256];
		this.reader.addRecordUser(this);
		StdfReader.setApiKey(trialApiKey);
		DataFile df = new DataFile(f);
		InputStream stream = new BufferedInputStream(DataStoreFactory.openStream(f));
		File outputFile = new File(outputDir, f.getName() + ".csv");
		// The writer has to exist before reader.readFile, because rows are written while records
		// are still being read; output.close flushes what the BufferedWriter still holds.
		this.output = new BufferedWriter(new FileWriter(outputFile));
		reader.readFile(stream, df);
		stream.close();
		output.close();
		System.out.println("Wrote " + outputFile.getAbsolutePath());
	}

	@Override
	public void processRecord(DataRecord record, long offset)
	{
		if (record instanceof PIR) {
			// Part times are wall-clock times taken as the records are processed, not times stored
			// in the file.
			long ts = System.currentTimeMillis();
			PIR pir = (PIR)record;
			Part newPart = new Part();
			// A second PIR on the same head and site replaces the open part, so the earlier part
			// never reaches lotInfo.parts.
			this.currentParts[pir.getHead_num()][pir.getSite_num()] = newPart;
			newPart.head = pir.getHead_num();
			newPart.site = pir.getSite_num();
			newPart.partStart = ts;
		} else if (record instanceof PRR) {
			long ts = System.currentTimeMillis();
			PRR prr = (PRR)record;
			// A PRR with no open part for its head and site is dropped.
			Part part = currentParts[prr.getHead_num()][prr.getSite_num()];
			if (part != null) {
				part.partEnd = ts;
				part.bin = prr.getHard_bin();
				part.xLoc = prr.getX_coord();
				part.yLoc = prr.getY_coord();
				// useX turns on at the first part with a real x coordinate and stays on for the
				// rest of the file, switching the rows to the probe layout.
				if (!lotInfo.useX && part.xLoc > AbstractPartInsertion.NO_COORDINATE) {
					lotInfo.useX = true;
					System.out.println("Set useX true for " + part.xLoc);
				}
				lotInfo.parts.add(part);
				try {
					considerWriting();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} else if (record instanceof MIR) {
			// MIR fields are copied as they arrive, but the prefix is built only at the first
			// write, so values that come after the sixth finished part don't reach the CSV.
			MIR mir = (MIR)record;
			this.lotInfo.program = mir.getJob_nam();
			this.lotInfo.lotid = mir.getLot_id();
			this.lotInfo.flowid = mir.getFlow_id();
			this.lotInfo.tester = mir.getNode_nam();
			this.lotInfo.temp = mir.getTst_temp();
			this.lotInfo.testCode = mir.getTest_cod();
			this.lotInfo.testMode = mir.getMode_cod();
			this.lotInfo.subLot = mir.getSblot_id();
		} else if (record instanceof SDR) {
			SDR sdr = (SDR)record;
			this.lotInfo.handler = sdr.getHand_id();
		} else if (record instanceof PTR) {
			PTR ptr = (PTR)record;
			// Only failed results that aren't marked invalid are kept on the part.
			if (ptr.isFailed() && !ptr.isFailedInvalid()) {
				Part part = currentParts[ptr.getHead_num()][ptr.getSite_num()];
				if (part != null) {
					part.failedTests.add(ptr);
				}
			}
		}
	}

	private void considerWriting()
		throws IOException
	{
		// Rows are held back until six parts have finished, so the lot fields and the
		// probe-or-test choice are settled first. Example: parts one to five wait in the list, the
		// sixth PRR writes all six, and from then on each PRR writes its own row at once.
		if (lotInfo.startedWriting || lotInfo.parts.size() > 5) {
			if (this.prefixStr == null)
				makePrefixStr();
			if (this.lotInfo.useX)
				writeProbe();
			else
				writeTest();
			this.lotInfo.startedWriting = true;
			lotInfo.parts.clear();
		}
	}

	// A file that ends before its rows were written has them written here.
	@Override
	public void finish()
	{
		// Setting startedWriting first lets considerWriting write even when fewer than six parts
		// are held; with none held it only builds the prefix.
		lotInfo.startedWriting = true;
		try {
			considerWriting();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Null until the first write of a file; readFile resets it so each file gets its own lot
	 * fields.
	 */
	String prefixStr = null;

	/**
	 * Each row holds the ip constant, the nine lot fields, the part start time, the part duration,
	 * the time since the file was opened, fixed fields, x and y, then eight site slots of three
	 * values where only the part's own site holds the bin. Example: site 2 gives two ',0,x,y'
	 * slots, then ',<bin>,x,y', then five more ',0,x,y'.
	 */
	private void writeProbe()
		throws IOException
	{
		for (int i = 0; i < lotInfo.parts.size(); ++i) {
			Part part = lotInfo.parts.get(i);
			StringBuilder sb = new StringBuilder();
			sb.append(ip).append(",");
			sb.append(prefixStr).append(dateFormat.format(part.partStart)).append(",");
			sb.append(part.partEnd - part.partStart).append(",").append(part.partEnd - start);
			sb.append(",8,NONE,NONE,").append(part.xLoc).append(",").append(part.yLoc);
			for (int preSite = 0; preSite < part.site; ++preSite)
				sb.append(",0,x,y");
			sb.append(",").append(part.bin).append(",x,y");
			for (int postSite = part.site + 1; postSite < 8; ++postSite)
				sb.append(",0,x,y");
			output.write(sb.toString());
			output.newLine();
		}
	}

	/**
	 * Same layout as writeProbe without x and y, and with one value per site slot: site 0 with bin
	 * 1 ends ',1,0,0,0,0,0,0,0'.
	 */
	private void writeTest()
		throws IOException
	{
		for (int i = 0; i < lotInfo.parts.size(); ++i) {
			Part part = lotInfo.parts.get(i);
			StringBuilder sb = new StringBuilder();
			sb.append(ip).append(",");
			sb.append(prefixStr).append(dateFormat.format(part.partStart)).append(",");
			sb.append(part.partEnd - part.partStart).append(",").append(part.partEnd - start);
			sb.append(",8,NONE,NONE");
			for (int preSite = 0; preSite < part.site; ++preSite)
				sb.append(",0");
			sb.append(",").append(part.bin);
			for (int postSite = part.site + 1; postSite < 8; ++postSite)
				sb.append(",0");
			output.write(sb.toString());
			output.newLine();
		}
	}

	private void addValue(String value, StringBuilder sb)
	{
		if (value != null)
			sb.append(value);
		sb.append(",");
	}

	/**
	 * Gives nine comma-terminated fields, so the date can follow directly. Example: program P with
	 * every other field null yields P followed by nine commas.
	 */
	private void makePrefixStr()
	{
		StringBuilder sb = new StringBuilder();
		addValue(this.lotInfo.program, sb);
		addValue(this.lotInfo.lotid, sb);
		addValue(this.lotInfo.flowid, sb);
		addValue(this.lotInfo.tester, sb);
		addValue(this.lotInfo.temp, sb);
		addValue(this.lotInfo.handler, sb);
		addValue(this.lotInfo.testCode, sb);
		addValue(this.lotInfo.testMode, sb);
		addValue(this.lotInfo.subLot, sb);
		this.prefixStr = sb.toString();
	}
		
	

	/**
	 * Exits with status 1 when fewer than two arguments are given.
	 */
	public static void main(String[] args)
	{
		if (args.length < 2) {
			System.out.println("Usage ExampleFileOutputter <stdf directory> <output directory");
			System.exit(1);
		}
		try {
			ExampleFileOutputter outputter = new ExampleFileOutputter(args[0], args[1]);
			outputter.run();
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	class Part 
	{
		long partStart;
		long partEnd;
		short head;
		short site;
		int bin;
		int xLoc;
		int yLoc;
		List<PTR> failedTests = new ArrayList<>();
	}

	private class LotInfo 
	{
		String program;
		String lotid;
		String flowid;
		String tester;
		String temp;
		String handler;
		String testCode;
		String testMode;
		String subLot;
		List<Part> parts = new ArrayList<>();
		boolean useX = false;
		boolean startedWriting = false;
	}

	private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
	private static String ip = "192.168.0.1";

	/**
	 * Open parts by head and site number; readFile allocates it, so processRecord depends on
	 * readFile having run first.
	 */
	Part [][] currentParts;

}
