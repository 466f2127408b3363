/*
 * Shows one folder of a remote media host as a filterable list and sends the user's actions back
 * over the shared Connection. onCreate asks for a listing by request ID, and tcpreceiver handles
 * only replies carrying that ID. An 'l' reply fills filelist with folders and files, each entry's
 * index being its list position. A 'd' reply opens a data socket, which a background thread reads
 * for per-entry details into the changedfiles queue. A timer drains that queue on the UI thread
 * and redraws visible rows. Touching the optional media buttons sends press, hold and release
 * codes, and onDestroy tears down the socket, timers, bitmaps and adapter.
 */
package com.belrofen.androidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MediaBrowserActivity extends ListActivity {

	// context menu item ids
	private static final int MENU_ADDFAV = 11;
	private static final int MENU_NEWWINDOW = 12;
	private static final int MENU_ENQUEUE = 13;
	private static final int MENU_DELETE = 14;
	private static final int MENU_EDIT = 15;

	/**
	 * Folder shown here; set from the intent at first, then replaced by the path in the listing
	 * reply, and used as the prefix for every command that names an entry.
	 */
	private String path;
	private FileListAdapter myAdapter;
	/**
	 * Static, so all browser instances share it; readFileList resets it to 0 and each added entry
	 * takes the next value as its index.
	 */
	private static int counter;

	private Timer tmrRefresh;
	/**
	 * Shared with the adapter until a filter runs; the data reader looks entries up here by the
	 * index the host sends.
	 */
	private ArrayList<fileInfo> filelist;
	/**
	 * Written by the data reader thread and drained by refreshRunner on the UI thread, hence a
	 * concurrent queue.
	 */
	private ConcurrentLinkedQueue<fileInfo> changedfiles;
	private EditText filterText;
	/**
	 * Set when the host reports completion, when the reader meets the end marker, or in onDestroy;
	 * it stops both the reader loop and the refresh task.
	 */
	private boolean isCompleted;
	// Set by the UI thread once it has read a file list, so a notify that comes before the wait is kept
	private boolean fileListRead;
	/**
	 * Incremented per instance so each browser can tell its own replies apart from those of other
	 * open browsers.
	 */
	private static int requestIDCounter;
	private int requestID;

	private boolean showControlsInBrowser;
	private boolean enqueueOnClick;

	/**
	 * Maps a button's view ID to the code sent in the "bd", "bh" and "bu" commands.
	 */
	private HashMap<Integer, Integer> buttonCodes = new HashMap<Integer, Integer>();
	private Vibrator vibrator;
	/**
	 * Cached once per process and reused by every instance until destroyStaticRessources clears
	 * them.
	 */
	static Drawable folderIcon;
	static Drawable clockIcon;
	static Drawable fileIcon;
	static Drawable tvIcon;
	static Drawable mp3Icon;
	static String strRadio;
	static String strFile;
	static String strFolder;
	private Resources res;

	/**
	 * Detaching callbacks first means a cached drawable no longer points at a view of a finished
	 * activity when it is dropped.
	 */
	public static void destroyStaticRessources() {
		if (folderIcon != null)
			folderIcon.setCallback(null);
		folderIcon = null;
		if (clockIcon != null)
			clockIcon.setCallback(null);
		clockIcon = null;
		if (fileIcon != null)
			fileIcon.setCallback(null);
		fileIcon = null;
		if (tvIcon != null)
			tvIcon.setCallback(null);
		tvIcon = null;
		if (mp3Icon != null)
			mp3Icon.setCallback(null);
		mp3Icon = null;
		strRadio = null;
		strFile = null;
		strFolder = null;
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		tmrRefresh = new Timer();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		showControlsInBrowser = prefs.getBoolean("showControlsInBrowser", false);
		enqueueOnClick = prefs.getBoolean("enqueueOnClick", false);
		if (prefs.getBoolean("vibrationFeedback", false))
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		res = getResources();
		// Only folderIcon is tested, as all eight statics are set and cleared together.
		if (folderIcon == null) {
			folderIcon = res.getDrawable(R.drawable.folder);
			clockIcon = res.getDrawable(R.drawable.clock);
			fileIcon = res.getDrawable(R.drawable.file);
			tvIcon = res.getDrawable(R.drawable.tv);
			mp3Icon = res.getDrawable(R.drawable.file_mp3);
			strFolder = res.getString(R.string.browser_folderdesc);
			strFile = res.getString(R.string.browser_filedesc);
			strRadio = res.getString(R.string.browser_radiodesc);
		}

		// The search box starts hidden; the search key shows it.
		InitLayout(View.GONE);

		isCompleted = false;
		filelist = new ArrayList<fileInfo>();
		changedfiles = new ConcurrentLinkedQueue<fileInfo>();

		path = getIntent().getStringExtra("path");

		myAdapter = new FileListAdapter(this, filelist);
		setListAdapter(myAdapter);

		Connection.addEventListener(tcpreceiver);
		requestID = ++requestIDCounter;
		// The request ID goes into the command so that replies to it can be matched in
		// tcpreceiver.
		Connection.sendData("mg" + requestID + "|" + path);
	}

	/**
	 * Builds the view tree; also called after a configuration change, so it re-registers the
	 * context menu and text watcher on the new views.
	 */
	private void InitLayout(int filterVisibility) {
		setContentView(R.layout.mediabrowser);
		registerForContextMenu(getListView());
		filterText = (EditText) findViewById(R.id.search_box);
		filterText.setVisibility(filterVisibility);
		filterText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				// Each keystroke refilters against the whole text typed so far.
				myAdapter.getFilter().filter(s);
			}
		});

		if (showControlsInBrowser) {
			// Cleared first because this runs again on every configuration change.
			buttonCodes.clear();
			mapButton(R.id.pause, 27);
			mapButton(R.id.previous, 30);
			mapButton(R.id.next, 29);
			mapButton(R.id.volumeup, 17);
			mapButton(R.id.volumedown, 18);
		} else {
			findViewById(R.id.mediacontrol).setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the search box shown if the user had opened it before the layout was rebuilt.
		InitLayout(filterText.getVisibility());
	}

	/**
	 * Links the button to the shared touch listener, which looks up the code by the view's ID.
	 */
	protected void mapButton(int id, int buttonCode) {
		buttonCodes.put(id, buttonCode);
		((ImageButton) findViewById(id)).setOnTouchListener(buttonListener);
	}

	/**
	 * Sends the press at once and queues a single "bh" hold message 400 ms later unless doUp
	 * cancels it first.
	 */
	protected void doDown(final int keyCode) {
		Connection.sendData("bd" + keyCode);
		// A second button pressed before the release: the earlier hold is dropped
		if (currentTask != null)
			currentTask.cancel();
		currentTask = new TimerTask() {
			public void run() {
				Connection.sendData("bh" + keyCode);
			}
		};
		// repeatTimer exists only between onResume and onPause.
		repeatTimer.schedule(currentTask, 400);
	}

	protected void doUp(int keyCode) {
		if (currentTask != null)
			currentTask.cancel();
		currentTask = null;
		Connection.sendData("bu" + keyCode);
	}

	/**
	 * Pressing a button vibrates for 40 ms when vibration feedback is on.
	 */
	private View.OnTouchListener buttonListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent e) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				doDown(buttonCodes.get(v.getId()));
				if (vibrator != null)
					vibrator.vibrate(40);
				break;
			case MotionEvent.ACTION_UP:
				doUp(buttonCodes.get(v.getId()));
				break;
			default:
				break;
			}
			// Returning false lets the button still run its normal touch handling.
			return false;
		}
	};

	@Override
	public void onBackPressed() {
		// At the root folder inside the main tab host, back switches to the first tab instead of
		// closing the browser.
		if (path.equals("/") && getParent() != null && getParent().getParent() instanceof MainActivity)
			((MainActivity) getParent().getParent()).getTabHost().setCurrentTab(0);
		else
			super.onBackPressed();
	}

	Timer repeatTimer;
	TimerTask currentTask;
	private TimerTask taskRefresh;

	tcpReceiver tcpreceiver = new tcpReceiver() {
		@Override
		public void tcpReceived(char messageType, final String data) {
			// The request ID is the text from the third character up to the first '|'; for
			// "?l7|..." it is 7, and replies for other IDs are ignored.
			if (messageType == 'm'
					&& requestID == Integer.parseInt(data.substring(2,
							data.indexOf('|')))) {
				// The second character selects the reply kind: completion, error, listing or data
				// socket.
				switch (data.charAt(1)) {
				case 'c':
					isCompleted = true;
					break;
				// The error text starts two characters after the first '|' and is shown as a long
				// toast before the browser closes.
				case 'e':
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									getBaseContext(),
									data.substring(data.indexOf('|') + 2),
									Toast.LENGTH_LONG).show();
						}
					});
					finish();
					break;
				// filelist may only be changed on the UI thread, so the listing is parsed there;
				// this thread then blocks until that is done, because the data reader started by a
				// later 'd' reply looks entries up in the list by index.
				case 'l':
					runOnUiThread(new Runnable() {
						public void run() {
							readFileList(data);
							myAdapter.notifyDataSetChanged();
							// An empty folder switches the empty view to its folder text and grey
							// icon.
							if (filelist.size() == 0) {
								((TextView) findViewById(R.id.emptytext))
										.setText(R.string.browser_emptytext);
								((ImageView) findViewById(R.id.emptyicon))
										.setImageResource(R.drawable.folder_grey);
							}
							synchronized (filelist) {
								fileListRead = true;
								filelist.notify();
							}
						}
					});
					// Wait until the UI thread has read the file list
					try {
						synchronized (filelist) {
							while (!fileListRead)
								filelist.wait();
							fileListRead = false;
						}
					} catch (InterruptedException e1) {
					}
					break;
				// Clears the completion flag, starts the periodic refresh and starts reading the
				// data socket whose number follows the first '|' plus one character.
				case 'd':
					isCompleted = false;
					// Batches all queued changes into one pass: each changed row still showing its
					// entry is updated in place, and the adapter is notified only when needed.
					final Runnable refreshRunner = new Runnable() {
						public void run() {
							if (changedfiles != null) {
								fileInfo file = changedfiles.poll();
								if (file != null) {
									int firstindex = file.index;
									int lastindex = 0;
									file.update();
									while ((file = changedfiles.poll()) != null) {
										lastindex = file.index;
										file.update();
									}
									// Visibility is estimated as the ten rows after the first
									// visible one; with row 20 at the top, a first or last changed
									// index of 21 to 29 forces a full redraw.
									int visindex = getListView()
											.getFirstVisiblePosition();
									// Once complete, the refresh task stops itself after one final
									// full redraw; with an empty queue it just stops.
									if (isCompleted) {
										taskRefresh.cancel();
										myAdapter.notifyDataSetChanged();
									} else if ((firstindex > visindex && firstindex < visindex + 10)
											|| (lastindex > visindex && lastindex < visindex + 10))
										myAdapter.notifyDataSetChanged();
								} else if (isCompleted) {
									taskRefresh.cancel();
								}
							}
						}
					};

					taskRefresh = new TimerTask() {
						public void run() {
							runOnUiThread(refreshRunner);
						}
					};
					// Runs first after 100 ms and then every second until cancelled.
					tmrRefresh.scheduleAtFixedRate(taskRefresh, 100, 1000);

					// The socket is opened on this thread, and the blocking reads then move to
					// their own thread.
					datasock = Connection.getDataSocket(Integer.parseInt(data
							.substring(data.indexOf('|') + 2)));
					dataReadThread = new Thread(new Runnable() {
						public void run() {
							readFromDataSocket();
						}
					});
					dataReadThread.start();
					break;
				}
			}
		}
	};

	Thread dataReadThread;
	Socket datasock;
	InputStream datainput;

	/**
	 * A fresh timer is needed because a cancelled Timer cannot take new tasks.
	 */
	@Override
	public void onResume() {
		super.onResume();
		repeatTimer = new Timer();
	}

	/**
	 * Cancelling here drops any pending hold message when the browser leaves the screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		repeatTimer.cancel();
		repeatTimer = null;
	}

	/**
	 * Closes everything this browser opened, in order: reader thread, data socket, refresh task,
	 * entries with their bitmaps, adapter, timer and the Connection listener.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dataReadThread != null) {
			try {
				dataReadThread.interrupt();
			} catch (Exception e) {
			}
			dataReadThread = null;
		}
		// Setting isCompleted first ends the reader loop; the "c" byte is written to the host
		// before the socket is shut down, and every step swallows its own errors.
		if (!isCompleted && datasock != null) {
			isCompleted = true;
			try {
				datasock.getOutputStream().write(
						"c".getBytes("ascii"));
			} catch (Exception e) {
			}
			try {
				datasock.shutdownInput();
				datasock.shutdownOutput();
			} catch (Exception e) {
			}
			try {
				if (datainput != null)
					datainput.close();
				datasock.close();
			} catch (Exception e) {
			}
			datainput = null;
			datasock = null;
		}
		if (taskRefresh != null) {
			taskRefresh.cancel();
		}
		taskRefresh = null;
		// Each entry's destroy recycles any bitmap decoded for it.
		if (filelist != null) {
			for (fileInfo file : filelist) {
				file.destroy();
			}
			filelist.clear();
			filelist = null;
		}
		if (changedfiles != null) {
			changedfiles.clear();
		}
		changedfiles = null;
		if (myAdapter != null) {
			myAdapter.destroy();
		}
		myAdapter = null;
		filterText = null;
		if (tmrRefresh != null) {
			tmrRefresh.cancel();
		}
		tmrRefresh = null;
		path = null;
		buttonListener = null;
		if (buttonCodes != null)
			buttonCodes.clear();
		buttonCodes = null;
		// Unregistered last so that no further replies reach this browser.
		Connection.removeEventListener(tcpreceiver);
		res = null;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions refer to the adapter's list, which after filtering holds only the matching
		// entries.
		fileInfo info = myAdapter.filelist.get(position);
		switch (info.type) {
		// Opens the subfolder in the activity group when hosted there, otherwise as a standalone
		// activity.
		case 1: // folder
			if (getParent() instanceof MediaBrowserActivityGroup)
				((MediaBrowserActivityGroup) getParent())
						.startChildActivity(path + info.fileName);
			else // restarted on its own after a delete
				startActivity(new Intent(this, MediaBrowserActivity.class).putExtra("path", path + info.fileName));
			break;
		// Types 2, 3, 4 and 11 are opened with "me".
		case 2:
		case 3:
		case 4:
		case 11:
			Connection.sendData("me" + path + info.fileName);
			break;
		// Types 9 and 10 are either enqueued with "mq" or played with "mp", depending on the
		// enqueueOnClick preference.
		case 9:
		case 10:
			if (enqueueOnClick) {
				Connection.sendData("mq" + path + info.fileName);
				Toast.makeText(this, R.string.browser_enqueued, Toast.LENGTH_SHORT).show();
			} else
				Connection.sendData("mp" + path + info.fileName);
			break;
		// The picture viewer gets the folder and the start file, and is launched from the group
		// parent when there is one.
		case 12: // picture
			Activity parent;
			if (getParent() instanceof MediaBrowserActivityGroup)
				parent = getParent();
			else
				parent = this;
			Intent intent = new Intent(parent,
					PictureViewerActivity.class);
			intent.putExtra("path", path);
			intent.putExtra("startfile", info.fileName);
			parent.startActivity(intent);
			parent.overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		case 20: // radio
			Connection.sendData("mr" + path + info.fileName);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key reveals the filter box instead of its default action.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			filterText.setVisibility(View.VISIBLE);
			filterText.requestFocus();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// Which menu items appear depends on the entry type, with the entry's title as the header;
		// other types get an empty menu.
		final fileInfo info = myAdapter.filelist.get(position);

		switch (info.type) {
		case 2:
		case 3:
		case 4:
			menu.setHeaderTitle(info.firstLine);
			menu.add(0, MENU_ADDFAV, 0, R.string.browser_menu1);
			break;
		case 9:
		case 10:
			menu.setHeaderTitle(info.firstLine);
			menu.add(0, MENU_NEWWINDOW, 0, R.string.browser_menu2);
			menu.add(0, MENU_ENQUEUE, 0, R.string.browser_menu3);
			break;
		case 1:
			menu.setHeaderTitle(info.firstLine);
			menu.add(0, MENU_ADDFAV, 0, R.string.browser_menu1);
			menu.add(0, MENU_ENQUEUE, 0, R.string.browser_menu3);
			break;
		case 11:
			menu.setHeaderTitle(info.firstLine);
			menu.add(0, MENU_NEWWINDOW, 0, R.string.browser_menu2);
			menu.add(0, MENU_DELETE, 0, R.string.browser_menu4);
			break;
		case 20:
			menu.setHeaderTitle(info.firstLine);
			menu.add(0, MENU_EDIT, 0, R.string.browser_menu5);
			menu.add(0, MENU_ADDFAV, 0, R.string.browser_menu1);
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = ((AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo()).position;
		final fileInfo info = myAdapter.filelist.get(position);

		switch (item.getItemId()) {
		case MENU_ADDFAV:
			// A favourite stores the host's MAC address as well as its IP; without a MAC an error
			// box is shown and nothing is saved.
			final String ip = Connection.getIP();
			byte[] bytmac = Connection.getMACAddress(ip);
			if (bytmac == null) {
				Functions.MsgBox(R.string.browser_error1,
						MediaBrowserActivity.this);
				return true;
			}
			final String mac = Favourites.MACToString(bytmac);
			// Asks for a name prefilled with the entry's title; the dialog is attached to the
			// parent activity when one exists.
			Functions.InputBox(R.string.browser_text3,
					info.firstLine, InputType.TYPE_CLASS_TEXT, getParent() != null ? getParent() : this, new stringCallback() {
						public void call(String title) {
							Favourite fav = new Favourite();
							fav.ip = ip;
							fav.mac = mac;
							fav.name = title;
							// Folders and radio entries are saved as such; every other type is
							// saved as "file".
							if (info.type == 1)
								fav.type = "folder";
							else if (info.type == 20)
								fav.type = "radio";
							else
								fav.type = "file";
							fav.path = path + info.fileName;
							Favourites favs = new Favourites(
									MediaBrowserActivity.this);
							favs.add(fav);
							favs.save();
							// Saving a favourite sets the connect mode preference to "showlist".
							PreferenceManager
							.getDefaultSharedPreferences(MediaBrowserActivity.this).edit()
							.putString("connectMode", "showlist").commit();
						}
					});
			return true;
		case MENU_NEWWINDOW:
			Connection.sendData("mp" + path + info.fileName);
			return true;
		// Folders are sent with "ms", other entries are enqueued with "mq".
		case MENU_ENQUEUE:
			if (info.type == 1)
				Connection.sendData("ms" + path + info.fileName);
			else
				Connection.sendData("mq" + path + info.fileName);
			return true;
		case MENU_DELETE:
			// On confirmation, sends the delete command and replaces this browser with a new one
			// for the same folder, so the listing is requested again.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.browser_msg1)
					.setCancelable(false)
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Connection.sendData("md" + path + info.fileName);
									// restart activity
									Intent intent1 = new Intent(
											getBaseContext(),
											MediaBrowserActivity.class);
									// A trailing backslash is dropped from the path passed to the
									// new browser.
									if (path.endsWith("\\"))
										intent1.putExtra(
												"path",
												path.substring(
														0,
														path.length() - 1));
									else
										intent1.putExtra("path", path);
									startActivity(intent1);
									finish();
								}
							})
					.setNegativeButton(R.string.keepbutton,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		case MENU_EDIT:
			Connection.sendData("mr" + path + info.fileName);
			return true;
		}
		return false;
	}

	// +++++++++++++++++++++++ Read-Functions +++++++++++++++++++++++

	private void readFileList(String data) {
		// The body splits on "||" into a header, the path, the folders and optionally the files;
		// with folders "Rock|Pop" and file "a.mp3", indices 0, 1 and 2 are assigned.
		filelist.clear();
		counter = 0;
		String[] stringarr = data.split("\\|\\|");
		path = stringarr[1];
		// Only a path and no folder or file section leaves the list empty.
		if (stringarr.length == 2)
			return;
		String[] folderarr = stringarr[2].split("\\|");

		// Pieces of one character or less are skipped, including the empty strings that split
		// yields.
		for (String actDir : folderarr)
			if (actDir.length() > 1)
				addFolder(actDir);

		if (stringarr.length > 3) {
			String[] filearr = stringarr[3].split("\\|");

			for (String actFile : filearr)
				if (actFile.length() > 1)
					addFile(actFile);
		}
	}

	private void addFolder(String name) {
		fileInfo info = new fileInfo();
		info.firstLine = name;
		info.fileName = name;
		info.secondLine = strFolder;
		info.lowerSearch = name.toLowerCase();
		info.type = 1;
		// The index equals the entry's position in filelist, which is what the data reader
		// receives.
		info.index = counter++;
		info.icon = folderIcon;
		filelist.add(info);
	}

	/**
	 * Every file starts with the generic file icon and type 2 until the data socket supplies its
	 * real type.
	 */
	private void addFile(String name) {
		fileInfo info = new fileInfo();
		info.firstLine = name;
		info.fileName = name;
		info.lowerSearch = info.firstLine.toLowerCase();
		info.secondLine = strFile;
		info.type = 2;
		info.index = counter++;
		info.icon = fileIcon;
		filelist.add(info);
	}

	// +++++++++++++++++++++++ Update-Functions +++++++++++++++++++++++
	// ++++++++++++++++++ And IO Functions, which are only Update-Functions
	// +++++++++++

	private void readFromDataSocket() {
		// Each record is a 2-byte index, a 1-byte type and type-specific fields; 0xFFFF marks the
		// end of the stream.
		try {
			int fileindex;
			fileInfo info;
			// Kept in a field so onDestroy can close it from the UI thread.
			datainput = new BufferedInputStream(datasock.getInputStream());
			while (!isCompleted) {
				fileindex = read2ByteInt();
				// Negative at the end of the stream, e.g. once onDestroy has shut the socket's input
				if (fileindex < 0)
					return;
				// The end marker closes the socket here and sets the completion flag, so onDestroy
				// skips the "c" handshake.
				if (fileindex == 0xFFFF) {
					try {
						datainput.close();
						datasock.close();
					} catch (Exception e) {
					}
					datainput = null;
					datasock = null;
					isCompleted = true;
					return;
				}
				info = filelist.get(fileindex);
				// The type byte replaces the placeholder type set by the listing parser.
				info.type = datainput.read();
				switch (info.type) {
				case 1:
				case 3:
				case 12:
					readDrawable(info);
					break;
				case 4:
					// Type 4 entries get the link description and lose ".lnk" from their title.
					info.secondLine = res.getString(R.string.browser_linkdesc);
					info.firstLine = info.firstLine.replace(".lnk", "");
					readDrawable(info);
					break;
				case 9:
					info.icon = mp3Icon;
					break;
				// Title, artist and a third string are read; the artist joins the searchable text,
				// and the second line becomes "artist - third string".
				case 10: {
					info.firstLine = readString();
					String artist = readString();
					info.secondLine = artist + " - " + readString();
					info.lowerSearch = info.firstLine.toLowerCase() + "|" + artist.toLowerCase();
					readDrawable(info);
					break;
				}
				// Reads four strings; the second line shows the fourth string and the subtitle, or
				// the description when the subtitle has two characters or fewer.
				case 11: {
					info.firstLine = readString();
					String subTitle = readString();
					String progDesc = readString();
					info.secondLine = readString() + " - "
							+ (subTitle.length() > 2 ? subTitle : progDesc);
					info.lowerSearch = info.firstLine.toLowerCase() + "|"
							+ subTitle.toLowerCase() + "|" + progDesc.toLowerCase();
					info.icon = tvIcon;
					readDrawable(info);
					break;
				}
				// A radio entry keeps the default radio icon unless the stream sends a bitmap.
				case 20:
					info.firstLine = readString();
					info.secondLine = strRadio;
					info.lowerSearch = info.firstLine.toLowerCase() + "|radio";
					info.icon = null;
					readDrawable(info);
					if (info.icon == null)
						info.icon = res.getDrawable(R.drawable.radio);
					break;
				}
				// Queued for refreshRunner, which applies it on the UI thread.
				changedfiles.add(info);
			}
		} catch (NullPointerException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Big-endian: bytes 0x01 and 0x2C give 256 + 44 = 300.
	 */
	private int read2ByteInt() throws IOException {
		return (datainput.read() << 8) + datainput.read();
	}

	/**
	 * Two big-endian 16-bit halves, the first shifted into the upper bits.
	 */
	private int read4ByteInt() throws IOException {
		return (read2ByteInt() << 16) + read2ByteInt();
	}

	/**
	 * A one-byte length prefix limits a string to 255 bytes of UTF-8.
	 */
	private String readString() throws IOException {
		int stringlen = datainput.read();
		return (stringlen == 0) ? "" : new String(readBytes(stringlen), "utf8");
	}

	/**
	 * Reads in chunks of at most 8192 bytes until exactly toRead bytes arrive; 20000 bytes take
	 * reads of up to 8192, 8192 and 3616.
	 */
	public byte[] readBytes(int toRead) throws IOException {
		if (toRead < 0)
			throw new IOException("Invalid length: " + toRead);
		int chunkSize = Math.min(toRead, 8192);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunkSize);
		byte[] buffer = new byte[chunkSize];
		int recv = 0, actrecv;
		while (recv < toRead) {
			actrecv = datainput.read(buffer, 0, Math.min(buffer.length, toRead - recv));
			if (actrecv == -1)
				throw new IOException("End of stream reached");
			bytes.write(buffer, 0, actrecv);
			recv += actrecv;
		}
		return bytes.toByteArray();
	}

	/**
	 * The length is followed by the same length plus 100 as a check: for 2048 bytes the second
	 * value must be 2148, or reading stops with an IOException.
	 */
	private void readDrawable(fileInfo target) throws IOException {
		int bmpLength = read4ByteInt();
		int checkNumber = read4ByteInt() - 100;
		if (bmpLength != checkNumber)
			throw new IOException(
					"The two lengths were not the same in MediaBrowserActivity.readBitmap()!");
		// A zero length keeps the entry's current icon.
		if (bmpLength != 0) {
			target.icon = new BitmapDrawable(res, BitmapFactory.decodeByteArray(readBytes(bmpLength), 0, bmpLength));
			// Level 100 marks a bitmap decoded here, so fileInfo.destroy recycles only these and
			// not the shared static icons.
			target.icon.setLevel(100);
		}
	}

	// +++++++++++++++++++++++ FileListAdapter +++++++++++++++++++++++

	private static class FileListAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;
		/**
		 * Starts as the activity's list; after filtering it is replaced by the filter's result
		 * list.
		 */
		private ArrayList<fileInfo> filelist;
		private FileFilter mFilter;
		/**
		 * Snapshot of the list taken at the first filter; every later filter searches this copy.
		 */
		private ArrayList<fileInfo> mUnfilteredData;

		public FileListAdapter(Context context, ArrayList<fileInfo> xfilelist) {
			mInflater = LayoutInflater.from(context);
			filelist = xfilelist;
		}

		public void destroy() {
			mInflater = null;
			filelist = null;
			mFilter = null;
			mUnfilteredData = null;
		}

		public int getCount() {
			return filelist.size();
		}

		/**
		 * Returns the position; callers read entries directly from filelist.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles row views through a ViewHolder, and links entry and holder both ways so later
		 * updates can reach the row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			fileInfo info = filelist.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_icon_text, null);
				holder = new ViewHolder();
				holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
				holder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
				holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}
			// Rebinding a recycled row moves its holder to this entry, so the entry it showed
			// before fails the check in update.
			info.holder = holder;
			holder.info = info;
			holder.text1.setText(info.firstLine);
			holder.text2.setText(info.secondLine);
			holder.icon.setImageDrawable(info.icon);
			return convertView;
		}

		/**
		 * One filter instance is created on demand and reused.
		 */
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new FileFilter();
			}
			return mFilter;
		}

		/**
		 * <p>
		 * Filter used to filter through the file list.
		 * </p>
		 */
		private class FileFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				String strprefix = prefix.toString().toLowerCase();

				// Taken only once, so the copy holds the entries present when filtering first ran.
				if (mUnfilteredData == null) {
					mUnfilteredData = new ArrayList<fileInfo>(filelist);
				}

				// An empty query restores the full snapshot.
				if (prefix == null || prefix.length() == 0) {
					results.values = mUnfilteredData;
					results.count = mUnfilteredData.size();
				} else {
					ArrayList<fileInfo> unfilteredValues = mUnfilteredData;
					int count = unfilteredValues.size();
					ArrayList<fileInfo> newValues = new ArrayList<fileInfo>(
							count);

					for (int i = 0; i < count; i++) {
						fileInfo h = unfilteredValues.get(i);
						if (h != null) {
							// Matches anywhere in the searchable text, not only at its start;
							// "beatles" matches "help|the beatles".
							if (h.lowerSearch.contains(strprefix)) {
								newValues.add(h);
							}
						}
					}

					results.values = newValues;
					results.count = newValues.size();
				}

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread and swaps in the result list.
				filelist = (ArrayList<fileInfo>) results.values;
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Caches the row's views so getView and fileInfo.update need no lookups.
	 */
	private static class ViewHolder {
		TextView text1;
		TextView text2;
		ImageView icon;
		// The item the row shows now; a recycled row no longer shows its earlier item
		fileInfo info;
	}

	/**
	 * One list entry: display lines, icon, lowercase search text, name used in commands, a type
	 * code from the host and the position assigned when parsed.
	 */
	private static class fileInfo {
		ViewHolder holder;
		Drawable icon;
		String firstLine;
		String lowerSearch;
		String secondLine;
		String fileName;
		int type;
		int index;

		/**
		 * Writes the current fields straight into the row views, skipping the adapter, but only
		 * while the row still belongs to this entry.
		 */
		public void update() {
			if (holder != null && holder.info == this) {
				holder.text1.setText(firstLine);
				holder.text2.setText(secondLine);
				holder.icon.setImageDrawable(icon);
			}
		}

		/**
		 * Bitmaps marked with level 100 are recycled; shared static icons are only detached from
		 * their views.
		 */
		public void destroy() {
			lowerSearch = null;
			secondLine = null;
			firstLine = null;
			fileName = null;
			holder = null;
			if (icon != null) {
				icon.setCallback(null);
				if (icon.getLevel() == 100	&& icon instanceof BitmapDrawable)
					((BitmapDrawable) icon).getBitmap().recycle();
			}
		}
	}
}
