package com.torlalor.brain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// A list's categories (labels, colours, sort order) and settings as the user drives them, and the saving of the lists.
@RunWith(RobolectricTestRunner.class)
public class ListSettingsTest
{
	private Context ctx;
	private ListOfLists lists;
	private ListOfItems list;

	@Before
	public void freshInstallWithAList() throws Exception
	{
		ctx = Device.freshInstall();
		lists = ListOfLists.getInstance(ctx);
		list = lists.createList("Shop", 0);
		list.setColumnLabels(new String[] { "", "Fruit", "Bakery", "Dairy" });
		list.addItem(false, "Apples", 0, null, null, null);
		list.addItem(false, "Bread", 1, null, null, null);
		list.addItem(false, "Milk", 2, null, null, null);
	}

	private Intent open(Class<?> screen)
	{
		return new Intent(ctx, screen).putExtra("id", list.getId()).putExtra("name", "Shop").putExtra("pos", 1);
	}

	// the settings row of this key, scrolled into view
	private View show(ListView rows, String key)
	{
		int i = 0;
		while ( !key.equals(((Preference) rows.getItemAtPosition(i)).getKey()) )
			++i;
		rows.setSelection(i);
		Device.idle();
		return rows.getChildAt(i - rows.getFirstVisiblePosition());
	}

	private void tap(ListView rows, String key)
	{
		View row = show(rows, key);
		int i = rows.getPositionForView(row);
		rows.performItemClick(row, i, i);
		Device.idle();
	}

	// The category editor stores labels and colours in the list, and shows them when opened again
	@Test
	public void categoryEditorStoresLabelsAndColours()
	{
		EditCategoriesActivity editor = Robolectric.buildActivity(EditCategoriesActivity.class, open(EditCategoriesActivity.class)).setup().get();
		// the first category row (colour index 11, brown): label "Veg" and the 6th colour of the spinner, red
		((EditText) editor.findViewById(R.id.editCategory1)).setText("Veg");
		((Spinner) editor.findViewById(R.id.spinnerColor1)).setSelection(5);
		shadowOf(editor).clickMenuItem(R.id.action_apply);
		assertTrue(editor.isFinishing());
		assertEquals("Veg", list.getColumnLabels()[12]);
		assertEquals(0xFFD32B2B, Item.colorForIndex(11, list.getColorMapping()));

		editor = Robolectric.buildActivity(EditCategoriesActivity.class, open(EditCategoriesActivity.class)).setup().get();
		assertEquals("Veg", ((EditText) editor.findViewById(R.id.editCategory1)).getText().toString());
		assertEquals(5, ((Spinner) editor.findViewById(R.id.spinnerColor1)).getSelectedItemPosition());
	}

	// The sort dialog from the list screen's menu opens at the middle item's category (Bread's, 1);
	// scrolled one row on and done, that category comes after the next one, and so do its items
	@Test
	public void sortDialogMovesACategory()
	{
		ListActivity screen = Robolectric.buildActivity(ListActivity.class, open(ListActivity.class)).setup().get();
		Device.idle();
		shadowOf(screen).clickMenuItem(R.id.action_sort_categories);
		Device.idle();
		Dialog dialog = ShadowDialog.getShownDialogs().get(0);	// the help shown on first use lies above it
		SortListView categories = dialog.findViewById(R.id.lv_sort);
		categories.scrollListBy(categories.getChildAt(1).getTop() - categories.getChildAt(0).getTop());
		dialog.findViewById(R.id.btn_done).performClick();
		assertArrayEquals(new int[] { 11, 0, 12, 2, 1, 3, 4, 5, 6, 7, 8, 9, 13 }, list.getSortingOrder());
		assertEquals("Milk", list.getItem(false, 1).getLocation());
		assertEquals("Bread", list.getItem(false, 2).getLocation());
	}

	// The list settings, opened from the main screen (long-press on the list's colour tile) and from the list
	// screen's menu; notify switches in the list's own preferences, sort mode, a category row opens the editor
	@Test
	public void listSettingsFromBothPlaces()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idle();
		ListView mainRows = main.findViewById(R.id.lvMain);
		for ( int i = 0 ; i < mainRows.getChildCount() ; ++i )
		{
			TextView title = mainRows.getChildAt(i).findViewById(R.id.tvTitle);
			if ( title != null && title.getText().toString().equals("Shop") )
				mainRows.getChildAt(i).findViewById(R.id.ivColor).performLongClick();
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		ListActivity screen = Robolectric.buildActivity(ListActivity.class, open(ListActivity.class)).setup().get();
		shadowOf(screen).clickMenuItem(R.id.action_list_settings);
		Intent fromList = shadowOf(screen).getNextStartedActivity();
		for ( Intent i : new Intent[] { intent, fromList } )
		{
			assertEquals(PrefsListActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(list.getId(), i.getIntExtra("id", -1));
			assertNull(i.getStringExtra("admin"));
			assertEquals("Shop", i.getStringExtra("name"));
		}

		ActivityController<PrefsListActivity> settingsScreen = Robolectric.buildActivity(PrefsListActivity.class, intent).setup();
		PrefsListActivity settings = settingsScreen.get();
		Device.idle();
		assertTrue(list.getSettingsId().matches("[0-9a-f]{8}"));
		ListView rows = settings.findViewById(android.R.id.list);
		tap(rows, "notify");
		assertTrue(ctx.getSharedPreferences(list.getSettingsId(), Context.MODE_PRIVATE).getBoolean("notify", false));
		tap(rows, "pref_key_sort_manual");
		assertEquals(1, list.getSortMode());
		assertNotNull(list.getItem(false, 0).getWeight());
		tap(rows, "pref_key_label_3");
		Intent editor = shadowOf(settings).getNextStartedActivity();
		assertEquals(EditCategoriesActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(list.getId(), editor.getIntExtra("id", -1));
		assertEquals(3, editor.getIntExtra("pos", -1));

		// the category labelled in the editor shows in its row; scrolled through, a row reused for a category
		// without a label reads "(no label)"
		EditCategoriesActivity categories = Robolectric.buildActivity(EditCategoriesActivity.class, editor).setup().get();
		((EditText) categories.findViewById(R.id.editCategory3)).setText("Kleber");
		shadowOf(categories).clickMenuItem(R.id.action_apply);
		settingsScreen.pause().resume();
		List<String> shown = new ArrayList<>();
		for ( String key : PrefsListActivity.categoryKeys )
			shown.add(((TextView) show(rows, key).findViewById(R.id.cats_tv_txt)).getText().toString());
		String none = ctx.getString(R.string.no_label);
		assertEquals(Arrays.asList(none, none, "Fruit", "Kleber", "Bakery", "Dairy", none, none, none, none, none, none, none, none, none), shown);
	}

	// A change is saved 3 s after the last change (a later one puts the save off), and after a restart
	// (nothing holds the lists any more, so their weak cache lets them go) they are loaded with it
	@Test
	public void changedListIsSavedAndThereAfterARestart()
	{
		ListOfLists.markDirty(ctx);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		list.addItem(false, "Pears", 0, "2", "kg", null);
		ListOfLists.markDirty(ctx);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("", BrainUtils.getAppPrefs(ctx).getString("LOL", ""));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		WeakReference<ListOfLists> cached = new WeakReference<>(lists);
		lists = null;
		for ( int i = 0 ; i < 20 && cached.get() != null ; ++i )
			System.gc();
		assertNull(cached.get());
		ListOfItems loaded = ListOfLists.getInstance(ctx).findByIdAdmin(list.getId(), null);
		assertEquals(4, loaded.getItemCount(false));
		assertEquals("Pears", loaded.getItem(false, 1).getLocation());
		assertEquals("kg", loaded.getItem(false, 1).getUnit());
	}

	// past the trial, sorting categories and their colours are full version only; labels still change
	@Test
	public void pastTheTrialCategoriesKeepOrderAndColours()
	{
		BrainUtils.recordInstallTime(ctx, System.currentTimeMillis() - 15 * 24 * 3600 * 1000L);
		ListActivity screen = Robolectric.buildActivity(ListActivity.class, open(ListActivity.class)).setup().get();
		shadowOf(screen).clickMenuItem(R.id.action_sort_categories);
		Device.idle();
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(ctx.getString(R.string.full_version_only), message.getText().toString());

		EditCategoriesActivity editor = Robolectric.buildActivity(EditCategoriesActivity.class, open(EditCategoriesActivity.class)).setup().get();
		((EditText) editor.findViewById(R.id.editCategory1)).setText("Veg");
		((Spinner) editor.findViewById(R.id.spinnerColor1)).setSelection(5);
		shadowOf(editor).clickMenuItem(R.id.action_apply);
		assertEquals("Veg", list.getColumnLabels()[12]);
		assertNull(list.getColorMapping());
		assertNull(list.getSortingOrder());
	}

	// "Sort by hand" numbers the items per category in their alphabetical order (past 63 items with a prefix), so a
	// dragged item keeps its new place; switched off, the numbers go and the items are alphabetical again
	@Test
	public void sortModeKeepsDraggedOrderUntilSwitchedOff()
	{
		for ( int i = 10 ; i < 80 ; ++i )
			list.addItem(false, "Item " + i, 5, null, null, null);
		list.applySortMode(1);
		for ( int i = 10 ; i < 80 ; ++i )
			assertEquals("Item " + i, list.getItem(false, i - 7).getLocation());
		list.getItem(false, 72).setWeight(Item.midSortKey("", list.getItem(false, 3).getWeight()));
		list.sortItems(false);
		assertEquals("Item 79", list.getItem(false, 3).getLocation());

		list.applySortMode(0);
		assertEquals("Item 10", list.getItem(false, 3).getLocation());
		assertNull(list.getItem(false, 3).getWeight());
	}
}
