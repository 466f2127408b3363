/*
 * Hosts a stack of ListProvidersActivity children inside one container, each started under its
 * list path as activity id, and records those ids in openLists in opening order. onCreate starts
 * the root path "0" and, if the intent carries a favourite path, opens that list on top of it. A
 * child's finish is posted to a Handler, and innerFinishFromChild then pops the top id and shows
 * the view of the one below it. Back from the root switches the parent tab host to its first tab.
 */
package com.belrofen.androidapp;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import java.util.ArrayList;

public class ListProvidersActivityGroup extends ActivityGroup {

	/**
	 * Ids of started children, oldest first; index 0 is the root and the last entry is the child
	 * on screen.
	 */
	private ArrayList<String> openLists;

	 //Need to keep track of the history
    //if you press the back button it will go to the previous activity rather then close the app

    public ListProvidersActivityGroup() {
        // False turns off single-activity mode, so the local activity manager does not limit its
        // resumed children to one.
        super(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    Connection.sendData("io");
        if (openLists == null) {
            openLists = new ArrayList<String>();
        }
        startChildActivity("0");  // start our main activity into a container
        if (getIntent().hasExtra("fav.path"))
        {
        	// Opened after the root so that back or finish returns to the root list.
        	startChildActivity(getIntent().getStringExtra("fav.path"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
	public void onBackPressed(){
        int length = openLists.size();
        // Finishing the top child goes through finishFromChild and innerFinishFromChild, which pop
        // it; for example ["0","a"] becomes ["0"] and the root is shown again.
        if (length > 1) {
            getLocalActivityManager().getActivity(openLists.get(length - 1)).finish();
        }
        else {
			// go back to first tab
			MainActivity parent = (MainActivity) getParent();
		    TabHost tabHost = parent.getTabHost();
		    tabHost.setCurrentTab(0);
	    }
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            innerFinishFromChild((Activity) msg.obj);
        }
    };

    @Override
    public void finishFromChild(Activity child) {
        // Posts the child to the handler, so the pop runs in a later message instead of inside the
        // child's own finish call.
        handler.sendMessage(Message.obtain(handler, 0, child));
    }


    // Inner finish
    public void innerFinishFromChild(Activity child) {
        LocalActivityManager mgr = getLocalActivityManager();
        int level = openLists.size() - 1;
        // Level below 1 means only the root (or nothing) is open, so the whole group finishes;
        // with three ids, index 2 is destroyed and removed and index 1's view is shown.
        if (level < 1) {
            finish();
        } else {
            mgr.destroyActivity(openLists.get(level), true);
            openLists.remove(level);
            level--;
            View newView = mgr.getActivity(openLists.get(level)).getWindow().getDecorView();
            setContentView(newView);
        }
    }


    // Start new child activity
    public void startChildActivity(String listPath) {
        Intent intent = new Intent(ListProvidersActivityGroup.this, ListProvidersActivity.class);
		intent.putExtra("path", listPath);
        // A null window leaves openLists and the current view unchanged.
        Window window = getLocalActivityManager().startActivity(listPath, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        if (window != null) {
            openLists.add(listPath);
            setContentView(window.getDecorView());
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			Activity curActivity = getLocalActivityManager().getCurrentActivity();
            // If the manager reports no current child, the last opened id is used, so the search
            // key still reaches the visible list.
            if (curActivity == null && openLists.size()>0)
            {
	            curActivity =  getLocalActivityManager().getActivity(openLists.get(openLists.size()-1));
            }

			if (curActivity == null)
			{
				return super.onKeyDown(keyCode, event);
			}
			else
			{
				return curActivity.onKeyDown(keyCode, event);
			}
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
    }
}
