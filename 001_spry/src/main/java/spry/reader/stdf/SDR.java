/*
 * Reads and writes a Site Description Record: the head number, the site group, a site count
 * followed by that many site numbers, and then eight type/id string pairs running from
 * HAND_TYP/HAND_ID to EXTR_TYP/EXTR_ID. writeRecord emits the fields in the same order that
 * readRecord takes them, and the getters and setters expose each field.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** Site Description Record (1,80). */
public class SDR extends StdfRecord {
	private short head_num;
	/**
	 * When merging, StdfDataStore skips an SDR whose site group its lot insertion already holds,
	 * so this value decides whether the record is copied in.
	 */
	private short site_grp;
	/**
	 * SITE_CNT is one U*1 in the record, so site_num has at most 255 entries; it must be read
	 * before them because it gives their number.
	 */
	private short site_cnt;
	private short[] site_num;
	private String hand_typ;
	private String hand_id;
	private String card_typ;
	private String card_id;
	private String load_typ;
	private String load_id;
	private String dib_typ;
	private String dib_id;
	private String cabl_typ;
	private String cabl_id;
	private String cont_typ;
	private String cont_id;
	private String lasr_typ;
	private String lasr_id;
	private String extr_typ;
	private String extr_id;

	public SDR() {
		super(1, 80);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		head_num = u1(b);
		site_grp = u1(b);
		site_cnt = u1(b);
		// site_num must be read before the strings, because its length, set by SITE_CNT, decides
		// where HAND_TYP starts.
		site_num = u1s(b, site_cnt);
		hand_typ = cn(b);
		hand_id = cn(b);
		card_typ = cn(b);
		card_id = cn(b);
		load_typ = cn(b);
		load_id = cn(b);
		dib_typ = cn(b);
		dib_id = cn(b);
		cabl_typ = cn(b);
		cabl_id = cn(b);
		cont_typ = cn(b);
		cont_id = cn(b);
		lasr_typ = cn(b);
		lasr_id = cn(b);
		extr_typ = cn(b);
		extr_id = cn(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU1(b, head_num);
		wU1(b, site_grp);
		wU1(b, site_cnt);
		// The count written is site_cnt, so after setSite_num is given an array of a different
		// length, setSite_cnt must be set to match it.
		wU1s(b, site_cnt, site_num);
		wCn(b, hand_typ);
		wCn(b, hand_id);
		wCn(b, card_typ);
		wCn(b, card_id);
		wCn(b, load_typ);
		wCn(b, load_id);
		wCn(b, dib_typ);
		wCn(b, dib_id);
		wCn(b, cabl_typ);
		wCn(b, cabl_id);
		wCn(b, cont_typ);
		wCn(b, cont_id);
		wCn(b, lasr_typ);
		wCn(b, lasr_id);
		wCn(b, extr_typ);
		wCn(b, extr_id);
	}

	public short getHead_num() { return head_num; }
	public void setHead_num(short v) { head_num = v; }
	public short getSite_grp() { return site_grp; }
	public void setSite_grp(short v) { site_grp = v; }
	public short getSite_cnt() { return site_cnt; }
	public void setSite_cnt(short v) { site_cnt = v; }
	public short[] getSite_num() { return site_num; }
	public short getSite_num(int i) { return site_num[i]; }
	public void setSite_num(short[] v) { site_num = v; }
	public String getHand_typ() { return hand_typ; }
	public void setHand_typ(String v) { hand_typ = v; }
	public String getHand_id() { return hand_id; }
	public void setHand_id(String v) { hand_id = v; }
	public String getCard_typ() { return card_typ; }
	public void setCard_typ(String v) { card_typ = v; }
	public String getCard_id() { return card_id; }
	public void setCard_id(String v) { card_id = v; }
	public String getLoad_typ() { return load_typ; }
	public void setLoad_typ(String v) { load_typ = v; }
	public String getLoad_id() { return load_id; }
	public void setLoad_id(String v) { load_id = v; }
	public String getDib_typ() { return dib_typ; }
	public void setDib_typ(String v) { dib_typ = v; }
	public String getDib_id() { return dib_id; }
	public void setDib_id(String v) { dib_id = v; }
	public String getCabl_typ() { return cabl_typ; }
	public void setCabl_typ(String v) { cabl_typ = v; }
	public String getCabl_id() { return cabl_id; }
	public void setCabl_id(String v) { cabl_id = v; }
	public String getCont_typ() { return cont_typ; }
	public void setCont_typ(String v) { cont_typ = v; }
	public String getCont_id() { return cont_id; }
	public void setCont_id(String v) { cont_id = v; }
	public String getLasr_typ() { return lasr_typ; }
	public void setLasr_typ(String v) { lasr_typ = v; }
	public String getLasr_id() { return lasr_id; }
	public void setLasr_id(String v) { lasr_id = v; }
	public String getExtr_typ() { return extr_typ; }
	public void setExtr_typ(String v) { extr_typ = v; }
	public String getExtr_id() { return extr_id; }
	public void setExtr_id(String v) { extr_id = v; }
}
