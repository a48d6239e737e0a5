package spry.ui.pro.chart;

import java.io.Serializable;

import spry.util.NewOptionsManager;

/**
 * How a store's wafer maps are drawn: the axis directions, taken from the options when the store
 * is made.
 */
public class WaferMapConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	private final boolean reverseX = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.REVERSE_X);
	private final boolean reverseY = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.REVERSE_Y);

	public boolean isReverseX() {
		return reverseX;
	}

	public boolean isReverseY() {
		return reverseY;
	}
}
