/*
 * Maps the master information record to fields in one fixed order: two U4 times, a station number,
 * four one-character codes with a U2 burn-in time among them, then 30 variable-length strings.
 * readRecord and writeRecord walk that order field for field, so a field that is added or moved
 * must go into both at the same spot. The times are kept as raw seconds and become Date objects
 * only when asked for.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.Date;

/** Master Information Record (1,10). Times are U4 seconds since 1970 UTC. */
public class MIR extends StdfRecord {
	/**
	 * A U4 is kept in a long because its unsigned range, up to 4294967295, does not fit a Java
	 * int.
	 */
	private long setup_t;
	private long start_t;
	/**
	 * A U1 is kept in a short because an unsigned byte reaches 255.
	 */
	private short stat_num;
	/**
	 * The one-character C1 fields are kept as String, read by c1 and written by wC1.
	 */
	private String mode_cod;
	private String rtst_cod;
	private String prot_cod;
	/**
	 * The U2 burn-in time is kept in an int, which covers the unsigned range up to 65535.
	 */
	private int burn_tim;
	private String cmod_cod;
	/**
	 * From here on every field is a Cn string, read and written in declaration order.
	 */
	private String lot_id;
	private String part_typ;
	private String node_nam;
	private String tstr_typ;
	private String job_nam;
	private String job_rev;
	private String sblot_id;
	private String oper_nam;
	private String exec_typ;
	private String exec_ver;
	private String test_cod;
	private String tst_temp;
	private String user_txt;
	private String aux_file;
	private String pkg_typ;
	private String famly_id;
	private String date_cod;
	private String facil_id;
	private String floor_id;
	private String proc_id;
	private String oper_frq;
	private String spec_nam;
	private String spec_ver;
	private String flow_id;
	private String setup_id;
	private String dsgn_rev;
	private String eng_id;
	private String rom_cod;
	private String serl_num;
	private String supr_nam;

	public MIR() {
		super(1, 10);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		setup_t = u4(b);
		start_t = u4(b);
		stat_num = u1(b);
		mode_cod = c1(b);
		rtst_cod = c1(b);
		prot_cod = c1(b);
		burn_tim = u2(b);
		// BURN_TIM sits between the third and fourth C1 codes, so cmod_cod is read after it rather
		// than with the other codes.
		cmod_cod = c1(b);
		// The Cn fields follow the record layout exactly; swapping two of them would put each
		// value in the other's field.
		lot_id = cn(b);
		part_typ = cn(b);
		node_nam = cn(b);
		tstr_typ = cn(b);
		job_nam = cn(b);
		job_rev = cn(b);
		sblot_id = cn(b);
		oper_nam = cn(b);
		exec_typ = cn(b);
		exec_ver = cn(b);
		test_cod = cn(b);
		tst_temp = cn(b);
		user_txt = cn(b);
		aux_file = cn(b);
		pkg_typ = cn(b);
		famly_id = cn(b);
		date_cod = cn(b);
		facil_id = cn(b);
		floor_id = cn(b);
		proc_id = cn(b);
		oper_frq = cn(b);
		spec_nam = cn(b);
		spec_ver = cn(b);
		flow_id = cn(b);
		setup_id = cn(b);
		dsgn_rev = cn(b);
		eng_id = cn(b);
		rom_cod = cn(b);
		serl_num = cn(b);
		supr_nam = cn(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		// Writes in the same order as readRecord; the setters below do no checks, so each value
		// reaches its write helper as it was set.
		wU4(b, setup_t);
		wU4(b, start_t);
		wU1(b, stat_num);
		wC1(b, mode_cod);
		wC1(b, rtst_cod);
		wC1(b, prot_cod);
		wU2(b, burn_tim);
		wC1(b, cmod_cod);
		wCn(b, lot_id);
		wCn(b, part_typ);
		wCn(b, node_nam);
		wCn(b, tstr_typ);
		wCn(b, job_nam);
		wCn(b, job_rev);
		wCn(b, sblot_id);
		wCn(b, oper_nam);
		wCn(b, exec_typ);
		wCn(b, exec_ver);
		wCn(b, test_cod);
		wCn(b, tst_temp);
		wCn(b, user_txt);
		wCn(b, aux_file);
		wCn(b, pkg_typ);
		wCn(b, famly_id);
		wCn(b, date_cod);
		wCn(b, facil_id);
		wCn(b, floor_id);
		wCn(b, proc_id);
		wCn(b, oper_frq);
		wCn(b, spec_nam);
		wCn(b, spec_ver);
		wCn(b, flow_id);
		wCn(b, setup_id);
		wCn(b, dsgn_rev);
		wCn(b, eng_id);
		wCn(b, rom_cod);
		wCn(b, serl_num);
		wCn(b, supr_nam);
	}

	/**
	 * The accessors hold raw record values; setup_t and start_t stay in seconds here.
	 */
	public long getSetup_t() { return setup_t; }
	public void setSetup_t(long v) { setup_t = v; }
	public long getStart_t() { return start_t; }
	public void setStart_t(long v) { start_t = v; }
	public short getStat_num() { return stat_num; }
	public void setStat_num(short v) { stat_num = v; }
	public String getMode_cod() { return mode_cod; }
	public void setMode_cod(String v) { mode_cod = v; }
	public String getRtst_cod() { return rtst_cod; }
	public void setRtst_cod(String v) { rtst_cod = v; }
	public String getProt_cod() { return prot_cod; }
	public void setProt_cod(String v) { prot_cod = v; }
	public int getBurn_tim() { return burn_tim; }
	public void setBurn_tim(int v) { burn_tim = v; }
	public String getCmod_cod() { return cmod_cod; }
	public void setCmod_cod(String v) { cmod_cod = v; }
	public String getLot_id() { return lot_id; }
	public void setLot_id(String v) { lot_id = v; }
	public String getPart_typ() { return part_typ; }
	public void setPart_typ(String v) { part_typ = v; }
	public String getNode_nam() { return node_nam; }
	public void setNode_nam(String v) { node_nam = v; }
	public String getTstr_typ() { return tstr_typ; }
	public void setTstr_typ(String v) { tstr_typ = v; }
	public String getJob_nam() { return job_nam; }
	public void setJob_nam(String v) { job_nam = v; }
	public String getJob_rev() { return job_rev; }
	public void setJob_rev(String v) { job_rev = v; }
	public String getSblot_id() { return sblot_id; }
	public void setSblot_id(String v) { sblot_id = v; }
	public String getOper_nam() { return oper_nam; }
	public void setOper_nam(String v) { oper_nam = v; }
	public String getExec_typ() { return exec_typ; }
	public void setExec_typ(String v) { exec_typ = v; }
	public String getExec_ver() { return exec_ver; }
	public void setExec_ver(String v) { exec_ver = v; }
	public String getTest_cod() { return test_cod; }
	public void setTest_cod(String v) { test_cod = v; }
	public String getTst_temp() { return tst_temp; }
	public void setTst_temp(String v) { tst_temp = v; }
	public String getUser_txt() { return user_txt; }
	public void setUser_txt(String v) { user_txt = v; }
	public String getAux_file() { return aux_file; }
	public void setAux_file(String v) { aux_file = v; }
	public String getPkg_typ() { return pkg_typ; }
	public void setPkg_typ(String v) { pkg_typ = v; }
	public String getFamly_id() { return famly_id; }
	public void setFamly_id(String v) { famly_id = v; }
	public String getDate_cod() { return date_cod; }
	public void setDate_cod(String v) { date_cod = v; }
	public String getFacil_id() { return facil_id; }
	public void setFacil_id(String v) { facil_id = v; }
	public String getFloor_id() { return floor_id; }
	public void setFloor_id(String v) { floor_id = v; }
	public String getProc_id() { return proc_id; }
	public void setProc_id(String v) { proc_id = v; }
	public String getOper_frq() { return oper_frq; }
	public void setOper_frq(String v) { oper_frq = v; }
	public String getSpec_nam() { return spec_nam; }
	public void setSpec_nam(String v) { spec_nam = v; }
	public String getSpec_ver() { return spec_ver; }
	public void setSpec_ver(String v) { spec_ver = v; }
	public String getFlow_id() { return flow_id; }
	public void setFlow_id(String v) { flow_id = v; }
	public String getSetup_id() { return setup_id; }
	public void setSetup_id(String v) { setup_id = v; }
	public String getDsgn_rev() { return dsgn_rev; }
	public void setDsgn_rev(String v) { dsgn_rev = v; }
	public String getEng_id() { return eng_id; }
	public void setEng_id(String v) { eng_id = v; }
	public String getRom_cod() { return rom_cod; }
	public void setRom_cod(String v) { rom_cod = v; }
	public String getSerl_num() { return serl_num; }
	public void setSerl_num(String v) { serl_num = v; }
	public String getSupr_nam() { return supr_nam; }
	public void setSupr_nam(String v) { supr_nam = v; }

	/**
	 * Seconds become the milliseconds Date expects: a setup_t of 86400 gives 86,400,000 ms, one
	 * day after the epoch. The 1000L keeps the product in long.
	 */
	public Date getSetupDate() { return new Date(setup_t * 1000L); }
	/**
	 * Same conversion for the start time; a start_t of 0 gives the epoch itself.
	 */
	public Date getStartDate() { return new Date(start_t * 1000L); }
}
