package spry.model;

/**
 * One pass of material through a test step.
 */
public interface Insertion {
	String getId();
}
