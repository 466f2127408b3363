/*
 * Drives the playlist tab against the test's PC side: open() connects, switches to the tab and
 * reads the app's "il" request, then the tests send "l" lines and two binary streams, entry ids on
 * one named "ll" and per-entry details on one named "li", and check the rows and the commands the
 * app sends back. row() builds a fresh row from the adapter on every call, so checks see the
 * adapter's current data, not what was laid out earlier.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

public class PlaylistTest extends AppTest {
	MainActivity main;
	PlaylistActivity playlist;

	void open() throws Exception {
		main = connect();
		playlist = Sim.tab(main, "playlist");
		pc.next("il");
	}

	/**
	 * Passes a null convertView, so each call inflates a new row and the returned view holds only
	 * this position's state.
	 */
	View row(int position) {
		ListView list = playlist.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void showsEntriesMarksTheCurrentAndSendsCommands() throws Exception {
		open();
		pc.send("lr1");
		// The "ll" stream holds a count followed by that many int ids, here 3 entries with ids 7,
		// 8 and 9.
		DataOutputStream list = pc.data(6, "ll");
		list.writeInt(3);
		for (int id : new int[] { 7, 8, 9 }) list.writeInt(id);
		list.flush();
		// Each "li" record is an id, a title, an artist and an image; entry 9 gets no record, so
		// its row keeps the waiting text checked below.
		DataOutputStream info = pc.data(7, "li");
		info.writeInt(7);
		FakePc.string(info, "One");
		FakePc.string(info, "Artist A");
		FakePc.image(info, new byte[0]);
		info.writeInt(8);
		FakePc.string(info, "Two");
		FakePc.string(info, "Artist B");
		FakePc.image(info, FakePc.png(16, 16));
		info.flush();
		// "la1" marks index 1 as the current entry and "ls3" gives its play state; the indicator
		// drawable's level follows the state, becoming 2 after "ls2".
		pc.send("la1");
		pc.send("ls3");
		Sim.waitFor("the entries", () -> playlist.getListView().getCount() == 3 && Sim.shown(row(1), R.id.text1).equals("Two"));
		assertEquals("Artist A", Sim.shown(row(0), R.id.text2));
		assertEquals(text(R.string.playlist_wait1), Sim.shown(row(2), R.id.text1));
		// Only the current row carries the playing indicator, so row 0 has none.
		assertNull(row(0).findViewById(R.id.playingindicator));
		Sim.waitFor("the current entry", () -> row(1).findViewById(R.id.playingindicator) != null);
		Drawable state = ((ImageView)row(1).findViewById(R.id.playingindicator)).getDrawable();
		pc.send("ls2");
		Sim.waitFor("the play state", () -> state.getLevel() == 2);

		// Clicking another row sends "la" with its index, while clicking the current row 1 sends
		// play/pause "lp".
		Sim.click(playlist.getListView(), 0);
		assertEquals("la0", pc.next("l"));
		Sim.click(playlist.getListView(), 1);
		assertEquals("lp", pc.next("l"));
		// The first context item plays the row ("la2"), the second removes it ("lr2"), and the
		// main activity's menu item with id 10 sends "ld".
		Sim.contextMenu(playlist.getListView(), 2, text(R.string.playlist_menu1));
		assertEquals("la2", pc.next("l"));
		Sim.contextMenu(playlist.getListView(), 2, text(R.string.playlist_menu2));
		assertEquals("lr2", pc.next("l"));
		shadowOf((Activity)main).clickMenuItem(10);
		assertEquals("ld", pc.next("l"));
		// Here volume up sends "l+", not an absolute "nv" value as on the player tab, and DPAD
		// right sends next "ln".
		playlist.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("l+", pc.next("l"));
		playlist.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("ln", pc.next("l"));
	}

	@Test
	public void emptyList() throws Exception {
		open();
		DataOutputStream list = pc.data(6, "ll");
		list.writeInt(0);
		list.flush();
		Sim.waitFor("the message", () -> Sim.shown(playlist.getWindow().getDecorView(), R.id.waittext).equals(text(R.string.playlist_msg2)));
	}

	@Test
	public void noPlayerAndPlayerNotRunning() throws Exception {
		open();
		pc.send("l-");
		Sim.waitFor("the message", () -> playlist.findViewById(R.id.errortext) != null);
		assertEquals(text(R.string.playlist_msg1), Sim.shown(playlist.getWindow().getDecorView(), R.id.errortext));
		pc.send("lcMedia Player");
		Sim.waitFor("the message", () -> Sim.shown(playlist.getWindow().getDecorView(), R.id.errortext).equals(text(R.string.mediacontrol_msg2, "Media Player")));
		playlist.findViewById(R.id.erroricon).performClick();
		assertEquals("il1", pc.next("il1"));
		assertTrue(playlist.findViewById(R.id.waittext) != null);

		// Leaving and returning while the message shows must also send "il1"; a one-entry list
		// then accepts a context-menu play as "la0".
		pc.send("lcMedia Player");
		Sim.waitFor("the message", () -> playlist.findViewById(R.id.errortext) != null);
		Sim.tab(main, "mediacontrol");
		Sim.tab(main, "playlist");
		assertEquals("il1", pc.next("il1"));
		DataOutputStream list = pc.data(6, "ll");
		list.writeInt(1);
		list.writeInt(7);
		list.flush();
		Sim.waitFor("the entry", () -> playlist.getListView().getCount() == 1);
		Sim.contextMenu(playlist.getListView(), 0, text(R.string.playlist_menu1));
		assertEquals("la0", pc.next("l"));
	}

	@Test
	public void coversThatCannotBeDecodedLeaveTheTracksShown() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: what is no picture decodes to null
		open();
		DataOutputStream list = pc.data(6, "ll");
		list.writeInt(2);
		list.writeInt(7);
		list.writeInt(8);
		list.flush();
		// Entry 7's image field carries a file URI in place of picture bytes, preceded by two ints
		// computed from its length, while entry 8 sends the bytes themselves; both hold text that
		// decodes to no picture, and both titles must still be shown.
		File text = File.createTempFile("cover", ".txt");
		text.deleteOnExit();
		Files.write(text.toPath(), "no picture".getBytes());
		byte[] url = text.toURI().toString().getBytes("utf8");
		DataOutputStream info = pc.data(7, "li");
		info.writeInt(7);
		FakePc.string(info, "Linked cover");
		FakePc.string(info, "A");
		info.writeInt(url.length);
		info.writeInt(url.length + 110);
		info.write(url);
		info.writeInt(8);
		FakePc.string(info, "Sent cover");
		FakePc.string(info, "B");
		FakePc.image(info, "no picture".getBytes());
		info.flush();
		Sim.waitFor("both tracks", () -> playlist.getListView().getCount() == 2 && Sim.shown(row(1), R.id.text1).equals("Sent cover"));
		assertEquals("Linked cover", Sim.shown(row(0), R.id.text1));
		// Sim.controller finds main only if it was started through Sim.start; the chain pauses,
		// stops and destroys it.
		Sim.controller(main).pause().stop().destroy();
	}
}
