/*
 * Shows a server-supplied list for one path, with a live search filter. onCreate registers a TCP
 * listener and sends a request tagged with a fresh ID. A matching 'd' reply names a data socket,
 * which a background thread reads into cachelist, while the UI thread moves batches into the
 * adapter through AppendFromCache; a 'c' reply clears the list and shows a not-available message.
 * Clicking an entry opens a child list or sends an execute command, and the context menu saves it
 * as a favourite. onDestroy unregisters the listener, releases entries and closes the socket.
 */
package com.belrofen.androidapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The ListProvidersActivity downloads the ListProviders from the server and displays them to the user 
 *
 */
public class ListProvidersActivity extends ListActivity{

	/**
	 * Caches a row's child views; each may be null when the inflated layout lacks that id, and
	 * getView checks each one.
	 */
	private static class ViewHolder {
		public TextView text1;
		public TextView text2;
		public ImageView icon;
	}
	/**
	 * One row as read from the data socket. lowerSearch holds the lower-cased name and description
	 * joined by '|', and the filter searches it.
	 */
	private static class ListEntry {
		public String name;
		public String description;
		public Drawable icon;
		public String listParam;
		public boolean listOpener;
		public int listID;

		public String lowerSearch;
		/**
		 * Example: listID 3 with a null or empty listParam gives "3", and with listParam "x" gives
		 * "3|x"; the result becomes a child activity's path or a favourite's path.
		 */
		public String GetOpenerPath(){
			if (listParam == null || listParam.length() == 0)
				return Integer.toString(listID);
			else
				return listID + "|" + listParam;
		}
		public String GetExecutePath(){
			// Fields are joined with '§': listID 3, param "p", name "n", description "d" give
			// "3§p§n§d". A null field is written as the text "null" by string concatenation.
			return listID + "§" + listParam + "§" + name + "§" + description;
		}
		
		/**
		 * Nulls the fields and detaches the icon's callback; only BitmapDrawables at level 100,
		 * the mark readDrawable sets, have their bitmap recycled. The entry must not be shown
		 * after this.
		 */
		public void destroy()
		{
			lowerSearch = null;
			description = null;
			name = null;
			listParam = null;
			if (icon != null)
			{
				icon.setCallback(null);
				if (icon instanceof BitmapDrawable && icon.getLevel() == 100)
				{
					((BitmapDrawable)icon).getBitmap().recycle();
				}
			}
		}
	}

	/**
	 * list is what the ListView shows. mUnfilteredData is created on the first filter run as a
	 * snapshot of all entries and is the source for every later run, while each published result
	 * replaces list.
	 */
	private class ListProviderAdapter extends BaseAdapter implements Filterable{
		private FileFilter mFilter;
		private ArrayList<ListEntry> mUnfilteredData;
		private ArrayList<ListEntry> list;
		
        private LayoutInflater mInflater;

        public ListProviderAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
        	list = new ArrayList<ListEntry>();
            mInflater = LayoutInflater.from(context);
        }
        public void destroy()
        {
        	if (list != null)
        	{
        		for (ListEntry entry : list)
        		{
        			entry.destroy();
        		}
        		list.clear();
        		list = null;
        	}
        	mInflater = null;
        }
        /**
         * Runs on the UI thread via runOnUiThread. It drains every queued entry and calls
         * notifyDataSetChanged once the queue is empty, so rows appear in batches rather than one
         * by one.
         */
        public void AppendFromCache()
        {
        	ListEntry entry;
        	try{
	        	while (true)
	        	{
	        		entry = cachelist.poll();
	            	if (entry == null)
	            	{
	            		notifyDataSetChanged();
	            		return;
	            	}
	        		// After an empty filter text is published, list and mUnfilteredData are the
	        		// same object, so the identity check below keeps the entry from being added
	        		// twice.
	        		list.add(entry);
	        		// A filter typed meanwhile works from its copy of all entries, which gets them too
	        		if (mUnfilteredData != null && mUnfilteredData != list)
	        			mUnfilteredData.add(entry);
	        	}
        	}
        	catch(NullPointerException e){} // cache or list already released by onDestroy
        }

        /**
         * The number of entries currently shown.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return list.size();
        }

        /**
         * Returns the index itself; use getEntry() to get the ListEntry.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            // Returns the position, not the entry; clicks and the context menu look entries up by
            // position.
            return position;
        }
        public ListEntry getEntry(int position) {
            return list.get(position);
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            final ListEntry entry = list.get(position);
            
            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
            	holder = new ViewHolder();
            	// listType is the first value the reader thread reads, before any entry is queued,
            	// so it is set by the time a row is built. Only 1, 5 and 7 have layouts, and any
            	// other value throws on the first row.
            	switch (listType)
            	{
            	case 1: //simple_list_item_1
            		convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
            		break;
            	case 5: //list_item_icon_text2
            		convertView = mInflater.inflate(R.layout.list_item_icon_text2, null);
            		break;
            	case 7: //list_item_icon_text
            		convertView = mInflater.inflate(R.layout.list_item_icon_text, null);
            		break;
            	default:
            		throw new UnsupportedOperationException("ListType "+listType+" not supported (ListProvidersActivity)");
            	}

            	holder.text1 = (TextView)convertView.findViewById(android.R.id.text1);
                holder.text2 = (TextView)convertView.findViewById(android.R.id.text2);
	            holder.icon = (ImageView)convertView.findViewById(android.R.id.icon);
	            // Bind the data efficiently with the holder.
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // simple_list_item_1 has only text1, so for type 1 text2 and icon are null and
            // skipped.
            if (holder.text1 != null)
            	holder.text1.setText(entry.name);
            if (holder.text2 != null)
            	holder.text2.setText(entry.description);
        	if (holder.icon != null)
        		holder.icon.setImageDrawable(entry.icon);

            return convertView;
        }

        /**
         * <p>The filter keeps only the entries whose lower case name or
         * description contains the lower case filter text.</p>
         */
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new FileFilter();
            }
            return mFilter;
        }

        private class FileFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                // Initiate our results object
                FilterResults results = new FilterResults();
                String strprefix = prefix.toString().toLowerCase();

                // Runs on the Filter's worker thread; the snapshot is taken from whatever list
                // holds at the first filtering and then reused.
                if (mUnfilteredData == null) {
                    mUnfilteredData = new ArrayList<ListEntry>(list);
                }

                // Without filter text show all entries
                if (prefix == null || prefix.length() == 0) {
                    results.values = mUnfilteredData;
                    results.count = mUnfilteredData.size();
                } else {
                    // Compare lower case strings
                	ArrayList<ListEntry> unfilteredValues = mUnfilteredData;
                    int count = unfilteredValues.size();
                    ArrayList<ListEntry> newValues = new ArrayList<ListEntry>(count);

                    ListEntry h;
                    // Example: filter text "Ab" becomes "ab" and keeps an entry named "Tab", since
                    // "tab|..." contains it; case in the filter text and in the entries does not
                    // matter.
                    for (int i = 0; i < count; i++) {
                        h = unfilteredValues.get(i);
                        if (h != null) {
                        	if (h.lowerSearch.contains(strprefix)){
                        		newValues.add(h);
                        	}
                        }
                    }

                    // Set and return
                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @SuppressWarnings("unchecked")
			@Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Update the list of ListEntrys through the adapter
            	list = (ArrayList<ListEntry>)results.values;
                // publishResults runs on the UI thread, so swapping list and notifying here is
                // where the ListView sees the filtered rows.
                notifyDataSetChanged();
            }

        }
    }
	
	/**
	 * A reply's second character picks the action, and the digits from index 2 up to the first '|'
	 * must equal requestID; for 'd', the socket id starts two characters after the '|'. Example:
	 * "Xd7|Y42" gives request 7 and socket 42. Other actions and other request IDs are ignored.
	 */
	tcpReceiver tcpreceiver = new tcpReceiver() {
		@Override
		public void tcpReceived(char action, String data) {
			if (action != 'o')
				return;
			// parseInt throws NumberFormatException if the digits before '|' are not a number.
			if (requestID == Integer.parseInt(data.substring(2, data.indexOf('|'))))
			{
				switch (data.charAt(1))
				{
				case 'd':
					int socketId = Integer.parseInt(data.substring(data.indexOf('|') + 2));
					datasock = Connection.getDataSocket(socketId);
					// Reading blocks on the socket, so it runs on its own thread; entries reach
					// the UI only through runOnUiThread.
					dataReadThread = new Thread(new Runnable() {
						@Override
						public void run() {
							readFromDataSocket();
						}
					});
					dataReadThread.start();
					break;
				case 'c':
					// The adapter and views may only be changed on the UI thread, so this case is
					// posted there.
					runOnUiThread(new Runnable() {
						public void run() {
							adapter.list.clear();
							((TextView)findViewById(R.id.emptytext)).setText(R.string.listproviders_notavailabletext);
							((ImageView)findViewById(R.id.emptyicon)).setImageResource(R.drawable.alert);
							adapter.notifyDataSetChanged();
						}
					});
					break;
				}
			}
		}
	};
		
	/**
	 * requestIDCounter is static and shared by every instance, so each activity created in the
	 * process gets a distinct ID and ignores replies meant for others.
	 */
	private int requestID;
	private static int requestIDCounter;
	
	private Resources res;
	
	private String path;
	private EditText filterText;
	private ListProviderAdapter adapter;
	
	Socket datasock;
	InputStream datainput;
	Thread dataReadThread;
	/**
	 * Written by the reader thread before any entry is queued, then read by getView.
	 */
	private int listType;
	// Filled by the reader thread and emptied by the UI thread
	private ConcurrentLinkedQueue<ListEntry> cachelist;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        setListAdapter(adapter = new ListProviderAdapter(this));
        // The filter box starts hidden; the search key shows it.
        InitLayout(View.GONE);
        path = getIntent().getStringExtra("path");
        
        
        // The listener is added before the request is sent, so the reply cannot arrive before
        // anyone listens.
        Connection.addEventListener(tcpreceiver);
        
        requestID = (++requestIDCounter);
        Connection.sendData("og"+requestID+"|" + path);
    }
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setContentView replaces the filter box with a new one, so its current visibility is
		// passed in to be carried over.
		InitLayout(filterText.getVisibility());
	}
	private void InitLayout(int filterVisibility)
	{
		// Each call inflates a fresh layout, which is why the list is re-registered for the
		// context menu and a new text watcher is attached.
		setContentView(R.layout.listproviders);
        registerForContextMenu(getListView());
        filterText = (EditText)findViewById(R.id.search_box);
        filterText.setVisibility(filterVisibility);
        filterText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each text change starts an asynchronous filter run whose result is applied later
				// in publishResults.
				adapter.getFilter().filter(s);
			}
        	
        });
	}
	@Override
	public void onBackPressed() {
		// For the root path "0" inside a MainActivity's tab, back switches to the first tab
		// instead of finishing this activity.
		if (path.equals("0") && getParent().getParent() instanceof MainActivity)
			((MainActivity)getParent().getParent()).getTabHost().setCurrentTab(0);
		else
			super.onBackPressed();
	}
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// A reader thread that is still running is not joined. It ends when a read on the closed
    	// socket throws, or with a NullPointerException on the released fields, and
    	// readFromDataSocket catches both.
    	Connection.removeEventListener(tcpreceiver);
    	path = null;
    	res = null;
    	// Entries still queued and not yet moved into the adapter are released here.
    	if (cachelist != null)
    	{
    		for (ListEntry entry : cachelist)
    		{
    			entry.destroy();
    		}
    		cachelist.clear();
    		cachelist = null;
    	}
    	if (adapter != null)
    	{
    		adapter.destroy();
    	}
    	adapter = null;
    	filterText = null;
    	closeDataSock();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	ListEntry entry = adapter.getEntry(position);
    	// Entries flagged as openers open a child list in the parent activity group; any other
    	// entry is sent to the server as an execute command.
    	if (entry.listOpener)
    	{
    		((ListProvidersActivityGroup)getParent()).startChildActivity(entry.GetOpenerPath());
    	}
    	else
    	{
    		Connection.sendData("oe"+entry.GetExecutePath());
    	}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returning true consumes the search key so the default search does not also run.
    	if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			filterText.setVisibility(View.VISIBLE);
			filterText.requestFocus();
    		return true;
		}
    	return super.onKeyDown(keyCode, event);
	}
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, 11, 0, R.string.browser_menu1);
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int position = menuinfo.position;
		// adapter.list is the filtered list, so the position refers to the entry as displayed.
		final ListEntry entry = adapter.list.get(position);
		
		switch (item.getItemId())
		{
		case 11: // Addiere Favorit
		{
			final String ip = Connection.getIP();
			// Without a MAC address for the current IP, no favourite is made and an error box is
			// shown.
			final byte[] bytmac = Connection.getMACAddress(ip);
			if (bytmac == null)
			{
				Functions.MsgBox(R.string.browser_error1, this);
				return true;
			}
			final String mac = Favourites.MACToString(bytmac);
			// The prompt uses the parent activity as its context and is prefilled with the entry
			// name; the favourite is built and saved only when OK is pressed.
			Functions.InputBox(R.string.browser_text3, entry.name, InputType.TYPE_CLASS_TEXT, getParent(), new stringCallback() {
				@Override
				public void call(String title) {
					final Favourite fav = new Favourite();
					fav.ip = ip;
					fav.mac = mac;
					fav.name = title;
					if (entry.listOpener)
					{
						fav.path = entry.GetOpenerPath();
						fav.type = "listprovider";
					}
					else
					{
						fav.path = entry.GetExecutePath();
						fav.type = "listitem";
					}
					final Favourites favs = new Favourites(ListProvidersActivity.this);
					favs.add(fav);
					favs.save();
					PreferenceManager.getDefaultSharedPreferences(ListProvidersActivity.this).edit().putString("connectMode", "showlist").commit();
				}
			});
		}
		// Item 11 is handled as soon as the prompt is shown; other item IDs fall through to return
		// false.
		return true;
		default:
			break;
		}
		return false;
	}
    
    private void closeDataSock()
    {
    	if (datasock != null)
        {
        	// Each step has its own try, so one failure does not skip the others; closing the
        	// socket also makes a read blocked in the reader thread fail.
        	try{datasock.shutdownInput();}catch(Exception e){}
        	try{datasock.shutdownOutput();}catch(Exception e){}
        	try{datasock.close();}catch(Exception e){}
        	datasock = null;
        }
        if (datainput != null)
        {
        	try{datainput.close();}catch(Exception e){}
        	datainput = null;
        }
        if (dataReadThread != null)
        {
        	// The thread is only forgotten here, not interrupted or joined.
        	dataReadThread = null;
        }
    }
    private void readFromDataSocket()
    {
    	// Stream layout: a 2-byte list type, a 4-byte entry count, then for each entry a 2-byte
    	// id, three length-prefixed strings, an icon and a one-byte flag. An IOException or
    	// NullPointerException ends reading silently; entries already queued stay visible.
    	try {
			datainput = new BufferedInputStream(datasock.getInputStream());
			listType = read2ByteInt();
			int totalcount = read4ByteInt();
			
			cachelist = new ConcurrentLinkedQueue<ListEntry>();
			// Every tenth entry posts a UI refresh; for 25 entries, refreshes follow entries 10
			// and 20, and the post after the loop moves the last 5.
			int refreshcounter = 10;
			
			Runnable loadFromCache = new Runnable(){
				public void run() {
					adapter.AppendFromCache();
				}};
			
            for (int i = 0; i < totalcount; i++){
            	ListEntry entry = new ListEntry();
                entry.listID = read2ByteInt();
                entry.listParam = readString();
                entry.name = readString();
                entry.description = readString();
                entry.icon = readDrawable();
                entry.listOpener = readBoolean();
                entry.lowerSearch = (entry.name == null ? "" : entry.name.toLowerCase()) + "|" + 
                				    (entry.description == null ? "" : entry.description.toLowerCase());
                				
                cachelist.add(entry);
                
	            if (--refreshcounter == 0)
	        	{
	        		refreshcounter = 10;
	        		// A null adapter means onDestroy has run, so reading stops without sending the
	        		// final byte.
	        		if (adapter == null)
	        			return;
                	runOnUiThread(loadFromCache);
	        	}
            }
            //Gracefuly close datastream (communicate to the server that we received everything)
        	datasock.getOutputStream().write(0);
            
        	// This final post moves the entries left after the last batch of ten.
        	runOnUiThread(loadFromCache);
            
            // Runs on the reader thread, after the final post has been queued.
            closeDataSock();
            
		} catch (NullPointerException | IOException e) { }
    }
    
    private boolean readBoolean() throws IOException {
		return datainput.read() == 1;
	}
    private int read2ByteInt() throws IOException{ 
		// Big-endian, high byte first: bytes 0x01 0x02 give 258.
		return (datainput.read() << 8) + datainput.read();
	}
	private int read4ByteInt() throws IOException{
		// The high half comes first: bytes 00 00 01 00 give 256.
		return (read2ByteInt() << 16) + read2ByteInt();
	}
	private String readString()throws IOException{
		// The length is a single byte, so a string holds at most 255 bytes of UTF-8, and length 0
		// yields null rather than "".
		int length = datainput.read();
		return length == 0 ? null : new String(readBytes(length), "utf8");
	}
	/**
	 * Reads a given amount of bytes from the TCP Stream
	 * @param length The count of bytes to read.
	 * @return Returns a byte array with length 'length' and with received data.
	 * @throws IOException
	 */
	public byte[] readBytes(int length) throws IOException{
		// read may return fewer bytes than asked, so the loop keeps reading until length bytes
		// have arrived.
		if (length < 0)
			throw new IOException("Invalid byte count: " + length);
		// The buffer is capped at 8192 bytes; for 20000 bytes the reads ask for at most 8192, 8192
		// and then 3616.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunkSize);
		byte[] buffer = new byte[chunkSize];
		int recv = 0;
		int actrecv;
		while (recv < length)
		{
			actrecv = datainput.read(buffer, 0, Math.min(buffer.length, length-recv));
			if (actrecv == -1)
				throw new IOException("End of stream reached before all bytes were received");
			bytes.write(buffer, 0, actrecv);
			recv += actrecv;
		}
		return bytes.toByteArray();
	}
	/**
	 * receive a bitmap from open tcp stream.
	 * @return
	 * @throws IOException
	 */
	private Drawable readDrawable() throws IOException{
		// The length is sent twice, the second time 100 higher; for a 500-byte image the values
		// are 500 and 600. A mismatch throws and ends reading, and 0 means the entry has no icon.
		int length = read4ByteInt();
		int length2 = read4ByteInt() - 100;
		if (length != length2)
			throw new IOException("The two lengths were not the same in MediaBrowserActivity.readBitmap()!");
		if (length == 0)
			return null;
		else
		{
			// level 100 marks bitmaps created here, so destroy() may recycle them
			BitmapDrawable returnDraw = new BitmapDrawable(res, BitmapFactory.decodeByteArray(readBytes(length), 0, length));
			returnDraw.setLevel(100);
			return returnDraw;
		}
	}
}
