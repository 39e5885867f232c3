/*
 * Adapter that lists meal types from a fixed array, one row per entry, showing each type's name.
 * Rows inflate meal_dialog_layout once and cache the text view in a holder stored as the view tag.
 * Recycled rows reuse that holder instead of looking the view up again.
 */
package com.zendarel.utility;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import tw.com.meldarix.wghserieslibrary.entity.MealTypeInfo;
import tw.com.lanleto.R;

public class MealTypeAdapter extends ArrayAdapter<MealTypeInfo> {
    /**
     * The same layout is handed to ArrayAdapter and inflated here, so the row's TextView id must
     * exist in it.
     */
    private static final int RESOURCE = R.layout.meal_dialog_layout;
    private final MealTypeInfo[] mMealType;
    private final LayoutInflater mInflater;

    public MealTypeAdapter(Context context, MealTypeInfo[] objects) {
        super(context, RESOURCE, objects);
        mMealType = objects;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mMealType.length;
    }

    @Override
    public MealTypeInfo getItem(int position) {
        return mMealType[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the layout_* attributes on the XML root are ignored.
            convertView = mInflater.inflate(RESOURCE, null);
            viewHolder = new ViewHolder();
            viewHolder.nameTxVw = convertView.findViewById(R.id.miastorow_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MealTypeInfo mealType = getItem(position);
        // A null array entry is only logged. The row then keeps whatever text a recycled view last
        // held.
        if (mealType == null) {
            Log.e("Doris-de", "Invalid category for position: " + position);
        } else {
            viewHolder.nameTxVw.setText(mealType.getMealTypeName());
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView nameTxVw;
    }
}
