/*
 * Turns a list of temperature records into list rows, reusing row views through a ViewHolder kept
 * in each view's tag. Each row shows the record time cut to hours and minutes and a location
 * label. It also shows the value in Celsius or Fahrenheit, coloured as a warning above a threshold
 * that depends on the location. Each row gets a background chosen from the list size and its
 * position, so the first and last rows can differ from the middle ones.
 */
package com.meldarix.temperature.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

import tw.com.meldarix.wghserieslibrary.entity.TemperatureRecord;
import tw.com.lanleto.R;

public class TemperatureListAdapter extends BaseAdapter
{
    private final Context mContext;
    private final ArrayList<TemperatureRecord> mList;
    private final String unitType;
    /**
     * Resolved once here: the theme helper's colour for the given key, with the resource colour as
     * fallback.
     */
    private final int recordTextColor;

    public TemperatureListAdapter(Context context, ArrayList<TemperatureRecord> datas, String type)
    {
        mContext = context;
        mList = datas;
        unitType = type;

        final int defaultRecordTextColor = ContextCompat.getColor(context, R.color.theme_record_history_date_color);
        recordTextColor = CustomThemeHelper.getInstance().getColor("color_record_history_date_text", defaultRecordTextColor);
    }

    @Override
    public int getCount()
    {
        // A null list gives zero rows, so getView is never asked for one.
        return (mList != null) ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return (mList != null) ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0; the activity reads rows with getItemAtPosition, not by id.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup paramViewGroup)
    {
        ViewHolder holder;
        // A new row view is inflated only when none is recycled; otherwise the holder stored in
        // its tag saves the lookups.
        if(view == null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.temperature_sdk_list_listitem, null);
            holder = new ViewHolder();
            // 抓取view物件
            holder.tv_record_time = view.findViewById(R.id.tv_record_time);
            holder.tv_location = view.findViewById(R.id.textView_location);
            holder.tv_value = view.findViewById(R.id.textView_value);
            holder.rl_temp_content = view.findViewById(R.id.rl_temp_content);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // 取出該筆資料
        TemperatureRecord record = mList.get(position);

        // Keeps the parts before and after the first colon, so a time ending in 12:05:33 shows as
        // 12:05. The text needs at least one colon or index 1 throws.
        String recordTime = record.getRecordTime().split(":")[0] + ":"
                + record.getRecordTime().split(":")[1];
        holder.tv_record_time.setText(recordTime);
        holder.tv_record_time.setTextColor(recordTextColor);

        //set temperature location
        if (record.getLocation() == 0)
        {
            // Location 0 warns from 38.0 and any other location from 37.0. The check uses the
            // stored value before any Fahrenheit conversion.
            if (record.getValue() >= 38.0F)
            {
                //38度以上則數值顯示為警示顏色
                holder.tv_value.setTextColor(ContextCompat.getColor(mContext, R.color.record_warning_text_color));
            }
            else
            {
                holder.tv_value.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
            }
            holder.tv_location.setText(R.string.temperature_type0);
        }
        else
        {
            if (record.getValue() >= 37.0F)
            {
                //37度以上則數值顯示為警示顏色
                holder.tv_value.setTextColor(ContextCompat.getColor(mContext, R.color.record_warning_text_color));
            }
            else
            {
                holder.tv_value.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
            }
            holder.tv_location.setText(R.string.temperature_type1);
        }

        //set temperature value
        if (unitType.equals("0"))
        {
            // The pattern pads to two integer digits with one decimal: 5.2 gives "05.2" and 36.5
            // gives "36.5".
            String temp2 = new DecimalFormat("00.0").format(record.getValue())
                    + mContext.getResources().getString(R.string.temperature_unit_c);
            holder.tv_value.setText(temp2);
        }
        else if (unitType.equals("1"))
        {
            // The conversion is done in float: 37.0 gives 98.6 and 40.0 gives 104.0, shown as
            // "104.0" because the pattern only sets a minimum of two digits.
            String temp1 = new DecimalFormat("00.0").format(
                            ((record.getValue()) * 9) / 5 + 32)
                    + mContext.getResources().getString(R.string.temperature_unit_f);
            holder.tv_value.setText(temp1);
        }

        //set listItem background
        setBackground(getCount(), holder.rl_temp_content, position);

        return view;
    }

    private void setBackground(int listCount, RelativeLayout rl_temp_content, int position)
    {
        // One row uses the single background; two rows use top and bottom. Longer lists add
        // middle, so with 4 rows position 0 is top, 1 and 2 are middle and 3 is bottom.
        if (listCount == 1)
        {
            rl_temp_content.setBackgroundResource(R.drawable.bg_list);
        }
        else if (listCount == 2)
        {
            if (position == 0)
                rl_temp_content.setBackgroundResource(R.drawable.bg_list_top);
            else
                rl_temp_content.setBackgroundResource(R.drawable.bg_list_down);
        }
        else if (listCount > 2)
        {
            if (position == 0)
                rl_temp_content.setBackgroundResource(R.drawable.bg_list_top);
            else if (position == listCount - 1)
                rl_temp_content.setBackgroundResource(R.drawable.bg_list_down);
            else
                rl_temp_content.setBackgroundResource(R.drawable.bg_list_middle);
        }
    }

    /**
     * Holds the row's views, found once when the row is inflated, so later binds skip
     * findViewById.
     */
    public static class ViewHolder
    {
        TextView tv_record_time;
        TextView tv_location;
        TextView tv_value;
        RelativeLayout rl_temp_content;
    }
}
