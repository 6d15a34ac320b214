package com.torlalor.brain;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.TypedValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Vector;

public class BrainUtils
{
	// two weeks test period, counted from the recorded install time
	private static final long TRIAL_MS = 14L * 24 * 60 * 60 * 1000;

	// licence state of this process
	private static int warningCount = 0;
	private static boolean warningShown = false;

	// ----- preferences and ids -----

	public static SharedPreferences getAppPrefs(Context ctx)
	{
		return ctx.getSharedPreferences("brain", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getConnectionPrefs(Context ctx, String sid)
	{
		return ctx.getSharedPreferences(sid, Context.MODE_PRIVATE);
	}

	/**
	 * All known connection ids, from the registry in the app prefs ("connections", joined by ",")
	 *
	 * @param confirmedOnly only the established connections (not deleted, connecting or accepting)
	 */
	public static Vector<String> getConnectionIds(Context ctx, boolean confirmedOnly)
	{
		if (confirmedOnly)
			return getConnectionsByState(ctx, true);

		Vector<String> ids = new Vector<>();
		String all = getAppPrefs(ctx).getString("connections", "");
		for (String id : all.split(","))
		{
			if (!id.isEmpty())
				ids.add(id);
		}
		return ids;
	}

	/**
	 * Connections that are not deleted, either established (confirmed) or still pending (connecting or accepting)
	 */
	public static Vector<String> getConnectionsByState(Context ctx, boolean confirmed)
	{
		Vector<String> ids = new Vector<>();
		for (String id : getConnectionIds(ctx, false))
		{
			SharedPreferences prefs = getConnectionPrefs(ctx, id);
			if (prefs.getBoolean("deleted", false))
				continue;
			boolean pending = prefs.getBoolean("connecting", false) || prefs.getBoolean("accepting", false);
			if (pending != confirmed)
				ids.add(id);
		}
		return ids;
	}

	public static String getConnectionName(Context ctx, String id)
	{
		if (id == null)
			return "";
		return getConnectionPrefs(ctx, id).getString("connection_name", id);
	}

	public static String findConnectionIdByAppId(Context ctx, String appId)
	{
		for (String id : getConnectionsByState(ctx, true))
		{
			if (getConnectionPrefs(ctx, id).getString("appId", "").equalsIgnoreCase(appId))
				return id;
		}
		return null;
	}

	/**
	 * The id of this install: 16 lowercase hex digits, made once
	 */
	public static synchronized String getAppId(Context ctx)
	{
		SharedPreferences prefs = getAppPrefs(ctx);
		String appId = prefs.getString("appId", null);
		if (appId == null)
		{
			byte[] bytes = new byte[8];
			new SecureRandom().nextBytes(bytes);
			appId = toHex(bytes, 8);
			prefs.edit().putString("appId", appId).apply();
		}
		return appId;
	}

	/**
	 * Own FCM token (UTF-8) as Base64, the form the partner decodes; null when there is no token yet
	 */
	public static String getFcmTokenEncoded(Context ctx)
	{
		String token = getAppPrefs(ctx).getString("fcmToken", null);
		if (token == null)
			return null;
		return Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * SHA-256 of the UTF-8 string, URL-safe Base64 without padding, so that it can be used as a Firebase key
	 */
	public static String sha256Base64(String s)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	/**
	 * Lowercase hex of the first n bytes
	 */
	public static String toHex(byte[] bytes, int n)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(String.format(Locale.US, "%02x", bytes[i] & 0xFF));
		return sb.toString();
	}

	/**
	 * One-time conversion of old contacts. This version has none to convert: true only on the very first run
	 */
	public static synchronized boolean convertContacts(Context ctx)
	{
		SharedPreferences prefs = getAppPrefs(ctx);
		if (prefs.getBoolean("contactsConverted", false))
			return false;
		prefs.edit().putBoolean("contactsConverted", true).apply();
		return true;
	}

	// statistics of a connection
	public static int getReceivedCount(String sid, Context ctx)
	{
		return getConnectionPrefs(ctx, sid).getInt("stat_received", 0);
	}

	public static int getReceivedPacketCount(String sid, Context ctx)
	{
		return getConnectionPrefs(ctx, sid).getInt("stat_received_packets", 0);
	}

	// ----- theme and toolbar -----

	public static boolean isDarkTheme(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_key_dark_theme", false);
	}

	public static int getThemeColor(Context ctx, int attr)
	{
		TypedValue tv = new TypedValue();
		ctx.getTheme().resolveAttribute(attr, tv, true);
		return tv.data;
	}

	/**
	 * Toolbar status icon: synced within the last 30 s, otherwise online or offline
	 */
	public static int getToolbarIcon(Context ctx)
	{
		long now = System.currentTimeMillis();
		if (now - CommandSender.lastSyncTime < 30000 || now - IncomingCommandHandler.lastUpdateTime < 30000)
			return R.drawable.ic_toolbar_synced;
		if (SendService.connectivityState == 0)	// 0: play services available, 1: not
			return R.drawable.ic_toolbar_online;
		return R.drawable.ic_toolbar_offline;
	}

	// ----- network and telephony -----

	public static boolean isNetworkConnected(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean hasMobileService(Context ctx)
	{
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * The caller blocks the action when this is true ("not when roaming"): it answers whether the device is roaming
	 */
	public static boolean isRoamingAllowed(Context ctx)
	{
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.isNetworkRoaming();
	}

	/**
	 * The number in E.164 form for the country of the SIM (or network, or locale); null when it isn't valid
	 */
	public static String formatPhoneNumberForSim(Context ctx, String number)
	{
		if (number == null)
			return null;
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm != null ? tm.getSimCountryIso() : null;
		if ((country == null || country.isEmpty()) && tm != null)
			country = tm.getNetworkCountryIso();
		if (country == null || country.isEmpty())
			country = Locale.getDefault().getCountry();
		return PhoneNumberUtils.formatNumberToE164(number, country.toUpperCase(Locale.US));
	}

	// ----- change notifications to the live screens (callers may run on service threads) -----

	private static void runOnMain(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void refreshActivities(Context ctx)
	{
		runOnMain(new Runnable()
		{
			@Override
			public void run()
			{
				MainActivity main = MainActivity.activeInstance;
				if (main != null)
					main.updateToolbarIcon();
				ListActivity list = ListActivity.current;
				if (list != null)
					list.updateToolbarIcon();
				AddItemActivity add = AddItemActivity.current;
				if (add != null)
					add.updateToolbarIcon();
				EditCategoriesActivity edit = EditCategoriesActivity.current;
				if (edit != null)
					edit.updateToolbarIcon();
				PrefsConnsActivity conns = PrefsConnsActivity.current;
				if (conns != null)
					conns.updateToolbarIcon();
				PrefsContactActivity contact = PrefsContactActivity.activeInstance;
				if (contact != null)
					contact.updateToolbarIcon();
				PrefsActivity prefs = PrefsActivity.instance;
				if (prefs != null)
					prefs.refreshIcon();
				PrefsListActivity listPrefs = PrefsListActivity.current;
				if (listPrefs != null)
					listPrefs.updateToolbarIcon();
			}
		});
	}

	public static void notifyConnectionsRefresh(Context ctx)
	{
		runOnMain(new Runnable()
		{
			@Override
			public void run()
			{
				PrefsConnsActivity conns = PrefsConnsActivity.current;
				if (conns != null)
					conns.refreshConnections();
			}
		});
	}

	public static void notifyConnectionChanged(Context ctx, final String returnId, final String sid)
	{
		runOnMain(new Runnable()
		{
			@Override
			public void run()
			{
				PrefsConnsActivity conns = PrefsConnsActivity.current;
				if (conns != null)
					conns.notifyConnectionNotice(returnId, sid);
			}
		});
	}

	public static void notifyContactUpdated(final String sid)
	{
		runOnMain(new Runnable()
		{
			@Override
			public void run()
			{
				PrefsContactActivity contact = PrefsContactActivity.activeInstance;
				if (contact != null)
					contact.refreshFingerprint(sid);
			}
		});
	}

	public static void notifyContactChanged(Context ctx, String sidOrTelno)
	{
		String sid = sidOrTelno;
		if (sid != null && sid.startsWith("+"))
			sid = getConnectionPrefs(ctx, sid).getString("sid", sid);
		final String id = sid;
		runOnMain(new Runnable()
		{
			@Override
			public void run()
			{
				PrefsContactActivity contact = PrefsContactActivity.activeInstance;
				if (contact != null)
					contact.refreshStatistics(id);
			}
		});
	}

	/**
	 * Connection sid is finished (reset by us or the partner, or a duplicate): purge it, then refresh the screens
	 */
	public static void notifyMainActivities(final Context ctx, final String sid)
	{
		runOnMain(new Runnable()
		{
			@Override
			public void run()
			{
				MainActivity.resetContact(sid, ctx);
				PrefsConnsActivity conns = PrefsConnsActivity.current;
				if (conns != null)
					conns.refreshConnections();
			}
		});
	}

	// ----- notifications -----

	private static Uri getToneUri(SharedPreferences prefs)
	{
		String tone = prefs.getString("pref_key_notify_tone", "default");
		if (tone.isEmpty())
			return null;
		if (tone.equals("default"))
			return Settings.System.DEFAULT_NOTIFICATION_URI;
		return Uri.parse(tone);
	}

	/**
	 * The current notification channel (made with the tone, light and vibrate settings when it doesn't exist yet)
	 */
	private static String getNotifyChannel(Context ctx)
	{
		String channelId = "brain_notify_" + getAppPrefs(ctx).getInt("notifyChannel", 1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm.getNotificationChannel(channelId) == null)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
				NotificationChannel channel = new NotificationChannel(channelId, ctx.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT);
				channel.setSound(getToneUri(prefs), new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build());
				String light = prefs.getString("pref_key_notify_light", "");
				channel.enableLights(!light.isEmpty());
				if (!light.isEmpty())
					channel.setLightColor(Color.parseColor(light));
				channel.enableVibration(prefs.getBoolean("pref_key_notify_vibrate", true));
				nm.createNotificationChannel(channel);
			}
		}
		return channelId;
	}

	/**
	 * Channel settings can't change once made: move to a new channel and delete the old one
	 */
	public static void rotateNotifyChannel(Context ctx)
	{
		SharedPreferences appPrefs = getAppPrefs(ctx);
		int old = appPrefs.getInt("notifyChannel", 1);
		appPrefs.edit().putInt("notifyChannel", old + 1).apply();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.deleteNotificationChannel("brain_notify_" + old);
		}
		getNotifyChannel(ctx);
	}

	public static void showNotification(Context ctx, int notifyId, String title, String[] lines, boolean more, long when,
		PendingIntent openIntent, boolean checked, boolean allDone)
	{
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		StringBuilder text = new StringBuilder();
		for (String line : lines)
		{
			style.addLine(line);
			if (text.length() > 0)
				text.append(", ");
			text.append(line);
		}
		if (more)
		{
			style.addLine("\u2026");
			text.append(", \u2026");
		}
		String summary = ctx.getString(checked ? R.string.done : R.string.not_done);
		if (allDone)
			summary = "\u2713 " + ctx.getString(R.string.done);
		style.setSummaryText(summary);

		// dismissing the notification clears the notified ids of the list
		Intent deleteIntent = new Intent(ctx, NotifyReceiver.class);
		deleteIntent.setAction("com.torlalor.brain.notify.delete." + notifyId);
		deleteIntent.putExtra("id", notifyId);
		PendingIntent deletePending = PendingIntent.getBroadcast(ctx, notifyId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, getNotifyChannel(ctx))
			.setSmallIcon(R.drawable.ic_notify)
			.setContentTitle(title)
			.setContentText(text)
			.setStyle(style)
			.setWhen(when)
			.setShowWhen(true)
			.setContentIntent(openIntent)
			.setDeleteIntent(deletePending)
			.setAutoCancel(true);

		// up to Android 7 the settings go with each notification
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		builder.setSound(getToneUri(prefs));
		String light = prefs.getString("pref_key_notify_light", "");
		if (!light.isEmpty())
			builder.setLights(Color.parseColor(light), 500, 2000);
		if (prefs.getBoolean("pref_key_notify_vibrate", true))
			builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notifyId, builder.build());
	}

	public static void cancelNotification(Context ctx, int id)
	{
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	// ----- licence and trial -----

	/**
	 * Keeps the first recorded install time, never overwrites it
	 */
	public static void recordInstallTime(Context ctx, long ms)
	{
		SharedPreferences prefs = getAppPrefs(ctx);
		if (!prefs.contains("installTime"))
			prefs.edit().putLong("installTime", ms).apply();
	}

	public static long getInstallTime(Context ctx)
	{
		SharedPreferences prefs = getAppPrefs(ctx);
		long inst = prefs.getLong("installTime", 0);
		if (inst == 0)
		{
			inst = System.currentTimeMillis();
			prefs.edit().putLong("installTime", inst).apply();
		}
		return inst;
	}

	/**
	 * A licence: an unlock code that the licence server confirmed (stored by MainActivity.bindLicenseApp) and still active
	 */
	public static boolean hasLicense(Context ctx)
	{
		SharedPreferences prefs = getAppPrefs(ctx);
		return prefs.getString("LicUnlockCode", null) != null && prefs.getBoolean("LicUnlockCodeActive", true);
	}

	/**
	 * @param fullOnly true: a licence only; false: a licence or the trial still running (14 days from install)
	 */
	public static boolean checkLicense(Context ctx, boolean fullOnly)
	{
		if (hasLicense(ctx))
			return true;
		if (fullOnly)
			return false;
		long delta = System.currentTimeMillis() - getInstallTime(ctx);
		return delta >= 0 && delta < TRIAL_MS;
	}

	/**
	 * Named "expired", but honoured as written: true when neither a licence nor the trial is in force.
	 * (Its callers, both unreachable in this version, read it as "SMS sync enabled".)
	 */
	public static boolean isTrialExpired(Context ctx)
	{
		return !checkLicense(ctx, false);
	}

	/**
	 * @param force look the stored code up at the licence server again (license/&lt;code&gt;/active)
	 * @return true when a code is stored but no longer active (the licence needs an update)
	 */
	public static boolean refreshLicense(Context ctx, boolean force)
	{
		final SharedPreferences prefs = getAppPrefs(ctx);
		String code = prefs.getString("LicUnlockCode", null);
		if (code == null)
			return false;
		if (force)
		{
			FirebaseDatabase.getInstance().getReference().child("license").child(code).child("active")
				.addListenerForSingleValueEvent(new ValueEventListener()
			{
				@Override
				public void onCancelled(DatabaseError databaseError) { }

				@Override
				public void onDataChange(DataSnapshot dataSnapshot)
				{
					Object active = dataSnapshot.getValue();
					if (!(active instanceof Boolean) || !(Boolean) active)
					{
						warningCount++;
						prefs.edit().putBoolean("LicUnlockCodeActive", false).apply();
					}
				}
			});
		}
		return !prefs.getBoolean("LicUnlockCodeActive", true);
	}

	public static int getWarningCount()
	{
		return warningCount;
	}

	/**
	 * True (once per run) when the licence check failed or the licence needs an update
	 */
	public static boolean checkLicenseWarning(Context ctx)
	{
		if (warningShown)
			return false;
		boolean warn = warningCount > 0 || refreshLicense(ctx, false);
		if (warn)
			warningShown = true;
		return warn;
	}

	public static void resetLicense()
	{
		warningCount = 0;
		warningShown = false;
	}

	public static void openAppStore(Context ctx)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			ctx.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}

	public static void showTrialNotice(final Context ctx)
	{
		DialogHelper.showChoice(ctx, R.string.trial_version_caption, R.string.trial_more_entries,
			R.string.ok, R.string.cancel, new DialogHelper.ConfirmAction()
		{
			@Override
			public void execute()
			{
				openAppStore(ctx);
			}
		});
	}
}
