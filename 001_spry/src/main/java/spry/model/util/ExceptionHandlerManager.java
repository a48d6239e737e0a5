package spry.model.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands the exceptions that the model catches to the handlers the application installs (the
 * window shows them to the user). With no handler installed they are logged.
 */
public class ExceptionHandlerManager {
	public interface ExceptionHandler {
		void handleException(Throwable t);
	}

	private static final ExceptionHandlerManager instance = new ExceptionHandlerManager();

	private final List<ExceptionHandler> handlers = new CopyOnWriteArrayList<ExceptionHandler>();

	public static ExceptionHandlerManager getInstance() {
		return instance;
	}

	public void addExceptionHandler(ExceptionHandler handler) {
		if (handler != null && !handlers.contains(handler)) handlers.add(handler);
	}

	public void handleException(Throwable t) {
		if (handlers.isEmpty()) {
			Logger.getLogger("spry.model.util").log(Level.SEVERE, String.valueOf(t), t);
		}
		for (ExceptionHandler h : handlers) {
			h.handleException(t);
		}
	}
}
