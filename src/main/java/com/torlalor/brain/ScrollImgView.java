package com.torlalor.brain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The colour fast-scroll bar at the right edge of a long list: shows one category stripe per item
 * (drawn by SubListAdapter) and scrolls the list to the item at the touched height
 */
public class ScrollImgView extends ImageView
{
   // true while the fast scroll bar is shown (set by SubListAdapter)
   public boolean scrollEnabled = false;

   // the list scrolled by this bar
   private ListView listView = null;

   // the label bubble showing the category of the touched item
   private TextView tvLabel = null;
   private View frFrame = null;
   private View frBorder = null;
   private View vParent = null;

   // the list shown
   private int listId = -1;
   private String listAdmin = null;
   private boolean checked = false;

   public ScrollImgView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   /**
    * Set the list view to scroll
    *
    * @param lv the list view
    */
   public void setListView(ListView lv)
   {
      listView = lv;
   }

   /**
    * Register the views of the label bubble and the list shown
    *
    * @param label the text view of the label
    * @param frame the frame around the label, moved to the touch height
    * @param border the border of the label, painted in the category color
    * @param parent the view the bubble is placed in
    * @param listId the id of the list
    * @param listAdmin the admin of the list or null
    * @param checked true for the done page
    */
   public void attachViews(TextView label, View frame, View border, View parent, int listId, String listAdmin, boolean checked)
   {
      tvLabel = label;
      frFrame = frame;
      frBorder = border;
      vParent = parent;
      this.listId = listId;
      this.listAdmin = listAdmin;
      this.checked = checked;
   }

   /**
    * Show or hide the label bubble
    *
    * @param visibility View.VISIBLE or View.INVISIBLE
    */
   private void showLabel(int visibility)
   {
      if (tvLabel != null)
         tvLabel.setVisibility(visibility);
      if (frFrame != null)
         frFrame.setVisibility(visibility);
      if (frBorder != null)
         frBorder.setVisibility(visibility);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      if (!scrollEnabled || listView == null)
      {
         showLabel(View.INVISIBLE);
         return false;
      }

      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
      {
         // released: hide the label again
         showLabel(View.INVISIBLE);
         return true;
      }
      if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)
         return true;

      int count = listView.getCount();
      int height = getHeight();
      if (count <= 0 || height <= 0)
         return true;

      // the item at the touched height
      float y = event.getY();
      int idx = (int)(y / height * count);
      if (idx < 0)
         idx = 0;
      if (idx >= count)
         idx = count - 1;
      listView.setSelection(idx);

      // get the category label of that item
      ListOfLists lists = ListOfLists.getInstance(getContext());
      ListOfItems ilist = lists != null ? lists.findByIdAdmin(listId, listAdmin) : null;
      if (ilist == null || tvLabel == null)
         return true;
      int color = ilist.getFilteredItemColor(checked, idx);
      String[] labels = ilist.getColumnLabels();
      if (color + 1 >= 0 && color + 1 < labels.length)
         tvLabel.setText(labels[color + 1]);
      if (frBorder != null)
      {
         int clr = Item.colorForIndex(color, ilist.getColorMapping());
         if (clr != -1)
            frBorder.setBackgroundColor(clr);
      }

      // place the bubble at the touch height within the parent
      View bubble = frFrame != null ? frFrame : tvLabel;
      if (vParent != null)
      {
         int[] loc = new int[2];
         vParent.getLocationOnScreen(loc);
         float top = event.getRawY() - loc[1] - bubble.getHeight() / 2;
         float max = vParent.getHeight() - bubble.getHeight();
         if (top > max)
            top = max;
         if (top < 0)
            top = 0;
         bubble.setY(top);
      }
      showLabel(View.VISIBLE);

      return true;
   }
}
