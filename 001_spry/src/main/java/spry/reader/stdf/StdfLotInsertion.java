package spry.reader.stdf;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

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
 * written again, sync() puts the fields edited through the insertion back into those records.
 */
public class StdfLotInsertion extends ActualLotInsertion {
	private static final long serialVersionUID = 1L;

	private transient MIR mir;
	private transient MRR mrr;
	private transient ATR atr;
	private transient RDR rdr;
	private transient WCR wcr;
	/** The value of each record field as the insertion had it when the record was read or last written. */
	private transient Map<String, Object> synced = new HashMap<>();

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

	/** Puts the fields edited through the insertion back into its MIR, MRR and SDRs (sync(true)). */
	public void sync() {
		sync(true);
	}

	/**
	 * With write, puts each field whose value the insertion changed since its records were read
	 * (or last written) into its MIR, MRR or SDR; a field edited in the record itself stays as it
	 * is. Without, notes the insertion's values as those its records hold.
	 */
	public void sync(boolean write) {
		if (mir != null) {
			put(write, "lot_id", getLot() == null ? null : getLot().getLotid(), mir::setLot_id);
			put(write, "sblot_id", getSubLotLabel(), mir::setSblot_id);
			put(write, "part_typ", getPartType(), mir::setPart_typ);
			put(write, "job_nam", getProgram().getName(), mir::setJob_nam);
			put(write, "job_rev", getProgram().getRevision(), mir::setJob_rev);
			put(write, "oper_nam", getOperator(), mir::setOper_nam);
			put(write, "test_cod", getTestCode(), mir::setTest_cod);
			put(write, "tst_temp", getTemperature(), mir::setTst_temp);
			put(write, "user_txt", getUserComment(), mir::setUser_txt);
			put(write, "flow_id", getTestStage(), mir::setFlow_id);
			put(write, "setup_t", toSeconds(getSetupTime()), mir::setSetup_t);
			put(write, "start_t", toSeconds(getStartTime()), mir::setStart_t);
			if (getTesterNode() != null)
				put(write, "node", getTesterNode(), mir::setTstr_typ, mir::setNode_nam);
		}
		if (mrr != null && getFinishTime() != null)
			put(write, "finish_t", toSeconds(getFinishTime()), mrr::setFinish_t);
		Map<Integer, TestSiteGroup> groups = getSiteGroups();
		for (Map.Entry<Integer, TestSiteGroup> e : groups.entrySet()) {
			TestSiteGroup g = e.getValue();
			SDR sdr = g.getSdr();
			String k = "SDR" + e.getKey() + ".";
			boolean only = groups.size() == 1;
			put(write, k + "hand", only && getHandler() != null ? getHandler() : g.getHandler(), sdr::setHand_typ, sdr::setHand_id);
			put(write, k + "card", only && getProbeCard() != null ? getProbeCard() : g.getProbeCard(), sdr::setCard_typ, sdr::setCard_id);
			put(write, k + "load", only && getLoadBoard() != null ? getLoadBoard() : g.getLoadBoard(), sdr::setLoad_typ, sdr::setLoad_id);
			put(write, k + "cont", only && getContactor() != null ? getContactor() : g.getContactor(), sdr::setCont_typ, sdr::setCont_id);
			if (only) {
				put(write, k + "dib", getDib(), sdr::setDib_typ, sdr::setDib_id);
				put(write, k + "cabl", getCable(), sdr::setCabl_typ, sdr::setCabl_id);
				put(write, k + "lasr", getLaser(), sdr::setLasr_typ, sdr::setLasr_id);
			}
		}
	}

	private void put(boolean write, String key, Equipment e, Consumer<String> type, Consumer<String> id) {
		put(write, key + "_typ", e == null ? null : e.getType(), type);
		put(write, key + "_id", e == null ? null : e.getIdentifier(), id);
	}

	/** Writes the value when it changed since it was last noted; notes it. */
	private <T> void put(boolean write, String key, T value, Consumer<T> setter) {
		if (write && synced.containsKey(key) && !Objects.equals(synced.get(key), value))
			setter.accept(value);
		if (write || !synced.containsKey(key))
			synced.put(key, value);
	}
}
