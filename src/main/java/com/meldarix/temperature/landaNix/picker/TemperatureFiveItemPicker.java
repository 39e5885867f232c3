/*
 * Builds a picker from an inflated layout holding five wheels: one offers two temperature-type
 * strings from resources, and four each list the digits 0 to 9. onCreate sets adapters and start
 * positions, then attaches one shared scroll listener to the four digit wheels only. When any of
 * those wheels stops, the listener reads their positions as digits, forms a value with three whole
 * digits and one decimal, and hands the parsed float to every registered finish listener. The
 * getters and setters look each wheel up again by id, so they act on the same wheels the listener
 * reads.
 */
package com.meldarix.temperature.landaNix.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldarix.temperature.landaNix.util.OnWheelScrollFinishListener;
import com.landaNix.adapters.AbstractWheelTextAdapter;
import com.landaNix.util.OnWheelScrollListener;
import com.landaNix.util.WheelView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import tw.com.lanleto.R;

public class TemperatureFiveItemPicker extends RelativeLayout {
    private final Context context;
    private View root;

    /**
     * Kept as fields because the listener reads all four digit positions whenever any one stops;
     * onCreate assigns them before the listener is attached.
     */
    private WheelView wv_two;
    private WheelView wv_three;
    private WheelView wv_four;
    private WheelView wv_five;
    /**
     * Each label equals its own index, so a wheel's current index can be used directly as the
     * digit it shows.
     */
    private final String[] strTwo = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private final String[] strThree = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private final String[] strFour = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private final String[] strFive = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    /**
     * Receivers of the parsed temperature; nothing filters duplicates, so a listener added twice
     * is called twice per stop.
     */
    private final List<OnWheelScrollFinishListener> scrollFinishListeners = new LinkedList<OnWheelScrollFinishListener>();;

    public TemperatureFiveItemPicker(Context context) {
        super(context);
        this.context = context;
        this.onCreate();
    }

    public TemperatureFiveItemPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.onCreate();
    }

    private void onCreate() {
        // With attachToRoot true, inflate adds the layout under this view and returns this view
        // itself, so later root.findViewById calls search the picker's own children.
        root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.temperature_sdk_fiveitempicker, this, true);

        WheelView wv_one = (WheelView) root.findViewById(R.id.wv_one);
        wv_one.setVisibleItems(1);
        // Only two entries, so the type wheel's index, and getONEIdx, is 0 or 1.
        String ClassStr[] = {  context.getResources().getString(R.string.temperature_type0), context.getResources().getString(R.string.temperature_type1)};
        ClassAdapter classAdapter = new ClassAdapter(context, ClassStr);
        wv_one.setViewAdapter(classAdapter);

        wv_two = (WheelView) root.findViewById(R.id.wv_two);
        wv_two.setVisibleItems(5);
        classAdapter = new ClassAdapter(context, strTwo);
        wv_two.setViewAdapter(classAdapter);

        wv_three = (WheelView) root.findViewById(R.id.wv_three);
        wv_three.setVisibleItems(5);
        classAdapter = new ClassAdapter(context, strThree);
        wv_three.setViewAdapter(classAdapter);

        wv_four = (WheelView) root.findViewById(R.id.wv_four);
        wv_four.setVisibleItems(5);
        classAdapter = new ClassAdapter(context, strFour);
        wv_four.setViewAdapter(classAdapter);

        wv_five = (WheelView) root.findViewById(R.id.wv_five);
        classAdapter = new ClassAdapter(context, strFive);
        wv_five.setViewAdapter(classAdapter);
        wv_five.setVisibleItems(5);

        // These start positions show the digits 0, 9, 8 and 6 on the digit wheels.
        wv_one.setCurrentItem(0);
        wv_two.setCurrentItem(0);
        wv_three.setCurrentItem(9);
        wv_four.setCurrentItem(8);
        wv_five.setCurrentItem(6);

        // onScrolling is already non-null here because field initializers run before the
        // constructor body that calls onCreate. The type wheel gets no listener, so changing it
        // alone notifies no one.
        wv_two.addScrollingListener(onScrolling);
        wv_three.addScrollingListener(onScrolling);
        wv_four.addScrollingListener(onScrolling);
        wv_five.addScrollingListener(onScrolling);
    }

    public OnWheelScrollListener onScrolling = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        // The first operand is an int, so the second is turned into a String; without that, the
        // first two indices would be added as numbers before concatenation starts. With indices 1,
        // 0, 2 and 4 the text is "102.4" and each listener receives 102.4f.
        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Digit wheels form a value like "098.6"
            String temperature = wv_two.getCurrentItem()+String.valueOf(wv_three.getCurrentItem())+wv_four.getCurrentItem()+"."+wv_five.getCurrentItem();
            Iterator<OnWheelScrollFinishListener> iterator = scrollFinishListeners.iterator();
            while (iterator.hasNext()) {
                OnWheelScrollFinishListener listener = iterator.next();
                // The text is parsed again for each listener; with an empty list the loop body
                // never runs.
                listener.onScrollingFinished(Float.parseFloat(temperature));
            }
        }
    };

    public void addScrollFinishListener(OnWheelScrollFinishListener listener) {
        scrollFinishListeners.add(listener);
    }

    private static class ClassAdapter extends AbstractWheelTextAdapter {
        private final String[] strItem;

        protected ClassAdapter(Context context, String[] str) {
            super(context, R.layout.temperature_sdk_classpicker, 0);
            setItemTextResource(R.id.class_name);
            strItem = str;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent)
        {
            // The base adapter builds or reuses the row and fills in its text; this override only
            // enlarges that text to 28 dip.
            View view = super.getItem(index, cachedView, parent);
            TextView textView = (TextView) view.findViewById(R.id.class_name);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f);
            return view;
        }

        @Override
        public int getItemsCount() {
            // A null array gives an empty wheel instead of an exception.
            return strItem != null ? strItem.length : 0;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // No bounds check; the wheel is expected to ask only for indices below getItemsCount.
            return strItem[index];
        }
    }

    /**
     * Looks the wheel up again by id rather than using a field.
     */
    public int getONEIdx() {
        WheelView wv_one = (WheelView) root.findViewById(R.id.wv_one);

        return wv_one.getCurrentItem();
    }

    /**
     * For digit wheels the returned index is also the digit shown.
     */
    public int getTWOIdx() {
        WheelView wv_two = (WheelView) root.findViewById(R.id.wv_two);

        return wv_two.getCurrentItem();
    }

    public int getTHREEIdx() {
        WheelView wv_three = (WheelView) root.findViewById(R.id.wv_three);

        return wv_three.getCurrentItem();
    }

    public int getFOURIdx() {
        WheelView wv_four = (WheelView) root.findViewById(R.id.wv_four);

        return wv_four.getCurrentItem();
    }

    public int getFIVEIdx() {
        WheelView wv_five = (WheelView) root.findViewById(R.id.wv_five);

        return wv_five.getCurrentItem();
    }

    /**
     * Arguments are wheel indices, from the type wheel to the last digit; for digit wheels the
     * index is the digit, so setItem(0, 0, 3, 7, 2) shows 037.2.
     */
    public void setItem(int one, int two, int three, int four, int five) {
        WheelView wv_one = (WheelView) root.findViewById(R.id.wv_one);
        wv_one.setCurrentItem(one);

        WheelView wv_two = (WheelView) root.findViewById(R.id.wv_two);
        wv_two.setCurrentItem(two);

        WheelView wv_three = (WheelView) root.findViewById(R.id.wv_three);
        wv_three.setCurrentItem(three);

        WheelView wv_four = (WheelView) root.findViewById(R.id.wv_four);
        wv_four.setCurrentItem(four);

        WheelView wv_five = (WheelView) root.findViewById(R.id.wv_five);
        wv_five.setCurrentItem(five);
    }

    /**
     * Each wheel is switched on or off independently, found by the same ids the getters use.
     */
    public void setItemEnable(boolean one, boolean two, boolean three, boolean four, boolean five) {
        WheelView wv_one = (WheelView) root.findViewById(R.id.wv_one);
        wv_one.setEnabled(one);

        WheelView wv_two = (WheelView) root.findViewById(R.id.wv_two);
        wv_two.setEnabled(two);

        WheelView wv_three = (WheelView) root.findViewById(R.id.wv_three);
        wv_three.setEnabled(three);

        WheelView wv_four = (WheelView) root.findViewById(R.id.wv_four);
        wv_four.setEnabled(four);

        WheelView wv_five = (WheelView) root.findViewById(R.id.wv_five);
        wv_five.setEnabled(five);
    }
}
