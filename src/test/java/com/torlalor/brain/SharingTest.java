package com.torlalor.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.torlalor.brain.server.MessageRelay;
import com.torlalor.brain.server.TimeServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Sharing lists with a connection. This install is its own partner: the connection "Me" made by
// the handshake with itself, subscribed to its own send topic, so what is sent to it comes back through the relay
// and FCM stand-ins as the partner's messages.
@RunWith(RobolectricTestRunner.class)
public class SharingTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();
	private MainActivity main;
	private ListOfLists lists;
	private ListOfItems shopping;	// the example list
	private String sid;

	// each test starts like a new process: the lists and the outbox held in memory are read again from the (empty)
	// stored state, which Robolectric resets between tests while it keeps the app's static fields
	@Before
	public void echoConnection() throws Exception
	{
		Device.freshInstall();
		System.setProperty("com.torlalor.brain.relay", MessageRelay.start());
		System.setProperty("com.torlalor.brain.timeserver", TimeServer.start());
		MessageRelay.clear();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.runJobs();
		lists = ListOfLists.getInstance(ctx);
		shopping = lists.get(0);

		GcmRegistrationService.startNewConnection(ctx, "Me");
		Device.idle();
		sid = BrainUtils.getConnectionIds(ctx, false).get(0);
		FirebaseMessaging.getInstance().subscribeToTopic(ctx.getSharedPreferences(sid, Context.MODE_PRIVATE).getString("topicSND", ""));
		new CommandSender(ctx).sendGcmInit(sid, 0);
		exchange();
		new CommandSender(ctx).sendHello(sid);
		exchange();
		assertEquals(Arrays.asList(sid), BrainUtils.getConnectionsByState(ctx, true));
	}

	// sends what is queued, delivers it, and sends what that caused (ACKs, answers)
	private void exchange() throws Exception
	{
		Device.runJobs();
		Device.deliver(ctx);
		Device.runJobs();
	}

	private static String names(ListOfItems list, boolean done)
	{
		String s = "";
		for ( int i = 0 ; i < list.getItemCount(done) ; ++i )
			s += list.getItem(done, i).getLocation() + ";";
		return s;
	}

	// a list's row on the main screen (below the help rows)
	private View row(ListOfItems list)
	{
		main.refreshList();
		Device.idle();
		ListView lv = main.findViewById(R.id.lvMain);
		return lv.getChildAt(lv.getChildCount() - lists.size() + lists.m_vecloi.indexOf(list));
	}

	// long-presses a list's row and picks an entry of the menu that opens
	private void longPress(ListOfItems list, int entry)
	{
		row(list).performLongClick();
		Device.idle();
		pick(entry);
	}

	// picks an entry of the latest list dialog (ignoring the closed system context menu)
	private static void pick(int entry)
	{
		AlertDialog menu = null;
		for ( Dialog d : ShadowDialog.getShownDialogs() )
		{
			if ( d instanceof AlertDialog && ((AlertDialog) d).getListView() != null )
				menu = (AlertDialog) d;
		}
		menu.getListView().performItemClick(menu.getListView(), entry, entry);
		Device.idle();
	}

	private static void yes()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	// Share a list from the main screen; the partner stops sharing its copy; the owner removes a participant
	@Test
	public void shareStopSharingAndRemoveParticipant() throws Exception
	{
		longPress(shopping, 0);	// Share list
		pick(0);	// with "Me"
		yes();
		assertTrue(shopping.hasPart(sid));
		assertEquals("Me", ((TextView) row(shopping).findViewById(R.id.tvParticipants)).getText().toString());
		Device.runJobs();
		assertEquals(1, MessageRelay.pending().size());
		exchange();
		ListOfItems copy = lists.findByIdAdmin(shopping.getId(), sid);
		assertNotNull(copy);

		longPress(copy, 3);	// Stop sharing (keep a local copy)
		yes();
		assertNull(copy.getAdmin());
		exchange();
		assertFalse(shopping.hasPart(sid));

		main.acceptSharedItem(shopping.getId(), sid);	// shared again
		exchange();
		assertNotNull(lists.findByIdAdmin(shopping.getId(), sid));
		longPress(shopping, 5);	// Remove participant
		pick(0);	// "Me"
		yes();
		assertFalse(shopping.hasPart(sid));
		exchange();
		assertNull(lists.findByIdAdmin(shopping.getId(), sid));
	}

	// A shared list arrives as a new list administered by the connection, with its items, and follows the
	// owner's changes; an item checked in the received copy comes back checked in the original
	@Test
	public void receivedListFollowsTheOwnerAndReportsChecksBack() throws Exception
	{
		main.acceptSharedItem(shopping.getId(), sid);
		exchange();
		ListOfItems copy = lists.findByIdAdmin(shopping.getId(), sid);
		assertEquals(names(shopping, false), names(copy, false));
		assertEquals("Apples;Tomatoes;Soap;Bread;Cheese;Milk;", names(copy, false));

		// the owner adds an item, renames the list and deletes an item, sent as its screens send them
		CommandSender sender = new CommandSender(ctx);
		Item soap = shopping.getItem(false, 2);
		Item rolls = shopping.addItem(false, "Rolls", 1, "6", "", null);
		sender.sendAddItem(null, sid, shopping.getId(), rolls, false, true, false);
		main.renameList(shopping.getId(), null, "Weekend");
		shopping.removeItems(false, new Vector<>(Arrays.asList(soap)));
		CommObj.MultiCmd cmd = new CommObj.MultiCmd();
		sender.sendDelItem(cmd, sid, shopping.getId(), true, soap.getId(), -1, false);
		cmd.save(ctx);
		exchange();
		assertEquals("Weekend", copy.getName());
		assertEquals("Apples;Tomatoes;Rolls;Bread;Cheese;Milk;", names(copy, false));

		// checked in the copy's list screen
		Intent intent = new Intent(ctx, ListActivity.class).putExtra("id", copy.getId()).putExtra("admin", sid)
			.putExtra("name", copy.getName());
		ListActivity screen = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
		Device.idle();
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, "Apples", View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).findViewById(R.id.cbCheck).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Apples;", names(copy, true));
		exchange();
		assertEquals("Apples;", names(shopping, true));
	}

	// The ACK empties the outbox; what was sent while the relay failed is sent again
	@Test
	public void ackEmptiesTheOutboxAndFailedMessagesAreSentAgain() throws Exception
	{
		CommObj.SaveOutSMS outbox = CommObj.SaveOutSMS.getInstance(ctx);
		main.acceptSharedItem(shopping.getId(), sid);
		exchange();	// the list arrives, its ACK goes out
		assertTrue(outbox.getAckCount(sid) < outbox.getSeq(sid));
		Device.deliver(ctx);	// the ACK arrives
		assertEquals(outbox.getSeq(sid), outbox.getAckCount(sid));
		String saved = BrainUtils.getAppPrefs(ctx).getString("SaveOutSMS", "");
		assertEquals(0, JsonParser.parseString(saved).getAsJsonObject().getAsJsonObject("mapsms").size());

		MessageRelay.fail = true;
		try
		{
			main.renameList(shopping.getId(), null, "Weekend");
			exchange();
		}
		finally
		{
			MessageRelay.fail = false;
		}
		ListOfItems copy = lists.findByIdAdmin(shopping.getId(), sid);
		assertEquals("Shopping", copy.getName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));	// AlarmToDo ACTION_RESEND_<sid>
		exchange();
		assertEquals("Weekend", copy.getName());

		// a relay that answers 200 with a page that is not JSON has not sent the message either
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", e -> { e.sendResponseHeaders(200, 6); e.getResponseBody().write("<html>".getBytes()); e.close(); });
		page.start();
		System.setProperty("com.torlalor.brain.relay", "http://127.0.0.1:" + page.getAddress().getPort() + "/");
		try
		{
			main.renameList(shopping.getId(), null, "Holiday");
			exchange();
		}
		finally
		{
			System.setProperty("com.torlalor.brain.relay", MessageRelay.start());
			page.stop(0);
		}
		assertEquals("Weekend", copy.getName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		exchange();
		assertEquals("Holiday", copy.getName());
	}

	// sequenced messages are applied in their order and once: a later one waits for the one before, a repeat is dropped
	@Test
	public void messagesOutOfOrderOrTwiceAreAppliedInOrderOnce() throws Exception
	{
		main.acceptSharedItem(shopping.getId(), sid);
		exchange();
		Device.deliver(ctx);
		MessageRelay.clear();
		ListOfItems copy = lists.findByIdAdmin(shopping.getId(), sid);

		CommandSender sender = new CommandSender(ctx);
		Item rolls = shopping.addItem(false, "Rolls", 1, "6", "", null);
		sender.sendAddItem(null, sid, shopping.getId(), rolls, false, true, false);
		main.renameList(shopping.getId(), null, "Weekend");
		Device.runJobs();
		List<String[]> sent = MessageRelay.pending();
		MessageRelay.clear();
		assertEquals(2, sent.size());
		String appId = BrainUtils.getAppId(ctx);
		byte[][] containers = new byte[2][];
		for ( int i = 0 ; i < 2 ; ++i )
		{
			String m = sent.get(i)[1];
			containers[i] = Base64.decode(m.substring(m.indexOf(".SMS.") + 5), Base64.DEFAULT);
		}

		IncomingSMS.handleSegmentedSms(ctx, containers[1], sid, appId);	// the rename first
		assertEquals("Shopping", copy.getName());
		IncomingSMS.handleSegmentedSms(ctx, containers[0], sid, appId);
		assertEquals("Weekend", copy.getName());
		IncomingSMS.handleSegmentedSms(ctx, containers[0], sid, appId);	// the new item again
		assertEquals("Apples;Tomatoes;Rolls;Soap;Bread;Cheese;Milk;", names(copy, false));
	}

	// A partner's check and uncheck post a notification for a list that asks for them; dismissing it clears
	// the list's notified entries
	@Test
	public void partnersCheckAndUncheckAreNotifiedAndDismissingClearsThem() throws Exception
	{
		main.acceptSharedItem(shopping.getId(), sid);
		exchange();
		ListOfItems copy = lists.findByIdAdmin(shopping.getId(), sid);
		Intent intent = new Intent(ctx, PrefsListActivity.class).putExtra("id", shopping.getId())
			.putExtra("name", shopping.getName());
		PrefsListActivity settings = Robolectric.buildActivity(PrefsListActivity.class, intent).setup().get();
		ConnectionsTest.tap(settings, "tagPrefsListFragment", "notify");
		ConnectionsTest.tap(settings, "tagPrefsListFragment", "notify_done");
		SharedPreferences listPrefs = ctx.getSharedPreferences(shopping.getSettingsId(), Context.MODE_PRIVATE);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		Item apples = copy.getItem(false, 0);
		for ( boolean check : new boolean[] { true, false } )
		{
			// the partner checks / unchecks "Apples" in its copy, as its list screen sends it
			CommObj.MoveItems moved = new CommObj.MoveItems(copy.getId(), false, TimeService.getTime(ctx));
			moved.vmi.add(new CommObj.MoveItem(apples.getId(), apples.getOwnerId(), check));
			new CommandSender(ctx).sendMoveItems(sid, moved, false);
			exchange();
			assertEquals(1, shadowOf(nm).getAllNotifications().size());
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("Shopping", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("Apples", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			String key = check ? "notify_done_ids" : "notify_ids";
			assertEquals("0", listPrefs.getString(key, ""));

			n.deleteIntent.send();	// swiped away
			Device.idle();
			assertEquals("", listPrefs.getString(key, null));
		}
	}
}
