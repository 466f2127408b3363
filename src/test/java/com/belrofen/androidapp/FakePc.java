package com.belrofen.androidapp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The PC's side of the protocol, played on loopback for the tests: it takes the app's UDP
 * packets on the port, connects back on the handshake and keeps the control lines it is sent.
 */
class FakePc implements AutoCloseable {
	static final byte[] MAC = { 0, 0x11, 0x22, 0x33, 0x44, (byte)0x99 };
	final DatagramSocket udp;
	final BlockingQueue<String> packets = new LinkedBlockingQueue<String>();
	final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private Socket control;
	private Writer writer;
	volatile boolean answerHandshake = true;

	FakePc(String address) throws Exception {
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(address, Connection.port));
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
						udp.receive(p);
						String data = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
						if (!data.equals("ping-v1")) packets.add(data);
						if (data.equals("getmac"))
							udp.send(new DatagramPacket(MAC, 6, p.getAddress(), Connection.port + 1));
						if (data.equals("x10androidapp-v1") && answerHandshake && control == null)
							connectBack(p.getAddress());
					}
				} catch (Exception e) { }
			}
		});
		t.setDaemon(true);
		t.start();
	}

	void refuseHandshake() {
		answerHandshake = false;
	}

	private synchronized void connectBack(InetAddress app) {
		for (int i = 0; control == null; i++) {
			try {
				control = new Socket(app, Connection.port);
			} catch (Exception e) {
				if (i == 50) return; // not listening: the next handshake tries again
				try { Thread.sleep(20); } catch (InterruptedException e2) { }
			}
		}
		try {
			writer = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8);
		} catch (Exception e) { }
		final Socket s = control;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					String line;
					while ((line = reader.readLine()) != null) lines.add(line);
				} catch (Exception e) { }
			}
		});
		t.setDaemon(true);
		t.start();
	}

	synchronized void send(String line) throws Exception {
		writer.write(line + "\n");
		writer.flush();
	}

	/** Opens a data socket to the app and names it on the control line with the given command. */
	DataOutputStream data(int id, String command) throws Exception {
		dataSocket = new Socket("127.0.0.1", Connection.port + 1);
		DataOutputStream d = new DataOutputStream(dataSocket.getOutputStream());
		d.writeShort(id);
		d.flush();
		Thread.sleep(100);
		send(command + id);
		return d;
	}
	Socket dataSocket;

	/** A picture file's bytes. */
	static byte[] png(int width, int height) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** An image record: int4 n, int4 n + 100, n bytes. */
	static void image(DataOutputStream d, byte[] image) throws Exception {
		d.writeInt(image.length);
		d.writeInt(image.length + 100);
		d.write(image);
	}

	static void string(DataOutputStream d, String s) throws Exception {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		d.write(b.length);
		d.write(b);
	}

	/** The next control line that starts with the prefix; the others before it are dropped. */
	String next(String prefix) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			String line = lines.poll(50, TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(prefix)) return line;
			Sim.idle();
		}
		throw new AssertionError("no line " + prefix);
	}

	String nextPacket() throws Exception {
		long end = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < end) {
			String p = packets.poll(20, TimeUnit.MILLISECONDS);
			if (p != null) return p;
			Sim.idle();
		}
		throw new AssertionError("no packet");
	}

	public void close() throws Exception {
		udp.close();
		if (control != null && !control.isClosed()) {
			control.setSoLinger(true, 0); // gone at once: the app sees a reset
			control.close();
		}
	}
}
