/*
 * Gathers the equipment one SDR names for its sites. The constructor turns each type and
 * identifier pair the SDR carries (handler, load board, probe card, contactor) into an Equipment,
 * and the setters let callers replace any of them later.
 */
package spry.model.equipment;

import java.io.Serializable;

import spry.reader.stdf.SDR;

/**
 * The sites of one SDR and the equipment the SDR names for them.
 */
public class TestSiteGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized group has a null SDR while its equipment fields are kept.
	 */
	private final transient SDR sdr;
	private Equipment handler;
	private Equipment loadBoard;
	private Equipment probeCard;
	private Equipment contactor;
	private Equipment probeSystem;

	public TestSiteGroup(SDR sdr) {
		this.sdr = sdr;
		// Equipment.make gives null when both strings are blank, so any of these fields may be
		// null; e.g. an empty handler type and id make getHandlerType() return null.
		handler = Equipment.make(sdr.getHand_typ(), sdr.getHand_id());
		loadBoard = Equipment.make(sdr.getLoad_typ(), sdr.getLoad_id());
		probeCard = Equipment.make(sdr.getCard_typ(), sdr.getCard_id());
		contactor = Equipment.make(sdr.getCont_typ(), sdr.getCont_id());
	}

	public SDR getSdr() {
		return sdr;
	}

	public Equipment getHandler() {
		return handler;
	}

	public void setHandler(Equipment handler) {
		this.handler = handler;
	}

	public String getHandlerType() {
		return handler == null ? null : handler.getType();
	}

	public Equipment getLoadBoard() {
		return loadBoard;
	}

	public void setLoadBoard(Equipment loadBoard) {
		this.loadBoard = loadBoard;
	}

	public Equipment getProbeCard() {
		return probeCard;
	}

	public void setProbeCard(Equipment probeCard) {
		this.probeCard = probeCard;
	}

	public Equipment getContactor() {
		return contactor;
	}

	public void setContactor(Equipment contactor) {
		this.contactor = contactor;
	}

	public Equipment getProbeSystem() {
		return probeSystem;
	}

	public void setProbeSystem(Equipment probeSystem) {
		this.probeSystem = probeSystem;
	}
}
