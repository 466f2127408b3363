package com.belrofen.androidapp.phone;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix: Robolectric's shadow answers getParent() from a field of its own, so an activity
 * started by an ActivityGroup or a TabActivity had no parent, and its finish() never told the
 * parent. This one answers the framework's parent and hands a child's finish to it, as Android does.
 */
@Implements(Activity.class)
public class RealActivity extends ShadowActivity {
	@RealObject
	private Activity realActivity;

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	protected void finish() {
		if (getParent() == null) super.finish();
		else getParent().finishFromChild(realActivity);
	}
}
