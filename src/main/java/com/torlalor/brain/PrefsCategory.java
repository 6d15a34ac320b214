/*
 * A preference category header whose title view is tinted with a colour chosen per preference key.
 * Colours passed to setColor go into a static map keyed by preference key. Each time a header view
 * is created or bound, the colour is read back from that map, falling back to grey, and applyStyle
 * sizes and tints the title. The map is static, so a colour set once still applies after the
 * header objects are recreated.
 */
package com.torlalor.brain;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class PrefsCategory extends PreferenceCategory {
    private int color = 0xff909090;
    private TextView titleView = null;
    private Context context;
    private boolean darkTheme = false;
    /**
     * Shared by all instances and never cleared; a key set once keeps its colour for the life of
     * the process.
     */
    private static HashMap<String,Integer> colorOverrides = null;


    private void applyStyle () {
        int dpi = getContext().getResources().getDisplayMetrics().densityDpi;
        // Transparent headers are 17 dp tall and others 36 dp, converted to pixels: at 320 dpi, 36
        // * 320 / 160 = 72 px, so max height is 77 px and the vertical padding is 72 / 3.8, about
        // 18 px.
        float mh = (color == Color.TRANSPARENT ? 17f : 36f) * dpi / DisplayMetrics.DENSITY_DEFAULT;
        titleView.setMinHeight((int) mh);
        titleView.setMaxHeight((int) (mh + 5));
        int pad = (int) (mh / 3.8f);
        titleView.setPadding(titleView.getPaddingLeft(), pad, titleView.getPaddingRight(), pad);
        int alpha = (color >> 24) & 0xff;  //  alpha is zero for dark theme
        // The dark theme gets a fully transparent background. The light theme scales alpha by
        // 32/256, so an opaque 0xff becomes 31, a faint tint of the text colour.
        alpha = darkTheme ? (alpha * 0) / 256 : (alpha * 32) / 256;
        titleView.setBackgroundColor((color & 0x00ffffff) | (alpha << 24));
        // The text uses the full colour, so a transparent category also has invisible title text.
        titleView.setTextColor(color);
    }


    public void setColor (int c) {
        String myKey = getKey();
        if (colorOverrides == null) {
            colorOverrides = new HashMap<>();
        }
        // Recorded before any view exists, so onCreateView and onBindView pick the colour up
        // later; a live view is restyled at once.
        colorOverrides.put(myKey, c);
        color = c;
        if (titleView != null) {
            applyStyle();
            titleView.invalidate();
        }
    }

    @Override
    protected void onBindView (View view) {
        String myKey = getKey();
        // Reset to grey first, so a recycled view never keeps a previous category's colour.
        color = 0xff909090;
        if (colorOverrides != null) {
            if (colorOverrides.containsKey(myKey)) {
                color = colorOverrides.get(myKey);
            }
        }
        titleView = (TextView) view;
        applyStyle();
        // Styling runs before super.onBindView, so the framework's own binding is applied on top
        // of the sizes and colours set here.
        super.onBindView(view);
    }

    @Override protected View onCreateView (ViewGroup parent) {
        String myKey = getKey();
        color = 0xff909090;
        if (colorOverrides != null) {
            if (colorOverrides.containsKey(myKey)) {
                color = colorOverrides.get(myKey);
            }
        }
        titleView = (TextView) super.onCreateView(parent);
        applyStyle();
        return titleView;
    }

    public PrefsCategory(Context context) {
        super(context);
        this.context = context;
        darkTheme = BrainUtils.isDarkTheme(context);
    }
    public PrefsCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        darkTheme = BrainUtils.isDarkTheme(context);
    }
    public PrefsCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        darkTheme = BrainUtils.isDarkTheme(context);
    }
}
