package com.zallaNo.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tw.com.lanleto.R;

/**
 * Header row of seven weekday labels. The order must match the columns of CalendarAdapter, whose
 * first column is Calendar.SUNDAY.
 */
public class DayOfWeekAdapter extends BaseAdapter {
    private final Context mContext;
    private final int[] dayOfWeek = {R.string.day7_of_week, R.string.day1_of_week, R.string.day2_of_week, R.string.day3_of_week, R.string.day4_of_week, R.string.day5_of_week, R.string.day6_of_week};

    public DayOfWeekAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return dayOfWeek.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView dayView;

        // The attributes are set only when the view is created; the label is set on every call,
        // because a recycled view may come from another position. Padding is in pixels.
        if (convertView == null) { // if it's not recycled, initialize some attributes
            dayView = new TextView(mContext);
            dayView.setClickable(false);
            dayView.setTextColor(mContext.getResources().getColor(R.color.calendar_week_title));
            dayView.setGravity(Gravity.CENTER);
            dayView.setPadding(3, 0, 3, 0);
        } else {
            dayView = (TextView) convertView;
        }
        dayView.setText(mContext.getResources().getString(dayOfWeek[position]));

        return dayView;
    }
}
