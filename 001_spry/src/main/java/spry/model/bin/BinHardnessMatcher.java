package spry.model.bin;

import java.util.function.Function;

import spry.model.util.ResultsSummary;

/**
 * Accepts the summaries of hard bins, or of soft bins, as it was made.
 */
public class BinHardnessMatcher implements Function<ResultsSummary<?, ?>, Boolean> {
	private final boolean hard;

	public BinHardnessMatcher(boolean hard) {
		this.hard = hard;
	}

	@Override
	public Boolean apply(ResultsSummary<?, ?> summary) {
		Object key = summary == null ? null : summary.getSummaryKey();
		return hard ? key instanceof HardBin : key instanceof SoftBin;
	}
}
