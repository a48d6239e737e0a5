package spry.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

import spry.util.NewOptionsManager;

class OptionListenerTest {

	@Test
	void menuItemTogglesTheOptionAndKeepsIt() {
		String name = NewOptionsManager.SHOW_EMPTY_BINS;
		NewOptionsManager om = NewOptionsManager.getInstance();
		Preferences prefs = Preferences.userNodeForPackage(NewOptionsManager.class);
		boolean before = om.optionIsTrue(name);
		JMenu menu = new JMenu("Options");
		new OptionListener(menu);
		JCheckBoxMenuItem item = find(menu, name);
		try {
			item.doClick();
			assertEquals(!before, om.optionIsTrue(name));
			assertEquals(!before, prefs.getBoolean(name, before));
			// A change made elsewhere shows in the item.
			om.setOption(name, before);
			assertEquals(before, item.isSelected());
		} finally {
			prefs.remove(name);
		}
	}

	private static JCheckBoxMenuItem find(JMenu menu, String name) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenu context = (JMenu) menu.getItem(i);
			for (int j = 0; j < context.getItemCount(); j++) {
				if (context.getItem(j).getText().equals(name)) return (JCheckBoxMenuItem) context.getItem(j);
			}
		}
		throw new AssertionError(name + " is not in the menu");
	}
}
