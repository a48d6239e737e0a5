package spry.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sends one file to ListenServer over loopback and checks that it arrives byte for byte and that
 * stop frees the port.
 */
class ListenServerTest {

	@Test
	void receivesFileOnLoopback(@TempDir Path tmp) throws Exception {
		File incoming = Files.createDirectory(tmp.resolve("server_incoming")).toFile();
		int port;
		// Binds port 0 to get a free port from the system, then closes it for the server to take.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		byte[] data = new byte[200_000];
		// A fixed seed gives the same 200,000 bytes each run, more than the server's 65,536-byte
		// buffer, so at least four reads are needed.
		new Random(1).nextBytes(data);
		ListenServer.getInstance().run(incoming, port);
		try {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port); DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
				// The server keeps only the last part of the name, so ../elsewhere/lot1.stdf is
				// written as lot1.stdf inside incoming.
				out.writeUTF("../elsewhere/lot1.stdf");
				out.writeLong(data.length);
				out.write(data);
			}
			File f = new File(incoming, "lot1.stdf");
			// Polls up to 200 × 25 ms, about 5 seconds, since the file only gets its final name
			// once complete.
			for (int i = 0; i < 200 && !f.exists(); i++) Thread.sleep(25);
			assertArrayEquals(data, Files.readAllBytes(f.toPath()));
		} finally {
			ListenServer.getInstance().stop();
		}
		// After stop the port refuses connections.
		assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
	}
}
