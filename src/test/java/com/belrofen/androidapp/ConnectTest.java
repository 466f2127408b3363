/*
 * Tests the connect screen: the handshake packet in both connect modes, the no-Wi-Fi alert, a
 * start that fails, the cancel and settings buttons, and that data sockets are found under their
 * full id.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class ConnectTest extends AppTest {

	@Test
	public void anylanBroadcastsHandshakeAndOpensMainScreen() throws Exception {
		ConnectActivity connect = Sim.start(intent(ConnectActivity.class));
		assertEquals(text(R.string.connect_msg2), shadowOf((ProgressDialog)ShadowDialog.getLatestDialog()).getMessage());
		// pc.nextPacket reads the handshake that the app broadcast to the loopback address.
		assertEquals("x10androidapp-v1", pc.nextPacket());
		MainActivity main = Sim.follow(connect);
		assertTrue(connect.isFinishing());
		assertEquals(4, main.getTabWidget().getTabCount());
	}

	@Test
	public void iplanSendsHandshakeToDestIP() throws Exception {
		// The broadcast address is one where FakePc does not listen, so the packet can reach it
		// only by being sent to destIP.
		Connection.broadcastIP = "127.0.0.9";
		Sim.pref("connectMode", "iplan");
		Sim.pref("destIP", "127.0.0.1");
		ConnectActivity connect = Sim.start(intent(ConnectActivity.class));
		assertEquals(text(R.string.connect_msg3, "127.0.0.1"), shadowOf((ProgressDialog)ShadowDialog.getLatestDialog()).getMessage());
		assertEquals("x10androidapp-v1", pc.nextPacket());
		assertTrue(Sim.follow(connect) instanceof MainActivity);
	}

	@Test
	public void noWifiAlertsThenCloses() throws Exception {
		Sim.wifi(false);
		ConnectActivity connect = Sim.start(intent(ConnectActivity.class));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.connect_error1), shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Sim.idle();
		assertTrue(connect.isFinishing());
		// With Wi-Fi off, no packet is sent at all.
		assertEquals(null, pc.packets.poll());
	}

	@Test
	public void failedHandshakeToastsAndCloses() throws Exception {
		// Holding Connection.port with a ServerSocket makes the start fail. The screen finishes,
		// and the toast adds " 1" to the error text.
		try (ServerSocket taken = new ServerSocket(Connection.port)) {
			final ConnectActivity connect = Sim.start(intent(ConnectActivity.class));
			Sim.waitFor("the failure", () -> connect.isFinishing());
		}
		Sim.waitFor("the toast", () -> (text(R.string.connect_error) + " 1").equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void cancelAndSettingsButtons() throws Exception {
		// With the handshake refused, the progress dialog stays up, so its buttons can be pressed.
		pc.refuseHandshake();
		ConnectActivity connect = Sim.start(intent(ConnectActivity.class));
		ProgressDialog dialog = (ProgressDialog)ShadowDialog.getLatestDialog();
		// The neutral button opens PreferencesActivity and finishes the screen; the negative one
		// below finishes it and clears Connection.connecting.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Sim.idle();
		assertEquals(PreferencesActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
		assertTrue(connect.isFinishing());

		connect = Sim.start(intent(ConnectActivity.class));
		((ProgressDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Sim.idle();
		assertTrue(connect.isFinishing());
		assertTrue(!Connection.connecting);
	}

	@Test
	public void dataSocketsAreKeptUnderTheirWholeId() throws Exception {
		connect();
		// 0x01C8 is 456, more than one byte can hold, so a socket kept under a cut-down id would
		// not be found.
		pc.data(0x01C8, "x");
		Sim.waitFor("the data socket", () -> Connection.getDataSocket(0x01C8) != null);
	}
}
