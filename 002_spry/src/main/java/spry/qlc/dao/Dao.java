package spry.qlc.dao;

import java.util.List;
import java.util.Optional;

public interface Dao<T> {
	Optional<T> get(long id);

	List<T> getAll();

	/** @return false when the object was already stored */
	boolean save(T t);

	void delete(T t);

	void createTable();
}
