/*
 * A hard bin, numbered through Bin, whose hardness is always HARD and whose pass state stays null
 * until setPassing is called.
 */
package spry.model.bin;

public class HardBin extends Bin<HardBin> {
	private static final long serialVersionUID = 1L;

	private Boolean passing = null;

	public HardBin(Integer number) {
		super(number);
	}

	@Override
	public Boolean isPassing() {
		return passing;
	}

	@Override
	public void setPassing(Boolean passing) {
		this.passing = passing;
	}

	@Override
	public String getHardness() {
		return "HARD";
	}
}
