/*
 * Checks the list-providers tab against lists the fake PC streams over a data socket. open shows
 * the tab and takes the request number from the "og" line ending in "|0"; sendList, or the filter
 * test by hand, then writes entries as binary records, which the tab reads and acknowledges with
 * one zero byte. Tests then tap, favourite and filter the rows of the list pages, each a local
 * activity keyed by its path.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.io.DataOutputStream;

public class ListProvidersTest extends AppTest {
	ListProvidersActivityGroup group;

	String open() throws Exception {
		Sim.pref("showListProviders", true);
		group = Sim.tab(connect(), "listproviders");
		pc.next("io");
		String og = pc.next("og");
		assertTrue(og, og.endsWith("|0"));
		// The number lies between the two-letter prefix and the first '|': "og5|0" gives "5".
		return og.substring(2, og.indexOf('|'));
	}

	ListView rows(String path) {
		// "0" keys the top list and "1|Music" the sub-list opened from its first row.
		return ((ListProvidersActivity)group.getLocalActivityManager().getActivity(path)).getListView();
	}

	/** Sends a list of type 7: a sub-list and an entry that runs; the second image's lengths may differ. */
	void sendList(String req, boolean broken) throws Exception {
		// After the short and the count 2, each entry is a short, three length-prefixed strings,
		// an image record and one byte; the second image record has length 0 and second length
		// 100, or 0 when broken, against the n + 100 that FakePc.image writes.
		DataOutputStream d = pc.data(21, "od" + req + "||");
		d.writeShort(7);
		d.writeInt(2);
		d.writeShort(1);
		FakePc.string(d, "Music");
		FakePc.string(d, "Music");
		FakePc.string(d, "2 entries");
		FakePc.image(d, FakePc.png(8, 8));
		d.write(1);
		d.writeShort(4);
		FakePc.string(d, "x");
		FakePc.string(d, "Run me");
		FakePc.string(d, "Starts a thing");
		d.writeInt(0);
		d.writeInt(broken ? 0 : 100);
		d.write(0);
		d.flush();
	}

	@Test
	public void listsOpensSubListsAndRunsEntries() throws Exception {
		String req = open();
		sendList(req, false);
		// The app writes back a single zero once it has read the whole list.
		assertEquals(0, pc.dataSocket.getInputStream().read());
		Sim.waitFor("the entries", () -> rows("0").getCount() == 2);
		assertEquals("Starts a thing", Sim.shown(rows("0").getAdapter().getView(1, null, rows("0")), android.R.id.text2));
		Sim.click(rows("0"), 1);
		// Tapping the second entry sends its short and its three strings joined by §.
		assertEquals("oe4\u00a7x\u00a7Run me\u00a7Starts a thing", pc.next("o"));
		Sim.click(rows("0"), 0);
		assertTrue(pc.next("og").endsWith("|1|Music"));
		// The sub-list asked with the next request number, so this line answers it and the page
		// shows the not-available text.
		pc.send("oc" + (Integer.parseInt(req) + 1) + "|");
		Sim.waitFor("the message", () -> Sim.shown(group.getLocalActivityManager().getActivity("1|Music").getWindow().getDecorView(), R.id.emptytext)
				.equals(text(R.string.listproviders_notavailabletext)));
	}

	@Test
	public void favouriteAndFilter() throws Exception {
		sendList(open(), false);
		Sim.waitFor("the entries", () -> rows("0").getCount() == 2);
		Sim.contextMenu(rows("0"), 0, text(R.string.browser_menu1));
		Sim.input("Music lists");
		Favourite fav = new Favourites(group).get(0);
		assertEquals("listprovider", fav.type);
		assertEquals("1|Music", fav.path);

		// Only the second entry has "thing" in any of its strings, in its description, so one row
		// stays.
		group.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		((EditText)group.getLocalActivityManager().getActivity("0").findViewById(R.id.search_box)).setText("thing");
		Sim.waitFor("the filter", () -> rows("0").getCount() == 1);
	}

	@Test
	public void listWhoseImageLengthsDifferShowsNothing() throws Exception {
		sendList(open(), true);
		// The broken second record must leave the page empty even after a second.
		Sim.sleep(1000);
		assertEquals(0, rows("0").getCount());
	}

	@Test
	public void filterTypedWhileTheListLoadsKeepsTheLaterEntries() throws Exception {
		String req = open();
		DataOutputStream d = pc.data(21, "od" + req + "||");
		d.writeShort(1);
		d.writeInt(12);
		EditText filter = null;
		for (int i = 0; i < 12; i++) {
			// Flushing here sends exactly ten entries, so they show and the filter is typed before
			// the last two arrive.
			if (i == 10) {
				d.flush();
				Sim.waitFor("the first entries", () -> rows("0").getCount() == 10);
				group.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
				filter = (EditText)group.getLocalActivityManager().getActivity("0").findViewById(R.id.search_box);
				filter.setText("entry 1");
				Sim.waitFor("the filter", () -> rows("0").getCount() == 1);
			}
			d.writeShort(1);
			FakePc.string(d, "p");
			FakePc.string(d, "entry " + i);
			FakePc.string(d, "");
			// An empty image: length 0, second length 100, no bytes.
			FakePc.image(d, new byte[0]);
			d.write(0);
		}
		d.flush();
		assertEquals(0, pc.dataSocket.getInputStream().read());
		// "entry 1" matches entries 1, 10 and 11, so the two late entries must be filtered too.
		Sim.waitFor("the later entries", () -> rows("0").getCount() == 3);
		filter.setText("");
		Sim.waitFor("all entries", () -> rows("0").getCount() == 12);
	}
}
