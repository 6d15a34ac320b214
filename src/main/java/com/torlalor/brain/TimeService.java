/*
 * Keeps a correction offset between the device clock and a network time source. requestTimeSync
 * throttles requests and enqueues a job. onHandleWork routes the ACTION_GET_TIME intent to
 * fetchNetworkTime, which stores the offset and its timestamp in the app preferences. getTime adds
 * that offset to the device clock once a correction exists.
 */
package com.torlalor.brain;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeService extends JobIntentService {

	public TimeService() {
		super();
	}

	private void handleIntent(Intent intent) {

		if (intent == null)
			return;
		String action = intent.getAction();
		if (action == null)
			return;
		if (action.equals("ACTION_GET_TIME"))
			fetchNetworkTime();
	}

	/**
	 * Before the first successful fetch this returns the plain device time.
	 */
	public static long getTime(Context context) {

		long now = System.currentTimeMillis();
		SharedPreferences prefs = BrainUtils.getAppPrefs(context);
		long lastTimeCorrection = prefs.getLong("lastTimeCorrection", 0);
		long diffTimeCorrection = prefs.getLong("diffTimeCorrection", 0);
		if (lastTimeCorrection > 0) {
			Log.d("TimeService.getTime", "now = " + now + ", diffTimeCorrection = " + diffTimeCorrection);
			now += diffTimeCorrection;
			Log.d("TimeService.getTime", "utc = " + now);
		}
		return now;
	}

	/**
	 * Skips the request when the last one was under 60 s ago or the last correction is under 8
	 * hours old. The now > checks ignore stored times that lie in the future.
	 */
	public static void requestTimeSync(Context context) {

		long now = System.currentTimeMillis();
		SharedPreferences prefs = BrainUtils.getAppPrefs(context);
		long lastGetTime = prefs.getLong("lastGetTime", 0);

		// Avoid to sync too frequently
		if (lastGetTime > 0 && now > lastGetTime) {
			if ((now - lastGetTime) < 60000) {
				Log.d("TimeService.getTime", "skipping... (1)");
				return;
			}
		}

		long lastTimeCorrection = prefs.getLong("lastTimeCorrection", 0);
		long diffTimeCorrection = prefs.getLong("diffTimeCorrection", 0);
		if (lastTimeCorrection > 0 && now > lastTimeCorrection) {
			long diff = (now - lastTimeCorrection) / 1000;
			Log.d("TimeService.getTime", "diff = " + diff);
			// Eight hours is 28,800 s, compared with diff in seconds.
			if (diff < (8 * 3600)) {
				// Last correction is less than 8 hours old
				Log.d("TimeService.getTime", "skipping... (2)");
				return;
			}
		}

		// Stored before enqueueing, so the 60 s throttle applies even when the fetch fails.
		prefs.edit()
			.putLong("lastGetTime", now)
			.apply();

		// Request a time sync
		Intent sendCommandIntent = new Intent(context, TimeService.class);
		sendCommandIntent.setAction("ACTION_GET_TIME");
		// JobIntentService requires this same job id on every enqueue for this service.
		JobIntentService.enqueueWork(context, TimeService.class, 8801, sendCommandIntent);
	}

	private void fetchNetworkTime() {

		if (!BrainUtils.isNetworkConnected(this))
			return;

		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(System.getProperty("com.torlalor.brain.timeserver", "http://time-service.example/time.php"));
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");

			long start = System.currentTimeMillis();
			urlConnection.getResponseCode();
			long end = System.currentTimeMillis();

			// Slow replies are dropped, because their transit time would skew the offset.
			if (end - start < 4000) {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				byte[] buf = new byte[1024];
				int read;
				String data = "";
				while ((read = in.read(buf)) != -1)
					data += new String(buf, 0, read);
				in.close();

				JSONObject root = new JSONObject(data);
				long utc = 0;
				try {
					// A missing or non-numeric utc leaves utc at 0, and nothing is stored.
					utc = Long.valueOf((root.optString("utc")));
				}
				catch (NumberFormatException e) {
				}
				// Weighted example: start 10,000 and end 12,000 give a reference of 11,500, so utc
				// 11,800 stores an offset of 300.
				if (utc > 0) {
					// We successfully got time, record it for later usage
					BrainUtils.recordInstallTime(this, utc);

					// Now record diff for correcting future time check
					long diffTimeCorrection = utc - ((start + 3 * end) / 4); // Weighted towards the moment the response arrived
					SharedPreferences prefs = BrainUtils.getAppPrefs(this);
					SharedPreferences.Editor edt = prefs.edit();
					edt.putLong("diffTimeCorrection", diffTimeCorrection);
					edt.putLong("lastTimeCorrection", System.currentTimeMillis());
					edt.apply();
				}
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (ProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after both success and caught exceptions.
		if (urlConnection != null)
			urlConnection.disconnect();
	}

	@Override
	protected void onHandleWork(Intent intent) {

		handleIntent(intent);
	}
}
