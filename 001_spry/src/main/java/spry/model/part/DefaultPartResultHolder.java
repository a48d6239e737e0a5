/*
 * Keeps every part in the order addPart received it, plus a second list of the superseded ones;
 * the changing methods are synchronized so both lists change together. markSuperseded flags a part
 * and lists it once, and removePart takes it out of both.
 */
package spry.model.part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import spry.model.BasicSummaryList;
import spry.model.SubLot;
import spry.model.equipment.TesterHeadSite;

/**
 * Keeps parts in the order they finished; superseded parts stay in the list (flagged) and are
 * also listed apart.
 */
public class DefaultPartResultHolder implements PartResultHolder {
	private final List<PartInsertion> parts = new ArrayList<>();
	private final transient List<PartInsertion> supersededParts = new ArrayList<>();
	private BasicSummaryList<TesterHeadSite> basicSummaryList = new BasicSummaryList<>();

	public synchronized void addPart(PartInsertion part) {
		parts.add(part);
		if (part.isSuperseded())
			supersededParts.add(part);
	}

	public synchronized void markSuperseded(PartInsertion part) {
		part.setSuperseded(true);
		if (!supersededParts.contains(part))
			supersededParts.add(part);
	}

	public synchronized void removePart(PartInsertion part) {
		parts.remove(part);
		supersededParts.remove(part);
	}

	@Override
	public List<PartInsertion> getParts() {
		// Returns a read-only copy, so later adds and removes do not show in it, whereas
		// getSupersededParts gives a read-only view of the live list.
		return Collections.unmodifiableList(new ArrayList<>(parts));
	}

	public List<PartInsertion> getSupersededParts() {
		return Collections.unmodifiableList(supersededParts);
	}

	@Override
	public int getPartResultCount() {
		return parts.size();
	}

	@Override
	public Stream<PartInsertion> getPartsForWafer(SubLot wafer) {
		// Objects.equals lets a null wafer pick the parts that have no wafer.
		return getParts().stream().filter(p -> Objects.equals(p.getWafer(), wafer));
	}

	@Override
	public BasicSummaryList<TesterHeadSite> getBasicSummaryList() {
		return basicSummaryList;
	}

	public void setBasicSummaryList(BasicSummaryList<TesterHeadSite> list) {
		basicSummaryList = list;
	}

	public synchronized void clear() {
		parts.clear();
		supersededParts.clear();
		basicSummaryList.clear();
	}
}
