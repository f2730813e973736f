/*
 * Stand-in for the background-service Cordova plug-in's base class, which no
 * registry serves: a Service whose java.util.Timer runs doWork at once and then
 * every minute. getConfig and setConfig are called by the plug-in's web page in
 * the real plug-in; here the start and the tests call them.
 */
package com.red_folder.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public abstract class BackgroundService extends Service {

	private Timer timer;
	private volatile JSONObject latestResult;

	protected abstract JSONObject doWork();

	protected abstract JSONObject getConfig();

	protected abstract void setConfig(JSONObject config);

	protected abstract JSONObject initialiseLatestResult();

	protected abstract void onTimerEnabled();

	protected abstract void onTimerDisabled();

	public JSONObject getLatestResult() {
		return latestResult;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		latestResult = initialiseLatestResult();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (timer == null) {
			timer = new Timer(getClass().getSimpleName(), true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					latestResult = doWork();
				}
			}, 0, 60 * 1000);
			onTimerEnabled();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			onTimerDisabled();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
