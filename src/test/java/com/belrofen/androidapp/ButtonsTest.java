/*
 * Tests the press, hold and release lines that touches and keys on the remote and number pad send
 * to the PC, read back in order through FakePc.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;

public class ButtonsTest extends AppTest {

	@Test
	public void remoteButtonPressHoldRelease() throws Exception {
		RemoteButtonsActivity remote = Sim.tab(connect(), "remotebuttons");
		Sim.touch(remote.findViewById(R.id.play), MotionEvent.ACTION_DOWN);
		// While the finger stays down, a bh line follows the bd line; lifting it sends bu.
		assertEquals("bd26", pc.next("b"));
		assertEquals("bh26", pc.next("b"));
		Sim.touch(remote.findViewById(R.id.play), MotionEvent.ACTION_UP);
		assertEquals("bu26", pc.next("b"));
	}

	@Test
	public void quickReleaseSendsNoHold() throws Exception {
		RemoteButtonsActivity remote = Sim.tab(connect(), "remotebuttons");
		Sim.touch(remote.findViewById(R.id.cat_text), MotionEvent.ACTION_DOWN);
		Sim.touch(remote.findViewById(R.id.cat_text), MotionEvent.ACTION_UP);
		assertEquals("bd41", pc.next("b"));
		assertEquals("bu41", pc.next("b"));
		// The 600 ms wait gives a late hold line time to arrive; the empty queue shows that a
		// quick tap sends none.
		Sim.sleep(600);
		assertNull(pc.lines.poll());
	}

	@Test
	public void remoteDpadKeys() throws Exception {
		RemoteButtonsActivity remote = Sim.tab(connect(), "remotebuttons");
		remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("bd4", pc.next("b"));
		assertEquals("bu4", pc.next("bu"));

		// a held key repeats its press before the release: no hold follows the release
		remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// This down event has repeat count 1, the last constructor argument, as a key that is held
		// down produces.
		remote.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1));
		remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		Sim.sleep(600);
		// After the up and the wait, the bu4 line is read and nothing is left, so no hold line
		// follows the release.
		assertEquals("bu4", pc.next("bu"));
		assertNull(pc.lines.poll());
	}

	@Test
	public void numPadDigitsAndKeys() throws Exception {
		Sim.pref("showNumPadTab", true);
		NumPadActivity numpad = Sim.tab(connect(), "numpad");
		Sim.touch(numpad.findViewById(R.id.d5), MotionEvent.ACTION_DOWN);
		Sim.touch(numpad.findViewById(R.id.d5), MotionEvent.ACTION_UP);
		assertEquals("bd12", pc.next("b"));
		assertEquals("bu12", pc.next("b"));
		// Direction keys work on the number pad too, sending bd3 and bu3 for down.
		numpad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		numpad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals("bd3", pc.next("b"));
		assertEquals("bu3", pc.next("bu"));
	}
}
