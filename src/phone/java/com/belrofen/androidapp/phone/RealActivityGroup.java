package com.belrofen.androidapp.phone;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host fix: Robolectric's own shadow of ActivityGroup creates no child activity. This empty one
 * lets the framework's ActivityGroup and LocalActivityManager run.
 */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class RealActivityGroup extends RealActivity {
}
