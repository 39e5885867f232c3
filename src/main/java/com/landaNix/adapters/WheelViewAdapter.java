package com.landaNix.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the item views of a WheelView.
 */
public interface WheelViewAdapter {
	int getItemsCount();

	/**
	 * The view of item index, reusing convertView when it is not null.
	 */
	View getItem(int index, View convertView, ViewGroup parent);

	/**
	 * The view shown in the places above the first and below the last item of a non-cyclic
	 * wheel; null lets the wheel leave them blank.
	 */
	View getEmptyItem(View convertView, ViewGroup parent);

	void registerDataSetObserver(DataSetObserver observer);

	void unregisterDataSetObserver(DataSetObserver observer);
}
