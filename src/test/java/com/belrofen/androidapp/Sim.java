/*
 * Stands in for the phone's looper and the user in Robolectric tests. idle advances the main
 * looper by 10 ms, and waitFor and sleep interleave it with real sleeps, so work that other
 * threads post, such as socket input, gets handled within a wall-clock bound. start builds each
 * activity and records its controller in a static list that controller searches and closeAll tears
 * down and clears, so entries outlive a test until closeAll runs. The list and menu helpers first
 * lay the root out at 480x800, because getChildAt only returns views that a layout has created.
 */
package com.belrofen.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The phone's and the user's part in the tests. */
final class Sim {

	/** Lets the phone's clock run on a little, as it does while a user looks. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
	}

	/**
	 * Checks the condition after each idle, about every 20 ms of real time, for up to 8000 ms of
	 * wall clock, then throws an AssertionError naming what; an exception thrown by the condition
	 * goes straight to the caller.
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Being a do-while, it idles at least once even when ms is 0 or negative.
	 */
	static void sleep(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Changes only the status of the wifi NetworkInfo kept by the shadow ConnectivityManager.
	 */
	static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/**
	 * Any value that is not a Boolean is cast to String, so an Integer throws ClassCastException;
	 * commit writes it synchronously, before the next line of the test.
	 */
	static void pref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean)value);
		else e.putString(key, (String)value);
		e.commit();
	}

	/**
	 * Static, so it is shared by every test in the JVM until closeAll clears it.
	 */
	static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> cls = (Class<T>)Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		started.add(c);
		return c.setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> controller(T activity) {
		for (ActivityController<?> c : started)
			if (c.get() == activity) return (ActivityController<T>)c;
		return null;
	}

	/** Closes what the test left open, as leaving the app would. */
	static void closeAll() {
		// Each teardown's exception is swallowed, so one failing activity does not keep the rest
		// open.
		for (ActivityController<?> c : started) {
			try {
				c.pause().stop().destroy();
			} catch (Exception e) { }
		}
		started.clear();
	}

	static Intent nextStarted(final Activity from) throws Exception {
		// A one-element array holds the intent, because the anonymous Callable can only assign to
		// a field of an effectively final variable.
		final Intent[] next = new Intent[1];
		waitFor("an activity started by " + from, new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(from).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}

	/** Starts the next activity that the given one asked for, as Android would. */
	static <T extends Activity> T follow(Activity from) throws Exception {
		return start(nextStarted(from));
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(MainActivity main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		idle();
		return (T)main.getLocalActivityManager().getActivity(tag);
	}

	/** Long-presses a row and picks the context menu item with that title. */
	static void contextMenu(ListView list, int position, String title) {
		layout(list.getRootView());
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		pick(title);
	}

	static void contextMenu(View v, String title) {
		v.showContextMenu();
		pick(title);
	}

	/** Picks the item with that title of the menu shown. */
	static void pick(String title) {
		idle();
		ListView items = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	static void click(ListView list, int position) {
		// Passes the on-screen child as the clicked view, so click listeners that inspect the view
		// receive a real row.
		layout(list.getRootView());
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		idle();
	}

	static void layout(View root) {
		// Exact 480x800 specs give every test the same geometry, so the rows visible after layout
		// are the same from run to run.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** Types into the latest input box and presses its button. */
	static void input(String value) {
		Dialog d = ShadowDialog.getLatestDialog();
		View content = d.getWindow().getDecorView();
		find(content, EditText.class).setText(value);
		find(content, Button.class).performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return (T)v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				T found = find(((ViewGroup)v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	static void touch(View v, int action) {
		// Sends one event at (1,1), with down time and event time both taken from the current
		// uptime.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
		idle();
	}

	/**
	 * Throws NullPointerException when no view has the id and ClassCastException when it is not a
	 * TextView.
	 */
	static String shown(View v, int id) {
		return ((TextView)v.findViewById(id)).getText().toString();
	}
}
