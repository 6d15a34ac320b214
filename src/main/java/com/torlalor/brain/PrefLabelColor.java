/*
 * A settings row that shows one category's label text and its colour swatch, both read from the
 * hosting PrefsListActivity. The category index comes from matching the preference key against
 * PrefsListActivity.categoryKeys when the row is bound. The activity's sort order and colour
 * arrays are then copied into fields here. updateLabel and loadFromActivity repaint the row only
 * after a bind has set the index and found the views. Clicking the row hands the index back to the
 * activity's category editor.
 */
package com.torlalor.brain;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class PrefLabelColor extends Preference {
    /**
     * Stays -1 until onBindView matches the key, and every repaint does nothing while it is
     * negative.
     */
    private int labelIndex = -1;
    private TextView labelView = null;
    private TextView colorView = null;
    private int[] sortingOrder = null;
    private int[] colorMapping = null;
    /**
     * Swatch colour used for index 0 and for indexes past Item.COLOR_COUNT, read from the theme in
     * each constructor.
     */
    int defaultColor = 0;


    /**
     * Repaints the already bound views without a new bind; it is a no-op before onBindView has set
     * a valid index.
     */
    public void updateLabel () {
        if (labelIndex < 0) {return;}
        if (labelIndex
                >= 15) {return;}
        // The index is shifted down by one before the sort lookup and back up after, so pos
        // indexes the activity's labels array directly.
        int pos = Item.sortOrderAt(labelIndex-1, sortingOrder) + 1;
        if (colorView != null) {
            colorView.setBackgroundColor(labelIndex > 0 && labelIndex <= Item.COLOR_COUNT
                    ? Item.colorForIndex(pos - 1, colorMapping)
                    : defaultColor);
        }
        if (labelView != null) {
            Context c = getContext();
            if (c instanceof PrefsListActivity) {
                PrefsListActivity p = (PrefsListActivity) c;
                String s = p.labels[pos];
                // An empty label shows the no-label string at half opacity, matching the styling
                // in onBindView.
                if (s.isEmpty()) {
                    labelView.setText(c.getString(R.string.no_label));
                    labelView.setAlpha(0.5f);
                }
                else {
                    labelView.setText(s);
                    labelView.setAlpha(1.0f);
                }
            }
        }
    }


    /**
     * Re-reads sort order and colours after the activity has changed them, then repaints with the
     * new arrays.
     */
    public void loadFromActivity () {
        Context c = getContext();
        if (c instanceof PrefsListActivity) {
            PrefsListActivity p = (PrefsListActivity) c;
            sortingOrder = p.sortingOrder;
            colorMapping = p.colors;
        }
        updateLabel();
    }


    @Override
    protected void onBindView (View view) {
        super.onBindView(view);
        //  Determine the category to which this preference pertains
        String key =getKey();
        // The first matching key wins; if none matches, labelIndex keeps whatever value it had
        // before.
        for (int i=0; i<PrefsListActivity.categoryKeys.length; i++) {
            if (key.equals(PrefsListActivity.categoryKeys[i])) {
                labelIndex = i;
                break;
            }
        }
        if (labelIndex < 0) {return;}
        if (labelIndex >= 15) {return;}
        // p stays null when the row is hosted elsewhere, in which case the label text is left
        // untouched but the swatch is still painted.
        PrefsListActivity p = null;
        Context c = getContext();
        if (c instanceof PrefsListActivity) {
            p = (PrefsListActivity) c;
            sortingOrder = p.sortingOrder;
            colorMapping = p.colors;
        }
        if (p != null) {
            int pos = Item.sortOrderAt(labelIndex - 1, sortingOrder) + 1;
            labelView = (TextView) view.findViewById(R.id.cats_tv_txt);
            if (!(p.labels[pos].isEmpty())) {
                labelView.setText(p.labels[pos]);
                labelView.setAlpha(1.0f);
            }
            else {
                labelView.setText(c.getString(R.string.no_label));
                labelView.setAlpha(0.5f);
            }
        }
        colorView = (TextView) view.findViewById(R.id.cats_tv);
        if (colorView != null) {
            if (labelIndex > 0 && labelIndex <= Item.COLOR_COUNT) {
                // Same lookup as updateLabel's pos - 1: the sort position selects the colour from
                // the activity's mapping.
                int posx = Item.sortOrderAt(labelIndex - 1, sortingOrder);
                colorView.setBackgroundColor(Item.colorForIndex(posx, colorMapping));
            }
            else {
                colorView.setBackgroundColor(defaultColor);
            }
            // The click handler is attached only when the swatch view exists. It goes through the
            // static PrefsListActivity.current rather than this row's context and does nothing if
            // that is null.
            PrefLabelColor.this.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    PrefsListActivity p = PrefsListActivity.current;
                    if (p != null) {
                        p.openCategoryEditor(labelIndex);
                    }
                    return true;
                }
            });
        }
    }


    /**
     * All three constructors resolve defaultColor the same way, so inflation from XML and
     * code-created rows behave alike.
     */
    public PrefLabelColor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        defaultColor = BrainUtils.getThemeColor(context, R.attr.clrNoCat);
    }
    public PrefLabelColor (Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultColor = BrainUtils.getThemeColor(context, R.attr.clrNoCat);
    }
    public PrefLabelColor (Context context) {
        super(context);
        defaultColor = BrainUtils.getThemeColor(context, R.attr.clrNoCat);
    }
}
