/*
 * Builds the single registry of STDF V4 record types when the class loads. The constructor
 * registers each record class with its field names in file order and with whether a user may
 * create it. Two collections are filled: an ordered list for getTypes and a class-keyed map for
 * getType. The compact PTR, MPR and FTR result classes go only into the map, so getType finds them
 * but getTypes never yields them.
 */
package spry.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import spry.reader.stdf.ATR;
import spry.reader.stdf.BPS;
import spry.reader.stdf.DTR;
import spry.reader.stdf.EPS;
import spry.reader.stdf.FAR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.GDR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PGR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PLR;
import spry.reader.stdf.PMR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PSR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.RDR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.STR;
import spry.reader.stdf.TSR;
import spry.reader.stdf.VUR;
import spry.reader.stdf.WCR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;

/**
 * The STDF V4 record types. The FAR, MIR and MRR (one of each a file) are not user creatable. The
 * compact copies a store keeps of PTR, MPR and FTR records are found by their class as well, with
 * the fields they hold.
 */
public class DataRecordTypeList {
	/**
	 * Built eagerly, so both collections are complete before any caller can reach getInstance.
	 */
	private static final DataRecordTypeList instance = new DataRecordTypeList();

	/**
	 * Filled only through add, in the order of the calls below, which is the order getTypes
	 * yields.
	 */
	private final List<DataRecordType> types = new ArrayList<>();
	/**
	 * Keyed by exact class: it holds every class in types plus the three compact result classes.
	 */
	private final Map<Class<?>, DataRecordType> byClass = new HashMap<>();

	private DataRecordTypeList() {
		// The trailing space keeps the last name here apart from the first name appended to it;
		// without it "test_flg" and "parm_flg" would fuse into one attribute.
		String testHead = "test_num head_num site_num test_flg ";
		// FAR, MIR and MRR pass false, so they are not offered as user creatable.
		add(FAR.class, false, "cpu_type stdf_ver");
		add(ATR.class, true, "mod_tim cmd_line");
		add(VUR.class, true, "upd_cnt upd_nam");
		add(MIR.class, false, "setup_t start_t stat_num mode_cod rtst_cod prot_cod burn_tim cmod_cod lot_id part_typ "
				+ "node_nam tstr_typ job_nam job_rev sblot_id oper_nam exec_typ exec_ver test_cod tst_temp user_txt "
				+ "aux_file pkg_typ famly_id date_cod facil_id floor_id proc_id oper_frq spec_nam spec_ver flow_id "
				+ "setup_id dsgn_rev eng_id rom_cod serl_num supr_nam");
		add(MRR.class, false, "finish_t disp_cod usr_desc exc_desc");
		add(PCR.class, true, "head_num site_num part_cnt rtst_cnt abrt_cnt good_cnt func_cnt");
		add(HBR.class, true, "head_num site_num hbin_num hbin_cnt hbin_pf hbin_nam");
		add(SBR.class, true, "head_num site_num sbin_num sbin_cnt sbin_pf sbin_nam");
		add(PMR.class, true, "pmr_indx chan_typ chan_nam phy_nam log_nam head_num site_num");
		add(PGR.class, true, "grp_indx grp_nam indx_cnt pmr_indx");
		add(PLR.class, true, "grp_cnt grp_indx grp_mode grp_radx pgm_char rtn_char pgm_chal rtn_chal");
		add(RDR.class, true, "num_bins rtst_bin");
		add(SDR.class, true, "head_num site_grp site_cnt site_num hand_typ hand_id card_typ card_id load_typ load_id "
				+ "dib_typ dib_id cabl_typ cabl_id cont_typ cont_id lasr_typ lasr_id extr_typ extr_id");
		add(PSR.class, true, "cont_flg psr_indx psr_nam opt_flg totp_cnt locp_cnt pat_bgn pat_end pat_file pat_lbl "
				+ "file_uid atpg_dsc src_id");
		add(WIR.class, true, "head_num site_grp start_t wafer_id");
		add(WRR.class, true, "head_num site_grp finish_t part_cnt rtst_cnt abrt_cnt good_cnt func_cnt wafer_id "
				+ "fabwf_id frame_id mask_id usr_desc exc_desc");
		add(WCR.class, true, "wafr_siz die_ht die_wid wf_units wf_flat center_x center_y pos_x pos_y");
		add(PIR.class, true, "head_num site_num");
		add(PRR.class, true, "head_num site_num part_flg num_test hard_bin soft_bin x_coord y_coord test_t part_id "
				+ "part_txt part_fix");
		add(TSR.class, true, "head_num site_num test_typ test_num exec_cnt fail_cnt alrm_cnt test_nam seq_name "
				+ "test_lbl opt_flag test_tim test_min test_max tst_sums tst_sqrs");
		add(PTR.class, true, testHead + "parm_flg result test_txt alarm_id opt_flag res_scal llm_scal hlm_scal "
				+ "lo_limit hi_limit units c_resfmt c_llmfmt c_hlmfmt lo_spec hi_spec");
		add(MPR.class, true, testHead + "parm_flg rtn_icnt rslt_cnt rtn_stat rtn_rslt test_txt alarm_id opt_flag "
				+ "res_scal llm_scal hlm_scal lo_limit hi_limit start_in incr_in rtn_indx units units_in c_resfmt "
				+ "c_llmfmt c_hlmfmt lo_spec hi_spec");
		add(FTR.class, true, testHead + "opt_flag cycl_cnt rel_vadr rept_cnt num_fail xfail_ad yfail_ad vect_off "
				+ "rtn_icnt pgm_icnt rtn_indx rtn_stat pgm_indx pgm_stat fail_pin vect_nam time_set op_code test_txt "
				+ "alarm_id prog_txt rslt_txt patg_num spin_map");
		add(STR.class, true, "cont_flg test_num head_num site_num psr_ref test_flg log_typ test_txt alarm_id prog_txt "
				+ "rslt_txt z_val fmu_flg mask_map fal_map cyc_cnt totf_cnt totl_cnt cyc_base bit_base cond_cnt lim_cnt "
				+ "cyc_size pmr_size chn_size pat_size bit_size u1_size u2_size u3_size utx_size cap_bgn lim_indx "
				+ "lim_spec cond_lst cyco_cnt cyc_ofst pmr_cnt pmr_indx chn_cnt chn_num exp_cnt exp_data cap_cnt "
				+ "cap_data new_cnt new_data pat_cnt pat_num bpos_cnt bit_pos usr1_cnt usr1 usr2_cnt usr2 usr3_cnt "
				+ "usr3 txt_cnt user_txt");
		add(BPS.class, true, "seq_name");
		// An empty name string gives EPS an empty attribute set, because DataRecordType checks for
		// a blank string before splitting.
		add(EPS.class, true, "");
		add(GDR.class, true, "fld_cnt gen_data");
		add(DTR.class, true, "text_dat");
		// Each compact copy is named like its full record but lists only the header and the few
		// fields it holds, e.g. PTRResult has test_num head_num site_num test_flg parm_flg result
		// test_txt. None is user creatable.
		byClass.put(PTRResult.class, new DataRecordType("PTR", PTRResult.class, testHead + "parm_flg result test_txt", false));
		byClass.put(MPRResult.class, new DataRecordType("MPR", MPRResult.class, testHead + "parm_flg test_txt", false));
		byClass.put(FTRResult.class, new DataRecordType("FTR", FTRResult.class, testHead + "cycl_cnt test_txt", false));
	}

	/**
	 * The type's name is the class's simple name, e.g. "HBR", so a record's type name matches its
	 * class name. Adding the same class twice would append a second list entry but keep only the
	 * later map entry.
	 */
	private void add(Class<? extends DataRecord> recordClass, boolean userCreatable, String attributeNames) {
		DataRecordType type = new DataRecordType(recordClass.getSimpleName(), recordClass, attributeNames, userCreatable);
		types.add(type);
		byClass.put(recordClass, type);
	}

	public static DataRecordTypeList getInstance() {
		return instance;
	}

	/**
	 * Yields the registered types in add order, from FAR to DTR.
	 */
	public Iterator<DataRecordType> getTypes() {
		return types.iterator();
	}

	/** The type of a record class, or null for a class that is no record type. */
	public DataRecordType getType(Class<?> recordClass) {
		// An exact-class lookup: a subclass of a registered record class gives null, as does any
		// unregistered class.
		return byClass.get(recordClass);
	}
}
