/*
 * Shows a remote player's playlist as a list, and turns taps, menu items and media keys into short
 * commands sent through Connection. Control messages reach tcpreceiver, which is registered with
 * Connection. Two of those messages name data sockets, and each socket gets its own background
 * thread. One thread reads the ordered array of track ids; the other reads the title, artist and
 * cover for one id at a time. Both threads post their results to the UI thread, which replaces
 * playlist or infos and redraws through PlaylistAdapter. closeConnection tears the sockets down so
 * the readers end, and onDestroy releases drawables and nulls fields; the list, info and
 * current-index runnables check those fields before use.
 */
package com.belrofen.androidapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistActivity extends ListActivity {
	
	/**
	 * Data sockets and their buffered streams for the playlist and track-info feeds; the receiver
	 * or the reader threads set them, and closeConnection resets them to null.
	 */
	Socket listsock;
	Socket infosock;
	InputStream listinput;
	InputStream infoinput;
	/**
	 * Interrupting does not end a blocking socket read, so these threads actually stop when their
	 * read fails after closeConnection shuts the socket.
	 */
	Thread listReadThread;
	Thread infoReadThread;
	private PlaylistAdapter adapter;
	private Drawable mp3Icon;
	private Resources res;
	private String strWait1;
	private String strWait2;
	/**
	 * Capability flags from the 'd' and 'r' messages; both start false, so the clear option and
	 * the remove context item stay hidden until enabled.
	 */
	private boolean supportsClear;
	private boolean supportsRemove;
	
	private tcpReceiver tcpreceiver = new tcpReceiver(){
		@Override
		public void tcpReceived(char command, String data) {
			if(command == 'l')
			{
				switch(data.charAt(1))
				{
				case 's':
					// Play state, used as level of the play state icons
					playState = Integer.parseInt(data.substring(2));
					runOnUiThread(new Runnable(){
						public void run()
						{
							for(LevelListDrawable img : playStateIcons){
								img.setLevel(playState);
							}
						}
					});
					break;
				case 'a':
					// Current track index
					final int newind = Integer.parseInt(data.substring(2));
					// Checked before posting so a repeated report of the same index causes no
					// redraw; the field itself is only written on the UI thread.
					if(newind != currentIndex)
					{
						runOnUiThread(new Runnable(){
							public void run()
							{
								if(adapter == null)
									return;	// destroyed since this was posted
								currentIndex = newind;
								adapter.notifyDataSetChanged();
								// Scrolls only once: whichever of index and list arrives second
								// triggers it, e.g. index 5 with a 3-entry list waits until a list
								// of 6 or more entries arrives.
								if(scrollToCurrentItem && currentIndex != -1 && playlist.length > currentIndex){
									getListView().setSelection(currentIndex);
									scrollToCurrentItem = false;
								}
							}
						});
					}
					break;
				case 'd':
					supportsClear = Integer.parseInt(data.substring(2)) == 1;
					break;
				case 'r':
					supportsRemove = Integer.parseInt(data.substring(2)) == 1;
					break;
				case 'l':
					// number is the id of the data socket
					listsock = Connection.getDataSocket(Integer.parseInt(data.substring(2)));
					listReadThread = new Thread(new Runnable() {
						public void run(){
							readFromListSocket();
						}
					});
					listReadThread.start();
					break;
				case 'i':
					// number is the id of the data socket
					infosock = Connection.getDataSocket(Integer.parseInt(data.substring(2)));
					infoReadThread = new Thread(new Runnable() {
						public void run(){
							readFromInfoSocket();
						}
					});
					infoReadThread.start();
					break;
				// 'c' shows its value inside the message and makes it clickable to restart; '-'
				// shows a fixed message with no restart.
				case 'c':
					closeConnection();
					runOnUiThread(new Runnable(){
						public void run()
						{
							ShowErrorMessage(getString(R.string.mediacontrol_msg2,data.substring(2)),true);
						}
					});
					break;
				case '-':
					closeConnection();
					runOnUiThread(new Runnable(){
						public void run()
						{
							ShowErrorMessage(getString(R.string.playlist_msg1),false);
						}
					});
					break;
				}
			}
		}
	};
	
	/**
	 * Restart after an error: restores the list layout, resets index and play state, drops cached
	 * info and old sockets, then asks for the list again with "il1".
	 */
	private View.OnClickListener startAppListener = new View.OnClickListener(){
		public void onClick(View v) {
			setContentView(R.layout.playlist);
			registerForContextMenu(getListView());
			currentIndex = -1;
			playState = 1;
			infos.clear();
			closeConnection();
			Connection.sendData("il1");
		}
	};
	
    /**
     * Track info keyed by track id, filled one entry at a time by the info reader; rows whose id
     * has no entry yet show the wait texts.
     */
    private HashMap<Integer,strucTrackInfo> infos = new HashMap<Integer,strucTrackInfo>();
    /**
     * Track ids in play order; a row position indexes this array and is what "la" and "lr" carry.
     */
    private Integer[] playlist = new Integer[0];
    private int currentIndex = -1;
    private boolean scrollToCurrentItem = true;
    private boolean showingErrorMessage = false;
    /**
     * Level applied to every play-state icon; when it is 2, the play/pause key sends "ns",
     * otherwise "nq".
     */
    private int playState = 1;
    /**
     * Holds every play-state icon inflated for a current-item row, so a play-state message updates
     * all of them, recycled views included.
     */
    private ArrayList<LevelListDrawable> playStateIcons = new ArrayList<LevelListDrawable>();
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);
        adapter = new PlaylistAdapter(this);
        setListAdapter(adapter);
        registerForContextMenu(getListView());
        res = getResources();
    	mp3Icon = res.getDrawable(R.drawable.file_mp3);
    	strWait1 = res.getString(R.string.playlist_wait1);
    	strWait2 = res.getString(R.string.playlist_wait2);
        Connection.addEventListener(tcpreceiver);
        Connection.sendData("il");
    }
    
    public void onTabSelected()
    {
    	// Runs only after an error message replaced the list: rebuilds the layout and requests the
    	// list again, because closeConnection dropped the old sockets.
    	if(showingErrorMessage){
    		showingErrorMessage = false;
			setContentView(R.layout.playlist);
			registerForContextMenu(getListView());
			Connection.sendData("il1");
    	}
    }
    
    public void onDestroy(){
    	super.onDestroy();
    	// Sockets are closed first so the readers stop posting updates; then drawable callbacks
    	// are detached, decoded covers recycled through destroy, and fields nulled.
    	closeConnection();
    	Connection.removeEventListener(tcpreceiver);
    	
    	if(infos != null){
			for(strucTrackInfo info : infos.values()){
				info.destroy();
			}
			infos.clear();
			infos = null;
		}
    	playlist = null;
    	if(adapter != null){
    		adapter.destroy();
    	}
    	adapter = null;
    	if(mp3Icon != null)
    		mp3Icon.setCallback(null);
    	mp3Icon = null;
    	if(playStateIcons != null){
    		for(LevelListDrawable img : playStateIcons)
    			img.setCallback(null);
    		playStateIcons.clear();
    		playStateIcons = null;
    	}
    	strWait2 = null;
    	strWait1 = null;
    	res = null;
    }
    
    /**
     * Replaces the whole content view, so the list is gone until startAppListener or onTabSelected
     * calls setContentView again; showingErrorMessage records this.
     */
    private void ShowErrorMessage(String errortext, boolean startOnClick){
    	showingErrorMessage = true;
        setContentView(R.layout.playererrormessage);
        ((TextView) findViewById(R.id.errortext)).setText(errortext);
        if(startOnClick){
            ((TextView) findViewById(R.id.errortext)).setOnClickListener(startAppListener);
            ((ImageView) findViewById(R.id.erroricon)).setOnClickListener(startAppListener);
        }
    }
    
    private void ShowEmptyMessage(){
        ((TextView) findViewById(R.id.waittext)).setText(R.string.playlist_msg2);
        ((ImageView) findViewById(R.id.waiticon)).setImageResource(R.drawable.alert);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
    	// Tapping another row sends "la" with its position, e.g. "la4"; tapping the current row
    	// sends "lp".
    	if(position != currentIndex)
    		Connection.sendData("la"+position);
    	else
    		Connection.sendData("lp");
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info){
    	int position = ((AdapterView.AdapterContextMenuInfo) info).position;
    	// The position indexes playlist, and the track id found there is the key into infos.
    	strucTrackInfo trackinfo = infos.get(playlist[position]);
    	// track info may not have arrived yet
    	menu.setHeaderTitle(trackinfo != null ? trackinfo.title : strWait1);
        if(position != currentIndex)
        	menu.add(0, 11, 0, R.string.playlist_menu1);
        if(supportsRemove)
        	menu.add(0, 12, 0, R.string.playlist_menu2);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item){
    	int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
    	// Ids 11 and 12 are the items added in onCreateContextMenu; both send the row position.
    	switch (item.getItemId()) {
        case 11:
        	Connection.sendData("la"+position);
            return true;
            
        case 12:
        	Connection.sendData("lr"+position);
            return true;

        default:
            return false;
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys send on every event, with no action check, and are always consumed. The
        // other handled keys send only on ACTION_DOWN but consume the up event too; unhandled keys
        // go to the default dispatch.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	Connection.sendData("l-");
        	return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
        	Connection.sendData("l+");
        	return true;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        	if(event.getAction() == KeyEvent.ACTION_DOWN)
        		Connection.sendData("ln");
            break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        	if(event.getAction() == KeyEvent.ACTION_DOWN)
        		Connection.sendData("lo");
            break;
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        	if(event.getAction() == KeyEvent.ACTION_DOWN){
	        	if(this.playState == 2)
	        		Connection.sendData("ns");
	        	else
	        		Connection.sendData("nq");
        	}
            break;
        case KeyEvent.KEYCODE_MEDIA_STOP:
        	if(event.getAction() == KeyEvent.ACTION_DOWN)
        		Connection.sendData("ns");
            break;
        default:
        	return super.dispatchKeyEvent(event);
        }
        
        return true;
    }    

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Added only after the 'd' message enabled clearing; onOptionsItemSelected answers id 10
		// with "ld".
		if(supportsClear)
			menu.add(0, 10, 0, "Playlist l\u00f6schen")
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == 10){
			Connection.sendData("ld");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void closeConnection(){
		// Each step has its own try, so a null field or an already closed socket does not skip the
		// rest. The readers then fail with an IOException, or a NullPointerException from the
		// nulled fields, catch it and end.
		try{
			this.listReadThread.interrupt();
		}catch(Exception e){}
		try{
			this.infoReadThread.interrupt();
		}catch(Exception e){}
		
		try{
			this.listsock.shutdownInput();
		}catch(Exception e){}
		try{
			this.listsock.shutdownOutput();
		}catch(Exception e){}
		try{
			this.listinput.close();
		}catch(Exception e){}
		try{
			this.listsock.close();
		}catch(Exception e){}
		
		try{
			this.infosock.shutdownInput();
		}catch(Exception e){}
		try{
			this.infosock.shutdownOutput();
		}catch(Exception e){}
		try{
			this.infoinput.close();
		}catch(Exception e){}
		try{
			this.infosock.close();
		}catch(Exception e){}
		
		this.listsock = null;
		this.infosock = null;
		this.listinput = null;
		this.infoinput = null;
		this.listReadThread = null;
		this.infoReadThread = null;
	}
    
	private void readFromListSocket() {
		try{
			// Frame layout: a 4-byte size, then that many 4-byte track ids; a negative size ends
			// the thread. E.g. 00000002, 00000007, 00000009 yields the list [7, 9].
			this.listinput = new BufferedInputStream(this.listsock.getInputStream());
			while(true){
				final int size = listRead4ByteInt();
				if(size < 0)
					return;
				
				final ArrayList<Integer> entries = new ArrayList<Integer>();
				
				for(int i = 0;i < size;i++){
					entries.add(listRead4ByteInt());
				}
				
				// A fresh array per frame, so the UI thread gets a list the reader never touches
				// again.
				final Integer[] newlist = entries.toArray(new Integer[entries.size()]);
	
				runOnUiThread(new Runnable(){
					public void run()
					{
						if(adapter != null){
							playlist = newlist;
							adapter.notifyDataSetChanged();
							// An empty list shows the empty message instead of scrolling.
							if(size == 0){
								ShowEmptyMessage();
							}
							else if(scrollToCurrentItem && currentIndex != -1 && playlist.length > currentIndex){
								getListView().setSelection(currentIndex);
								scrollToCurrentItem = false;
							}
						}
					}
				});
			}
		}catch (IOException | NullPointerException e){}
	}
	/**
	 * Big-endian: bytes 0x01, 0x02 give 258. End of stream raises IOException, which ends the
	 * reader.
	 */
	private int listRead2ByteInt() throws IOException{
		int high = this.listinput.read();
		int low = this.listinput.read();
		if(high == -1 || low == -1)
			throw new IOException("End of stream reached");
		return (high<<8) + low;
	}
	private int listRead4ByteInt() throws IOException{
		// High half first; a leading byte of 0x80 or above overflows the shift into a negative
		// result, the value the readers treat as end.
		return (listRead2ByteInt()<<16) + listRead2ByteInt();
	}
    
	private void readFromInfoSocket() {
		try{
			// Frame per track: a 4-byte id (negative ends the thread), title and artist as
			// length-prefixed strings, then the cover.
			this.infoinput = new BufferedInputStream(this.infosock.getInputStream());
			while(true){
				final strucTrackInfo newinfo = new strucTrackInfo();
				newinfo.id = infoRead4ByteInt();
				if(newinfo.id < 0)
					return;
	
				newinfo.title = infoReadString();
				newinfo.artist = infoReadString();
				newinfo.cover = infoReadDrawable();
	
				runOnUiThread(new Runnable(){
					public void run()
					{
						if(infos != null){
							infos.put(newinfo.id,newinfo);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}catch (IOException | NullPointerException e){}
	}
	private int infoRead2ByteInt() throws IOException{
		return (this.infoinput.read()<<8) + this.infoinput.read();
	}
	private int infoRead4ByteInt() throws IOException{
		return (infoRead2ByteInt()<<16) + infoRead2ByteInt();
	}
	private String infoReadString() throws IOException{
		// A single length byte, so strings hold at most 255 UTF-8 bytes; an end-of-stream -1
		// reaches infoReadBytes, which rejects it as invalid.
		int length = this.infoinput.read();
		if(length == 0)
			return "";
		return new String(infoReadBytes(length),"utf8");
	}
	public byte[] infoReadBytes(int length) throws IOException{
		if(length < 0)
			throw new IOException("Invalid length");
		// Reads in chunks of at most 8192 bytes until exactly length bytes have arrived, since one
		// read may return fewer; e.g. 10000 bytes take at least two reads.
		int chunk = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buffer = new byte[chunk];
		int recv = 0;
		while(recv < length){
			int actrecv = this.infoinput.read(buffer,0,Math.min(buffer.length,length-recv));
			if(actrecv == -1)
				throw new IOException("End of stream reached");
			out.write(buffer,0,actrecv);
			recv += actrecv;
		}
		return out.toByteArray();
	}
	private Drawable infoReadDrawable() throws IOException{
		Drawable bmp = null;
		int length = infoRead4ByteInt();
		// The second field minus 100 selects the format: equal to length means raw image bytes,
		// and length plus 10 means a UTF-8 URL whose content is fetched. E.g. length 40 with 150
		// gives 50, a URL; with 140 it gives 40, image bytes; anything else raises IOException and
		// ends the reader.
		int cmp_length = infoRead4ByteInt()-100;
		if(length+10 == cmp_length){
			try{
				InputStream is = (InputStream) new URL(new String(infoReadBytes(length),"utf8")).getContent();
				bmp = Drawable.createFromStream(is, "cover");
				is.close();
			}catch(Exception e){
				// Any failure while reading, fetching or decoding the URL cover yields no cover
				// instead of ending the reader.
				return bmp;
			}
		}
		else if (length == cmp_length){
			// A zero length carries no cover, so the row keeps the default icon.
			if(length == 0)
				return bmp;
			byte[] bytes = infoReadBytes(length);
			Bitmap cover = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if(cover != null)
				bmp = new BitmapDrawable(res,cover);
		}else{
			throw new IOException("The two lengths were not the same in PlaylistActivity.infoReadBitmap()");
		}
		// null when the cover could not be decoded: the track keeps the default icon
		if(bmp != null)
			bmp.setLevel(100);
		return bmp;
	}
	
	/**
	 * One track as read from the info socket; destroy recycles the bitmap only when the level-100
	 * mark set in infoReadDrawable shows it was decoded there.
	 */
	private static class strucTrackInfo{
		public int id;
		public String title;
		public String artist;
		public Drawable cover;
		public void destroy(){
			title = null;
			artist = null;
			if(cover != null){
				cover.setCallback(null);
				if(cover.getLevel() == 100 && cover instanceof BitmapDrawable){
					((BitmapDrawable)cover).getBitmap().recycle();
				}
			}
		}
	}
	
    /**
     * Caches a row's views in its tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView text1;
        TextView text2;
        ImageView icon;
    }

    private class PlaylistAdapter extends BaseAdapter {
    	private LayoutInflater mInflater;

 		public PlaylistAdapter(Context context) {
 			mInflater = LayoutInflater.from(context);
 		}

 		public void destroy(){
 			mInflater = null;
 		}

         public int getCount() {
             return playlist.length;
         }

         public Object getItem(int position) {
             return playlist[position];
         }

         /**
          * Returns the track id, not the position.
          */
         public long getItemId(int position) {
             return playlist[position];
         }
         
         @Override
         public int getViewTypeCount(){
        	 // Two view types keep the current-item layout, with its play-state icon, from being
        	 // recycled for other rows; type 0 is the current row.
        	 return 2;
         }
         @Override
         public int getItemViewType(int position){
        	 if(position == currentIndex)
        		 return 0;
        	 else
        		 return 1;
         }

         public View getView(int position, View convertView, ViewGroup parent) {
        	 ViewHolder holder;
        	 
        	 strucTrackInfo info = infos.get(playlist[position]);
        	 
             if (convertView == null) {
            	 // Only a newly inflated current-item row creates an icon; it is registered and
            	 // set to the present level at once, since it missed earlier messages.
            	 if(position == currentIndex){
	                 convertView = mInflater.inflate(R.layout.playlistcurrentitem,null);
	        			LevelListDrawable img = (LevelListDrawable)res.getDrawable(R.drawable.playstate);
	        	    	playStateIcons.add(img);
	        			((ImageView)convertView.findViewById(R.id.playingindicator)).setImageDrawable(img);
	        			img.setLevel(playState);
            	 }else{
            		 convertView = mInflater.inflate(R.layout.playlistitem,null);
            	 }
                 holder = new ViewHolder();
                 holder.text1 = (TextView) convertView.findViewById(R.id.text1);
                 holder.text2 = (TextView) convertView.findViewById(R.id.text2);
                 holder.icon  = (ImageView) convertView.findViewById(R.id.icon);
                 convertView.setTag(holder);
             } else {
                 holder = (ViewHolder) convertView.getTag();
             }
             
             // Info not received yet: wait texts and the default icon.
             if(info == null){
                 holder.text1.setText(strWait1);
                 holder.text2.setText(strWait2);
        		 holder.icon.setImageDrawable(mp3Icon);
             }
             else{
                 holder.text1.setText(info.title);
                 holder.text2.setText(info.artist);
             
            	 if(info.cover == null){
            		 holder.icon.setImageDrawable(mp3Icon);
            	 }
            	 else{
            		 holder.icon.setImageDrawable(info.cover);
            	 }
             }

             return convertView;
         }
     }
}
