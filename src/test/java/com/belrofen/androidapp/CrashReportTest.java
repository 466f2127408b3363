/*
 * Tests that a crash in a thread after the app has started is stored under lastexception and
 * offered on the next start, through a dialog with an optional e-mail field. It also checks that
 * both answers remove the stored report.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CrashReportTest extends AppTest {
	/**
	 * The default handler from before the test is saved when the test object is made and put back
	 * after each test, so the handler the app installs does not carry over.
	 */
	final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the app, then lets a thread of it crash. */
	void crash() throws Exception {
		connect();
		// The thread throws with no handler of its own, so the default handler gets the exception;
		// join waits until that handler has run.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom in a thread");
		});
		t.start();
		t.join();
		Connection.closeConnection();
	}

	AlertDialog reportDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.chk_mail) != null) return (AlertDialog)d;
		throw new AssertionError("no crash report dialog");
	}

	@Test
	public void crashIsKeptAndSentOnTheNextStart() throws Exception {
		crash();
		String kept = prefs().getString("lastexception", "");
		// The stored text holds the exception message and a version line.
		assertTrue(kept, kept.contains("boom in a thread") && kept.contains("Version: 1.0 (1)"));

		Sim.start(intent(ConnectActivity.class));
		AlertDialog ask = reportDialog();
		EditText mail = (EditText)ask.findViewById(R.id.txt_mail);
		// The e-mail field stays hidden until the checkbox is ticked.
		assertEquals(View.GONE, mail.getVisibility());
		((CheckBox)ask.findViewById(R.id.chk_mail)).setChecked(true);
		assertEquals(View.VISIBLE, mail.getVisibility());
		mail.setText("me@example.org");
		try (FakeWeb web = new FakeWeb()) {
			web.answer = "ok";
			web.hold = new CountDownLatch(1);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Sim.idle();
			// With the server held, the click must return before any answer arrives, so the report
			// is sent off the main thread.
			assertFalse("the screen waited for the server", web.answered);
			web.hold.countDown();
			// The request is URL-decoded; the report goes in the exceptiondata form field, and its
			// value ends with the e-mail line.
			String post = URLDecoder.decode(web.requests.poll(5, TimeUnit.SECONDS), StandardCharsets.UTF_8);
			assertTrue(post, post.startsWith("POST /report.php action=exception&exceptiondata="));
			assertTrue(post, post.contains("boom in a thread") && post.endsWith("E-Mail: me@example.org"));
		}
		// After a sent report, the stored crash is removed.
		assertFalse(prefs().contains("lastexception"));
	}

	@Test
	public void declinedReportIsDropped() throws Exception {
		crash();
		Sim.start(intent(ConnectActivity.class));
		try (FakeWeb web = new FakeWeb()) {
			reportDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Sim.idle();
			assertFalse(prefs().contains("lastexception"));
			// Declining removes the report and sends no request within 300 ms.
			assertNull(web.requests.poll(300, TimeUnit.MILLISECONDS));
		}
	}
}
