/*
 * Tests NewOptionsManager options as the menus and the program use them. The first test checks
 * that a menu item built by OptionListener flips and saves SHOW_EMPTY_BINS and follows a change
 * made through the manager. The second checks that transient options are put back by a restore
 * only once, so a later change stays. Each test puts the values back and removes the saved
 * preferences in finally.
 */
package spry.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
		// The constructor fills the given menu; the listener itself is not kept.
		new OptionListener(menu);
		JCheckBoxMenuItem item = find(menu, name);
		try {
			item.doClick();
			assertEquals(!before, om.optionIsTrue(name));
			// The default is before, so this holds only if the click saved the new value.
			assertEquals(!before, prefs.getBoolean(name, before));
			// A change made elsewhere shows in the item.
			om.setOption(name, before);
			// The item follows changes made through the manager, not only its own clicks.
			assertEquals(before, item.isSelected());
		} finally {
			prefs.remove(name);
		}
	}

	@Test
	void transientOptionsGoBackToTheirFirstValueOnce() {
		NewOptionsManager om = NewOptionsManager.getInstance();
		String a = NewOptionsManager.SHOW_EMPTY_BINS, b = NewOptionsManager.INCLUDE_HEAD;
		Object beforeA = om.getOption(a), beforeB = om.getOption(b);
		try {
			om.setOption(a, true);
			om.unsetTransientOption(a);
			// Marking a transient again after unsetting it leaves it at true through the restore.
			om.setTransientOption(a);
			om.restoreTransientOptions();
			assertTrue(om.optionIsTrue(a));
			om.setOption(b, true);
			om.unsetTransientOption(b);
			om.restoreTransientOptions();
			om.setOption(b, false); // the user's own change after the restore stays
			om.restoreTransientOptions();
			assertFalse(om.optionIsTrue(b));
		} finally {
			om.setOption(a, beforeA);
			om.setOption(b, beforeB);
			Preferences.userNodeForPackage(NewOptionsManager.class).remove(a);
			Preferences.userNodeForPackage(NewOptionsManager.class).remove(b);
		}
	}

	private static JCheckBoxMenuItem find(JMenu menu, String name) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			// Each top-level item is expected to be a submenu; the option is searched one level
			// down, by its text.
			JMenu context = (JMenu) menu.getItem(i);
			for (int j = 0; j < context.getItemCount(); j++) {
				if (context.getItem(j).getText().equals(name)) return (JCheckBoxMenuItem) context.getItem(j);
			}
		}
		// An AssertionError fails the test with the missing name.
		throw new AssertionError(name + " is not in the menu");
	}
}
