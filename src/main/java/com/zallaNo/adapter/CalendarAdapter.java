/*
 * Builds a month grid of day-number strings and styles each cell by comparing it with today and
 * with a picked date. The constructor moves the given Calendar to the 1st and calls refreshDays,
 * which fills days with leading blanks, the numbers 1 to lastDay and trailing blanks so the cell
 * count is a whole number of weeks. getView reads days, month, lastPickedDate and items to colour
 * each cell and, as a side effect, records todayPosition and lastFocusedPosition for callers.
 */
package com.zallaNo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tw.com.lanleto.R;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Column offset in the grid formulas; at 0, with Calendar.SUNDAY equal to 1, column 0 is
     * Sunday and a month starting on Sunday gets no leading blanks.
     */
    private static final int FIRST_DAY_OF_WEEK = 0;

    private boolean blIsFirstPick = true;
    private int lastFocusedPosition = 0;
    private int todayPosition = 0;
    private final Context mContext;
    private final Calendar month;
    private String[] days;
    /**
     * Two-digit day strings such as "05" that get a check mark; they are matched against the day
     * of month alone, not the year or month.
     */
    private ArrayList<String> items;
    private String lastPickedDate;

    // this value must get from CustomThemeHelper.getInstance().getColor(...);
    private final int selectBackgroundColor, selectTextColor;

    /**
     * The Calendar is kept by reference, so setting DAY_OF_MONTH to 1 also changes the caller's
     * object. refreshDays must run after that set, because it takes the weekday of the current day
     * as the weekday of the 1st.
     */
    public CalendarAdapter(Context context, Calendar monthCalendar, String lastPickedDate) {
        mContext = context;
        month = monthCalendar;
        month.set(Calendar.DAY_OF_MONTH, 1);
        this.lastPickedDate = lastPickedDate;

        items = new ArrayList<String>();
        refreshDays();

        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        selectBackgroundColor = customThemeHelper.getColor("color_calendar_select_background", ContextCompat.getColor(context, R.color.calendar_day_background_select_color));
        selectTextColor = customThemeHelper.getColor("color_calendar_select_text", ContextCompat.getColor(context, R.color.calendar_day_text_select_color));
    }

    /**
     * Replaces the list without notifying the grid, so new marks show only after the caller
     * triggers a redraw.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return days.length;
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
        // Every branch below sets a background because a reused view still carries the last one;
        // freshly inflated views get sound effects switched off.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_item, null);
            v.setSoundEffectsEnabled(false);
        }
        TextView dayView = (TextView) v.findViewById(R.id.tvCalendarItemDate);
        if (days[position].equals("")) {
            dayView.setClickable(false);
            dayView.setFocusable(false);
            v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.calendar_day_background_default_color));
        } else {
            String strThisLayoutDate;
            // set(y, m, d, 0, 0) keeps the current seconds and milliseconds, so dateTime is just
            // past midnight of the cell's day; only the after() check uses it.
            Calendar dateTime = Calendar.getInstance();
            dateTime.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), Integer.parseInt(days[position]), 0, 0);
            // Builds the cell date in the yyyy/MM/dd form lastPickedDate is compared with;
            // Calendar months are 0-based, hence the +1, so day "5" of month index 2 gives
            // yyyy/03/05.
            strThisLayoutDate = String.valueOf(month.get(Calendar.YEAR))
                    + "/" + String.format(Locale.US, "%02d", (month.get(Calendar.MONTH) + 1))
                    + "/" + String.format(Locale.US, "%02d", Integer.valueOf(days[position]));

            Calendar calendar = Calendar.getInstance();
            String strCurrentDate;
            strCurrentDate = String.valueOf(calendar.get(Calendar.YEAR))
                    + "/" + String.format(Locale.US, "%02d", (calendar.get(Calendar.MONTH) + 1))
                    + "/" + String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH));
            // Branch order sets priority: today, then the picked date, then future days, then past
            // days. Today keeps the select background even when another day is picked, and gets
            // the select text colour only when it is itself the pick.
            if (month.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                    && month.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                    && days[position].equals(calendar.get(Calendar.DAY_OF_MONTH) + "")) {
                if (strCurrentDate.equals(lastPickedDate)) {
                    v.setBackgroundColor(selectBackgroundColor);
                    dayView.setTextColor(selectTextColor);
                } else {
                    v.setBackgroundColor(selectBackgroundColor);
                    dayView.setTextColor(ContextCompat.getColor(mContext, R.color.calendar_day_text_today_color));
                }
                // Set only while rendering, so it keeps its last value until the matching cell is
                // drawn again.
                todayPosition = position;
            } else if (strThisLayoutDate.equals(lastPickedDate)) {
                v.setBackgroundColor(selectBackgroundColor);
                dayView.setTextColor(selectTextColor);
                lastFocusedPosition = position;
            } else if (dateTime.after(calendar)) {
                v.setSoundEffectsEnabled(false);
                dayView.setClickable(false);
                dayView.setFocusable(false);
                v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.calendar_day_background_default_color));
                dayView.setTextColor(ContextCompat.getColor(mContext, R.color.calendar_day_text_after_today_color));
            } else {
                v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.calendar_day_background_default_color));
                dayView.setTextColor(ContextCompat.getColor(mContext, R.color.calendar_day_text_default_color));
            }
        }
        dayView.setText(days[position]);

        // create date string for comparison
        String date = days[position];

        // Pads single digits to the two-digit form used in items, so "7" becomes "07"; blank cells
        // stay "" and never show the icon.
        if (date.length() == 1) {
            date = "0" + date;
        }

        // show icon if date is not empty and it exists in the items array
        TextView iconView = v.findViewById(R.id.date_icon);
        if (date.length() > 0 && items != null && items.contains(date)) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setText(mContext.getResources().getString(R.string.check_box));
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    /**
     * Resets the first-pick flag and rebuilds days from the current month, but does not notify the
     * grid, so the caller must trigger a redraw.
     */
    public void refreshData(String strDate) {
        blIsFirstPick = true;
        refreshDays();
        refreshLastPickedDate(strDate);
    }

    /**
     * Example: a 31-day month starting on Wednesday gives firstDay 4, last weekday 6, one trailing
     * blank and 31+3+1 = 35 cells, with indices 0 to 2 blank, "1" at 3, "31" at 33 and a blank at
     * 34.
     */
    private void refreshDays() {
        int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay = month.get(Calendar.DAY_OF_WEEK);

        int maxDayOfWeekInLastWeek = getMaximumDayOfWeek(lastDay, firstDay);

        int blankDayOfWeek = 0;
        if (maxDayOfWeekInLastWeek != 7) {
            blankDayOfWeek = Math.abs(7 - maxDayOfWeekInLastWeek);
        }

        if (firstDay == 1) {
            days = new String[lastDay + (FIRST_DAY_OF_WEEK * 6) + blankDayOfWeek];
        } else {
            days = new String[lastDay + firstDay - (FIRST_DAY_OF_WEEK + 1) + blankDayOfWeek];
        }

        int j = FIRST_DAY_OF_WEEK;

        // leading blanks before the first day of the month
        if (firstDay > 1) {
            for (j = 0; j < firstDay + FIRST_DAY_OF_WEEK; j++) {
                days[j] = "";
            }
        } else {
            j = FIRST_DAY_OF_WEEK + 1;
        }

        j = j - 1;

        int dayNumber = 1;
        for (int i = j; i < days.length; i++) {
            if (dayNumber <= lastDay) {
                days[i] = (dayNumber) + "";
                dayNumber++;
            } else {
                days[i] = "";
            }
        }

    }

    private void refreshLastPickedDate(String strDate) {
        lastPickedDate = strDate;
    }

    public int getLastFocusedPosition() {
        return lastFocusedPosition;
    }

    public int getTodayPosition() {
        return todayPosition;
    }

    /**
     * Returns true only on the first call after construction or refreshData, then false until the
     * next refreshData.
     */
    public boolean isFirstPick() {
        boolean result = blIsFirstPick;
        blIsFirstPick = false;

        return result;
    }

    /**
     * Weekday, 1 for Sunday to 7 for Saturday, of the month's last day. For example, firstDay 7
     * with lastDay 31 gives 9, which wraps to 2 (Monday), and firstDay 1 with lastDay 28 gives 0,
     * which maps to 7 (Saturday).
     */
    private int getMaximumDayOfWeek(int lastDay, int firstDay) {
        int lastDayOfWeek = firstDay + (lastDay % 7) - 1;               // 月底日的星期+1 -1(SUN)
        return lastDayOfWeek > 7 ? Math.abs(7 - lastDayOfWeek) : (lastDayOfWeek == 0 ? 7 : lastDayOfWeek);
    }

    public int getSelectBackgroundColor() {
        return selectBackgroundColor;
    }

    public int getSelectTextColor() {
        return selectTextColor;
    }
}
