/*
 * Opens the settings screen from the first tab's context menu, starts the activity main asked for
 * through Sim.start, and checks each default: five checkboxes on, six off, connect mode "anylan"
 * out of the three values anylan, iplan and showlist, and that destIP exists. It then clicks the
 * showNumPadTab row and checks that the shared preference turned true, so a click both toggles the
 * box and stores it.
 */
package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class SettingsTest extends AppTest {

	@Test
	public void showsAndStoresEveryKeyWithTheCodesDefaults() throws Exception {
		MainActivity main = connect();
		Sim.contextMenu(main.getTabWidget().getChildTabViewAt(0), text(R.string.main_menu2));
		PreferencesActivity settings = Sim.start(org.robolectric.Shadows.shadowOf((android.app.Activity)main).getNextStartedActivityForResult().intent);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		String[] on = { "wakeOnLan", "showRemoteTab", "showPlayerTab", "showPlaylistTab", "showBrowserTab" };
		String[] off = { "autoConnect", "showNumPadTab", "showListProviders", "showControlsInBrowser", "enqueueOnClick", "vibrationFeedback" };
		for (String key : on) assertTrue(key, ((CheckBoxPreference)settings.findPreference(key)).isChecked());
		for (String key : off) assertTrue(key, !((CheckBoxPreference)settings.findPreference(key)).isChecked());
		ListPreference mode = (ListPreference)settings.findPreference("connectMode");
		assertEquals("anylan", mode.getValue());
		assertEquals("[anylan, iplan, showlist]", java.util.Arrays.toString(mode.getEntryValues()));
		assertTrue(settings.findPreference("destIP") != null);

		ListView list = settings.getListView();
		// Layout has to run before the loop, and the loop finds the row by comparing each adapter
		// item with the preference by identity.
		Sim.layout(list.getRootView());
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getAdapter().getItem(i) == settings.findPreference("showNumPadTab")) Sim.click(list, i);
		}
		assertTrue(prefs.getBoolean("showNumPadTab", false));
	}
}
