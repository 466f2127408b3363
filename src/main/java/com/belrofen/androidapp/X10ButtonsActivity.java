/*
 * A base activity for button panels that turns each press into messages through
 * Connection.sendData: "bd" plus the code on press, "bh" plus the code once if the button is still
 * held after 400 ms, and "bu" plus the code on release. Subclasses load their layout and call
 * mapButton inside setButtons. onCreate and onConfigurationChanged both call setButtons.
 * repeatTimer exists only between onResume and onPause, and currentTask holds the single pending
 * hold message shared by touch and key input.
 */
package com.belrofen.androidapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public abstract class X10ButtonsActivity extends Activity {

	/**
	 * Maps a view id to its button code; mapButton fills it, and the touch listener reads it.
	 */
	private HashMap<Integer,Integer> buttonCodes = new HashMap<Integer,Integer>();
	TimerTask currentTask;
	Timer repeatTimer;
	Vibrator vibrator;

	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent e) {
		       	switch (e.getAction())
		    	{
	            case MotionEvent.ACTION_DOWN:
	            	doDown(buttonCodes.get(v.getId()));
	            	if (vibrator!=null)
	            		vibrator.vibrate(40);
	                break;
	            case MotionEvent.ACTION_UP:
	            	doUp(buttonCodes.get(v.getId()));
	                break;
	    		}
				// Returning false lets the button handle the touch as well, so it still shows its
				// pressed state.
				return false;
		}
	};

	protected abstract void setButtons();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setButtons();
		
		SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// vibrator stays null unless this preference is set, so there is no feedback by default.
		if (myPreferences.getBoolean("vibrationFeedback", false))
			vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
	}

	public void onResume() {
		super.onResume();
		repeatTimer = new Timer();
	}

	public void onPause() {
		super.onPause();
		// Cancelling the timer also drops any hold message still scheduled on it.
		repeatTimer.cancel();
		repeatTimer=null;
	
	}


	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		setButtons();
	}
	
	
	/**
	 * resource must be an ImageButton in the layout currently loaded.
	 */
	protected void mapButton(int resource, int buttonCode)
	{
		buttonCodes.put(resource, buttonCode);
		((ImageButton)findViewById(resource)).
			setOnTouchListener(touchListener);
	}

	
	protected void doDown(final int buttonCode)
	{
    	Connection.sendData("bd"+buttonCode);

		// A key's auto-repeat, or a second button, comes before the release: the earlier hold is dropped
		if (currentTask!=null)
			currentTask.cancel();
		currentTask = new TimerTask() {
			
			@Override
			public void run() {
		    	Connection.sendData("bh"+buttonCode);
			}
		};

		// "bh" is sent only once, 400 ms after the press, unless doUp or another doDown cancels it
		// first.
		repeatTimer.schedule(currentTask, 400);
	}
	
	protected void doUp(int buttonCode)
	{
		if (currentTask!=null)
			currentTask.cancel();
		// After a release, the next doDown has no task left to cancel.
		currentTask = null;
		Connection.sendData("bu"+buttonCode);
	}
}
