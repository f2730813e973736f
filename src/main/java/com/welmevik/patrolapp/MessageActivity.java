/*
 * Shows a message page in a Cordova web view, built from the "message" and "messageType" extras of
 * the intent that opened this activity. onCreate reads both extras, shows toasts and loads
 * message.html with the two values URL-encoded into its query string. onNewIntent swaps in the
 * newer intent and reads the same extras, but this override loads no page of its own.
 */
package com.welmevik.patrolapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import org.apache.cordova.DroidGap;

public class MessageActivity extends DroidGap {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String message = null;
		String messageType = null;
		// Extras can be absent when the activity is started without them; both values then stay
		// null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			message = extras.getString("message");
			messageType = extras.getString("messageType");
		}

		if (messageType != null) {
			Toast toast = Toast.makeText(getApplicationContext(), "hapa",
					Toast.LENGTH_LONG);
			toast.show();
		}

		Toast toast = Toast.makeText(getApplicationContext(), "hapa2",
				Toast.LENGTH_LONG);
		toast.show();

		// Each value is URL-encoded so commas, spaces or ampersands in the text cannot split or
		// corrupt the query string that message.html receives.
		super.loadUrl("file:///android_asset/www/message.html?messageType="
				+ Uri.encode(messageType) + "&message=" + Uri.encode(message));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed so that getIntent() on the next line returns this new intent rather
		// than the one that first created the activity.
		setIntent(intent);
		String gotMessage = null;
		String messageType = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			gotMessage = extras.getString("message");
			messageType = extras.getString("messageType");
		}
		Toast toast = Toast.makeText(getApplicationContext(), "hapa3",
				Toast.LENGTH_LONG);
		toast.show();

		if (messageType != null) {
			Toast toast2 = Toast.makeText(getApplicationContext(), "hapa",
					Toast.LENGTH_LONG);
			toast2.show();
		}

	}
}
