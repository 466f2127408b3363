/*
 * Shows the installed version and offers two buttons: one asks the update server whether a newer
 * build exists, the other shows a bundled QR code in a dialog. onCreate reads the package info and
 * stores its versionCode in currentVersion. The update button's worker thread later sends that
 * value with its request. The server's text reply is matched on the UI thread to a message box, or
 * to a prompt that opens the download.
 */
package com.belrofen.androidapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends Activity {
	
	/**
	 * versionCode of the installed package, sent to the server as the update point; stays 0 if the
	 * package lookup fails.
	 */
	private int currentVersion;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.aboutwindow);
        
        try {
			// Looks up this app by its fixed package name; versionName and versionCode fill the
			// two placeholders of about_versiontext.
			PackageInfo pinf = this.getPackageManager().getPackageInfo("com.belrofen.androidapp", 0);
			((TextView)this.findViewById(R.id.versionlabel)).setText(this.getString(R.string.about_versiontext, pinf.versionName, pinf.versionCode));
			currentVersion = pinf.versionCode;
        } catch (PackageManager.NameNotFoundException e) { }
		
		((Button)this.findViewById(R.id.updatebutton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fetched off the UI thread, which may not use the network; answered on the UI thread
				new Thread(new Runnable() {
					public void run() {
						final String str = Functions.DownloadString("http://appserver.example/x10/androidapp?action=checkforupdate&updatepoint=" + currentVersion);
						runOnUiThread(new Runnable() {
							public void run() {
								// A null result from DownloadString means the fetch failed; any
								// reply other than the three known keywords is shown as
								// about_error2.
								if (str == null) {
									Functions.MsgBox(R.string.about_error1, R.string.about_msgtitle1, AboutActivity.this);
								}
								else if (str.equals("uptodate")) {
									Functions.MsgBox(R.string.about_msg1, R.string.about_msgtitle1, AboutActivity.this);
								}
								else if (str.equals("majorupdateavailable")) {
									Functions.MsgBox(R.string.about_msg2, R.string.about_msgtitle1, AboutActivity.this);
								}
								else if (str.equals("updateavailable")) {
									// Only "updateavailable" asks first; the delegate runs only if
									// the user confirms, and it hands the package link to
									// ACTION_VIEW.
									Functions.confirmationPrompt(R.string.about_msg3, R.string.about_msgtitle1, AboutActivity.this, new simpleDelegate() {
										public void call() {
											AboutActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appserver.example/downloads/x10androidapp.apk")));
										}
									});
								}
								else
									Functions.MsgBox(R.string.about_error2, R.string.about_msgtitle1, AboutActivity.this);
							}
						});
					}
				}).start();
			}
		});
		
		((Button)this.findViewById(R.id.qrcodebutton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh dialog and ImageView are built on every click.
				Dialog dlg = new Dialog(AboutActivity.this);
				ImageView img = new ImageView(AboutActivity.this);
				img.setImageResource(R.drawable.qrcode);
				dlg.setContentView(img);
				dlg.setTitle(R.string.about_msgtitle2);
				dlg.show();
			}
		});
	}
	
}
