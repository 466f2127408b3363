/*
 * Builds a tab screen whose tabs are chosen by boolean preferences, keeping those flags in static
 * fields so that a return from the preferences screen can detect a change and rebuild the tabs.
 * Extras of the launching intent describe a favourite, which either selects a tab, passes a path
 * to a browser group, or sends command strings through Connection. Each tab view carries a tabInfo
 * with its index and tag, which the long-press menu uses to save the tab as a favourite or as the
 * default tab. The activity finishes when Connection is not connected or reports a disconnect, and
 * forwards configuration changes to some tab activities.
 */
package com.belrofen.androidapp;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

	/**
	 * Attached as the tag of each tab view in addTab; index is the tab's position when it was
	 * added and doubles as the context menu item id.
	 */
	private static class tabInfo
	{
		public int index;
		public String tag;
	}
	
	/**
	 * Set in InitTabs from the preferences and compared again in onActivityResult to detect a
	 * changed tab set.
	 */
	public static boolean showRemoteTab;
	public static boolean showNumPadTab;
	public static boolean showPlayerTab;
	public static boolean showPlaylistTab;
	public static boolean showBrowserTab;
	public static boolean showListProviders;

	TabHost tabHost;
	TabWidget tabWidget;
	/**
	 * Tag of the tab to show at start; loaded in InitTabs or set from the context menu, and
	 * applied only when no favourite is given.
	 */
	public static String defaultTab; 

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.tabbedmain);
	    tabHost = getTabHost();
	    tabWidget = getTabWidget();

        // Tabs must exist before tags are selected below, since selection is by tag.
        InitTabs();

	    // notify tabs when they get selected
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Tab ids are the tags given in InitTabs, and the same tag is the id of the tab's
				// child activity in the local activity manager.
				if (tabId.equals("mediacontrol"))
				{
					((MediaControlActivity)getLocalActivityManager().getActivity("mediacontrol")).onTabSelected();
				}
				if (tabId.equals("playlist"))
				{
					((PlaylistActivity)getLocalActivityManager().getActivity("playlist")).onTabSelected();
				}				
			}});

	    // For "folder" and "listprovider" the path was already put into the tab's intent in
	    // InitTabs, so here only the tab is selected; "listitem", "file" and "radio" send a mode
	    // string followed by a prefixed path.
	    if (getIntent().hasExtra("fav.type"))
	    {
	    	String favtype = getIntent().getStringExtra("fav.type");
	    	if (favtype.equals("folder"))
	    	{
	    		tabHost.setCurrentTabByTag("mediabrowser");
	    	}
	    	else if (favtype.equals("listprovider"))
	    	{
	    		tabHost.setCurrentTabByTag("listproviders");
	    	}
	    	else if (favtype.equals("listitem"))
	    	{
	    		Connection.sendData("io");
	    		Connection.sendData("oe" +getIntent().getStringExtra("fav.path"));
	    	}
	    	else if(favtype.equals("file"))
	    	{
	    		Connection.sendData("im");
	    		Connection.sendData("me" +getIntent().getStringExtra("fav.path"));	    		
	    	}
	    	else if (favtype.equals("tab"))
	    	{
	    		// A "tab" favourite stores a tab tag as its path, as saved from the context menu.
	    		tabHost.setCurrentTabByTag(getIntent().getStringExtra("fav.path"));
	    	}
	    	else if (favtype.equals("radio"))
	    	{
	    		Connection.sendData("im");
	    		Connection.sendData("mr" +getIntent().getStringExtra("fav.path"));
	    	}
	    }
	    else
	    {
		    if (defaultTab != null)
		    {
		    	tabHost.setCurrentTabByTag(defaultTab);
		    }
	    }

        // Tell the receiver the tag size for this screen density
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The base of 48 is scaled by screen density and truncated, so density 1.5 gives 72 and is
        // sent as "t72", density 2.0 gives 96.
        int tagsize = (int) (48 * metrics.density);
	    Connection.sendData("t" + Integer.toString(tagsize));
	}

    /**
     * Tabs are added in a fixed order, so the tab index depends on which flags are on; tab 0 is
     * the first enabled one and is where the groups' back button leads. Defaults: remote, player,
     * playlist and browser shown, numpad and list providers hidden.
     */
    private void InitTabs() {
	    // Init Tab content according to preferences
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    Resources res = getResources(); // Resource object to get Drawables

	    // Remote Buttons
        showRemoteTab = prefs.getBoolean("showRemoteTab",true);
	    if (showRemoteTab)
        {
        	addTab(tabHost.newTabSpec("remotebuttons")
		      .setIndicator("Remote", res.getDrawable(R.drawable.remote))
		      .setContent(new Intent().setClass(this, RemoteButtonsActivity.class)));
        }

        // Num Pad
        showNumPadTab = prefs.getBoolean("showNumPadTab",false);
        if(showNumPadTab)
        {
	        addTab(tabHost.newTabSpec("numpad")
			      .setIndicator("NumPad", res.getDrawable(android.R.drawable.ic_dialog_dialer))
			      .setContent(new Intent().setClass(this, NumPadActivity.class)));
        }

        // Mediacontrol
        showPlayerTab = prefs.getBoolean("showPlayerTab",true);
        if (showPlayerTab)
        {
	        addTab(tabHost.newTabSpec("mediacontrol")
			      .setIndicator("Player", res.getDrawable(android.R.drawable.ic_media_play))
			      .setContent(new Intent().setClass(this, MediaControlActivity.class)));
        }

        // Playlist
        showPlaylistTab = prefs.getBoolean("showPlaylistTab",true);
        if (showPlaylistTab)
        {
	        addTab(tabHost.newTabSpec("playlist")
			      .setIndicator("Playlist", res.getDrawable(R.drawable.list))
			      .setContent(new Intent().setClass(this, PlaylistActivity.class)));
        }

        // Media Browser
        showBrowserTab = prefs.getBoolean("showBrowserTab",true);
        if (showBrowserTab)
        {
	        Intent browserintent = new Intent(this, MediaBrowserActivityGroup.class);
	        Intent intent = getIntent();
		    // The favourite path goes to the browser group only for a "folder" favourite, which
		    // then opens it on top of its root.
		    if (intent.hasExtra("fav.type"))
		    {
		    	if (intent.getStringExtra("fav.type").equals("folder"))
		    	{
		    		browserintent.putExtra("fav.path", intent.getStringExtra("fav.path"));
		    	}
		    }

	        addTab(tabHost.newTabSpec("mediabrowser")
			      .setIndicator("Browser", res.getDrawable(R.drawable.magnifier))
			      .setContent(browserintent));           
        }

        // List Providers
        showListProviders = prefs.getBoolean("showListProviders",false);
        if (showListProviders)
        {
	        Intent listproviderintent = new Intent(this, ListProvidersActivityGroup.class);
	        Intent intent = getIntent();
	        // Same pattern for list providers: only a "listprovider" favourite hands its path to
	        // the group.
	        if (intent.hasExtra("fav.type"))
	        {
		        if  (intent.getStringExtra("fav.type").equals("listprovider"))
		        {
		        	listproviderintent.putExtra("fav.path", intent.getStringExtra("fav.path"));
		        }
	        }
	        addTab(tabHost.newTabSpec("listproviders")
			      .setIndicator(getString(R.string.main_tabmore), res.getDrawable(R.drawable.more))
			      .setContent(listproviderintent));
        }

	    // When the key is absent, defaultTab keeps whatever value the static field already holds.
	    if (prefs.contains("defaultTab"))
	    {
	    	 defaultTab = prefs.getString("defaultTab",null);
	    }
    }

    /**
     * Adds a tab and tags its view; the new tab is last, so its index is the count minus one.
     */
    private void addTab(TabHost.TabSpec tab) {
	    tabHost.addTab(tab);
	    int index = tabWidget.getTabCount()-1;
	    View view = tabWidget.getChildTabViewAt(index);
	    tabInfo info = new tabInfo();
	    info.index = index;
	    info.tag = tab.getTag();
	    view.setTag(info);
	    // Registering the view makes a long press on the tab open the context menu built below.
	    registerForContextMenu(view);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The first and third items carry the tab index as item id so the handler can find the
        // pressed tab's view; the second uses a default id and is recognised by title only.
        menu.add(0, ((tabInfo)v.getTag()).index, 0, R.string.main_menu1);
        menu.add(R.string.main_menu2);
        menu.add(0, ((tabInfo)v.getTag()).index, 0, R.string.main_menu3);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are told apart by title text, so the three menu strings must differ.
        if (item.getTitle().equals(getString(R.string.main_menu2)))
        {
            Intent intent = new Intent(this, PreferencesActivity.class);
	        startActivityForResult(intent, 100);					
            return true;
        }
        else if (item.getTitle().equals(getString(R.string.main_menu1)))
        {
	        View v = tabWidget.getChildTabViewAt(item.getItemId());
	    	final String path = ((tabInfo)v.getTag()).tag;
	    	// add To favourites
	    	final String ip = Connection.getIP();
	        byte[] bytmac = Connection.getMACAddress(ip);
	        // Without a MAC for the current IP only an error message is shown and no favourite is
	        // saved.
	        if (bytmac==null)
	        {
	        	Functions.MsgBox(R.string.main_error1, this);
	        }
	        else
	        {
	        	final String mac = Favourites.MACToString(bytmac);
	        	// Runs after the user enters a name; the favourite stores the tab tag as path with
	        	// type "tab", which onCreate later replays by selecting that tab.
	        	Functions.InputBox(R.string.main_msgtitle1,"",InputType.TYPE_CLASS_TEXT, this, new stringCallback(){
					public void call(String sval) {
	        			Favourite fav = new Favourite();                    		
	        			fav.ip = ip;
	        			fav.mac = mac;
		    			fav.name = sval;
		    			fav.type = "tab";
		    			fav.path = path;
		    			Favourites favourites = new Favourites(MainActivity.this);
		    			favourites.add(fav);
		    			favourites.save();
		    			// set to showlist
		    		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		    		    SharedPreferences.Editor prefedit = prefs.edit();	    		    
		    		    // Saving a favourite also sets the connectMode preference to "showlist".
		    		    prefedit.putString("connectMode", "showlist");
		    		    prefedit.commit();
		    			
					}});
	        }	         	
            return true;
        }
        else if (item.getTitle().equals(getString(R.string.main_menu3)))
        {
            View v = tabWidget.getChildTabViewAt(item.getItemId());
            String tag = ((tabInfo) v.getTag()).tag;

            // store preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefedit = prefs.edit();
            // Both the static field and the preference are updated, so the choice holds in this
            // process and after a restart.
            defaultTab = tag;
            prefedit.putString("defaultTab", tag);
            prefedit.commit();
            return true;
        }
        return false;
    }

    public void onRestart()
    {
    	super.onRestart();
    	Connection.sendPing();
    }

	public void onResume()
	{
		super.onResume();
		// finish does not stop this method, so the disconnect callback is still registered below.
		if (!Connection.connected)
		{
			closeThis();
		}
		// Replaces whatever callback Connection held before with one that finishes this activity.
		Connection.disconnectedCallback = new simpleDelegate(){
			public void call() {
				closeThis();
			}};
	}

	 protected void onDestroy() {
	     super.onDestroy();
	     tabHost = null;    // free reference
	     System.gc();             //call GC.
	 }

	private void closeThis() {
		finish();		
	}


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        LocalActivityManager mgr = getLocalActivityManager();

        // Only the remote, player and numpad tabs are notified; a tab that was never created
        // returns null from getActivity and is skipped by notifyConfigurationChanged.
        if (mgr != null)
        {
        	if (showRemoteTab)
        	{
				notifyConfigurationChanged(mgr.getActivity("remotebuttons"), newConfig);
        	}
        	if (showPlayerTab)
        	{
        		notifyConfigurationChanged(mgr.getActivity("mediacontrol"), newConfig);
        	}
        	if (showNumPadTab)
        	{
                notifyConfigurationChanged(mgr.getActivity("numpad"), newConfig);
        	}
        }
    }

    private void notifyConfigurationChanged(Activity activity, Configuration newConfig)
    {
        // The current tab's activity is skipped here.
        if (activity != null && activity != this.getCurrentActivity())
        {
            activity.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) 
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu); 
    	return true; 
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) 
    {
    	boolean handled = true;
          	switch (item.getItemId()) {
	    		case R.id.preferences:
	            {
	                Intent intent = new Intent(this, PreferencesActivity.class);
	                startActivityForResult(intent, 100);
		            break;
	            }
		    	case R.id.about:
		    	{
		    		// open About dialog
		            Intent aboutIntent = new Intent(this, AboutActivity.class);
	                startActivity(aboutIntent);
		            break;
		    	}
		    	default:
		    	{
		    		// redirect to active activity
		    		if (!getLocalActivityManager().getCurrentActivity().onOptionsItemSelected(item))
		    		{
		    			handled = super.onOptionsItemSelected(item);
		    		}
		    	}
	    	}
    	
		return handled;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 100 is used by both ways of opening the preferences; each flag is read with the
        // same default as in InitTabs, so any changed tab switch triggers a rebuild.
        if (requestCode == 100)
        {
    	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("showRemoteTab",true)!= showRemoteTab
                    || prefs.getBoolean("showNumPadTab",false) != showNumPadTab
                    || prefs.getBoolean("showPlayerTab",true) != showPlayerTab
                    || prefs.getBoolean("showPlaylistTab",true) != showPlaylistTab
                    || prefs.getBoolean("showBrowserTab",true) != showBrowserTab
                    || prefs.getBoolean("showListProviders",false) != showListProviders)
            {
	            if (tabHost!=null)
	            {
	            	// Selects the first tab, clears every tab and runs InitTabs again, which also
	            	// reloads defaultTab.
	            	tabHost.setCurrentTab(0);
		            tabHost.clearAllTabs();
		            InitTabs();
	            }
            }
        }
    }

}
