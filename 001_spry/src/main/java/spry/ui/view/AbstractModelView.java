package spry.ui.view;

import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * Keeps a report's on-screen and printable components. Each component of the report carries the
 * report as its client property NewModelView.class, so that listeners on it find the report.
 */
public abstract class AbstractModelView extends NewModelView {

	private JComponent view;

	private JComponent printableView;

	@Override
	public JComponent getView() {
		return view;
	}

	protected void setView(JComponent view) {
		this.view = view;
		setClientProperties(view);
	}

	/** The printable component; the on-screen one when none was set. */
	@Override
	public JComponent getPrintableView() {
		return printableView == null ? view : printableView;
	}

	protected void setPrintableView(JComponent printableView) {
		this.printableView = printableView;
	}

	protected void setClientProperties(JComponent c) {
		if (c != null) {
			c.putClientProperty(NewModelView.class, this);
		}
	}

	public void addMouseListener(MouseListener ml) {
		if (view != null) {
			view.addMouseListener(ml);
		}
	}
}
