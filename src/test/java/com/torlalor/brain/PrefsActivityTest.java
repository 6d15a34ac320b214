package com.torlalor.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// The settings (PrefsActivity), opened from the main screen's menu as the user does.
@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest
{
	private Context ctx;
	private ActivityController<MainActivity> main;
	private ActivityController<PrefsActivity> prefs;
	private PreferenceFragment fragment;

	@Before
	public void freshInstall() throws Exception
	{
		ctx = Device.freshInstall();
	}

	// the main screen's menu, Settings: the settings screen in front of the main screen
	private void openSettings()
	{
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Device.idle();
		shadowOf(main.get()).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
		main.pause().stop();
		prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup();
		Device.idle();
		fragment = (PreferenceFragment) prefs.get().getFragmentManager().findFragmentByTag("tagPrefsActivity");
	}

	private ListView list()
	{
		return fragment.getView().findViewById(android.R.id.list);
	}

	// taps the preference's row
	private void tap(String key)
	{
		ListView lv = list();
		for ( int i = 0 ; i < lv.getAdapter().getCount() ; ++i )
			if ( lv.getAdapter().getItem(i) == fragment.findPreference(key) )
			{
				lv.setSelection(i);
				Device.idle();
				lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, i);
				Device.idle();
				return;
			}
		throw new AssertionError(key);
	}

	private CharSequence summary(String key)
	{
		return fragment.findPreference(key).getSummary();
	}

	// the dark theme: back on the main screen, it restarts in the dark theme
	@Test
	public void darkThemeRestartsTheMainScreenInIt()
	{
		openSettings();
		assertEquals(0xFF1565A0, main.get().getWindow().getStatusBarColor());
		tap("pref_key_dark_theme");
		assertTrue(BrainUtils.isDarkTheme(ctx));

		prefs.pause().stop().destroy();
		main.restart().resume();
		Device.idle();
		assertTrue(main.get().isFinishing());
		Intent again = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		MainActivity dark = Robolectric.buildActivity(MainActivity.class, again).setup().get();
		assertEquals(0xFF000000, dark.getWindow().getStatusBarColor());
	}

	// tone and light show in their summaries; vibrate, tone and light reach the notification channel once the
	// settings are left
	@Test
	public void notificationSettingsShowAndReachTheChannel()
	{
		openSettings();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(ctx.getString(R.string.sound_standard), summary("pref_key_notify_tone"));

		tap("pref_key_notify_vibrate");
		prefs.pause();
		NotificationChannel channel = nm.getNotificationChannel("brain_notify_2");
		assertFalse(channel.shouldVibrate());
		prefs.resume();

		tap("pref_key_notify_tone");
		Intent picker = shadowOf(prefs.get()).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		prefs.pause();
		shadowOf(prefs.get()).receiveResult(picker, Activity.RESULT_OK,
			new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (android.net.Uri) null));
		prefs.resume();
		assertEquals(ctx.getString(R.string.sound_none), summary("pref_key_notify_tone"));

		tap("pref_key_notify_light");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Device.idle();
		assertEquals("Red", summary("pref_key_notify_light"));

		prefs.pause();
		channel = nm.getNotificationChannel("brain_notify_3");
		assertNull(channel.getSound());
		assertEquals(Color.RED, channel.getLightColor());
	}

	// during the trial fast scrolling is offered; ticking with the complete row greys out the half-row option
	// until it is chosen
	@Test
	public void fastScrollAndRowOptionsDuringTheTrial()
	{
		openSettings();
		assertTrue(fragment.findPreference("pref_key_fastscroll").isEnabled());
		Preference halfRow = fragment.findPreference("pref_key_half_row");
		ListView lv = list();
		int pos = 0;
		while ( lv.getAdapter().getItem(pos) != halfRow )
			++pos;
		lv.setSelection(pos);
		Device.idle();
		TextView title = lv.getChildAt(pos - lv.getFirstVisiblePosition()).findViewById(android.R.id.title);
		assertEquals(0.33f, title.getAlpha(), 0.001f);

		tap("pref_key_complete_row");
		assertEquals(1f, title.getAlpha(), 0.001f);
	}

	// past the trial fast scrolling is not offered
	@Test
	public void fastScrollIsNotOfferedPastTheTrial()
	{
		BrainUtils.recordInstallTime(ctx, System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000);
		openSettings();
		assertFalse(fragment.findPreference("pref_key_fastscroll").isEnabled());
	}
}
