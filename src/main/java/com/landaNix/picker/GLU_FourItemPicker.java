/*
 * Provides a four-wheel digit picker whose combined reading is a decimal number with three integer
 * digits and one fractional digit, from 000.0 up to 599.9. onCreate inflates the layout, gives
 * each wheel a text adapter over its digit array and hooks the shared onScrolling listener to all
 * four wheels. When any wheel stops scrolling, that listener reads every wheel's current index,
 * joins the indexes into a number string and passes the parsed float to each registered
 * OnWheelScrollFinishListener. The wheels are looked up by id on every call rather than kept in
 * fields, so the inflated layout must contain all four ids.
 */
package com.landaNix.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landaNix.adapters.AbstractWheelTextAdapter;
import com.landaNix.util.OnWheelScrollListener;
import com.landaNix.util.WheelView;

import java.util.LinkedList;
import java.util.List;

import tw.com.lanleto.R;

public class GLU_FourItemPicker extends RelativeLayout {

	/**
	 * Callback for the combined value; the float is the whole four-wheel reading, not the index of
	 * the wheel that scrolled.
	 */
	public interface OnWheelScrollFinishListener {
		void onScrollingFinished(float i);
	}

	private final Context context;

	/**
	 * Receivers of the combined value, called in the order they were added; a listener added twice
	 * is called twice.
	 */
	private final List<OnWheelScrollFinishListener> scrollFinishListeners = new LinkedList<>();

	/**
	 * Each array holds the digits in order from zero, so a wheel's item index equals the digit it
	 * shows; the first wheel stops at 5, which caps the hundreds digit.
	 */
	private final String[] strOne = new String[]{ "0", "1", "2", "3", "4", "5" };
	private final String[] strTwo = new String[]{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	private final String[] strThree = new String[]{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	private final String[] strFour = new String[]{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	// wheel scrolled listener
	public OnWheelScrollListener onScrolling = new OnWheelScrollListener() {

		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			WheelView wv_one = (WheelView) findViewById(R.id.wv_one);
			WheelView wv_two = (WheelView) findViewById(R.id.wv_two);
			WheelView wv_three = (WheelView) findViewById(R.id.wv_three);
			WheelView wv_four = (WheelView) findViewById(R.id.wv_four);

			// Joining the indexes builds text such as "123.4" for wheels at 1, 2, 3 and 4; leading
			// zeros are harmless to parsing, so 0, 2, 0, 0 gives "020.0" and parses to 20.0.
			String strInput = "" + wv_one.getCurrentItem() + wv_two.getCurrentItem() + wv_three.getCurrentItem() + "" +
							  "." + wv_four.getCurrentItem();
			// The string is parsed once per listener; with no listeners nothing is parsed or sent.
			for (OnWheelScrollFinishListener listener : scrollFinishListeners) {
				listener.onScrollingFinished(Float.parseFloat(strInput));
			}
		}
	};

	public GLU_FourItemPicker(Context context) {
		super(context);
		this.context = context;
		onCreate();
	}

	public GLU_FourItemPicker(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		onCreate();
	}

	/**
	 * Inflates into this view with attachToRoot true, so findViewById on the picker itself finds
	 * the wheels; each wheel shows five rows and shares the same scroll listener.
	 */
	private void onCreate() {
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.glu_fouritempicker, this, true);
		WheelView wv_one = (WheelView) findViewById(R.id.wv_one);
		wv_one.setVisibleItems(5);
		wv_one.setViewAdapter(new ClassAdapter(context, strOne));
		wv_one.addScrollingListener(onScrolling);
		WheelView wv_two = (WheelView) findViewById(R.id.wv_two);
		wv_two.setVisibleItems(5);
		wv_two.setViewAdapter(new ClassAdapter(context, strTwo));
		wv_two.addScrollingListener(onScrolling);
		WheelView wv_three = (WheelView) findViewById(R.id.wv_three);
		wv_three.setVisibleItems(5);
		wv_three.setViewAdapter(new ClassAdapter(context, strThree));
		wv_three.addScrollingListener(onScrolling);
		WheelView wv_four = (WheelView) findViewById(R.id.wv_four);
		wv_four.setVisibleItems(5);
		wv_four.setViewAdapter(new ClassAdapter(context, strFour));
		wv_four.addScrollingListener(onScrolling);
		// These starting indexes give an initial reading of 020.0, that is 20.0.
		wv_one.setCurrentItem(0);
		wv_two.setCurrentItem(2);
		wv_three.setCurrentItem(0);
		wv_four.setCurrentItem(0);
	}

	public void addScrollFinishListener(OnWheelScrollFinishListener listener) {
		scrollFinishListeners.add(listener);
	}

	/**
	 * Returns an index, which here equals the hundreds digit because strOne starts at "0".
	 */
	public int getONEIdx() {
		WheelView wv_one = (WheelView) findViewById(R.id.wv_one);
		return wv_one.getCurrentItem();
	}

	public int getTWOIdx() {
		WheelView wv_two = (WheelView) findViewById(R.id.wv_two);
		return wv_two.getCurrentItem();
	}

	public int getTHREEIdx() {
		WheelView wv_three = (WheelView) findViewById(R.id.wv_three);
		return wv_three.getCurrentItem();
	}

	public int getFOURIdx() {
		WheelView wv_four = (WheelView) findViewById(R.id.wv_four);
		return wv_four.getCurrentItem();
	}

	/**
	 * Sets all four positions by index; nothing here checks the ranges, so an index past a wheel's
	 * digits is handled by WheelView.setCurrentItem.
	 */
	public void setItem(int oneIdx, int twoIdx, int threeIdx, int fourrIdx) {
		WheelView wv_one = (WheelView) findViewById(R.id.wv_one);
		WheelView wv_two = (WheelView) findViewById(R.id.wv_two);
		WheelView wv_three = (WheelView) findViewById(R.id.wv_three);
		WheelView wv_four = (WheelView) findViewById(R.id.wv_four);

		wv_one.setCurrentItem(oneIdx);
		wv_two.setCurrentItem(twoIdx);
		wv_three.setCurrentItem(threeIdx);
		wv_four.setCurrentItem(fourrIdx);
	}

	/**
	 * Changes only the tenths wheel, e.g. idx 5 turns a reading of 020.0 into 020.5.
	 */
	public void setFOURIdx(int idx) {
		WheelView wv_four = (WheelView) findViewById(R.id.wv_four);
		wv_four.setCurrentItem(idx);
	}

	/**
	 * Enables or disables each wheel separately, letting callers lock some digits while others
	 * stay editable.
	 */
	public void setItemEnable(boolean bOneEnable, boolean bTwoEnable, boolean bThreeEnable, boolean bFourEnable) {
		WheelView wv_one = (WheelView) findViewById(R.id.wv_one);
		WheelView wv_two = (WheelView) findViewById(R.id.wv_two);
		WheelView wv_three = (WheelView) findViewById(R.id.wv_three);
		WheelView wv_four = (WheelView) findViewById(R.id.wv_four);

		wv_one.setEnabled(bOneEnable);
		wv_two.setEnabled(bTwoEnable);
		wv_three.setEnabled(bThreeEnable);
		wv_four.setEnabled(bFourEnable);
	}

	/**
	 * Static text adapter over the given string array, rendering each row through the class_name
	 * TextView of the classpicker layout.
	 */
	private static class ClassAdapter extends AbstractWheelTextAdapter {
		private final String[] strItem;

		protected ClassAdapter(Context context, String[] strItem) {
			super(context, R.layout.classpicker, 0);
			setItemTextResource(R.id.class_name);
			this.strItem = strItem;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Takes the row built by the base adapter, then sets a 28dp text size on it, which
			// also applies to recycled views.
			View view = super.getItem(index, cachedView, parent);
			TextView text = view.findViewById(R.id.class_name);
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
			return view;
		}

		@Override
		public int getItemsCount() {
			// A null array yields zero rows instead of failing.
			return strItem != null ? strItem.length : 0;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return strItem[index];
		}
	}

} // End of GLU_FourItemPicker
