package spry.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs a class's main in a child JVM that has this JVM's class path and user home.
 */
public class RemoteProcessRunner {

	/**
	 * Logs the child's output line by line and waits for it to end.
	 * @return true when the child exits with 0
	 */
	public static boolean runRemoteProcess(String className, List<String> args, Logger log) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-Duser.home=" + System.getProperty("user.home"));
		cmd.add(className);
		cmd.addAll(args);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String line = br.readLine(); line != null; line = br.readLine()) log.info(className + ": " + line);
		}
		int exit = p.waitFor();
		if (exit != 0) log.warning(className + " exited with " + exit);
		return exit == 0;
	}
}
