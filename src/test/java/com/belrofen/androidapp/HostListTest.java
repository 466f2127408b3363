/*
 * Drives the connect screen in its host-list mode against computers faked on loopback: each test
 * opens the list, sends "pback=" answers from 127.0.0.x addresses, and checks the rows,
 * favourites, wake packets and the handshake that a tap or autoconnect sends. The list binds the
 * port itself, so the shared FakePc is closed before each test, and pcListens later moves the app
 * to another port and address so a new FakePc can take the handshake without clashing with the
 * list's socket. Favourites saved before open are shown from the start.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class HostListTest extends AppTest {
	ConnectActivity list;

	@Before
	public void hostListMode() throws Exception {
		pc.close(); // the host list itself listens on the port
		Sim.pref("connectMode", "showlist");
	}

	ConnectActivity open() throws Exception {
		list = Sim.start(intent(ConnectActivity.class));
		// Binding the port fails only while something else holds it, so a failed bind means the
		// list's socket is up; try-with-resources closes a probe that did bind, so the probe never
		// keeps the port from the list.
		Sim.waitFor("the host list listening", () -> {
			try (DatagramSocket probe = new DatagramSocket(Connection.port)) {
				return false;
			} catch (Exception e) {
				return true;
			}
		});
		return list;
	}

	static void answerPing(String ip, String name) throws Exception {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(ip, 0))) {
			byte[] b = ("pback=" + name).getBytes(StandardCharsets.US_ASCII);
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 8869));
		}
	}

	/** From here on the PC at 127.0.0.2 listens, on a port of its own. */
	void pcListens() throws Exception {
		Connection.port = 18869;
		Connection.broadcastIP = "127.0.0.2";
		pc = new FakePc("127.0.0.2");
	}

	ListView rows() {
		return list.getListView();
	}

	String row(int position) {
		// Headers are plain strings and favourites carry their own name; any other item is read
		// from text1 of the row view the adapter builds.
		Object o = rows().getAdapter().getItem(position);
		return o instanceof String ? (String)o : o instanceof Favourite ? ((Favourite)o).name : Sim.shown(rows().getAdapter().getView(position, null, rows()), android.R.id.text1);
	}

	static Favourite saveFavourite(String ip, String type, String path) {
		Favourites favs = new Favourites(RuntimeEnvironment.getApplication());
		Favourite f = new Favourite();
		f.ip = ip;
		// Colon-separated signed bytes with a trailing colon; the -6 at the end is what the wake
		// test expects as the packet's last byte.
		f.mac = "1:2:3:4:5:-6:";
		f.name = "Den";
		f.type = type;
		f.path = path;
		favs.add(f);
		favs.save();
		return f;
	}

	@Test
	public void listsAnsweringComputersAndConnectsOnTap() throws Exception {
		open();
		answerPing("127.0.0.2", "MediaPC");
		// Two rows are the computers header plus the one computer that answered.
		Sim.waitFor("a row", () -> rows().getCount() == 2);
		assertEquals(text(R.string.connect_listheader1), row(0));
		assertEquals("MediaPC", row(1));
		assertEquals("127.0.0.2", Sim.shown(rows().getAdapter().getView(1, null, rows()), android.R.id.text2));
		pcListens();
		Sim.click(rows(), 1);
		assertEquals("x10androidapp-v1", pc.nextPacket());
		assertTrue(Sim.follow(list) instanceof MainActivity);
	}

	@Test
	public void aComputerThatStopsAnsweringIsDropped() throws Exception {
		open();
		answerPing("127.0.0.2", "MediaPC");
		Sim.waitFor("a row", () -> rows().getCount() == 2);
		// No more pings are answered, so the refresh leaves only the header.
		Sim.waitFor("the refresh to drop it", () -> rows().getCount() == 1);
	}

	@Test
	public void autoconnectsToTheOnlyComputerWithoutFavourites() throws Exception {
		Sim.pref("autoConnect", true);
		open();
		// The fake must listen before the ping arrives, because the list sends the handshake by
		// itself with no tap.
		pcListens();
		answerPing("127.0.0.2", "MediaPC");
		assertEquals("x10androidapp-v1", pc.nextPacket());
		assertTrue(Sim.follow(list) instanceof MainActivity);
	}

	@Test
	public void favouritesComeFirstAndShowWhetherOnline() throws Exception {
		saveFavourite("127.0.0.3", "computer", "");
		open();
		answerPing("127.0.0.3", "Den PC");
		// Four rows: the favourites header, the favourite, the computers header and the answering
		// computer, which is listed again under computers.
		Sim.waitFor("a row", () -> rows().getCount() == 4);
		assertEquals(text(R.string.connect_listheader2), row(0));
		assertEquals("Den", row(1));
		assertEquals(text(R.string.connect_listheader1), row(2));
		assertEquals("Den PC", row(3));
		assertTrue(((Favourite)rows().getAdapter().getItem(1)).isOnline);
		// Header rows are disabled, so they cannot be tapped.
		assertTrue(!rows().getAdapter().isEnabled(2));
	}

	@Test
	public void favouritesAddRenameShortcutDelete() throws Exception {
		open();
		// answering[0] keeps the thread running; answering[1] turns on the six-byte replies to
		// port 8870 that the add menu waits for.
		final boolean[] answering = { true, false }; // pings throughout; getmac only when set
		new Thread(() -> {
			try (DatagramSocket s = new DatagramSocket()) {
				byte[] mac = { 0x10, 0x20, 0x30, 0x40, 0x50, (byte)0xA0 };
				while (answering[0]) {
					answerPing("127.0.0.2", "MediaPC");
					if (answering[1]) s.send(new DatagramPacket(mac, 6, InetAddress.getByName("127.0.0.1"), 8870));
					Thread.sleep(50);
				}
			} catch (Exception e) { }
		}).start();
		try {
			favourites(answering);
		} finally {
			// Stops the thread even when an assertion fails, so it does not keep answering during
			// later tests.
			answering[0] = false;
		}
	}

	void favourites(boolean[] answering) throws Exception {
		Sim.waitFor("a row", () -> rows().getCount() == 2);
		Sim.contextMenu(rows(), 1, text(R.string.connect_menu1)); // no answer to getmac: nothing is added
		assertEquals(0, new Favourites(list).size());
		// Set only around this menu call, so later menus get no reply.
		answering[1] = true;
		Sim.contextMenu(rows(), 1, text(R.string.connect_menu1));
		answering[1] = false;
		Sim.input("Living room");
		Favourite fav = new Favourites(list).get(0);
		assertEquals("Living room", fav.name);
		assertEquals("127.0.0.2", fav.ip);
		// Bytes 0x10 to 0x50 give 16, 32, 48, 64 and 80, and (byte)0xA0 is -96 as a signed byte;
		// each is followed by a colon.
		assertEquals("16:32:48:64:80:-96:", fav.mac);
		// The favourites header and the new favourite now sit above the computers header and its
		// row.
		assertEquals(4, rows().getCount());

		Sim.contextMenu(rows(), 1, text(R.string.connect_menu4));
		Sim.input("Lounge");
		assertEquals("Lounge", new Favourites(list).get(0).name);

		Sim.contextMenu(rows(), 1, text(R.string.connect_menu2));
		// The shortcut is the first broadcast sent in this test.
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Lounge", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ConnectFromShortcutActivity.class.getName(), target.getComponent().getClassName());
		assertEquals("127.0.0.2", target.getStringExtra("fav.ip"));

		Sim.contextMenu(rows(), 1, text(R.string.connect_menu3));
		assertEquals(0, new Favourites(list).size());
		// With the favourite gone, only the computers header and its row are left.
		assertEquals(2, rows().getCount());
	}

	@Test
	public void wakesAnOfflineFavouriteThenConnects() throws Exception {
		saveFavourite("127.0.0.2", "folder", "/Music/");
		open();
		pcListens();
		Sim.click(rows(), 1);
		// ISO-8859-1, as FakePc decodes it, maps each char back to one byte, so the raw packet
		// bytes come back.
		byte[] wol = pc.nextPacket().getBytes(StandardCharsets.ISO_8859_1);
		// 102 = 6 bytes of 0xFF, then the six-byte MAC 16 times; wol[5] is the last 0xFF and
		// wol[101] the last byte of the last copy, -6 from the saved mac.
		assertEquals(102, wol.length);
		assertEquals((byte)0xFF, wol[5]);
		assertEquals((byte)-6, wol[101]);
		assertEquals("x10androidapp-v1", pc.nextPacket());
		// The favourite's type and path are handed to the next activity as extras.
		Intent main = Sim.nextStarted(list);
		assertEquals("folder", main.getStringExtra("fav.type"));
		assertEquals("/Music/", main.getStringExtra("fav.path"));
	}

	@Test
	public void offlineFavouriteWithoutWakeOnLanIsNotConnected() throws Exception {
		Sim.pref("wakeOnLan", false);
		saveFavourite("127.0.0.2", "computer", "");
		open();
		pcListens();
		Sim.click(rows(), 1);
		// With wake-on-LAN off, 300 ms pass with no packet in the fake's queue and no connection
		// attempt started.
		Sim.sleep(300);
		assertNull(pc.packets.poll());
		assertTrue(!Connection.connecting);
	}
}
