/*
 * Supplies the rows for one list's items, read through the filtered view of the ListOfItems found
 * by id and admin; secondary selects the part whose rows default to checked. getCount adds an
 * optional help row at the top and, without a license, caps the list at twenty items plus a trial
 * row; getView lays out the same positions. When licensed and the count changes, getCount also
 * switches a fast-scroll strip on or off and redraws its bitmap from the item colors. refresh
 * marks the count dirty and notifies the single registered observer, which makes the list call
 * getCount and getView again.
 */
package com.torlalor.brain;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SubListAdapter extends BaseAdapter {
  public interface ScrollListener {
    void onScroll(float relX, float relY);
  }

  private ScrollListener scrollListener = null;

  private Context context;
  private ImageView scrollImage;
  private LinearLayout scrollContainer;
  private DataSetObserver observer;
  private int listId;
  private String listAdmin;
  private boolean licensed = false;
  /**
   * Row count from the last time the scroll state was evaluated; -1 forces the first evaluation.
   */
  private int lastCount = -1;
  private boolean fastScrollActive = false;
  private boolean secondary;
  private boolean darkMode;
  /**
   * Set by refresh so getCount re-evaluates the scroll state even when the count is unchanged.
   */
  private boolean countDirty = false;
  private boolean landscape = false;
  private boolean checkboxesHidden = false;
  /**
   * Time of the last refresh; getView inflates fresh rows instead of reusing them for one second
   * after it.
   */
  private long lastRefreshTime = 0;
  private ListOfLists lists;
  private ListOfItems items;
  private boolean halfRow = false;

  public SubListAdapter(
      Context context, int id, String admin,
      ImageView scrollImage,
      LinearLayout scrollContainer,
      boolean secondary, boolean landscape,
      ScrollListener sl)
  {
    this.licensed = BrainUtils.checkLicense(context, false);
    this.context = context;
    this.listId = id;
    this.listAdmin = admin;
    this.scrollImage = scrollImage;
    this.scrollContainer = scrollContainer;
    this.secondary = secondary;
    this.landscape = landscape;
    this.darkMode = BrainUtils.isDarkTheme(context);
    this.lists = ListOfLists.getInstance(context);
    if (lists != null)
      this.items = lists.findByIdAdmin(listId, listAdmin);
    scrollListener = sl;

    // halfRow is only read when the complete-row preference is on; in getView it makes the
    // checkboxes non-clickable.
    halfRow = false;
    SharedPreferences sp =
        PreferenceManager.getDefaultSharedPreferences(context);
    if (sp.getBoolean("pref_key_complete_row", false))
      halfRow =
        PreferenceManager.getDefaultSharedPreferences(context).
          getBoolean("pref_key_half_row", false);
  }

  /**
   * Draws the fast-scroll strip as a one-pixel-wide bitmap in which each row gets k pixel rows,
   * keeping the height near 1024. For example, 100 rows give k = 10 and a height of 1000, and 2000
   * rows give k = 1 and a height of 2000. Mapped colors are drawn at alpha 224; unmapped ones are
   * faint white on a dark theme and faint black otherwise. With fast scroll off, the strip is a
   * single transparent pixel.
   */
  private void updateScrollBitmap() {
    if (scrollImage == null)
      return;
    Bitmap bm = null;
    if (lastCount > 0 && fastScrollActive) {
      final int MAX_SIZE = 1024;
      int k = MAX_SIZE/lastCount;
      if (k < 1)
        k = 1;
      int h = lastCount*k;
      int [] data = new int[h];
      int idx = 0;
      for (int i = 0; i < lastCount; ++i) {
        int colorIdx =
          items.getFilteredItemColor(secondary, i);
        int color =
          Item.colorForIndex(colorIdx, items != null ?
              items.getColorMapping() : null);
        if (color == -1)
          color = (darkMode ? 0x32FFFFFF : 0x18000000);
        else
          color = (color & 0xFFFFFF) | (224 << 24);
        for (int j = 0; j < k; ++j)
          data[idx++] = color;
      }
      bm = Bitmap.createBitmap(data, 1, h, Bitmap.Config.ARGB_8888);
    }
    else {
      int [] data = new int[1];
      data[0] = 0;
      bm = Bitmap.createBitmap(data, 1, 1, Bitmap.Config.ARGB_8888);
    }
    scrollImage.setImageBitmap(bm);
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  public void setCheckboxesHidden(boolean hidden) {
    checkboxesHidden = hidden;
    refresh();
  }

  public void notifyScroll(float relX, float relY) {
    if (scrollListener != null)
      scrollListener.onScroll(relX, relY);
  }

  /**
   * Re-reads the license, which decides the row cap, and records the time used by the recycling
   * check in getView.
   */
  public void refresh() {
    licensed = BrainUtils.checkLicense(context, false);
    countDirty = true;
    lastRefreshTime = System.currentTimeMillis();
    if (items != null)
      items.refreshFilter();
    if (observer != null)
      observer.onChanged();
  }

  /**
   * Unlicensed lists show at most 21 rows: 20 items and the trial row that getView puts at index
   * 20. A help row, when its text is set, adds one more at the top.
   */
  public int getCount() {
    if (items == null)
      return 0;
    int count = items.getFilteredItemCount(secondary);
    if (!licensed && count > 21)
      count = 21;
    boolean haveHelp = false;
    if ((!secondary && ListActivity.SubListFragment.helpNotDone != null) ||
        (secondary && ListActivity.SubListFragment.helpDone != null))
    {
      haveHelp = true;
      ++count;
    }
    // The scroll state is only re-evaluated when licensed with a strip image and when the count
    // changed or refresh ran. Fast scroll needs the preference on, no help row, and at least 25
    // items before filtering. Switching it on or off changes the container's right padding and the
    // strip view's scrollEnabled flag.
    if (licensed && scrollImage != null &&
        (count != lastCount || countDirty))
    {
      lastCount = count;
      boolean fs = PreferenceManager.
          getDefaultSharedPreferences(context).
            getBoolean("pref_key_fastscroll", true);
      if (haveHelp)
        fs = false;
      int origCount = items.getItemCount(secondary);
      if (fs && origCount >= 25) {
        if (!fastScrollActive) {
          if (scrollContainer != null) {
            int px = (int)(context.getResources().
                getDimension((landscape ?
                    R.dimen.ll_scroll_margin_right_land :
                    R.dimen.ll_scroll_margin_right)) + 0.5f);
            scrollContainer.setPadding(0, 0, px, 0);
          }
          fastScrollActive = true;
          if (scrollImage instanceof ScrollImgView)
            ((ScrollImgView)scrollImage).scrollEnabled = true;
        }
      }
      else if ((!fs || origCount < 25) &&
          fastScrollActive)
      {
        if (scrollContainer != null) {
          int px = (int)(context.getResources().
              getDimension(R.dimen.ll_scroll_padding_right) + 0.5f);
          scrollContainer.setPadding(0, 0, px, 0);
        }
        fastScrollActive = false;
        if (scrollImage instanceof ScrollImgView)
          ((ScrollImgView)scrollImage).scrollEnabled = false;
      }
      updateScrollBitmap();
    }
    countDirty = false;
    return count;
  }

  public Object getItem(int position) {
    return null;
  }

  public long getItemId(int position) {
    return 0;
  }

  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (items == null)
      return null;

    // Position 0 is the help row when help text is set for this part; later positions are shifted
    // down by one so they index the filtered items.
    if (!secondary && ListActivity.SubListFragment.helpNotDone != null) {
      if (position == 0) {
        View helpView =
            LayoutInflater.from(context).inflate(
                R.layout.help_list_entry, parent, false);
        TextView tvHelp =
            (TextView) helpView.findViewById(R.id.tvHelp);
        if (tvHelp != null)
          tvHelp.setText(ListActivity.SubListFragment.helpNotDone);
        return helpView;
      }
      --position;
    }
    else if (secondary && ListActivity.SubListFragment.helpDone != null) {
      if (position == 0) {
        View helpView =
            LayoutInflater.from(context).inflate(
                R.layout.help_list_entry, parent, false);
        TextView tvHelp =
            (TextView) helpView.findViewById(R.id.tvHelp);
        if (tvHelp != null)
          tvHelp.setText(ListActivity.SubListFragment.helpDone);
        return helpView;
      }
      --position;
    }
    // Without a license the 21st item row becomes the trial notice, and getCount ends the list
    // right after it. The notice asks for a license update when refreshLicense returns true.
    if (!licensed && position == 20) {
      View trialView =
          LayoutInflater.from(context).inflate(
              R.layout.trial_list_entry, parent, false);
      TextView tvTrial =
          (TextView) trialView.findViewById(R.id.tvTrialTxt);
      if (tvTrial != null) {
        int trialTextId = R.string.trial_more_entries;
        if (BrainUtils.refreshLicense(context, false))
          trialTextId = R.string.update_license;
        tvTrial.setText(trialTextId);
      }
      return trialView;
    }

    View view = null;
    boolean was_recycled = false;
    boolean firstShown = false;
    // A SubListItemView is reused unless the clock reads less than a second after the last
    // refresh; in that window each row is inflated anew. A reused row gets its background cleared
    // and its text size restored.
    if (convertView != null && convertView instanceof SubListItemView) {
      long currentTime = System.currentTimeMillis();
      if (lastRefreshTime > 0 && lastRefreshTime < currentTime &&
          currentTime - lastRefreshTime < 1000)
      {
        was_recycled = false;
      }
      else {
        was_recycled = true;
        view = convertView;
        firstShown = true;
      }
    }
    if (view == null) {
      LayoutInflater inflater =
          LayoutInflater.from(context);
      view = inflater.inflate(R.layout.sub_list_item, parent, false);
    }
    Item item = items.getFilteredItem(secondary, position);
    if (item != null) {
      if (firstShown)
        view.setBackgroundColor(Color.TRANSPARENT);
      // With checkboxes hidden, deleted items are marked by a translucent blue background.
      if (checkboxesHidden && item.isDeleted())
        view.setBackgroundColor(0x4033B5E5);
      TextView tv = (TextView) view.findViewById(R.id.sub_list_what);
      if (tv != null) {
        if (was_recycled && tv instanceof SingleLineTextView) {
          SingleLineTextView stv = (SingleLineTextView) tv;
          stv.restoreTextSize();
        }
        tv.setText(item.getLocation());
      }
      tv = (TextView) view.findViewById(R.id.sub_list_amount);
      if (tv != null) {
        // Amount and unit are joined with a space: "2" and "kg" give "2 kg", and a null or empty
        // amount gives "kg". If both are missing, the default amount string is shown.
        String number = item.getAmount();
        String unit = item.getUnit();
        if (unit != null) {
          if (number == null)
            number = unit;
          else {
            if (number.length() > 0)
              number += " ";
            number += unit;
          }
        }
        if (number == null || number.length() == 0)
          number = context.getString(R.string.amount_default);
        tv.setText(number);
      }
    }

    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbCheck);
    if (checkBox != null) {
      // A negative stored state keeps the default, which is checked only in the secondary part.
      // The tag stores the filtered position mapped through mapFilteredIndex.
      boolean checked = secondary;
      if (item != null) {
        int dbChecked = item.getChecked();
        if (dbChecked >= 0)
          checked = (dbChecked != 0);
      }
      checkBox.setChecked(checked);
      checkBox.setTag(
        R.id.tag_list_position, items.mapFilteredIndex(secondary, position));
      // The checkbox never takes focus; with halfRow it also ignores clicks.
      checkBox.setFocusable(false);
      if (halfRow)
        checkBox.setClickable(false);
      if (checkboxesHidden)
        checkBox.setVisibility(View.INVISIBLE);
      else
        checkBox.setVisibility(View.VISIBLE);
    }

    ImageView iv = (ImageView) view.findViewById(R.id.ivColor);
    if (iv != null) {
      // The chip stays invisible when no item is found. A negative or unmapped color index shows a
      // faint chip, white at alpha 0.2 on a dark theme and black at 0.094 otherwise.
      float alpha = 0.0f;
      if (item != null) {
        int colorIdx = item.getColor();
        if (colorIdx >= 0) {
          final int color =
              Item.colorForIndex(colorIdx, items.getColorMapping());
          if (color != -1) {
            iv.setColorFilter(color);
            alpha = 0.99f;
          }
          else {
            iv.setColorFilter(darkMode ?
                Color.WHITE :
                Color.BLACK);
            alpha = (darkMode ?
                0.2f :
                  0.094f);
          }
        }
        else {
          iv.setColorFilter(darkMode ?
              Color.WHITE :
              Color.BLACK);
          alpha = (darkMode ?
              0.2f :
                0.094f);
        }
      }
      iv.setAlpha(alpha);
      // A long press on the chip asks the current ListActivity to open the color picker for this
      // filtered position, already shifted past the help row.
      final int rowPos = position;
      iv.setOnLongClickListener(new View.OnLongClickListener(){
        public boolean onLongClick(View v){
          if (ListActivity.current != null)
            ListActivity.current.showColorPicker(rowPos, secondary);
          return true;
        }
      });
    }

    // The row view receives its checkbox, its chip and this adapter as its touchListener.
    if (view instanceof SubListItemView) {
      SubListItemView silv = (SubListItemView) view;
      silv.checkBox = checkBox;
      silv.imageView = iv;
      silv.touchListener = this;
    }
    return view;
  }

  public int getViewTypeCount() {
    return 1;
  }

  public boolean hasStableIds() {
    return false;
  }

  /**
   * Calls getCount, so it can also update the fast-scroll state.
   */
  public boolean isEmpty() {
    return getCount() == 0;
  }

  public boolean isEnabled(int position) {
    return true;
  }

  public void registerDataSetObserver(DataSetObserver observer) {
    this.observer = observer;
  }

  /**
   * Clears the observer only if it is the registered one.
   */
  public void unregisterDataSetObserver(DataSetObserver observer) {
    if (this.observer == observer)
      this.observer = null;
  }
}
