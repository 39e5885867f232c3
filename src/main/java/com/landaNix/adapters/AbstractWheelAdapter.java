/*
 * Gives wheel adapters their list of observers: register and unregister edit it, and the two
 * notify methods call onChanged or onInvalidated on each observer. getEmptyItem returns null here,
 * so the wheel leaves the empty places blank unless a subclass overrides it.
 */
package com.landaNix.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the observers of a wheel adapter and tells them when its data changes.
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {
	private final List<DataSetObserver> observers = new ArrayList<>();

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Duplicates are kept, so an observer registered twice is notified twice and needs two
		// removals.
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	public void notifyDataSetChanged() {
		// Iterates over a copy, so an observer that unregisters itself inside its callback does
		// not break the loop.
		for (DataSetObserver observer : new ArrayList<>(observers)) {
			observer.onChanged();
		}
	}

	public void notifyDataSetInvalidated() {
		for (DataSetObserver observer : new ArrayList<>(observers)) {
			observer.onInvalidated();
		}
	}
}
