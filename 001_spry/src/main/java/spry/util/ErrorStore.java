package spry.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Collects the errors found while reading a file and logs each one as it is added.
 */
public class ErrorStore {
	private final Logger logger;
	private final List<String> errors = new ArrayList<String>();

	public ErrorStore(Logger logger) {
		this.logger = logger;
	}

	public synchronized void addError(String message) {
		errors.add(message);
		if (logger != null) logger.warning(message);
	}

	public synchronized List<String> getErrors() {
		return Collections.unmodifiableList(new ArrayList<String>(errors));
	}
}
