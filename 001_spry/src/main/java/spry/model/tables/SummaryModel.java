package spry.model.tables;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javax.swing.table.AbstractTableModel;

import spry.model.LotInsertion;
import spry.model.SummaryGroup;
import spry.model.util.ResultsSummary;
import spry.model.util.SummaryList;

/**
 * A table of the summaries (bins, tests) of lot insertions, optionally split by lot, sublot or
 * site. makeLists gathers them: each insertion's summary list is handed to addSummariesToList
 * with the group (lot and/or sublot) it belongs to, and the rows are then the combined summaries
 * of the list that was filled.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class SummaryModel<T> extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	protected boolean includeLots;

	protected boolean includeSublots;

	protected boolean includeSite;

	/** The rows: one combined summary each. */
	protected List<ResultsSummary<?, ?>> bsList = new ArrayList<>();

	public SummaryModel(boolean includeLots, boolean includeSublots, boolean includeSite) {
		this.includeLots = includeLots;
		this.includeSublots = includeSublots;
		this.includeSite = includeSite;
	}

	/** Adds the summaries of one group's list (those shouldInclude takes) to sl. */
	protected abstract void addSummariesToList(SummaryGroup group, SummaryList groupBsl, SummaryList sl, boolean includeSite,
			Function<ResultsSummary<?, ?>, Boolean> shouldInclude);

	/** The order of the rows. */
	protected abstract Comparator getComparator();

	/** The insertion's summaries this table shows. */
	protected abstract SummaryList getSummaryList(LotInsertion li);

	protected void makeLists(SummaryList sl, List<LotInsertion> liList, Function<ResultsSummary<?, ?>, Boolean> shouldInclude) {
		for (LotInsertion li : liList) {
			SummaryList groupBsl = getSummaryList(li);
			if (groupBsl != null) {
				addSummariesToList(getGroup(li), groupBsl, sl, includeSite, shouldInclude);
			}
		}
		List<ResultsSummary<?, ?>> rows = new ArrayList<>();
		for (Object s : sl.getCombinedSummaries().values()) {
			if (s != null && shouldInclude.apply((ResultsSummary<?, ?>) s)) {
				rows.add((ResultsSummary<?, ?>) s);
			}
		}
		rows.sort(getComparator());
		bsList = rows;
	}

	/** The insertion's lot and/or sublot, as the model includes them, e.g. "LOT1/W03". */
	protected SummaryGroup getGroup(LotInsertion li) {
		String lot = li.getLot() == null ? null : li.getLot().getLotid();
		String sublot = li.getSubLotLabel();
		if (!includeLots && !includeSublots) {
			return new SummaryGroup("Total");
		}
		if (includeLots && (!includeSublots || sublot == null || sublot.isEmpty())) {
			return new SummaryGroup(lot == null ? "" : lot);
		}
		return new SummaryGroup(includeLots && lot != null ? lot + "/" + sublot : sublot == null ? "" : sublot);
	}
}
