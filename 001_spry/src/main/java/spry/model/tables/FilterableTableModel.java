package spry.model.tables;

/**
 * A table whose rows or columns follow the current view's part and test filters; recreateTable
 * builds it again when they change.
 */
public interface FilterableTableModel {

	void recreateTable();
}
