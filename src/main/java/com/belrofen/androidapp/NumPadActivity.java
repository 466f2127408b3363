/*
 * Numeric keypad tab built on X10ButtonsActivity: setButtons inflates the numpad layout and ties
 * each digit and the star and pound keys to a code through mapButton. The d-pad keys are turned
 * into doDown and doUp calls with codes 2 to 5, so a press and its release send the same code. Any
 * other key goes to the superclass.
 */
package com.belrofen.androidapp;

import android.view.KeyEvent;

public class NumPadActivity extends X10ButtonsActivity
{
	protected void setButtons()
	{
		setContentView(R.layout.numpad);
		
		// Digits 0 to 9 take consecutive codes 7 to 16, so digit n uses code n + 7.
		mapButton(R.id.d0, 7);
		mapButton(R.id.d1, 8);
		mapButton(R.id.d2, 9);
		mapButton(R.id.d3, 10);
		mapButton(R.id.d4, 11);
		mapButton(R.id.d5, 12);
		mapButton(R.id.d6, 13);
		mapButton(R.id.d7, 14);
		mapButton(R.id.d8, 15);
		mapButton(R.id.d9, 16);

		mapButton(R.id.star, 63); 
		mapButton(R.id.pound, 64);

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
	    {
	    	doDown(2);
	    }
	    else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
	    {
	    	doDown(3);
	    }
	    else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) 
	    {
	    	doDown(4);
	    }
	    else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 
	    {
	    	doDown(5);

	    }
	    else return super.onKeyDown(keyCode, event);
	    // A handled d-pad key is consumed by returning true; onKeyUp below uses the same mapping
	    // for the release.
	    return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
	    {
	    	doUp(2);
	    }
	    else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
	    {
	    	doUp(3);
	    }
	    else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) 
	    {
	    	doUp(4);
	    }
	    else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 
	    {
	    	doUp(5);

	    }
	    else return super.onKeyUp(keyCode, event);
	    return true;
	}	
}
