/*
 * Collects the components to save and hooks a save item into each one's popup menu, or into a
 * popup of its own. On that item it asks for a file and writes every top-level added component
 * into one image. Sizes are worked out first so the image can be allocated; then each component is
 * printed into its own slice, resized for the print and given its old size back when it is on
 * screen.
 */
package spry.ui.pro.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

/**
 * Saves several components (charts, tables and their headers) as one PNG image, stacked top to
 * bottom. Each added component gets a "Save All As PNG..." item in its popup menu; a component
 * inside another added one is drawn with its parent only.
 */
public class CombinedChartSaveAsListener extends MouseAdapter implements ActionListener {
	private static final String SAVE_DIRECTORY = "SaveDirectory";
	private final List<JComponent> components = new ArrayList<>();
	/**
	 * Menus that already have the save item, so components sharing one popup menu get a single
	 * item.
	 */
	private final Set<JPopupMenu> menus = new HashSet<>();

	public void add(JComponent c) {
		components.add(c);
		JPopupMenu menu = c instanceof org.jfree.chart.ChartPanel ? ((org.jfree.chart.ChartPanel) c).getPopupMenu()
				: c.getComponentPopupMenu();
		// A component without a popup menu gets this listener instead, which builds a one-item
		// menu on each popup trigger.
		if (menu == null)
			c.addMouseListener(this);
		else if (menus.add(menu))
			menu.add(makeMenuItem());
	}

	private JMenuItem makeMenuItem() {
		JMenuItem item = new JMenuItem("Save All As PNG...");
		item.addActionListener(this);
		return item;
	}

	/**
	 * Both press and release are checked because platforms differ in which of the two reports the
	 * popup trigger.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			JPopupMenu menu = new JPopupMenu();
			menu.add(makeMenuItem());
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Preferences prefs = Preferences.userNodeForPackage(CombinedChartSaveAsListener.class);
		// With no remembered folder the key yields null, and the chooser opens in its default
		// folder.
		JFileChooser chooser = new JFileChooser(prefs.get(SAVE_DIRECTORY, null));
		Component parent = components.isEmpty() ? null : components.get(0);
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return;
		File f = chooser.getSelectedFile();
		// The extension is added when missing, ignoring case: "chart" is saved as "chart.png",
		// while "chart.PNG" is kept as typed.
		if (!f.getName().toLowerCase().endsWith(".png"))
			f = new File(f.getParentFile(), f.getName() + ".png");
		prefs.put(SAVE_DIRECTORY, f.getParent());
		try {
			save(f);
		} catch (IOException io) {
			JOptionPane.showMessageDialog(parent, "Could not save " + f + ": " + io.getMessage());
		}
	}

	/** Writes the components as one PNG file. */
	public void save(File file) throws IOException {
		List<JComponent> roots = new ArrayList<>();
		// Drops any component lying inside another added one, since printing the outer one already
		// draws it.
		for (JComponent c : components)
			if (components.stream().noneMatch(o -> o != c && SwingUtilities.isDescendingFrom(c, o)))
				roots.add(c);
		// Width starts at 1 and height is raised to 1 below, so an empty list still makes a valid
		// 1x1 image. For example, roots of 560x420 and 400x300 give a 560x720 image with the
		// second drawn from y = 420.
		int width = 1, height = 0;
		List<Dimension> sizes = new ArrayList<>();
		for (JComponent c : roots) {
			Dimension d = sizeOf(c);
			sizes.add(d);
			width = Math.max(width, d.width);
			height += d.height;
		}
		BufferedImage image = new BufferedImage(width, Math.max(1, height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, Math.max(1, height));
		int y = 0;
		for (int i = 0; i < roots.size(); i++) {
			Graphics2D cg = (Graphics2D) g.create(0, y, sizes.get(i).width, sizes.get(i).height);
			paint(roots.get(i), sizes.get(i), cg);
			cg.dispose();
			y += sizes.get(i).height;
		}
		g.dispose();
		ImageIO.write(image, "png", file);
	}

	private static JTableHeader tableHeader(JComponent c) {
		return c instanceof TableBasedAnalysis ? ((TableBasedAnalysis) c).getTableHeader() : null;
	}

	private static Dimension sizeOf(JComponent c) {
		JTableHeader header = tableHeader(c);
		if (header != null) {
			TableBasedAnalysis t = (TableBasedAnalysis) c;
			// A table is sized by all its columns and rows, not by its visible viewport: a header
			// of 20 and 10 rows of 16 give a height of 180.
			return new Dimension((int) Math.ceil(t.getTotalColumnWidth()),
					(int) Math.ceil(t.getHeaderHeight() + t.getRowCount() * t.getRowHeight()));
		}
		Dimension d = c.getSize();
		// A component that was never laid out has a zero size, so its preferred size is used
		// instead.
		return d.width > 0 && d.height > 0 ? d : c.getPreferredSize();
	}

	/** Draws the whole component; a table view draws its header and every row of its table. */
	private static void paint(JComponent c, Dimension size, Graphics2D g) {
		JTableHeader header = tableHeader(c);
		if (header != null) {
			JTable table = header.getTable();
			int h = (int) ((TableBasedAnalysis) c).getHeaderHeight();
			draw(header, new Dimension(size.width, h), g);
			Graphics2D tg = (Graphics2D) g.create(0, h, size.width, size.height - h);
			draw(table, new Dimension(size.width, size.height - h), tg);
			tg.dispose();
		} else {
			draw(c, size, g);
		}
	}

	private static void draw(Component c, Dimension size, Graphics2D g) {
		Dimension old = c.getSize();
		if (!old.equals(size)) {
			c.setSize(size);
			layout(c);
		}
		c.printAll(g);
		// Only components on screen get their old size back; others keep the size they were
		// printed at.
		if (!old.equals(size) && c.isShowing()) {
			c.setSize(old);
			layout(c);
		}
	}

	private static void layout(Component c) {
		c.doLayout();
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				layout(child);
	}
}
