package com.belrofen.androidapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Its preferences are stored under the keys the other activities read.
 */
@SuppressWarnings("deprecation")
public class PreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
	}
}
