package spry.reader.stdf;

import java.util.Date;
import java.util.Map;

import spry.model.ActualLotInsertion;
import spry.model.Lot;
import spry.model.ModeCode;
import spry.model.Program;
import spry.model.TestStep;
import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;
import spry.model.test.TestList;
import spry.util.NewOptionsManager;

/**
 * A lot insertion read from an STDF file. Its fields come from the MIR and MRR; before the file is
 * written again, sync() puts edited fields back into those records.
 */
public class StdfLotInsertion extends ActualLotInsertion {
	private static final long serialVersionUID = 1L;

	private transient MIR mir;
	private transient MRR mrr;
	private transient ATR atr;
	private transient RDR rdr;
	private transient WCR wcr;

	public MIR getMir() {
		return mir;
	}

	public void setMir(MIR mir) {
		this.mir = mir;
		setLot(new Lot(mir.getLot_id()));
		setSubLotLabel(mir.getSblot_id());
		setPartType(mir.getPart_typ());
		Program program = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.MERGE_PROGRAMS)
				? Program.getProgram(mir.getJob_nam()) : new Program(mir.getJob_nam());
		if (getProgram() != null)
			program.getTestList().addTestList(getProgram().getTestList());
		program.setRevision(mir.getJob_rev());
		setProgram(program);
		setOperator(mir.getOper_nam());
		setTestCode(mir.getTest_cod());
		setTemperature(mir.getTst_temp());
		setUserComment(mir.getUser_txt());
		setTestStage(mir.getFlow_id());
		setSetupTime(toDate(mir.getSetup_t()));
		setStartTime(toDate(mir.getStart_t()));
		setTestStep(new TestStep(mir.getTest_cod(), ModeCode.fromMir(mir.getMode_cod(), mir.getRtst_cod())));
		Equipment node = new Equipment(mir.getTstr_typ(), mir.getNode_nam());
		node.getHeadSites().addAll(getSites());
		setTesterNode(node);
	}

	private static Date toDate(long seconds) {
		return seconds == 0 ? null : new Date(seconds * 1000);
	}

	private static long toSeconds(Date d) {
		return d == null ? 0 : d.getTime() / 1000;
	}

	/** The program; an unnamed one until the MIR names it. */
	@Override
	public Program getProgram() {
		if (super.getProgram() == null)
			setProgram(new Program(null));
		return super.getProgram();
	}

	public TestList getTestList() {
		return getProgram().getTestList();
	}

	public MRR getMrr() {
		return mrr;
	}

	public void setMrr(MRR mrr) {
		this.mrr = mrr;
		setFinishTime(toDate(mrr.getFinish_t()));
	}

	public ATR getAtr() {
		return atr;
	}

	public void setAtr(ATR atr) {
		this.atr = atr;
	}

	public RDR getRdr() {
		return rdr;
	}

	public void setRdr(RDR rdr) {
		this.rdr = rdr;
	}

	public WCR getWcr() {
		return wcr;
	}

	public void setWcr(WCR wcr) {
		this.wcr = wcr;
	}

	/** Puts the insertion's fields (which views and tools may edit) back into its MIR, MRR and SDRs. */
	public void sync() {
		if (mir != null) {
			mir.setLot_id(getLot() == null ? null : getLot().getLotid());
			mir.setSblot_id(getSubLotLabel());
			mir.setPart_typ(getPartType());
			mir.setJob_nam(getProgram().getName());
			mir.setJob_rev(getProgram().getRevision());
			mir.setOper_nam(getOperator());
			mir.setTest_cod(getTestCode());
			mir.setTst_temp(getTemperature());
			mir.setUser_txt(getUserComment());
			mir.setFlow_id(getTestStage());
			mir.setSetup_t(toSeconds(getSetupTime()));
			mir.setStart_t(toSeconds(getStartTime()));
			if (getTesterNode() != null) {
				mir.setTstr_typ(getTesterNode().getType());
				mir.setNode_nam(getTesterNode().getIdentifier());
			}
		}
		if (mrr != null && getFinishTime() != null)
			mrr.setFinish_t(toSeconds(getFinishTime()));
		Map<Integer, TestSiteGroup> groups = getSiteGroups();
		for (TestSiteGroup g : groups.values()) {
			SDR sdr = g.getSdr();
			boolean only = groups.size() == 1;
			Equipment hand = only && getHandler() != null ? getHandler() : g.getHandler();
			Equipment card = only && getProbeCard() != null ? getProbeCard() : g.getProbeCard();
			Equipment load = only && getLoadBoard() != null ? getLoadBoard() : g.getLoadBoard();
			Equipment cont = only && getContactor() != null ? getContactor() : g.getContactor();
			if (hand != null) {
				sdr.setHand_typ(hand.getType());
				sdr.setHand_id(hand.getIdentifier());
			}
			if (card != null) {
				sdr.setCard_typ(card.getType());
				sdr.setCard_id(card.getIdentifier());
			}
			if (load != null) {
				sdr.setLoad_typ(load.getType());
				sdr.setLoad_id(load.getIdentifier());
			}
			if (cont != null) {
				sdr.setCont_typ(cont.getType());
				sdr.setCont_id(cont.getIdentifier());
			}
			if (only) {
				setIfPresent(getDib(), sdr::setDib_typ, sdr::setDib_id);
				setIfPresent(getCable(), sdr::setCabl_typ, sdr::setCabl_id);
				setIfPresent(getLaser(), sdr::setLasr_typ, sdr::setLasr_id);
			}
		}
	}

	private static void setIfPresent(Equipment e, java.util.function.Consumer<String> type, java.util.function.Consumer<String> id) {
		if (e != null) {
			type.accept(e.getType());
			id.accept(e.getIdentifier());
		}
	}
}
