/*
 * Opens the picture viewer from the media browser and plays the PC's part of a viewing session: it
 * names the folder's pictures, streams a thumbnail and then a large picture in acknowledged
 * chunks, and checks paging by keys and drags, pinch zoom, and how a session closes, opens again
 * and ends. Pages lie side by side in the SwipeView, page p settled at scrollX p times the width,
 * and each page holds one TouchImageView.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;

import java.io.DataOutputStream;
import java.io.InputStream;

public class PictureViewerTest extends AppTest {
	PictureViewerActivity viewer;
	SwipeView swipe;

	/** Taps the middle one of three pictures in the browser; returns the viewer's folder request. */
	String openFromBrowser() throws Exception {
		MediaBrowserActivityGroup group = Sim.tab(connect(), "mediabrowser");
		String mg = pc.next("mg");
		String req = mg.substring(2, mg.indexOf('|'));
		// The "ml" line names three pictures in /Pics/, so the browser shows three rows.
		pc.send("ml" + req + "||/Pics/||||a.jpg|photo.jpg|c.jpg");
		DataOutputStream details = pc.data(3, "md" + req + "||");
		details.writeShort(1);
		details.write(12);
		FakePc.image(details, FakePc.png(8, 8));
		details.writeShort(0xFFFF);
		details.flush();
		MediaBrowserActivity root = (MediaBrowserActivity)group.getLocalActivityManager().getActivity("/");
		Sim.waitFor("the rows", () -> root.getListView().getCount() == 3);
		Sim.sleep(1200);
		Sim.click(root.getListView(), 1);
		// The browser starts the viewer through an intent, which Sim.start runs.
		viewer = Sim.start(shadowOf((Activity)group).getNextStartedActivity());
		swipe = (SwipeView)viewer.findViewById(R.id.swipe_view);
		pc.next("ip");
		String pg = pc.next("pg");
		// Answers the viewer's folder request with the three file names.
		pc.send("pla.jpg|photo.jpg|c.jpg");
		return pg;
	}

	TouchImageView picture(int page) {
		return (TouchImageView)((FrameLayout)swipe.getChildContainer().getChildAt(page)).getChildAt(0);
	}

	/** Waits until the pager shows the page; runs its scrolling as the screen's frames would, which Robolectric does not draw. */
	void shows(int page) throws Exception {
		// computeScroll advances the scroller on each poll; done only when the page is current and
		// the scroll has settled, e.g. page 2 on a 480-wide pager at 960.
		Sim.waitFor("page " + page, () -> {
			swipe.computeScroll();
			return swipe.getCurrentPage() == page && swipe.getScrollX() == page * swipe.getWidth();
		});
	}

	void acked(InputStream in) throws Exception {
		assertEquals(0, in.read());
	}

	MotionEvent touch(int action, float... xy) {
		// Arguments are x, y pairs, one pointer each with id i: touch(MOVE, 50, 200, 250, 200)
		// gives two pointers at x 50 and 250.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	void drag(float fromX, float toX) throws Exception {
		swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, 100));
		// Four equal steps: 50 to 250 moves through 100, 150, 200 and 250.
		for (int i = 1; i <= 4; i++) {
			Sim.sleep(50);
			swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 100));
		}
		Sim.sleep(300);
		swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, 100));
		Sim.sleep(500);
	}

	@Test
	public void showsThumbnailThenLargePictureAndPages() throws Exception {
		String pg = openFromBrowser();
		assertTrue(pg, pg.startsWith("pg/Pics/|"));
		shows(1);
		// Page 1 is current, so its lines carry 1.
		assertEquals("pu1", pc.next("p"));
		assertEquals("pi1", pc.next("p"));
		DataOutputStream thumbs = pc.data(11, "pd");
		InputStream thumbAcks = pc.dataSocket.getInputStream();
		// A thumbnail record is a short 1 and an image record; the app acknowledges with a zero
		// byte.
		thumbs.writeShort(1);
		FakePc.image(thumbs, FakePc.png(80, 60));
		thumbs.flush();
		acked(thumbAcks);
		Sim.waitFor("the thumbnail", () -> picture(1) != null);
		DataOutputStream large = pc.data(12, "pf");
		InputStream largeAcks = pc.dataSocket.getInputStream();
		byte[] png = FakePc.png(640, 940);
		large.writeShort(1);
		// Short 1, the total length, then chunks of at most 1000 bytes, each after the first
		// preceded by short 1, each acknowledged before the next is sent; 2500 bytes would go as
		// 1000, 1000 and 500.
		large.writeInt(png.length);
		for (int off = 0; off < png.length; off += 1000) {
			if (off > 0) large.writeShort(1);
			int n = Math.min(1000, png.length - off);
			large.writeShort(n);
			large.write(png, off, n);
			large.flush();
			acked(largeAcks);
		}
		Sim.waitFor("the large picture", () -> ((BitmapDrawable)picture(1).getDrawable()).getBitmap().getWidth() == 640);

		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		shows(2);
		pc.next("pu2");
		// Dragging 200 pixels to the right goes back from page 2 to page 1.
		drag(50, 250);
		shows(1);
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		shows(0);
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		shows(1);

		TouchImageView zoomed = picture(1);
		zoomed.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		// The second finger goes down at x 200; pulling the fingers from 100 apart to 200 apart
		// doubles the scale.
		zoomed.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		zoomed.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		zoomed.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200));
		assertEquals(2f, zoomed.relativeScale, 0.01f);
		// While zoomed in, neither the right key nor a left drag changes the page.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		drag(250, 50);
		assertEquals(1, swipe.getCurrentPage());

		pc.send("pe");
		Sim.waitFor("the viewer to close", () -> viewer.isFinishing());
	}

	@Test
	public void sessionOpensAgainAfterLeavingAndEndsWithThePc() throws Exception {
		openFromBrowser();
		shows(1);
		pc.next("pi1");
		DataOutputStream thumbs = pc.data(11, "pd");
		thumbs.writeShort(1);
		// The record claims 1000 bytes but only 10 follow, so the reader is still waiting when the
		// socket closes and must stop at the end of the stream.
		thumbs.writeInt(1000);
		thumbs.writeInt(1100);
		thumbs.write(new byte[10]);
		thumbs.flush();
		Sim.waitFor("the thumbnail reader", () -> viewer.thumbReadThread != null);
		pc.dataSocket.close();
		viewer.thumbReadThread.join(3000);
		assertFalse("reads on at the end of the stream", viewer.thumbReadThread.isAlive());

		Sim.controller(viewer).pause().stop();
		// Leaving the viewer sends a "pc" line for the folder.
		assertTrue(pc.next("pc").startsWith("pc/Pics"));
		Sim.controller(viewer).restart().start().resume();
		// Answering the restart ping makes the viewer ask for the folder again and rebuild its
		// three pages.
		pc.send("dp");
		assertTrue(pc.next("pg").startsWith("pg/Pics/|"));
		pc.send("pla.jpg|photo.jpg|c.jpg");
		assertEquals("pu1", pc.next("pu"));
		shows(1);
		assertEquals(3, swipe.getPageCount());

		pc.send("pe");
		Sim.waitFor("the viewer to close", () -> viewer.isFinishing());
		Sim.controller(viewer).pause().stop().destroy();
		// A file list arriving after the viewer is destroyed.
		pc.send("pla.jpg");
		Sim.sleep(300);
	}
}
