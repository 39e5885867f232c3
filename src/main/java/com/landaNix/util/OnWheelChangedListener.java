package com.landaNix.util;

/**
 * Told each time a wheel's current item changes, while it scrolls or when it is set.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
