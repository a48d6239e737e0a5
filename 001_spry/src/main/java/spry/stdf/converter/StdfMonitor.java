package spry.stdf.converter;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * Watches a folder and hands each file that arrives in it (created or moved in) to the handler,
 * once, when its size has not changed for a second. Files already in the folder are left alone.
 */
public class StdfMonitor implements Runnable {
	private static final long POLL_MS = 250;
	private static final long SETTLE_MS = 1000;
	private static Logger logger = Logger.getLogger("spry.stdf.converter");

	private final Path dir;
	private final Predicate<Path> filter;
	private final Consumer<Path> handler;
	private final BooleanSupplier stop;

	/**
	 * @param filter the files to hand on; null for all
	 * @param stop run() returns once it says true; null to run until the thread is interrupted
	 */
	public StdfMonitor(Path dir, Predicate<Path> filter, Consumer<Path> handler, BooleanSupplier stop) {
		this.dir = dir;
		this.filter = filter;
		this.handler = handler;
		this.stop = stop;
	}

	@Override
	public void run() {
		// each file that arrived and is not handed on yet: its last size and when that was seen
		Map<Path, long[]> arrived = new LinkedHashMap<>();
		try (WatchService watcher = dir.getFileSystem().newWatchService()) {
			dir.register(watcher, ENTRY_CREATE);
			while (!Thread.currentThread().isInterrupted() && (stop == null || !stop.getAsBoolean())) {
				WatchKey key = watcher.poll(POLL_MS, TimeUnit.MILLISECONDS);
				if (key != null) {
					for (WatchEvent<?> event : key.pollEvents())
						if (event.kind() == ENTRY_CREATE)
							arrived.put(dir.resolve((Path) event.context()), new long[] { -1, 0 });
					key.reset();
				}
				long now = System.currentTimeMillis();
				for (Iterator<Map.Entry<Path, long[]>> it = arrived.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Path, long[]> e = it.next();
					Path p = e.getKey();
					long size;
					try {
						size = Files.isRegularFile(p) ? Files.size(p) : -2;
					} catch (IOException gone) {
						size = -2;
					}
					if (size == -2) {
						// gone again (moved on) or a folder
						it.remove();
					} else if (size != e.getValue()[0]) {
						e.setValue(new long[] { size, now });
					} else if (now - e.getValue()[1] >= SETTLE_MS) {
						it.remove();
						if (filter == null || filter.test(p))
							handle(p);
					}
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			logger.severe("Cannot watch " + dir + ": " + e);
		}
	}

	private void handle(Path p) {
		try {
			handler.accept(p);
		} catch (RuntimeException e) {
			logger.warning("Handling " + p + " failed: " + e);
		}
	}
}
