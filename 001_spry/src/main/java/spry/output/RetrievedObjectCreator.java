package spry.output;

/**
 * Implemented by a table model whose rows are read back from the database: makes the object for
 * the next row read, which the model then fills through its setValue.
 */
public interface RetrievedObjectCreator<T> {
	T instantiateNextRow();
}
