// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview, with the app's RefreshSwipeMenuListView fork; not on Maven Central): only the members this app calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView whose rows slide left to show a menu built by the SwipeMenuCreator, and which
 * calls its OnHeaderRefreshListener when pulled down from the top. A tap on a menu button reports
 * the row position, the menu and the button index; setCanSwipeItemList can lock single rows.
 */
public class RefreshSwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnHeaderRefreshListener {
        void onReFresh();
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_SWIPE = 1;
    private static final int MODE_PULL = 2;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnHeaderRefreshListener headerRefreshListener;
    private Boolean[] canSwipeItemList;

    private int mode = MODE_NONE;
    private float downX, downY;
    private int touchPosition = INVALID_POSITION;
    private SwipeRow touchRow;
    private SwipeRow openRow;

    private int basePaddingTop;
    private int headerOffset;
    private boolean refreshing;
    private String lastUpdated;
    private final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RefreshSwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public RefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefreshSwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        basePaddingTop = getPaddingTop();
        headerPaint.setColor(Color.GRAY);
        headerPaint.setTextAlign(Paint.Align.CENTER);
        headerPaint.setTextSize(dp(14));
        setWillNotDraw(false);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private int headerHeight() {
        return dp(60);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.menuCreator = creator;
        closeOpenRow();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        this.headerRefreshListener = listener;
    }

    /** Entry i false locks row i; a missing or null entry leaves the row swipeable. */
    public void setCanSwipeItemList(Boolean[] canSwipe) {
        this.canSwipeItemList = canSwipe;
    }

    /** Ends the refresh: the header closes. */
    public void onHeaderRefreshComplete() {
        refreshing = false;
        setHeaderOffset(0);
    }

    /** Ends the refresh and records now as the last update time shown in the header. */
    public void onHeaderRefreshCompleteOnLastUpdate() {
        lastUpdated = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        onHeaderRefreshComplete();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        closeOpenRow();
        super.setAdapter(adapter == null ? null : new SwipeAdapter(adapter));
    }

    private boolean canSwipe(int position) {
        if (menuCreator == null || position == INVALID_POSITION) return false;
        if (canSwipeItemList == null || position >= canSwipeItemList.length) return true;
        Boolean b = canSwipeItemList[position];
        return b == null || b;
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= basePaddingTop);
    }

    private void closeOpenRow() {
        if (openRow != null) {
            openRow.close();
            openRow = null;
        }
    }

    private void setHeaderOffset(int offset) {
        headerOffset = Math.max(0, offset);
        setPadding(getPaddingLeft(), basePaddingTop + headerOffset, getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    private void cancelSuper(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();
                mode = MODE_NONE;
                touchPosition = pointToPosition((int) downX, (int) downY);
                View child = touchPosition == INVALID_POSITION ? null : getChildAt(touchPosition - getFirstVisiblePosition());
                touchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
                if (openRow != null && openRow != touchRow) {
                    closeOpenRow();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (mode == MODE_NONE) {
                    if (touchRow != null && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)
                            && canSwipe(touchPosition) && touchRow.prepareMenu()) {
                        mode = MODE_SWIPE;
                        cancelSuper(ev);
                    } else if (headerRefreshListener != null && !refreshing && dy > slop
                            && Math.abs(dy) > Math.abs(dx) && isAtTop()) {
                        mode = MODE_PULL;
                        cancelSuper(ev);
                    }
                }
                if (mode == MODE_SWIPE) {
                    float start = touchRow.isOpen() ? -touchRow.menuWidth() : 0;
                    touchRow.slideTo(start + dx);
                    return true;
                }
                if (mode == MODE_PULL) {
                    setHeaderOffset((int) (dy / 2));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mode == MODE_SWIPE) {
                    mode = MODE_NONE;
                    if (-touchRow.getSlide() > touchRow.menuWidth() / 2f) {
                        touchRow.open();
                        openRow = touchRow;
                    } else {
                        touchRow.close();
                        if (openRow == touchRow) openRow = null;
                    }
                    return true;
                }
                if (mode == MODE_PULL) {
                    mode = MODE_NONE;
                    if (headerOffset >= headerHeight() && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        refreshing = true;
                        setHeaderOffset(headerHeight());
                        headerRefreshListener.onReFresh();
                    } else {
                        setHeaderOffset(0);
                    }
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerOffset <= 0) return;
        String text;
        if (refreshing) {
            text = "Loading...";
        } else if (headerOffset >= headerHeight()) {
            text = "Release to refresh";
        } else {
            text = "Pull down to refresh";
        }
        float y = basePaddingTop + headerOffset / 2f;
        canvas.drawText(text, getWidth() / 2f, lastUpdated == null ? y : y - dp(4), headerPaint);
        if (lastUpdated != null) {
            canvas.drawText(lastUpdated, getWidth() / 2f, y + dp(14), headerPaint);
        }
    }

    /** Hands the wrapped adapter's rows out inside SwipeRows. */
    private class SwipeAdapter implements WrapperListAdapter {
        private final ListAdapter inner;

        SwipeAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return inner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
            View content = inner.getView(position, row == null ? null : row.content, parent);
            if (row == null || row.content != content) {
                if (content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                row = new SwipeRow(getContext(), content);
            }
            row.bind(position);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return inner.isEmpty();
        }
    }

    /** One row: the adapter's view over the menu buttons, slid left to uncover them. */
    private class SwipeRow extends FrameLayout {
        final View content;
        private final LinearLayout menuLayout;
        private SwipeMenu menu;
        private int position;
        private boolean open;

        SwipeRow(Context context, View content) {
            super(context);
            this.content = content;
            menuLayout = new LinearLayout(context);
            menuLayout.setOrientation(LinearLayout.HORIZONTAL);
            menuLayout.setVisibility(View.GONE);
            addView(menuLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int height = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
            addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void bind(int position) {
            this.position = position;
            menu = null;
            menuLayout.removeAllViews();
            close();
        }

        /** Builds the menu for this row from the creator; false when it has no buttons. */
        boolean prepareMenu() {
            // The creator is asked for a row's menu only on the row's first sideways swipe, and
            // again after each bind, whereas the library's adapter builds each new row's menu as
            // soon as it creates that row in getView.
            if (menu == null) {
                if (menuCreator == null) return false;
                menu = new SwipeMenu(getContext(), getAdapter().getItemViewType(position));
                menuCreator.create(menu);
                for (int i = 0; i < menu.getMenuItems().size(); i++) {
                    menuLayout.addView(buttonFor(menu.getMenuItem(i), i));
                }
            }
            return !menu.getMenuItems().isEmpty();
        }

        private View buttonFor(SwipeMenuItem item, final int index) {
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            if (item.getTitle() != null) button.setText(item.getTitle());
            if (item.getTitleSize() > 0) button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            button.setTextColor(item.getTitleColor());
            button.setBackground(item.getBackground());
            button.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnMenuItemClickListener listener = menuItemClickListener;
                    SwipeMenu clicked = menu;
                    int clickedPosition = position;
                    close();
                    if (openRow == SwipeRow.this) openRow = null;
                    if (listener != null) listener.onMenuItemClick(clickedPosition, clicked, index);
                }
            });
            return button;
        }

        int menuWidth() {
            int w = 0;
            if (menu != null) {
                for (SwipeMenuItem item : menu.getMenuItems()) w += item.getWidth();
            }
            return w;
        }

        boolean isOpen() {
            return open;
        }

        float getSlide() {
            return content.getTranslationX();
        }

        /**
         * The content moves to the new offset at once. The library's rows instead glide open and
         * shut with a scroller animation, so callers here find open and close already finished
         * when the call returns.
         */
        void slideTo(float x) {
            menuLayout.setVisibility(View.VISIBLE);
            content.setTranslationX(Math.max(-menuWidth(), Math.min(0f, x)));
        }

        void open() {
            slideTo(-menuWidth());
            open = true;
        }

        void close() {
            content.setTranslationX(0f);
            menuLayout.setVisibility(View.GONE);
            open = false;
        }
    }
}
