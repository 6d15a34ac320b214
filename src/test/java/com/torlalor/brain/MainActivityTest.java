package com.torlalor.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The main screen as the user drives it: the lists, the menu, the long-press menu of a list, the licence.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private Context ctx;
	private MainActivity activity;
	private ListView lv;

	@Before
	public void freshInstall() throws Exception
	{
		ctx = Device.freshInstall();
	}

	private void start()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idle();
		lv = activity.findViewById(R.id.lvMain);
	}

	// the row showing the list of this name, or null
	private View row(String name)
	{
		Device.idle();
		for ( int i = 0 ; i < lv.getChildCount() ; ++i )
		{
			TextView title = lv.getChildAt(i).findViewById(R.id.tvTitle);
			if ( title != null && name.equals(title.getText().toString()) )
				return lv.getChildAt(i);
		}
		return null;
	}

	// the dialog the app shows last (the system's context menu dialog is not one of them)
	private AlertDialog dialog()
	{
		Device.idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for ( int i = shown.size() - 1 ; i >= 0 ; --i )
			if ( shown.get(i) instanceof AlertDialog )
				return (AlertDialog) shown.get(i);
		return null;
	}

	// taps the dialog's OK button (its click reaches the listener through the main looper)
	private void ok(AlertDialog d)
	{
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	private String message(AlertDialog d)
	{
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	// long-presses the list's row and picks the choice from the dialog shown in place of the context menu
	private void longPress(String name, int choice)
	{
		assertTrue(row(name).performLongClick());
		AlertDialog menu = dialog();
		assertEquals(name, ((TextView) menu.findViewById(R.id.alertTitle)).getText().toString());
		menu.getListView().performItemClick(null, choice, choice);
		Device.idle();
	}

	private ListOfItems list(String name)
	{
		ListOfLists lists = ListOfLists.getInstance(ctx);
		for ( int i = 0 ; i < lists.size() ; ++i )
			if ( name.equals(lists.get(i).getName()) )
				return lists.get(i);
		return null;
	}

	// The example list is imported on the first start; the help rows go when their button is tapped
	@Test
	public void firstStartShowsExampleListAndHelpRowsUntilDismissed()
	{
		start();
		assertEquals(1, ListOfLists.getInstance(ctx).size());
		ListOfItems example = ListOfLists.getInstance(ctx).get(0);
		assertTrue(example.getItemCount(false) > 0);
		assertNotNull(row(example.getName()));

		String[] helps = { activity.getString(R.string.help_welcome).substring(0, 8),
			activity.getString(R.string.help_main_press_long), activity.getString(R.string.help_main_press_short) };
		for ( String help : helps )
		{
			View first = lv.getChildAt(0);
			TextView tvHelp = first.findViewById(R.id.tvHelp);
			assertNotNull(help, tvHelp);
			assertTrue(tvHelp.getText().toString(), tvHelp.getText().toString().startsWith(help));
			((View) tvHelp.getParent()).findViewById(help == helps[2] ? 1 : 0).performClick();
			Device.idle();
		}
		assertEquals(1, lv.getAdapter().getCount());
		assertNull(lv.getChildAt(0).findViewById(R.id.tvHelp));
		assertNotNull(row(example.getName()));
	}

	// A new list gets its name and colour; an empty name creates nothing
	@Test
	public void newListGetsNameAndColourAndEmptyNameCreatesNothing()
	{
		start();
		shadowOf(activity).clickMenuItem(R.id.action_new_list);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.editNewListText)).setText("Hardware");
		((Spinner) d.findViewById(R.id.spinnerNewListColor)).setSelection(3);
		ok(d);
		assertEquals(2, ListOfLists.getInstance(ctx).size());
		assertEquals(Item.sortOrderAt(3, null), list("Hardware").m_color);
		assertNotNull(row("Hardware"));

		shadowOf(activity).clickMenuItem(R.id.action_new_list);
		ok(dialog());
		assertEquals(2, ListOfLists.getInstance(ctx).size());
	}

	// Tapping a row opens the list screen for that list, with its two pages
	@Test
	public void tapOnRowOpensListWithItsTwoPages()
	{
		start();
		ListOfItems example = ListOfLists.getInstance(ctx).get(0);
		View r = row(example.getName());
		lv.performItemClick(r, lv.indexOfChild(r), 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(example.getId(), intent.getIntExtra("id", -1));
		assertNull(intent.getStringExtra("admin"));
		assertEquals(example.getName(), intent.getStringExtra("name"));

		ListActivity la = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
		Device.idle();
		assertEquals(example.getName(), ((TextView) la.findViewById(R.id.toolbar_title)).getText().toString());
		ViewPager pager = la.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(la.getString(R.string.not_done), pager.getAdapter().getPageTitle(0));
		assertEquals(la.getString(R.string.done), pager.getAdapter().getPageTitle(1));
	}

	// Long-press, change: a new name and colour
	@Test
	public void changeGivesNewNameAndColour()
	{
		start();
		String name = ListOfLists.getInstance(ctx).get(0).getName();
		longPress(name, 1);
		AlertDialog d = dialog();
		EditText edit = d.findViewById(R.id.editNewListText);
		assertEquals(name, edit.getText().toString());
		edit.setText("Weekend");
		((Spinner) d.findViewById(R.id.spinnerNewListColor)).setSelection(5);
		ok(d);
		assertNull(list(name));
		assertEquals(Item.sortOrderAt(5, null), list("Weekend").m_color);
		assertNotNull(row("Weekend"));
		assertNull(row(name));
	}

	// Long-press, copy: a copy with the same items, named in the dialog that follows
	@Test
	public void copyMakesACopyNamedInTheFollowingDialog()
	{
		start();
		ListOfItems original = ListOfLists.getInstance(ctx).get(0);
		longPress(original.getName(), 2);
		assertEquals(2, ListOfLists.getInstance(ctx).size());
		AlertDialog d = dialog();
		assertEquals(activity.getString(R.string.ctxmenu_mainlist_rename_copied),
			((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
		((EditText) d.findViewById(R.id.editNewListText)).setText("Copy");
		ok(d);
		ListOfItems copy = list("Copy");
		assertEquals(original.getItemCount(false), copy.getItemCount(false));
		assertEquals(original.getItemCount(true), copy.getItemCount(true));
		assertNotNull(row("Copy"));
		assertNotNull(row(original.getName()));
	}

	// Long-press, delete, confirmed: the list is gone
	@Test
	public void deleteConfirmedRemovesTheList()
	{
		start();
		String name = ListOfLists.getInstance(ctx).get(0).getName();
		longPress(name, 4);
		AlertDialog confirm = dialog();
		assertEquals(activity.getString(R.string.are_you_sure), message(confirm));
		ok(confirm);
		assertEquals(0, ListOfLists.getInstance(ctx).size());
		assertNull(row(name));
	}

	// Long-press, export: the full version only
	@Test
	public void exportAnswersFullVersionOnly()
	{
		start();
		longPress(ListOfLists.getInstance(ctx).get(0).getName(), 3);
		assertEquals(activity.getString(R.string.full_version_only), message(dialog()));
	}

	// Import from storage: the full version only
	@Test
	public void importAnswersFullVersionOnly()
	{
		start();
		shadowOf(activity).clickMenuItem(R.id.action_import_list);
		assertEquals(activity.getString(R.string.full_version_only), message(dialog()));
		assertEquals(1, ListOfLists.getInstance(ctx).size());
	}

	// A licence code of the wrong length is refused, and so is a well-formed one the licence server doesn't know
	@Test
	public void licenceCodesAreRefusedAndNothingIsStored()
	{
		start();
		for ( String code : new String[] { "ABC-123", "ABCD-1234" } )
		{
			shadowOf(activity).clickMenuItem(R.id.action_enter_lic_code);
			AlertDialog input = dialog();
			((EditText) input.findViewById(R.id.edit_something)).setText(code);
			ok(input);
			AlertDialog answer = dialog();
			assertTrue(answer != input);
			assertEquals(code, activity.getString(R.string.lic_code_invalid), message(answer));
			answer.dismiss();
		}
		assertFalse(BrainUtils.getAppPrefs(ctx).contains("LicUnlockCode"));
		assertFalse(BrainUtils.hasLicense(ctx));
	}

	// About shows the days left of the trial, in which a fresh install is without a licence
	@Test
	public void aboutShowsTrialDaysLeft()
	{
		start();
		assertTrue(BrainUtils.checkLicense(ctx, false));
		assertFalse(BrainUtils.checkLicense(ctx, true));
		shadowOf(activity).clickMenuItem(R.id.action_about);
		String text = message(dialog());
		assertTrue(text, text.endsWith(String.format(activity.getString(R.string.test_period), 14, 0)));
	}

	// the trial ends 14 days after the install: the trial-over message shows, and the 5th list's row opens the store
	@Test
	public void trialEndsAfterTwoWeeksAndThenTheFifthListOpensTheStore()
	{
		BrainUtils.recordInstallTime(ctx, System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000);
		assertFalse(BrainUtils.checkLicense(ctx, false));

		ListOfLists lists = ListOfLists.getInstance(ctx);
		for ( int i = 1 ; i <= 6 ; ++i )
			lists.createList("List " + i, 0);
		start();
		assertEquals(activity.getString(R.string.trial_expired_message), message(dialog()));
		assertEquals(5, lv.getAdapter().getCount());
		assertNotNull(row("List 4"));
		assertNull(row("List 5"));

		lv.performItemClick(lv.getChildAt(4), 4, 0);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + ctx.getPackageName(), store.getData().toString());
	}
}
