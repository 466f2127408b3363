/*
 * Lets the user reach a host computer in one of three ways, chosen by the connectMode preference:
 * broadcast a UDP hello on the LAN, send it to a fixed IP, or show a list of saved favourites and
 * of hosts found by a repeated UDP ping. In list mode a background thread listens on
 * Connection.port for "pback=" replies and adds hosts to the adapter, while a timer task
 * broadcasts again every 3 s and drops hosts that stopped answering. Every connect path sets
 * Connection's connected and failed callbacks, opens the TCP side, then sends the hello; success
 * opens MainActivity. The connectInProgress flag blocks a second attempt while one runs.
 */
package com.belrofen.androidapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectActivity extends ListActivity  {
	
	/**
	 * True only when neither "anylan" nor "iplan" is chosen; onResume and onPause start and stop
	 * the receive thread only in this mode.
	 */
	private boolean showListMode = false;
	private ConnectListAdapter adapter;
	private boolean wakeOnLan;
	private boolean autoConnect;
	/**
	 * Set when an attempt starts and cleared by every callback, cancel and failure path; connectTo
	 * and wakeAndConnect return at once while it is set.
	 */
	private boolean connectInProgress;
	/**
	 * Loop condition of the receive thread; cancelThread clears it before closing the socket, so
	 * the exception this causes is not reported.
	 */
	private boolean keepUpThread;
	Thread receiveThread;
	DatagramSocket sock;
	private TimerTask rePingTask;
	/**
	 * Base error text; each failure site appends its own number (1 to 11), so the toast shows
	 * where the attempt failed.
	 */
	private String connerror;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        GlobalExceptionHandler.Init(getApplicationContext(), this);
        
        // Starts from a closed connection so a link left over from an earlier session does not
        // survive into the new attempt.
        Connection.closeConnection();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        String connectMode = prefs.getString("connectMode", "anylan");
        

        //Connect mode
        connerror = getString(R.string.connect_error);
        if (connectMode.equals("anylan")) {
        	// Without Wi-Fi an alert is shown that finishes the activity, so the rest of onCreate
        	// is skipped.
        	if (checkWifiFinishIfNeeded()) return;
	        connectInProgress = true;		//block click buttons on all lists
	        
	        final Resources res = getResources(); 
	        final ProgressDialog dialog = new ProgressDialog(this);
	        dialog.setTitle(R.string.connect_msgtitle1);
	        dialog.setMessage(res.getString(R.string.connect_msg2));
	        dialog.setIndeterminate(false);
	        dialog.setCancelable(true);
	        
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Connection.closeConnection();
					connectInProgress = false;
					ConnectActivity.this.finish();
				}
			});
	        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.cancel),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.cancel();
	                    }
	                });
	        
	        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, res.getString(R.string.settings), 
	        		new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	Intent prefsIntent = new Intent(ConnectActivity.this, PreferencesActivity.class);
							startActivity(prefsIntent);
							// The activity is finished after opening settings, so a new connect
							// attempt happens only when it is started again.
							ConnectActivity.this.finish();
	                    }
	                });
	        
	        dialog.show();
	        
	        // These are static fields on Connection, so assigning them replaces any callbacks set
	        // before; only the latest attempt is notified.
	        Connection.connectedCallback = new simpleDelegate() {		//Connected
				@Override
				public void call() {
					PictureViewerActivity.sentInit = false;
					connectInProgress = false;
					dialog.dismiss();
					startActivity(new Intent(ConnectActivity.this, MainActivity.class));
					ConnectActivity.this.finish();
				}
	    	};
	        
	    	Connection.failedCallback = new simpleDelegate() {		//Failed
				@Override
				public void call() {
					connectInProgress = false;
					// The failure callback does not run on the UI thread, so the toast is shown there.
					dialog.dismiss();
					Functions.toastOnUiThread(ConnectActivity.this, connerror + " 1", Toast.LENGTH_LONG);
					ConnectActivity.this.finish();
				}
	    	};
	        
	        // The TCP side is opened before the UDP hello is sent; the outcome then arrives
	        // through the callbacks above.
	        Connection.openTCPConnection();
	        
	        // Unlike the timed paths below, the broadcast is sent once; if it cannot be sent the
	        // activity gives up and finishes.
	        if (!Connection.broadcastUDP("x10androidapp-v1")) {
	        	connectInProgress = false;
	            Toast.makeText(ConnectActivity.this, connerror + " 2", Toast.LENGTH_LONG).show();
	            Connection.closeConnection();
	            dialog.dismiss();
	            finish();
	        }
        } else if (connectMode.equals("iplan")) {
        	if (checkWifiFinishIfNeeded()) return;
        	// An empty preference gives an empty address, which reaches sendUDP unchanged.
        	final String destIP = prefs.getString("destIP", "");
        	
	        connectInProgress = true;		//block click buttons on all lists        
	        final Resources res = getResources(); 
	        final ProgressDialog dialog = new ProgressDialog(this);
	        dialog.setTitle(R.string.connect_msgtitle1);
	        dialog.setMessage(res.getString(R.string.connect_msg3, destIP));
	        dialog.setIndeterminate(false);
	        dialog.setCancelable(true);
	        
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Connection.closeConnection();
					connectInProgress = false;
					ConnectActivity.this.finish();
				}
			});
	        
	        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.cancel),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.cancel();
	                    }
	                });
	        
	        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, res.getString(R.string.settings),
	        		new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	Intent prefsIntent = new Intent(ConnectActivity.this, PreferencesActivity.class);
							startActivity(prefsIntent);
							ConnectActivity.this.finish();
	                    }
	                });
	        
	        dialog.show();
	        
	        Connection.connectedCallback = new simpleDelegate() {		//Connected
				@Override
				public void call() {
					connectInProgress = false;
					PictureViewerActivity.sentInit = false;
					dialog.dismiss();
					startActivity(new Intent(ConnectActivity.this, MainActivity.class));
					ConnectActivity.this.finish();
				}
	    	};
	        
	    	Connection.failedCallback = new simpleDelegate() {		//Failed
				@Override
				public void call() {
					connectInProgress = false;
					dialog.dismiss();
					Functions.toastOnUiThread(ConnectActivity.this, connerror + " 3", Toast.LENGTH_LONG);
					ConnectActivity.this.finish();
				}
	    	};
	        
	        Connection.openTCPConnection();
	        
	        // On a send failure the activity stays open: the dialog shows the error for destIP and
	        // the user leaves through Cancel or Settings.
	        if (!Connection.sendUDP(destIP, "x10androidapp-v1")) {
	        	connectInProgress = false;
	            Toast.makeText(ConnectActivity.this, connerror + " 4", Toast.LENGTH_LONG).show();
	            Connection.closeConnection();
	            dialog.setTitle(R.string.connect_error);
	            dialog.setMessage(res.getString(R.string.connect_error2, destIP));
	        }
        } else {
	        // List mode: the receive thread and the search are started later in onResume, not
	        // here.
	        setContentView(R.layout.hostlist);
	        showListMode = true;
        
	    	autoConnect = prefs.getBoolean("autoConnect", false);
	    	wakeOnLan = prefs.getBoolean("wakeOnLan", true);
	    	
            adapter = new ConnectListAdapter(this);
            setListAdapter(adapter);
            registerForContextMenu(getListView());
        }
    }
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelThread();
		if (adapter != null) {
			// Detaching the shared drawables from their views and emptying both lists lets the
			// list data be released with the activity.
			adapter.computer.setCallback(null);
			adapter.computers.clear();
			adapter.favs.clear();
			adapter.offline.setCallback(null);
			adapter.online.setCallback(null);
		}
		adapter = null;
		connerror = null;
	}

		
	@Override
    protected void onResume(){
        super.onResume();
        // The Wi-Fi check runs on every resume, so returning without Wi-Fi shows the alert instead
        // of starting the search.
        if (showListMode && !checkWifiFinishIfNeeded()) {
  	        startThread();
  	        startSearch();
        }
    }
	
	@Override
	protected void onPause() {
		// Stopping the thread closes the UDP socket, freeing Connection.port while the activity is
		// not visible.
		if (showListMode) cancelThread();
		if (rePingTask != null) {
			rePingTask.cancel();
			rePingTask = null;
		}
		super.onPause();
	}
	

	/**
	 * Returns true when Wi-Fi is not connected; the alert it shows finishes the activity on Cancel
	 * or on dismissal, so callers return at once on true.
	 */
	private boolean checkWifiFinishIfNeeded() {
		// Check if Wifi connection is active
		boolean wifidisabl = false;
		final ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
		if (!wifi.isConnected()) {
			wifidisabl = true;
			//No Wifi connection
			new AlertDialog.Builder(this)
			.setMessage(R.string.connect_error1)
			.setCancelable(true)
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.wifi)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ConnectActivity.this.finish();
					if (dialog != null) dialog.cancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					ConnectActivity.this.finish();
					if (dialog != null) dialog.cancel();
				}
			})
			.create().show();
		}
		return wifidisabl;
	}


	/**
	 * The hello is sent to comp.ip after delay ms and again every period ms until the connected or
	 * failed callback, a send failure, or a cancel stops the timer; clicks from the list use 0 and
	 * 2000, giving sends at 0, 2 s, 4 s and so on.
	 */
	private void connectTo(final NetworkComputer comp, int delay, int period) {
		if (connectInProgress == true) return;
		if (rePingTask != null) {
			rePingTask.cancel();
			rePingTask = null;
		}
		// The receive thread and ping task are stopped so no list updates or auto-connects happen
		// while this attempt runs.
		cancelThread();
		Connection.closeConnection();
        
        final Timer tmr = new Timer();
        
        connectInProgress = true;		//block click buttons on all lists
        final Resources res = getResources();
        
        //show progress dialog and connect
        final ProgressDialog dialog = ProgressDialog.show(ConnectActivity.this, 
        		res.getString(R.string.connect_title3),
        		res.getString(R.string.connect_msg4, comp.name, comp.ip), 
    			false, true,
    			new DialogInterface.OnCancelListener() {
    				// Cancelling returns to a live list: the timer and connection are stopped and
    				// the search starts again.
    				public void onCancel(DialogInterface dialog) {
    					connectInProgress = false;
    					tmr.cancel();
    					Connection.closeConnection();
						startThread();
						startSearch();
    				}
    	});
                
        Connection.connectedCallback = new simpleDelegate() {		//Connected
			@Override
			public void call() {
				connectInProgress = false;
				PictureViewerActivity.sentInit = false;
				tmr.cancel();
				dialog.dismiss();
				startActivity(new Intent(ConnectActivity.this, MainActivity.class));
				ConnectActivity.this.finish();
			}
    	};
        
    	Connection.failedCallback = new simpleDelegate() {		//Failed
			@Override
			public void call() {
				connectInProgress = false;
				tmr.cancel();
				dialog.dismiss();
				Functions.toastOnUiThread(ConnectActivity.this, connerror + " 5", Toast.LENGTH_LONG);
				ConnectActivity.this.finish();
			}
    	};
        
        //start connection procedures
        Connection.openTCPConnection();
        
        final String connectmsg = "x10androidapp-v1";
        tmr.scheduleAtFixedRate(
            new TimerTask() {
            	public void run() {
                    // A single failed send ends the whole attempt and finishes the activity, even
                    // when earlier sends succeeded.
                    if (!Connection.sendUDP(comp.ip, connectmsg)) {
                    	connectInProgress = false;
                    	// Runs on the Timer thread, so the toast is shown on the UI thread.
                    	tmr.cancel();
                        Functions.toastOnUiThread(ConnectActivity.this, connerror + " 6", Toast.LENGTH_SHORT);
                        Connection.closeConnection();
                        dialog.dismiss();
                        ConnectActivity.this.finish();
                    }
                }
        	},
        	delay,
        	period
        );
	}
	
	/**
	 * Like connectTo, but for a saved favourite: an offline favourite is woken first, and its type
	 * and path are passed on to MainActivity.
	 */
	private void wakeAndConnect(final Favourite fav) { 
		if (connectInProgress) return;
		if (rePingTask != null) {
			rePingTask.cancel();
			rePingTask = null;
		}
		cancelThread();
		connectInProgress = true;
		
		Connection.closeConnection();
        
        final Timer tmr = new Timer();
        
        // The wake packet is sent only for a favourite not marked online; online favourites are
        // contacted straight away.
        if (!fav.isOnline) Connection.wakeOnLAN(Favourites.StringToMAC(fav.mac));
        
        final Resources res = getResources();
        
        //show progress dialog and connect
        final ProgressDialog dialog = ProgressDialog.show(ConnectActivity.this, 
        		fav.isOnline ? res.getString(R.string.connect_title3) : res.getString(R.string.connect_title2),
        		fav.isOnline ? res.getString(R.string.connect_msg3, fav.ip) : res.getString(R.string.connect_msg6, fav.ip), 
    			false, true,
    			new DialogInterface.OnCancelListener() {
    				public void onCancel(DialogInterface dialog) {
    					connectInProgress = false;
    					tmr.cancel();
    					Connection.closeConnection();
						startThread();
						startSearch();
    				}
    	});
        
        Connection.connectedCallback = new simpleDelegate() {		//Connected
			@Override
			public void call() {
				connectInProgress = false;
				PictureViewerActivity.sentInit = false;
				tmr.cancel();
				dialog.dismiss();
				Intent openintent = new Intent(ConnectActivity.this, MainActivity.class);
				openintent.putExtra("fav.type", fav.type);
				openintent.putExtra("fav.path", fav.path);
				startActivity(openintent);
				ConnectActivity.this.finish();
			}
    	};
        
    	Connection.failedCallback = new simpleDelegate() {		//Failed
			@Override
			public void call() {
				connectInProgress = false;
				tmr.cancel();
				dialog.dismiss();
				Functions.toastOnUiThread(ConnectActivity.this, connerror + " 7", Toast.LENGTH_LONG);
				ConnectActivity.this.finish();
			}
    	};
        
        //start connection procedures
        Connection.openTCPConnection();
        
        final String connectmsg = "x10androidapp-v1";
        // An offline favourite gets its first hello 3000 ms after the wake packet, then one every
        // 1500 ms; an online one starts at 0 ms.
        tmr.scheduleAtFixedRate(
            new TimerTask() {
            	public void run() {
                    if (!Connection.sendUDP(fav.ip, connectmsg)) {
                    	connectInProgress = false;
                    	tmr.cancel();
                        Functions.toastOnUiThread(ConnectActivity.this, connerror + " 8", Toast.LENGTH_SHORT);
                        Connection.closeConnection();
                        dialog.dismiss();
                        ConnectActivity.this.finish();
                    }
                }
        	},
        	fav.isOnline ? 0 : 3000,
        	1500
        );
	}


	/**
	 * Binds a UDP socket on Connection.port and loops on blocking receives until cancelThread
	 * clears keepUpThread and closes the socket.
	 */
	private void startThread() {
		receiveThread = new Thread(new Runnable() {
			public void run() {
				try {
					sock = new DatagramSocket(Connection.port);
					
					byte[] buffer;
					DatagramPacket pack;
					
					// A fresh buffer is taken per packet because the previous array may still be
					// read by the string built from it.
					while(keepUpThread) {
						buffer = new byte[1024];

			            // create the datagram packet
			            pack = new DatagramPacket(buffer, buffer.length);

			            // blocking - wait for a packet
			            sock.receive(pack);
			            
			            String data;
			          	try {
							// Bytes that cannot be decoded skip the packet rather than ending the
							// loop.
							data = new String(pack.getData(), pack.getOffset(), pack.getLength(), "ascii");
						} catch (Exception e2) { continue;
						}
			            
			          	// A reply looks like "pback=NAME"; dropping the 6-character prefix leaves
			          	// the host name, e.g. "pback=DESK" gives "DESK".
			          	if (data.startsWith("pback=")) {
			          		data = data.substring(6);
			            	
			                //check if ip doesn't exist already
			            	String newip = pack.getAddress().toString();
			                if (newip.startsWith("/")) newip = newip.substring(1); 
			                
			                // A repeat reply from a known address only refreshes hasPingedBack, so
			                // each address is listed once. The UI thread changes the list meanwhile.
			                synchronized(adapter.computers) {
				                for (NetworkComputer comp : adapter.computers) {
				                	if (comp.ip.equals(newip)) {
				                		comp.hasPingedBack = true;
				                		newip = null;
				                		break;
				                	}
				                }
			                }
			                if (newip == null) continue;
			            		
							final NetworkComputer newcomp = new NetworkComputer();
							newcomp.ip = newip;
							newcomp.hasPingedBack = true;
							newcomp.name = data;
							
							// The list is bound to the ListView, so adding the host and notifying
							// the adapter are done on the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									synchronized(adapter.computers) {
										adapter.computers.add(newcomp);
									}
									
									// A favourite with the same IP is marked online; if it is of
									// type "computer", the found host gets favouriteExists, which
									// hides its context menu.
									for(Favourite fav : adapter.favs) {
										if (fav.ip.equals(newcomp.ip)) {
											fav.isOnline = true;
											if (fav.type.equals("computer")) {
												newcomp.favouriteExists = true;
											}
										}
									}
									
									// Auto-connect needs no favourites, exactly one host and the
									// preference on; the size is checked again 150 ms later, so a
									// second host that answers in that time cancels it.
									if(adapter.favcount == 0 && adapter.computers.size() == 1 && autoConnect) {
										//autoconnect.
										new Timer().schedule(new TimerTask() {
											public void run() {
												if (adapter.computers.size() == 1) {
													runOnUiThread(new Runnable() {
														public void run() {
															connectTo(adapter.computers.get(0), 0, 2000);
														}
													});
												}
											}
										}, 150);
									}
									
									adapter.notifyDataSetChanged();
								}
							});
			          	}
					}
				} catch (Exception e) {
					// An exception while keepUpThread is still set is an unexpected failure and is
					// reported; after cancelThread it is the expected result of closing the
					// socket.
					if (keepUpThread) {
						Functions.toastOnUiThread(ConnectActivity.this, connerror + " 9", Toast.LENGTH_LONG);
					}
				}
			}
		});

		// Set before start so the new thread sees the loop condition as true on its first check.
		keepUpThread = true;
    	receiveThread.start();
	}
	
	/**
	 * Clearing the flag comes first so the receive loop exits quietly; the null cases when nothing
	 * was started are absorbed by the catch blocks.
	 */
	private void cancelThread() {
		keepUpThread = false;
		try { receiveThread.interrupt(); } catch (Exception e) {}
		receiveThread = null;
		try { sock.close(); } catch (Exception e2) {}
		sock = null;
	}
	
	/**
	 * Restarts discovery from an empty host list with every favourite marked offline, so only
	 * hosts that answer the new ping appear as online.
	 */
	private void startSearch() {
		
		synchronized(adapter.computers) {
			adapter.computers.clear();
		}
		for(Favourite fav : adapter.favs) {
			fav.isOnline = false;
		}
		adapter.notifyDataSetChanged();
		
		if (!Connection.broadcastUDP("ping-v1")) {
			Toast.makeText(ConnectActivity.this, connerror + " 10", Toast.LENGTH_LONG).show();
        }
		
		// Only the task is cancelled; each call creates a new Timer for its replacement.
		if (rePingTask != null) rePingTask.cancel();
		
		rePingTask = new TimerTask() {
            public void run() {
            	runOnUiThread(new Runnable() {
					public void run() {
                    	// A host stays if it replied since the last round, and its flag is then
                    	// cleared; one that stays silent for a whole round is removed. E.g. a
                    	// reply at 0.2 s is cleared at the 1.5 s round, and the host is removed at
                    	// 4.5 s unless it replies again in between.
                    	for(int i = 0; i < adapter.computers.size(); i++) {
                    		final NetworkComputer c = adapter.computers.get(i);
                    		if (!c.hasPingedBack) {
                    			for(Favourite fav : adapter.favs) {
                    				if (fav.ip.equals(c.ip)) fav.isOnline = false;
                    			}
                    			
                    			synchronized(adapter.computers) {
		                    		adapter.computers.remove(i);
		                    		// Removing shifts later entries down by one, so the index
		                    		// steps back to avoid skipping the next host.
		                    		i -= 1;
		                    		adapter.notifyDataSetChanged();
                    			}
                    		} else {
                    			c.hasPingedBack = false;
                    		}
                    	}
					}
            	});

            	
            	// The broadcast runs on the timer thread; only the failure message is sent to the
            	// UI thread, where the Wi-Fi check may end the activity instead.
            	boolean success = Connection.broadcastUDP("ping-v1");
    	        if (!success) {
    	        	runOnUiThread(new Runnable() {
						public void run() {
			    	    	if (!checkWifiFinishIfNeeded())
			    		        Toast.makeText(ConnectActivity.this, connerror + " 11", Toast.LENGTH_SHORT).show();
						}
    	        	});
    	        }
            }
        };
        // First round after 1500 ms, then every 3000 ms; each round also sends the next ping.
        new Timer().scheduleAtFixedRate(rePingTask, 1500, 3000);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Section headers are Strings and match neither branch, so clicks on them do nothing;
		// isEnabled also turns them off.
		Object o = adapter.getItem(position);
		if (o instanceof NetworkComputer) {
			connectTo((NetworkComputer)o, 0, 2000);
			return;
		}
        if (o instanceof Favourite) {
        	// An offline favourite is contacted only when the wakeOnLan preference is on, since
        	// reaching it would need the wake packet.
        	if (wakeOnLan || ((Favourite)o).isOnline)
        		wakeAndConnect((Favourite)o);
			return;
        }
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.preferences:
        	// Launch Preference activity
        	Intent prefsIntent = new Intent(this, PreferencesActivity.class);
			startActivity(prefsIntent);
			break;
        case R.id.about:
            // Launch About Activiy
            Intent aboutIntent = new Intent(this, AboutActivity.class);
    		startActivity(aboutIntent); 
    		break;
        default:
        	return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The position indexes the adapter's combined list, so getItem decides whether it is a
        // host, a favourite or a header.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        Object o = adapter.getItem(position);
        
        // Headers and hosts already saved as favourites get no menu items.
        if (o instanceof NetworkComputer && !((NetworkComputer)o).favouriteExists) {
        	//if computer already exists in favourites, do not show any context menu
	        menu.setHeaderTitle(((NetworkComputer)o).name);
	    	menu.add(0, 11, 0, R.string.connect_menu1);
        } else if (o instanceof Favourite) {
	        menu.setHeaderTitle(((Favourite)o).name);
	    	menu.add(0, 12, 0, R.string.connect_menu2);
	    	menu.add(0, 13, 0, R.string.connect_menu3);
	    	menu.add(0, 14, 0, R.string.connect_menu4);
        }
    }

    @Override 
    public boolean onContextItemSelected(MenuItem item) {
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        final Object o = adapter.getItem(position);
    	switch (item.getItemId()) {
    	// Item ids 11 to 14 are the ones added in onCreateContextMenu.
    	case 11:
			final NetworkComputer comp = (NetworkComputer)o;
			
			byte[] bytmac = Connection.getMACAddress(comp.ip);
			// Without a MAC address the favourite could not be woken later, so nothing is added
			// and the menu closes quietly.
			if (bytmac == null) {
				return true;
			}
			final String mac = Favourites.MACToString(bytmac);
			
			stringCallback action = new stringCallback() {
				public void call(String name) {
					Favourite newfav = new Favourite();
					newfav.ip = comp.ip;
					newfav.isOnline = true;
					newfav.name = name;
					newfav.mac = mac;
					newfav.path = "";
					newfav.type = "computer";
					// The host is flagged so its context menu no longer offers to add it again.
					comp.favouriteExists = true;
					adapter.favs.add(newfav);
					adapter.favs.save();
					adapter.notifyDataSetChanged();
				}
			};
			
			Functions.InputBox(R.string.connect_msgtitle2, comp.name, InputType.TYPE_CLASS_TEXT, ConnectActivity.this, action);
			return true;
		case 12:
			sendBroadcast(AddShortcutActivity.GetAddShortcutIntent((Favourite)o, this));
    		return true;
    	case 13:
    		adapter.favs.remove(o);
    		// Only "computer" favourites set favouriteExists on hosts, so only their removal
    		// clears it on hosts with the same IP.
    		if (((Favourite)o).type.equals("computer")) {
	    		for(NetworkComputer comp2 : adapter.computers) {
	    			if (comp2.ip.equals(((Favourite)o).ip)) comp2.favouriteExists = false;
	    		}
    		}
			adapter.favs.save();
			adapter.notifyDataSetChanged();
			return true;
    	case 14:
			final Favourite fav2 = (Favourite)o;
			
			stringCallback action2 = new stringCallback() {
				public void call(String newname) {
					fav2.name = newname;
					adapter.favs.save();
					adapter.notifyDataSetChanged();
				}
				
			};
			
			Functions.InputBox(R.string.connect_msgtitle2, fav2.name, InputType.TYPE_CLASS_TEXT, ConnectActivity.this, action2);
			
			return true;
    	}
        return false;
    }
    
    
	/**
	 * Shows favourites and found hosts in one list with a header before each group; when there are
	 * no favourites their header and section are left out.
	 */
	private static class ConnectListAdapter extends BaseAdapter {
		public static final int TYPE_SECTION_HEADER = 0;
		private final Favourites favs;
		private final LinkedList<NetworkComputer> computers;
		/**
		 * Position of the hosts header: favs.size() + 1 when there are favourites (the favourites
		 * header takes position 0), and 0 when there are none.
		 */
		private int favcount;
		
		// Storing the layout inflater
		private LayoutInflater mInflater;
		private final Drawable online;
		private final Drawable offline;
		private final Drawable computer;
		private String listheader1;
		private String listheader2;
		
		public ConnectListAdapter(Context context) {
			favs = new Favourites(context);
			favcount = favs.size();
			if (favcount > 0) favcount++;
	
			computers = new LinkedList<NetworkComputer>();
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);     		
			Resources res = context.getResources();
			online = res.getDrawable(R.drawable.col_green);
			offline = res.getDrawable(R.drawable.col_red);
			computer = res.getDrawable(R.drawable.computer);
			listheader1 = res.getString(R.string.connect_listheader1);
			listheader2 = res.getString(R.string.connect_listheader2);
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Recomputed on each change because favourites are added and removed through the
			// context menu.
			favcount = favs.size();
			if (favcount > 0) favcount++;
			super.notifyDataSetChanged();
		}
	
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * favcount is checked before position 0 because with no favourites position 0 is the hosts
		 * header. E.g. 2 favourites and 3 hosts give favcount 3: 0 favourites header, 1-2
		 * favourites, 3 hosts header, 4-6 hosts.
		 */
		public Object getItem(int position) {
			return position == favcount ? listheader1 :
				position > favcount ? computers.get(position - favcount - 1) :
				position == 0 ? listheader2 :
				favs.get(position - 1);
		}

		@Override
		public int getCount() {
			// Adds one row per header shown: with 2 favourites and 3 hosts, 3 + 2 + 2 = 7; with no
			// favourites and 3 hosts, 3 + 0 + 1 = 4.
			return computers.size() + favs.size() + (favcount == 0 ? 1 : 2);
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
	
		@Override
		public int getItemViewType(int position) {
			// Two view types keep header and item views apart when rows are recycled, so
			// convertView always matches the row kind it is cast to.
			return position == favcount ? TYPE_SECTION_HEADER : 
				position == 0 ? TYPE_SECTION_HEADER : TYPE_SECTION_HEADER + 1;
		}
		

        public boolean areAllItemsSelectable() {
            return false;
        }

		@Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != TYPE_SECTION_HEADER;
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result;
			
	    	if (position == favcount || position == 0) {
	    		TextView header;
	    		if (convertView == null) {
	    			header = (TextView)mInflater.inflate(R.layout.list_header, parent, false);
	    			result = header;
	    		} else {
	    			header = (TextView)convertView;
	    			result = convertView;
	    		}
		    	// Position 0 shows the favourites header only when favourites exist; otherwise it,
		    	// like position favcount, is the hosts header.
		    	header.setText((position == 0 && favcount != 0) ? 
		    			listheader2 :
		    			listheader1);
	    	}
			else {
			    TextView text1;
			    TextView text2;
			    ImageView icon;
	
				if (convertView == null) {
			    	result = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
				} else {
					result = convertView;
				}
		    	
		        text1 = (TextView)result.findViewById(android.R.id.text1);
		        text2 = (TextView)result.findViewById(android.R.id.text2);
		        icon = (ImageView)result.findViewById(android.R.id.icon);
		        
		    	// Hosts come after the hosts header, so their index is position - favcount - 1;
		    	// favourites are offset by one for their header.
		    	if (position > favcount) {
		    		NetworkComputer c = computers.get(position - favcount - 1);
		    		icon.setImageDrawable(computer);
		    		text1.setText(c.name);
		    		text2.setText(c.ip);
		    	} else {
		    		Favourite f = favs.get(position - 1);
		    		if (f.isOnline) {
		    			icon.setImageDrawable(online);
		    		} else {
		    			icon.setImageDrawable(offline);
		    		}
		    		text1.setText(f.name);
		    		text2.setText(f.ip);
		    	}
			}
			
	    	
			return result;
		}
	}

	/**
	 * A host found by the ping; hasPingedBack is set on each reply and cleared by each ping round,
	 * and favouriteExists hides its context menu.
	 */
	private static class NetworkComputer {
		public boolean favouriteExists;
		public String name;
		public String ip;
		public boolean hasPingedBack;
	}
	
}
