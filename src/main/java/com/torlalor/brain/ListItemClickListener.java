/*
 * Forwards list item taps to the owning ListActivity, passing the position, the tapped view and a
 * fixed flag saying whether this listener serves the secondary list.
 */
package com.torlalor.brain;

import android.view.View;
import android.widget.AdapterView;

public class ListItemClickListener implements AdapterView.OnItemClickListener {
  private ListActivity activity;
  private boolean secondary;

  public ListItemClickListener(ListActivity activity, boolean sec) {
    this.activity = activity;
    this.secondary = sec;
  }

  @Override
  public void onItemClick(AdapterView<?> a, View v, int position, long id) {
    // With a null activity, taps are silently ignored.
    if (activity != null)
      activity.onItemClick(position, secondary, v);
  }
}
