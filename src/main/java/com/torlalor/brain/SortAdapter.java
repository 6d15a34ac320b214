/*
 * Feeds a list view used to drag one item to a new place among its siblings. The item list is
 * padded with offset blank rows above and below, so list row r shows item r - offset and the first
 * and last items can reach the middle of the screen. setItems loads the items and the index of the
 * moving item. moveItem shifts that item as the user scrolls and repaints only the visible rows it
 * passed. computeColorAndWeight then yields a sort key between the item's new neighbours.
 * initOffset must run before setItems, because it overwrites the row count with the padding alone.
 */
package com.torlalor.brain;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class SortAdapter extends BaseAdapter {
  /**
   * Items in display order; the entry at index position is the one being moved.
   */
  private Vector<Item> items = null;
  private DataSetObserver dataObserver;
  /**
   * Index into items of the moving item, without the offset padding.
   */
  private int position = 0;
  /**
   * List row, offset included, last highlighted by moveItem; -1 after setItems, so the next move
   * is never skipped.
   */
  private int highlightPos = -1;
  private int highlightBgColor = 0;
  private int highlightTextColor = 0;
  private int currentColor = -1;
  /**
   * Row count reported by getCount: the padding on both sides plus the items.
   */
  private int itemCount = 100;
  /**
   * Blank rows placed above and below the items, half the visible row count.
   */
  private int offset = 0;
  private Context context = null;
  private ImageView startImage = null;
  private ImageView endImage = null;
  private SortListView listView = null;
  private int [] colors = null;
  private boolean offsetInitialized = false;
  private boolean circular = false;

  /**
   * Picks the background and text colors for the moving row. A color index that is negative or has
   * no entry in colors falls back to the theme's no-category color, with white text on a dark
   * theme and near-black text otherwise; a mapped color gets white text.
   */
  private void updateHighlightColor(int color) {
    if (color >= 0) {
      highlightBgColor = Item.colorForIndex(color, colors);
      // -1: no color assigned to this index
      if (highlightBgColor != -1) {
        highlightTextColor = Color.WHITE;
      } else {
        highlightTextColor = (BrainUtils.isDarkTheme(context) ?
          Color.WHITE : 0xFF181818);
        highlightBgColor = BrainUtils.getThemeColor(
          context, R.attr.clrNoCat);
      }
    }
    else {
      highlightTextColor = (BrainUtils.isDarkTheme(context) ?
        Color.WHITE : 0xFF181818);
      highlightBgColor = BrainUtils.getThemeColor(
          context, R.attr.clrNoCat);
    }
  }

  public SortAdapter(
    Context c, SortListView l, ImageView sImage, ImageView eImage,
    boolean circ, int cols[])
  {
    context = c;
    listView = l;
    startImage = sImage;
    endImage = eImage;
    circular = circ;
    colors = cols;
  }

  /**
   * The new key lies between the keys of the items now before and after the moving one; at either
   * end the missing neighbour's key is passed as "". The color is the one given to setItems.
   */
  public Item.ColorAndWeight computeColorAndWeight() {
    String leftW = "";
    if (position > 0)
      leftW = items.elementAt(position - 1).getWeight();
    String rightW = "";
    if (position < items.size() - 1)
      rightW = items.elementAt(position + 1).getWeight();
    String newW = Item.midSortKey(leftW, rightW);
    return new Item.ColorAndWeight(currentColor, newW);
  }

  public Vector<Item> getItems() {
    return items;
  }

  /**
   * pos is a list row including the padding. It is clamped to the rows that hold items: with
   * offset 5 and 10 items it ends up in 5..14. In circular mode the ends are pulled one step
   * inward, to 6..13, so the item never becomes first or last.
   */
  public void moveItem(int firstVisibleItem, int pos) {
    if (items == null)
      return;
    if (pos - offset < 0)
      pos = offset;
    else if (pos - offset >= items.size())
      pos = offset + items.size() - 1;
    if (circular) {
      if (pos == offset)
        ++pos;
      else if (pos == offset + items.size() - 1)
        --pos;
    }
    if (pos == highlightPos)
      return;
    // start and end span the item indices between the old and new place in ascending order, so the
    // loop below repaints every row whose content shifted.
    int start = position, end = pos - offset;
    if (position > end) {
      int temp = end;
      end = start;
      start = temp;
    }
    // Removing and reinserting moves the item, and every item in between shifts by one place.
    Item item = items.elementAt(position);
    items.remove(position);
    position = pos - offset;
    items.insertElementAt(item, position);
    // The edge images fade by how close the item is to each end. Position 3 of 10 items gives beta
    // 3/9 = 0.33, so the start image gets alpha 0.10 and the end image 0.05. beta is kept off 0
    // and 1 so neither alpha reaches exactly zero.
    if (items.size() >= 3) {
      float beta = ((float)position)/(float)(items.size() - 1);
      if (beta > 0.999f)
        beta = 0.999f;
      if (beta < 0.001f)
        beta = 0.001f;
      if (startImage != null)
        startImage.setAlpha(0.15f*(1.0f - beta));
      if (endImage != null)
        endImage.setAlpha(0.15f*beta);
    }
    highlightPos = pos;
    // Rows are repainted in place instead of through notifyDataChanged. getChildAt takes an index
    // relative to the first visible row, and rows scrolled out of view return null and are
    // skipped.
    for (int i = start; i <= end; ++i) {
      boolean isCurrent = (i + offset == highlightPos);
      View v = listView.getChildAt(offset + i - firstVisibleItem);
      if (v == null)
        continue;
      v.setBackgroundColor(isCurrent ? highlightBgColor : Color.TRANSPARENT);
      TextView tv = (TextView) v.findViewById(R.id.sortitem_sub_list_what);
      if (tv != null) {
        tv.setText(items.elementAt(i).getLocation());
        tv.setTextColor(isCurrent ? highlightTextColor :
          BrainUtils.getThemeColor(context, R.attr.clrNoCatText));
      }
      // In circular mode each row shows its own color chip, hidden with alpha 0 on the highlighted
      // row.
      if (circular) {
        ImageView iv =
          (ImageView) v.findViewById(R.id.sortitem_iv_color);
        if (iv != null) {
          int rgb = Item.colorForIndex(
            items.elementAt(i).getColor(), colors);
          if (rgb == -1)
            rgb = BrainUtils.getThemeColor(context, R.attr.clrNoCat);
          iv.setColorFilter(rgb);
          iv.setAlpha(isCurrent ?
            0.0f : 0.99f);
        }
      }
    }
  }

  /**
   * Runs once; later calls are ignored even if the visible row count changes. With 11 visible
   * rows, offset is 5 and the count is 10 padding rows until setItems adds the items.
   */
  public void initOffset(int visibleRows) {
    if (!offsetInitialized) {
      offsetInitialized = true;
      offset = visibleRows/2;
      itemCount = 2*offset;
    }
  }

  /**
   * pos is the index of the moving item within list. The edge images are shown at alpha 0.15 only
   * when there is more than one item.
   */
  public void setItems(Vector<Item> list, int pos, int color) {
    boolean first = (items == null);
    if (startImage != null)
      startImage.setAlpha(list.size() > 1 ?
        0.15f : 0.0f);
    if (endImage != null)
      endImage.setAlpha(list.size() > 1 ?
        0.15f : 0.0f);
    items = list;
    itemCount = 2*offset + items.size();
    position = pos;
    highlightPos = -1;
    currentColor = color;
    updateHighlightColor(color);
    notifyDataChanged();
    // Selecting row pos puts it at the top, so item pos, which sits offset rows further down,
    // lands in the middle. On the first load the selection is posted to the view's message queue
    // instead of being applied at once.
    if (first) {
      listView.post(new Runnable() {
        public void run() {
          listView.setSelection(0);
          listView.setSelection(pos);
        }
      });
    }
    else {
      listView.setSelection(0);
      listView.setSelection(pos);
    }
  }

  @Override
  public int getCount() {
    return itemCount;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int itemPos, View convertView, ViewGroup parent) {
    View view = null;
    if (convertView == null) {
      LayoutInflater inflater =
        LayoutInflater.from(context);
      view = inflater.inflate(
        R.layout.sub_list_item_sort, parent, false);
    }
    else
      view = convertView;
    // itemPos becomes an item index; rows in the padding fall outside 0..size-1 and get an
    // invisible chip and empty text.
    itemPos -= offset;
    boolean isCurrent = (itemPos + offset == highlightPos);
    ImageView iv = (ImageView) view.findViewById(R.id.sortitem_iv_color);
    if (iv != null) {
      if (items == null ||
          itemPos < 0 || itemPos >= items.size())
      {
        iv.setColorFilter(Color.BLACK);
        iv.setAlpha(0.0f);
      }
      else {
        // Outside circular mode every chip shows the moving item's highlight color.
        int rgb = highlightBgColor;
        if (circular) {
          rgb = Item.colorForIndex(
            items.elementAt(itemPos).getColor(), colors);
          if (rgb == -1)
            rgb = BrainUtils.getThemeColor(context, R.attr.clrNoCat);
        }
        iv.setColorFilter(rgb);
        iv.setAlpha(0.99f);
      }
    }
    view.setBackgroundColor(isCurrent ? highlightBgColor : Color.TRANSPARENT);
    TextView tv = (TextView) view.findViewById(R.id.sortitem_sub_list_what);
    if (tv != null) {
      if (items == null ||
          itemPos < 0 || itemPos >= items.size())
        tv.setText("");
      else {
        tv.setText(items.elementAt(itemPos).getLocation());
        tv.setTextColor(isCurrent ? highlightTextColor :
          BrainUtils.getThemeColor(context, R.attr.clrNoCatText));
      }
    }
    return view;
  }

  public void notifyDataChanged() {
    if (dataObserver != null)
      dataObserver.onChanged();
  }

  /**
   * Only the last registered observer is kept, and unregistering leaves it in place;
   * notifyDataChanged calls it directly.
   */
  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    dataObserver = observer;
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
  }
}
