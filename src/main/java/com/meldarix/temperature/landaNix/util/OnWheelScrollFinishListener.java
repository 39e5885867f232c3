package com.meldarix.temperature.landaNix.util;

/**
 * Receives the value that the temperature picker's wheels show each time one of them stops scrolling.
 */
public interface OnWheelScrollFinishListener {
	void onScrollingFinished(float value);
}
