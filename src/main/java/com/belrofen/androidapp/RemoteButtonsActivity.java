/*
 * Binds each button of the remote-control layout to a numeric code, and maps the four D-pad keys
 * onto the same codes as the on-screen arrows, so hardware keys and touches share the press, hold
 * and release path of X10ButtonsActivity. The base class calls setButtons on creation and again on
 * each configuration change, which reloads the layout and rebinds every button.
 */
package com.belrofen.androidapp;

import android.view.KeyEvent;

public class RemoteButtonsActivity extends X10ButtonsActivity {

	protected void setButtons()
	{
		setContentView(R.layout.remotebuttons);
		
		// The second argument is the code appended to the bd/bh/bu messages; codes 2 to 5 here
		// must stay equal to those used in onKeyDown and onKeyUp below.
		mapButton(R.id.play,26);
		mapButton(R.id.pause,27);
		mapButton(R.id.rewind,32);
		mapButton(R.id.fastforward,31);
		mapButton(R.id.previous,30);
		mapButton(R.id.next,29);
		mapButton(R.id.stop,28);
		mapButton(R.id.record,33);
		mapButton(R.id.volumeup,17);
		mapButton(R.id.volumedown,18);
		mapButton(R.id.volumemute,22);
		mapButton(R.id.up,2);
		mapButton(R.id.right,5);
		mapButton(R.id.down,3);
		mapButton(R.id.left,4);
		mapButton(R.id.ok,1);
		mapButton(R.id.info,61);
		mapButton(R.id.back,24);
		mapButton(R.id.channeldown,20);
		mapButton(R.id.channelup,19);
		mapButton(R.id.recordings,44);
		mapButton(R.id.start,62);
		mapButton(R.id.epg,60);
		mapButton(R.id.livetv,43);
		mapButton(R.id.fullscreen,34);
		mapButton(R.id.power,6);
		mapButton(R.id.red,35);
		mapButton(R.id.green,36);
		mapButton(R.id.yellow,37);
		mapButton(R.id.blue,38);
		mapButton(R.id.cat_text,41);
	}
	
	/**
	 * D-pad presses are consumed (returning true) and sent as 2 up, 3 down, 4 left and 5 right,
	 * the same codes as the on-screen arrows; any other key falls through to the default Activity
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        	doDown(2);
        	return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        	doDown(3);
        	return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        	doDown(4);
        	return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        	doDown(5);
        	return true;
        }
        else
        	return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each release must use the same code as its press, so that doUp cancels the pending hold
	 * message and sends the matching release.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        	doUp(2);
        	return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        	doUp(3);
        	return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        	doUp(4);
        	return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        	doUp(5);
        	return true;
        }
        else
        	return super.onKeyUp(keyCode, event);
	}
}
