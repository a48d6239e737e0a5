package spry.ui.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

import spry.util.NewOptionChangeListener;
import spry.util.NewOptionsManager;

/**
 * Fills the Options menu: a submenu per option context with a check box item for each on/off
 * option. Toggling an item sets the option in NewOptionsManager, which keeps it in the user
 * preferences; an option changed elsewhere updates its items.
 */
public class OptionListener implements ActionListener, NewOptionChangeListener {

	private Map<String, List<JCheckBoxMenuItem>> items = new HashMap<String, List<JCheckBoxMenuItem>>();

	public OptionListener(JMenu menu) {
		NewOptionsManager om = NewOptionsManager.getInstance();
		for (String context : new TreeSet<String>(om.getOptionContexts())) {
			JMenu contextMenu = new JMenu(context);
			for (String name : om.getContextOptionList(context)) {
				Object value = om.getOption(name);
				// Only on/off options have a menu item.
				if (value instanceof Boolean) {
					JCheckBoxMenuItem item = new JCheckBoxMenuItem(name, (Boolean) value);
					item.addActionListener(this);
					items.computeIfAbsent(name, k -> new ArrayList<JCheckBoxMenuItem>()).add(item);
					contextMenu.add(item);
				}
			}
			if (contextMenu.getItemCount() > 0) {
				menu.add(contextMenu);
			}
		}
		om.addListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
		NewOptionsManager.getInstance().setOption(item.getText(), item.isSelected());
	}

	public void optionValueChanged(String optionName, Object newValue) {
		List<JCheckBoxMenuItem> optionItems = items.get(optionName);
		if (optionItems != null && newValue instanceof Boolean) {
			for (JCheckBoxMenuItem item : optionItems) {
				item.setSelected((Boolean) newValue);
			}
		}
	}
}
