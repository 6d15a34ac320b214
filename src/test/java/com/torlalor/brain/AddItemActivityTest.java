package com.torlalor.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

// The entry editor as the list screen opens it: the list "Shop" with Milk and Bread to do and Apples done.
// The list screen is paused while the editor is in front and gets the editor's result when it comes back.
@RunWith(RobolectricTestRunner.class)
public class AddItemActivityTest
{
	private Context ctx;
	// held so that the lists in memory stay the ones the test looks at
	private ListOfLists lists;
	private ListOfItems list;
	private ActivityController<ListActivity> screen;

	@Before
	public void setUp()
	{
		ctx = RuntimeEnvironment.getApplication();
		lists = ListOfLists.getInstance(ctx);
		list = ListActivityTest.shopList(lists);

		Intent intent = new Intent(ctx, ListActivity.class);
		intent.putExtra("id", list.getId());
		intent.putExtra("admin", list.getAdmin());
		intent.putExtra("name", list.getName());
		screen = Robolectric.buildActivity(ListActivity.class, intent).setup();
		Device.idle();
	}

	// the editor the list screen asked for, started on top of the paused list screen
	private AddItemActivity editor(ShadowActivity.IntentForResult request)
	{
		screen.pause().stop();
		AddItemActivity editor = Robolectric.buildActivity(AddItemActivity.class, request.intent).setup().get();
		Device.idle();
		return editor;
	}

	// back on the list screen with the editor's result
	private void back(ShadowActivity.IntentForResult request, AddItemActivity editor)
	{
		ShadowActivity shadow = shadowOf(editor);
		shadowOf(screen.get()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
		screen.restart().resume();
		Device.idle();
	}

	private ListView page(int page)
	{
		return ((ListActivity.SubListFragment) screen.get().getFragmentManager()
			.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)).listView;
	}

	// the rows the user sees on a page (0 to do, 1 done): text and amount
	private List<String> shown(int page)
	{
		ListView lv = page(page);
		List<String> texts = new ArrayList<>();
		for ( int i = 0 ; i < lv.getChildCount() ; ++i )
		{
			View row = lv.getChildAt(i);
			texts.add(((TextView) row.findViewById(R.id.sub_list_what)).getText() + " "
				+ ((TextView) row.findViewById(R.id.sub_list_amount)).getText());
		}
		return texts;
	}

	// Text, amount, a unit from the units popup and a category make a new entry; empty text adds nothing
	@Test
	public void newEntryWithAmountUnitAndCategory()
	{
		shadowOf(screen.get()).clickMenuItem(R.id.action_new_item);
		ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
		AddItemActivity editor = editor(request);
		assertEquals(ctx.getString(R.string.menu_new_item), ((TextView) editor.findViewById(R.id.toolbar_title)).getText());
		((EditText) editor.findViewById(R.id.editWhat)).setText("Cheese");
		((EditText) editor.findViewById(R.id.editAmount)).setText("3");

		// a touch on the unit field's arrow opens the units
		EditText unit = editor.findViewById(R.id.editUnit);
		long t = SystemClock.uptimeMillis();
		unit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, unit.getWidth() - 2, 10, 0));
		unit.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, unit.getWidth() - 2, 10, 0));
		PopupWindow units = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(units.isShowing());
		units.getContentView().findViewById(R.id.unit_pack).performClick();
		assertEquals("packs", unit.getText().toString());

		// the category button (the one of the middle row, Dairy) opens the categories; the user picks Fruit
		Button category = null;
		for ( int id : new int[] { R.id.cp_btn0, R.id.cp_btn1, R.id.cp_btn2, R.id.cp_btn3, R.id.cp_btn4, R.id.cp_btn5 } )
			if ( editor.findViewById(id).getVisibility() == View.VISIBLE )
				category = editor.findViewById(id);
		assertEquals("Dairy", category.getText().toString());
		category.performClick();
		Device.idle();
		View dialog = ((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView();
		View fruit = dialog.findViewById(R.id.cp_btn5);
		assertEquals("Fruit", ((Button) fruit).getText().toString());
		fruit.performClick();
		Device.idle();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.cp_btn5).getVisibility());

		editor.findViewById(R.id.btnAdd).performClick();
		assertEquals("", ((EditText) editor.findViewById(R.id.editWhat)).getText().toString());
		editor.findViewById(R.id.btnAdd).performClick();
		assertEquals(3, list.getItemCount(false));
		back(request, editor);
		assertEquals(Arrays.asList("Milk 2 l", "Bread ", "Cheese 3 packs"), shown(0));
		assertEquals(2, list.getItem(false, 2).getColor());
	}

	// A long-press on a row opens it in the editor; the changes are applied, and the entry is deleted
	// from the editor's menu
	@Test
	public void longPressedEntryIsEditedAndDeleted()
	{
		page(0).getChildAt(0).performLongClick();
		ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
		AddItemActivity editor = editor(request);
		assertEquals(ctx.getString(R.string.edit_item), ((TextView) editor.findViewById(R.id.toolbar_title)).getText());
		EditText what = editor.findViewById(R.id.editWhat);
		assertEquals("Milk", what.getText().toString());
		assertEquals("2", ((EditText) editor.findViewById(R.id.editAmount)).getText().toString());
		assertEquals("l", ((EditText) editor.findViewById(R.id.editUnit)).getText().toString());
		what.setText("Oat milk");
		editor.findViewById(R.id.btnAdd).performClick();
		assertTrue(editor.isFinishing());
		back(request, editor);
		assertEquals(Arrays.asList("Oat milk 2 l", "Bread "), shown(0));

		page(0).getChildAt(1).performLongClick();
		request = shadowOf(screen.get()).getNextStartedActivityForResult();
		editor = editor(request);
		shadowOf(editor).clickMenuItem(R.id.action_del_item);
		assertTrue(editor.isFinishing());
		back(request, editor);
		assertEquals(Arrays.asList("Oat milk 2 l"), shown(0));
		assertEquals(1, list.getItemCount(false));
	}

	// a done entry's editor also offers "apply and move": the entry comes back to the page to do
	@Test
	public void doneEntryAppliedAndMovedBackToDo()
	{
		((ViewPager) screen.get().findViewById(R.id.pager)).setCurrentItem(1);
		Device.idle();
		page(1).getChildAt(0).performLongClick();
		ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
		AddItemActivity editor = editor(request);
		View applyAndMove = editor.findViewById(R.id.btnApplyAndMove);
		assertEquals(View.VISIBLE, applyAndMove.getVisibility());
		((EditText) editor.findViewById(R.id.editAmount)).setText("2");
		applyAndMove.performClick();
		back(request, editor);
		assertEquals(Arrays.asList("Milk 2 l", "Bread ", "Apples 2 kg"), shown(0));
		assertEquals(0, page(1).getCount());
	}
}
