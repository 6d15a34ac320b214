package com.torlalor.brain;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

// special TextView that first checks if its layout is ellipsized and in this case reduces the
// text size by 1px until it fits
public class SingleLineTextView extends TextView {
    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    private float originalTextSize = -1.0f;

    public void restoreTextSize() {
        if (originalTextSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            originalTextSize = -1.0f;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();
        if (layout == null)
            return;
        int lines = layout.getLineCount();
        if (lines <= 0)
            return;
        if (layout.getEllipsisCount(lines - 1) <= 0)
            return;

        float size = getTextSize();
        if (originalTextSize < 0)
            originalTextSize = size;

        setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 1.0f);
        measure(widthMeasureSpec, heightMeasureSpec);
    }
}
