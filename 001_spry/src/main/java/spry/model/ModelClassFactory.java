package spry.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Keeps one instance per name of a model class, made by the class's create function on first
 * request, so that equal names share an object.
 */
public class ModelClassFactory<T extends ModelClass> {
	private static final Map<Class<?>, ModelClassFactory<?>> factories = new HashMap<>();

	private final Map<String, T> members = new HashMap<>();
	private Function<String, T> createFunc;

	@SuppressWarnings("unchecked")
	public static synchronized <T extends ModelClass> ModelClassFactory<T> getFactory(Class<T> type) {
		return (ModelClassFactory<T>) factories.computeIfAbsent(type, k -> new ModelClassFactory<T>());
	}

	public Function<String, T> getCreateFunc() {
		return createFunc;
	}

	public void setCreateFunc(Function<String, T> createFunc) {
		this.createFunc = createFunc;
	}

	/** The member with this name; made with the create function when missing and create is true. */
	public synchronized T getMember(String name, boolean create) {
		T member = members.get(name);
		if (member == null && create && createFunc != null) {
			member = createFunc.apply(name);
			members.put(name, member);
		}
		return member;
	}
}
