package spry.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Accepts data files sent to this machine and writes them into a folder.
 * Each connection carries one file: its name (DataOutputStream.writeUTF), its length in bytes
 * (writeLong), then the bytes. The file is written under a ".part" name and renamed when complete.
 */
public class ListenServer {
	private static final Logger logger = Logger.getLogger("spry.server");
	private static ListenServer instance = null;
	private ServerSocket serverSocket = null;
	private Thread acceptThread = null;

	public static synchronized ListenServer getInstance() {
		if (instance == null) instance = new ListenServer();
		return instance;
	}

	/** Starts listening on the port in the background, unless already listening. */
	public synchronized void run(File incomingDir, int port) {
		if (serverSocket != null) return;
		try {
			ServerSocket ss = new ServerSocket(port);
			serverSocket = ss;
			acceptThread = new Thread(() -> accept(ss, incomingDir), "ListenServer");
			acceptThread.setDaemon(true);
			acceptThread.start();
		} catch (IOException io) {
			logger.warning("Could not listen on port " + port + ": " + io);
		}
	}

	/** Stops listening; the port is free again when this returns. */
	public synchronized void stop() {
		if (serverSocket == null) return;
		try {
			serverSocket.close();
			acceptThread.join(5000);
		} catch (IOException | InterruptedException e) {
			logger.warning(e.toString());
		}
		serverSocket = null;
	}

	private void accept(ServerSocket ss, File incomingDir) {
		while (!ss.isClosed()) {
			try (Socket s = ss.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
				File out = new File(incomingDir, new File(in.readUTF()).getName());
				long remaining = in.readLong();
				File part = new File(incomingDir, out.getName() + ".part");
				try (OutputStream os = new FileOutputStream(part)) {
					byte[] buf = new byte[65536];
					while (remaining > 0) {
						int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
						if (n < 0) throw new IOException("connection closed before the end of " + out.getName());
						os.write(buf, 0, n);
						remaining -= n;
					}
				}
				if (!part.renameTo(out)) logger.warning("Could not write " + out);
			} catch (IOException io) {
				if (!ss.isClosed()) logger.warning("Receiving file: " + io);
			}
		}
	}
}
