/*
 * Drives the mirror client's Swing window end to end: each test types an address into its address
 * field, clicks its first button on the event thread, then polls the window, the screen or a raw
 * UDP socket for the effect. Private widgets are reached by reflection on their field names. The
 * saved "address" preference is captured before each test and put back afterwards.
 */
package jc.net.udp.mirror.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jc.net.udp.mirror.server.JcUdpMirrorServerTest;

/** Needs a display: run under xvfb-run where there is none. */
public class JcUdpMirrorClientTest {

	/**
	 * Same preference node the client uses, so the test can read what it remembers and restore it.
	 */
	private final Preferences	mPrefs	= Preferences.userNodeForPackage(JcUdpMirrorClient.class);
	private String				mSavedAddress;
	private JcUdpMirrorClient	mClient;

	@Before
	public void setUp() {
		// Read before the client is built; null means no address was stored, which tearDown turns
		// back into a removal.
		mSavedAddress = mPrefs.get("address", null);
		mClient = new JcUdpMirrorClient();
	}

	@After
	public void tearDown() {
		mClient.dispose();
		if (mSavedAddress == null) mPrefs.remove("address");
		else mPrefs.put("address", mSavedAddress);
	}

	@Test
	public void goPingsRemembersAndRestartsTowardsNewAddress() throws Exception {
		// A running echo server is needed so the client's pings come back and produce an RTT.
		String address = "localhost:" + JcUdpMirrorServerTest.startServer();
		click(address);
		JTextField status = (JTextField) field(mClient, "gTxtStatus");
		// A 20 by 1 pixel strip at the top left of the display panel, where the first echo bars
		// appear.
		Rectangle topRow = new Rectangle(((Component) field(mClient, "gPanDisplay")).getLocationOnScreen(), new java.awt.Dimension(20, 1));
		Robot robot = new Robot();
		boolean cyanBar = false;
		// Polls every 50 ms for up to 5 s until one pass sees both a cyan pixel and an RTT status
		// line; cyanBar is recomputed on each pass.
		for (long end = System.currentTimeMillis() + 5000; !(cyanBar && status.getText().matches("ping RTT: \\d+ ms"))
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			cyanBar = hasCyan(robot.createScreenCapture(topRow));
		}
		assertTrue(status.getText(), status.getText().matches("ping RTT: \\d+ ms"));
		assertTrue(cyanBar);

		// Pressing Go stores the address, and a fresh client starts with it in its address field.
		assertEquals(address, mPrefs.get("address", null));
		JcUdpMirrorClient next = new JcUdpMirrorClient();
		assertEquals(address, ((JTextField) field(next, "gTxtAddress")).getText());
		next.dispose();

		// A bare socket becomes the new target so the raw ping datagram can be inspected directly.
		try (DatagramSocket peer = new DatagramSocket()) {
			peer.setSoTimeout(2000);
			click("localhost:" + peer.getLocalPort());
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			peer.receive(p);
			// Each ping is 64 bytes; its first 8 bytes, read as a big-endian long, must be within
			// 5 s of the current time in milliseconds.
			assertEquals(64, p.getLength());
			assertTrue(Math.abs(System.currentTimeMillis() - ByteBuffer.wrap(p.getData()).getLong(0)) < 5000);
		}
	}

	@Test
	public void malformedAddressShowsDialogAndNoRtt() throws Exception {
		// No port after the host, so the client opens a dialog instead of pinging.
		click("localhost");
		JDialog dialog = null;
		for (long end = System.currentTimeMillis() + 5000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
			}
		}
		assertNotNull(dialog);
		dialog.dispose();
		// Gives a ping time to report, if one had started, before checking that the status is
		// still empty.
		Thread.sleep(300);
		assertEquals("", ((JTextField) field(mClient, "gTxtStatus")).getText());
	}

	/** Types the address and clicks Go! on the event thread, without waiting for a dialog it opens. */
	private void click(String pAddress) throws Exception {
		((JTextField) field(mClient, "gTxtAddress")).setText(pAddress);
		// The first button found depth-first in the content pane is the one clicked.
		final JButton go = findButton(mClient.getContentPane());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				go.doClick();
			}
		});
	}

	private static JButton findButton(Container pContainer) {
		for (Component c : pContainer.getComponents()) {
			if (c instanceof JButton) return (JButton) c;
			// Nested containers are searched before later siblings; the method yields null when
			// the tree holds no button.
			JButton b = c instanceof Container ? findButton((Container) c) : null;
			if (b != null) return b;
		}
		return null;
	}

	private static Object field(JcUdpMirrorClient pClient, String pName) throws Exception {
		// getDeclaredField sees only fields declared on JcUdpMirrorClient itself; setAccessible
		// lets private ones be read.
		java.lang.reflect.Field f = JcUdpMirrorClient.class.getDeclaredField(pName);
		f.setAccessible(true);
		return f.get(pClient);
	}

	/** The bars are drawn from the top edge, one column per echo, starting at the left. */
	private static boolean hasCyan(BufferedImage pRow) {
		for (int x = 0; x < pRow.getWidth(); x++) {
			// Exact ARGB match, alpha included, so shades close to cyan do not count.
			if (pRow.getRGB(x, 0) == Color.CYAN.getRGB()) return true;
		}
		return false;
	}

}
