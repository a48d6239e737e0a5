/*
 * Folds a stream of STDF records, passed one at a time to processRecord, into a single
 * StdfLotInsertion and writes it out as JSON in finish. Test records (PTR, FTR, MPR) are matched
 * to a shared Test object and added as results. Part records (PRR) get a running index, a
 * head/site and the open wafer. Bin, equipment, wafer and master records fill in the insertion.
 * Until a MIR sets program, addTest does nothing. Head/site objects are cached in headSites, so
 * every record with the same head and site number shares one TesterHeadSite.
 */
package spry.stdf;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.Program;
import spry.model.SubLot;
import spry.model.Test;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.output.JsonExport;
import spry.reader.stdf.FTR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.DescriptiveStatsGenerator;

/**
 * Generate minimal summary about a STDF file.  This should run faster than full
 * processing, but still provide basic info results from parametric tests. PTR/
 * MPR/FTRs form lists of tests for Program and PRRs form list of parts for
 * test insertion.
 */
public class StdfSummarizer implements RecordUser {

	Logger logger = Logger.getLogger("spry.filemanager");
	StdfLotInsertion lotIns = new StdfLotInsertion();


	/**
	 * Set when a WIR opens a wafer and cleared by the matching WRR, so only PRRs that arrive
	 * between the two are tied to a wafer; any other PRR gets null.
	 */
	private SubLot currentWafer = null;
	Program program = null;

	private File outputFile;

	// update unique part index
	private int partsSeen = 0;

	/**
	 * A null outputFile makes finish return without writing anything.
	 */
	public StdfSummarizer(File outputFile, boolean calcAllStats) {
		this.outputFile = outputFile;
	}

	public StdfLotInsertion getLotInsertion() {
		return lotIns;
	}

	/**
	 * Return an existing Stdf test of the same class and matching test number and name.
	 */
	private Test getTest(long testNumber, String testName,
			Class<? extends Test> expectedTestClass) {
		if (lotIns == null)
			return null;
		// Looks in the insertion's test list for a test with this number, name and class; null
		// means no match, and the caller then creates the test and registers it with the program.
		return lotIns.getTestList().getTest(testNumber, testName,
				expectedTestClass);
	}

	/**
	 * Does nothing while program is null, which holds until a MIR record has been processed.
	 */
	private void addTest(Test test) {
		if (program != null && program.getTestList() != null)
			program.getTestList().addTest(test);
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		if (record instanceof PTR) {
			PTR ptr = (PTR) record;
			Test test = getTest(ptr.getTest_num(), ptr.getTest_txt(),
					ParametricTest.class);
			if (test == null) {
				test = new ParametricTest(ptr);
				addTest(test);
			}
			// The record is tied to the shared test before addResult, so the result is counted
			// under that test.
			ptr.setTest(test);
			// Null when the record has no head or site number; the result is still added with a
			// null head/site.
			TesterHeadSite ths = getHeadSite(ptr.getHead_num(),
					ptr.getSite_num());

			// Add this value to the ParametricTest statistics
			if(lotIns != null)
				lotIns.addResult(ptr, ths);
		} else if (record instanceof FTR) {
			FTR ftr = (FTR) record;
			Test test = getTest(ftr.getTest_num(), ftr.getTest_txt(),
					FunctionalTest.class);
			if (test == null) {
				test = new FunctionalTest(ftr);
				addTest(test);
			}
			ftr.setTest(test);
			TesterHeadSite ths = getHeadSite(ftr.getHead_num(),
					ftr.getSite_num());
			if (lotIns != null)
				lotIns.addResult(ftr, ths);
		} else if (record instanceof MPR) {
			MPR mpr = (MPR) record;
			Test test = getTest(mpr.getTest_num(), mpr.getTest_txt(),
					MultipleParametricTest.class);
			if (test == null) {
				test = new MultipleParametricTest(mpr);
				addTest(test);
			}
			mpr.setTest(test);
			TesterHeadSite ths = getHeadSite(mpr.getHead_num(),
					mpr.getSite_num());

			if (lotIns != null)
				lotIns.addResult(mpr, ths);
		} else if (record instanceof PRR) {
			PRR prr = (PRR) record;
			TesterHeadSite ths = getHeadSite(prr.getHead_num(),
					prr.getSite_num());
			prr.setHeadSite(ths);
			// Post-increment, so the first PRR in the file gets index 0 and the next gets 1; the
			// count runs across the whole file and is not reset per wafer.
			prr.setIndex(partsSeen++);
			if(lotIns != null)
				lotIns.addPartResult(prr);
			prr.setWafer(currentWafer);
			prr.setInsertion(lotIns);
		} else if (record instanceof MRR) {
			// Unlike the test branches, this and the MIR, WIR and SDR branches use lotIns without
			// a null check.
			lotIns.setMrr((MRR) record);
		} else if (record instanceof MIR) {
			lotIns.setMir((MIR) record);
			program = lotIns.getProgram();
			lotIns.setSourceFile(record.getSourceFile());
			
			// Gives the part-result summary list a DescriptiveStatsGenerator to build its combined
			// summary.
			lotIns.getPartResultHolder().getBasicSummaryList().setCombinedSummaryGenerator(new DescriptiveStatsGenerator());
		}else if(record instanceof WIR) {
			WIR wir = (WIR) record;
			// The wafer id taken from the WIR may be null or empty; the WRR branch fills it in if
			// so.
			currentWafer = new SubLot(lotIns.getLot(),wir.getWafer_id());
		}else if(record instanceof WRR) {
			WRR wrr = (WRR) record;
			// For example, a WIR with an empty id followed by a WRR with id "W07" leaves the wafer
			// named "W07"; a non-empty WIR id is kept.
			if(currentWafer != null && (currentWafer.getId() == null || currentWafer.getId().isEmpty()))
				currentWafer.setId(wrr.getWafer_id());
			currentWafer = null;
		}else if(record instanceof SDR) { 
			SDR sdr = (SDR) record;
			// Each SDR equipment type/id pair is turned into an Equipment and replaces the one the
			// insertion held before.
			lotIns.setHandler(Equipment.make(sdr.getHand_typ(), sdr.getHand_id()));
			lotIns.setProbeCard(Equipment.make(sdr.getCard_typ(), sdr.getCard_id())); 
			lotIns.setLoadBoard(Equipment.make(sdr.getLoad_typ(), sdr.getLoad_id())); 
			lotIns.setDib(Equipment.make(sdr.getDib_typ(), sdr.getDib_id()));
			lotIns.setCable(Equipment.make(sdr.getCabl_typ(), sdr.getCabl_id()));
			lotIns.setContactor(Equipment.make(sdr.getCont_typ(), sdr.getCont_id()));
			lotIns.setLaser(Equipment.make(sdr.getLasr_typ(), sdr.getLasr_id()));
		}else if(record instanceof SBR) {
			SBR sbr = (SBR) record;
			TesterHeadSite ths = getHeadSite(sbr.getHead_num(),sbr.getSite_num());
			if(lotIns != null) {
				// Looks up the soft bin by number in the program's bin list, sets its name and
				// pass/fail flag from the SBR, then adds the SBR to the soft-bin summaries under
				// that bin and head/site.
				SoftBin bin = lotIns.getProgram().getBinList().getSoftwareBin(sbr.getSbin_num(), true);
				bin.populate(sbr.getSbin_nam(),sbr.getSbin_pf());
				sbr.setBin(bin);
				lotIns.getSoftBinSummaries().addValue(sbr.getBin(),ths,sbr);
			}
		}else if(record instanceof HBR) { 
			HBR hbr = (HBR) record;
			TesterHeadSite ths = getHeadSite(hbr.getHead_num(),hbr.getSite_num());
			if(lotIns != null) {
				HardBin bin = lotIns.getProgram().getBinList().getHardwareBin(hbr.getHbin_num(), true);
				bin.populate(hbr.getHbin_nam(),hbr.getHbin_pf());
				hbr.setBin(bin);
				lotIns.getHardBinSummaries().addValue(hbr.getBin(),ths,hbr);
			}
		}

	}

	/**
	 * Keyed by head number, then site number; holds one TesterHeadSite per pair seen so far.
	 */
	Table<Short, Short, TesterHeadSite> headSites = TreeBasedTable.create();

	private TesterHeadSite getHeadSite(Short headNum, Short siteNum) {
		// A record with no head or site number gets null, and nothing is cached for it.
		if (headNum == null || siteNum == null)
			return null;
		TesterHeadSite value = headSites.get(headNum, siteNum);
		if (value == null) {
			value = new TesterHeadSite(headNum, siteNum);
			headSites.put(headNum, siteNum, value);
		}
		return value;
	}



	@Override
	public void finish() {
		if (outputFile == null)
			return;
		
		// Removes any earlier output before writing, so a failed export leaves no stale file
		// behind.
		if(outputFile.exists())
			outputFile.delete();
		
		try {
			lotIns.getAvgTestTime();
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))) {
				JsonExport.exportLi(ImmutableList.of(lotIns),bw);
			}
		} catch (IOException io) {
			io.printStackTrace();
			logger.warning(io.toString());
		} catch (StackOverflowError se) {
			se.printStackTrace();
			// go ahead and finish, even though this probably didn't work
		}
	}
}
