/*
 * Static helpers for simple dialogs, a toast and a blocking text download. Overloads that take
 * resource IDs resolve them through the Context and forward to the String-based variant, which
 * builds the dialog and shows it at once without waiting. Input and confirmation results reach the
 * caller only through the callback, later, on the UI thread. toastOnUiThread hands the toast to
 * the activity's UI thread, and DownloadString reads a URL line by line and returns null on any
 * exception.
 */
package com.belrofen.androidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public final class Functions {

	public static void InputBox(final int ID_Title, final int ID_Preset, final int inputtype, Context context,
			stringCallback xcallback) {
		// Only the preset ID is resolved here; the title ID is resolved by the next overload, so
		// both are strings before the dialog is built.
		InputBox(ID_Title, context.getString(ID_Preset), inputtype, context, xcallback);
	}

	public static void InputBox(final int ID_Title, final String Preset, final int inputtype, Context context,
			stringCallback xcallback) {
		InputBox(context.getString(ID_Title), Preset, inputtype, context, xcallback);
	}

	/**
	 * Prompts the user to input something.
	 * 
	 * @param Title
	 *            Title of this Inputbox.
	 * @param Preset
	 *            Preset of the EditText.
	 * @param inputtype
	 *            InputType of the EditText.
	 * @param context
	 *            Context of this inputbox.
	 * @param callback
	 *            Delegate that will be called on Okay.
	 */
	public static void InputBox(final String Title, final String Preset, final int inputtype, Context context,
			final stringCallback callback) {
		// The dialog is built in code rather than from a layout: an EditText and an OK button side
		// by side in a horizontal LinearLayout, each with layout weight 1.
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(Title);
		final EditText text = new EditText(context);
		text.setInputType(inputtype);
		text.setText(Preset);
		text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		Button button = new Button(context);
		button.setLayoutParams(new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.FILL_PARENT, 1));
		button.setText(R.string.okbutton);
		// Only this button reports the text; closing the dialog any other way, such as with back,
		// dismisses it without calling the callback.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The callback runs before dismiss, with the text as typed, which may be an empty
				// string.
				callback.call(text.getText().toString());
				dialog.dismiss();
			}
		});
		LinearLayout content = new LinearLayout(context);
		content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setPadding(10, 10, 10, 10);
		content.addView(text);
		content.addView(button);

		dialog.setContentView(content);
		// show returns immediately; the method does not wait for the user's input.
		dialog.show();
	}

	/**
	 * Creates an alert with an OK-button.
	 * 
	 * @param text
	 *            Text of the alert.
	 * @param context
	 *            Context of the alert.
	 */
	public static void MsgBox(String text, Context context) {
		// The title is always the app name; the three-argument String overload takes a custom
		// title instead.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(text);
		// The listener does nothing itself; an AlertDialog button closes the dialog after its
		// listener returns, so OK just dismisses it.
		alertDialog.setButton(context.getString(R.string.okbutton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		alertDialog.show();
	}

	public static void MsgBox(int ID_Text, Context context) {
		MsgBox(context.getString(ID_Text), context);
	}
	public static void MsgBox(int ID_Text, String Title, Context context) {
		MsgBox(context.getString(ID_Text), Title, context);
	}

	public static void MsgBox(int ID_Text, int ID_Title, Context context) {
		MsgBox(context.getString(ID_Text), context.getString(ID_Title), context);
	}

	/**
	 * Creates an alert with an OK-button.
	 * 
	 * @param text
	 *            Text of the alert.
	 * @param title
	 *            Title of this alert.
	 * @param context
	 *            Context of the alert.
	 */
	public static void MsgBox(String text, String title, Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(text);
		alertDialog.setButton(context.getString(R.string.okbutton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		alertDialog.show();
	}

	public static void confirmationPrompt(final int IDMessage, final int IDTitle, final Context context,
			final simpleDelegate callback) {
		confirmationPrompt(IDMessage, context.getString(IDTitle), context, callback);
	}

	public static void confirmationPrompt(final int IDMessage, final String Title, final Context context,
			final simpleDelegate callback) {
		confirmationPrompt(context.getString(IDMessage), Title, context, callback);
	}

	public static void confirmationPrompt(final String Message, final String Title, final Context context,
			final simpleDelegate callback) {
		// setCancelable(false) makes back and outside taps ignored, so the user must choose; only
		// Yes calls the callback, and No closes the dialog with no call.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(Message).setTitle(Title).setCancelable(false)
				.setPositiveButton(context.getString(R.string.yesbutton), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						callback.call();
					}
				}).setNegativeButton(context.getString(R.string.nobutton), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows a toast from any thread: it is shown by the activity's UI thread, whose Looper runs.
	 */
	public static void toastOnUiThread(final Activity activity, final String text, final int duration) {
		// runOnUiThread runs the Runnable at once when called on the UI thread and posts it
		// otherwise, so this works from any thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, duration).show();
			}
		});
	}

	public static String DownloadString(String strurl) {
		String result;
		try {
			URL url = new URL(strurl);
			URLConnection conn = url.openConnection();
			// The body is read in the platform's default charset.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			result = "";
			String line = null;
			while ((line = rd.readLine()) != null) {
				// Line breaks are dropped because readLine strips them and nothing is added back;
				// a body "a\nb" is returned as "ab".
				result = result + line;
			}
			rd.close();
			return result;
		} catch (Exception e) {
			// Any exception, from a malformed URL to a read error, yields null, which callers can
			// tell apart from "" for an empty body.
			return null;
		}
	}
}
