package com.welmevik.patrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.PowerManager;
import android.webkit.WebView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import patrol.PatrolServer;

@RunWith(RobolectricTestRunner.class)
public class PatrolAppTest {

	private PatrolServer server;
	private ServiceController<MyService> service;

	@Before
	public void startServer() throws IOException {
		server = new PatrolServer();
	}

	@After
	public void stop() {
		if (service != null) {
			service.destroy();
		}
		server.stop();
	}

	private void launch() throws Exception {
		service = StartApp.startService(Robolectric.buildActivity(
				nfcafrica.class).setup().get(), server.getUrl());
	}

	@Test
	public void launchLoadsMessagePageAndStartsService() {
		Activity activity = Robolectric.buildActivity(nfcafrica.class).setup()
				.get();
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
		assertNotNull(service.get().getLatestResult());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		service.destroy();
		service = null;
		assertFalse(lock.isHeld());
	}
}
