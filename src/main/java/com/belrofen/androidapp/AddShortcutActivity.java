/*
 * Lists the saved favourites and, when one is tapped, finishes with an install-shortcut intent as
 * its result. The adapter loads the Favourites list once, when the activity is created. Row
 * positions are indexes into that list, so the clicked position picks the same favourite whose
 * fields build the shortcut. The shortcut's inner intent starts ConnectFromShortcutActivity with
 * the favourite's fields as extras.
 */
package com.belrofen.androidapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class AddShortcutActivity extends ListActivity {

	//This is needed to create an intent for registering a new shortcut on a home screen.
	public static Intent GetAddShortcutIntent(Favourite fav, Context c) {
		// The "fav.*" extra keys must match the keys ConnectFromShortcutActivity.onCreate reads;
		// renaming one side leaves those fields null.
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClass(c, ConnectFromShortcutActivity.class);
        // Lets the connect activity start in a task of its own when the home screen launches it.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.putExtra("fav.ip", fav.ip);
        shortcutIntent.putExtra("fav.mac", fav.mac);
        shortcutIntent.putExtra("fav.type", fav.type);
        shortcutIntent.putExtra("fav.path", fav.path);
        // The outer intent describes the shortcut itself: its label is the favourite's name and
        // its icon is the app icon.
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, fav.name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(c, R.drawable.icon));
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        return intent;
	}
	
	private FavouritesAdapter adapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favlist);
        
        this.setListAdapter((adapter = new FavouritesAdapter(this)));
        
        this.setTitle(R.string.addshortcut_title);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// position indexes the adapter's list in display order, so it selects the favourite that
    	// was tapped.
    	this.setResult(RESULT_OK, GetAddShortcutIntent(adapter.getFavourite(position), this));
    	this.finish();
    }
    
    private static class FavouritesAdapter extends BaseAdapter {

        public FavouritesAdapter(Context context) {
            // Reading favourites from default shared preferences also resets Favourite.idcounter
            // to the stored counter.
            favs = new Favourites(context);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private final Favourites favs;
        private LayoutInflater mInflater;
        
        public Object getItem(int position) {
            return favs.get(position);
        }

        public int getCount() {
            return favs.size();
        }

        public long getItemId(int position) {
            // Ids are plain list positions.
            return position;
        }
        
        public Favourite getFavourite(int position) {
        	return favs.get(position);
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Reuses a recycled row when the list offers one and inflates a new row only
            // otherwise.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
            } else {
                view = convertView;
            }

            // Every row shows the same bookmark icon, with the name on the first line and the IP
            // on the second.
            Favourite f = favs.get(position);
            ((ImageView)view.findViewById(android.R.id.icon)).setImageResource(R.drawable.bookmark_add);
            ((TextView)view.findViewById(android.R.id.text1)).setText(f.name);
            ((TextView)view.findViewById(android.R.id.text2)).setText(f.ip);
            
            return view;
        }
    }
    
}
