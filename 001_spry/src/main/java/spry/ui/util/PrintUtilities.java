/*
 * print() shows the printer dialog. The printer job then calls print(Graphics, ...) for page 0, 1,
 * 2 and so on until NO_SUCH_PAGE. Each page paints the whole component, shifted up and clipped to
 * that page's slice.
 */
package spry.ui.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Prints a component, scaled down to the page width and split over as many pages as its height
 * needs.
 */
public class PrintUtilities implements Printable {

	private Component component;

	public static void printComponent(Component c) {
		new PrintUtilities(c).print();
	}

	public PrintUtilities(Component component) {
		this.component = component;
	}

	public void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException pe) {
				Logger.getLogger("spry.ui").warning("Error printing: " + pe);
				JOptionPane.showMessageDialog(component, "Error printing: " + pe.getMessage());
			}
		}
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) {
		double width = component.getWidth(), height = component.getHeight();
		// A component with zero size yields no pages.
		if (width <= 0 || height <= 0) {
			return NO_SUCH_PAGE;
		}
		// The component is only ever scaled down. A 1000-wide component on a 500-wide page gets
		// 0.5, so each page covers twice the imageable height in component units.
		double scale = Math.min(1.0, pf.getImageableWidth() / width);
		double pageHeight = pf.getImageableHeight() / scale;
		// Example: a height of 1500 with pageHeight 700 gives pages 0, 1 and 2 (starting at 0, 700
		// and 1400), while page 3 starts past the end.
		if (pageIndex * pageHeight >= height) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		g2.scale(scale, scale);
		// This shift puts the page's slice at the top of the printable area, and the clip keeps
		// the other slices off the page.
		g2.translate(0, -pageIndex * pageHeight);
		g2.clipRect(0, (int) (pageIndex * pageHeight), (int) width, (int) Math.ceil(pageHeight));
		// printAll paints without double buffering, which a printer graphics does not want.
		component.printAll(g2);
		return PAGE_EXISTS;
	}
}
