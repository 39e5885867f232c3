/*
 * A TextView that, whenever its own touch dispatch reports the event consumed, asks the ListView
 * given through setRootListView not to intercept the following events. This keeps the list from
 * taking over a gesture this view is handling.
 */
package com.zendarel.entity;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class MyDispatchTouchTextView extends TextView {
    private ListView rootListView;

    public MyDispatchTouchTextView(Context context) {
        super(context);
    }

    public MyDispatchTouchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDispatchTouchTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRootListView(ListView rootListView) {
        this.rootListView = rootListView;
    }

    /**
     * Runs the normal dispatch first, and only a true result makes the request; with no list set,
     * it acts like a plain TextView.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = super.dispatchTouchEvent(event);
        if (result) {
            if (rootListView != null) {
                rootListView.requestDisallowInterceptTouchEvent(true);
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
