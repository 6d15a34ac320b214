/*
 * Reports each touch to a listener as a fraction of a fixed width and height, then passes the same
 * event to every added touch delegate. The base class gets an empty rectangle because the
 * overridden handler does its own routing.
 */
package com.torlalor.brain;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PositionTouchDelegate extends TouchDelegate {
    public interface PositionListener {
        void onPositionChanged(float relX, float relY);
    }

    public PositionTouchDelegate(View delegateView, int width, int height, PositionListener listener) {
        super(emptyRect,delegateView);
        this.width = width;
        this.height = height;
        this.listener = listener;
    }

    public void addDelegate(TouchDelegate delegate) {
        if (delegate != null)
            delegates.add(delegate);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float absoluteX = event.getX();
        float absoluteY = event.getY();
        if (listener != null && width > 0 && height > 0) {
            // With x = 50 and width 200 the listener gets 0.25; touches past the edges give values
            // below 0 or above 1.
            listener.onPositionChanged(absoluteX / width, absoluteY / height);
        }
        boolean handled = false;
        for (TouchDelegate delegate : delegates) {
            // A delegate may move the event's location, so each one is handed the original point.
            event.setLocation(absoluteX,absoluteY);
            // The delegate is called before the or, so every delegate sees the event even after
            // one has handled it.
            handled = delegate.onTouchEvent(event) || handled;
        }
        return handled;
    }

    private static final Rect emptyRect = new Rect();
    private int width;
    private int height;
    private final List<TouchDelegate> delegates = new ArrayList<TouchDelegate>();
    private PositionListener listener;
}
