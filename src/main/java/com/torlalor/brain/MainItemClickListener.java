/*
 * Forwards a tapped row's position to the activity's openList, opening the matching list; with a
 * null activity, clicks do nothing.
 */
package com.torlalor.brain;

import android.view.View;
import android.widget.AdapterView;

public class MainItemClickListener implements AdapterView.OnItemClickListener {

    public MainItemClickListener(MainActivity activity) { this.activity = activity; }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (activity != null)
            activity.openList(position);
    }

    private MainActivity activity;
}
