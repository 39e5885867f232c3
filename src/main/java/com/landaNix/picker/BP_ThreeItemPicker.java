/*
 * Builds a view of three wheels whose entries are consecutive whole numbers taken from inclusive
 * ranges given as layout attributes. The attribute constructor reads each range as a two-element
 * string array, expands it with setIntegerArray and keeps the results in final fields. onCreate
 * then inflates the layout, gives each wheel a ClassAdapter over its array and preselects fixed
 * indexes. Callers read and set selections as indexes into those arrays, not as the numbers
 * themselves, and can enable or disable all three wheels together. Both constructors must fill the
 * arrays before onCreate runs, because the adapters are built from them.
 */
package com.landaNix.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landaNix.adapters.AbstractWheelTextAdapter;
import com.landaNix.util.WheelView;

import tw.com.lanleto.R;

public class BP_ThreeItemPicker extends RelativeLayout {
    private final Context context;
    private final String[] strSbp;
    private final String[] strDbp;
    private final String[] strPulse;

    /**
     * With no attributes every wheel gets an empty array, so each adapter reports zero items.
     */
    public BP_ThreeItemPicker(Context context){
        super(context);

        this.context = context;
        this.strSbp = new String[0];
        this.strDbp = new String[0];
        this.strPulse = new String[0];

        this.onCreate();
    }

    public BP_ThreeItemPicker(Context context, AttributeSet attrs){
        super(context, attrs);

        this.context = context;

        // Get arrayIds and set the string arrays of the picks.
        final TypedArray obtain = context.obtainStyledAttributes(attrs, R.styleable.customthreepicker);

        // SBP
        final int iSbpArrayId = obtain.getResourceId(R.styleable.customthreepicker_arrayId_sbp, 0);
        // A resource id of 0 means the attribute is absent. A present array must hold exactly two
        // numeric strings, min then max; otherwise setIntegerArray returns null, which
        // ClassAdapter counts as zero items.
        if(iSbpArrayId != 0){
            this.strSbp = this.setIntegerArray(getResources().getStringArray(iSbpArrayId));
        }else {
            // If it is not set, the case of empty string array.
            this.strSbp = new String[0];
        }

        // DBP
        final int iDbpArrayId = obtain.getResourceId(R.styleable.customthreepicker_arrayId_dbp, 0);
        if(iDbpArrayId != 0){
            this.strDbp = this.setIntegerArray(getResources().getStringArray(iDbpArrayId));
        }else {
            // If it is not set, the case of empty string array.
            this.strDbp = new String[0];
        }

        // Pulse
        final int iPulseArrayId = obtain.getResourceId(R.styleable.customthreepicker_arrayId_pulse, 0);
        if(iPulseArrayId != 0){
            this.strPulse = this.setIntegerArray(getResources().getStringArray(iPulseArrayId));
        }else {
            // If it is not set, the case of empty string array.
            this.strPulse = new String[0];
        }
        // Released only after all three resource ids have been read; the TypedArray must not be
        // used after this.
        obtain.recycle();

        this.onCreate();
    }

    /**
     * Expands an inclusive range given as {min, max} strings into one string per integer, so
     * {"60", "200"} gives 141 entries, "60" through "200". Any other length logs a warning and
     * returns null. Non-numeric text makes parseInt throw NumberFormatException, and a max below
     * min makes iArrayCnt negative, so the allocation throws.
     */
    private String[] setIntegerArray(String[] inValue){
        String[] outValue = null;

        if(inValue.length != 2){
            Log.w("ThreeItemPicker","arrayId length is not two");
        }else{
            final int iMin = Integer.parseInt(inValue[0]);
            final int iMax = Integer.parseInt(inValue[1]);
            final int iArrayCnt = iMax - iMin + 1;

            outValue = new String[iArrayCnt];

            int iCnt = 0;
            for(int iIni = iMin; iIni <= iMax; iIni++){
                if(iCnt < iArrayCnt){
                    outValue[iCnt] = String.valueOf(iIni);
                    iCnt++;
                }
            }


        }

        return outValue;
    }

    /**
     * Inflation must come first because the wheels are looked up by id inside the inflated layout.
     */
    private void onCreate(){
        //Initial
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context. LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.threeitempicker, this, true);

        final WheelView wvSBP = this.findViewById(R.id.wv_sbp);
        wvSBP.setVisibleItems(3);
        wvSBP.setViewAdapter(new ClassAdapter(context, this.strSbp));

        final WheelView wvDBP = this.findViewById(R.id.wv_dbp);
        wvDBP.setVisibleItems(3);
        wvDBP.setViewAdapter(new ClassAdapter(context, this.strDbp));

        final WheelView wvPulse = this.findViewById(R.id.wv_pulse);
        wvPulse.setVisibleItems(3);
        wvPulse.setViewAdapter(new ClassAdapter(context, this.strPulse));

        // Initial selections are indexes, not values: with the 60-to-200 range, index 70 selects
        // "130".
        wvSBP.setCurrentItem(70);
        wvDBP.setCurrentItem(60);
        wvPulse.setCurrentItem(50);
    }

    /**
     * The result is a position in the sbp array; adding the range minimum gives the number,
     * because index 0 is the first value.
     */
    public int getSBPIdx(){
        return ((WheelView)this.findViewById(R.id.wv_sbp)).getCurrentItem();
    }

    public int getDBPIdx(){
        return ((WheelView)this.findViewById(R.id.wv_dbp)).getCurrentItem();
    }

    public int getPulseIdx(){
        return ((WheelView)this.findViewById(R.id.wv_pulse)).getCurrentItem();
    }

    /**
     * Uses the same index scheme as the getters, so values read from them can be passed back
     * unchanged.
     */
    public void setItem(final int iSBPIdx, final int iDBPIdx, final int iPulseIdx){
        ((WheelView)this.findViewById(R.id.wv_sbp)).setCurrentItem(iSBPIdx);
        ((WheelView)this.findViewById(R.id.wv_dbp)).setCurrentItem(iDBPIdx);
        ((WheelView)this.findViewById(R.id.wv_pulse)).setCurrentItem(iPulseIdx);
    }

    public void setItemEnabled(final boolean bValue){
        ((WheelView)this.findViewById(R.id.wv_sbp)).setEnabled(bValue);
        ((WheelView)this.findViewById(R.id.wv_dbp)).setEnabled(bValue);
        ((WheelView)this.findViewById(R.id.wv_pulse)).setEnabled(bValue);
    }


    /**
     * Adapter for class.
     */
    private static class ClassAdapter extends AbstractWheelTextAdapter {
        /**
         * Null when the range attribute did not have exactly two entries.
         */
        private final String[] strItem;

        /**
         * Constructor
         */
        protected ClassAdapter(Context context, String[] strItem) {
            // Each row is inflated from the classpicker layout; setItemTextResource names the
            // TextView that receives getItemText.
            super(context, R.layout.classpicker, 0);
            this.setItemTextResource(R.id.class_name);
            this.strItem = strItem;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The base adapter fills the row's text first; the size is then forced to 28dp on
            // every row, reused or new.
            View view = super.getItem(index, cachedView, parent);
            TextView textView = view.findViewById(R.id.class_name);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,28);
            return view;
        }

        @Override
        public int getItemsCount() {
            return (null != strItem) ? strItem.length : 0;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Returns the number string itself, for example "130".
            return strItem[index];
        }
    }
}
