/*
 * Checkbox preference that can look disabled while staying enabled: setEnabledAppearance stores a
 * flag and dims the title and summary text. Those views exist only after onCreateView, so the
 * stored flag is applied again each time the view is built, and a call made before that still
 * takes effect.
 */
package com.torlalor.brain;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PrefCheckBox extends CheckBoxPreference {

    /**
     * Starts false, so a new view is drawn dimmed until setEnabledAppearance(true) is called.
     */
    private boolean enabled = false;

    private TextView titleView;
    private TextView summaryView;

    public PrefCheckBox(Context ctx)
    {
        super(ctx);
    }

    public PrefCheckBox(Context ctx, AttributeSet attrs)
    {
        super(ctx,attrs);
    }

    public PrefCheckBox(Context ctx, AttributeSet attrs, int defStyle)
    {
        super(ctx,attrs,defStyle);
    }

    /**
     * Only text alpha changes; setEnabled is not called, so the preference's own enabled state is
     * untouched.
     */
    public void setEnabledAppearance(final boolean enabled)
    {
        this.enabled = enabled;

        if ( titleView != null )
            titleView.setAlpha(enabled ? 1f : 0.33f); // 33% alpha for disabled title text
        if ( summaryView != null )
            summaryView.setAlpha(enabled ? 1f : 0.38f); // 38% alpha for disabled summary text
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        final View view = super.onCreateView(parent);

        titleView = (TextView) view.findViewById(android.R.id.title);
        summaryView = (TextView) view.findViewById(android.R.id.summary);

        setEnabledAppearance(enabled);

        return view;
    }

}
