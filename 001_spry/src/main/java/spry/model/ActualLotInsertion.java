/*
 * Extends a lot insertion with DIB, cable, contactor and laser equipment, and registers test site
 * groups keyed by their SDR site group number.
 */
package spry.model;

import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;

/**
 * A lot insertion read from real test data, with the full equipment of its site groups.
 */
public class ActualLotInsertion extends LotInsertion {
	private static final long serialVersionUID = 1L;

	private Equipment dib, cable, contactor, laser;

	/**
	 * The map key is the SDR's site group number, so a group with a number already present
	 * replaces the earlier one.
	 */
	public void addSiteGroup(TestSiteGroup group) {
		getSiteGroups().put((int) group.getSdr().getSite_grp(), group);
	}

	public Equipment getDib() {
		return dib;
	}

	public void setDib(Equipment dib) {
		this.dib = dib;
	}

	public Equipment getCable() {
		return cable;
	}

	public void setCable(Equipment cable) {
		this.cable = cable;
	}

	public Equipment getContactor() {
		return contactor;
	}

	public void setContactor(Equipment contactor) {
		this.contactor = contactor;
	}

	public Equipment getLaser() {
		return laser;
	}

	public void setLaser(Equipment laser) {
		this.laser = laser;
	}
}
