/*
 * Builds a bin-by-group count table from the bin summaries of the given lot insertions. The
 * constructor has the superclass fill the rows and the group-by-bin lookup, sorts the distinct
 * group keys into columns and sums each column's counts for the shares. Each group takes two table
 * columns, count then share, and counts leave out superseded parts unless the option to include
 * them is set.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

import javax.swing.JTable;

import spry.model.LotInsertion;
import spry.model.SummaryGroup;
import spry.model.bin.Bin;
import spry.model.bin.BinHardnessMatcher;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.util.ResultsSummary;
import spry.model.util.SummaryList;
import spry.ui.util.TableUtils;
import spry.util.NewOptionsManager;

/**
 * Bin counts by site, or by lot and sublot: the bin number and name, then for each group its
 * count and its share of the group's binned parts (a fraction, 0.25 for 25%).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BinSiteSummaryModel<B extends Bin<B>> extends SummaryModel<BinSummary<B, ?>> {

	private static final long serialVersionUID = 1L;

	private boolean useHardBin;

	private boolean excludeSuperseded;

	private BinSummaryList groups = new BinSummaryList();

	private List<Comparable> columns = new ArrayList<>();

	private long[] columnTotals = new long[0];

	public BinSiteSummaryModel(List<LotInsertion> liList, boolean includeLots, boolean includeSublots, boolean includeSite,
			boolean useHardBin) {
		super(includeLots, includeSublots, includeSite);
		this.useHardBin = useHardBin;
		this.excludeSuperseded = !NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts");
		if (liList == null) {
			// With no insertions the table has only the bin number and name columns.
			return;
		}
		makeLists(groups, liList, new BinHardnessMatcher(useHardBin));
		// The TreeSet drops duplicate group keys and sorts them in their natural order.
		columns = new ArrayList<>(new TreeSet<>(groups.getAllColumns()));
		columnTotals = new long[columns.size()];
		for (int c = 0; c < columns.size(); c++) {
			for (ResultsSummary<?, ?> s : bsList) {
				// A column's total is its count summed over all rows, so a group's shares add up
				// to 1; e.g. counts 30 and 90 give a total of 120.
				columnTotals[c] += count((BinSummary) groups.get(s.getSummaryKey(), columns.get(c)));
			}
		}
	}

	@Override
	protected void addSummariesToList(SummaryGroup group, SummaryList groupBsl, SummaryList sl, boolean includeSite,
			Function<ResultsSummary<?, ?>, Boolean> shouldInclude) {
		// With sites, each specific summary is filed under its own group; otherwise each combined
		// summary is filed under the group passed in.
		Iterable<BinSummary> summaries = includeSite ? groupBsl.getAllSpecificSummaries() : groupBsl.getCombinedSummaries().values();
		for (BinSummary s : summaries) {
			if (shouldInclude.apply(s)) {
				sl.addValue(s.getBin(), includeSite ? s.getSummaryGroup() : group, s);
			}
		}
	}

	@Override
	protected Comparator getComparator() {
		return Comparator.comparing((ResultsSummary s) -> s.getSummaryKey());
	}

	@Override
	protected SummaryList getSummaryList(LotInsertion li) {
		return useHardBin ? li.getHardBinSummaries() : li.getSoftBinSummaries();
	}

	private long count(BinSummary s) {
		if (s == null) {
			return 0;
		}
		return s.getTotalPartsInBin() - (excludeSuperseded ? s.getSupersededPartsInBin() : 0);
	}

	public void configColumns(JTable table) {
		if (table.getColumnModel().getColumnCount() > 1) {
			TableUtils.fixColumn(table, 0, 80);
		}
	}

	@Override
	public int getColumnCount() {
		return 2 + 2 * columns.size();
	}

	@Override
	public String getColumnName(int col) {
		if (col < 2) {
			return (useHardBin ? "Hard " : "Soft ") + (col == 0 ? "Bin #" : "Bin Name");
		}
		// col / 2 - 1 picks the group and an even col is its count; e.g. columns 2 and 3 are the
		// first group's count and %, 4 and 5 the second's.
		return columns.get(col / 2 - 1) + (col % 2 == 0 ? " Count" : " %");
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return col == 0 ? Bin.class : col == 1 ? String.class : col % 2 == 0 ? Long.class : Double.class;
	}

	@Override
	public int getRowCount() {
		return bsList.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		Bin bin = (Bin) bsList.get(row).getSummaryKey();
		if (col == 0) {
			return bin;
		}
		if (col == 1) {
			return bin.getName();
		}
		int c = col / 2 - 1;
		long n = count((BinSummary) groups.get(bin, columns.get(c)));
		if (col % 2 == 0) {
			return n;
		}
		// A share is a fraction of the column total, null when the total is 0; e.g. 30 of 120
		// gives 0.25.
		return columnTotals[c] == 0 ? null : (double) n / columnTotals[c];
	}
}
