package spry.ui.util;

import spry.model.part.PartFilter;
import spry.ui.DataFileView;
import spry.ui.QuickEditApp;

/**
 * The filters of the view that is current in the QuickEdit window.
 */
public class FilterUtils {

	/** The current view's part filter; null (all parts) when there is no view or no filter. */
	public static PartFilter getCurrentViewPartFilter() {
		DataFileView view = QuickEditApp.getInstance().getCurrentView();
		return view == null ? null : view.getPartFilter();
	}
}
