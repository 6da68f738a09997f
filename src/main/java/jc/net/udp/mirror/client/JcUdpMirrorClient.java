/*
 * Measures UDP round-trip time and plots it in a Swing window, one vertical bar per reply.
 * Pressing Go saves the address, opens a fresh socket and starts a sender thread and a receiver
 * thread that share it. The sender writes the current time into each packet every 100 ms. The
 * receiver reads that time back from the echoed packet, shows the delta in the status field and
 * draws a bar for it. Pressing Go again closes the old socket and starts new threads, which
 * replace the old ones.
 */
package jc.net.udp.mirror.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class JcUdpMirrorClient extends JFrame {

	private static final long	serialVersionUID	= -1840721989455090487L;

	public static final int		VERSION				= 1;
	public static String		TITLE				= "JC UDP Mirror Client v" + VERSION;



	public static void main(String[] args) {
		new JcUdpMirrorClient();
	}


	/**
	 * Holds the last address entered; it fills the text field at start-up and is rewritten on
	 * every Go.
	 */
	private final Preferences	mPrefs				= Preferences.userNodeForPackage(getClass());
	public static final String	PREF_ADDRESS		= "address";

	private final JTextField	gTxtAddress;
	private final JPanel		gPanDisplay;
	private DatagramSocket		mSocket;

	/**
	 * Each loop stores its own thread here and runs only while it is still the stored one, so
	 * starting a new pair makes an earlier loop end at its next check.
	 */
	private volatile Thread		mReceiverThread;
	private volatile Thread		mSenderThread;
	private JTextField			gTxtStatus;

	public JcUdpMirrorClient() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle(TITLE);

		this.setLayout(new BorderLayout());

		JPanel p = new JPanel(new BorderLayout());
		this.add(p, BorderLayout.NORTH);

		p.add(new JLabel("Address [address:port]: "), BorderLayout.WEST);

		p.add(gTxtAddress = new JTextField());
		gTxtAddress.setText(mPrefs.get(PREF_ADDRESS, "mirror.example:10111"));

		JButton b;
		p.add(b = new JButton("Go!"), BorderLayout.EAST);
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent pArg0) {
				gBtnGo_Click();
			}
		});

		this.add(gPanDisplay = new JPanel());
		gPanDisplay.setBorder(new TitledBorder("Ficken!"));
		Dimension d = new Dimension(300, 100);
		gPanDisplay.setMinimumSize(d);
		gPanDisplay.setPreferredSize(d);
		gPanDisplay.setMaximumSize(d);

		JPanel p1 = new JPanel(new BorderLayout());
		this.add(p1, BorderLayout.SOUTH);

		p1.add(new JLabel("Status: "), BorderLayout.WEST);
		p1.add(gTxtStatus = new JTextField());

		pack();
		setVisible(true);
	}


	/**
	 * The address text must be host:port. Parse errors are shown in a dialog and no threads are
	 * started.
	 */
	protected void gBtnGo_Click() {
		mPrefs.put(PREF_ADDRESS, gTxtAddress.getText());

		try {
			/* sample test url: google.de:80 */
			String[] fullAdA = gTxtAddress.getText().split(":");
			final String adr = fullAdA[0];
			// Text with no colon leaves index 1 missing, which the ArrayIndexOutOfBoundsException
			// handler below reports. Anything after a second colon is ignored.
			final int port = Integer.parseInt(fullAdA[1]);
			if (mSocket != null) {
				// Closing the old socket makes the old receiver's blocked receive throw, so that
				// thread can reach its loop check and exit.
				mSocket.close();
			}
			mSocket = new DatagramSocket();

			new Thread(new Runnable() {
				public void run() {
					runReceiverLoop();
				}
			}).start();


			new Thread(new Runnable() {
				public void run() {
					runSenderLoop(adr, port);
				}
			}).start();
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this,
					"Wrong number format! Could not convert port to number!");
		} catch (ArrayIndexOutOfBoundsException e) {
			JOptionPane.showMessageDialog(this,
					"Wrong format! Please specify address and port! Example: google.de:80");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Unknown Exception: " + e);
		}
	}

	protected void runReceiverLoop() {
		mReceiverThread = Thread.currentThread();
		int displayX = 0;
		
		byte[] packetBuffer = new byte[1024 * 10];
		ByteBuffer bb = ByteBuffer.wrap(packetBuffer);
		DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);

		while (!mSocket.isClosed() && (mReceiverThread == Thread.currentThread())) {
			try {
				mSocket.receive(packet);

				// The first 8 bytes of the echoed packet are the millisecond time written by the
				// sender.
				final long sendTimeMs = bb.getLong(0);
				final long deltaMs = System.currentTimeMillis() - sendTimeMs;
				// The cast applies before the division. A packet sent at 1000 and received at 1046
				// gives 46 ms and a bar 23 pixels long.
				final int barSize = (int) deltaMs / 2;
				System.out.println(barSize);

				// The column is copied so the queued drawing uses this packet's position even
				// after displayX moves on.
				final int barX = displayX;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						gTxtStatus.setText("ping RTT: " + deltaMs + " ms");
						// Draws straight onto the panel, so bars are lost on any repaint of the panel.
						Graphics g = gPanDisplay.getGraphics();
						// Overdrawing the column in the background colour first erases the bar
						// left from the previous pass.
						g.setColor(getBackground());
						g.drawLine(barX, 0, barX, JcUdpMirrorClient.this.getHeight());

						g.setColor(Color.CYAN);
						g.drawLine(barX, 0, barX, barSize);
						g.dispose();
					}
				});

				// The column steps right one pixel per reply and wraps. With a 300-pixel panel it
				// goes from 300 to 301 and then back to 1.
				displayX++;
				if (displayX > gPanDisplay.getWidth()) {
					displayX -= gPanDisplay.getWidth();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	void runSenderLoop(String pAdr, int pPort) {
		mSenderThread = Thread.currentThread();
		try {
			byte[] packetBuffer = new byte[64];
			ByteBuffer bb = ByteBuffer.wrap(packetBuffer);
			DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
			// Every send reuses this packet and its destination. Only the first 8 bytes change,
			// and the other 56 stay zero.
			packet.setSocketAddress(new InetSocketAddress(pAdr, pPort));
			while (!mSocket.isClosed() && (mSenderThread == Thread.currentThread())) {
				try {
					bb.putLong(0, System.currentTimeMillis());
					mSocket.send(packet);
					
					try {
						// This pause sets the rate at about ten probes per second.
						Thread.sleep(100);
					} catch (Exception e) {
					}
					
				} catch (IOException e) {
					System.err.println("Exception: " + e);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(JcUdpMirrorClient.this, "Unknown Exception: " + e);
				}
			});
		}

	}

}
