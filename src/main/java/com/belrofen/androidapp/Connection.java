/*
 * Holds all process-wide networking state in static fields. The phone listens on TCP and sends UDP
 * datagrams so that the server connects back to it. openTCPConnection starts two threads. The
 * first accepts one control connection on port, then reads UTF-8 lines and hands each to the
 * registered tcpReceiver listeners. The second accepts data connections on port+1, reads a 2-byte
 * id from each and parks it in a map for getDataSocket. The connected and connecting flags keep
 * both loops running, and the three callbacks report the outcome from those threads.
 * closeConnection resets the flags, sockets and map so a later openTCPConnection can bind the
 * ports again.
 */
package com.belrofen.androidapp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class Connection {
	
	/**
	 * Used for the control TCP socket and all outgoing UDP; port + 1 serves the data connections
	 * and the MAC reply.
	 */
	public static int port = 8869;
	public static String broadcastIP = "255.255.255.255";
	/**
	 * connecting is set by openTCPConnection and cleared on accept or failure; connected holds
	 * while the control socket is up.
	 */
	public static boolean connected, connecting;
	private static ServerSocket servsock, datalistensock;
	private static Socket sock;
	private static CharsetEncoder utf8Encoder;
	private static CharsetDecoder utf8Decoder;
	/**
	 * Data sockets that have arrived but are not yet claimed, keyed by their 16-bit id.
	 */
	private static HashMap<Integer, Socket> availabledatasocks;
	private static Thread connThread, dataConnListenThread;
	private static TimerTask pingTimer;
	
	public static boolean broadcastUDP(String data) {
		try {
			MulticastSocket s = new MulticastSocket();
			s.setBroadcast(true);
			// An unsupported charset name throws UnsupportedEncodingException, an IOException, so
			// it also yields false.
			byte[] bytdat = data.getBytes("ascii");
			DatagramPacket pack = new DatagramPacket(bytdat, bytdat.length, InetAddress.getByName(broadcastIP), port);
			s.send(pack);
			s.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	public static boolean sendUDP(String destIP, String data) {
		try {
			MulticastSocket s = new MulticastSocket();
			byte[] bytdat = data.getBytes("ascii");
			DatagramPacket pack = new DatagramPacket(bytdat, bytdat.length, InetAddress.getByName(destIP), port);
			s.send(pack);
			s.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	public static byte[] getMACAddress(String destIP) {
		DatagramSocket macsock = null;
		try {
			// Binds before sending "getmac" so the reply cannot arrive before anyone listens; it
			// waits at most 3 s. The whole 6-byte buffer is returned, so a shorter reply leaves
			// zeros at the end.
			macsock = new DatagramSocket(port + 1);
			macsock.setSoTimeout(3000);
			byte[] buffer = new byte[6];
			DatagramPacket pack = new DatagramPacket(buffer, buffer.length);
			sendUDP(destIP, "getmac");
			macsock.receive(pack);
			return pack.getData();
		} catch (Exception e) {
			return null;
		} finally {
			if (macsock != null) macsock.close();
		}
	}
	
	/**
	 * A 6-byte MAC gives 6 + 16 × 6 = 102 bytes, broadcast to broadcastIP on port; any exception,
	 * including a null MAC, returns false.
	 */
	public static boolean wakeOnLAN(byte[] MAC) {
		try {
			//Build the packet to send, comprising the synchronisation segment and MAC address repeated 16 times
			byte[] bytes = new byte[6 + (16 * MAC.length)];
			
			//Write the synchronisation segment (six 0xFF bytes)
			for (int i = 0; i < 6; i++)
				bytes[i] = (byte)0xFF;
			
			//Write the MAC address
			for (int i = 6; i < bytes.length; i += MAC.length)
				System.arraycopy(MAC, 0, bytes, i, MAC.length);
			
			MulticastSocket s = new MulticastSocket();
			DatagramPacket pack = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(broadcastIP), port);
			s.send(pack);
			s.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Guarded by the class lock, which both synchronized statics and the copy step share.
	 */
	private static List<tcpReceiver> _receivedListeners = new ArrayList<tcpReceiver>();
	public static synchronized void addEventListener(tcpReceiver listener) {
		_receivedListeners.add(listener);
    }
	public static synchronized void removeEventListener(tcpReceiver listener) {
		_receivedListeners.remove(listener);
	}
	/**
	 * Blank lines are dropped; every other line reaches each listener together with its first
	 * character.
	 */
	private static void fireReceivedEvent(String data) {
    	if (data.length() == 0) return;
		// A copy, so that listeners may add or remove themselves, or be added from other threads
		Iterator<tcpReceiver> i;
		synchronized (Connection.class) {
			i = new ArrayList<tcpReceiver>(_receivedListeners).iterator();
		}
		try {
			while (i.hasNext()) {
				i.next().tcpReceived(data.charAt(0), data);
			}
		} catch (ConcurrentModificationException e) { }
	}
    
	public static void openTCPConnection() {
		//Create decoder and encoder
		Charset charset = Charset.forName("UTF-8");
		utf8Decoder = charset.newDecoder();
		utf8Encoder = charset.newEncoder();
		
		availabledatasocks = new HashMap<Integer, Socket>();
		// Set before either thread starts: the data listener runs only while this holds
		connecting = true;
		
		//These objects will be used to send and receive
		connThread = new Thread(new Runnable() {
			public void run() {
				try {
					connecting = true;
					
					//Accept connection
					servsock = new ServerSocket(port); 
					// Only one control connection is taken: the server socket closes right after,
					// so later connects are refused.
					sock = servsock.accept(); //This is blocked until connection is made
					servsock.close();
					servsock = null;
					connecting = false;
					connected = true;
					
					// The callback runs on this worker thread, before reader and writer are
					// created.
					if (connectedCallback != null) Connection.connectedCallback.call();
					
					//Receive data until disconnection
					if(connected && sock != null)
						reader = new BufferedReader(new InputStreamReader(sock.getInputStream(), utf8Decoder));
					if(connected && sock != null) {
						writer = new OutputStreamWriter(sock.getOutputStream(), utf8Encoder);
						while(reader != null) {
							String msg = reader.readLine(); //This is blocked until data is received
							// End of stream leaves the loop quietly; only an IOException below
							// reports a disconnect.
							if(msg == null) break;
							fireReceivedEvent(msg);
					    }
					}
				} catch (IOException ex) {
					// An interrupted call is ignored. Otherwise the flags at the moment of failure
					// choose the callback: disconnectedCallback if connected, failedCallback if
					// still connecting. closeConnection clears both flags first, so failures it
					// causes report nothing.
					if (!ex.getMessage().equals("Interrupted system call")) {
						if (connected) {
							connected = false;
							Connection.closeConnection();
							if (Connection.disconnectedCallback != null) disconnectedCallback.call();
						}
						else if (connecting) {
							connecting = false;
							Connection.closeConnection();
							if (failedCallback != null) failedCallback.call();
						}
					}
				}
			}
		});
		
		connThread.start();
		
		//Data stream listener thread
		dataConnListenThread = new Thread(new Runnable() {
			public void run() {
				try {
					datalistensock = new ServerSocket(port + 1);
					// Set before accepting so that accepted sockets start with the larger buffer.
					datalistensock.setReceiveBufferSize(262144);
					while (connecting || connected) {
						Socket sock = datalistensock.accept();
						byte[] datid = new byte[2];
						// The id is big-endian: bytes 0x01, 0x02 give 258. Masking with 0xFF stops
						// bytes of 0x80 or more from sign-extending into negative values.
						new DataInputStream(sock.getInputStream()).readFully(datid);
						if (connecting || connected)
							availabledatasocks.put(((datid[0] & 0xFF) << 8) + (datid[1] & 0xFF), sock);
						else break;
					}
					datalistensock.close();
				} catch (IOException e) {
					if(connected) {
						connected = false;
						Connection.closeConnection();
						if (Connection.disconnectedCallback != null) disconnectedCallback.call();
					}
				}
			}
		});
		
		dataConnListenThread.start();
	}
	
	private static BufferedReader reader;
	private static OutputStreamWriter writer;
	/**
	 * Each id is handed out once and then removed; an id that has not arrived yet gives null.
	 */
	public static Socket getDataSocket(int id) {
		Socket sock = availabledatasocks.get(id);
		availabledatasocks.remove(id);
		return sock;
	}
	
	public static String getIP() {
		return sock.getInetAddress().getHostAddress();
	}
	
	/**
	 * Clears the flags first so the worker loops see them false when their blocked calls fail.
	 * Closing the server sockets is what unblocks accept, since interrupt alone does not.
	 */
	public static void closeConnection() {
		connected = false;
		connecting = false;
		if (connThread != null) connThread.interrupt();
		connThread = null;
		if (dataConnListenThread != null) dataConnListenThread.interrupt();
		dataConnListenThread = null;
		if (servsock != null) {
			try { servsock.close(); } catch (IOException e) { }
			servsock = null;
		}
		if (datalistensock != null) {
			try { datalistensock.close(); } catch (IOException e) { }
			datalistensock = null;
		}
		if (sock != null) {
			// Each step is tried separately so one failure does not keep the socket from closing.
			try { sock.shutdownOutput(); } catch(Exception ex) { }
			try { sock.shutdownInput(); } catch(Exception ex) { }
			try { writer.close(); reader.close(); } catch(Exception ex) { }
			try { sock.close(); } catch(Exception ex) { }
			reader = null;
			writer = null;
			sock = null;
		}
		// Unclaimed data sockets are closed, and the map is nulled until the next
		// openTCPConnection.
		if (availabledatasocks != null) {
			try {
				for (Socket datasock : availabledatasocks.values()) {
					try { 
						datasock.shutdownInput();
						datasock.shutdownOutput();
					} catch (Exception e) { }
					try {
						datasock.close();
					} catch (IOException e) { }
				}
			} catch (Exception e) { }
			availabledatasocks.clear();
		}
		utf8Encoder = null;
		utf8Decoder = null;
		availabledatasocks = null;
	}
	
	/**
	 * The newline matches the peer's line-based reading. Nothing is sent unless connected, and a
	 * write failure is handled as a disconnect.
	 */
	public static void sendData(String data) {
		if (!connected) return;
		try {
			writer.write(data + "\n");
			writer.flush();
		} catch(IOException ex) {
			connected = false;
			Connection.closeConnection();
			if (Connection.disconnectedCallback != null) disconnectedCallback.call();
		}
	}
	
	/**
	 * Sends "dp" and expects "dp" back within 3500 ms; the reply cancels the task and removes its
	 * listener, otherwise the task closes the connection and calls disconnectedCallback. A
	 * non-null pingTimer means a ping is pending, so repeated calls do not stack.
	 */
	public static void sendPing() {
		if(pingTimer == null) {
			
			final tcpReceiver receiver = new tcpReceiver() {
				public void tcpReceived(char first, String data) {
					if (data.equals("dp")) {
						if (pingTimer != null) pingTimer.cancel();
						pingTimer = null;
						Connection.removeEventListener(this);
					}
				}
			};
			
			pingTimer = new TimerTask() {
				public void run() {
					pingTimer = null;
					Connection.removeEventListener(receiver);
					Connection.closeConnection();
					Connection.disconnectedCallback.call();
				}
			};
			
			Connection.addEventListener(receiver);
			new Timer().schedule(pingTimer, 3500);
			Connection.sendData("dp");
		}
	}

	/**
	 * All three are called from worker threads, not the UI thread.
	 */
	public static simpleDelegate disconnectedCallback;
	public static simpleDelegate connectedCallback;
	public static simpleDelegate failedCallback;
	
}
