package com.torlalor.brain;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Vector;

// list view that shows an odd number of items and selects the item closest to its center
public class SortListView extends ListView {
    public SortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private SortAdapter adapter;
    private View headerView;
    private boolean firstScroll = true;

    public void attachAdapter(SortAdapter adapter, View header) {
        this.adapter = adapter;
        this.headerView = header;
        super.setAdapter(adapter);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount <= 0)
                    return;

                int height = getHeight();
                if (firstScroll) {
                    firstScroll = false; // only on the first scroll event
                    // first determine how much space each individual item takes
                    View v1 = getChildAt(0), v2 = getChildAt(1);
                    int firstTop = v1.getTop();
                    int rowHeight = v2.getTop() - firstTop;

                    // header view, if present, reduces the available height
                    int extra = 0;
                    if (headerView != null) {
                        headerView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        extra = headerView.getMeasuredHeight();
                        // plus a margin of 20dp
                        extra += (int) (20.0f * Resources.getSystem().getDisplayMetrics().density);
                    }

                    int fill = (height - extra) / rowHeight;
                    int rest = (height - extra) % rowHeight;

                    // the last item may be displayed only partially, in this case cut it
                    int last = (rowHeight * 95) / 100; // last item must be displayed at least 95%
                    if (rest < last)
                        fill--;
                    // center item plus an even number of items around it
                    if (fill % 2 == 1)
                        fill--;
                    int total = fill;
                    rest = rowHeight * total + last;

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    params.height = rest;
                    setLayoutParams(params);

                    // tell the adapter how many items we can display
                    adapter.initOffset(total + 1);
                } else {
                    // find the visible item whose center is closest to the center of the list
                    int selectedIndex = firstVisibleItem + visibleItemCount / 2;
                    int minDeviation = -1;
                    for (int i = 0; i < visibleItemCount; i++) {
                        View v = getChildAt(i);
                        int vertPos = v.getTop() + v.getHeight() / 2;
                        int deviation = vertPos - height / 2;
                        if (deviation < 0)
                            deviation = -deviation;
                        if (i == 0) {
                            minDeviation = deviation;
                        } else if (deviation < minDeviation) {
                            minDeviation = deviation;
                            selectedIndex = firstVisibleItem + i;
                        } else {
                            break; // deviation grows again
                        }
                    }

                    adapter.moveItem(firstVisibleItem, selectedIndex);
                }
            }
        });
    }

    public void setItems(Vector<Item> items, int startIndex, int colorIndex) {
        if (adapter != null) {
            adapter.setItems(items, startIndex, colorIndex);
        }
    }

    public Item.ColorAndWeight getColorAndWeight() {
        if (adapter != null)
            return adapter.computeColorAndWeight();
        return null;
    }

    public Vector<Item> getItems() {
        if (adapter != null)
            return adapter.getItems();
        return null;
    }
}
