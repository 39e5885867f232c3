/*
 * Supplies seven fixed weekday header cells for a grid. getItem and getItemId carry no data, and
 * each cell is a centered TextView that is styled once when created and reused afterwards.
 */
package com.meldarix.ecgbox.utility;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tw.com.lanleto.R;

public class BreathDayOfWeekAdapter extends BaseAdapter {
    private final Context mContext;

    public BreathDayOfWeekAdapter(Context c) {
        mContext = c;
    }
    @Override
    public int getCount() {
        return 7;
    }
    @Override
    public Object getItem(int arg0) {
        return null;
    }
    @Override
    public long getItemId(int arg0) {
        return 0;
    }
    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        TextView day_of_week;
        // Position 0 shows day7_of_week and positions 1 to 6 show day1 to day6, so the row begins
        // with the day7 label.
        int[] re={R.string.day7_of_week,R.string.day1_of_week,R.string.day2_of_week,R.string.day3_of_week,R.string.day4_of_week,R.string.day5_of_week,R.string.day6_of_week};
        if (view == null) {
            day_of_week = new TextView(mContext);
            day_of_week.setClickable(false);
            day_of_week.setTextSize(11.0F);
            day_of_week.setTextColor( mContext.getResources().getColor(R.color.calendar_week_title));
            day_of_week.setGravity( Gravity.CENTER );
            day_of_week.setPadding(3,3,3,3);
        } else {
            day_of_week = (TextView)view;
        }
        day_of_week.setText(mContext.getResources().getString(re[position]));
        return day_of_week;
    }
}
