package com.torlalor.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.torlalor.brain.server.MessageRelay;
import com.torlalor.brain.server.TimeServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The connections screen (PrefsConnsActivity) and a connection's own screen (PrefsContactActivity)
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void servers() throws Exception
	{
		Device.freshInstall();
		System.setProperty("com.torlalor.brain.relay", MessageRelay.start());
		System.setProperty("com.torlalor.brain.timeserver", TimeServer.start());
		MessageRelay.clear();
	}

	// taps the row of a preference, as the user does
	static void tap(Activity activity, String fragmentTag, String key)
	{
		PreferenceFragment f = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(fragmentTag);
		ListView lv = f.getView().findViewById(android.R.id.list);
		ListAdapter adapter = lv.getAdapter();
		for ( int i = 0 ; i < adapter.getCount() ; ++i )
		{
			if ( adapter.getItem(i) == f.findPreference(key) )
				lv.performItemClick(lv, i, adapter.getItemId(i));
		}
		Device.idle();
	}

	// types into the input dialog on top and presses OK
	static void enter(String text)
	{
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_something)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	private static String titles(Activity activity, String category)
	{
		PreferenceFragment f = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("tagPrefsConnsFragment");
		PreferenceCategory c = (PreferenceCategory) f.findPreference(category);
		String s = "";
		for ( int i = 0 ; i < c.getPreferenceCount() ; ++i )
			s += c.getPreference(i).getTitle() + ";";
		return s;
	}

	// A new connection shows its code to send and waits; accepting a code sends the GcmInit through the
	// relay, and the handshake completes both sides with one key. One install plays both: the accepting connection
	// sends to the starting one's receive topic and the other way round.
	@Test
	public void newConnectionShowsItsCodeAndAcceptingOneCompletesTheHandshake() throws Exception
	{
		PrefsConnsActivity act = Robolectric.buildActivity(PrefsConnsActivity.class).setup().get();
		tap(act, "tagPrefsConnsFragment", "pref_key_new_connection_start");
		enter("Bob");
		AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String starter = "~" + ((TextView) codeDialog.findViewById(R.id.tv_something)).getText();
		assertTrue(starter, starter.matches("~[a-z0-9]{8}"));
		SharedPreferences starterPrefs = ctx.getSharedPreferences(starter, Context.MODE_PRIVATE);
		assertEquals("Bob", starterPrefs.getString("connection_name", null));
		assertTrue(starterPrefs.getBoolean("connecting", false));
		assertTrue(starterPrefs.getString("topicRCV", "").startsWith(starter + "."));
		assertTrue(starterPrefs.getString("topicSND", "").startsWith(starter + "."));
		assertTrue(FirebaseMessaging.getInstance().getTopics().contains(starterPrefs.getString("topicRCV", "")));
		assertEquals(Arrays.asList(starter), BrainUtils.getConnectionIds(ctx, false));
		assertEquals("Bob;", titles(act, "pref_key_connections_not_confirmed"));

		codeDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Device.idle();
		Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(starter));

		tap(act, "tagPrefsConnsFragment", "pref_key_new_connection_accept");
		enter("Connect with me in Brain, code: ~k7m2x9q4");
		enter("Al");
		String acceptor = "~k7m2x9q4";
		SharedPreferences acceptorPrefs = ctx.getSharedPreferences(acceptor, Context.MODE_PRIVATE);
		assertTrue(acceptorPrefs.getBoolean("accepting", false));
		assertEquals("Bob;Al;", titles(act, "pref_key_connections_not_confirmed"));
		acceptorPrefs.edit().putString("topicSND", starterPrefs.getString("topicRCV", "")).commit();
		starterPrefs.edit().putString("topicSND", acceptorPrefs.getString("topicRCV", "")).commit();
		Device.runJobs();
		List<String[]> sent = MessageRelay.pending();
		assertEquals(1, sent.size());
		assertEquals("/topics/" + starterPrefs.getString("topicRCV", ""), sent.get(0)[0]);

		for ( int i = 0 ; i < 3 ; ++i )	// GcmInit to the starter, its answer to the acceptor, the acceptor's hello
		{
			Device.deliver(ctx);
			Device.runJobs();
		}
		assertFalse(starterPrefs.contains("connecting"));
		assertFalse(acceptorPrefs.contains("accepting"));
		assertNotNull(starterPrefs.getString("aeskey", null));
		assertEquals(starterPrefs.getString("aeskey", null), acceptorPrefs.getString("aeskey", null));
		assertEquals("Bob;Al;", titles(act, "pref_key_connections_confirmed"));
		TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Connected with Bob.", notice.getText().toString());
	}

	// a code must be 8 letters or digits (alone or after a '~' in a text) and new here; anything else is refused
	@Test
	public void acceptRefusesMalformedAndKnownCodes()
	{
		PrefsConnsActivity act = Robolectric.buildActivity(PrefsConnsActivity.class).setup().get();
		GcmRegistrationService.startNewConnection(act, "Bob");
		Device.idle();
		String known = BrainUtils.getConnectionIds(ctx, false).get(0);
		ShadowDialog.getLatestDialog().dismiss();

		tap(act, "tagPrefsConnsFragment", "pref_key_new_connection_accept");
		Dialog accept = ShadowDialog.getLatestDialog();
		for ( String code : new String[] { "k7m2x9q", "k7m2x9q!", "code ~k7m2-9q4x", known } )
		{
			ShadowToast.reset();
			enter(code);
			assertEquals(code, "Invalid input", ShadowToast.getTextOfLatestToast());
			assertTrue(accept.isShowing());
		}
		assertEquals(Arrays.asList(known), BrainUtils.getConnectionIds(ctx, false));
	}

	// Rename a connection, see its key's fingerprint, reset it
	@Test
	public void contactIsRenamedShowsItsFingerprintAndIsReset()
	{
		GcmRegistrationService.startNewConnection(ctx, "Bob");
		Device.idle();
		String sid = BrainUtils.getConnectionIds(ctx, false).get(0);
		SharedPreferences prefs = ctx.getSharedPreferences(sid, Context.MODE_PRIVATE);
		prefs.edit().remove("connecting").putString("aeskey", "AAECAwQFBgcICQoLDA0ODw==").commit();	// as the handshake leaves it
		ListOfLists lists = ListOfLists.getInstance(ctx);	// held, as the main screen holds it (the app keeps it weakly)
		ListOfItems shared = lists.createList("Shopping", 1);
		shared.addPart(sid);

		Intent intent = new Intent(ctx, PrefsContactActivity.class).putExtra("sid", sid);
		PrefsContactActivity act = Robolectric.buildActivity(PrefsContactActivity.class, intent).setup().get();
		PreferenceFragment f = (PreferenceFragment) act.getFragmentManager().findFragmentByTag("tagPrefsContactFragment");
		assertEquals("be45cb2605bf36bebde68484", f.findPreference("pref_key_fingerprint").getTitle());	// SHA-256 of the key

		tap(act, "tagPrefsContactFragment", "pref_key_change_name");
		enter("Robert");
		assertEquals("Robert", BrainUtils.getConnectionName(ctx, sid));
		assertEquals("Robert", f.findPreference("pref_key_change_name").getTitle());
		assertEquals("Connection Robert", ((TextView) act.findViewById(R.id.toolbar_title)).getText().toString());

		tap(act, "tagPrefsContactFragment", "pref_key_do_reset");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertTrue(act.isFinishing());
		Device.runJobs();	// the partner is told ("CIAO"), then the connection is purged
		assertEquals(1, MessageRelay.pending().size());
		assertTrue(prefs.getBoolean("deleted", false));
		assertNull(prefs.getString("connection_name", null));
		assertFalse(FirebaseMessaging.getInstance().getTopics().contains(prefs.getString("topicRCV", "")));
		assertTrue(BrainUtils.getConnectionsByState(ctx, true).isEmpty());
		assertEquals(0, lists.findByIdAdmin(shared.getId(), null).getPartCount());
	}
}
