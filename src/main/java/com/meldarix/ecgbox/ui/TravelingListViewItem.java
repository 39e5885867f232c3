package com.meldarix.ecgbox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Swipe-to-reveal row of a TravelingListView (root of ecg_index_history_item_traveling). The first
 * child is the row content and fills the row's width; the children after it (the delete button)
 * sit to its right, outside the row, and are revealed by scrolling the row left.
 */
public class TravelingListViewItem extends ViewGroup {
    private final Scroller mScroller;
    /** Last x of the drag, or -1 when no drag is in progress. */
    private float mLastX = -1F;

    public TravelingListViewItem(Context context) {
        this(context, null);
    }

    public TravelingListViewItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TravelingListViewItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
    }

    /** Width that the row can travel: the width of everything right of the content. */
    private int getMaxTravel() {
        int travel = 0;
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                travel += child.getMeasuredWidth();
            }
        }
        return travel;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        View content = getChildAt(0);
        if (content != null) {
            LayoutParams lp = content.getLayoutParams();
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
            height = content.getMeasuredHeight();
        }
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    /**
     * Horizontal moves handed over by the list drag the row, within 0..max travel. Other events
     * are left to the list, which ends the drag with adjust().
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            if (mLastX < 0) {
                mLastX = x;
            }
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            int target = getScrollX() + (int) (mLastX - x);
            scrollTo(Math.max(0, Math.min(getMaxTravel(), target)), 0);
            mLastX = x;
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Ends a drag: a swipe to the left opens the row, any other closes it. */
    public void adjust(boolean swipedLeft) {
        mLastX = -1F;
        smoothScrollTo(swipedLeft ? getMaxTravel() : 0);
    }

    /** Slides the row back closed, as when another row is touched. */
    public void reset() {
        mLastX = -1F;
        smoothScrollTo(0);
    }

    /** Closes the row at once, as when a recycled row is bound to new data. */
    public void shrink() {
        mLastX = -1F;
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        scrollTo(0, 0);
    }

    private void smoothScrollTo(int x) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        int dx = x - getScrollX();
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}
