/*
 * Covers the main tabbed screen once connected: which tabs the settings show and which opens
 * first, the tab context menu and options menu, the ping after a restart and what happens when the
 * PC goes or stays silent, and shortcuts and favourites that open a given place. Each test drives
 * the activities through Robolectric and checks what lines and packets the FakePc receives.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class MainScreenTest extends AppTest {

	static String tags(MainActivity main) {
		StringBuilder s = new StringBuilder();
		// Making each tab current to read its tag leaves the last tab current, so the current tab
		// must be checked before this is called.
		for (int i = 0; i < main.getTabWidget().getTabCount(); i++) {
			main.getTabHost().setCurrentTab(i);
			s.append(i > 0 ? "," : "").append(main.getTabHost().getCurrentTabTag());
		}
		return s.toString();
	}

	@Test
	public void tabsFollowTheSettingsAndOpenAtTheDefaultTab() throws Exception {
		Sim.pref("showRemoteTab", false);
		Sim.pref("showNumPadTab", true);
		Sim.pref("showListProviders", true);
		Sim.pref("defaultTab", "playlist");
		MainActivity main = connect();
		assertEquals("playlist", main.getTabHost().getCurrentTabTag());
		assertEquals("t48", pc.next("t"));
		// The remote tab is hidden, numpad and list providers shown, in this fixed order.
		assertEquals("numpad,mediacontrol,playlist,mediabrowser,listproviders", tags(main));
	}

	@Test
	public void tabContextMenu() throws Exception {
		MainActivity main = connect();
		// menu3 on the second tab stores its tag as the default tab.
		Sim.contextMenu(main.getTabWidget().getChildTabViewAt(1), text(R.string.main_menu3));
		assertEquals("mediacontrol", PreferenceManager.getDefaultSharedPreferences(main).getString("defaultTab", null));

		// Drops the handshake packet still queued, so nextPacket returns the getmac the add menu
		// sends.
		pc.packets.clear();
		Sim.contextMenu(main.getTabWidget().getChildTabViewAt(3), text(R.string.main_menu1));
		assertEquals("getmac", pc.nextPacket());
		Sim.input("Browser on PC");
		Favourite fav = new Favourites(main).get(0);
		assertEquals("tab", fav.type);
		assertEquals("mediabrowser", fav.path);
		// FakePc.MAC gives 0, 17, 34, 51 and 68, and (byte)0x99 is -103 as a signed byte.
		assertEquals("0:17:34:51:68:-103:", fav.mac);
		// Saving a favourite also turns the connect mode to the host list.
		assertEquals("showlist", PreferenceManager.getDefaultSharedPreferences(main).getString("connectMode", null));

		Sim.contextMenu(main.getTabWidget().getChildTabViewAt(0), text(R.string.main_menu2));
		ShadowActivity.IntentForResult prefs = shadowOf((Activity)main).getNextStartedActivityForResult();
		assertEquals(PreferencesActivity.class.getName(), prefs.intent.getComponent().getClassName());
		assertEquals(100, prefs.requestCode);
	}

	@Test
	public void optionsMenuAndTabsRebuiltAfterSettings() throws Exception {
		MainActivity main = connect();
		shadowOf((Activity)main).clickMenuItem(R.id.about);
		assertEquals(AboutActivity.class.getName(), shadowOf((Activity)main).getNextStartedActivity().getComponent().getClassName());
		shadowOf((Activity)main).clickMenuItem(R.id.preferences);
		ShadowActivity.IntentForResult prefs = shadowOf((Activity)main).getNextStartedActivityForResult();
		Sim.pref("showNumPadTab", true);
		// A RESULT_OK for the settings request rebuilds the tabs, so numpad, turned on meanwhile,
		// appears.
		shadowOf((Activity)main).receiveResult(prefs.intent, Activity.RESULT_OK, null);
		assertEquals("remotebuttons,numpad,mediacontrol,playlist,mediabrowser", tags(main));
	}

	@Test
	public void pingOnRestartThenClosesWhenThePcGoes() throws Exception {
		MainActivity main = connect();
		// A full stop and restart makes the app send "dp" on the control line.
		Sim.controller(main).pause().stop().restart().start().resume();
		assertEquals("dp", pc.next("dp"));
		pc.send("dp");
		// The answered ping keeps the screen open past four seconds; closing the fake then resets
		// the control socket.
		Sim.sleep(4000);
		assertTrue(!main.isFinishing());
		pc.close();
		Sim.waitFor("the main screen to close", () -> main.isFinishing());
	}

	@Test
	public void restartWithoutAnswerDisconnects() throws Exception {
		MainActivity main = connect();
		Sim.controller(main).pause().stop().restart().start().resume();
		// Nothing answers the ping, so the screen finishes and the connection is marked down.
		Sim.waitFor("the ping to time out", () -> main.isFinishing());
		assertTrue(!Connection.connected);
	}

	@Test
	public void shortcutConnectsAndOpensTheFavourite() throws Exception {
		Intent shortcut = intent(ConnectFromShortcutActivity.class).setAction(Intent.ACTION_MAIN)
				.putExtra("fav.ip", "127.0.0.1").putExtra("fav.mac", "1:2:3:4:5:6:")
				.putExtra("fav.type", "radio").putExtra("fav.path", "/Radio/Jazz.pls");
		ConnectFromShortcutActivity connect = Sim.start(shortcut);
		assertEquals("x10androidapp-v1", pc.nextPacket());
		MainActivity main = Sim.follow(connect);
		assertEquals("radio", main.getIntent().getStringExtra("fav.type"));
		// A radio favourite makes the app send "mr" followed by the path.
		assertEquals("mr/Radio/Jazz.pls", pc.next("mr"));
	}

	@Test
	public void shortcutLeftWhileConnectingConnectsOnReturn() throws Exception {
		// The fake gets the handshake but does not connect back, leaving the shortcut screen
		// waiting.
		pc.refuseHandshake();
		Intent shortcut = intent(ConnectFromShortcutActivity.class).setAction(Intent.ACTION_MAIN)
				.putExtra("fav.ip", "127.0.0.1").putExtra("fav.mac", "1:2:3:4:5:6:")
				.putExtra("fav.type", "computer").putExtra("fav.path", "");
		ConnectFromShortcutActivity connect = Sim.start(shortcut);
		assertEquals("x10androidapp-v1", pc.nextPacket());
		Sim.controller(connect).pause().stop();
		pc.answerHandshake = true;
		// The fake connects back only when answerHandshake is set and it has no control socket
		// yet, so the handshake sent on return is the one that connects.
		Sim.controller(connect).restart().start().resume();
		assertTrue(Sim.follow(connect) instanceof MainActivity);
	}

	@Test
	public void favouriteTypesOpenTheirPlace() throws Exception {
		Sim.pref("showListProviders", true);
		connect();
		MainActivity main = Sim.start(intent(MainActivity.class).putExtra("fav.type", "folder").putExtra("fav.path", "/Music/"));
		assertEquals("mediabrowser", main.getTabHost().getCurrentTabTag());
		// The first "mg" line is skipped; the second carries the favourite's folder.
		pc.next("mg");
		assertTrue(pc.next("mg").endsWith("|/Music/"));
		main = Sim.start(intent(MainActivity.class).putExtra("fav.type", "listprovider").putExtra("fav.path", "2|Pictures"));
		assertEquals("listproviders", main.getTabHost().getCurrentTabTag());
		pc.next("og");
		assertTrue(pc.next("og").endsWith("|2|Pictures"));
		Sim.start(intent(MainActivity.class).putExtra("fav.type", "listitem").putExtra("fav.path", "2\u00a7x\u00a7y\u00a7z"));
		// A list item is run by sending "oe" and its path; a file is sent with "me" and its path.
		assertEquals("oe2\u00a7x\u00a7y\u00a7z", pc.next("oe"));
		Sim.start(intent(MainActivity.class).putExtra("fav.type", "file").putExtra("fav.path", "/Music/a.mp3"));
		assertEquals("me/Music/a.mp3", pc.next("me"));
		main = Sim.start(intent(MainActivity.class).putExtra("fav.type", "tab").putExtra("fav.path", "playlist"));
		assertEquals("playlist", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void addShortcutPicksAFavourite() throws Exception {
		HostListTest.saveFavourite("127.0.0.7", "folder", "/Music/");
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		// Resolving the create-shortcut action finds the activity registered for it, which is then
		// started as the launcher would.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(create, 0);
		create.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
		AddShortcutActivity add = Sim.start(create);
		ListView list = add.getListView();
		// The saved favourite is the only one, so it is row 0.
		Sim.click(list, 0);
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		Intent shortcut = shadowOf(add).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("127.0.0.7", shortcut.getStringExtra("fav.ip"));
		assertEquals("/Music/", shortcut.getStringExtra("fav.path"));
	}
}
