/*
 * Draws a vertical wheel of adapter item views, with the current item in the middle and
 * scrollingOffset shifting it up or down. buildItems fills an unattached LinearLayout with rows
 * from firstItem to a few past currentItem, and onDraw translates that layout so the current row
 * lands on the centre. Drags feed scrollBy, which accumulates the offset and steps currentItem
 * through moveTo each time the offset passes half an item height. Flings and the final settle run
 * a Scroller polled by animationStep on the main-thread handler, feeding its movement back into
 * scrollBy. The itemsDirty flag, raised by any change of item, data or layout, makes the next draw
 * rebuild the rows.
 */
package com.landaNix.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.landaNix.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel that shows the items of a WheelViewAdapter with the current one in the middle.
 * Dragging or flinging turns it; when it stops it settles on the nearest item. A cyclic wheel runs
 * on past its last item to the first. Changing listeners hear every change of the current item,
 * scrolling listeners hear when a drag starts and when the wheel has come to rest.
 */
public class WheelView extends View {

	/**
	 * Also drives the measured height, which is itemHeight times this count when the height is not
	 * fixed by the parent.
	 */
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	/**
	 * Duration in ms of the Scroller animation that brings the nearest item back to the middle.
	 */
	private static final int SETTLE_DURATION = 300;
	/**
	 * Fallback row height used only before any item view has been measured and before the view has
	 * a height.
	 */
	private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

	private WheelViewAdapter viewAdapter;
	/**
	 * Changed only through moveTo, so every change reaches the changing listeners.
	 */
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private boolean isCyclic = false;

	/** Height of one item in px, taken from the current item's view. */
	private int itemHeight = 0;

	/** Holds the views of the items around the current one; firstItem is the index of its first. */
	private final LinearLayout itemsLayout;
	/**
	 * May be negative; onDraw uses currentItem - firstItem to find the current row inside
	 * itemsLayout.
	 */
	private int firstItem;
	/**
	 * When true, onDraw rebuilds the rows; set by invalidateWheel, moveTo and onLayout.
	 */
	private boolean itemsDirty = true;

	/** How far in px the current item sits below (positive) or above the middle. */
	private int scrollingOffset = 0;
	/**
	 * True from the first onScrollingStarted until the matching onScrollingFinished, so each is
	 * sent once per gesture.
	 */
	private boolean isScrollingPerformed = false;
	/**
	 * Tells animationStep whether the Scroller runs a settle or a fling, which decides what
	 * happens when it ends.
	 */
	private boolean isSettling = false;
	/**
	 * Advanced only by the whole pixels already applied, so the fractional remainder of a move
	 * carries into the next one.
	 */
	private float lastTouchY;
	/**
	 * Both fling and startScroll begin at y 0, so this is reset to 0 before each and every step
	 * scrolls by the difference.
	 */
	private int lastScrollerY;

	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	/**
	 * Animation steps are posted here one after another until the Scroller is finished.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint centerPaint = new Paint();

	/**
	 * Both lists are iterated over copies, so a listener may add or remove listeners while being
	 * called.
	 */
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

	/**
	 * Registered with the current adapter; any data change marks the rows for rebuilding.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidateWheel();
		}

		@Override
		public void onInvalidated() {
			invalidateWheel();
		}
	};

	/**
	 * One animation step: scroll by the Scroller's movement since the last step, then either
	 * repost or end the fling or settle.
	 */
	private final Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				int delta = y - lastScrollerY;
				lastScrollerY = y;
				boolean stopped = delta != 0 && scrollBy(delta);
				// Only a fling is cut short at the end of a non-cyclic wheel; a settle runs to its
				// end.
				if (stopped && !isSettling) {
					scroller.forceFinished(true);
				}
				// Returning here keeps the end-of-animation logic below from running before the
				// Scroller is done.
				if (!scroller.isFinished()) {
					handler.post(this);
					return;
				}
			}
			// A finished settle ends the gesture; a finished or cut-short fling goes on to settle
			// on the nearest item.
			if (isSettling) {
				isSettling = false;
				scrollingOffset = 0;
				finishScrolling();
			} else {
				settle();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * itemsLayout is never added to a parent; it is measured, laid out and drawn by hand in
	 * buildItems, layoutItems and onDraw.
	 */
	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context);
		// The detector is used only to spot flings; onDown returns true so it keeps following the
		// gesture.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A positive velocity moves the items down, the same sign convention as a drag
				// delta in scrollBy.
				startFling((int) velocityY);
				return true;
			}
		});
		centerPaint.setColor(0x70808080);
		// A line width of 2 dp, scaled to pixels by the screen density.
		centerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	/**
	 * The observer moves from the old adapter to the new one; a null adapter gives zero items and
	 * nothing is drawn.
	 */
	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		invalidateWheel();
	}

	public int getVisibleItems() {
		return visibleItems;
	}

	/**
	 * requestLayout because the measured height depends on the count, invalidateWheel because the
	 * number of built rows does.
	 */
	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidateWheel();
	}

	public boolean isCyclic() {
		return isCyclic;
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidateWheel();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Selects item index at once. A cyclic wheel wraps an index outside the items; other wheels
	 * ignore it. Changing listeners are told when the item really changes.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// With 10 items, -1 wraps to 9 and 12 wraps to 2.
			index = wrap(index, count);
		}
		// Reset even when the index is unchanged, so a part-scrolled wheel snaps onto the item.
		scrollingOffset = 0;
		if (index != currentItem) {
			moveTo(index);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	/**
	 * Rebuilds the item views on the next draw, e.g. after the adapter's data changed.
	 */
	public void invalidateWheel() {
		itemsDirty = true;
		invalidate();
	}

	private int getItemsCount() {
		return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
	}

	/**
	 * Java's % keeps the sign of the dividend, so count is added once more: wrap(-11, 10) is -1 +
	 * 10 = 9, then 9 % 10 = 9.
	 */
	private static int wrap(int index, int count) {
		return ((index % count) + count) % count;
	}

	/**
	 * The state is updated before listeners run, so getCurrentItem inside onChanged already
	 * returns the new index.
	 */
	private void moveTo(int index) {
		int old = currentItem;
		currentItem = index;
		itemsDirty = true;
		notifyChangingListeners(old, index);
	}

	/**
	 * Order: the measured item height, else an equal share of the view height (300 px over 5 items
	 * gives 60), else the dp default.
	 */
	private int getItemHeight() {
		if (itemHeight > 0) {
			return itemHeight;
		}
		if (getHeight() > 0 && visibleItems > 0) {
			return getHeight() / visibleItems;
		}
		return (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	// ---------------------------------------------------------------- items

	private View createItemView(int index) {
		// Cyclic wheels wrap any index; outside a non-cyclic wheel the adapter's empty item fills
		// the place.
		int count = getItemsCount();
		if (count == 0) {
			return null;
		}
		if (isCyclic) {
			index = wrap(index, count);
		} else if (index < 0 || index >= count) {
			return viewAdapter.getEmptyItem(null, itemsLayout);
		}
		return viewAdapter.getItem(index, null, itemsLayout);
	}

	/**
	 * Fills itemsLayout with the views from a few items above to a few below the current one.
	 * Places with no view (ends of a non-cyclic wheel) get blank views of the item height.
	 */
	private void buildItems(int width) {
		itemsLayout.removeAllViews();
		itemsDirty = false;
		// The centre item is measured first so its height becomes itemHeight before the rows are
		// sized.
		View center = createItemView(currentItem);
		if (center != null) {
			center.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// A width of 0 means not yet known, so the item is measured at its own width instead.
			center.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if (center.getMeasuredHeight() > 0) {
				itemHeight = center.getMeasuredHeight();
			}
		}
		int h = getItemHeight();
		// Example: height 300 and h 60 give shown = 6 and half = max(6, 5) / 2 + 1 = 4, so rows
		// currentItem-4 to currentItem+4 are built, leaving spare rows for an offset of up to half
		// an item.
		int shown = getHeight() > 0 ? getHeight() / h + 1 : visibleItems;
		int half = Math.max(shown, visibleItems) / 2 + 1;
		firstItem = currentItem - half;
		for (int i = firstItem; i <= currentItem + half; i++) {
			View view = (i == currentItem) ? center : createItemView(i);
			if (view == null) {
				view = new View(getContext());
			}
			// Every row gets height h so row positions are multiples of h, as the top computed in
			// onDraw assumes.
			itemsLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
		}
		layoutItems(width);
	}

	private void layoutItems(int width) {
		// Height is unspecified so the layout takes the full height of all rows; it sits at 0,0
		// and is positioned at draw time.
		itemsLayout.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			// Built at width 0 first to learn the items' natural width, then rebuilt below at the
			// final inner width.
			buildItems(0);
			width = Math.max(itemsLayout.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}
		buildItems(width - getPaddingLeft() - getPaddingRight());

		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = Math.max(getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The size may have changed, so rows are rebuilt on the next draw.
		itemsDirty = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getItemsCount() == 0) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Also rebuilt when the width differs from the one the rows were laid out for.
		if (itemsDirty || itemsLayout.getWidth() != width) {
			buildItems(width);
		}
		int h = getItemHeight();
		int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		// Example: no padding, height 300, h 60 and the current row fourth after firstItem give
		// centerY 150 and top 150 - 30 - 240 = -120 at offset 0; a positive offset moves every row
		// down.
		int top = centerY - h / 2 + scrollingOffset - (currentItem - firstItem) * h;

		canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		canvas.translate(getPaddingLeft(), top);
		itemsLayout.draw(canvas);
		canvas.restore();

		// Drawn after restore, so the two lines around the middle row are neither translated nor
		// clipped.
		canvas.drawLine(getPaddingLeft(), centerY - h / 2f, getWidth() - getPaddingRight(), centerY - h / 2f, centerPaint);
		canvas.drawLine(getPaddingLeft(), centerY + h / 2f, getWidth() - getPaddingRight(), centerY + h / 2f, centerPaint);
	}

	// ---------------------------------------------------------------- scrolling

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled or empty wheel still takes the touch but does nothing with it.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		// The detector must see ACTION_UP first: its onFling starts the Scroller, and then the UP
		// below must not also settle.
		boolean flung = gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP && !scroller.isFinished();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch stops any running fling or settle, leaving the wheel where it is under
				// the finger.
				scroller.forceFinished(true);
				handler.removeCallbacks(animationStep);
				isSettling = false;
				lastTouchY = event.getY();
				ViewParent parent = getParent();
				if (parent != null) {
					// Keeps a scrolling parent from taking over vertical drags on the wheel.
					parent.requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Truncated to whole pixels; two moves of 0.6 px give 0 and then 1, with the
				// remainder kept in lastTouchY.
				int delta = (int) (event.getY() - lastTouchY);
				if (delta != 0) {
					startScrolling();
					scrollBy(delta);
					lastTouchY += delta;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// An UP without a fling, or a CANCEL, settles on the nearest item.
				if (!flung) {
					settle();
				}
				break;
		}
		return true;
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
		// Redraws even when no scrolling had started, as after a settle with nothing to move.
		invalidate();
	}

	/**
	 * Moves the wheel by delta px (positive moves the items down, towards earlier items) and
	 * changes the current item each time another item comes nearer the middle. Returns true when
	 * a non-cyclic wheel has reached its end and stops there.
	 */
	private boolean scrollBy(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			// With no items, true stops any running fling.
			return true;
		}
		int h = getItemHeight();
		int half = h / 2;
		scrollingOffset += delta;
		boolean stopped = false;
		// Example: h 60, half 30, offset 20, delta 50 give 70, so the previous item becomes
		// current and the offset drops to 10; at item 0 of a non-cyclic wheel the offset is held
		// at 30 instead.
		while (scrollingOffset > half) {
			int previous = currentItem - 1;
			if (previous < 0) {
				if (!isCyclic) {
					scrollingOffset = half;
					stopped = true;
					break;
				}
				previous = count - 1;
			}
			scrollingOffset -= h;
			moveTo(previous);
		}
		while (scrollingOffset < -half) {
			int next = currentItem + 1;
			if (next >= count) {
				if (!isCyclic) {
					scrollingOffset = -half;
					stopped = true;
					break;
				}
				next = 0;
			}
			scrollingOffset += h;
			moveTo(next);
		}
		invalidate();
		return stopped;
	}

	/**
	 * The Scroller starts at 0 with very wide bounds, so the wheel's ends are enforced only by
	 * scrollBy; isSettling false makes the end of the fling settle.
	 */
	private void startFling(int velocityY) {
		startScrolling();
		isSettling = false;
		lastScrollerY = 0;
		scroller.fling(0, 0, 0, velocityY, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
		// Removing pending steps first keeps two step chains from running at once.
		handler.removeCallbacks(animationStep);
		handler.post(animationStep);
	}

	/**
	 * Moves the nearest item into the middle, then tells the scrolling listeners it has stopped.
	 */
	private void settle() {
		// Example: an offset of 20 animates the Scroller from 0 to -20 over SETTLE_DURATION,
		// moving the current item back onto the middle.
		handler.removeCallbacks(animationStep);
		if (scrollingOffset == 0) {
			finishScrolling();
			return;
		}
		isSettling = true;
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, -scrollingOffset, SETTLE_DURATION);
		handler.post(animationStep);
	}
}
