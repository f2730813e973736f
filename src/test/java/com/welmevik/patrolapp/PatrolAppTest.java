/*
 * Robolectric tests of the patrol app against a local PatrolServer. Each test writes input files
 * to the emulated external storage, launches the nfcafrica activity and uses StartApp to create
 * the MyService that the activity asked for. The assertions then inspect the recorded check-ins,
 * whether checkins.txt is still there, and the shadowed notifications, dialogs and WebView URLs. A
 * new server is made before every test, and the teardown destroys the service, joins the dialog
 * threads and then stops the server.
 */
package com.welmevik.patrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import patrol.PatrolServer;

@RunWith(RobolectricTestRunner.class)
public class PatrolAppTest {

	/**
	 * The pattern matches the "date,time" prefix of the shift_end.txt and schedule.txt lines these
	 * tests write, for example "2026-12-12,22:31".
	 */
	private static final SimpleDateFormat MINUTE = new SimpleDateFormat(
			"yyyy-MM-dd,HH:mm");
	private final File checkins = new File(
			Environment.getExternalStorageDirectory(), "checkins.txt");
	private PatrolServer server;
	private ServiceController<MyService> service;

	@Before
	public void startServer() throws IOException {
		server = new PatrolServer();
	}

	@After
	public void stop() throws InterruptedException {
		if (service != null) {
			service.destroy();
		}
		StartApp.awaitDialogThreads();
		server.stop();
	}

	/**
	 * Any earlier service is destroyed first, so only one timer runs. Each call builds a new
	 * activity, and with it a new start intent.
	 */
	private void launch() throws Exception {
		if (service != null) {
			service.destroy();
		}
		service = StartApp.startService(Robolectric.buildActivity(
				nfcafrica.class).setup().get(), server.getUrl());
	}

	/**
	 * Writes into the shadowed external storage directory and replaces any earlier contents of the
	 * file.
	 */
	private void write(String name, String text) throws IOException {
		Files.writeString(new File(Environment.getExternalStorageDirectory(),
				name).toPath(), text);
	}

	/** Launches with a line for the current minute; again if the minute turned. */
	private String launchThisMinute(String name, String line) throws Exception {
		String minute;
		do {
			minute = MINUTE.format(new Date());
			write(name, String.format(line, minute));
			launch();
		} while (!minute.equals(MINUTE.format(new Date())));
		return minute;
	}

	/**
	 * Returns every notification posted to the shadow NotificationManager during the current test.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment
				.getApplication().getSystemService(
						Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void launchLoadsMessagePageAndStartsService() {
		Activity activity = Robolectric.buildActivity(nfcafrica.class).setup()
				.get();
		// With no extras in the launch intent, both query values appear as the text "null".
		assertEquals("file:///android_asset/www/message.html"
				+ "?messageType=null&message=null",
				shadowOf((WebView) activity.findViewById(100))
						.getLastLoadedUrl());
		assertEquals(MyService.class.getName(), shadowOf(activity)
				.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void serviceRunsDoWorkOnItsTimerUnderAWakeLock() throws Exception {
		launch();
		// startService has already polled until this result was non-null.
		assertNotNull(service.get().getLatestResult());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		service.destroy();
		// Cleared so that the teardown does not destroy the same service a second time.
		service = null;
		assertFalse(lock.isHeld());
	}

	@Test
	public void checkinsFileIsDeletedOnlyWhenEveryLineIsAccepted()
			throws Exception {
		// Both lines are complete, so the server records both and the file must be gone.
		write("checkins.txt", "T1,S9,2026-12-12,22:31:05\n"
				+ "T2,S9,2026-12-12,22:40:00\n");
		launch();
		assertEquals(2, server.getCheckins().size());
		assertFalse(checkins.exists());

		// The middle line's first field is empty, so the count rises only from 2 to 4. With one
		// line not accepted, the file must remain.
		write("checkins.txt", "T3,S9,2026-12-12,22:41:00\n"
				+ ",S9,2026-12-12,22:45:00\n" + "T4,S9,2026-12-12,22:50:00\n");
		launch();
		assertEquals(4, server.getCheckins().size());
		assertTrue(checkins.exists());
	}

	@Test
	public void unreachableServerKeepsCheckinsAndDoWorkReturns()
			throws Exception {
		write("checkins.txt", "T1,S9,2026-12-12,22:31:05\n");
		// With the server stopped, the post cannot connect, yet a result must still appear and the
		// file must be kept.
		server.stop();
		launch();
		assertNotNull(service.get().getLatestResult());
		assertTrue(checkins.exists());
	}

	@Test
	public void endOfShiftShowsThePerformanceFromTheServer() throws Exception {
		write("checkins.txt", "T1,S9,2026-12-12,22:31:05\n");
		// Writes a line such as "2026-12-12,22:31,S9,3", which names badge S9 at site 3 for the
		// current minute.
		launchThisMinute("shift_end.txt", "%s,S9,3");
		// This is the text getPerformance builds from the single S9 check-in written above: one
		// scan plus its date and time.
		String message = "Badge S9 at site 3: 1 tags scanned, "
				+ "last at 2026-12-12 22:31:05";
		Notification notification = notifications().get(0);
		assertEquals("End of Shift",
				notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(message,
				notification.extras.getString(Notification.EXTRA_TEXT));
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("shift_end", intent.getStringExtra("messageType"));
		assertEquals(message, intent.getStringExtra("message"));
	}

	@Test
	public void linesForAnotherMinuteGiveNothing() throws Exception {
		// A minute that has already passed, so no line in either file matches the current minute.
		String minuteBefore = MINUTE.format(new Date(
				System.currentTimeMillis() - 60 * 1000));
		write("shift_end.txt", minuteBefore + ",S9,3");
		write("schedule.txt", "1,Gate 3,night," + minuteBefore + ":00");
		launch();
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void scheduleLineForThisMinuteRemindsTheGuard() throws Exception {
		String text = "Go to Gate 3 at " + launchThisMinute("schedule.txt",
				"1,Gate 3,night,%s:00").substring(11) + ":00";
		Notification notification = notifications().get(0);
		assertEquals("Acme Guard Patrol",
				notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text,
				notification.extras.getString(Notification.EXTRA_TEXT));
		// The dialog is shown from a thread of MyService, so the test waits for that thread before
		// reading the latest dialog.
		StartApp.awaitDialogThreads();
		assertEquals(text, shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.getMessage());
	}

	@Test
	public void notificationOpensTheMessagePageWithItsExtras() throws Exception {
		// The service is only created, never started, so no doWork runs and the only notification
		// is the one posted here.
		Robolectric.buildService(MyService.class).create().get()
				.showNotification("End of Shift", "S9: 2 & 1", "shift_end",
						"S9: 2 & 1");
		Intent tapped = shadowOf(notifications().get(0).contentIntent)
				.getSavedIntent();
		ActivityController<nfcafrica> screen = Robolectric.buildActivity(
				nfcafrica.class, tapped).setup();
		// The message is percent-encoded in the page query: ':' becomes %3A, a space %20 and '&'
		// %26.
		assertEquals("file:///android_asset/www/message.html"
				+ "?messageType=shift_end&message=S9%3A%202%20%26%201",
				shadowOf((WebView) screen.get().findViewById(100))
						.getLastLoadedUrl());
		Intent next = new Intent(tapped).putExtra("message", "Gate 3");
		// A new intent is delivered to the activity that is already open; the assertion shows that
		// getIntent then returns it.
		screen.newIntent(next);
		assertEquals("Gate 3", screen.get().getIntent().getStringExtra("message"));
	}

	@Test
	public void getConfigGivesBackWhatSetConfigWasGiven() throws Exception {
		MyService myService = Robolectric.buildService(MyService.class)
				.create().get();
		// Before setConfig, the default Server value is an https address. setConfig then replaces
		// it with the local http URL.
		assertTrue(myService.getConfig().getString("Server").startsWith("https://"));
		myService.setConfig(new JSONObject().put("HelloTo", "Night Guard")
				.put("Server", server.getUrl()));
		assertEquals("Night Guard", myService.getConfig().getString("HelloTo"));
		assertEquals(server.getUrl(), myService.getConfig().getString("Server"));
	}
}
