/*
 * Runs as a periodic background service that reads three comma-separated files from external
 * storage on every doWork pass and talks to a patrol server. schedule.txt raises a "Go to"
 * reminder when a row's date and time match the current minute. checkins.txt rows are posted to
 * the server, and the file is deleted only if every row gets a result back. shift_end.txt triggers
 * a performance request whose reply is shown as a notification. The server base URL and a greeting
 * are the only configurable state, read and written through getConfig and setConfig. A partial
 * wake lock is held between timer enable and disable.
 */
package com.welmevik.patrolapp;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.red_folder.phonegap.plugin.backgroundservice.BackgroundService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends BackgroundService {

	private static final String TAG = MyService.class.getSimpleName();
	/**
	 * Stays null until onTimerEnabled runs, which is why onTimerDisabled checks for null.
	 */
	PowerManager.WakeLock wakeLock;
	/**
	 * Incremented before every use, so the first notification gets 5 and the second 6. It serves
	 * as both the PendingIntent request code and the notification id, so each call creates a
	 * separate notification instead of replacing the previous one.
	 */
	private int nId = 4;
	/**
	 * Holds the most recently shown dialog. Each new dialog thread dismisses it first if it is
	 * still showing.
	 */
	private AlertDialog alertDialog = null;

	private String mHelloTo = "Acme Guard";
	/**
	 * Endpoint file names are appended directly to this value, so it must end with a slash.
	 */
	private String mServer = "https://203.0.113.10/~patrol/app/";

	/**
	 * Posts one stored check-in and returns the raw response body. An exception from Execute is
	 * only printed, so the response is still read and returned afterwards; get_checkins decides
	 * success by parsing it.
	 */
	public String send_checkin(String serial, String badge, String deviceDate,
			String deviceTime) {
		RestClient client = new RestClient(
				mServer + "scan_offline_tag.php");
		client.AddParam("serial", serial);
		client.AddParam("badge", badge);
		client.AddParam("deviceDate", deviceDate);
		client.AddParam("deviceTime", deviceTime);

		try {
			client.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response = client.getResponse();
		Log.v(this.toString(), "Response = " + response);
		return response;
	}

	/**
	 * Posts site and badge, then reads the "message" field from the JSON reply. It shows that text
	 * as an "End of Shift" notification carrying messageType "shift_end". If the reply is not JSON
	 * or has no "message", no notification appears, but the raw response is still returned.
	 */
	public String get_performance(String site, String badge) {
		RestClient client = new RestClient(
				mServer + "get_performance.php");
		client.AddParam("site", site);
		client.AddParam("badge", badge);

		try {
			client.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response = client.getResponse();
		Log.v(this.toString(), "Response = " + response);

		JSONObject responseObject;
		try {
			responseObject = new JSONObject(response);
			String message = responseObject.getString("message");
			showNotification("End of Shift", message, "shift_end", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;

	}

	/**
	 * Uses the same path that get_checkins reads from. The boolean returned by delete is ignored.
	 */
	public void delete_checkin_file() {
		File sdcard = Environment.getExternalStorageDirectory();
		String file_to_read_from = "checkins.txt";
		String fileName = sdcard + "/" + file_to_read_from;
		File file = new File(fileName);
		file.delete();
	}

	/**
	 * Each line must hold at least four comma-separated fields, serial, badge, date and time,
	 * because they are passed to send_checkin by index.
	 */
	public void get_checkins() {
		String state = Environment.getExternalStorageState();
		Log.v(this.toString(), "State of media = " + state);

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			Log.v(this.toString(), "Checkins File Media is mounted.");
			File sdcard = Environment.getExternalStorageDirectory();
			String file_to_read_from = "checkins.txt";
			String fileName = sdcard + "/" + file_to_read_from;
			Log.v(this.toString(), "Reading from checkins file = " + fileName);

			File f = new File(sdcard, file_to_read_from);
			FileReader fis;
			// Starts true and flips to false for any row that lacks a "result". The whole file is
			// then kept, so rows that did succeed are sent again on the next pass. An empty file
			// counts as fully sent and is deleted.
			Boolean delete_file = true;
			try {
				fis = new FileReader(f);
				Log.v(this.toString(),
						"Wrapping a buffered reader around file reader.");
				BufferedReader bufRead = new BufferedReader(fis, 100);
				String line = null;
				String result = null;
				try {
					line = bufRead.readLine();
					Log.v(this.toString(), "Checkin Line Read = " + line);
					String[] split_line;

					while (line != null) {
						// Reset for every row so that a result from an earlier row cannot mask a
						// failure on this one.
						result = null;
						split_line = line.split(",");
						String resp = send_checkin(split_line[0],
								split_line[1], split_line[2], split_line[3]);
						Log.v(this.toString(), "Checkin Line in Loop Read = "
								+ line);
						JSONObject responseObject;
						try {
							responseObject = new JSONObject(resp);
							result = responseObject.getString("result");
							Log.v(this.toString(), "Result found is = "
									+ result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Don't delete the file including the checkin
						if (result == null) {
							delete_file = false;
							Log.v(this.toString(), "Result has a problem ");
							Log.v(this.toString(), "Do not delete file");
						}

						line = bufRead.readLine();
					}
					bufRead.close();
					// The reader is closed before the delete, so the file is no longer open when
					// it is removed.
					if (delete_file) {
						delete_checkin_file();
					}

				} catch (IOException e) {
					e.printStackTrace();
					Log.v(this.toString(),
							"IOException found in reading line from file.");
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.v(this.toString(), "File not found for reading.");
			}
		}

	}

	/**
	 * Looks for a row whose date (field 0) and HH:mm time (field 1) match the current minute. For
	 * example, at 17:30 now is "17:30:00", and a row time of "17:30" becomes "17:30:00" and
	 * matches. Fields 3 and 2 are passed to get_performance as site and badge. Only the first
	 * match is acted on, and only by a pass that runs during that minute.
	 */
	public void get_checkout() {
		String state = Environment.getExternalStorageState();

		Log.v(this.toString(), "State of media = " + state);

		// Both formats use the device's default time zone, so file dates and times must be written
		// in local time.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		SimpleDateFormat date_df = new SimpleDateFormat("yyyy-MM-dd");

		String now = df.format(new Date(System.currentTimeMillis())) + ":00";
		String today = date_df.format(new Date());

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			Log.v(this.toString(), "Media is mounted.");
			File sdcard = Environment.getExternalStorageDirectory();
			String file_to_read_from = "shift_end.txt";
			String fileName = sdcard + "/" + file_to_read_from;
			Log.v(this.toString(), "Reading from file = " + fileName);

			File f = new File(sdcard, file_to_read_from);
			FileReader fis;
			try {
				fis = new FileReader(f);
				Log.v(this.toString(),
						"Wrapping a buffered reader around file reader.");
				BufferedReader bufRead = new BufferedReader(fis, 100);
				String line = null;
				try {
					line = bufRead.readLine();
					Log.v(this.toString(), "Line read = " + line);
					String[] split_line;

					while (line != null) {

						split_line = line.split(",");

						Log.v(this.toString(), "Today = " + today);
						Log.v(this.toString(), "Line Date = " + split_line[0]);
						Log.v(this.toString(), "Line Time = " + split_line[1]);
						Log.v(this.toString(), "Staff Serial = "
								+ split_line[2]);
						Log.v(this.toString(), "Site iiD = " + split_line[3]);
						Log.v(this.toString(), "Now Time = " + now);

						if (today.equals(split_line[0].trim())
								&& (split_line[1].trim() + ":00")
										.equals(now.trim())) {
							get_performance(split_line[3], split_line[2]);
							break;
						}

						Log.v(this.toString(), "Line in Loop Read = " + line);
						line = bufRead.readLine();
					}
					bufRead.close();

				} catch (IOException e) {
					e.printStackTrace();
					Log.v(this.toString(),
							"IOException found in reading line from file.");
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.v(this.toString(), "File not found for reading.");
			}
		}
		// end of check out
	}

	/**
	 * Matches date (field 3) and time (field 4) against the current minute. Because now always
	 * ends in ":00" and the time field is not padded, schedule times must be written as HH:mm:00,
	 * for example "08:15:00". Field 1 is the place named in the reminder. The empty messageType
	 * and message mean the notification intent carries no extras.
	 */
	public void get_schedule() {
		String state = Environment.getExternalStorageState();

		Log.v(this.toString(), "State of media = " + state);

		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		SimpleDateFormat date_df = new SimpleDateFormat("yyyy-MM-dd");

		String now = df.format(new Date(System.currentTimeMillis())) + ":00";
		String today = date_df.format(new Date());

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			Log.v(this.toString(), "Media is mounted.");
			File sdcard = Environment.getExternalStorageDirectory();
			String file_to_read_from = "schedule.txt";
			String fileName = sdcard + "/" + file_to_read_from;
			Log.v(this.toString(), "Reading from file = " + fileName);

			File f = new File(sdcard, file_to_read_from);
			FileReader fis;
			try {
				fis = new FileReader(f);
				Log.v(this.toString(),
						"Wrapping a buffered reader around file reader.");
				BufferedReader bufRead = new BufferedReader(fis, 100);
				String line = null;
				try {
					line = bufRead.readLine();
					Log.v(this.toString(), "Line read = " + line);
					String[] split_line;

					while (line != null) {

						split_line = line.split(",");

						Log.v(this.toString(), "Today = " + today);
						Log.v(this.toString(), "Line Time = " + split_line[4]);
						Log.v(this.toString(), "Now Time = " + now);

						if (today.equals(split_line[3].trim())
								&& split_line[4].trim().equals(now.trim())) {
							showNotification("Acme Guard Patrol", "Go to "
									+ split_line[1] + " at " + split_line[4],
									"", "");
							break;
						}

						Log.v(this.toString(), "Line in Loop Read = " + line);
						line = bufRead.readLine();
					}
					bufRead.close();

				} catch (IOException e) {
					e.printStackTrace();
					Log.v(this.toString(),
							"IOException found in reading line from file.");
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.v(this.toString(), "File not found for reading.");
			}

		} // end of checking
	}

	/**
	 * Runs the schedule, check-in and checkout steps in that order. A missing file or a read error
	 * in one step is only logged, so the later steps still run. The returned object is always
	 * empty.
	 */
	@Override
	protected JSONObject doWork() {
		JSONObject result = new JSONObject();

		get_schedule();
		get_checkins();
		get_checkout();

		return result;
	}

	@Override
	protected JSONObject getConfig() {
		JSONObject result = new JSONObject();

		// A JSONException here is swallowed, so callers may receive an object without some keys.
		try {
			result.put("HelloTo", mHelloTo);
			result.put("Server", mServer);
		} catch (JSONException e) {
		}

		return result;
	}

	@Override
	protected void setConfig(JSONObject config) {
		try {
			if (config.has("HelloTo"))
				mHelloTo = config.getString("HelloTo");
			if (config.has("Server"))
				mServer = config.getString("Server");
		} catch (JSONException e) {
		}
	}

	@Override
	protected JSONObject initialiseLatestResult() {
		return null;
	}

	/**
	 * A new lock is created on every call, so isHeld is false and it is always acquired. The field
	 * then points at this newest lock, which is the one onTimerDisabled releases.
	 */
	@Override
	protected void onTimerEnabled() {
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"MyWakelockTag");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

	}

	@Override
	protected void onTimerDisabled() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

	}

	/**
	 * messageType and message must not be null because equals is called on them; an empty string
	 * just leaves that extra off the intent. The alert dialog runs on its own thread while the
	 * status-bar notification is posted from the calling thread.
	 */
	public void showNotification(String contentTitle, String contentText,
			String messageType, String message) {
		Log.v(this.toString(), "Showing notification: " + contentText);
		Intent notificationIntent = new Intent(this, nfcafrica.class);

		nId++;
		if (!messageType.equals("")) {
			notificationIntent.putExtra("messageType", messageType);
		}

		if (!message.equals("")) {
			notificationIntent.putExtra("message", message);
		}

		new Thread() {
			@Override
			public void run() {
				// AlertDialog needs a Looper on the thread that builds it, and a fresh Thread has
				// none until prepare is called.
				Looper.prepare();
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						MyService.this);
				alertDialog = alertDialogBuilder
						.setTitle("SafeGuard Notification")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Quitting the looper ends Looper.loop() below, which lets this
								// thread finish once the dialog is gone.
								Looper.myLooper().quit();
							}
						}).setMessage(contentText).create();

				// A system-alert window type lets a dialog created from a service context appear
				// without an activity. Showing it requires the overlay permission.
				alertDialog.getWindow().setType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				if (alertDialog.isShowing()) {
					alertDialog.cancel();
				}
				alertDialog.show();

				// Ring tone
				Uri notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(
						getApplicationContext(), notification);
				r.play();

				// Blocks this thread, handling dialog events until onDismiss quits the looper.
				Looper.loop();
			}

		}.start();

		// Using nId as the request code keeps each pending intent distinct. FLAG_UPDATE_CURRENT
		// replaces the extras only if a request code is ever reused.
		PendingIntent contentIntent = PendingIntent.getActivity(this, nId,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// With auto-cancel off, tapping the notification opens nfcafrica but leaves the
		// notification in place.
		builder.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis()).setSound(soundUri)
				.setAutoCancel(false).setContentTitle(contentTitle)
				.setContentText(contentText);

		Notification n = builder.build();
		nm.notify(nId, n);
	}
}
