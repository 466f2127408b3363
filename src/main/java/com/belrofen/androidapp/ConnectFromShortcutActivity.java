/*
 * Started from a home-screen shortcut, it connects to the favourite's server and then opens
 * MainActivity. onCreate checks Wi-Fi, reads type, ip, mac and path from the extras and calls
 * doConnect. doConnect opens Connection's TCP listener, then uses one Timer to send a UDP hello to
 * the server every 1.5 s and, if wake-on-LAN is enabled, one wake packet after 4 s. The server
 * connecting back fires connectedCallback, which forwards type and path to MainActivity; the
 * failed callback or a failed UDP send shows a toast and finishes. connectInProgress links this to
 * the lifecycle: onStop drops the attempt, onRestart starts it again and onDestroy tears it down.
 */
package com.belrofen.androidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectFromShortcutActivity extends Activity {
	
	/**
	 * True from doConnect until a callback or a send failure ends the attempt; the lifecycle
	 * methods act only while it is set.
	 */
	private boolean connectInProgress;
	String type, ip, mac, path, connerror;
	private boolean wakeOnLan;
	private Timer tmr;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        GlobalExceptionHandler.Init(this.getApplicationContext(), this);
        
        // Drops any earlier connection before the Wi-Fi check, even when this activity then stops.
        Connection.closeConnection();
        
        // Without Wi-Fi a dialog handles finishing and onCreate returns early, so doConnect never
        // runs.
        if (this.checkWifiFinishIfNeeded()) return;
        
        //Get the favourite from intent extras
        Intent intnt = this.getIntent();
        type = intnt.getStringExtra("fav.type");
        ip = intnt.getStringExtra("fav.ip");
        mac = intnt.getStringExtra("fav.mac");
        path = intnt.getStringExtra("fav.path");
        // Read once here because the callbacks run on worker threads; the suffixes " 7" and " 8"
        // tell the two failure points apart.
        connerror = this.getString(R.string.connect_error);
        
        setContentView(R.layout.connectfromshortcut);
        ((TextView)findViewById(R.id.text1)).setText(R.string.connfromshortcut_text1);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Wake-on-LAN is on unless the user has turned it off.
        wakeOnLan = prefs.getBoolean("wakeOnLan", true);
        
        doConnect();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Only an unfinished attempt is dropped here; a finished one has already left for
		// MainActivity.
		if (connectInProgress) {
			Connection.closeConnection();
			if (tmr != null) tmr.cancel();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop closed the connect attempt: it starts again
		if (connectInProgress) doConnect();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (connectInProgress) {
			if (tmr != null) tmr.cancel();
			tmr = null;
			Connection.closeConnection();
			connectInProgress = false;
		}
		
		// Clears the favourite's fields once the activity is gone.
		connerror = null;
		path = null;
		ip = null;
		mac = null;
		type = null;
	}
	
	private void doConnect() {
		connectInProgress = true;
		
        Connection.closeConnection();
        
        // A cancelled Timer cannot schedule again, so each attempt gets a new one.
        if (tmr != null) tmr.cancel();
        tmr = new Timer();
		
		// Runs on Connection's accept thread when the server connects; cancelling the timer stops
		// further UDP hellos.
		Connection.connectedCallback = new simpleDelegate() {
			public void call() {
				connectInProgress = false;
				PictureViewerActivity.sentInit = false;
				tmr.cancel();
				Intent intent = new Intent(ConnectFromShortcutActivity.this, MainActivity.class);
				intent.putExtra("fav.type", type);
				intent.putExtra("fav.path", path);
				startActivity(intent);
				finish();
			}
		};
		
		Connection.failedCallback = new simpleDelegate() {
			public void call() {
				connectInProgress = false;
				tmr.cancel();
				// The failure callback runs off the UI thread, hence toastOnUiThread.
				Functions.toastOnUiThread(ConnectFromShortcutActivity.this, connerror + " 7", Toast.LENGTH_LONG);
				ConnectFromShortcutActivity.this.finish();
			}
		};
        
        //Start listening for clients
        Connection.openTCPConnection();
        
        // Scheduled before the handshake, whose answer may cancel the timer at once
        if (this.wakeOnLan) {
        	// Fires once, 4000 ms in; the stored MAC text is parsed by StringToMAC back into
        	// bytes.
        	tmr.schedule(new TimerTask() {
				public void run() {
					Connection.wakeOnLAN(Favourites.StringToMAC(mac));
					ConnectFromShortcutActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							((TextView)ConnectFromShortcutActivity.this.findViewById(R.id.text1)).setText(R.string.connect_msg1);
						}
					});
				}
			}, 4000);
        }
        
        // Fires at once, then every 1500 ms (0, 1.5, 3, 4.5 s …) until a callback cancels the
        // timer; sendUDP returns false only on an IOException, which ends the attempt with error "
        // 8".
        tmr.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				if (!Connection.sendUDP(ip, "x10androidapp-v1")) {
					connectInProgress = false;
					tmr.cancel();
					Functions.toastOnUiThread(ConnectFromShortcutActivity.this, connerror + " 8", Toast.LENGTH_SHORT);
					Connection.closeConnection();
					ConnectFromShortcutActivity.this.finish();
				}
			}
		}, 0, 1500);
        
	}
	
	private boolean checkWifiFinishIfNeeded() {   
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi network is checked; mobile data does not count.
		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Both the Cancel button and cancelling the dialog finish the activity, because
			// nothing else was started.
			AlertDialog dlg = builder.setMessage(R.string.connect_error1)
		       .setCancelable(true)
		       .setTitle(R.string.app_name)
		       .setIcon(R.drawable.wifi)
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               ConnectFromShortcutActivity.this.finish();
		               if (dialog != null) dialog.cancel();
		           }
		       })
		       .setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					ConnectFromShortcutActivity.this.finish();
		             if (dialog != null)
		            	 dialog.cancel();
				}})
		       .create();
			dlg.show();
			return true;
		}
		else return false;
	}
	
}
