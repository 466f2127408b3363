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

/**
 * Tab content holding a stack of MediaBrowserActivity children, one per folder. openFolders
 * mirrors that stack, with the root at index 0 and the visible child last.
 */
public class MediaBrowserActivityGroup extends ActivityGroup {

    	private ArrayList<String> openFolders;

        //Need to keep track of the history
        //if you press the back button it will go to the previous activity rather then close the app

        public MediaBrowserActivityGroup() {
            // false lets the LocalActivityManager keep several children alive at once, which the
            // folder stack needs.
            super(false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
	        Connection.sendData("im");
            if (openFolders == null) {
                openFolders = new ArrayList<String>();
            }
            // "/" is always the first entry. A favourite folder is pushed above it, so back leads
            // to the root.
            startChildActivity("/");  // start our main activity into a container
            if (getIntent().hasExtra("fav.path"))
            {
            	startChildActivity(getIntent().getStringExtra("fav.path"));
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Static resources of MediaBrowserActivity are released only when the whole group is
            // destroyed.
            MediaBrowserActivity.destroyStaticRessources();    // free resource 
        }

        @Override
		public void onBackPressed(){
            int length = openFolders.size();
            // The top child's finish goes through finishFromChild, which pops it. At the root,
            // back switches to the first tab.
            if (length > 1) {
                getLocalActivityManager().getActivity(openFolders.get(length - 1)).finish();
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
            // Posted, so the child is destroyed after its finish() call returns, not during it.
            handler.sendMessage(Message.obtain(handler, 0, child));
        }


        // Inner finish
        public void innerFinishFromChild(Activity child) {
            LocalActivityManager mgr = getLocalActivityManager();
            int level = openFolders.size() - 1;
            // At the root or with an empty list the group finishes. Otherwise the top folder is
            // destroyed and its parent is shown, e.g. ["/","/a"] shows "/".
            if (level < 1) {
                finish();
            } else {
                mgr.destroyActivity(openFolders.get(level), true);
                openFolders.remove(level);
                level--;
                View newView = mgr.getActivity(openFolders.get(level)).getWindow().getDecorView();
                setContentView(newView);
            }
        }


        // Start new child activity
        public void startChildActivity(String currentFolder) {
            Intent intent = new Intent(MediaBrowserActivityGroup.this, MediaBrowserActivity.class);
			intent.putExtra("path", currentFolder);
            // The folder path is the activity id. A null window leaves the stack and the view
            // unchanged; a folder that is open already (a favourite of the root) is not stacked twice.
            Window window = getLocalActivityManager().startActivity(currentFolder, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            if (window != null) {
                if (!openFolders.contains(currentFolder))
                    openFolders.add(currentFolder);
                setContentView(window.getDecorView());
            }
        }

        @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH)
			{
				// Search goes to the visible folder activity, with the top of openFolders used
				// when the manager reports none.
				Activity curActivity = getLocalActivityManager().getCurrentActivity();
	            if (curActivity == null && openFolders.size()>0)
	            {
		            curActivity =  getLocalActivityManager().getActivity(openFolders.get(openFolders.size()-1));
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
