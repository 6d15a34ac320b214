package com.torlalor.brain;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Vector;

/**
 * The activity to display list items
 */
public class ListActivity extends AppCompatActivity
{
   /**
    * Set in onResume and cleared in onPause, so it refers only to a resumed instance.
    */
   public static ListActivity current = null;
   /**
    * Settings id of the shown list while resumed, otherwise null.
    */
   public static String currentSettingsId = null;

   // saved id for the list to show
   private int listId = -1;
   // saved admin for the list to show
   private String listAdmin = "";
   // saved name for the list to show
   private String listName = "";

   // the search view
   private SearchView searchView = null;
   // true if the search view is expanded
   private boolean searchExpanded = false;

   // the pending item id after preparing add item
   private int pendingAddedId = -1;
   // the pending item id after preparing add filtered item
   private int pendingAddedIdFiltered = -1;
   // the pending top item id saved while filtering
   private int pendingScrollItemId = -1;
   // the pending top item offset saved while filtering
   private int pendingTopOffset = 0;
   // the current filter to apply to the list
   private String filterText = null;

   // ids of visible items from scroll state save and restore
   private Vector<Integer> savedVisibleIds = null;
   // top offset of scroll state save and restore
   private int savedTopOffset = 0;
   // checked flag of scroll state save and restore
   private boolean savedChecked = false;

   // last time the list has been marked as updated
   private long lastUpdateTime = 0;

   /**
    * Horizontal touch position from the adapter, as a fraction of the row width; onItemClick uses
    * it for half row checking.
    */
   private float touchFraction = 0.0f;
   /**
    * Time of that touch in milliseconds; a value older than one second is ignored.
    */
   private long touchTime = 0;

   /**
    * Restore the previous scroll position for the current list
    */
   private void restoreScrollPosition()
   {
      // Puts the list back so that an item that was visible before a reload is at the same row
      // offset. Nothing happens when no ids were saved or when the list or its view is missing.
      if (savedVisibleIds == null || savedVisibleIds.size() <= 0)
         return;
      if (lists == null)
         return;

      // get the ListOfItems object for the id we get passed
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return; // no ListOfItems object with this id

      // Keeps only saved ids that still exist on the same page after the reload. Items that moved
      // to the other page drop out here.
      Vector<Integer> reallyVisible = new Vector<>();
      for (int i = 0; i < savedVisibleIds.size(); i++)
      {
         // get the id
         int savedId = savedVisibleIds.elementAt(i);

         // see if that item is still on the given page
         Item item = ilist.findFilteredItemById(savedChecked, savedId);
         if (item != null)
            reallyVisible.add(savedId);
      }

      int firstVisible = -1;

      // With an odd number of saved ids, the middle one is tried first. Example: 5 ids, so index
      // 2.
      if ((savedVisibleIds.size() % 2) != 0)
      {
         // first try the middle item in the list (for equal numbers we don't have a truly middle item)
         firstVisible = savedVisibleIds.elementAt(savedVisibleIds.size() / 2);
         if (reallyVisible.indexOf(firstVisible) < 0)
            firstVisible = -1;
      }

      // Searches outward from the middle in pairs, upper before lower. Example: with 4 ids, off=1,
      // so indexes 1 and 2 are tried, then 0 and 3. With 5 ids the middle is skipped and pairs
      // (1,3) and (0,4) are tried.
      if (firstVisible < 0)
      {
         // if middle item is no longer available find an item near the middle
         int off = (savedVisibleIds.size() / 2) - 1;
         for (int i = off; i >= 0; i--)
         {
            int upItem = savedVisibleIds.elementAt(i);
            int downItem = savedVisibleIds.elementAt(savedVisibleIds.size() - 1 - i);

            if (reallyVisible.indexOf(upItem) >= 0)
               firstVisible = upItem;
            if (firstVisible >= 0)
               break;
            if (reallyVisible.indexOf(downItem) >= 0)
               firstVisible = downItem;
            if (firstVisible >= 0)
               break;
         }
      }

      if (firstVisible < 0)
         return; // still no item -> we give up on restoring the scroll position

      // get the new index of that item
      int newIndex = ilist.indexOfItemById(savedChecked, firstVisible);
      if (newIndex < 0)
         return; // no such item

      // get the old index of that item
      int oldIndex = savedVisibleIds.indexOf(firstVisible);

      // calculate new index to scroll to
      int scrollIndex = newIndex - oldIndex;
      if (scrollIndex < 0)
         scrollIndex = 0;

      // get the scroll view
      View v = null;
      if (savedChecked && doneFragment != null)
         v = doneFragment.getView();
      else if (!savedChecked && notDoneFragment != null)
         v = notDoneFragment.getView();
      if (v == null)
         return;

      // get the ListView object
      ListView lv = (ListView)v.findViewById(R.id.lvSub);
      if (lv == null)
         return;

      // scroll to the new position
      lv.setSelectionFromTop(scrollIndex, savedTopOffset);
   }

   /**
    * Save the scroll position
    */
   private void saveScrollPosition()
   {
      // init current scroll position data
      savedVisibleIds = null;

      if (lists == null)
         return; // no items to load - bye bye

      // get the ListOfItems object for the id we get passed
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return; // no ListOfItems object with this id

      // get the current item we're on
      int curItem = pager.getCurrentItem();
      // Page 0 is the not done list; any other page is the done list. The same mapping appears
      // throughout this class.
      boolean thisChecked = (curItem != 0);
      savedChecked = thisChecked;
      View v = null;
      if (thisChecked && doneFragment != null)
         v = doneFragment.getView();
      else if (!thisChecked && notDoneFragment != null)
         v = notDoneFragment.getView();

      // we may not have an active view
      if (v == null)
         return;

      // get the ListView
      ListView lv = (ListView)v.findViewById(R.id.lvSub);
      if (lv == null)
         return; // no ListView

      // the position of the top item
      int firstPosition = lv.getFirstVisiblePosition();
      if (firstPosition < 0)
         return;

      // remember the offset of the top item
      savedTopOffset = lv.getChildAt(0) != null ? lv.getChildAt(0).getTop() : 0;

      // get the visible range of entries in the list view
      int lastPosition = lv.getLastVisiblePosition();
      if(lastPosition < firstPosition)
         return; // no items at all visible it seems

      // we're still here -> get a brand new ids data structure
      savedVisibleIds = new Vector<>();

      // loop through all visible items
      for (int i = firstPosition; i <= lastPosition; i++)
      {
         // get the item
         int sortIndex = ilist.mapFilteredIndex(thisChecked, i);
         Item item = ilist.getItem(thisChecked, sortIndex);
         if (item == null)
            continue;

         // get its id
         int id = item.getId();
         // remember that id
         savedVisibleIds.add(id);
      }

      // if we have not saved any ids, reset the structure
      if (savedVisibleIds.size() <= 0)
         savedVisibleIds = null;
   }

   /**
    * Save the top item and its offset while filtering for later restoration
    */
   private void saveTopItemPosition()
   {
      // init current scroll position data
      pendingScrollItemId = -1;

      if (lists == null)
         return; // no items to load - bye bye

      // get the ListOfItems object for the id we get passed
      ListOfItems list = lists.findByIdAdmin(listId, listAdmin);
      if (list == null)
         return; // no ListOfItems object with this id

      // are we filtering at the moment?
      if (filterText == null || filterText.isEmpty())
         return;

      // get the current item we're on
      int curItem = pager.getCurrentItem();
      boolean thisChecked = (curItem != 0);

      // get the scroll view
      View v = null;
      if (thisChecked && doneFragment != null)
         v = doneFragment.getView();
      else if (!thisChecked && notDoneFragment != null)
         v = notDoneFragment.getView();

      // we may not have an active view
      if (v == null)
         return;

      // get the ListView
      ListView lv = (ListView)v.findViewById(R.id.lvSub);
      if (lv == null)
         return; // no ListView

      // get the total visible item count
      int visCount = lv.getCount();
      if (visCount <= 0)
         return; // nothing to do

      // get the top item index
      pendingTopOffset = lv.getChildAt(0) != null ? lv.getChildAt(0).getTop() : 0;
      int firstPosition = lv.getFirstVisiblePosition();
      // When the top row is partly hidden, the next, fully visible row is used as the anchor.
      // applyFilter compensates with an extra offset of -1 rows. Example: row 4 is at -20 px, so
      // row 5's id is saved. After the filter changes and row 5 is at index 30, index 29 is shown
      // at -20 px.
      if (pendingTopOffset != 0 && visCount > 1)
      {
         // the top item is partly scrolled out, so take the next one
         firstPosition++;
      }

      // get the sort index
      int sortPosition = list.mapFilteredIndex(thisChecked, firstPosition);
      // get the item
      Item item = list.getItem(thisChecked, sortPosition);

      // and save its id for later scroll
      if (item != null)
         pendingScrollItemId = item.getId();
   }

   /**
    * Scroll a single row to its proper position in the list
    *
    * @param scrollView the color scroll view
    * @param color the color of the row
    * @param itemId the id of the entry we're changing
    * @param checked the checked state of the entry we're changing
    * @param sortView sort view or null for non-pro-version
    */
   private void scrollToColorRow(ScrollView scrollView, int color, int itemId, boolean checked, SortListView sortView)
   {
      if (lists == null)
         return;

      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return;

      if (sortView != null)
      {
         Item item = ilist.findItemById(checked, itemId);
         // get all items in that color
         if (item != null)
         {
            // get all items that we need to display with this item
            Vector<Item> items = ilist.getItemsByColor(color);

            // add and select the item with the given id
            int selected;
            // only add item if it not has the same color as we do
            if (color != item.getColor())
            {
               // An item of a different colour is appended and selected as the last entry. An item
               // already of this colour is selected where it already stands.
               selected = items.size();
               items.add(item);
            }
            else
            {
               selected = items.indexOf(item);
            }

            // initialize the sort view
            sortView.setItems(items, selected, color);
         }
      }

      // only colors from -1 (no color) up to 13 have a row
      if (color + 1 < 0)
         return;
      if (color + 1 >= 15)
         return;

      // row of that color
      int row = Item.indexInSortOrder(color, ilist.getSortingOrder()) + 1;

      // if we got this far, we have to highlight the view and scroll it to a visible position
      int[] frmids = new int[15];
      frmids[0] = R.id.cp_frm0;
      frmids[1] = R.id.cp_frm1;
      frmids[2] = R.id.cp_frm2;
      frmids[3] = R.id.cp_frm3;
      frmids[4] = R.id.cp_frm4;
      frmids[5] = R.id.cp_frm5;
      frmids[6] = R.id.cp_frm6;
      frmids[7] = R.id.cp_frm7;
      frmids[8] = R.id.cp_frm8;
      frmids[9] = R.id.cp_frm9;
      frmids[10] = R.id.cp_frm10;
      frmids[11] = R.id.cp_frm11;
      frmids[12] = R.id.cp_frm12;
      frmids[13] = R.id.cp_frm13;
      frmids[14] = R.id.cp_frm14;

      View vh = scrollView.findViewById(frmids[row]);
      if (vh != null)
      {
         int clr = BrainUtils.getThemeColor(this, R.attr.clrNoCatText);
         vh.setBackgroundColor(clr);
      }

      View v = scrollView.findViewById(R.id.cp_scrollview_child);
      int visibleHeight = scrollView.getHeight();
      int contentHeight = v.getHeight();
      if (contentHeight > visibleHeight)
      {
         // Rows are assumed to be equally high. Example: content 1500 px, visible 600 px, row 7,
         // so rowHeight 100 and toScroll = 750 - 300 = 450 px. scrollBy is relative, so this
         // relies on the view still being at the top.
         int rowHeight = contentHeight / 15;
         int toScroll = ((row * rowHeight) + (rowHeight / 2)) - (visibleHeight / 2);

         scrollView.scrollBy(0 , toScroll);
      }
   }

   /**
    * Scroll an item to a proper position in the list view
    *
    * @param id the id of the item to scroll to
    * @param offset the offset to scroll to
    * @param add an additional offset to scroll to
    */
   private void scrollToItem(int id, int offset, int add)
   {
      // check input data
      if (pager == null || lists == null)
         return;

      // get the current page
      boolean isChecked = (pager.getCurrentItem() != 0);

      // get the ListOfItems object for the id we get passed
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return; // no ListOfItems object with this id

      // get the item index
      int index = ilist.indexOfItemById(isChecked, id);
      if (index < 0)
         return;

      // get the view
      View v= null;
      if (isChecked && doneFragment != null)
         v = doneFragment.getView();
      else if (!isChecked && notDoneFragment != null)
         v = notDoneFragment.getView();
      if (v == null)
         return;

      // get the ListView object
      ListView lv = (ListView) v.findViewById(R.id.lvSub);
      if (lv == null)
         return;

      // scroll to the given item
      lv.setSelectionFromTop(index + add, offset);
   }

   /**
    * Select all items in the current list
    */
   private void selectAll()
   {
      boolean isChecked = (pager.getCurrentItem() != 0);
      if (lists == null)
         return;

      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return;

      ilist.flagFilteredItems(isChecked);

      if (isChecked && doneFragment != null)
         doneFragment.reload();
      if (!isChecked && notDoneFragment != null)
         notDoneFragment.reload();
   }

   /**
    * Apply the current search filter
    *
    * @param query the filter
    */
   private void applyFilter(String query)
   {
      ListOfLists lists = ListOfLists.getInstance(this);
      if (lists == null)
         return;

      // get the ListOfItems object for the id we get passed
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return; // no ListOfItems object with this id

      // The filter is stored both here and on the list object before the fragments reload.
      // scrollToItem below needs the reloaded indexes.
      filterText = query;
      ilist.setFilter(query);
      if (notDoneFragment != null)
         notDoneFragment.reload();
      if (doneFragment != null)
         doneFragment.reload();
      // A saved top item takes priority over a pending added item, and both pending ids are
      // cleared so only one scroll runs.
      if (pendingScrollItemId >= 0)
      {
         int off = pendingTopOffset;
         // Steps back one row when the saved anchor was the row after a partly hidden top row (see
         // saveTopItemPosition).
         int move = off != 0 ? -1 : 0;
         scrollToItem(pendingScrollItemId, off, move);
         pendingScrollItemId = -1;
         pendingAddedIdFiltered = -1;
      }
      // Reached when the filter was cleared after adding an item while filtering (see
      // adjustHeaderShadow). The new item is scrolled to the top.
      if (pendingAddedIdFiltered >= 0)
      {
         scrollToItem(pendingAddedIdFiltered, 0, 0);
         pendingScrollItemId = -1;
         pendingAddedIdFiltered = -1;
      }
   }

   /**
    * Called after the options menu has been created
    *
    * @param menu The options menu
    */
   private void prepareMenu(Menu menu)
   {
      // currently nothing to adjust here
   }

   /**
    * Apply the color we clicked on to the item we wanted to change
    *
    * @param scrollView the scroll view
    * @param clrId the id of the color the user clicked on
    * @param itemId the id of the entry the user wants to change
    * @param checked the checked state of the entry the user wants to change
    * @param sortView sort view or null for non-pro-version
    */
   private void applyColorChoice(ScrollView scrollView, int clrId, int itemId, boolean checked, SortListView sortView)
   {
      int[] clrids = new int[16];
      clrids[0] = R.id.cp_btn0;
      clrids[1] = R.id.cp_btn1;
      clrids[2] = R.id.cp_btn2;
      clrids[3] = R.id.cp_btn3;
      clrids[4] = R.id.cp_btn4;
      clrids[5] = R.id.cp_btn5;
      clrids[6] = R.id.cp_btn6;
      clrids[7] = R.id.cp_btn7;
      clrids[8] = R.id.cp_btn8;
      clrids[9] = R.id.cp_btn9;
      clrids[10] = R.id.cp_btn10;
      clrids[11] = R.id.cp_btn11;
      clrids[12] = R.id.cp_btn12;
      clrids[13] = R.id.cp_btn13;
      clrids[14] = R.id.cp_btn14;

      int[] frmids = new int[16];
      frmids[0] = R.id.cp_frm0;
      frmids[1] = R.id.cp_frm1;
      frmids[2] = R.id.cp_frm2;
      frmids[3] = R.id.cp_frm3;
      frmids[4] = R.id.cp_frm4;
      frmids[5] = R.id.cp_frm5;
      frmids[6] = R.id.cp_frm6;
      frmids[7] = R.id.cp_frm7;
      frmids[8] = R.id.cp_frm8;
      frmids[9] = R.id.cp_frm9;
      frmids[10] = R.id.cp_frm10;
      frmids[11] = R.id.cp_frm11;
      frmids[12] = R.id.cp_frm12;
      frmids[13] = R.id.cp_frm13;
      frmids[14] = R.id.cp_frm14;

      int i;
      int row = -1;
      // Maps the clicked view id to a row. A view that is not one of the 15 buttons leaves row at
      // -1, clearing all highlights.
      for (i = 0; i < 15; i++)
      {
         if (clrids[i] == clrId)
         {
            row = i;
            break;
         }
      }

      for (i = 0; i < 15; i++)
      {
         View v = scrollView.findViewById(frmids[i]);
         if (v != null)
         {
            // A background of 0 is transparent, removing the highlight from the rows not chosen.
            int clr = 0;
            if (i == row)
               clr = BrainUtils.getThemeColor(this, R.attr.clrNoCatText);
            v.setBackgroundColor(clr);
         }
      }

      if (row < 0)
         return; // nothing else there to do?

      if (lists == null)
         return;

      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return;

      // get the real color - index -1 is the separately sorted color null
      int realColor = Item.sortOrderAt(row - 1, ilist.getSortingOrder());

      Item item = ilist.findItemById(checked, itemId);
      if (item == null)
         return;

      if (sortView != null)
      {
         // get all items that we need to display with this item
         Vector<Item> items = ilist.getItemsByColor(realColor);

         // add and select the item with the given id
         int selected;
         // only add item if it not has the same color as we do
         if (realColor != item.getColor())
         {
            selected = items.size();
            items.add(item);
         }
         else
         {
            selected = items.indexOf(item);
         }

         // initialize the sort view
         sortView.setItems(items, selected, realColor);
      }
      else
      {
         // nothing to do if the color stays the same
         if (realColor == item.getColor())
            return;

         // change the color in item
         item.setColor(realColor);

         // get the current time
         long now = TimeService.getTime(this);
         long changed = item.getTimeLastModified();
         // The modification time never goes backwards. If the item already has a later time, for
         // example from another device, changed+1 is used so this change still counts as newer.
         if (changed > now)
         {
            now = changed + 1;
         }
         item.setTimeLastModified(now);

         // need to resave the items
         ilist.sortItems(checked);
         ListOfLists.save(this, lists, true);

         // see if we're part of a shared list
         String admin = ilist.getAdmin();
         // A member of a shared list sends the change only to the admin; the admin of a local list
         // sends it to every participant.
         if (admin != null && admin.length() > 0)
         {
            // create a communication object and send that item
            CommandSender comm = new CommandSender(this);
            comm.sendModifyItem(null, admin,
                        ilist.getId(), false, item, item.getOwnerId(), checked);
         }
         else if (ilist.getPartCount() > 0)
         {
            // this is the local list for the admin -> let him send it to all pals
            // create a communication object and send that item
            CommandSender comm = new CommandSender(this);
            // send to all users
            for (int i2 = 0; i2 < ilist.getPartCount(); i2++)
            {
               String palAdmin = ilist.getPart(i2);
               int pos = item.getOwnerId();
               // Participants that do not own the item receive -1 instead of the owner id.
               if (!item.isOwnedBy(palAdmin))
                  pos = -1;
               comm.sendModifyItem(null, palAdmin, ilist.getId(), true, item, pos, checked);
            }
         }

         if (checked && doneFragment != null)
            doneFragment.reload();
         if (!checked && notDoneFragment != null)
            notDoneFragment.reload();
      }
   }

   /**
    * Apply the color and weight combination to the item we wanted to change
    *
    * @param itemId the id of the entry the user wants to change
    * @param checked the checked state of the entry the user wants to change
    * @param sortView sort view or null for non-pro-version
    */
   @SuppressWarnings("ConstantConditions")
   private void applyColorWeight(int itemId, boolean checked, SortListView sortView)
   {
      if (sortView == null)
         return;

      if (lists == null)
         return;

      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return;

      Item item = ilist.findItemById(checked, itemId);
      if (item == null)
         return;

      Item.ColorAndWeight cw = sortView.getColorAndWeight();
      if (cw == null)
         return;

      int realColor = cw.m_color;
      String weight = cw.m_weight;
      // The weight is compared by value, so an identical sort position triggers no save or
      // message.
      if (realColor == item.getColor() && weight.equals(item.getWeight()))
         return; // nothing to change

      // change the color and weight in item
      item.setColor(realColor);
      item.setWeight(weight);

      // get the current time
      long now = TimeService.getTime(this);
      // Same rule as in applyColorChoice: the modification time only moves forward.
      long changed = item.getTimeLastModified();
      if (changed > now)
      {
         now = changed + 1;
      }
      item.setTimeLastModified(now);

      // need to resave the items
      ilist.sortItems(checked);
      ListOfLists.save(this, lists, true);

      // see if we're part of a shared list
      String admin = ilist.getAdmin();
      if (admin != null && admin.length() > 0)
      {
         // create a communication object and send that item
         CommandSender comm = new CommandSender(this);
         comm.sendModifyItem(null, admin,
                     ilist.getId(), false, item, item.getOwnerId(), checked);
      }
      else if (ilist.getPartCount() > 0)
      {
         // this is the local list for the admin -> let him send it to all pals
         // create a communication object and send that item
         CommandSender comm = new CommandSender(this);
         // send to all users
         for (int i = 0; i < ilist.getPartCount(); i++)
         {
            String palAdmin = ilist.getPart(i);
            int pos = item.getOwnerId();
            if (!item.isOwnedBy(palAdmin))
               pos = -1;
            comm.sendModifyItem(null, palAdmin, ilist.getId(), true, item, pos, checked);
         }
      }

      if (checked && doneFragment != null)
         doneFragment.reload();
      if (!checked && notDoneFragment != null)
         notDoneFragment.reload();
   }

   /**
    * A subclass to display items in a list
    */
   public static class SubListFragment extends Fragment implements SubListAdapter.ScrollListener
   {
      // the ListView showing the list items
      public ListView listView;
      // the ListAdapter used
      private SubListAdapter adapter;
      /**
       * Admin of the shown list, or null for a local list; both values come from the fragment
       * arguments.
       */
      private String listAdmin;

      /**
       * Pending command object that is saved when the fragment is paused
       */
      private CommObj.MultiCmd pendingCmd = null;

      // help texts shown above the not done and the done list
      public static String helpNotDone = null;
      /**
       * Text of the help row on each page, or null when no hint is due. A non-null value shifts
       * every item row down by one.
       */
      public static String helpDone = null;

      /**
       * The arguments survive fragment re-creation; onCreateView reads them back.
       */
      public static SubListFragment newInstance(int id, String listAdmin, boolean checked)
      {
         // the new fragment
         SubListFragment sub = new SubListFragment();

         // we give the id to it as argument
         Bundle args = new Bundle();
         args.putInt("id", id);
         if (listAdmin != null)
            args.putString("admin", listAdmin);
         args.putBoolean("checked", checked);
         sub.setArguments(args);

         return sub;
      }

      /**
       * Save the pending commands and unregister from the activity
       */
      @Override
      public void onPause()
      {
         // Unsent commands are stored when the fragment pauses, so they are not lost if it is
         // destroyed.
         if (pendingCmd != null)
         {
            pendingCmd.save(getActivity());
         }

         // unregister this fragment from the activity
         if (showingChecked)
            ((ListActivity)getActivity()).doneFragment = null;
         else
            ((ListActivity)getActivity()).notDoneFragment = null;

         super.onPause();
      }

      /**
       * Show the last data
       */
      @Override
      public void onResume()
      {
         super.onResume();

         // register this fragment with the activity
         if (showingChecked)
            ((ListActivity)getActivity()).doneFragment = this;
         else
            ((ListActivity)getActivity()).notDoneFragment = this;

         // reload the list
         reload();
      }

      private int listId = -1;
      private boolean showingChecked = false;
      private boolean selectMode = false;

      /**
       * Decides the hint for this page. A flag of 0 means the hint is due: first the welcome text,
       * then "check"/"uncheck" once the page has items, then "press long", then "colour click".
       * Each later hint is shown only after the earlier one is no longer due.
       */
      private void refreshHelpText()
      {
         if (showingChecked)
         {
            helpDone = null;

            if (MainActivity.helpSubWelcome2 == 0)
                  helpDone = getString(R.string.help_sub_welcome2);
            else
            {
               if (MainActivity.helpSubUncheck != 0)
               {
                  ListOfLists lists = ListOfLists.getInstance(getActivity());
                  if (lists != null)
                  {
                     ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
                     if (ilist != null)
                     {
                        if (ilist.getItemCount(showingChecked) > 0)
                        {
                           if (MainActivity.helpSubPressLong == 0)
                              helpDone = getString(R.string.help_sub_press_long);
                           else
                           {
                              if (MainActivity.helpSubColorClick == 0)
                              {
                                 helpDone = getString(R.string.help_sub_color_click);
                              }
                           }
                        }
                     }
                  }
               }
               else
               {
                  ListOfLists lists = ListOfLists.getInstance(getActivity());
                  if (lists != null)
                  {
                     ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
                     if (ilist != null)
                     {
                        if (ilist.getItemCount(showingChecked) > 0)
                           helpDone = getString(R.string.help_sub_uncheck);
                     }
                  }
               }
            }
         }
         else
         {
            helpNotDone = null;

            if (MainActivity.helpSubWelcome == 0)
               helpNotDone = getString(R.string.help_sub_welcome);
            else
            {
               if (MainActivity.helpSubCheck != 0)
               {
                  ListOfLists lists = ListOfLists.getInstance(getActivity());
                  if (lists != null)
                  {
                     ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
                     if (ilist != null)
                     {
                        if (ilist.getItemCount(showingChecked) > 0)
                        {
                           if (MainActivity.helpSubPressLong == 0)
                              helpNotDone = getString(R.string.help_sub_press_long);
                           else
                           {
                              if (MainActivity.helpSubColorClick == 0)
                              {
                                 helpNotDone = getString(R.string.help_sub_color_click);
                              }
                           }
                        }
                     }
                  }
               }
               else
               {
                  ListOfLists lists = ListOfLists.getInstance(getActivity());
                  if (lists != null)
                  {
                     ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
                     if (ilist != null)
                     {
                        if (ilist.getItemCount(showingChecked) > 0)
                           helpNotDone = getString(R.string.help_sub_check);
                     }
                  }
               }
            }
         }

      }

      /**
       * Called by the adapter with the position of the last touch
       *
       * @param relX the touch position as fraction of the row's width
       * @param relY the touch position as fraction of the row's height
       */
      @Override
      public void onScroll(float relX, float relY)
      {
         ListActivity activity = (ListActivity)getActivity();
         if (activity != null)
            activity.recordTouch(relX, relY);
      }

      /**
       * Set display to check states or to move, copy, delete mode
       *
       * @param state true if in move, copy, delete mode instead of toggling check state
       */
      public void setSelectMode(boolean state)
      {
         selectMode = state;
         if (adapter != null)
            adapter.setCheckboxesHidden(state);
      }

      /**
       * Refresh the help text and the list content
       */
      public void reload()
      {
         refreshHelpText();
         if (adapter != null)
            adapter.refresh();
      }


      /**
       * Called whenever an entry from this sub list window is long clicked since the
       * list view is registered for long clicks
       *
       * @param menu the view to add the menu items to
       * @param v the view the action occurred in
       * @param menuInfo extra menu data
       */
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
         if (selectMode)
            return;

         // get the position of the clicked item
         int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
         // the help text is shown as first row -> there's a -1 offset
         if (!showingChecked && helpNotDone != null)
            pos--;
         if (showingChecked && helpDone != null)
            pos--;
         // no such item -> return
         if (pos < 0)
            return;
         // Without a licence, items from position 20 onward cannot be edited.
         if (!BrainUtils.checkLicense(getActivity(), false) && pos >= 20)
            return; // not more than 20 items in the free version

         if (listId < 0)
            return;

         // get the ListOfLists
         ListOfLists lists = ListOfLists.getInstance(getActivity());
         if (lists == null)
            return;

         // get the list
         ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
         if (ilist == null)
            return;

         // get the sort index
         int sortIndex = ilist.mapFilteredIndex(showingChecked, pos);

         // get the item
         Item item = ilist.getItem(showingChecked, sortIndex);
         if (item == null)
            return;
         // Items whose m_checked is set get no edit dialog.
         if (item.m_checked != null)
            return;

         // A long press counts as seeing the "press long" hint.
         if (MainActivity.helpSubPressLong == 0)
         {
            SharedPreferences prefs = BrainUtils.getAppPrefs(getActivity());
            // set press long dialog seen
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("help_sub_press_long", 1);
            e.apply();
            // no longer show help long click
            MainActivity.helpSubPressLong = 1;
         }

         if (v != null)
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

         // show a dialog to edit this item
         Intent intent = new Intent(getActivity(), AddItemActivity.class);
         intent.putExtra("id", listId);
         intent.putExtra("admin", listAdmin);
         intent.putExtra("checked", showingChecked);
         intent.putExtra("edit", true);
         intent.putExtra("pos", sortIndex);
         // The result with request code 4817 is handled in onActivityResult of the activity.
         getActivity().startActivityForResult(intent, 4817);
      }

      /**
       * Create the view showing the list
       */
      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
      {
         // we get the id of the items as argument
         Bundle args = getArguments();
         listId = args.getInt("id");
         listAdmin = args.getString("admin");
         showingChecked = args.getBoolean("checked");

         // inflate the fragment layout
         View rootView = inflater.inflate(R.layout.fragment_sub, container, false);

         // get the view to show items in
         listView = (ListView)rootView.findViewById(R.id.lvSub);

         if (listView != null)
         {
            // get the two scroll backgrounds and check which one is visible, right or left
            LinearLayout llMargin = (LinearLayout)rootView.findViewById(R.id.llMargin);
            boolean isLandscape = false;
            ImageView ivScroll = (ImageView)rootView.findViewById(R.id.ivScrollBkgnd);
            // The portrait layout has ivScrollBkgnd; if it is missing, the landscape layout is
            // assumed.
            if (ivScroll == null)
            {
               // oh, looks like we are in landscape orientation
               ivScroll = (ImageView)rootView.findViewById(R.id.ivScrollBkgndLand);
               isLandscape = true;
            }

            // get the custom ListAdapter used and associate it with the new view
            adapter = new SubListAdapter(getActivity(), listId, listAdmin, ivScroll, llMargin, showingChecked, isLandscape, this);
            listView.setAdapter(adapter);

            // register a callback for item clicks in the new view
            listView.setOnItemClickListener(new ListItemClickListener((ListActivity)getActivity(), showingChecked));

            // Only the custom scroll image drives the list and the label views.
            if (ivScroll instanceof ScrollImgView)
            {
               ScrollImgView imgScroll = (ScrollImgView)ivScroll;
               imgScroll.setListView(listView);

               // register the views that the scroll image modifies
               View tvLabel = rootView.findViewById(R.id.tvScrollLabel);
               if (tvLabel != null)
               {
                  View frFrame = rootView.findViewById(R.id.frScrollFrame);
                  View frBorder = rootView.findViewById(R.id.frScrollBorder);
                  View vParent = rootView.findViewById(R.id.vScrollParent);

                  // save the references
                  imgScroll.attachViews((TextView)tvLabel, frFrame, frBorder, vParent, listId, listAdmin, showingChecked);
               }
            }

            // register for context menus
            registerForContextMenu(listView);
         }

         // return the view created
         return rootView;
      }

      /**
       * Shutdown any reference to the adapter and use it no longer
       */
      @Override
      public void onDestroyView()
      {
         // clear the adapter object
         adapter = null;
         super.onDestroyView();
      }
   }

   /**
    * A subclass to handle swiping between the not done and the done list
    */
   public class ListPagerAdapter extends android.support.v13.app.FragmentPagerAdapter
   {
      public ListPagerAdapter(FragmentManager fm)
      {
         super(fm);
      }

      /**
       * Create the page for the given position
       *
       * @param position the page to create
       * @return a new fragment for the new page
       */
      @Override
      public Fragment getItem(int position)
      {
         // the new fragment
         return SubListFragment.newInstance(listId, listAdmin, position != 0);
      }

      /**
       * Return the number of pages to show
       *
       * @return two pages: not done and done
       */
      @Override
      public int getCount()
      {
         return 2;
      }

      /**
       * Called to return the page title to display in the page header
       *
       * @param position the position to display the title for
       * @return the title of the page
       */
      @Override
      public CharSequence getPageTitle(int position)
      {
         switch (position)
         {
            case 0:
               return getString(R.string.not_done);
            case 1:
               return getString(R.string.done);
         }
         // Only two pages exist, so other positions have no title.
         return null;
      }
   }

   /**
    * List of all items that we are showing
    */
   ListOfLists lists;

   /**
    * The pager adapter for swiping between lists
    */
   ListPagerAdapter pagerAdapter;

   /**
    * The pager of this activity
    */
   ViewPager pager;

   /**
    * The reference to the current not done list fragment
    */
   private SubListFragment notDoneFragment;

   /**
    * The reference to the current done list fragment
    */
   private SubListFragment doneFragment;

   /**
    * Get the color of the item in the middle of the visible part of the list
    *
    * @param checked true if checked items are the ones to check
    * @return the color at the middle visible position or -1
    */
   public int getVisibleItemColor(boolean checked)
   {
      // init current scroll position data
      if (lists == null)
         return -1; // no items to load - bye bye

      // get the ListOfItems object for the id we get passed
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return -1; // no ListOfItems object with this id

      // get the scroll view
      View v = null;
      if (checked && doneFragment != null)
         v = doneFragment.getView();
      else if (!checked && notDoneFragment != null)
         v = notDoneFragment.getView();

      // we may not have an active view
      if (v == null)
         return -1;

      // get the ListView
      ListView lv = (ListView)v.findViewById(R.id.lvSub);
      if (lv == null)
         return -1; // no ListView

      // get the top item index
      int firstPosition = lv.getFirstVisiblePosition();
      if (firstPosition < 0)
         return -1;
      // and the last
      int lastPosition = lv.getLastVisiblePosition();
      int listPos = firstPosition;
      // if there is more than one item, we take the one in the middle
      if (lastPosition > firstPosition)
      {
         // The middle row is the average of first and last visible position, rounded down.
         // Example: 3..8 gives 5.
         listPos = (firstPosition + lastPosition) / 2;
      }

      return ilist.getFilteredItemColor(checked, listPos);
   }

   // the dialog we use to choose color sort order
   private ColorPickerDialog colorSortDialog = null;

   /**
    * Sort the categories and save the new order
    */
   private void sortCategories()
   {
      // check if the user may do so
      // - trial users may not
      if (!BrainUtils.checkLicense(this, false))
      {
         // show a dialog to tell the user that this is for the full version only
         DialogHelper.showMessage(this, R.string.trial_version_caption, R.string.full_version_only);
         return;
      }

      // only open the dialog once
      if (colorSortDialog != null)
         return;

      if (lists == null)
         return; // no items to load - bye bye

      // get the ListOfItems object for the id we get passed
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return; // no ListOfItems object with this id

      int[] mapping = ilist.getSortingOrder();

      int curItem = pager.getCurrentItem();
      boolean thisChecked = (curItem != 0);

      int inColorIdx = getVisibleItemColor(thisChecked);
      int colorIdx;
      // The dialog opens at the colour visible in the middle of the page, or at the first sort
      // position if none is known.
      if (inColorIdx < 0)
         colorIdx = Item.sortOrderAt(0, mapping);
      else
         colorIdx = inColorIdx;

      // a color without value gets a default position instead
      if (Item.colorForIndex(colorIdx, null) == -1)
         colorIdx = Item.sortOrderAt(12, mapping);

      // create a new dialog
      colorSortDialog = new ColorPickerDialog(this, ilist.getSortingOrder(), ilist.getColorMapping(), ilist.getColumnLabels(), new ColorPickerDialog.ColorPickerListener()
      {
         @Override
         public void onDismissed()
         {
            // the dialog has been dismissed
            colorSortDialog = null;
         }

         @Override
         public void onColorsChanged(int[] mapping)
         {
            // the order has been changed
            if (lists == null)
               return;

            ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
            if (ilist == null)
               return;

            // Missing, resized or different orders count as a change; an identical order causes no
            // save and no message.
            boolean sortingChanged = false;
            int[] currentSorting = ilist.getSortingOrder();
            if (currentSorting == null || currentSorting.length != mapping.length)
               sortingChanged = true;
            else
            {
               if (!Arrays.equals(currentSorting, mapping))
                  sortingChanged = true;
            }

            if (sortingChanged)
            {
               // the order has really been changed we have to save the sorting and transmit this information

               // get the current time
               long stamp = TimeService.getTime(ListActivity.this);
               long lastSorting = ilist.getTimeLastColorSorting();
               // The sorting stamp is strictly increasing, even if the clock is behind the last
               // stored stamp.
               if (lastSorting >= stamp)
                  stamp = lastSorting + 1;

               // set the mapping on the color sort object
               ilist.setSortingOrder(mapping);
               ilist.setTimeLastColorSorting(stamp);

               // we need to resort the lists
               ilist.sortItems(false);
               ilist.sortItems(true);

               // save the changes at once
               ListOfLists.save(ListActivity.this, lists, true);

               CommandSender comm = new CommandSender(ListActivity.this);
               // A null listAdmin means this is a local list. The new order goes to every
               // participant with the flag set. Otherwise only the admin receives it, with the
               // flag cleared.
               if (listAdmin == null)
               {
                  CommObj.ColorSorting sortobj = new CommObj.ColorSorting(ilist.getId(), true, stamp, mapping);
                  for (int i = 0; i < ilist.getPartCount(); i++)
                  {
                     // get the next pal
                     String palAdmin = ilist.getPart(i);
                     if (palAdmin == null)
                        continue;

                     // send the sorting to that pal
                     comm.sendColorSorting(palAdmin, sortobj);
                  }
               }
               else
               {
                  CommObj.ColorSorting sortobj = new CommObj.ColorSorting(ilist.getId(), false, stamp, mapping);
                  comm.sendColorSorting(listAdmin, sortobj);
               }

               // repaint active fragments of this list
               if (doneFragment != null)
                  doneFragment.reload();
               if (notDoneFragment != null)
                  notDoneFragment.reload();
            }
         }
      });
      colorSortDialog.show(colorIdx);
   }

   /**
    * Mark the given list as updated
    *
    * @param id the id of the list that has been updated
    * @param listAdmin the admin of the list that has been updated or null for local lists
    */
   public void markListUpdated(int id, String listAdmin)
   {
      // Reacts only when both id and admin match the list shown. A null admin matches only a null
      // admin.
      if (id != listId)
         return;
      if (listAdmin == null && this.listAdmin != null)
         return;
      if (listAdmin != null && this.listAdmin == null)
         return;
      // The null cases are ruled out above, so listAdmin is non-null when equals is called.
      if ((listAdmin == null && this.listAdmin == null) || listAdmin.equals(this.listAdmin))
      {
         // the selected list matches
         lastUpdateTime = System.currentTimeMillis();

         // repaint active fragments of this list
         if (doneFragment != null)
            doneFragment.reload();

         if (notDoneFragment != null)
            notDoneFragment.reload();
      }
   }

   /**
    * Adjust the shadow and handle pending scroll requests
    */
   public void adjustHeaderShadow()
   {
      View view = findViewById(R.id.pager_header);
      if (view != null)
      {
         int height = view.getHeight();
         if (height > 0)
         {
            View shadow = findViewById(R.id.elevation_shadow);
            if (shadow != null)
            {
               ViewGroup.LayoutParams params = shadow.getLayoutParams();
               if (params instanceof RelativeLayout.LayoutParams)
               {
                  RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams)params;
                  // Margins are changed only when the header height differs, to avoid requesting a
                  // new layout on every call.
                  if (height != parms.topMargin)
                  {
                     // The shadow sits directly below the tab strip; its top margin equals the
                     // strip height.
                     parms.setMargins(0, height, 0, 0);
                     shadow.setLayoutParams(parms);
                     shadow.requestLayout();
                  }
               }
            }
         }
      }

      // scroll to a pending added item
      if (pendingAddedId >= 0)
      {
         if (filterText == null || filterText.isEmpty())
         {
            scrollToItem(pendingAddedId, 0, 0);
         }
      }
      pendingAddedId = -1;
      // a pending item added while filtering
      if (pendingAddedIdFiltered >= 0)
      {
         // An item added while filtering may not match the filter. Clearing the query calls
         // applyFilter with an empty string, and that performs the scroll. The early return keeps
         // pendingAddedIdFiltered alive until then.
         if (filterText != null && !filterText.isEmpty())
         {
            // clear the filter; the scroll happens when the empty filter is applied
            if (searchView != null)
            {
               searchView.setQuery("", false);
               return;
            }
         }
      }
      pendingAddedIdFiltered = -1;
   }

   /**
    * Remember the last touch on a row
    *
    * @param relX the position of the last touch as fraction of the row's width
    * @param relY the same as fraction of the row's height (not used)
    */
   public void recordTouch(float relX, float relY)
   {
      touchFraction = relX;
      touchTime = System.currentTimeMillis();
   }

   /**
    * Update the toolbar icon
    */
   public void updateToolbarIcon()
   {
      ImageView toolbarIcon = (ImageView)findViewById(R.id.toolbar_icon);
      if (toolbarIcon != null)
      {
         int iconId = BrainUtils.getToolbarIcon(this);
         toolbarIcon.setImageResource(iconId);
         toolbarIcon.invalidate();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // Request 3792 is the add item activity started from the options menu. Its result decides
      // which pending scroll adjustHeaderShadow performs.
      if(requestCode == 3792 && resultCode == RESULT_OK && intent != null)
      {
         // get the id of the new item added
         int addedId = intent.getIntExtra("add_item_id", -1);
         // is there a filter active?
         if (filterText != null && !filterText.isEmpty())
         {
            // save for later restoration
            pendingAddedIdFiltered = addedId;
         }
         else
         {
            // save for later restoration
            pendingAddedId = addedId;
         }
      }
      else if(requestCode == 4817 && resultCode == RESULT_OK && intent != null)
      {
         // get the id of the edited item
         int moveId = intent.getIntExtra("move_item_id", -1);
         // valid move id?
         if (moveId >= 0)
         {
            // is there a list object loaded yet?
            boolean listsLoaded = false;
            // The result can arrive while lists is null, because onPause clears it. The list is
            // loaded just for this move and released again below.
            if (lists == null)
            {
               lists = ListOfLists.getInstance(this);
               listsLoaded = true;
            }

            if (lists == null)
               return;

            // get the ListOfItems object for the id we get passed
            ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
            if (ilist != null)
            {
               // find the item with the given id
               Item item = ilist.findFilteredItemById(true, moveId);
               if (item != null)
               {
                  // mark the item to be moved back to the not done list
                  item.setChecked(0);
                  // store the move
                  saveChanges();
               }
            }

            // free objects again if we loaded the list
            if (listsLoaded)
               lists = null;
         }
      }
   }

   /**
    * Event triggered when the user acknowledges the help text shown above the list
    *
    * @param v the view reference of the event trigger
    */
   public void onAllesKlar(View v)
   {
      // find out which list is shown
      int curItem = pager.getCurrentItem();
      // Acknowledges only the first due hint on the current page, in the same order as
      // refreshHelpText. Each step marks its hint as seen and makes the next one due.
      boolean thisChecked = (curItem > 0);

      if (!thisChecked && MainActivity.helpSubWelcome == 0)
      {
         SharedPreferences prefs = BrainUtils.getAppPrefs(this);
         // -> this help dialog has been seen
         SharedPreferences.Editor e = prefs.edit();
         e.putInt("help_sub_welcome", 1);
         e.putInt("help_sub_check", 0);
         e.apply();
         // set that not done help is now shown
         MainActivity.helpSubWelcome = 1;

         // show the check hint next
         MainActivity.helpSubCheck = 0;
      }
      else if (thisChecked && MainActivity.helpSubWelcome2 == 0)
      {
         SharedPreferences prefs = BrainUtils.getAppPrefs(this);
         // -> this help dialog has been seen
         SharedPreferences.Editor e = prefs.edit();
         e.putInt("help_sub_welcome2", 1);
         e.putInt("help_sub_uncheck", 0);
         e.apply();
         // set that done help is now shown
         MainActivity.helpSubWelcome2 = 1;

         // show the uncheck hint next
         MainActivity.helpSubUncheck = 0;
      }
      else if (!thisChecked && MainActivity.helpSubCheck == 0 && SubListFragment.helpNotDone != null)
      {
         SharedPreferences prefs = BrainUtils.getAppPrefs(this);
         // -> this help dialog has been seen
         SharedPreferences.Editor e = prefs.edit();
         e.putInt("help_sub_check", 1);
         // A press-long flag below 0 is raised to 0 so that hint becomes due next.
         if (MainActivity.helpSubPressLong < 0)
         {
            e.putInt("help_sub_press_long", 0);
            MainActivity.helpSubPressLong = 0;
         }
         e.apply();
         // set that not done help is now shown
         MainActivity.helpSubCheck = 1;
      }
      else if (thisChecked && MainActivity.helpSubUncheck == 0 && SubListFragment.helpDone != null)
      {
         SharedPreferences prefs = BrainUtils.getAppPrefs(this);
         // -> this help dialog has been seen
         SharedPreferences.Editor e = prefs.edit();
         e.putInt("help_sub_uncheck", 1);
         if (MainActivity.helpSubPressLong < 0)
         {
            e.putInt("help_sub_press_long", 0);
            MainActivity.helpSubPressLong = 0;
         }
         e.apply();
         // set that done help is now shown
         MainActivity.helpSubUncheck = 1;
      }
      else if (MainActivity.helpSubPressLong == 0)
      {
         SharedPreferences prefs = BrainUtils.getAppPrefs(this);
         // -> this help dialog has been seen
         SharedPreferences.Editor e = prefs.edit();
         e.putInt("help_sub_press_long", 1);
         e.putInt("help_sub_color_click", 0);
         e.apply();
         // set that the long press help is now shown
         MainActivity.helpSubPressLong = 1;

         // show the color click hint next
         MainActivity.helpSubColorClick = 0;
      }
      else if (MainActivity.helpSubColorClick == 0)
         {
         SharedPreferences prefs = BrainUtils.getAppPrefs(this);
         // -> this help dialog has been seen
         SharedPreferences.Editor e = prefs.edit();
         e.putInt("help_sub_color_click", 1);
         e.apply();
         // set that the color click help is now shown
         MainActivity.helpSubColorClick = 1;
      }

      // Both pages reload because the hint flags are shared between them.
      if (doneFragment != null)
         doneFragment.reload();
      if (notDoneFragment != null)
         notDoneFragment.reload();
   }

   /**
    * Event triggered when an item is checked or unchecked
    *
    * @param v the view reference of the event trigger
    */
   public void onCheck(View v)
   {
      if (lists == null)
         return;
      if (v == null)
         return;

      int curItem = pager.getCurrentItem();
      boolean thisChecked = (curItem != 0);

      if (v instanceof CheckBox)
      {
         CheckBox cb = (CheckBox)v;
         // The tag holds the item index in the page's sorted list, not the ListView position, so
         // it goes straight to getItem.
         int pos = (Integer)cb.getTag(R.id.tag_list_position);

         ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
         if (ilist == null)
            return;
         Item item = ilist.getItem(thisChecked, pos);
         if (item == null)
            return;

         // check the current state
         int newState = cb.isChecked() ? 1 : 0;
         // ignore the event shortly after the list has been updated
         if (lastUpdateTime > 0)
         {
            long cur = System.currentTimeMillis();
            // Check box taps within 1800 ms after markListUpdated are undone, because the rows may
            // have changed under the finger. A clock earlier than lastUpdateTime does not block
            // taps.
            if (cur > lastUpdateTime && (cur - lastUpdateTime) < 1800L)
            {
               // revert the check box state
               cb.setChecked(newState == 0);
               return;
            }
         }

         // change the checked state
         item.setChecked(newState);

         // Each check restarts a 3 second timer. saveChanges runs only after 3 seconds without
         // further checks, so quick taps are moved in one batch. onPause flushes a pending timer
         // at once.
         if (pendingHandler != null)
         {
            if (pendingRunnable != null)
               pendingHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
            pendingHandler = null;
         }

         if (pendingHandler == null)
         {
            pendingHandler = new Handler();
            pendingHandler.postDelayed(pendingRunnable = new Runnable()
            {
               @Override
               public void run()
               {
                  pendingRunnable = null;
                  pendingHandler = null;
                  saveChanges();
               }
            }, 3000);
         }
      }
   }

   // pending runnable to process changes unchanged for some time
   private Handler pendingHandler;
   /**
    * The timer runs on the main thread; both fields are null when no delayed save is pending.
    */
   private Runnable pendingRunnable;

   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // pick the light or dark theme
      int themeId = BrainUtils.isDarkTheme(this) ? R.style.dark_AppTheme_ListActivity : R.style.AppTheme_ListActivity;
      // The theme has to be set before super.onCreate, otherwise the inflated views keep the
      // default theme.
      setTheme(themeId);

      super.onCreate(savedInstanceState);

      // set the main view
      setContentView(R.layout.activity_list);

      Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
      if (toolbar != null)
         setSupportActionBar(toolbar);

      MainActivity.initHelpState(this);

      // create the pager adapter used to show the different pages in the activity
      pagerAdapter = new ListPagerAdapter(getFragmentManager());
      pager = (ViewPager)findViewById(R.id.pager);
      pager.setAdapter(pagerAdapter);

      // header view setup: no full underline below the tab names
      PagerTabStrip strip = (PagerTabStrip)findViewById(R.id.pager_header);
      if (strip != null)
      {
         strip.setDrawFullUnderline(false);
         strip.setTabIndicatorColor(BrainUtils.getThemeColor(this, R.attr.clrTab));
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // get the id of the list that we are showing
         listId = intent.getIntExtra("id", -1);
         // get the list owner
         listAdmin = intent.getStringExtra("admin");
         // get the name for the list selected
         listName = intent.getStringExtra("name");

         // start without a filter
         applyFilter(null);

         // When the intent lacks a valid id or name, a notification action of the form
         // "com.torlalor.brain.notify.open.<decimal id>" can select the list.
         if (listId < 0 || listName == null)
         {
            // try if we have to open a notification
            String action = intent.getAction();
            String notifyPrefix = "com.torlalor.brain.notify.open.";
            if (action != null && action.startsWith(notifyPrefix))
            {
               // try to get the id from the action string
               String strId = action.substring(notifyPrefix.length());
               int notifyId = 0;
               try
               {
                  // An unparsable suffix is treated as 0, and ids of 0 or less are ignored.
                  notifyId = Integer.parseInt(strId);
               }
               catch (NumberFormatException e)
               {
                  notifyId = 0;
               }

               // ok, it's a valid id
               if (notifyId > 0)
               {
                  // make a hex string of int value
                  strId = Integer.toHexString(notifyId).toLowerCase();
                  // pad it to eight digits
                  while (strId.length() < 8)
                     strId = "0" + strId;

                  // now get the ListOfLists object
                  ListOfLists ilists = ListOfLists.getInstance(this);
                  if (ilists != null)
                  {
                     ListOfItems ilist = ilists.findByKey(strId);

                     // and open that list if we found it in here
                     if (ilist != null)
                     {
                        listId = ilist.getId();
                        listAdmin = ilist.getAdmin();
                        listName = ilist.getName();
                     }
                  }
               }
            }
         }
      }

      // get the action bar
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
         actionBar.setTitle("");

         TextView toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
         if (toolbarTitle != null)
         {
            // just show the name
            toolbarTitle.setText(listName);
         }

         // set a click event either on the icon or on the arrow
         ImageView toolbarIcon = (ImageView)findViewById(R.id.toolbar_icon);
         if (toolbarIcon != null)
         {
            toolbarIcon.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  onBackPressed();
               }
            });
         }
         ImageView toolbarArrow = (ImageView)findViewById(R.id.toolbar_back);
         if (toolbarArrow != null)
         {
            toolbarArrow.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  onBackPressed();
               }
            });
         }
      }

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // The portrait lock is applied on every create, so a change in the preference takes effect
      // the next time the activity is created.
      if (prefs.getBoolean("pref_key_list_orientation_portrait", false))
      {
         // always fix orientation in portrait mode
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
   }

   /**
    * Inflate the menu; this adds items to the action bar if it is present.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.sub, menu);

      // get the search item
      final MenuItem searchItem = menu.findItem(R.id.action_search);

      // get the search view
      SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
      //noinspection ConstantConditions
      searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
      if (searchManager != null && searchView != null)
      {
         searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
         searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               // we lost focus on the text window
               if (!hasFocus)
               {
                  // collapse the searchItem again
                  onSearchFocusLost();
                  // Losing focus collapses the search item only while it is expanded, so collapse
                  // handling does not run twice.
                  if (searchExpanded)
                     searchItem.collapseActionView();
               }
            }
         });

         searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
         {
            @Override
            public boolean onQueryTextChange(String s)
            {
               applyFilter(s);
               return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s)
            {
               // Submitting does not search further; it clears the query, which applyFilter treats
               // as removing the filter.
               searchView.setQuery("", false);
               return true;
            }
         });

         // Called when SearchView is collapsing
         searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
         {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
               onSearchCollapsed();
               searchExpanded = false;
               return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
               // search view expanding...
               searchExpanded = true;
               return true;
            }
         });

         // clear button
         ImageView closeButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
         if(closeButton != null && searchItem != null)
         {
            closeButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  // clear search
                  searchView.setQuery("", false);
                  // The clear button empties the filter without restoring the previous top item.
                  resetPendingScroll();
               }
            });
         }
      }

      prepareMenu(menu);

      return true;
   }

   @Override
   public boolean onMenuOpened(int featureId, Menu menu)
   {
      // 'all done' and 'send list' are only available on the not done page
      int listPosition = pager.getCurrentItem();

      if (menu != null)
      {
         // get the 'all done' action entry
         MenuItem allDone = menu.findItem(R.id.action_all_done);
         if (allDone != null)
         {
            allDone.setEnabled(listPosition == 0);
            allDone.setVisible(listPosition == 0);
         }

         // get the 'send list' action entry
         MenuItem sendList = menu.findItem(R.id.action_send_list);
         if (sendList != null)
         {
            sendList.setEnabled(listPosition == 0);
            sendList.setVisible(listPosition == 0);
         }
      }

      return super.onMenuOpened(featureId, menu);
   }

   @Override
   protected void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int id = item.getItemId();

      // the home key is just a back press
      if(id == android.R.id.home)
      {
         onBackPressed();
         return true;
      }

      if (id == R.id.action_new_item)
      {
         // forget any pending scroll to a previously added item
         pendingAddedId = -1;
         pendingAddedIdFiltered = -1;

         // get the current page
         int curItem = pager.getCurrentItem();
         boolean thisChecked = (curItem != 0);

         // Adding an item also counts as acknowledging the welcome hint of the current page,
         // exactly as in onAllesKlar.
         if (!thisChecked && MainActivity.helpSubWelcome == 0)
         {
            SharedPreferences prefs = BrainUtils.getAppPrefs(this);
            // -> this help dialog has been seen
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("help_sub_welcome", 1);
            e.putInt("help_sub_check", 0);
            e.apply();
            // set that not done help is now shown
            MainActivity.helpSubWelcome = 1;

            // show the check hint next
            MainActivity.helpSubCheck = 0;
         }
         else if (thisChecked && MainActivity.helpSubWelcome2 == 0)
         {
            SharedPreferences prefs = BrainUtils.getAppPrefs(this);
            // -> this help dialog has been seen
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("help_sub_welcome2", 1);
            e.putInt("help_sub_uncheck", 0);
            e.apply();
            // set that done help is now shown
            MainActivity.helpSubWelcome2 = 1;

            // show the uncheck hint next
            MainActivity.helpSubUncheck = 0;
         }

         Intent intent = new Intent(this, AddItemActivity.class);
         intent.putExtra("id", listId);
         intent.putExtra("admin", listAdmin);
         intent.putExtra("checked", thisChecked);
         // The new item defaults to the colour shown in the middle of the visible rows, or -1 if
         // none is known.
         intent.putExtra("color", getVisibleItemColor(thisChecked));
         if (filterText != null && !filterText.isEmpty())
            intent.putExtra("filter", filterText);
         startActivityForResult(intent, 3792);

         return true;
      }

      if (id == R.id.action_list_settings)
      {
         // get an intent to open the preferences activity
         Intent intent = new Intent(this, PrefsListActivity.class);
         intent.putExtra("id", listId);
         intent.putExtra("admin", listAdmin);
         intent.putExtra("name", listName);
         startActivity(intent);

         return true;
      }

      if (id == R.id.action_copy_entries)
      {
         // copy selected entries
         startCopyMode();
         return true;
      }

      if (id == R.id.action_move_entries)
      {
         // move selected entries
         startMoveMode();
         return true;
      }

      if (id == R.id.action_delete_entries)
      {
         // delete selected entries
         startDeleteMode();
         return true;
      }

      if (id == R.id.action_all_done)
      {
         // move all items to 'done' category
         DialogHelper.confirmResource(this, R.string.all_done, new AllDoneConfirmAction());
         return true;
      }

      if (id == R.id.action_send_list)
      {
         // allows the user to send the list
         sendList();

         // we did something
         return true;
      }

      if (id == R.id.action_sort_categories)
      {
         // allows changes of the order in which categories are shown in the app
         sortCategories();

         return true;
      }

      if (id == R.id.action_settings)
      {
         // nothing to do here
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Selection mode is ended and the sort dialog closed before pausing, so neither outlives the
    * visible activity.
    */
   @Override
   protected void onPause()
   {
      if (actionMode != null)
         clearSelection();

      if (colorSortDialog != null)
      {
         // close the sort dialog
         colorSortDialog.dismiss();
         colorSortDialog = null;
      }

      // this is no longer the current list
      current = null;
      currentSettingsId = null;

      super.onPause();

      // if there have been pending changes, let's save them immediately
      if (pendingHandler != null)
      {
         if (pendingRunnable != null)
            pendingHandler.removeCallbacks(pendingRunnable);
         pendingRunnable = null;
         pendingHandler = null;
         // now save what's there
         saveChanges();
      }

      // no longer need the list
      ListOfLists.save(this, lists, false);
      lists = null;
   }

   /**
    * The active copy, move or delete action mode
    */
   private ActionMode actionMode = null;

   @Override
   protected void onResume()
   {
      super.onResume();

      // paint the status bar
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         // Status bar colouring needs Lollipop or later; the translucent flag would stop the
         // colour from showing.
         Window window = getWindow();
         // clear FLAG_TRANSLUCENT_STATUS flag:
         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         window.setStatusBarColor(BrainUtils.getThemeColor(this, R.attr.clrStatusbarBkgnd));
      }

      // set the current toolbar icon from preferences
      updateToolbarIcon();

      // load the lists
      lists = ListOfLists.getInstance(this);

      // set this to be the current ListActivity instance
      current = this;

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      if(prefs.getBoolean("pref_key_disp_always_on", false))
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      // show the list above the lock screen?
      if (prefs.getBoolean("pref_key_no_lock_screen", false))
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      else
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

      // might be we have unsent messages - start sending service if that is the case
      SendService.start(this);

      AlarmToDo.schedule(this, 1000, "ACTION_GET_TIME", null);

      int listNum = 0;
      if (lists != null)
      {
         ListOfItems list = lists.findByIdAdmin(listId, listAdmin);
         if (list != null)
         {
            String listSettingsId = list.getSettingsId();
            currentSettingsId = listSettingsId;

            try
            {
               // The settings id is read as hexadecimal to get the notification id. If it cannot
               // be parsed, 0 is used.
               listNum = Integer.parseInt(listSettingsId, 16);
            }
            catch (NumberFormatException e)
            {
               // leave listNum untouched
            }
            BrainUtils.cancelNotification(this, listNum);

            // get the preferences of this list
            SharedPreferences settingsPrefs = getSharedPreferences(currentSettingsId, Context.MODE_PRIVATE);
            // all notifications seen at the moment. reset the settings
            SharedPreferences.Editor e = settingsPrefs.edit();
            // Opening the list counts as seeing all of its notifications, so the stored
            // notification ids are emptied.
            e.putString("notify_ids", "");
            e.putString("notify_done_ids", "");
            e.apply();
         }
      }

      // after resuming the activity, let's adjust the shadow
      final View headerView = findViewById(R.id.pager_header);
      if (headerView != null)
      {
         // Posted so the tab strip has its measured height when adjustHeaderShadow runs.
         headerView.post(new Runnable()
         {
            @Override
            public void run()
            {
               adjustHeaderShadow();
            }
         });
      }

      // request the list settings where needed
      syncPendingLists();
   }

   /**
    * Request the list settings from the admin and the pals where needed
    */
   private void syncPendingLists()
   {
      // Asks for list settings from every partner whose known settings are missing or have a value
      // below 56.
      if (lists == null)
         return;

      // get the ListOfItems object for the id we get passed
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return; // no ListOfItems object with this id

      // see if we're part of a shared list
      String admin = ilist.getAdmin();
      if (admin != null && admin.length() > 0)
      {
         CommObj.ListSettings settings = ilist.getOtherSettings(admin);
         if (settings == null || settings.getValue() < 56)
         {
            CommObj.SaveOutSMS outSMS = CommObj.SaveOutSMS.getInstance(this);

            int seq = outSMS.getSeq(admin);
            int ack = outSMS.getAckCount(admin);
            // A request is sent only when at least one message was acknowledged and every sent
            // message to that partner has been acknowledged (ack count equals sequence).
            if (ack > 0 && ack == seq)
            {
               // send the list settings request
               CommObj.GetListSettings data = new CommObj.GetListSettings(listId, listAdmin == null);
               CommandSender comm = new CommandSender(this);
               comm.sendGetListSettings(admin, data);
            }
         }
      }

      // and then all other pals
      for (int i = 0; i < ilist.getPartCount(); i++)
      {
         // get the next pal
         String pal = ilist.getPart(i);
         if (pal == null || pal.length() <= 0)
            continue;

         CommObj.ListSettings settings = ilist.getOtherSettings(pal);
         if (settings != null && settings.getValue() >= 56)
            continue;

         CommObj.SaveOutSMS outSMS = CommObj.SaveOutSMS.getInstance(this);

         int seq = outSMS.getSeq(pal);
         int ack = outSMS.getAckCount(pal);
         if (ack > 0 && ack == seq)
         {
            // send the list settings request
            CommObj.GetListSettings data = new CommObj.GetListSettings(listId, listAdmin == null);
            CommandSender comm = new CommandSender(this);
            comm.sendGetListSettings(pal, data);
         }
      }
   }

   /**
    * Mark all not done items as done
    */
   public void markAllDone()
   {
      // Only sets the temporary check state on every not done item. The actual move happens in
      // saveChanges once the delayed save fires.
      if (lists == null)
         return;

      int curItem = pager.getCurrentItem();
      boolean thisChecked = (curItem != 0);
      if (thisChecked)
         return; // only works from the not done list

      // get the ListOfItems object for the id we get passed
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return; // no ListOfItems object with this id

      // get number of items
      int nUnchecked = ilist.getItemCount(thisChecked);

      for (int i = 0; i < nUnchecked; i++)
      {
         // get the current entry
         Item item = ilist.getItem(thisChecked, i);
         if (item == null)
            continue;
         // change the checked state
         item.setChecked(1);
      }

      // restart the delayed save
      if (pendingHandler != null)
      {
         if (pendingRunnable != null)
            pendingHandler.removeCallbacks(pendingRunnable);
         pendingRunnable = null;
         pendingHandler = null;
      }

      if (pendingHandler == null)
      {
         pendingHandler = new Handler();
         pendingHandler.postDelayed(pendingRunnable = new Runnable()
         {
            @Override
            public void run()
            {
               pendingRunnable = null;
               pendingHandler = null;
               saveChanges();
            }
         }, 3000);
      }

      if (notDoneFragment != null)
         notDoneFragment.reload();
   }

   /**
    * Click on a sub category item - possibly select the item
    *
    * @param position the position of the item in the list that was clicked
    * @param checked true if we are in the checked item list
    * @param view the view of the item
    */
   public void onItemClick(int position, boolean checked, View view)
   {
      // account for the help text row
      if (SubListFragment.helpDone != null && checked)
         position--;
      if (SubListFragment.helpNotDone != null && !checked)
         position--;

      if (position < 0)
         return;

      // Without a licence, items from position 20 onward only show the trial notice.
      if (position >= 20 && !BrainUtils.checkLicense(this, false))
      {
         // more than 20 items and trial user
         BrainUtils.showTrialNotice(this);
         return;
      }

      // Outside selection mode, a row click toggles the check box, but only if "complete row" is
      // enabled.
      if (actionMode == null)
      {
         // a click on the row may toggle the check box
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         boolean checkText = prefs.getBoolean("pref_key_complete_row", false);
         if (checkText && view != null)
         {
            View vCheck = view.findViewById(R.id.cbCheck);
            // with half row checking, touches near the edges don't toggle
            if (prefs.getBoolean("pref_key_half_row", false))
            {
               // only a recent touch is used
               if (touchTime > 0)
               {
                  // With half row checking, a touch recorded within the last second that landed in
                  // the outer quarter of the row (below 0.25 or above 0.75 of the width) does not
                  // toggle.
                  if ((System.currentTimeMillis() - touchTime) < 1000)
                  {
                     if (touchFraction > 0 && (touchFraction < 0.25 || touchFraction > 0.75))
                     {
                        vCheck = null;
                     }
                  }
               }
            }

            // convert to a checkbox and check or uncheck it
            if (vCheck instanceof CheckBox)
            {
               // The box is flipped first, because onCheck reads the new state from it.
               CheckBox cb = (CheckBox)vCheck;
               cb.setChecked(!cb.isChecked());
               onCheck(vCheck);
            }
         }
         return;
      }

      if (lists == null)
         return;

      // get the ListOfItems object for the id we get passed
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return; // no ListOfItems object with this id

      // get the sort index
      int sortIndex = ilist.mapFilteredIndex(checked, position);

      Item item = ilist.getItem(checked, sortIndex);
      if (item == null)
         return;

      // toggle select state
      item.setDeleted(!item.isDeleted());

      // notify changes in fragment
      if (checked && doneFragment != null)
         doneFragment.reload();
      else if (!checked && notDoneFragment != null)
         notDoneFragment.reload();
   }

   /**
    * Show a color picker for an item from this list and set its new color
    *
    * @param position the position of the item in the list that should change color
    * @param checked true if the item is in the checked section
    */
   @SuppressLint("InflateParams")
   public void showColorPicker(int position, boolean checked)
   {
      if (actionMode != null)
         return;

      if (listId < 0)
         return;

      ListOfLists lists = ListOfLists.getInstance(this);
      if (lists == null)
         return; // no ListOfLists

      // get the ListOfItems object for the id we get passed
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return; // no ListOfItems object with this id

      // no item?
      Item item = ilist.getItem(checked, ilist.mapFilteredIndex(checked, position));
      if (item == null)
         return;
      if (item.m_checked != null)
         return;
      int itemId = item.getId();
      int itemColor = item.getColor();

      // A sort mode other than 0 uses the extended layout, where colour and sort position are
      // chosen together.
      boolean draggableSorting = ilist.getSortMode() != 0;

      // create a color dialog
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      // a list of all ids in the color grid
      int [] clrids = new int [15];
      clrids[0] = R.id.cp_btn0;
      clrids[1] = R.id.cp_btn1;
      clrids[2] = R.id.cp_btn2;
      clrids[3] = R.id.cp_btn3;
      clrids[4] = R.id.cp_btn4;
      clrids[5] = R.id.cp_btn5;
      clrids[6] = R.id.cp_btn6;
      clrids[7] = R.id.cp_btn7;
      clrids[8] = R.id.cp_btn8;
      clrids[9] = R.id.cp_btn9;
      clrids[10] = R.id.cp_btn10;
      clrids[11] = R.id.cp_btn11;
      clrids[12] = R.id.cp_btn12;
      clrids[13] = R.id.cp_btn13;
      clrids[14] = R.id.cp_btn14;

      // get a layout inflater for the pop up window
      LayoutInflater inflater = getLayoutInflater();
      // inflate the layout
      View dialogContentView = inflater.inflate(draggableSorting ? R.layout.color_picker_dlg_ex : R.layout.color_picker_dlg, null);
      SortListView sortView = (SortListView)dialogContentView.findViewById(R.id.lv_sort);
      if (sortView != null)
      {
         // initialize the sort view
         ImageView topView = (ImageView)dialogContentView.findViewById(R.id.lv_img_top);
         ImageView bottomView = (ImageView)dialogContentView.findViewById(R.id.lv_img_bottom);
         sortView.attachAdapter(new SortAdapter(this, sortView, topView, bottomView, false, ilist.getColorMapping()), dialogContentView.findViewById(R.id.btn_done));
      }

      final ScrollView scrollView = (ScrollView)dialogContentView.findViewById(R.id.cp_scrollview);

      String[] catMapping = ilist.getColumnLabels();
      // let's fill the background colors of the buttons
      for (int i = 0; i < 15; i++)
      {
         View v = dialogContentView.findViewById(clrids[i]);
         if (v != null)
         {
            // calculate the real color of that position
            int realColor = Item.sortOrderAt(i - 1, ilist.getSortingOrder()) + 1;

            // initialize background colors
            if (i >= 1 && i <= Item.COLOR_COUNT)
            {
               int clr = Item.colorForIndex(realColor - 1, ilist.getColorMapping());
               v.setBackgroundColor(clr);
            }

            // set the category name
            Button b = (Button)v;
            b.setText(catMapping[realColor]);
         }
      }

      builder.setView(dialogContentView);
      // let's see how wide the color buttons are going to be
      dialogContentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      int contentWidth = dialogContentView.getMeasuredWidth();
      // extra width of 35dp
      int pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
      AlertDialog dialog = builder.create();
      // keep the keyboard hidden
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

      // show
      dialog.show();

      if (sortView == null)
      {
         // restrict the window to contain the buttons only
         dialog.getWindow().setLayout(contentWidth + pad + 1, ViewGroup.LayoutParams.WRAP_CONTENT);
      }

      final SortListView finalSortView = sortView;
      final int finalItemColor = itemColor;
      final Dialog finalDialog = dialog;
      final int finalItemId = itemId;
      final boolean finalChecked = checked;

      // schedule scrolling to the current color
      scrollView.post(new Runnable()
      {
         @Override
         public void run()
         {
            scrollToColorRow(scrollView, finalItemColor, finalItemId, finalChecked, finalSortView);
         }
      });

      // register a button click callback for the color we want to set
      for (int clrId : clrids)
      {
         View v = dialogContentView.findViewById(clrId);
         if (v != null)
         {
            v.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  applyColorChoice(scrollView, view.getId(), finalItemId, finalChecked, finalSortView);
                  // Without a sort view the choice is final, so the dialog closes at once; with
                  // one, Done closes it.
                  if(finalSortView == null)
                     finalDialog.cancel();
               }
            });
         }
      }
      // handle the done button
      View done = dialogContentView.findViewById(R.id.btn_done);
      if (done != null)
      {
         done.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  applyColorWeight(finalItemId, finalChecked, finalSortView);
                  finalDialog.cancel();
               }
            }
         );
      }
   }

   /**
    * Send the not done items of this list as text
    */
   public void sendList()
   {
      if (lists == null)
         return;

      if (pager.getCurrentItem() != 0)
         return; // only the not done list is sent

      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return;

      int nUnchecked = ilist.getItemCount(false);
      if (nUnchecked <= 0)
         return; // nothing to send

      StringBuilder text = new StringBuilder();
      text.append(ilist.getName());
      text.append(":\n\n");
      // Each line reads "amount unit name", and missing parts are left out. Example: "2 kg
      // apples".
      for (int i = 0; i < nUnchecked; i++)
      {
         Item item = ilist.getItem(false, i);
         if (item == null)
            continue;

         String amount = item.getAmount();
         String unit = item.getUnit();
         String name = item.getLocation();
         String line = "";
         if (amount != null)
            line = amount + " ";
         if (unit != null)
            line = line + unit + " ";
         if (name != null)
            line = line + name;
         text.append(line + "\n");
      }

      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, text.toString());
      intent.setType("text/plain");
      // Sends plain text through the system chooser; the subject is not set.
      startActivity(Intent.createChooser(intent, getString(R.string.send_list)));
   }

   /**
    * Move checked and unchecked items between the lists and send the changes
    */
   private void saveChanges()
   {
      // Moves items whose temporary check state was changed into the other half of the list,
      // stamps them, saves and sends the moves. A check state above 0 means "move to done", 0
      // means "move back to not done", and -1 means no pending change. The scroll position is
      // saved first and restored after both fragments reload, so the view stays near the same
      // items even though rows moved.
      if (lists == null)
         return; // no items to load - bye bye

      // keep start scroll position
      saveScrollPosition();

      // get the current time
      long now = TimeService.getTime(this);
      // The move stamp starts at the current time and is raised to the newest last-checked time of
      // any moved item. Every moved item then carries a stamp at least as new as the one it had.
      long stamp = now;
      long lastChecked;
      // get the ListOfItems object for the id we get passed
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);

      // move the newly checked items to the done list
      Vector<Item> moveToDone = new Vector<>();
      boolean modified = false;
      int nUnchecked = ilist.getItemCount(false);
      for (int i = 0; i < nUnchecked; i++)
      {
         Item item = ilist.getItem(false, i);
         if (item != null)
         {
            int status = item.getChecked();
            if (status > 0)
            {
               lastChecked = item.getTimeLastChecked();
               if (lastChecked > stamp)
                  stamp = lastChecked;
               item.setTimeLastChecked(stamp);

               // remember item
               moveToDone.add(item);
               // drop from unchecked category
               ilist.removeItem(false, i);
               i--;
               nUnchecked--;

               modified = true;
            }

            // clear temporary check states
            item.setChecked(-1);
         }
      }
      // Moved items are appended only after the scan, so the loop above never sees them in the
      // list it is removing from.
      for (int i = 0; i < moveToDone.size(); i++)
         ilist.addExistingItem(true, moveToDone.elementAt(i));
      // The first real check completes the "check" hint the same way acknowledging it in
      // onAllesKlar does. A press-long flag below 0 is raised to 0 so that hint becomes due next.
      if (MainActivity.helpSubCheck == 0 && SubListFragment.helpNotDone != null && moveToDone.size() > 0)
      {
         SharedPreferences prefs = BrainUtils.getAppPrefs(this);
         // -> this help dialog has been seen
         SharedPreferences.Editor e = prefs.edit();
         e.putInt("help_sub_check", 1);
         if (MainActivity.helpSubPressLong < 0)
         {
            e.putInt("help_sub_press_long", 0);
            MainActivity.helpSubPressLong = 0;
         }
         e.apply();
         // set that not done help is now shown
         MainActivity.helpSubCheck = 1;
      }

      // and follow by similar code for the checked part
      Vector<Item> moveToTodo = new Vector<>();
      int nChecked = ilist.getItemCount(true);
      for (int i = 0; i < nChecked; i++)
      {
         Item item = ilist.getItem(true, i);
         if (item != null)
         {
            int status = item.getChecked();
            if (status == 0)
            {
               lastChecked = item.getTimeLastChecked();
               if (lastChecked > stamp)
                  stamp = lastChecked;
               item.setTimeLastChecked(stamp);

               // remember item
               moveToTodo.add(item);
               // drop from checked category
               ilist.removeItem(true, i);
               i--;
               nChecked--;

               modified = true;
            }
            // clear temporary check states
            item.setChecked(-1);
         }
      }
      for (int i = 0; i < moveToTodo.size(); i++)
         ilist.addExistingItem(false, moveToTodo.elementAt(i));
      // The first real uncheck completes the "uncheck" hint, mirroring the done-list case above.
      if (MainActivity.helpSubUncheck == 0 && SubListFragment.helpDone != null && moveToTodo.size() > 0)
      {
         SharedPreferences prefs = BrainUtils.getAppPrefs(this);
         // -> this help dialog has been seen
         SharedPreferences.Editor e = prefs.edit();
         e.putInt("help_sub_uncheck", 1);
         if (MainActivity.helpSubPressLong < 0)
         {
            e.putInt("help_sub_press_long", 0);
            MainActivity.helpSubPressLong = 0;
         }
         e.apply();
         // set that done help is now shown
         MainActivity.helpSubUncheck = 1;
      }

      // 1. repaint changed not done
      if (notDoneFragment != null)
         notDoneFragment.reload();

      // 2. repaint changed done
      if (doneFragment != null)
         doneFragment.reload();

      // 3. restore the scroll position
      restoreScrollPosition();

      // 4. save the changes
      if (modified)
      {
         // If some item already had a last-checked time later than now, all moved items get one
         // shared stamp one past the newest. Example: now=1000 and one item has 1200, so every
         // moved item gets 1201.
         if (stamp > now)
         {
            stamp += 1;
            for (int i = 0; i < moveToDone.size(); i++)
               moveToDone.elementAt(i).setTimeLastChecked(stamp);
            for (int i = 0; i < moveToTodo.size(); i++)
               moveToTodo.elementAt(i).setTimeLastChecked(stamp);
         }

         // The list is saved only when something moved; a pass that just resets states writes
         // nothing.
         ListOfLists.save(this, lists, true);
      }

      // do we have any actual move items to send?
      if (moveToDone.size() > 0 || moveToTodo.size() > 0)
      {
         // see if we're part of a shared list
         String admin = ilist.getAdmin();
         // A non-empty admin means this list belongs to someone else, so one MoveItems goes to
         // that admin and carries the owner id unchanged.
         if (admin != null && admin.length() > 0)
         {
            // create a communication object and send that item
            CommandSender comm = new CommandSender(this);

            CommObj.ListSettings listSettings = ilist.getOtherSettings(admin);

            // create the move items object
            CommObj.MoveItems moveItems = new CommObj.MoveItems(listId, listAdmin == null, stamp);
            // add all our move done items
            for (int i = 0; i < moveToDone.size(); i++)
            {
               Item item = moveToDone.elementAt(i);
               moveItems.vmi.add(new CommObj.MoveItem(item.getId(), item.getOwnerId(), true));
            }
            // add all our move todo items
            for (int i = 0; i < moveToTodo.size(); i++)
            {
               Item item = moveToTodo.elementAt(i);
               moveItems.vmi.add(new CommObj.MoveItem(item.getId(), item.getOwnerId(), false));
            }

            // do we have to notify?
            boolean bNotify = false;
            // A notification is requested for moves back to not done if the admin's settings want
            // "notify yes", and for moves to done if they want "notify delivery".
            if (listSettings != null)
            {
               if (moveToTodo.size() > 0 && listSettings.isNotifyYes())
                  bNotify = true;
               if (moveToDone.size() > 0 && listSettings.isNotifyDelivery())
                  bNotify = true;
            }

            // send the items
            comm.sendMoveItems(admin, moveItems, bNotify);
         }
         else if (ilist.getPartCount() > 0)
         {
            // create a communication object and send that item
            CommandSender comm = new CommandSender(this);

            // this is the local list for the admin -> let him send it to all pals
            for (int i = 0; i < ilist.getPartCount(); i++)
            {
               // get the next pal
               String pal = ilist.getPart(i);

               CommObj.ListSettings listSettings = ilist.getOtherSettings(pal);

               // create the move items object
               CommObj.MoveItems moveItems = new CommObj.MoveItems(listId, listAdmin == null, stamp);
               // add all our move done items
               for (int j = 0; j < moveToDone.size(); j++)
               {
                  Item item = moveToDone.elementAt(j);
                  // only send the position if the item is shared with the pal
                  int pos = item.getOwnerId();
                  if (!item.isOwnedBy(pal))
                     pos = -1;
                  moveItems.vmi.add(new CommObj.MoveItem(item.getId(), pos, true));
               }
               // add all our move todo items
               for (int j = 0; j < moveToTodo.size(); j++)
               {
                  Item item = moveToTodo.elementAt(j);
                  // only send the position if the item is shared with the pal
                  int pos = item.getOwnerId();
                  if (!item.isOwnedBy(pal))
                     pos = -1;
                  moveItems.vmi.add(new CommObj.MoveItem(item.getId(), pos, false));
               }

               // do we have to notify?
               boolean bNotify = false;
               if (listSettings != null)
               {
                  if (moveToTodo.size() > 0 && listSettings.isNotifyYes())
                     bNotify = true;
                  if (moveToDone.size() > 0 && listSettings.isNotifyDelivery())
                     bNotify = true;
               }

               // send this object to the pal
               comm.sendMoveItems(pal, moveItems, bNotify);
            }
         }
      }
   }

   /**
    * Unselect all items and leave the selection mode of the fragments
    */
   private void clearSelection()
   {
      // Clears item flags before leaving select mode, so hidden check boxes never show stale
      // marks.
      if (lists == null)
         return;

      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return;

      ilist.clearItemFlags();

      if (notDoneFragment != null)
         notDoneFragment.setSelectMode(false);
      if (doneFragment != null)
         doneFragment.setSelectMode(false);
   }

   /**
    * Copy all currently selected entries to another list
    */
   private void copySelected()
   {
      if (actionMode == null)
         return;

      if (lists == null)
         return;

      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return;

      // At least two lists are needed, since the current list is never offered as a target.
      int listCount = lists.size();
      if (listCount >= 2)
      {
         Vector<Item> checkedItems = ilist.getMarkedItems(true);
         Vector<Item> uncheckedItems = ilist.getMarkedItems(false);
         if (!checkedItems.isEmpty() || !uncheckedItems.isEmpty())
         {
            String [] names = new String[listCount - 1];
            Integer [] ids = new Integer[listCount - 1];
            // names and ids skip the current list; ids holds the index in lists that copyItemsTo
            // expects.
            for(int i =0, pos = 0; i < listCount; ++i)
            {
               ListOfItems otherList = lists.get(i);
               if(otherList != ilist)
               {
                  names[pos] = otherList.getName();
                  ids[pos] = i;
                  ++pos;
                  if(pos == listCount - 1)
                     break;
               }
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(R.string.copy_items_to);
            alertDialogBuilder.setItems(names, new CopyItemsListener(this, ids, checkedItems, uncheckedItems));

            AlertDialog alertDialog = alertDialogBuilder.create();
            // show the dialog to choose the destination list
            alertDialog.show();
         }
      }

      // clear selection in the item list
      ilist.clearItemFlags();
      // save changes immediately
      ListOfLists.save(this, lists, true);

      // finish actionmode
      actionMode.finish();
   }

   /**
    * Copy the given set of items into another list
    *
    * @param checkedItems the checked items to copy or null
    * @param uncheckedItems the unchecked items to copy or null
    * @param listIndex the list index to copy into
    */
   final void copyItemsTo(Vector<Item> checkedItems, Vector<Item> uncheckedItems, int listIndex)
   {
      ListOfItems ilist = lists.get(listIndex);
      if (ilist == null)
         return; // invalid destination index

      // copy all items into the destination list
      boolean sorting = ilist.getSortMode() != 0;
      Vector<Item> uncheckedClones = new Vector<>();
      Vector<Item> checkedClones = new Vector<>();
      if(uncheckedItems != null)
      {
         for (int i = 0; i < uncheckedItems.size(); i++)
         {
            Item item = uncheckedItems.elementAt(i);
            String sortKey;
            if(sorting)
            {
               Vector<Item> vector = ilist.getItemsByColor(item.getColor());
               String afterKey = vector.size() > 0 ? vector.lastElement().getWeight() : "";
               sortKey  = Item.midSortKey(afterKey, "");
            }
            else
            {
               sortKey = null;
            }

            // create a new item in the destination list
            Item clone = ilist.addItem(false, item.getLocation(), item.getColor(), item.getAmount(), item.getUnit(),
                                 sortKey);
            uncheckedClones.add(clone);
         }
      }
      if(checkedItems != null)
      {
         for (int i = 0; i < checkedItems.size(); i++)
         {
            Item item = checkedItems.elementAt(i);
            String sortKey;
            if(sorting)
            {
               Vector<Item> vector = ilist.getItemsByColor(item.getColor());
               String afterKey = vector.size() > 0 ? vector.lastElement().getWeight() : "";
               sortKey = Item.midSortKey(afterKey, "");
            }
            else
            {
               sortKey = null;
            }

            // create a new item in the destination list
            Item clone = ilist.addItem(true, item.getLocation(), item.getColor(), item.getAmount(), item.getUnit(),
                                 sortKey);
            checkedClones.add(clone);
         }
      }
      if(!uncheckedClones.isEmpty() || !checkedClones.isEmpty())
      {
         // send all entries to the admin or to all pals
         CommObj.MultiCmd cmd = new CommObj.MultiCmd();
         CommandSender comm = new CommandSender(this);
         String admin = ilist.getAdmin();
         // Copies into a local list go to every participant; copies into someone else's list go to
         // its admin. All sends share one MultiCmd, stored with cmd.save.
         if(admin == null || admin.isEmpty())
         {
            if (ilist.getPartCount() > 0)
            {
               // this is the local list for the admin -> let him send it to all pals
               for (int i = 0; i < ilist.getPartCount(); i++)
               {
                  String pal = ilist.getPart(i);

                  // send all new items to the pal
                  for (int j = 0; j < checkedClones.size(); j++)
                  {
                     Item item = checkedClones.elementAt(j);
                     comm.sendAddItem(cmd, pal, ilist.getId(), item, true, true, false);
                  }
                  for (int j = 0; j < uncheckedClones.size(); j++)
                  {
                     Item item = uncheckedClones.elementAt(j);
                     comm.sendAddItem(cmd, pal, ilist.getId(), item, false, true, true);
                  }
               }
            }
         }
         else
         {
            // send all new items to the admin
            for (int j = 0; j < checkedClones.size(); j++)
            {
               Item item = checkedClones.elementAt(j);
               comm.sendAddItem(cmd, admin, ilist.getId(), item, true, false, false);
            }
            for (int j = 0; j < uncheckedClones.size(); j++)
            {
               Item item = uncheckedClones.elementAt(j);
               comm.sendAddItem(cmd, admin, ilist.getId(), item, false, false, true);
            }
         }

         cmd.save(this);
      }

      // save changes immediately
      ListOfLists.save(this, lists, true);
   }

   /**
    * Delete all currently selected entries
    */
   private void deleteSelected()
   {
      // The items are fetched before the flags are cleared, because clearing would empty the
      // marked sets.
      if (actionMode == null)
         return;

      if (lists == null)
         return;

      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return;

      // get the selected items
      Vector<Item> checkedItems = ilist.getMarkedItems(true);
      Vector<Item> uncheckedItems = ilist.getMarkedItems(false);

      // clear selection in the item list
      ilist.clearItemFlags();

      // close the action mode menu
      actionMode.finish();

      // delete the items
      deleteItems(checkedItems, uncheckedItems);
   }

   /**
    * Delete the given items
    *
    * @param checkedItems the checked items to delete
    * @param uncheckedItems the unchecked items to delete
    */
   final void deleteItems(Vector<Item> checkedItems, Vector<Item> uncheckedItems)
   {
      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return;

      // Removes the items from both pages. Deletions are sent only if at least one item was
      // selected.
      if(!checkedItems.isEmpty() || !uncheckedItems.isEmpty())
      {
         if(!checkedItems.isEmpty())
            ilist.removeItems(true, checkedItems);
         if(!uncheckedItems.isEmpty())
            ilist.removeItems(false, uncheckedItems);

         // send the deletions
         CommObj.MultiCmd cmd = new CommObj.MultiCmd();
         CommandSender comm = new CommandSender(this);
         // The admin here comes from the activity's listAdmin; null or empty means a local list
         // that sends to its participants.
         String admin = listAdmin;
         if (admin == null || admin.isEmpty())
         {
            if (ilist.getPartCount() > 0)
            {
               // this is the local list for the admin -> let him send it to all pals
               for (int i = 0; i < ilist.getPartCount(); i++)
               {
                  String pal = ilist.getPart(i);

                  // send the deletions to the pal
                  for (int j = 0; j < checkedItems.size(); j++)
                  {
                     Item item = checkedItems.elementAt(j);
                     // Participants that do not own the item receive -1 instead of the owner id.
                     int pos = item.getOwnerId();
                     if (!item.isOwnedBy(pal))
                        pos = -1;
                     comm.sendDelItem(cmd, pal, ilist.getId(), true, item.getId(), pos, true);
                  }
                  for (int j = 0; j < uncheckedItems.size(); j++)
                  {
                     Item item = uncheckedItems.elementAt(j);
                     int pos = item.getOwnerId();
                     if (!item.isOwnedBy(pal))
                        pos = -1;
                     comm.sendDelItem(cmd, pal, ilist.getId(), true, item.getId(), pos, false);
                  }
               }
            }
         }
         else
         {
            // send the deletions to the admin
            for (int j = 0; j < checkedItems.size(); j++)
            {
               Item item = checkedItems.elementAt(j);
               comm.sendDelItem(cmd, admin, ilist.getId(), false, item.getId(),
                      item.getOwnerId(), true);
            }
            for (int j = 0; j < uncheckedItems.size(); j++)
            {
               Item item = uncheckedItems.elementAt(j);
               comm.sendDelItem(cmd, admin, ilist.getId(), false, item.getId(),
                      item.getOwnerId(), false);
            }
         }

         cmd.save(this);
      }

      // save changes immediately
      ListOfLists.save(this, lists, true);

      // repaint active fragments of this list
      if (doneFragment != null)
         doneFragment.reload();
      if (notDoneFragment != null)
         notDoneFragment.reload();
   }

   /**
    * Move all currently selected entries to another list
    */
   private void moveSelected()
   {
      if (actionMode == null)
         return;

      if (lists == null)
         return;

      ListOfItems ilist = lists.findByIdAdmin(listId, listAdmin);
      if (ilist == null)
         return;

      // Same target selection as copySelected; MoveItemsListener receives the list indexes.
      int listCount = lists.size();
      if (listCount >= 2)
      {
         Vector<Item> checkedItems = ilist.getMarkedItems(true);
         Vector<Item> uncheckedItems = ilist.getMarkedItems(false);
         if (!checkedItems.isEmpty() || !uncheckedItems.isEmpty())
         {
            String [] names = new String[listCount - 1];
            Integer [] ids = new Integer[listCount - 1];
            for(int i =0, pos = 0; i < listCount; ++i)
            {
               ListOfItems otherList = lists.get(i);
               if(otherList != ilist)
               {
                  names[pos] = otherList.getName();
                  ids[pos] = i;
                  ++pos;
                  if(pos == listCount - 1)
                     break;
               }
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(R.string.move_items_to);
            alertDialogBuilder.setItems(names, new MoveItemsListener(this, ids, checkedItems, uncheckedItems));

            AlertDialog alertDialog = alertDialogBuilder.create();
            // show the dialog to choose the destination list
            alertDialog.show();
         }
      }

      // clear selection in the item list
      ilist.clearItemFlags();
      // save changes immediately
      ListOfLists.save(this, lists, true);

      // finish actionmode
      actionMode.finish();
   }

   /**
    * Enter copy entries to mode
    */
   private void startCopyMode()
   {
      if (actionMode != null)
         return;

      actionMode = startActionMode(new ActionMode.Callback() {
         @Override
         public void onDestroyActionMode(ActionMode mode)
         {
            // unset the mode on destroy
            actionMode = null;

            // clear selection in the item list
            clearSelection();
         }

         @Override
         public boolean onPrepareActionMode(ActionMode mode, Menu menu)
         {
            // nothing to do here
            return false;
         }

         @Override
         public boolean onActionItemClicked(ActionMode mode, MenuItem item)
         {
            int id = item.getItemId();

            if (id == R.id.action_select_all)
            {
               // handle clicks on select all actions
               selectAll();
               return true;
            }

            if (id == R.id.action_copy_selected)
            {
               // handle clicks on copy selected actions
               copySelected();
               return true;
            }

            return false;
         }

         @Override
         public boolean onCreateActionMode(ActionMode mode, Menu menu)
         {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_copy_entries, menu);

            return true;
         }
      });
      // switch the fragments to selection mode
      if(actionMode != null)
      {
         if (notDoneFragment != null)
            notDoneFragment.setSelectMode(true);
         if (doneFragment != null)
            doneFragment.setSelectMode(true);
      }
   }

   /**
    * Enter move entries to mode
    */
   private void startMoveMode()
   {
      if (actionMode != null)
         return;

      actionMode = startActionMode(new ActionMode.Callback()
      {
         @Override
         public void onDestroyActionMode(ActionMode mode)
         {
            // unset the mode on destroy
            actionMode = null;

            // clear selection in the item list
            clearSelection();
         }

         @Override
         public boolean onPrepareActionMode(ActionMode mode, Menu menu)
         {
            // nothing to do here
            return false;
         }

         @Override
         public boolean onActionItemClicked(ActionMode mode, MenuItem item)
         {
            int id = item.getItemId();

            if (id == R.id.action_select_all)
            {
               // handle clicks on select all actions
               selectAll();
               return true;
            }

            if (id == R.id.action_move_selected)
            {
               // handle clicks on move selected actions
               moveSelected();
               return true;
            }

            return false;
         }

         @Override
         public boolean onCreateActionMode(ActionMode mode, Menu menu)
         {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_move_entries, menu);

            return true;
         }
      });
      // switch the fragments to selection mode
      if(actionMode != null)
      {
         if (notDoneFragment != null)
            notDoneFragment.setSelectMode(true);
         if (doneFragment != null)
            doneFragment.setSelectMode(true);
      }
   }

   /**
    * Enter delete entries to mode
    */
   private void startDeleteMode()
   {
      if (actionMode != null)
         return;

      actionMode = startActionMode(new ActionMode.Callback() {
         @Override
         public void onDestroyActionMode(ActionMode mode)
         {
            // unset the mode on destroy
            actionMode = null;

            // clear selection in the item list
            clearSelection();
         }

         @Override
         public boolean onPrepareActionMode(ActionMode mode, Menu menu)
         {
            // nothing to do here
            return false;
         }

         @Override
         public boolean onActionItemClicked(ActionMode mode, MenuItem item)
         {
            // get the item id
            int id = item.getItemId();

            if(id == R.id.action_select_all)
            {
               // handle clicks on select all actions
               selectAll();
               return true;
            }

            if(id == R.id.action_delete_selected)
            {
               // handle clicks on delete selected actions
               deleteSelected();
               return true;
            }

            return false;
         }

         @Override
         public boolean onCreateActionMode(ActionMode mode, Menu menu)
         {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_delete_entries, menu);

            return true;
         }
      });
      // switch the fragments to selection mode
      if(actionMode != null)
      {
         if (notDoneFragment != null)
            notDoneFragment.setSelectMode(true);
         if (doneFragment != null)
            doneFragment.setSelectMode(true);
      }
   }

   /**
    * A subclass to handle the confirmation of the all done option
    */
   private class AllDoneConfirmAction implements DialogHelper.ConfirmAction
   {
      /**
       * Mark all not done items as done
       */
      @Override
      public void execute()
      {
         markAllDone();
      }
   }

   /**
    * The clear button of the search view has been clicked
    */
   private void resetPendingScroll()
   {
      // forget the saved top item
      pendingScrollItemId = -1;
   }

   /**
    * The search view has been collapsed
    */
   private void onSearchCollapsed()
   {
      // save for later restoration
      saveTopItemPosition();
   }

   /**
    * Called each time the search text field loses the focus
    */
   private void onSearchFocusLost()
   {
      // save for later restoration
      saveTopItemPosition();
   }

}
