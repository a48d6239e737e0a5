package spry.ui.util;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * A small window with a progress bar that follows a SwingWorker's progress (0-100) and closes
 * when the worker is done.
 */
public class ProgressDialog extends JDialog implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private JProgressBar progressBar = new JProgressBar(0, 100);

	public ProgressDialog(JFrame owner, String title) {
		super(owner, title, false);
		progressBar.setStringPainted(true);
		getContentPane().add(progressBar, BorderLayout.CENTER);
		setSize(300, 70);
		setLocationRelativeTo(owner);
	}

	/** Listens to the worker and shows the dialog; it goes away when the worker is done. */
	public void setupPropertyChangeListener(SwingWorker<?, ?> worker) {
		worker.addPropertyChangeListener(this);
		setVisible(true);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// SwingWorker fires its bound properties on the event dispatch thread.
		if ("progress".equals(evt.getPropertyName())) {
			progressBar.setValue((Integer) evt.getNewValue());
		} else if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
			dispose();
		}
	}
}
