/*
 * Extends ListView so that horizontal swipes go to the touched row, a TravelingListViewItem,
 * instead of scrolling the list. ACTION_DOWN records the start point and row position and resets
 * the previously swiped row when a different row is touched. ACTION_MOVE with enough horizontal
 * and little vertical travel passes the event to that row and marks a slide. ACTION_UP after a
 * slide tells the row which way to settle. Other gestures fall through to normal ListView
 * handling.
 */
package com.meldarix.ecgbox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class TravelingListView extends ListView {
    /**
     * Holds -1 when no row is touched; pointToPosition also returns -1 off any row, and
     * ACTION_MOVE then ignores the gesture.
     */
    private int mPosition = -1;
    private TravelingListViewItem mFocusedItemView;
    float mX = 0F, mY = 0F;
    boolean isSlider = false;

    public TravelingListView(Context context) {
        super(context);
    }

    public TravelingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TravelingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        int _position = -1;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isSlider=false;
                mX = x;
                mY = y;
                _position = pointToPosition((int) mX, (int) mY);
                if (mPosition != _position) {
                    mPosition = _position;
                    if (mFocusedItemView != null) {
                        mFocusedItemView.reset();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if(isSlider) {
                    isSlider = false;
                    if (mFocusedItemView != null) {
                        // A positive mX - x means the finger ended left of where it went down.
                        mFocusedItemView.adjust((mX - x) > 0);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(mPosition == -1) break;
                // 水平滑動時交由目前項目處理
                if(Math.abs(mY - y) < 30F && Math.abs(mX - x) > 20F) {
                    // Example: a move of 25 px sideways with 10 px vertical counts as a swipe,
                    // since vertical travel is under 30 and horizontal travel over 20; a 15 px
                    // sideways move does not.
                    int firstVisiblePostion = getFirstVisiblePosition();
                    // getChildAt counts only visible children, so the adapter position is shifted
                    // by the first visible position.
                    int index = mPosition - firstVisiblePostion;
                    TravelingListViewItem item = (TravelingListViewItem) getChildAt(index);
                    if (item == null) break;
                    mFocusedItemView = item;
                    mFocusedItemView.onTouchEvent(ev);
                    isSlider=true;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
