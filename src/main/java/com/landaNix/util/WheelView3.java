package com.landaNix.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A WheelView showing three items at a time, as the wristband alarm time wheels use it.
 */
public class WheelView3 extends WheelView {

	private static final int VISIBLE_ITEMS = 3;

	public WheelView3(Context context) {
		super(context);
		setVisibleItems(VISIBLE_ITEMS);
	}

	public WheelView3(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibleItems(VISIBLE_ITEMS);
	}

	public WheelView3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setVisibleItems(VISIBLE_ITEMS);
	}
}
