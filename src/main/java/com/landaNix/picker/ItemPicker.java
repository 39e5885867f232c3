/*
 * Provides a two-wheel cascading picker: the first wheel lists categories from strClass and the
 * second lists the entries of strItem for the chosen category. A change listener and a scroll
 * listener on the category wheel both call updateCities, which rebuilds the item wheel's adapter
 * from strItem at that index and centres it. The scrolling flag stops updates on each intermediate
 * change while the user drags, so the rebuild happens once when scrolling finishes. strItem needs
 * a row for every category index that can be selected.
 */
package com.landaNix.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.landaNix.adapters.AbstractWheelTextAdapter;
import com.landaNix.adapters.ArrayWheelAdapter;
import com.landaNix.util.OnWheelChangedListener;
import com.landaNix.util.OnWheelScrollListener;
import com.landaNix.util.WheelView;

import tw.com.lanleto.R;

public class ItemPicker extends RelativeLayout {

	private final Context context;
	/**
	 * True between scroll start and finish; while set, change events are ignored and the item
	 * wheel is left alone.
	 */
	private boolean scrolling = false;
	private final String[] strClass;
	/**
	 * Row i holds the item labels for category i.
	 */
	private final String[][] strItem;

	/**
	 * Constructor
	 */
	public ItemPicker(Context context) {
		super(context);
		this.context = context;
		// The no-argument constructor uses empty arrays, so the category wheel has no rows.
		strClass = new String[0];
		strItem = new String[0][];
		onCreate();
	}

	public ItemPicker(Context context, String[] strClass, String[][] strItem) {
		super(context);
		this.context = context;
		this.strClass = strClass;
		this.strItem = strItem;
		onCreate();
	}

	private void onCreate() {
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.itempicker, this, true);
		WheelView wv_class = (WheelView) findViewById(R.id.wv_class);
		wv_class.setVisibleItems(5);
		wv_class.setViewAdapter(new ClassAdapter(context));
		final WheelView wv_item = (WheelView) findViewById(R.id.wv_item);
		wv_item.setVisibleItems(5);
		// classpicker changed listener
		OnWheelChangedListener changedListener = (wheel, oldValue, newValue) -> {
			if (!scrolling) {
				updateCities(wv_item, newValue);
			}
		};
		wv_class.addChangingListener(changedListener);
		// wheel scrolled listener
		OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				updateCities(wv_item, wv_class.getCurrentItem());
			}
		};
		wv_class.addScrollingListener(scrolledListener);
		// Starts on the second category; the item wheel gets an adapter only through updateCities,
		// via the listeners above.
		wv_class.setCurrentItem(1);
	}

	/**
	 * Builds a fresh adapter for the category's items with text size 15 and selects the middle
	 * entry, e.g. 5 items select index 2 and 4 items also select index 2; the previous item
	 * selection is not kept.
	 */
	private void updateCities(WheelView wheel, int nclass) {
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(context, strItem[nclass]);
		adapter.setTextSize(15);
		wheel.setViewAdapter(adapter);
		wheel.setCurrentItem(strItem[nclass].length / 2);
	}

	public int getClassIdx() {
		WheelView wv_class = (WheelView) findViewById(R.id.wv_class);
		return wv_class.getCurrentItem();
	}

	public int getItemIdx() {
		WheelView wv_item = (WheelView) findViewById(R.id.wv_item);
		return wv_item.getCurrentItem();
	}

	/**
	 * Sets the category first, since a change there may rebuild the item wheel and reset its
	 * position, then applies the item index; the local variable is reused to hold the item wheel.
	 */
	public void setItem(int classIdx, int itemIdx) {
		WheelView wv_class = (WheelView) findViewById(R.id.wv_class);
		wv_class.setCurrentItem(classIdx);
		wv_class = (WheelView) findViewById(R.id.wv_item);
		wv_class.setCurrentItem(itemIdx);
	}

	/**
	 * Inner class so it can read the picker's strClass; a null array gives zero rows.
	 */
	private class ClassAdapter extends AbstractWheelTextAdapter {

		protected ClassAdapter(Context context) {
			super(context, R.layout.classpicker, 0);
			setItemTextResource(R.id.class_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return strClass != null ? strClass.length : 0;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return strClass[index];
		}
	}

} // End of ItemPicker
