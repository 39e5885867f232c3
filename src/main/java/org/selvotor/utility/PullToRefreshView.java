/*
 * Slides the whole column by changing one value, the header's top margin. At rest the margin is
 * -headerHeight, so the header sits just above the visible area. Pulling down raises the margin
 * toward 0. Pulling up pushes it below -headerHeight, which moves the content up and brings the
 * footer, laid out after it, into view. onInterceptTouchEvent decides whether a drag belongs to
 * this view and in which direction. onTouchEvent then moves the margin by half the finger distance
 * and sets the header or footer state. On release the margin either parks and the listener is
 * called, or it snaps back to rest. While either side is refreshing, new drags are ignored until
 * the matching complete method resets the state.
 */
package org.selvotor.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tw.com.lanleto.R;

/**
 * A vertical LinearLayout around one list or scroll view. Pulling the content down while it is
 * at its top shows a header; released far enough, the header stays with a progress sign and the
 * header listener is told to refresh, until onHeaderRefreshComplete hides it again. Pulling up at
 * the bottom does the same with a footer, while the footer is switched on.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * Shared by header and footer. updateHeader and updateFooter turn each state into arrow
	 * visibility, rotation and text.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	/**
	 * Set when a drag is intercepted, and reset on every down and after every release.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private View headerView;
	private View footerView;
	private ImageView headerImage;
	private ImageView footerImage;
	private ProgressBar headerProgress;
	private ProgressBar footerProgress;
	private TextView headerText;
	private TextView footerText;
	private TextView headerUpdatedAt;
	/**
	 * Each height is measured once, when its view is added. Every margin limit and release
	 * threshold below is computed from these two values.
	 */
	private int headerHeight;
	private int footerHeight;

	private int headerState = PULL_TO_REFRESH;
	private int footerState = PULL_TO_REFRESH;
	private int pullState = PULL_NONE;
	/**
	 * Checked only when a pull up starts, so turning it off does not stop a pull or a load that is
	 * already running.
	 */
	private boolean footerEnabled = true;
	/**
	 * Set on down in onInterceptTouchEvent and on each handled move, so the first move
	 * onTouchEvent sees measures from the down point, slop included.
	 */
	private float lastMotionY;
	/**
	 * Moves shorter than this are never intercepted, so taps and small jitters still reach the
	 * content.
	 */
	private final int touchSlop;

	private OnHeaderRefreshListener headerRefreshListener;
	private OnFooterRefreshListener footerRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOrientation(VERTICAL);
		// The header is added at once at index 0. Its negative top margin equals its height, so it
		// is laid out but hidden above the top edge.
		addHeaderView();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOrientation(VERTICAL);
		addHeaderView();
	}

	private void addHeaderView() {
		headerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, this, false);
		headerImage = headerView.findViewById(R.id.pull_to_refresh_image);
		headerProgress = headerView.findViewById(R.id.pull_to_refresh_progress);
		headerText = headerView.findViewById(R.id.pull_to_refresh_text);
		headerUpdatedAt = headerView.findViewById(R.id.pull_to_refresh_updated_at);
		// Measured with unspecified specs because nothing is laid out yet. For a 60 px header the
		// margin becomes -60.
		headerHeight = measureHeight(headerView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		params.topMargin = -headerHeight;
		addView(headerView, 0, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Adding the footer after inflation places it after the XML child, giving the order
		// header, content, footer. A view built in code gets no onFinishInflate, so its footer is
		// added only when the first pull up starts.
		addFooterView();
	}

	private void addFooterView() {
		footerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		footerImage = footerView.findViewById(R.id.pull_to_load_image);
		footerProgress = footerView.findViewById(R.id.pull_to_load_progress);
		footerText = footerView.findViewById(R.id.pull_to_load_text);
		footerHeight = measureHeight(footerView);
		// The footer has no negative margin. It becomes visible only when the header margin drops
		// below -headerHeight and lifts the content.
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
	}

	private static int measureHeight(View view) {
		// A zero size with UNSPECIFIED lets the view report the height its own layout wants.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerRefreshListener = listener;
	}

	/**
	 * Switches pulling up for the footer on or off.
	 */
	public void setOnFooterRefreshStatus(boolean enabled) {
		footerEnabled = enabled;
	}

	/**
	 * Hides the header after a refresh.
	 */
	public void onHeaderRefreshComplete() {
		// This snaps straight to rest, whatever the current margin is. Resetting the state to
		// PULL_TO_REFRESH lets onInterceptTouchEvent accept drags again.
		setHeaderTopMargin(-headerHeight);
		headerState = PULL_TO_REFRESH;
		updateHeader();
	}

	/**
	 * Hides the header after a refresh and shows the current time as the last update.
	 */
	public void onHeaderRefreshCompleteOnLastUpdate() {
		// The time is formatted in the default locale and placed into the string resource. From
		// then on the label stays visible.
		String now = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
		headerUpdatedAt.setText(getResources().getString(R.string.recdb_updated_at, now));
		headerUpdatedAt.setVisibility(View.VISIBLE);
		onHeaderRefreshComplete();
	}

	/**
	 * Hides the footer after loading.
	 */
	public void onFooterRefreshComplete() {
		// The footer is shown by moving the header's margin, so hiding it means putting that same
		// margin back to -headerHeight.
		setHeaderTopMargin(-headerHeight);
		footerState = PULL_TO_REFRESH;
		updateFooter();
	}

	/**
	 * Returns the first child that is neither header nor footer. With no such child it returns
	 * null, and both edge checks then return true.
	 */
	private View getContentView() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != headerView && child != footerView) {
				return child;
			}
		}
		return null;
	}

	private boolean isContentAtTop() {
		View content = getContentView();
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			// An empty list counts as being at both ends, so pulls in either direction are
			// allowed.
			if (list.getChildCount() == 0) {
				return true;
			}
			// The list is at the top only when position 0 is showing and its top is not above the
			// top padding. A list scrolled by even one pixel fails this check.
			return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
		}
		if (content instanceof ScrollView) {
			return content.getScrollY() <= 0;
		}
		// Any other kind of content is treated as always at the top.
		return true;
	}

	private boolean isContentAtBottom() {
		View content = getContentView();
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			if (list.getChildCount() == 0) {
				return true;
			}
			View last = list.getChildAt(list.getChildCount() - 1);
			// The list is at the bottom only when the last adapter position is showing and its
			// bottom lies within the padded height.
			return list.getLastVisiblePosition() == list.getCount() - 1 && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
		}
		if (content instanceof ScrollView) {
			View child = ((ScrollView) content).getChildAt(0);
			// Example: a child 1000 px tall, a 400 px viewport and scrollY 600 give 1000 <= 1000,
			// which counts as the bottom. A ScrollView with no child counts as being at the
			// bottom.
			return child == null || child.getMeasuredHeight() <= content.getScrollY() + content.getHeight();
		}
		// Any other kind of content is treated as always at the bottom.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		float y = e.getRawY();
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false on down leaves the gesture with the content until a qualifying
				// move is seen.
				lastMotionY = y;
				pullState = PULL_NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = y - lastMotionY;
				// With a slop of 16 px, a 10 px move returns false. A running refresh blocks every
				// new drag in the same way.
				if (headerState == REFRESHING || footerState == REFRESHING || Math.abs(deltaY) < touchSlop) {
					return false;
				}
				// Returning true takes the rest of the gesture away from the content and sends it
				// to onTouchEvent.
				if (deltaY > 0 && headerRefreshListener != null && isContentAtTop()) {
					pullState = PULL_DOWN;
					return true;
				}
				if (deltaY < 0 && footerEnabled && footerRefreshListener != null && isContentAtBottom()) {
					// The footer is created here for views built in code, which never reach
					// onFinishInflate.
					if (footerView == null) {
						addFooterView();
					}
					pullState = PULL_UP;
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float y = e.getRawY();
		switch (e.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Halving gives the pull its resistance: a 40 px finger move changes the margin by
				// 20. The cast to int truncates the result.
				int delta = (int) ((y - lastMotionY) / 2);
				lastMotionY = y;
				if (pullState == PULL_DOWN) {
					int margin = changeHeaderTopMargin(delta);
					// The header is ready once the margin reaches 0, which means fully shown. With
					// a 60 px header, 100 px of finger travel takes the margin from -60 to -10,
					// which is still a pull. Another 40 px takes it to 10, which is ready.
					headerState = margin >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					updateHeader();
				} else if (pullState == PULL_UP) {
					int margin = changeHeaderTopMargin(delta);
					// The margin is negative here, so the footer is ready at -(headerHeight +
					// footerHeight). With a 60 px header and a 50 px footer, the margin must reach
					// -110, which takes 100 px of finger travel upward.
					footerState = Math.abs(margin) >= headerHeight + footerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					updateFooter();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pullState == PULL_DOWN) {
					if (headerState == RELEASE_TO_REFRESH) {
						// Parking the header at 0 keeps it fully shown. The REFRESHING state then
						// blocks new drags until onHeaderRefreshComplete.
						setHeaderTopMargin(0);
						headerState = REFRESHING;
						updateHeader();
						headerRefreshListener.onHeaderRefresh(this);
					} else {
						// Released before the threshold, the header slides back to rest.
						setHeaderTopMargin(-headerHeight);
					}
				} else if (pullState == PULL_UP) {
					if (footerState == RELEASE_TO_REFRESH) {
						// Parking at -(headerHeight + footerHeight) keeps the footer fully shown
						// below the lifted content until onFooterRefreshComplete.
						setHeaderTopMargin(-(headerHeight + footerHeight));
						footerState = REFRESHING;
						updateFooter();
						footerRefreshListener.onFooterRefresh(this);
					} else {
						setHeaderTopMargin(-headerHeight);
					}
				}
				// Cancel is handled like up, so an interrupted gesture still settles the margin.
				pullState = PULL_NONE;
				return true;
		}
		return super.onTouchEvent(e);
	}

	private int changeHeaderTopMargin(int delta) {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		// The halved delta is added to the current margin. With a 60 px header and a 50 px footer,
		// the result is then kept within -220 to 60.
		int margin = params.topMargin + delta;
		// The header never comes further down than its own height below its resting place, and
		// a pull up never hides more than the footer.
		margin = Math.min(margin, headerHeight);
		margin = Math.max(margin, -(headerHeight + footerHeight) * 2);
		setHeaderTopMargin(margin);
		return margin;
	}

	private void setHeaderTopMargin(int margin) {
		ViewGroup.LayoutParams lp = headerView.getLayoutParams();
		LayoutParams params = (LayoutParams) lp;
		params.topMargin = margin;
		// Setting the params again requests a new layout, which shifts the whole column.
		headerView.setLayoutParams(params);
		invalidate();
	}

	private void updateHeader() {
		headerImage.setVisibility(headerState == REFRESHING ? View.GONE : View.VISIBLE);
		headerProgress.setVisibility(headerState == REFRESHING ? View.VISIBLE : View.GONE);
		// The arrow turns 180 degrees once the pull is ready and turns back otherwise.
		headerImage.setRotation(headerState == RELEASE_TO_REFRESH ? 180 : 0);
		headerText.setText(headerState == REFRESHING ? R.string.recdb_refreshing
				: headerState == RELEASE_TO_REFRESH ? R.string.recdb_release_to_refresh : R.string.recdb_pull_to_refresh);
	}

	private void updateFooter() {
		footerImage.setVisibility(footerState == REFRESHING ? View.GONE : View.VISIBLE);
		footerProgress.setVisibility(footerState == REFRESHING ? View.VISIBLE : View.GONE);
		// Like the header, the footer shows either the arrow or the progress sign, never both.
		footerImage.setRotation(footerState == RELEASE_TO_REFRESH ? 180 : 0);
		footerText.setText(footerState == REFRESHING ? R.string.recdb_loading
				: footerState == RELEASE_TO_REFRESH ? R.string.recdb_release_to_load : R.string.recdb_pull_to_load);
	}
}
