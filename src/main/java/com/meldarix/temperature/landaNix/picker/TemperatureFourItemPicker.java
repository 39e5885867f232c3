/*
 * Builds a picker from an inflated layout holding four wheels: one offers two temperature-type
 * strings from resources, and three each list the digits 0 to 9. onCreate sets adapters and start
 * positions and attaches one shared scroll listener to the three digit wheels. When any of them
 * stops, the listener joins their positions into a value with two whole digits and one decimal and
 * passes the parsed float to every registered finish listener. Getters and setters find each wheel
 * again by id and so act on the same wheels.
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

public class TemperatureFourItemPicker extends RelativeLayout {
    private final Context context;
    private View root;

    /**
     * Fields because the listener reads all three digit positions whenever any of them stops;
     * onCreate assigns them before attaching it.
     */
    private WheelView wv_two;
    private WheelView wv_three;
    private WheelView wv_four;
    /**
     * Labels equal their indices, so a current index doubles as the digit shown.
     */
    private final String[] strTwo = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private final String[] strThree = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private final String[] strFour = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    /**
     * Receivers of the parsed temperature; duplicates are kept, so a listener added twice is
     * called twice.
     */
    private final List<OnWheelScrollFinishListener> scrollFinishListeners = new LinkedList<OnWheelScrollFinishListener>();;

    public TemperatureFourItemPicker(Context context) {
        super(context);
        this.context = context;
        this.onCreate();
    }

    public TemperatureFourItemPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.onCreate();
    }

    private void onCreate() {
        // inflate with attachToRoot true returns this view itself, so root.findViewById searches
        // the picker's own children.
        root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.temperature_sdk_fouritempicker, this, true);

        WheelView wv_one = (WheelView) root.findViewById(R.id.wv_one);
        wv_one.setVisibleItems(1);
        // Two entries only, so the type index is 0 or 1.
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

        // Start positions show the digits 3, 7 and 0 on the digit wheels.
        wv_one.setCurrentItem(0);
        wv_two.setCurrentItem(3);
        wv_three.setCurrentItem(7);
        wv_four.setCurrentItem(0);

        // onScrolling is already set because field initializers run before the constructor body.
        // The type wheel is left without a listener.
        wv_two.addScrollingListener(onScrolling);
        wv_three.addScrollingListener(onScrolling);
        wv_four.addScrollingListener(onScrolling);
    }

    public OnWheelScrollListener onScrolling = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        // String.valueOf keeps the first two indices from being summed as ints before
        // concatenation. With indices 4, 1 and 5 the text is "41.5" and listeners get 41.5f.
        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Digit wheels form a value like "37.0"
            String temperature = wv_two.getCurrentItem()+String.valueOf(wv_three.getCurrentItem())+"."+wv_four.getCurrentItem();
            Iterator<OnWheelScrollFinishListener> iterator = scrollFinishListeners.iterator();
            while (iterator.hasNext()) {
                OnWheelScrollFinishListener listener = iterator.next();
                // Parsed again for each listener; nothing is called when none are registered.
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
            // The base adapter supplies the filled-in row; only its text size is changed, to 28
            // dip.
            View view = super.getItem(index, cachedView, parent);
            TextView textView = (TextView) view.findViewById(R.id.class_name);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f);
            return view;
        }

        @Override
        public int getItemsCount() {
            // A null array yields an empty wheel.
            return strItem != null ? strItem.length : 0;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Unchecked index; relies on the wheel asking only below getItemsCount.
            return strItem[index];
        }
    }

    /**
     * Finds the wheel by id each call instead of using a field.
     */
    public int getONEIdx() {
        WheelView wv_one = (WheelView) root.findViewById(R.id.wv_one);

        return wv_one.getCurrentItem();
    }

    /**
     * For digit wheels the index is also the digit.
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

    /**
     * Indices, type wheel first; setItem(1, 3, 8, 2) selects the second type and shows 38.2.
     */
    public void setItem(int one, int two, int three, int four) {
        WheelView wv_one = (WheelView) root.findViewById(R.id.wv_one);
        wv_one.setCurrentItem(one);

        WheelView wv_two = (WheelView) root.findViewById(R.id.wv_two);
        wv_two.setCurrentItem(two);

        WheelView wv_three = (WheelView) root.findViewById(R.id.wv_three);
        wv_three.setCurrentItem(three);

        WheelView wv_four = (WheelView) root.findViewById(R.id.wv_four);
        wv_four.setCurrentItem(four);
    }

    /**
     * Each wheel is enabled or disabled on its own, located by id like the getters.
     */
    public void setItemEnable(boolean one, boolean two, boolean three, boolean four) {
        WheelView wv_one = (WheelView) root.findViewById(R.id.wv_one);
        wv_one.setEnabled(one);

        WheelView wv_two = (WheelView) root.findViewById(R.id.wv_two);
        wv_two.setEnabled(two);

        WheelView wv_three = (WheelView) root.findViewById(R.id.wv_three);
        wv_three.setEnabled(three);

        WheelView wv_four = (WheelView) root.findViewById(R.id.wv_four);
        wv_four.setEnabled(four);
    }
}
