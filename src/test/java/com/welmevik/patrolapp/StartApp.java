/*
 * Runs the app once by hand. It copies schedule.txt, checkins.txt and shift_end.txt from the
 * folder in the sdcard system property (the current folder if unset) into emulated storage,
 * launches the activity and its service against a local PatrolServer, and prints the page URL,
 * notifications, last dialog, recorded check-ins and whether checkins.txt remains. It also holds
 * startService and awaitDialogThreads, which PatrolAppTest shares.
 */
package com.welmevik.patrolapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import patrol.PatrolServer;

/**
 * The start (README): the host's part only. Run with
 * mvn -q test -Dtest=StartApp -Dsdcard=folder
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Creates the service that the launched activity asked for and waits for its first doWork. */
	static ServiceController<MyService> startService(Activity launched,
			String server) throws Exception {
		// Storage is marked mounted before the service exists, so its first doWork can read and
		// write the files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Takes the intent queued by the activity's startService call, so the service receives the
		// same intent the activity sent.
		ServiceController<MyService> controller = Robolectric.buildService(
				MyService.class, shadowOf(launched).getNextStartedService())
				.create();
		// The config must be set before startCommand, because the timer runs the first doWork at
		// once and needs the server URL.
		controller.get().setConfig(new JSONObject().put("Server", server));
		controller.startCommand(0, 1);
		// Polls every 10 ms, up to 500 times (about 5 seconds). It returns even if the result is
		// still null and leaves the check to the caller.
		for (int i = 0; i < 500 && controller.get().getLatestResult() == null; i++) {
			Thread.sleep(10);
		}
		return controller;
	}

	/** Waits for the threads of MyService.showNotification, which show the dialogs. */
	static void awaitDialogThreads() throws InterruptedException {
		// A thread matches only if its class is declared inside MyService. Each match is joined
		// for at most 5 seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == MyService.class) {
				thread.join(5000);
			}
		}
	}

	@Test
	public void start() throws Exception {
		File sdcard = Environment.getExternalStorageDirectory();
		for (String name : new String[] { "schedule.txt", "checkins.txt",
				"shift_end.txt" }) {
			File from = new File(System.getProperty("sdcard", "."), name);
			// A missing file is skipped, so storage keeps whatever it already holds under that
			// name.
			if (from.exists()) {
				Files.copy(from.toPath(), new File(sdcard, name).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
		PatrolServer server = new PatrolServer();
		Activity activity = Robolectric.buildActivity(nfcafrica.class).setup()
				.get();
		ServiceController<MyService> service = startService(activity,
				server.getUrl());
		awaitDialogThreads();
		System.out.println("Page: " + shadowOf(
				(WebView) activity.findViewById(100)).getLastLoadedUrl());
		for (Notification n : shadowOf((NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			System.out.println("Notification: "
					+ n.extras.getString(Notification.EXTRA_TITLE) + " | "
					+ n.extras.getString(Notification.EXTRA_TEXT) + " | "
					+ shadowOf(n.contentIntent).getSavedIntent().getExtras());
		}
		// The getter gives null when no dialog was shown during the run.
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			System.out.println("Dialog: " + shadowOf(
					ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		System.out.println("Check-ins recorded: " + server.getCheckins());
		System.out.println("checkins.txt still there: "
				+ new File(sdcard, "checkins.txt").exists());
		// The service is destroyed before the server stops, so its timer is cancelled first.
		service.destroy();
		server.stop();
	}
}
