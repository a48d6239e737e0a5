package spry.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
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
		cmd.add(getClassPath());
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

	/** The class path, with the entries of a loader that a launcher may have added on top of it. */
	private static String getClassPath() {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader cl = RemoteProcessRunner.class.getClassLoader(); cl instanceof URLClassLoader; cl = cl.getParent()) {
			for (URL url : ((URLClassLoader) cl).getURLs()) {
				if ("file".equals(url.getProtocol())) cp.append(File.pathSeparator).append(new File(url.getPath()).getPath());
			}
		}
		return cp.toString();
	}
}
