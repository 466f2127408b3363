/*
 * STAND-IN for the PC's "receiver" program, which this project does not hold. It speaks the
 * app's protocol (../shared/PROTOCOL.md) over UDP and TCP port 8869 and serves one folder:
 * discovery, the control line, buttons, a player and playlist over the folder's media, the media
 * browser, the picture viewer and the list providers. Every answer is computed from what it is
 * sent and from that folder; it prints a line for each command it acts on. JDK only.
 *
 * Run: java stubs/Receiver.java <folder> [--player-off | --no-player]
 */

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class Receiver {
	static final int PORT = 8869;
	static final List<String> AUDIO = Arrays.asList("mp3", "wav", "ogg", "flac", "wma", "m4a", "aac", "mp4", "avi", "mkv", "mpg", "mpeg", "wmv", "mov");
	static final List<String> PICTURE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
	static final List<String> RADIO = Arrays.asList("pls", "m3u");
	static final List<String> RECORDING = Arrays.asList("wtv", "dvr-ms");
	static final String PLAYER_NAME = "Media Player";

	final File root;
	boolean playerOn;
	boolean noPlayer; // --no-player: the PC has no media player at all
	DatagramSocket udp;
	Socket control;
	Writer out;
	InetAddress app;
	int nextDataId = 0;
	int tagSize = 48;

	// player and playlist
	final List<Entry> playlist = new ArrayList<Entry>();
	int current = -1;
	int playState = 0; // 0 stopped, 1 playing, 3 paused
	int volume = 50;
	long position; // ms
	boolean shuffle, mute;
	int repeat; // 0 off, 1 one, 2 all
	int entryIds = 0;
	int sentInfos = 0; // entries whose details the app has had
	int coverWidth, coverHeight;
	DataOutputStream coverOut, listOut, infoOut;
	final Random random = new Random();
	// picture viewer
	List<File> pictures = new ArrayList<File>();
	int screenWidth, screenHeight;
	DataOutputStream thumbOut, largeOut;
	Socket thumbSock, largeSock;
	ExecutorService thumbWorker, largeWorker;
	final ExecutorService worker = Executors.newSingleThreadExecutor();

	static class Entry {
		int id;
		File file;
		String title, artist;
		int seconds; // -1: a stream
	}

	Receiver(File root, boolean playerOn) {
		this.root = root;
		this.playerOn = playerOn;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || !new File(args[0]).isDirectory()) {
			System.err.println("usage: java stubs/Receiver.java <folder> [--player-off | --no-player]");
			System.exit(2);
		}
		Receiver r = new Receiver(new File(args[0]).getCanonicalFile(), !Arrays.asList(args).contains("--player-off"));
		r.noPlayer = Arrays.asList(args).contains("--no-player");
		r.startTicker();
		r.listenUdp();
	}

	static void log(String s) {
		System.out.println(s);
	}

	// ---------------------------------------------------------------- discovery
	void listenUdp() throws IOException {
		udp = new DatagramSocket(PORT);
		log("receiver on UDP " + PORT + ", serving " + root);
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			udp.receive(p);
			byte[] data = Arrays.copyOf(p.getData(), p.getLength());
			String text = new String(data, StandardCharsets.ISO_8859_1);
			InetAddress from = p.getAddress();
			if (text.equals("ping-v1")) {
				String name = InetAddress.getLocalHost().getHostName();
				log("ping from " + from.getHostAddress() + ", answering pback=" + name);
				sendUdp(("pback=" + name).getBytes(StandardCharsets.UTF_8), from, PORT);
			} else if (text.equals("x10androidapp-v1")) {
				if (control == null) {
					log("handshake from " + from.getHostAddress() + ", connecting back");
					connect(from);
				}
			} else if (text.equals("getmac")) {
				byte[] mac = macAddress();
				log("getmac from " + from.getHostAddress() + ", answering " + macText(mac));
				sendUdp(mac, from, PORT + 1);
			} else if (data.length >= 102 && isWakeOnLan(data)) {
				log("wake-on-LAN for " + macText(Arrays.copyOfRange(data, 6, 12)));
			}
		}
	}

	void sendUdp(byte[] data, InetAddress to, int port) throws IOException {
		udp.send(new DatagramPacket(data, data.length, to, port));
	}

	static boolean isWakeOnLan(byte[] d) {
		for (int i = 0; i < 6; i++) if (d[i] != (byte)0xFF) return false;
		for (int i = 12; i < 102; i++) if (d[i] != d[6 + (i - 6) % 6]) return false;
		return true;
	}

	static byte[] macAddress() throws IOException {
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = n.getHardwareAddress();
			if (mac != null && mac.length == 6 && !n.isLoopback()) return mac;
		}
		return new byte[6];
	}

	static String macText(byte[] mac) {
		StringBuilder s = new StringBuilder();
		for (byte b : mac) s.append(s.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xFF));
		return s.toString();
	}

	// ---------------------------------------------------------------- control line
	void connect(final InetAddress to) {
		try {
			Socket tried = null;
			for (int i = 0; tried == null; i++) {
				try {
					tried = new Socket(to, PORT);
				} catch (IOException e) {
					if (i == 50) throw e; // the app may not be listening yet
					try { Thread.sleep(20); } catch (InterruptedException e2) { }
				}
			}
			final Socket s = tried;
			synchronized (this) {
				control = s;
				app = to;
				out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			}
			new Thread(new Runnable() {
				public void run() {
					try {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
						String line;
						while ((line = in.readLine()) != null) {
							final String l = line;
							worker.execute(new Runnable() {
								public void run() {
									try {
										handle(l);
									} catch (Exception e) {
										log("error on " + l + ": " + e);
									}
								}
							});
						}
					} catch (IOException e) { }
					log("app closed the connection");
					synchronized (Receiver.this) {
						closeQuietly(control);
						control = null;
						out = null;
						coverOut = listOut = infoOut = null;
					}
					closePictures();
				}
			}).start();
		} catch (IOException e) {
			log("could not connect back: " + e);
		}
	}

	synchronized void send(String line) {
		if (out == null) return;
		try {
			out.write(line + "\n");
			out.flush();
		} catch (IOException e) {
			log("send failed: " + e);
		}
	}

	/** Opens a data socket to the app, names it on the control line with the prefix and returns its stream. */
	DataOutputStream dataSocket(String prefix, Socket[] keep) throws IOException, InterruptedException {
		int id;
		synchronized (this) {
			id = nextDataId++ % 127 + 1;
		}
		Socket s = new Socket(app, PORT + 1);
		DataOutputStream d = new DataOutputStream(s.getOutputStream());
		d.writeShort(id);
		d.flush();
		Thread.sleep(100); // the app files the socket under its id before it is named
		send(prefix + id);
		if (keep != null) keep[0] = s;
		return d;
	}

	void handle(String line) throws Exception {
		if (line.isEmpty()) return;
		char c = line.charAt(0);
		String rest = line.substring(1);
		switch (c) {
		case 'd':
			if (line.equals("dp")) send("dp");
			break;
		case 't':
			tagSize = Integer.parseInt(rest);
			log("tag size " + tagSize);
			break;
		case 'b':
			String kind = rest.startsWith("d") ? "down" : rest.startsWith("h") ? "held" : "up";
			log("button " + rest.substring(1) + " " + kind);
			break;
		case 'i':
			hello(rest);
			break;
		case 'y':
			coverWidth = Integer.parseInt(rest);
			log("cover width " + coverWidth);
			break;
		case 'z':
			coverHeight = Integer.parseInt(rest);
			log("cover height " + coverHeight);
			break;
		case 'n':
			player(rest.charAt(0), rest.substring(1));
			break;
		case 'l':
			playlistCommand(rest.charAt(0), rest.substring(1));
			break;
		case 'm':
			browser(rest.charAt(0), rest.substring(1));
			break;
		case 'p':
			pictures(rest.charAt(0), rest.substring(1));
			break;
		case 'o':
			lists(rest.charAt(0), rest.substring(1));
			break;
		default:
			log("unknown command " + line);
		}
	}

	void hello(String what) throws Exception {
		log("hello " + what);
		if (noPlayer && (what.startsWith("n") || what.startsWith("l"))) {
			send(what.charAt(0) + "-");
			return;
		}
		if (what.equals("n1") || what.equals("l1")) {
			if (!playerOn) log("starting " + PLAYER_NAME);
			playerOn = true;
			what = what.substring(0, 1);
		}
		if (what.equals("n")) {
			if (!playerOn) {
				send("nc" + PLAYER_NAME);
				return;
			}
			send("nw100");
			send("nx1");
			send("nn1");
			send("ny1");
			send("nz");
			send("nv" + volume);
			send("nu" + (shuffle ? 1 : 0));
			send("nr" + repeat);
			send("nm" + (mute ? 1 : 0));
			coverOut = dataSocket("nd", null);
			reportTrack();
		} else if (what.equals("l")) {
			if (!playerOn) {
				send("lc" + PLAYER_NAME);
				return;
			}
			send("ld1");
			send("lr1");
			listOut = dataSocket("ll", null);
			infoOut = dataSocket("li", null);
			reportList(true);
		}
	}

	// ---------------------------------------------------------------- player
	void player(char c, String arg) throws IOException {
		switch (c) {
		case 'q':
			if (current < 0 && !playlist.isEmpty()) {
				play(0);
				return;
			}
			setState(playState == 1 ? 3 : current < 0 ? 0 : 1);
			log("play/pause: " + stateName());
			break;
		case 's':
			setState(0);
			position = 0;
			send("np0");
			log("stop");
			break;
		case 'n':
			move(1);
			break;
		case 'o':
			move(-1);
			break;
		case 'u':
			shuffle = !shuffle;
			log("shuffle " + shuffle);
			send("nu" + (shuffle ? 1 : 0));
			break;
		case 'r':
			repeat = (repeat + 1) % 3;
			log("repeat " + repeat);
			send("nr" + repeat);
			break;
		case 'm':
			mute = !mute;
			log("mute " + mute);
			send("nm" + (mute ? 1 : 0));
			break;
		case 'v':
			setVolume(Integer.parseInt(arg));
			break;
		case 'p':
			position = Math.max(0, Long.parseLong(arg));
			log("seek to " + position + " ms");
			send("np" + position);
			break;
		}
	}

	String stateName() {
		return playState == 1 ? "playing" : playState == 3 ? "paused" : "stopped";
	}

	void setVolume(int v) {
		volume = Math.max(0, Math.min(100, v));
		log("volume " + volume);
		send("nv" + volume);
	}

	void setState(int state) {
		playState = state;
		send("ns" + state);
		send("ls" + state);
	}

	synchronized void move(int step) throws IOException {
		if (playlist.isEmpty()) return;
		int next;
		if (shuffle && playlist.size() > 1) {
			do next = random.nextInt(playlist.size()); while (next == current);
		} else {
			next = current + step;
			if (next < 0 || next >= playlist.size()) {
				if (repeat != 2) return;
				next = (next + playlist.size()) % playlist.size();
			}
		}
		play(next);
	}

	synchronized void play(int index) throws IOException {
		current = index;
		position = 0;
		Entry e = playlist.get(index);
		log("playing " + e.title + " (" + e.file.getName() + ")");
		reportTrack();
		setState(1);
		send("la" + current);
	}

	void reportTrack() throws IOException {
		if (current < 0) {
			send("nb");
			send("ns" + playState);
			return;
		}
		Entry e = playlist.get(current);
		send("nl" + e.seconds);
		send("nt" + e.title);
		send("na" + e.artist);
		send("ns" + playState);
		send("np" + position);
		File cover = e.seconds == -1 ? null : coverOf(e.file.getParentFile());
		byte[] image = cover == null ? null : scaled(cover, coverWidth > 0 ? coverWidth : 300, coverHeight > 0 ? coverHeight : 300);
		if (image == null || coverOut == null) {
			send("nf");
		} else {
			try {
				writeImage(coverOut, image);
				coverOut.flush();
			} catch (IOException ex) {
				coverOut = null;
				send("nf");
			}
		}
	}

	void startTicker() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
						synchronized (Receiver.this) {
							if (playState != 1 || current < 0) continue;
							position += 1000;
							Entry e = playlist.get(current);
							if (e.seconds >= 0 && position >= e.seconds * 1000L) {
								if (repeat == 1) play(current);
								else if (current + 1 < playlist.size() || repeat == 2 || shuffle) move(1);
								else {
									log("end of playlist");
									setState(0);
								}
							}
						}
					} catch (Exception e) { }
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	// ---------------------------------------------------------------- playlist
	void playlistCommand(char c, String arg) throws IOException {
		switch (c) {
		case 'a':
			play(Integer.parseInt(arg));
			break;
		case 'p':
			player('q', "");
			break;
		case 'r': {
			int pos = Integer.parseInt(arg);
			Entry e = playlist.remove(pos);
			log("removed " + e.title);
			if (pos < current) current--;
			else if (pos == current) {
				current = -1;
				setState(0);
				reportTrack();
			}
			reportList(false);
			break;
		}
		case 'd':
			playlist.clear();
			current = -1;
			log("playlist cleared");
			setState(0);
			reportTrack();
			reportList(false);
			break;
		case 'n':
			move(1);
			break;
		case 'o':
			move(-1);
			break;
		case '+':
			setVolume(volume + 5);
			break;
		case '-':
			setVolume(volume - 5);
			break;
		}
	}

	synchronized Entry add(File f, int seconds) throws IOException {
		Entry e = new Entry();
		e.id = ++entryIds;
		e.file = f;
		String[] tag = id3(f);
		e.title = tag != null && !tag[0].isEmpty() ? tag[0] : baseName(f);
		e.artist = tag != null && !tag[1].isEmpty() ? tag[1] : seconds == -1 ? "Radio" : f.getParentFile().getName();
		e.seconds = seconds != 0 ? seconds : length(f);
		playlist.add(e);
		return e;
	}

	/** Sends the whole list, and the details of the entries the app hasn't had. */
	synchronized void reportList(boolean allInfos) throws IOException {
		if (listOut == null) return;
		try {
			listOut.writeInt(playlist.size());
			for (Entry e : playlist) listOut.writeInt(e.id);
			listOut.flush();
			for (Entry e : playlist) {
				if (!allInfos && e.id <= sentInfos) continue;
				infoOut.writeInt(e.id);
				writeString(infoOut, e.title);
				writeString(infoOut, e.artist);
				File cover = e.seconds == -1 ? null : coverOf(e.file.getParentFile());
				writeImage(infoOut, cover == null ? null : scaled(cover, tagSize, tagSize));
			}
			infoOut.flush();
			sentInfos = entryIds;
		} catch (IOException e) {
			listOut = infoOut = null;
		}
		send("la" + current);
		send("ls" + playState);
	}

	// ---------------------------------------------------------------- media browser
	File resolve(String path) throws IOException {
		File f = new File(root, path.replace('\\', '/')).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath())) throw new IOException("outside the served folder: " + path);
		return f;
	}

	static String ext(File f) {
		String n = f.getName();
		int dot = n.lastIndexOf('.');
		return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	static String baseName(File f) {
		String n = f.getName();
		int dot = n.lastIndexOf('.');
		return dot <= 0 ? n : n.substring(0, dot);
	}

	static File[] children(File dir) {
		File[] all = dir.listFiles();
		if (all == null) return new File[0];
		List<File> list = new ArrayList<File>();
		for (File f : all) if (!f.isHidden() && f.getName().indexOf('|') < 0) list.add(f);
		Collections.sort(list, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return list.toArray(new File[0]);
	}

	void browser(char c, String arg) throws Exception {
		if (c == 'g') {
			int bar = arg.indexOf('|');
			listFolder(arg.substring(0, bar), arg.substring(bar + 1));
			return;
		}
		File f = resolve(arg);
		switch (c) {
		case 'e':
			if (AUDIO.contains(ext(f)) || RECORDING.contains(ext(f))) {
				log("open " + arg + ": playing it");
				play(playlist.indexOf(add(f, 0)));
				reportList(false);
			} else log("open " + arg);
			break;
		case 'p':
			log("play " + arg);
			play(playlist.indexOf(add(f, 0)));
			reportList(false);
			break;
		case 'q':
			log("enqueue " + arg);
			add(f, 0);
			reportList(false);
			break;
		case 's':
			log("enqueue folder " + arg);
			for (File child : children(f)) if (child.isFile() && AUDIO.contains(ext(child))) add(child, 0);
			reportList(false);
			break;
		case 'r':
			log("play station " + arg);
			play(playlist.indexOf(add(f, -1)));
			reportList(false);
			break;
		case 'd':
			if (RECORDING.contains(ext(f)) && f.delete()) log("deleted recording " + arg);
			else log("not deleted: " + arg);
			break;
		}
	}

	void listFolder(String req, String path) throws Exception {
		File dir = resolve(path.equals("/") ? "" : path);
		log("list folder " + path);
		if (!dir.isDirectory()) {
			send("me" + req + "||" + path + " does not exist");
			return;
		}
		if (!path.endsWith("/") && !path.endsWith("\\")) path += "/";
		List<File> folders = new ArrayList<File>(), files = new ArrayList<File>();
		for (File f : children(dir)) (f.isDirectory() ? folders : files).add(f);
		StringBuilder s = new StringBuilder("ml" + req + "||" + path);
		if (!folders.isEmpty() || !files.isEmpty()) {
			s.append("||");
			for (int i = 0; i < folders.size(); i++) s.append(i > 0 ? "|" : "").append(folders.get(i).getName());
			s.append("||");
			for (int i = 0; i < files.size(); i++) s.append(i > 0 ? "|" : "").append(files.get(i).getName());
		}
		send(s.toString());
		List<File> all = new ArrayList<File>(folders);
		all.addAll(files);
		final Socket[] keep = new Socket[1];
		DataOutputStream d = dataSocket("md" + req + "||", keep);
		try {
			for (int i = 0; i < all.size(); i++) {
				File f = all.get(i);
				String e = ext(f);
				if (f.isDirectory() || (!e.equals("lnk") && !AUDIO.contains(e) && !PICTURE.contains(e) && !RADIO.contains(e) && !RECORDING.contains(e)))
					continue; // folders and plain files stay as listed
				d.writeShort(i);
				if (e.equals("lnk")) {
					d.write(4);
					writeImage(d, null);
				} else if (AUDIO.contains(e)) {
					String[] tag = id3(f);
					if (tag == null) d.write(9);
					else {
						d.write(10);
						writeString(d, tag[0]);
						writeString(d, tag[1]);
						writeString(d, tag[2]);
						writeImage(d, null);
					}
				} else if (PICTURE.contains(e)) {
					d.write(12);
					writeImage(d, scaled(f, tagSize, tagSize));
				} else if (RADIO.contains(e)) {
					d.write(20);
					writeString(d, baseName(f));
					writeImage(d, null);
				} else {
					d.write(11);
					writeString(d, baseName(f));
					writeString(d, "");
					writeString(d, "");
					writeString(d, new java.text.SimpleDateFormat("yyyy-MM-dd").format(f.lastModified()));
					writeImage(d, null);
				}
			}
			d.writeShort(0xFFFF);
			d.flush();
		} catch (IOException e) { }
		// complete once the app has closed the socket (it has read all, or wrote 'c' to stop)
		awaitClose(keep[0], "mc" + req + "|");
	}

	void awaitClose(final Socket s, final String then) {
		new Thread(new Runnable() {
			public void run() {
				try {
					s.setSoTimeout(10000);
					s.getInputStream().read();
				} catch (IOException e) { }
				closeQuietly(s);
				if (then != null) send(then);
			}
		}).start();
	}

	// ---------------------------------------------------------------- picture viewer
	void pictures(char c, String arg) throws Exception {
		switch (c) {
		case 'g': {
			String[] parts = arg.split("\\|");
			File dir = resolve(parts[0]);
			screenWidth = Integer.parseInt(parts[1]);
			screenHeight = Integer.parseInt(parts[2]);
			closePictures();
			pictures = new ArrayList<File>();
			StringBuilder s = new StringBuilder("pl");
			for (File f : children(dir)) {
				if (f.isFile() && PICTURE.contains(ext(f))) {
					s.append(pictures.isEmpty() ? "" : "|").append(f.getName());
					pictures.add(f);
				}
			}
			log("pictures of " + parts[0] + ": " + pictures.size());
			send(s.toString());
			Socket[] keep = new Socket[1];
			thumbOut = dataSocket("pd", keep);
			thumbSock = keep[0];
			largeOut = dataSocket("pf", keep);
			largeSock = keep[0];
			thumbWorker = Executors.newSingleThreadExecutor();
			largeWorker = Executors.newSingleThreadExecutor();
			break;
		}
		case 't':
		case 'u': {
			final int i = Integer.parseInt(arg);
			log("thumbnail " + i);
			final Socket sock = thumbSock;
			final DataOutputStream d = thumbOut;
			if (d == null || i < 0 || i >= pictures.size()) return;
			final File f = pictures.get(i);
			thumbWorker.execute(new Runnable() {
				public void run() {
					try {
						d.writeShort(i);
						writeImage(d, scaled(f, thumbSize(), thumbSize()));
						d.flush();
						sock.getInputStream().read();
					} catch (IOException e) { }
				}
			});
			break;
		}
		case 'i': {
			final int i = Integer.parseInt(arg);
			log("large image " + i);
			final Socket sock = largeSock;
			final DataOutputStream d = largeOut;
			if (d == null || i < 0 || i >= pictures.size()) return;
			final File f = pictures.get(i);
			largeWorker.execute(new Runnable() {
				public void run() {
					try {
						if (i == lastLarge) return; // the app keeps it, and would read no size
						BufferedImage img = ImageIO.read(f);
						d.writeShort(i);
						if (img == null || Math.max(img.getWidth(), img.getHeight()) <= thumbSize()) {
							d.writeInt(0);
							d.flush();
							return;
						}
						byte[] data = scaled(f, screenWidth, screenHeight, true);
						lastLarge = i;
						d.writeInt(data.length);
						for (int off = 0; off < data.length; off += 16384) {
							int len = Math.min(16384, data.length - off);
							if (off > 0) d.writeShort(i);
							d.writeShort(len);
							d.write(data, off, len);
							d.flush();
							sock.getInputStream().read();
						}
					} catch (IOException e) { }
				}
			});
			break;
		}
		case 'c':
			log("picture viewer closed " + arg);
			closePictures();
			break;
		}
	}

	int lastLarge = -1;

	int thumbSize() {
		return Math.max(64, Math.min(screenWidth, screenHeight) / 4);
	}

	void closePictures() {
		closeQuietly(thumbSock);
		closeQuietly(largeSock);
		thumbSock = largeSock = null;
		thumbOut = largeOut = null;
		lastLarge = -1;
		if (thumbWorker != null) thumbWorker.shutdownNow();
		if (largeWorker != null) largeWorker.shutdownNow();
	}

	// ---------------------------------------------------------------- list providers
	void lists(char c, String arg) throws Exception {
		if (c == 'e') {
			log("run entry " + arg.replace('\u00a7', ' '));
			return;
		}
		if (c != 'g') return;
		int bar = arg.indexOf('|');
		String req = arg.substring(0, bar);
		String path = arg.substring(bar + 1);
		List<File> folders = new ArrayList<File>();
		for (File f : children(root)) if (f.isDirectory()) folders.add(f);
		log("list " + path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream list = new DataOutputStream(bytes);
		if (path.equals("0")) {
			list.writeShort(7);
			list.writeInt(folders.size());
			for (int i = 0; i < folders.size(); i++) {
				File f = folders.get(i);
				list.writeShort(i + 1);
				writeString(list, f.getName());
				writeString(list, f.getName());
				writeString(list, children(f).length + " entries");
				writeImage(list, null);
				list.write(1);
			}
		} else {
			String[] parts = path.split("\\|", 2);
			int id = -1;
			try {
				id = Integer.parseInt(parts[0]);
			} catch (NumberFormatException e) { }
			if (id < 1 || id > folders.size() || parts.length < 2 || !parts[1].equals(folders.get(id - 1).getName())) {
				send("oc" + req + "|");
				return;
			}
			List<File> files = new ArrayList<File>();
			for (File f : children(folders.get(id - 1))) if (f.isFile()) files.add(f);
			list.writeShort(5);
			list.writeInt(files.size());
			for (File f : files) {
				list.writeShort(id);
				writeString(list, parts[1] + "/" + f.getName());
				writeString(list, baseName(f));
				writeString(list, f.length() / 1024 + " KB");
				writeImage(list, null);
				list.write(0);
			}
		}
		Socket[] keep = new Socket[1];
		DataOutputStream d = dataSocket("od" + req + "||", keep);
		try {
			d.write(bytes.toByteArray());
			d.flush();
		} catch (IOException e) { }
		awaitClose(keep[0], null);
	}

	// ---------------------------------------------------------------- values
	static void writeString(DataOutputStream d, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		int n = Math.min(255, b.length);
		while (n > 0 && n < b.length && (b[n] & 0xC0) == 0x80) n--; // cut at a character boundary
		d.write(n);
		d.write(b, 0, n);
	}

	static void writeImage(DataOutputStream d, byte[] image) throws IOException {
		int n = image == null ? 0 : image.length;
		d.writeInt(n);
		d.writeInt(n + 100);
		if (n > 0) d.write(image);
	}

	/** The picture scaled down to fit width x height, as JPEG; null when it can't be read. */
	static byte[] scaled(File f, int width, int height) throws IOException {
		return scaled(f, width, height, false);
	}

	/** With cover, scaled down only so far that it covers width x height, keeping the detail a zoom needs. */
	static byte[] scaled(File f, int width, int height, boolean cover) throws IOException {
		BufferedImage img = ImageIO.read(f);
		if (img == null) return null;
		double widthRatio = (double)width / img.getWidth(), heightRatio = (double)height / img.getHeight();
		double scale = Math.min(1.0, cover ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio));
		int w = Math.max(1, (int)(img.getWidth() * scale)), h = Math.max(1, (int)(img.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return bytes.toByteArray();
	}

	static File coverOf(File dir) {
		File first = null;
		for (File f : children(dir)) {
			if (!f.isFile() || !PICTURE.contains(ext(f))) continue;
			String n = f.getName().toLowerCase(Locale.ROOT);
			if (n.startsWith("folder") || n.startsWith("cover")) return f;
			if (first == null) first = f;
		}
		return first;
	}

	/** Title, artist and album of the file's ID3v1 tag, or null without one. */
	static String[] id3(File f) throws IOException {
		if (!f.isFile() || f.length() < 128) return null;
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			byte[] tag = new byte[128];
			r.seek(f.length() - 128);
			r.readFully(tag);
			if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') return null;
			return new String[] { field(tag, 3), field(tag, 33), field(tag, 63) };
		}
	}

	static String field(byte[] tag, int off) {
		return new String(tag, off, 30, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
	}

	/** The play time in seconds, from a WAV header's byte rate or an MP3 frame's bit rate. */
	static int length(File f) throws IOException {
		byte[] head = new byte[4096];
		int n;
		try (InputStream in = Files.newInputStream(f.toPath())) {
			n = in.readNBytes(head, 0, head.length);
		}
		if (n >= 44 && new String(head, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
			int byteRate = (head[28] & 0xFF) | (head[29] & 0xFF) << 8 | (head[30] & 0xFF) << 16 | (head[31] & 0xFF) << 24;
			if (byteRate > 0) return (int)((f.length() - 44) / byteRate);
		}
		int bitrate = 128;
		int[] rates = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
		for (int i = 0; i + 2 < n; i++) {
			// MPEG-1 layer III frame header
			if ((head[i] & 0xFF) == 0xFF && (head[i + 1] & 0xFE) == 0xFA) {
				int r = rates[(head[i + 2] & 0xF0) >> 4];
				if (r > 0) {
					bitrate = r;
					break;
				}
			}
		}
		return (int)Math.max(1, f.length() * 8 / (bitrate * 1000L));
	}

	static void closeQuietly(Socket s) {
		try {
			if (s != null) s.close();
		} catch (IOException e) { }
	}
}
