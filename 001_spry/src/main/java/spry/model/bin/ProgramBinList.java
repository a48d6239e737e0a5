package spry.model.bin;

import java.util.Map;
import java.util.TreeMap;

/**
 * The hard and soft bins of a program, by number.
 */
public class ProgramBinList {
	private final Map<Integer, HardBin> hardBins = new TreeMap<>();
	private final Map<Integer, SoftBin> softBins = new TreeMap<>();

	/** The hard bin with this number, created when asked to and missing. */
	public synchronized HardBin getHardwareBin(int number, boolean create) {
		HardBin bin = hardBins.get(number);
		if (bin == null && create) {
			bin = new HardBin(number);
			hardBins.put(number, bin);
		}
		return bin;
	}

	public synchronized SoftBin getSoftwareBin(int number, boolean create) {
		SoftBin bin = softBins.get(number);
		if (bin == null && create) {
			bin = new SoftBin(number);
			softBins.put(number, bin);
		}
		return bin;
	}
}
