package com.landaNix.adapters;

import android.content.Context;

/**
 * Numeric Wheel adapter.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	
    /** The default min value */
    private static final int DEFAULT_MIN_VALUE = 0;
    
    /** The default max value */
    public static final int DEFAULT_MAX_VALUE = 9;

    // Values
    private final int minValue;
    private final int maxValue;
    
    private final int iCnt;

    // format
    private final String format;
    
    /**
     * Constructor
     * @param context the current context
     */
    public NumericWheelAdapter(Context context) {
        this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }

    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, 1, null);
    }

    
    /**
     * iCnt is the step between consecutive items and must not be zero. When format is non-null it
     * is a String.format pattern applied to each value.
     */
    public NumericWheelAdapter(Context context, int minValue, int maxValue, int iCnt, String format) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.iCnt = iCnt;
        this.format = format;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            // Index 3 with min 0 and step 5 shows 15.
            int value = minValue + (index * iCnt);
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // A partial last step is dropped. For example, 0 to 59 with step 5 gives 59 / 5 + 1 = 12
        // items: 0, 5, ... 55.
        return (maxValue - minValue) / iCnt + 1;
    }
}
