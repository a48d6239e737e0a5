/*
 * Checks RemoteProcessRunner by starting this class's main in a child JVM: the child sees the
 * parent's user.home, its printed line reaches the logger, and its exit code decides the result.
 */
package spry.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RemoteProcessRunnerTest {

	/** Run in the child: writes the file args[0] in user.home, prints a line, exits with args[1]. */
	public static void main(String[] args) throws Exception {
		// Written under the child's user.home, which the runner passes on, so the parent finds it
		// in its temporary home.
		Files.writeString(Path.of(System.getProperty("user.home"), args[0]), "ran");
		System.out.println("child done");
		System.exit(Integer.parseInt(args[1]));
	}

	@Test
	void runsMainInChildJvm(@TempDir Path home) throws Exception {
		String oldHome = System.getProperty("user.home");
		List<String> logged = new ArrayList<>();
		Logger log = Logger.getLogger("spry.test.remote");
		// Collects each logged message so the child's output can be checked.
		log.addHandler(new Handler() {
			public void publish(LogRecord r) { logged.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		});
		// Set before the runs because the runner reads user.home when it builds the command.
		System.setProperty("user.home", home.toString());
		try {
			assertTrue(RemoteProcessRunner.runRemoteProcess(getClass().getName(), List.of("ok", "0"), log));
			assertTrue(Files.exists(home.resolve("ok")));
			assertTrue(logged.stream().anyMatch(l -> l.endsWith("child done")), logged.toString());
			// Exit code 3 is reported as false.
			assertFalse(RemoteProcessRunner.runRemoteProcess(getClass().getName(), List.of("failed", "3"), log));
		} finally {
			// Restores user.home even when an assertion fails.
			System.setProperty("user.home", oldHome);
		}
	}
}
