package com.torlalor.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.torlalor.brain.server.MessageRelay;
import com.torlalor.brain.server.TimeServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest
{
	// The main screen asks for the time (AlarmToDo ACTION_GET_TIME); TimeService stores the correction against
	// the time server. Another request soon after is skipped, but a change of the device clock (TimeChangedListener)
	// drops the correction and syncs again.
	@Test
	public void timeSyncStoresTheCorrectionAndAClockChangeSyncsAgain() throws Exception
	{
		System.setProperty("com.torlalor.brain.relay", MessageRelay.start());
		System.setProperty("com.torlalor.brain.timeserver", TimeServer.start());
		Context ctx = Device.freshInstall();
		SharedPreferences prefs = BrainUtils.getAppPrefs(ctx);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Device.runJobs();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Device.runJobs();
		long synced = prefs.getLong("lastTimeCorrection", 0);
		assertTrue(synced > 0);
		assertTrue(Math.abs(prefs.getLong("diffTimeCorrection", 10000)) < 2000);	// the server shares this clock

		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Device.runJobs();
		assertEquals(synced, prefs.getLong("lastTimeCorrection", 0));

		ctx.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		Device.idle();
		assertEquals(0, prefs.getLong("lastTimeCorrection", -1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Device.runJobs();
		assertTrue(prefs.getLong("lastTimeCorrection", 0) > 0);
	}
}
