/*
 * Tests the about screen reached from the main screen's menu: its version label, the update check
 * against FakeWeb, which must not block the screen, and the QR code dialog. check() presses the
 * update button and returns the message of the next new alert dialog.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

public class AboutTest extends AppTest {

	AboutActivity open() throws Exception {
		MainActivity main = connect();
		shadowOf((android.app.Activity)main).clickMenuItem(R.id.about);
		return Sim.follow(main);
	}

	String check(AboutActivity about) throws Exception {
		// The dialog shown before the click is kept, so the wait ends only when a newer dialog
		// appears and not on the previous answer's dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		about.findViewById(R.id.updatebutton).performClick();
		Sim.waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void versionUpdateCheckAndQrCode() throws Exception {
		AboutActivity about = open();
		assertEquals(text(R.string.about_versiontext, "1.0", 1), Sim.shown(about.getWindow().getDecorView(), R.id.versionlabel));
		try (FakeWeb web = new FakeWeb()) {
			web.answer = "uptodate";
			assertEquals(text(R.string.about_msg1), check(about));
			// Only the first check's request is read from web.requests; the later ones stay
			// queued.
			assertEquals("GET /x10/androidapp?action=checkforupdate&updatepoint=1 ", web.requests.poll());
			web.answer = "majorupdateavailable";
			assertEquals(text(R.string.about_msg2), check(about));
			web.answer = "something else";
			assertEquals(text(R.string.about_error2), check(about));
			web.answer = "updateavailable";
			assertEquals(text(R.string.about_msg3), check(about));
			// The positive button of the update-available dialog starts an ACTION_VIEW intent with
			// an https address.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Sim.idle();
			Intent download = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals("https", download.getData().getScheme());

			// the screen is not held while the server takes its time
			web.hold = new CountDownLatch(1);
			// While the hold latch is not released, FakeWeb does not answer. So answered still
			// being false right after performClick shows that the click returned without waiting
			// for the reply.
			web.answered = false;
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			about.findViewById(R.id.updatebutton).performClick();
			assertTrue("the screen waited for the server", !web.answered);
			web.hold.countDown();
			Sim.waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		}
		// The FakeWeb server is closed by now, so this check gets the error1 text.
		assertEquals(text(R.string.about_error1), check(about));

		about.findViewById(R.id.qrcodebutton).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.content) != null);
		assertEquals(text(R.string.about_msgtitle2), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}
}
