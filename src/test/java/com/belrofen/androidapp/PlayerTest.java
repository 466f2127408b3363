/*
 * Drives the media-control tab against the test's PC side: each test opens the tab, sends protocol
 * lines beginning with "n" through pc, and waits on the views until they show them. It then
 * presses buttons or dispatches keys and checks the command lines the app sent back, in the order
 * they were triggered. The player field is set either by open() or directly in a test, and view()
 * and every assertion read through it, so it must be set first.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;

import java.io.DataOutputStream;

public class PlayerTest extends AppTest {
	MediaControlActivity player;

	/**
	 * Switches to the media-control tab and reads the app's "in" request off pc, so the later next
	 * calls in a test meet only the commands that test triggers.
	 */
	MediaControlActivity open() throws Exception {
		player = Sim.tab(connect(), "mediacontrol");
		pc.next("in");
		return player;
	}

	/**
	 * Polls through Sim.waitFor instead of asserting once, because visibility changes land only
	 * after the looper has run; it fails with "view <id>" once the wait's time limit passes.
	 */
	void view(final int id, final int visibility) throws Exception {
		Sim.waitFor("view " + id, () -> player.findViewById(id).getVisibility() == visibility);
	}

	@Test
	public void showsWhatThePcPlaysAndSendsCommands() throws Exception {
		open();
		// These lines build one playing track: "nw100" with "nv40" gives a volume bar of max 100
		// at 40, and "nl200" gives a seek bar max of 200000, so lengths arrive in seconds and the
		// bar counts milliseconds.
		for (String line : new String[] { "nw100", "nx1", "nn1", "ny1", "nv40", "nl200", "ns1", "nu1", "nr1", "nm0", "ntFirst Song", "naThe Band" })
			pc.send(line);
		// The cover goes over a separate data stream named "nd"; the wait below checks that the
		// decoded bitmap is 30 wide, which shows the whole image arrived.
		DataOutputStream cover = pc.data(5, "nd");
		FakePc.image(cover, FakePc.png(30, 20));
		cover.flush();
		Sim.waitFor("the artist", () -> Sim.shown(player.getWindow().getDecorView(), R.id.textartist).equals("The Band"));
		assertEquals("First Song", Sim.shown(player.getWindow().getDecorView(), R.id.texttitle));
		Sim.waitFor("the cover", () -> ((BitmapDrawable)player.coverView.getDrawable()).getBitmap().getWidth() == 30);
		SeekBar volume = (SeekBar)player.findViewById(R.id.volumebar);
		assertEquals(100, volume.getMax());
		assertEquals(40, volume.getProgress());
		assertEquals(200000, ((SeekBar)player.findViewById(R.id.seekbar)).getMax());
		view(R.id.seekbar, View.VISIBLE);
		view(R.id.shufflebutton, View.VISIBLE);
		view(R.id.mutebutton, View.VISIBLE);
		// With "ns1" the play button shows the pause icon, and "nu1", "nr1", "nm0" give shuffle
		// on, repeat one and mute off.
		assertSame(player.pauseIcon, player.playpauseButton.getDrawable());
		assertSame(player.imgShuffleOn, player.shuffleButton.getDrawable());
		assertSame(player.imgRepeatOne, player.repeatButton.getDrawable());
		assertSame(player.imgMuteOff, player.muteButton.getDrawable());

		// Clicked in this order, the six buttons must yield nq, nn, no, nu, nr, nm in the same
		// order: play/pause, next, previous, shuffle, repeat, mute.
		int[] buttons = { R.id.playpause, R.id.next, R.id.previous, R.id.shufflebutton, R.id.repeatbutton, R.id.mutebutton };
		for (int id : buttons) player.findViewById(id).performClick();
		for (String command : new String[] { "nq", "nn", "no", "nu", "nr", "nm" })
			assertEquals(command, pc.next("n"));
		// One volume-up press from 40 is expected to send "nv42", so a key step is 2.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("nv42", pc.next("nv"));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		assertEquals("nn", pc.next("n"));
		// The position is read before the key, and DPAD right must ask to seek at least 3000 ms
		// past it.
		int at = player.seekBar.getProgress();
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(Integer.parseInt(pc.next("np").substring(2)) >= at + 3000);
	}

	@Test
	public void aStreamShowsStopAndTheRadio() throws Exception {
		open();
		pc.send("ns1");
		pc.send("nl-1");
		Sim.waitFor("the stream", () -> player.playpauseButton.getDrawable() == player.stopIcon);
		pc.send("nf");
		Sim.waitFor("the radio", () -> player.coverView.getDrawable() == player.radioIcon);
		player.findViewById(R.id.playpause).performClick();
		assertEquals("ns", pc.next("n"));
	}

	@Test
	public void noPlayerAndPlayerNotRunning() throws Exception {
		MainActivity main = connect();
		player = Sim.tab(main, "mediacontrol");
		// "n-" shows the first message; pc has not been read yet here, so the next "in" read takes
		// the opening request and the one after it the request made on coming back to the tab.
		pc.send("n-");
		Sim.waitFor("the message", () -> player.findViewById(R.id.errortext) != null);
		assertEquals(text(R.string.mediacontrol_msg1), Sim.shown(player.getWindow().getDecorView(), R.id.errortext));
		Sim.tab(main, "remotebuttons");
		Sim.tab(main, "mediacontrol");
		pc.next("in");
		assertEquals("in", pc.next("in"));

		// "nc" with a name shows the second message with that name, and clicking it sends "in1"
		// instead of "in", after which the cover view replaces the message.
		pc.send("ncMedia Player");
		Sim.waitFor("the message", () -> player.findViewById(R.id.errortext) != null);
		assertEquals(text(R.string.mediacontrol_msg2, "Media Player"), Sim.shown(player.getWindow().getDecorView(), R.id.errortext));
		player.findViewById(R.id.errortext).performClick();
		assertEquals("in1", pc.next("in1"));
		assertTrue(player.findViewById(R.id.coverview) != null);
		pc.send("ny1");
		view(R.id.seekbar, View.VISIBLE);
		// Leaving the tab and coming back must keep the seek bar visible as "ny1" set it.
		Sim.tab(main, "playlist");
		Sim.tab(main, "mediacontrol");
		assertEquals(View.VISIBLE, player.findViewById(R.id.seekbar).getVisibility());

		pc.send("ncMedia Player");
		Sim.waitFor("the message", () -> player.findViewById(R.id.errortext) != null);
		player.findViewById(R.id.errortext).performClick();
		pc.next("in1");
		// The looper runs for about 300 ms between "ny0" and "ny1", and the seek bar must end up
		// visible.
		pc.send("ny0");
		Sim.sleep(300);
		pc.send("ny1");
		view(R.id.seekbar, View.VISIBLE);
	}
}
