package spry.ui;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Fills a View submenu, each time it opens, with the reports (or the record types) of the current
 * view; choosing one shows it.
 */
public class ReportMenuBuilder implements MenuListener {

	private JMenu menu;

	private boolean useReports;

	public ReportMenuBuilder(JMenu menu, boolean useReports) {
		this.menu = menu;
		this.useReports = useReports;
	}

	public void menuSelected(MenuEvent e) {
		menu.removeAll();
		DataFileView view = QuickEditApp.getInstance().getCurrentView();
		if (view == null) {
			JMenuItem none = new JMenuItem("No file is open");
			none.setEnabled(false);
			menu.add(none);
			return;
		}
		for (String name : view.getTabNames(useReports)) {
			JMenuItem item = new JMenuItem(name);
			item.addActionListener(a -> view.showTab(useReports, name));
			menu.add(item);
		}
	}

	public void menuDeselected(MenuEvent e) {
	}

	public void menuCanceled(MenuEvent e) {
	}
}
