/*
 * Tests the UDP echo server by running it on a spare port and checking that datagrams come back
 * byte for byte, and that main prints an error for each bad argument instead of serving.
 * startServer is public so the client test can use it to get a live server to ping.
 */
package jc.net.udp.mirror.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class JcUdpMirrorServerTest {

	/** Starts the server on a free port on a daemon thread (its constructor never returns) and returns the port once it echoes. */
	public static int startServer() throws Exception {
		final int port;
		try (DatagramSocket s = new DatagramSocket()) {
			// The port comes from the system through a throwaway socket, which is closed before
			// the server binds it.
			port = s.getLocalPort();
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					new JcUdpMirrorServer(port);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		});
		// Daemon, so the server thread does not keep the JVM alive after the tests finish.
		t.setDaemon(true);
		t.start();
		try (DatagramSocket probe = new DatagramSocket()) {
			probe.setSoTimeout(100);
			DatagramPacket p = new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), port);
			// Sends a one-byte probe and waits 100 ms for the echo, for up to 51 tries (about 5
			// s), then rethrows the last timeout.
			for (int i = 0;; i++) {
				probe.send(p);
				try {
					// receive fills p with the echo, whose sender is the server, so the next send
					// still targets the same port.
					probe.receive(p);
					return port;
				} catch (SocketTimeoutException e) {
					if (i == 50) throw e;
				}
			}
		}
	}

	@Test
	public void echoesEachDatagramUnchanged() throws Exception {
		int port = startServer();
		// 3000 bytes, repeatable through seed 1; the 10240-byte receive buffer fits both payloads.
		byte[] large = new byte[3000];
		new Random(1).nextBytes(large);
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(2000);
			for (byte[] sent : new byte[][] { "small".getBytes(), large }) {
				s.send(new DatagramPacket(sent, sent.length, InetAddress.getLoopbackAddress(), port));
				DatagramPacket got = new DatagramPacket(new byte[10240], 10240);
				s.receive(got);
				// Only the received length is compared, since the rest of the buffer stays zero.
				assertArrayEquals(sent, Arrays.copyOf(got.getData(), got.getLength()));
			}
		}
	}

	@Test(timeout = 10000)
	public void mainReportsMissingNonNumericAndUnbindablePort() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Captures what main prints; the original stream is restored in finally even if a call
		// throws.
		System.setOut(new PrintStream(out, true));
		int taken;
		try (DatagramSocket s = new DatagramSocket()) {
			taken = s.getLocalPort();
			JcUdpMirrorServer.main(new String[0]);
			JcUdpMirrorServer.main(new String[] { "abc" });
			// s still holds this port, so the server cannot bind it and main must report that; the
			// timeout ends the test if any call blocks.
			JcUdpMirrorServer.main(new String[] { "" + taken });
		} finally {
			System.setOut(console);
		}
		String text = out.toString();
		assertTrue(text, text.contains("Wrong number of parameters specified!"));
		assertTrue(text, text.contains("Wrong number format"));
		assertTrue(text, text.contains("Could not bind to port " + taken));
	}

}
