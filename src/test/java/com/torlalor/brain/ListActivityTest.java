package com.torlalor.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// The list screen as the user drives it: the list "Shop" opened as MainActivity.openList opens it, with Milk and
// Bread to do and Apples done (categories Dairy, Bakery and Fruit).
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest
{
	private Context ctx;
	private ListOfLists lists;
	private ListOfItems list;

	@Before
	public void setUp()
	{
		ctx = RuntimeEnvironment.getApplication();
		lists = ListOfLists.getInstance(ctx);
		list = shopList(lists);
	}

	// a user who has seen the help rows, with one list
	static ListOfItems shopList(ListOfLists lists)
	{
		BrainUtils.getAppPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("firststart01", false).putBoolean("firststart02", false)
			.putInt("help_sub_welcome", 1).putInt("help_sub_welcome2", 1).putInt("help_sub_check", 1)
			.putInt("help_sub_uncheck", 1).putInt("help_sub_press_long", 1).putInt("help_sub_color_click", 1).apply();
		// the lists are held in memory across tests; start with none
		lists.m_vecloi.clear();
		ListOfItems list = lists.createList("Shop", 0);
		list.setColumnLabels(new String[] { "", "Dairy", "Bakery", "Fruit" });
		list.addItem(false, "Milk", 0, "2", "l", null);
		list.addItem(false, "Bread", 1, null, null, null);
		list.addItem(true, "Apples", 2, "1", "kg", null);
		return list;
	}

	private ListActivity open(ListOfItems l)
	{
		Intent intent = new Intent(ctx, ListActivity.class);
		intent.putExtra("id", l.getId());
		intent.putExtra("admin", l.getAdmin());
		intent.putExtra("name", l.getName());
		ListActivity activity = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
		Device.idle();
		return activity;
	}

	// the list view of a page: 0 not done, 1 done
	private static ListView page(ListActivity activity, int page)
	{
		return ((ListActivity.SubListFragment) activity.getFragmentManager()
			.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)).listView;
	}

	// the entries the user sees on a page
	private static List<String> shown(ListActivity activity, int page)
	{
		ListView lv = page(activity, page);
		List<String> texts = new ArrayList<>();
		for ( int i = 0 ; i < lv.getChildCount() ; ++i )
			texts.add(((TextView) lv.getChildAt(i).findViewById(R.id.sub_list_what)).getText().toString());
		return texts;
	}

	private static void swipeTo(ListActivity activity, int page)
	{
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
		Device.idle();
	}

	private static void tapAction(ListActivity activity, int id)
	{
		activity.getWindow().getDecorView().findViewById(id).performClick();
		Device.idle();
	}

	private static void tapRow(ListActivity activity, int page, int position)
	{
		ListView lv = page(activity, page);
		lv.performItemClick(lv.getChildAt(position), position, 0);
		Device.idle();
	}

	// A tapped check box moves its entry to the other page once the 3 s of grace have passed
	@Test
	public void checkAndUncheckMoveEntriesBetweenThePages()
	{
		ListActivity activity = open(list);
		page(activity, 0).getChildAt(0).findViewById(R.id.cbCheck).performClick();
		Device.idle();
		assertEquals(Arrays.asList("Milk", "Bread"), shown(activity, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList("Bread"), shown(activity, 0));
		assertEquals(Arrays.asList("Milk", "Apples"), shown(activity, 1));
		assertTrue(((CheckBox) page(activity, 1).getChildAt(0).findViewById(R.id.cbCheck)).isChecked());

		swipeTo(activity, 1);
		page(activity, 1).getChildAt(1).findViewById(R.id.cbCheck).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList("Bread", "Apples"), shown(activity, 0));
		assertEquals(Arrays.asList("Milk"), shown(activity, 1));
		assertEquals("Apples", list.getItem(false, 1).getLocation());

		// with "check by tapping the row" a tap anywhere on the row checks it
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref_key_complete_row", true).apply();
		swipeTo(activity, 0);
		tapRow(activity, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList("Apples"), shown(activity, 0));
	}

	// Tapped rows are selected and deleted; select all takes the whole page (and only that page)
	@Test
	public void selectedEntriesAreDeleted()
	{
		ListActivity activity = open(list);
		shadowOf(activity).clickMenuItem(R.id.action_delete_entries);
		Device.idle();
		assertEquals(View.INVISIBLE, page(activity, 0).getChildAt(0).findViewById(R.id.cbCheck).getVisibility());
		tapRow(activity, 0, 0);
		tapAction(activity, R.id.action_delete_selected);
		assertEquals(Arrays.asList("Bread"), shown(activity, 0));

		shadowOf(activity).clickMenuItem(R.id.action_delete_entries);
		Device.idle();
		tapAction(activity, R.id.action_select_all);
		tapAction(activity, R.id.action_delete_selected);
		assertEquals(0, page(activity, 0).getCount());
		assertEquals(Arrays.asList("Apples"), shown(activity, 1));
		assertEquals(0, ListOfLists.getInstance(ctx).findByIdAdmin(list.getId(), null).getItemCount(false));
	}

	// Selected entries are copied, or moved, to the list chosen, after a confirmation
	@Test
	public void selectedEntriesAreCopiedAndMovedToAnotherList()
	{
		ListOfItems other = lists.createList("Hardware", 1);
		ListActivity activity = open(list);

		shadowOf(activity).clickMenuItem(R.id.action_copy_entries);
		Device.idle();
		tapRow(activity, 0, 0);
		tapAction(activity, R.id.action_copy_selected);
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView targets = choose.getListView();
		assertEquals("Hardware", targets.getAdapter().getItem(0).toString());
		targets.performItemClick(null, 0, 0);
		Device.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals("Milk", other.getItem(false, 0).getLocation());
		assertEquals("2", other.getItem(false, 0).getAmount());
		assertEquals(Arrays.asList("Milk", "Bread"), shown(activity, 0));

		shadowOf(activity).clickMenuItem(R.id.action_move_entries);
		Device.idle();
		tapRow(activity, 0, 1);
		tapAction(activity, R.id.action_move_selected);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Device.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals(Arrays.asList("Milk"), shown(activity, 0));
		assertEquals(2, other.getItemCount(false));
		assertEquals(1, other.getItemsByColor(1).size());
	}

	// The search text narrows both pages to the entries containing all its words; an empty one shows all
	@Test
	public void searchNarrowsTheEntriesShown()
	{
		ListActivity activity = open(list);
		MenuItem search = ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu().findItem(R.id.action_search);
		search.expandActionView();
		SearchView view = (SearchView) search.getActionView();
		view.setQuery("ea", false);
		Device.idle();
		assertEquals(Arrays.asList("Bread"), shown(activity, 0));
		assertEquals(0, page(activity, 1).getCount());
		view.setQuery("l p", false);
		Device.idle();
		assertEquals(0, page(activity, 0).getCount());
		assertEquals(Arrays.asList("Apples"), shown(activity, 1));
		view.setQuery("", false);
		Device.idle();
		assertEquals(Arrays.asList("Milk", "Bread"), shown(activity, 0));
	}

	// All done, once confirmed, moves every entry to done; "no" leaves them
	@Test
	public void allDoneMovesEveryEntryOnceConfirmed()
	{
		ListActivity activity = open(list);
		shadowOf(activity).clickMenuItem(R.id.action_all_done);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList("Milk", "Bread"), shown(activity, 0));

		shadowOf(activity).clickMenuItem(R.id.action_all_done);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, page(activity, 0).getCount());
		assertEquals(Arrays.asList("Milk", "Bread", "Apples"), shown(activity, 1));
	}

	// The entries to do are sent as text through the chooser; the done page sends nothing
	@Test
	public void sendListSharesTheEntriesToDoAsText()
	{
		ListActivity activity = open(list);
		shadowOf(activity).clickMenuItem(R.id.action_send_list);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Shop:\n\n2 l Milk\nBread\n", send.getStringExtra(Intent.EXTRA_TEXT));

		swipeTo(activity, 1);
		shadowOf(activity).clickMenuItem(R.id.action_send_list);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// On a list of 30 entries a drag on the colour bar scrolls the list and shows the category of the
	// entry under the finger; released, the label hides
	@Test
	public void colourBarScrollsTheListAndShowsTheCategory()
	{
		ListOfItems longList = lists.createList("Long", 2);
		longList.setColumnLabels(new String[] { "", "Dairy", "Bakery", "Fruit" });
		for ( int i = 0 ; i < 30 ; ++i )
			longList.addItem(false, "Entry " + (10 + i), i / 10, null, null, null);
		ListActivity activity = open(longList);
		ListView lv = page(activity, 0);
		View root = (View) lv.getParent().getParent();
		ImageView bar = root.findViewById(R.id.ivScrollBkgnd);
		TextView label = root.findViewById(R.id.tvScrollLabel);
		assertEquals(30, lv.getCount());
		assertEquals(0, lv.getFirstVisiblePosition());

		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 0.95f, 0));
		Device.idle();
		assertEquals(29, lv.getLastVisiblePosition());
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("Fruit", label.getText().toString());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 5, bar.getHeight() * 0.4f, 0));
		Device.idle();
		assertEquals("Bakery", label.getText().toString());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, bar.getHeight() * 0.4f, 0));
		assertEquals(View.INVISIBLE, label.getVisibility());
	}

	// the trial over, a long list shows 20 entries and the trial row, whose tap offers the full version; the bar is off
	@Test
	public void pastTheTrialLongListsStopAtTwentyEntries()
	{
		BrainUtils.recordInstallTime(ctx, System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
		ListOfItems longList = lists.createList("Long", 2);
		for ( int i = 0 ; i < 30 ; ++i )
			longList.addItem(false, "Entry " + (10 + i), i / 10, null, null, null);
		ListActivity activity = open(longList);
		ListView lv = page(activity, 0);
		assertEquals(21, lv.getCount());
		lv.setSelection(20);
		Device.idle();
		View last = lv.getChildAt(lv.getChildCount() - 1);
		assertEquals(ctx.getString(R.string.trial_more_entries), ((TextView) last.findViewById(R.id.tvTrialTxt)).getText().toString());
		lv.performItemClick(last, 20, 0);
		Device.idle();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());

		ImageView bar = ((View) lv.getParent().getParent()).findViewById(R.id.ivScrollBkgnd);
		long t = SystemClock.uptimeMillis();
		lv.setSelection(0);
		Device.idle();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 0.95f, 0));
		Device.idle();
		assertEquals(0, lv.getFirstVisiblePosition());
	}

	// With a sort order and a colour map of its own, a list is ordered by the sort order and each row
	// shows the colour its category is mapped to
	@Test
	public void rowsShowTheMappedColourOfTheirCategory()
	{
		int[] order = { 2, 0, 1, 11, 12, 3, 4, 5, 6, 7, 8, 9, 13 };
		int[] colours = { 3, 0xFF123456, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
		list.setSortingOrder(order);
		list.setColorMapping(colours);
		list.addItem(false, "Pears", 2, null, null, null);
		ListActivity activity = open(list);
		assertEquals(Arrays.asList("Pears", "Milk", "Bread"), shown(activity, 0));
		ListView lv = page(activity, 0);
		int[] expected = { Item.colorForIndex(1, null), Item.colorForIndex(3, null), 0xFF123456 };
		for ( int i = 0 ; i < 3 ; ++i )
		{
			ImageView colour = lv.getChildAt(i).findViewById(R.id.ivColor);
			assertEquals(new PorterDuffColorFilter(expected[i], PorterDuff.Mode.SRC_ATOP), colour.getColorFilter());
		}
	}
}
