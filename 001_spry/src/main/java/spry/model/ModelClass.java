package spry.model;

/**
 * A model object known by a text identifier.
 */
public interface ModelClass {
	String getIdentifier();

	void setIdentifier(String value);
}
