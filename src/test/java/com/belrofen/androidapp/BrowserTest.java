/*
 * Tests the media browser tab against FakePc. FakePc reads the app's commands as lines and answers
 * with folder listings, and it sends binary details for each row over a data socket. open()
 * connects, switches to the mediabrowser tab and returns the request id of the root folder.
 * listRoot() answers that request with folders, files and details. Each folder is its own
 * MediaBrowserActivity, held by the group's LocalActivityManager under its path, and folder() and
 * rows() look it up there.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;

public class BrowserTest extends AppTest {
	MediaBrowserActivityGroup group;

	/** Opens the browser tab; returns the request of its root folder. */
	String open() throws Exception {
		group = Sim.tab(connect(), "mediabrowser");
		pc.next("im");
		return req(pc.next("mg"));
	}

	static String req(String line) {
		// A request line is two command letters, the id, a bar and the path; for example, mg5|/
		// gives 5. The assert only checks that a bar followed by a slash is present.
		assertTrue(line, line.endsWith("|/") || line.contains("|/"));
		return line.substring(2, line.indexOf('|'));
	}

	MediaBrowserActivity folder(String path) {
		return (MediaBrowserActivity)group.getLocalActivityManager().getActivity(path);
	}

	ListView rows(String path) {
		return folder(path).getListView();
	}

	String row(String path, int position, int line) {
		ListView list = rows(path);
		// The row is built fresh from the adapter with no view to reuse, and line picks the text
		// view to read, such as android.R.id.text1.
		return Sim.shown(list.getAdapter().getView(position, null, list), line);
	}

	/** The root as the PC lists it, with the details of its entries. */
	void listRoot(String req, boolean brokenPicture) throws Exception {
		// Ten names follow the path, yet only nine rows are expected: x gets no row. The rows run
		// Music, Pics, song.mp3, tagged.mp3, photo.jpg, Jazz.pls, rec.wtv, notes.txt, link, and
		// the names before the empty field open as folders.
		pc.send("ml" + req + "||/||Music|Pics||song.mp3|tagged.mp3|photo.jpg|Jazz.pls|rec.wtv|notes.txt|x|link.lnk");
		DataOutputStream d = pc.data(9, "md" + req + "||");
		// Each detail starts with the row position as a short and a one-byte code, followed by
		// fields that depend on the code. Position 3 carries three strings, which row 3 shows as
		// Tagged Title and Band - Album.
		d.writeShort(2);
		d.write(9);
		d.writeShort(3);
		d.write(10);
		FakePc.string(d, "Tagged Title");
		FakePc.string(d, "Band");
		FakePc.string(d, "Album");
		FakePc.image(d, new byte[0]);
		d.writeShort(4);
		d.write(12);
		byte[] png = FakePc.png(8, 8);
		// The picture carries two lengths and then its bytes. The second length is 100 more than
		// the first, or 99 more when brokenPicture is set, and in that case reading stops at this
		// row.
		d.writeInt(png.length);
		d.writeInt(png.length + (brokenPicture ? 99 : 100));
		d.write(png);
		d.writeShort(5);
		d.write(20);
		FakePc.string(d, "Jazz FM");
		FakePc.image(d, new byte[0]);
		d.writeShort(6);
		d.write(11);
		for (String s : new String[] { "News", "Sub title", "Description", "2024-01-01" }) FakePc.string(d, s);
		FakePc.image(d, new byte[0]);
		d.writeShort(8);
		d.write(4);
		FakePc.image(d, new byte[0]);
		d.writeShort(0xFFFF);
		d.flush();
		Sim.waitFor("the rows", () -> rows("/").getCount() == 9);
	}

	@Test
	public void listsAFolderWithDetailsAndActsOnTaps() throws Exception {
		String req = open();
		listRoot(req, false);
		// Details arrive after the rows, so the asserts wait until the last detail, which makes
		// row 8 read link, has been applied.
		Sim.waitFor("the details", () -> row("/", 8, android.R.id.text1).equals("link"));
		pc.send("mc" + req + "|");
		assertEquals(text(R.string.browser_folderdesc), row("/", 0, android.R.id.text2));
		assertEquals("Tagged Title", row("/", 3, android.R.id.text1));
		assertEquals("Band - Album", row("/", 3, android.R.id.text2));
		assertEquals(text(R.string.browser_radiodesc), row("/", 5, android.R.id.text2));
		assertEquals("2024-01-01 - Sub title", row("/", 6, android.R.id.text2));
		assertEquals(text(R.string.browser_filedesc), row("/", 7, android.R.id.text2));
		assertEquals(text(R.string.browser_linkdesc), row("/", 8, android.R.id.text2));

		// A tap on a file sends a command chosen by its kind: mp for the song, mr for the radio
		// row and me for the text file. The picture instead opens PictureViewerActivity from the
		// group.
		Sim.click(rows("/"), 2);
		assertEquals("mp/song.mp3", pc.next("m"));
		Sim.click(rows("/"), 5);
		assertEquals("mr/Jazz.pls", pc.next("m"));
		Sim.click(rows("/"), 7);
		assertEquals("me/notes.txt", pc.next("m"));
		Sim.click(rows("/"), 4);
		Intent viewer = shadowOf((Activity)group).getNextStartedActivity();
		assertEquals(PictureViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("photo.jpg", viewer.getStringExtra("startfile"));

		Sim.click(rows("/"), 0);
		// Opening the folder sends a new mg request for /Music. An empty listing shows the empty
		// text, and back from the group closes that folder's activity.
		String sub = pc.next("mg");
		assertTrue(sub.endsWith("|/Music"));
		pc.send("ml" + sub.substring(2, sub.indexOf('|')) + "||/Music/");
		Sim.waitFor("the empty folder", () -> Sim.shown(folder("/Music").getWindow().getDecorView(), R.id.emptytext).equals(text(R.string.browser_emptytext)));
		group.onBackPressed();
		Sim.waitFor("the root again", () -> folder("/Music") == null);
	}

	@Test
	public void contextMenuByType() throws Exception {
		listRoot(open(), false);
		Sim.waitFor("the details", () -> row("/", 6, android.R.id.text1).equals("News"));
		// The same menu3 item sends mq for a file and ms for a folder, while menu5 on the radio
		// row sends mr.
		Sim.contextMenu(rows("/"), 3, text(R.string.browser_menu2));
		assertEquals("mp/tagged.mp3", pc.next("m"));
		Sim.contextMenu(rows("/"), 3, text(R.string.browser_menu3));
		assertEquals("mq/tagged.mp3", pc.next("m"));
		Sim.contextMenu(rows("/"), 0, text(R.string.browser_menu3));
		assertEquals("ms/Music", pc.next("m"));
		Sim.contextMenu(rows("/"), 5, text(R.string.browser_menu5));
		assertEquals("mr/Jazz.pls", pc.next("m"));
		Sim.contextMenu(rows("/"), 5, text(R.string.browser_menu1));
		// menu1 asks for a name; the favourite is stored with type radio and the row's path from
		// the root.
		Sim.input("Jazz");
		Favourite fav = new Favourites(group).get(0);
		assertEquals("radio", fav.type);
		assertEquals("/Jazz.pls", fav.path);
		MediaBrowserActivity root = folder("/");
		Sim.contextMenu(rows("/"), 6, text(R.string.browser_menu4));
		// menu4 on the recording asks for confirmation. Confirming sends md and makes the root
		// folder start itself again with path /.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sim.idle();
		assertEquals("md/rec.wtv", pc.next("m"));
		Intent again = shadowOf(root).getNextStartedActivity();
		assertEquals("/", again.getStringExtra("path"));

		// the folder opens again on its own, out of the tab's stack, and its folders still open
		MediaBrowserActivity alone = Sim.start(again);
		// The restarted folder sends its own mg request, and a folder tap in it is started by that
		// folder activity itself, with path /Music.
		pc.send("ml" + req(pc.next("mg")) + "||/||Music||song.mp3");
		Sim.waitFor("the rows", () -> alone.getListView().getCount() == 2);
		Sim.click(alone.getListView(), 0);
		assertEquals("/Music", shadowOf(alone).getNextStartedActivity().getStringExtra("path"));
	}

	@Test
	public void filterWithTheSearchKey() throws Exception {
		listRoot(open(), false);
		Sim.waitFor("the details", () -> row("/", 5, android.R.id.text1).equals("Jazz FM"));
		// The search key goes to the group, which shows the current folder's search box.
		group.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		EditText filter = (EditText)folder("/").findViewById(R.id.search_box);
		assertEquals(View.VISIBLE, filter.getVisibility());
		filter.setText("RADIO");
		// Filtering with RADIO leaves only the Jazz FM row; an empty filter brings back all nine
		// rows.
		Sim.waitFor("the filter", () -> rows("/").getCount() == 1);
		assertEquals("Jazz FM", row("/", 0, android.R.id.text1));
		filter.setText("");
		Sim.waitFor("all rows", () -> rows("/").getCount() == 9);
	}

	@Test
	public void enqueueOnClickAndControlButtons() throws Exception {
		Sim.pref("enqueueOnClick", true);
		Sim.pref("showControlsInBrowser", true);
		listRoot(open(), false);
		Sim.click(rows("/"), 2);
		// With enqueueOnClick set, a tap on a file sends mq instead of mp and shows the enqueued
		// toast.
		assertEquals("mq/song.mp3", pc.next("m"));
		assertEquals(text(R.string.browser_enqueued), ShadowToast.getTextOfLatestToast());
		View pause = folder("/").findViewById(R.id.pause);
		assertEquals(View.VISIBLE, folder("/").findViewById(R.id.mediacontrol).getVisibility());
		// The pause control sends a down line and an up line with the same number, as the remote
		// buttons do.
		Sim.touch(pause, MotionEvent.ACTION_DOWN);
		Sim.touch(pause, MotionEvent.ACTION_UP);
		assertEquals("bd27", pc.next("b"));
		assertEquals("bu27", pc.next("b"));
	}

	@Test
	public void errorClosesTheFolder() throws Exception {
		listRoot(open(), false);
		Sim.click(rows("/"), 1);
		String sub = pc.next("mg");
		// An me reply with the request id closes that folder's activity and shows its message as a
		// toast.
		pc.send("me" + sub.substring(2, sub.indexOf('|')) + "||No such folder");
		Sim.waitFor("the folder to close", () -> folder("/Pics") == null);
		assertEquals("No such folder", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailsWhoseLengthsDifferStopBeingRead() throws Exception {
		listRoot(open(), true);
		Sim.waitFor("the details before", () -> row("/", 3, android.R.id.text1).equals("Tagged Title"));
		// The 1.5 second wait gives the reader time to reach later rows; row 5 keeping its file
		// name shows that reading stopped at the picture.
		Sim.sleep(1500);
		assertEquals("Jazz.pls", row("/", 5, android.R.id.text1));
	}

	@Test
	public void detailsReachOnlyTheirRowsAndStopWhenCutOff() throws Exception {
		String req = open();
		pc.send("ml" + req + "||/||Music||song.mp3|tagged.mp3");
		Sim.waitFor("the rows", () -> rows("/").getCount() == 3);
		ListView list = rows("/");
		View row = list.getAdapter().getView(2, null, list);
		// The view built for position 2 is reused for position 1, so it now shows song.mp3. The
		// detail for position 2 must not land in it, and a fresh view for position 2 still shows
		// the title.
		list.getAdapter().getView(1, row, list);
		DataOutputStream d = pc.data(9, "md" + req + "||");
		d.writeShort(2);
		d.write(10);
		for (String s : new String[] { "Tagged Title", "Band", "Album" }) FakePc.string(d, s);
		FakePc.image(d, new byte[0]);
		d.writeShort(0xFFFF);
		d.flush();
		Sim.waitFor("the reader", () -> folder("/").dataReadThread != null);
		// The reader thread is awaited first, then the sleep lets the posted updates run before
		// the views are read.
		folder("/").dataReadThread.join(3000);
		Sim.sleep(1200);
		assertEquals("the row handed on to another entry", "song.mp3", Sim.shown(row, android.R.id.text1));
		assertEquals("Tagged Title", row("/", 2, android.R.id.text1));

		Sim.click(rows("/"), 0);
		String sub = req(pc.next("mg"));
		pc.send("ml" + sub + "||/Music/||||a.mp3|b.mp3");
		Sim.waitFor("the folder's rows", () -> folder("/Music") != null && rows("/Music").getCount() == 2);
		// This detail stops after its position and code, and the data socket is then closed
		// mid-entry. The reader must end within three seconds and throw nothing uncaught.
		DataOutputStream cut = pc.data(10, "md" + sub + "||");
		cut.writeShort(0);
		cut.write(9);
		cut.flush();
		Sim.waitFor("its reader", () -> folder("/Music").dataReadThread != null);
		Thread reader = folder("/Music").dataReadThread;
		Throwable[] failed = new Throwable[1];
		reader.setUncaughtExceptionHandler((t, e) -> failed[0] = e);
		pc.dataSocket.close();
		reader.join(3000);
		assertFalse(reader.isAlive());
		assertNull(failed[0]);
	}
}
