package com.torlalor.brain;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

// this class represents the main view in a SubListAdapter. In order to make the
// checkbox and the imageview react to clicks / touches, it monitors the coordinates
public class SubListItemView extends RelativeLayout implements PositionTouchDelegate.PositionListener {
    public CheckBox checkBox;
    public ImageView imageView;
    public SubListAdapter touchListener;
    private int lastWidth = -1;
    private int lastHeight = -1;
    private Rect checkBoxRect = new Rect();
    private Rect imageRect = new Rect();

    public SubListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPositionChanged(float posX, float posY) {
        // forward the touch position
        if (touchListener != null)
            touchListener.notifyScroll(posX, posY);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (checkBox == null)
            return;
        int width = right - left;
        int height = bottom - top;
        if (width != lastWidth || height != lastHeight) {
            lastWidth = width;
            lastHeight = height;
            PositionTouchDelegate delegate = new PositionTouchDelegate(this, width, height, this);

            checkBoxRect.left = width - height * 12 / 10; // checkbox should stick out a little
            checkBoxRect.right = width;
            checkBoxRect.top = 0;
            checkBoxRect.bottom = height;
            delegate.addDelegate(new TouchDelegate(checkBoxRect, checkBox));

            if (imageView != null) {
                imageRect.left = 0;
                imageRect.right = height; // touch area of the imageview is a square of the view height
                imageRect.top = 0;
                imageRect.bottom = height;
                delegate.addDelegate(new TouchDelegate(imageRect, imageView));
            }

            setTouchDelegate(delegate);
        }
    }
}
