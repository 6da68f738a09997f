/*
 * Command-line UDP echo server that sends every datagram it receives back to its sender unchanged.
 * main parses the port from the first argument and builds the server. The constructor binds the
 * socket and never returns, because it runs the endless receive-and-send loop. Each setup error is
 * reported on the console.
 */
package jc.net.udp.mirror.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class JcUdpMirrorServer {

	public static final int		VERSION	= 1;
	public static String		TITLE	= "JC UDP Mirror Server v" + VERSION;

	private final DatagramSocket mSocket;

	public static void main(String[] args) {

		System.out.println(TITLE + " Parameters: [udp listening port]");

		int port = -1;
		try {
			port = Integer.parseInt(args[0]);

			// The constructor blocks in its loop, so main finishes only when setup fails.
			new JcUdpMirrorServer(port);
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("Wrong number of parameters specified!");
			e.printStackTrace();
		} catch (NumberFormatException e) {
			System.out.println("Wrong number format of of parameter specified!");
			e.printStackTrace();
		} catch (SocketException e) {
			System.out.println("Could not bind to port " + port);
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("Unknown Exception: ");
			e.printStackTrace();
		}
	}

	public JcUdpMirrorServer(int pPort) throws SocketException {
		// Binds the given port on all local addresses. A port already in use throws
		// SocketException, which main reports.
		mSocket = new DatagramSocket(pPort);
		System.out.println("Listening on port " + pPort);
		runMainLoop();
	}

	private void runMainLoop() {
		// After each receive the packet length holds the received size, so it is reset to the
		// whole buffer before the next receive.
		byte[] packetBuffer = new byte[1024*10];
		DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
		while (true) {
			try {
				// W, R and S mark waiting, received and sent, so a line that ends early shows
				// which step is blocked.
				System.out.print("W");
				packet.setLength(packetBuffer.length);
				mSocket.receive(packet);
				System.out.print("R");
				// After receive, the packet carries the sender's address and the received length,
				// so send returns exactly those bytes to that sender.
				mSocket.send(packet);
				System.out.print("S");
				System.out.println();
				
			} catch (IOException e) {
				System.err.println("Exception: " + e);
			}
		}
	}

}
