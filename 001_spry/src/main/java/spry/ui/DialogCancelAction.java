package spry.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes (disposes) the dialog or window it is given.
 */
public class DialogCancelAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private Window dialog;

	public DialogCancelAction(Window dialog) {
		super("Cancel");
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
