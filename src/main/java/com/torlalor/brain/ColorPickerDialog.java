/*
 * Shows a modal dialog in which the user reorders colour categories, using a scrollable column of
 * fifteen labelled colour slots beside a draggable SortListView. show() inflates and wires the
 * views. After layout, selectNextSlot highlights and centres the slot for the starting colour and
 * fills the list through populateList, and tapping a slot re-highlights it through highlightSlot.
 * The caller's sortingOrder array is shared state: the Done button reads the list's row order,
 * saveColors writes it back into that array, and the array is passed to the listener. The dialog
 * field stays non-null while a dialog is open, which stops show() from opening a second one.
 */
package com.torlalor.brain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.Vector;

public class ColorPickerDialog {

    /**
     * Callback for the owner. onColorsChanged receives the rewritten order after Done, and
     * onDismissed is called once each time the dialog closes, whether through Done or any other
     * dismissal.
     */
    public interface ColorPickerListener {
        void onColorsChanged(int[] sortingOrder);
        void onDismissed();
    }

    /**
     * The arrays are kept by reference, so saveColors later overwrites the caller's own
     * sortingOrder. labels is read at colour index plus one, so its entry 0 belongs to the colour
     * that sortOrderAt returns for position -1.
     */
    public ColorPickerDialog(Activity activity, int[] sortingOrder, int[] colorMapping, String[] labels, ColorPickerListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.sortingOrder = sortingOrder;
        this.colorMapping = colorMapping;
        this.labels = labels;
    }

    /**
     * Maps a tapped slot button to its position and draws the theme highlight behind that slot's
     * frame while clearing every other frame. It then rebuilds or reselects the list for the
     * colour at that position. An unknown id clears all highlights and stops there.
     */
    private void highlightSlot(ScrollView scrollView, int btnId, SortListView sortListView) {
        int[] allButtonIds = new int[] {
                R.id.cp_btn0, R.id.cp_btn1, R.id.cp_btn2, R.id.cp_btn3, R.id.cp_btn4, R.id.cp_btn5, R.id.cp_btn6, R.id.cp_btn7, R.id.cp_btn8, R.id.cp_btn9, R.id.cp_btn10, R.id.cp_btn11, R.id.cp_btn12, R.id.cp_btn13, R.id.cp_btn14
        };
        int[] allFrameIds = new int[] {
                R.id.cp_frm0, R.id.cp_frm1, R.id.cp_frm2, R.id.cp_frm3, R.id.cp_frm4, R.id.cp_frm5, R.id.cp_frm6, R.id.cp_frm7, R.id.cp_frm8, R.id.cp_frm9, R.id.cp_frm10, R.id.cp_frm11, R.id.cp_frm12, R.id.cp_frm13, R.id.cp_frm14
        };
        // -1 marks "not found"; it never matches a frame index, so every frame ends up
        // transparent.
        int btnIndex = -1;
        for (int idx = 0; idx < allButtonIds.length; ++idx) {
            if (allButtonIds[idx] == btnId) {
                btnIndex = idx;
                break;
            }
        }
        for (int idx = 0; idx < allFrameIds.length; ++idx) {
            View frame = scrollView.findViewById(allFrameIds[idx]);
            if (frame != null) {
                int frameColor = (idx == btnIndex) ? BrainUtils.getThemeColor(activity,R.attr.clrNoCatText) : Color.TRANSPARENT;
                frame.setBackgroundColor(frameColor);
            }
        }
        if (btnIndex < 0)
            return;
        // Slot positions are offset by one from sort positions: slot 0 asks for position -1, and
        // slot 3 asks for position 2.
        populateList(Item.sortOrderAt(btnIndex - 1,sortingOrder),sortListView);
    }

    /**
     * Runs once after the dialog has been laid out. It selects the colour in the list, then
     * highlights the colour's slot and scrolls the slot column towards it.
     */
    private void selectNextSlot(ScrollView scrollView, int color, SortListView sortListView) {
        populateList(color, sortListView);
        // Only colour values from -1 to 13 get a highlighted slot; any other value just fills the
        // list.
        if (color + 1 < 0)
            return;
        if (color + 1 >= 15)
            return;
        // Turns the colour back into a slot by adding one to its sort position, the inverse of the
        // offset used in highlightSlot.
        int indexInSortOrder = Item.indexInSortOrder(color, sortingOrder) + 1;
        int[] allFrameIds = new int[] {
                R.id.cp_frm0, R.id.cp_frm1, R.id.cp_frm2, R.id.cp_frm3, R.id.cp_frm4, R.id.cp_frm5, R.id.cp_frm6, R.id.cp_frm7, R.id.cp_frm8, R.id.cp_frm9, R.id.cp_frm10, R.id.cp_frm11, R.id.cp_frm12, R.id.cp_frm13, R.id.cp_frm14
        };
        View frame = scrollView.findViewById(allFrameIds[indexInSortOrder]);
        if (frame != null) {
            int frameColor = BrainUtils.getThemeColor(activity,R.attr.clrNoCatText);
            frame.setBackgroundColor(frameColor);
        }
        View scrollElement = scrollView.findViewById(R.id.cp_scrollview_child);
        int scrollContainerHeight = scrollView.getHeight();
        int scrollElementHeight = scrollElement.getHeight();
        // No scrolling happens when the whole column already fits. Otherwise each slot is taken as
        // a fifteenth of the column height. With a 1500 px column in a 600 px viewport and slot 3,
        // this gives 300 + 50 - 300 = 50, so from the top the slot's centre lands in the middle of
        // the viewport.
        if (scrollElementHeight > scrollContainerHeight) {
            int scrollElementEntryHeight = scrollElementHeight / 15;
            int scrollToPos = indexInSortOrder * scrollElementEntryHeight;
            scrollToPos += scrollElementEntryHeight / 2;
            scrollToPos -= scrollContainerHeight / 2;
            scrollView.scrollBy(0,scrollToPos);
        }
    }

    /**
     * Builds the sort list on first use and otherwise only moves its selection, so selIndex ends
     * as the row holding the colour. Does nothing without a list view.
     */
    private void populateList(int color, SortListView sortListView) {
        if (sortListView == null)
            return;
        int selIndex;
        {
            // Fallback selection for a freshly built list, where row order equals slot order.
            selIndex = Item.indexInSortOrder(color, sortingOrder) + 1;
        }
        Vector<Item> items = sortListView.getItems();
        // An existing list may already have been reordered by dragging, so the code searches for
        // the colour's row instead of computing it. If no row matches, the computed index stays.
        if (items != null) {
            for (int idxItems = 0; idxItems < items.size(); ++idxItems) {
                if (items.elementAt(idxItems).getColor() == color) {
                    selIndex = idxItems;
                    break;
                }
            }
        } else {
            // Builds fifteen rows in the current sort order, with row i holding the colour at sort
            // position i - 1. A colour without a label gets the generic no_label text.
            items = new Vector<Item>();
            for (int idx = 0; idx < 15; ++idx) {
                int colorIndex = Item.sortOrderAt(idx - 1, sortingOrder);
                String label = labels[colorIndex + 1];
                if (label == null || label.isEmpty())
                    label = activity.getResources().getString(R.string.no_label);
                Item item = new Item();
                item.setLocation(label);
                item.setColor(colorIndex);
                items.add(item);
            }
        }
        sortListView.setItems(items, selIndex, color);
    }

    /**
     * Writes the dragged order back: rows 1 to 13 go to sortingOrder positions 0 to 12, and the
     * first and last rows are not stored. A list of any size other than fifteen is ignored without
     * notifying. An array of another length is left unchanged but is still reported.
     */
    private void saveColors(Vector<Item> items) {
        if (items == null)
            return;
        if (items.size() != 15)
            return;
        if (sortingOrder == null)
            sortingOrder = new int[items.size()-2];
        if (sortingOrder.length == items.size() - 2) {
            for (int idx = 1; idx < items.size() - 1; ++idx) {
                int colorIndex = items.elementAt(idx).getColor();
                sortingOrder[idx-1] = colorIndex;
            }
        }
        // The listener receives the array object the dialog was built with, or a new one if none
        // was given.
        listener.onColorsChanged(sortingOrder);
    }

    /**
     * Clears the dismiss listener before cancelling, so onDismissed fires only once, from here,
     * and not a second time through the listener set in show().
     */
    public void dismiss() {
        if (dialog != null) {
            listener.onDismissed();
            dialog.setOnDismissListener(null);
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * Does nothing while a dialog is already open. The colour argument picks the slot that is
     * highlighted and scrolled to once the dialog is on screen.
     */
    public void show(final int color) {
        if (dialog != null)
            return;
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        int[] allButtonIds = new int[] {
                R.id.cp_btn0, R.id.cp_btn1, R.id.cp_btn2, R.id.cp_btn3, R.id.cp_btn4, R.id.cp_btn5, R.id.cp_btn6, R.id.cp_btn7, R.id.cp_btn8, R.id.cp_btn9, R.id.cp_btn10, R.id.cp_btn11, R.id.cp_btn12, R.id.cp_btn13, R.id.cp_btn14
        };
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.color_picker_dlg_ex,null);
        final SortListView sortListView = (SortListView) dialogView.findViewById(R.id.lv_sort);
        if (sortListView != null) {
            ImageView moreDownImg = (ImageView)dialogView.findViewById(R.id.lv_img_top);
            ImageView moreUpImg = (ImageView)dialogView.findViewById(R.id.lv_img_bottom);
            SortAdapter adapter = new SortAdapter(activity,sortListView,moreDownImg,moreUpImg,true,colorMapping);
            View doneButton = dialogView.findViewById(R.id.btn_done);
            sortListView.attachAdapter(adapter,doneButton);
        }
        final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.cp_scrollview);
        {
            for (int idx = 0; idx < 15; ++idx) {
                View btn = dialogView.findViewById(allButtonIds[idx]);
                if (btn != null) {
                    int sortOrderIndex = idx - 1;
                    // Each button shows the colour at sort position idx - 1; adding one turns it
                    // into an index into labels.
                    int colorIndex = Item.sortOrderAt(sortOrderIndex,sortingOrder) + 1;
                    // Only slots 1 to COLOR_COUNT get a fill colour. The other slots keep their
                    // layout background but still get a label.
                    if (idx >= 1 && idx <= Item.COLOR_COUNT) {
                        int argb = Item.colorForIndex(colorIndex-1,colorMapping);
                        btn.setBackgroundColor(argb);
                    }
                    String label = labels[colorIndex];
                    if (label == null || label.isEmpty())
                        label = activity.getResources().getString(R.string.no_label_short);
                    Button btnSetColor = (Button)btn;
                    btnSetColor.setText(label);
                }
            }
        }
        dlg.setView(dialogView);
        int measureSpecWH = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogView.measure(measureSpecWH,measureSpecWH);
        dialog = dlg.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismissed();
                // Clearing the field lets a later show() open a new dialog.
                ColorPickerDialog.this.dialog = null;
            }
        });
        // Posted so it runs after the first layout pass, when the scroll view and its child report
        // real heights for the centring maths in selectNextSlot.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                selectNextSlot(scrollView,color,sortListView);
                SharedPreferences appPrefs = BrainUtils.getAppPrefs(activity);
                // The help message appears only the first time; the flag is stored before it is
                // shown, so later openings skip it.
                boolean catSortHelpShown = appPrefs.getBoolean("cat_sort_help_shown",false);
                if (!catSortHelpShown) {
                    appPrefs.edit().putBoolean("cat_sort_help_shown",true).apply();
                    DialogHelper.showMessage(activity,R.string.cat_sort_title,R.string.cat_sort_help);
                }
            }
        });
        // Only slots 1 to 13 respond to taps; slots 0 and 14 only display.
        for (int idx = 1; idx < 14; ++idx) {
            View btn = dialogView.findViewById(allButtonIds[idx]);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int btnId = v.getId();
                        highlightSlot(scrollView,btnId,sortListView);
                    }
                });
            }
        }
        View doneButton = dialogView.findViewById(R.id.btn_done);
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a list view nothing is saved, but the dialog still closes and
                    // onDismissed still fires.
                    if (sortListView != null) {
                        Vector<Item> items = sortListView.getItems();
                        saveColors(items);
                    }
                    dismiss();
                }
            });
        }
    }

    private Activity activity;
    /**
     * Non-null while a dialog is showing; both show() and dismiss() test it.
     */
    private AlertDialog dialog;
    private ColorPickerListener listener;
    /**
     * Shared with the caller and overwritten in place by saveColors.
     */
    private int[] sortingOrder;
    private int[] colorMapping;
    private String[] labels;
}
