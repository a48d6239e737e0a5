package spry.ui.view;

import javax.swing.JComponent;

/**
 * A report of a data store shown in a file's view: it builds its model from the store, then its
 * component.
 */
public abstract class NewModelView implements Comparable<NewModelView> {

	/** Builds the model of the store. */
	public abstract void recreateModel(spry.model.DataStore value) throws IllegalAccessException, InstantiationException;

	/** Builds the component that shows the model. */
	public abstract void createView();

	/** Lets go of the model, listeners included. */
	public abstract void close();

	/** The component shown on screen. */
	public abstract JComponent getView();

	/** The component that is printed. */
	public abstract JComponent getPrintableView();
}
