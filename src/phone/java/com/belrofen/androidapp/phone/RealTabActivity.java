package com.belrofen.androidapp.phone;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Host fix: Robolectric's own shadow of TabActivity adds no tab. This empty one lets the
 * framework's TabActivity run.
 */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivity {
}
