/*
 * Records uncaught exceptions in the default SharedPreferences under "lastexception" and offers to
 * upload them the next time Init runs. Init must run before any crash: it stores the application
 * context that uncaughtException needs, shows the report dialog if a report is stored, and
 * installs a handler that wraps whatever default handler was set. uncaughtException appends the
 * stack trace and app version to the stored text, then passes the exception on to the previous
 * handler. Both dialog buttons delete the stored report, so each report is offered once.
 */
package com.belrofen.androidapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The GlobalExceptionHandler is the instance that will finally replace the normal system exception handler. 
 * On every uncaught exception the last exception will be written down in the preferences and at the next application startup the user will be asked to send the crash report.
 *
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static Context applicationContext;
	/**
	 * lockContext is the context the dialog and its layout are created from, while the application
	 * context is kept in the static field for later crashes.
	 */
	public static void Init(Context xapplicationContext, Context lockContext)
	{
		applicationContext = xapplicationContext;
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		if (prefs.contains("lastexception"))
		{
			// Ticking the checkbox shows the mail field and hides the checkbox itself, so the
			// choice cannot be undone; unchecking has no branch.
			View dlgView = LayoutInflater.from(lockContext).inflate(R.layout.logfiledialog, null);
			final EditText txtMail = (EditText)dlgView.findViewById(R.id.txt_mail);
			((CheckBox)dlgView.findViewById(R.id.chk_mail)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
					{
						txtMail.setVisibility(View.VISIBLE);
						buttonView.setVisibility(View.GONE);
					}
				}
			});			
			
			new AlertDialog.Builder(lockContext)
			.setTitle(R.string.bugreport_title)
			.setCancelable(false)
			.setView(dlgView)
			.setNegativeButton(R.string.nobutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					prefs.edit().remove("lastexception").commit();
				}
			})
			.setPositiveButton(R.string.yesbutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					//Read bugreport
					String bugreportContent = prefs.getString("lastexception", "No exception was stored??");
					// The address is appended only if the checkbox revealed the field.
					if (txtMail.getVisibility() == View.VISIBLE)
						bugreportContent += "\r\n\r\nE-Mail: " +txtMail.getText().toString();
					//Upload to server, off the UI thread, which may not use the network
					final DefaultHttpClient httpClient = new DefaultHttpClient();
					final HttpPost httpPost = new HttpPost("http://crashreports.example/report.php");
		            List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			        nvps.add(new BasicNameValuePair("action", "exception"));
			        nvps.add(new BasicNameValuePair("exceptiondata", bugreportContent));
			        try {
			        	// The form is encoded here on the UI thread; only execute, which does
			        	// network I/O, runs on the new thread. The report is deleted right after
			        	// the thread starts, whether or not the upload later succeeds, and upload
			        	// errors are ignored.
			        	httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			        	new Thread(new Runnable() {
			        		public void run() {
			        			try {
			        				httpClient.execute(httpPost);
			        			} catch (IOException e) { }
			        			// Runs even when execute threw, so the client's connections are
			        			// released in both cases.
			        			httpClient.getConnectionManager().shutdown();
			        		}
			        	}).start();
					} catch (IOException e) { }
					//Delete bugreport
					prefs.edit().remove("lastexception").commit();
				}
			}).create().show();
		}		
		
		
		Thread.UncaughtExceptionHandler actHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof check keeps a repeated Init from wrapping the handler around itself,
		// which would store each crash twice.
		if (!(actHandler instanceof GlobalExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(actHandler));
		}
	}
	
	private Thread.UncaughtExceptionHandler prevHandler;
	/**
	 * Only Init creates instances, so prevHandler is the default handler that was installed when
	 * Init first ran.
	 */
	private GlobalExceptionHandler(Thread.UncaughtExceptionHandler xprevHandler)
	{
		prevHandler = xprevHandler;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		String stacktrace = result.toString();
		try {
			// If the package lookup fails, the trace is stored without the version line.
			PackageInfo packageinfo = applicationContext.getPackageManager().getPackageInfo("com.belrofen.androidapp", 0);
			stacktrace += "\r\nVersion: " + packageinfo.versionName + " (" + packageinfo.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) { }
		
		printWriter.close();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		// Crashes before the next Init accumulate: a later trace is appended after a blank line
		// instead of replacing the first.
		if (prefs.contains("lastexception"))
		{
			prefs.edit().putString("lastexception", prefs.getString("lastexception", "") + "\r\n\r\n" + stacktrace).commit();
		}
		else
		{
			prefs.edit().putString("lastexception", stacktrace).commit();
		}
		// The previous handler is called last, after commit, which writes synchronously, so the
		// report is on disk before that handler, typically the platform's, ends the process.
		prevHandler.uncaughtException(thread, ex);
	}
}
