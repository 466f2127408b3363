/*
 * Runs the app under Robolectric from its launcher activity to the first TabActivity and records
 * what that screen shows. start() points the app at a broadcast address and marks Wi-Fi connected.
 * It then idles the main looper and launches the intent the newest activity started, so each
 * screen is built by Robolectric.buildActivity. idle() is what lets posted work and replies from
 * other threads run, so every wait goes through it. printTexts walks the views of each tab's child
 * activity, and the first tab is drawn into a PNG.
 */
package com.belrofen.androidapp.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrofen.androidapp.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The phone's part of a start: Wi-Fi on, broadcasts on this machine, the launcher activity
 * resolved from the manifest and started, then every activity that the app starts launched in
 * turn, as Android would. It prints what the main screen shows and saves a screenshot of it.
 * Not part of the test run: start.sh runs it against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.CONNECTED);
		// The broadcastIP system property overrides the address, which defaults to loopback.
		Connection.broadcastIP = System.getProperty("broadcastIP", "127.0.0.1");

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		// The first activity that resolves for MAIN and LAUNCHER in this package is used; if there
		// is none, get(0) throws before anything starts.
		launcher.setClassName(app, found.get(0).activityInfo.name);
		Activity activity = launch(launcher);
		long end = System.currentTimeMillis() + 20000;
		// Only the newest activity is asked for its next started intent, so the chain is followed
		// one step per pass; after 20 seconds without a TabActivity, the check below fails.
		while (!(activity instanceof TabActivity) && System.currentTimeMillis() < end) {
			idle(100);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) activity = launch(next);
		}
		if (!(activity instanceof TabActivity)) throw new AssertionError("no main screen: " + activity + " is open");
		idle(3000);

		TabActivity main = (TabActivity)activity;
		System.out.println("== main screen");
		for (int i = 0; i < main.getTabWidget().getTabCount(); i++) {
			// Switching tabs makes the LocalActivityManager start that tab's activity; the idle
			// lets it build its views before they are read.
			main.getTabHost().setCurrentTab(i);
			idle(1500);
			System.out.println("tab " + main.getTabHost().getCurrentTabTag());
			printTexts(main.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), "  ");
		}
		main.getTabHost().setCurrentTab(0);
		idle(500);
		View screen = main.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly the bitmap's size, so draw fills the
		// whole 480 by 800 bitmap.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The screenshot system property chooses the output file.
		String file = System.getProperty("screenshot", "target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
		Connection.closeConnection();
	}

	private static Activity launch(Intent intent) throws Exception {
		// The intent must name a component, as the launcher intent and explicitly started intents
		// do; an intent without one throws here.
		System.out.println("starting " + intent.getComponent().getShortClassName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// launch would.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The do-while idles at least once, even for a zero wait; the 20 ms sleeps give other
		// threads time to post work that the next idle runs.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Prints the shown texts; of a list, its first rows. */
	private static void printTexts(View v, String indent) {
		// Views that are gone or invisible are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE) return;
		// TextView also covers buttons and edit fields. An empty text prints nothing, since a
		// TextView is neither a ListView nor a ViewGroup.
		if (v instanceof TextView && ((TextView)v).getText().length() > 0) {
			System.out.println(indent + ((TextView)v).getText());
		} else if (v instanceof ListView) {
			ListView list = (ListView)v;
			// At most six rows are printed. Each is built fresh by the adapter with no view to
			// reuse, and its texts get "row: " after the indent.
			for (int i = 0; i < Math.min(6, list.getCount()); i++)
				printTexts(list.getAdapter().getView(i, null, list), indent + "row: ");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) printTexts(((ViewGroup)v).getChildAt(i), indent);
		}
	}
}
