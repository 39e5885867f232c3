/*
 * Shows a single wheel of labels from strClass and exposes the chosen position as an index.
 * onCreate inflates the layout, attaches a text adapter over strClass and starts on index 1, the
 * second label; the getter and setter look the wheel up by id on each call.
 */
package com.landaNix.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.landaNix.adapters.AbstractWheelTextAdapter;
import com.landaNix.util.WheelView;

import tw.com.lanleto.R;

/**
 * OneItemPicker class
 */
public class OneItemPicker extends RelativeLayout {

	private final Context context;
	/**
	 * Labels shown on the wheel; the no-argument constructor leaves it empty, so the wheel has no
	 * rows.
	 */
	private final String[] strClass;

	/**
	 * Constructor
	 */
	public OneItemPicker(Context context) {
		super(context);
		this.context = context;
		strClass = new String[0];
		onCreate();
	}

	/**
	 * Constructor
	 */
	public OneItemPicker(Context context, String[] strClass) {
		super(context);
		this.context = context;
		this.strClass = strClass;
		onCreate();
	}

	/**
	 * Initializes
	 */
	private void onCreate() {
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.oneitempicker, this, true);
		WheelView wv_class = (WheelView) findViewById(R.id.wv_class);
		wv_class.setVisibleItems(5);
		wv_class.setViewAdapter(new ClassAdapter(context));
		wv_class.setCurrentItem(1);
	}

	public int getClassIdx() {
		WheelView wv_class = (WheelView) findViewById(R.id.wv_class);
		return wv_class.getCurrentItem();
	}

	/**
	 * Takes a position index, not a label.
	 */
	public void setItem(int nclass) {
		WheelView wv_class = (WheelView) findViewById(R.id.wv_class);
		wv_class.setCurrentItem(nclass);
	}

	/**
	 * Non-static inner adapter so it can read strClass; rows are rendered through the class_name
	 * view of the classpicker layout, and a null array gives zero rows.
	 */
	private class ClassAdapter extends AbstractWheelTextAdapter {

		protected ClassAdapter(Context context) {
			super(context, R.layout.classpicker, 0);
			setItemTextResource(R.id.class_name);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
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

} // End of OneItemPicker
