/*
 * Lists the breathing-training records of one day. The constructor loads them once from
 * ECGBreathRecordDataSource, and getView turns each record into text lines for level, total time,
 * clock time, heart rates, score and a rating. A ViewHolder kept in the row's tag avoids repeated
 * view lookups on recycled rows. isWangDoctor switches the score label to the resonance-rate
 * wording with a percent sign and fills a separate date field.
 */
package com.meldarix.ecgbox.utility;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldarix.ecgbox.database.ECGBreathRecordDataEntity;
import com.meldarix.ecgbox.database.ECGBreathRecordDataSource;

import java.util.ArrayList;

import tw.com.lanleto.R;

public class BreathRecordAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ECGBreathRecordDataEntity> list;
    private final boolean isWangDoctor;


    /**
     * The list is fixed at construction; showing another day or newly saved records needs a new
     * adapter.
     */
    public BreathRecordAdapter(Context c, String day, boolean isWang) {
        mContext = c;
        ECGBreathRecordDataSource source=new ECGBreathRecordDataSource(c);
        list=source.getECGBreathRecordByDay(day);
        isWangDoctor=isWang;
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }
    /**
     * 項目內見的UI集合
     */
    static class ViewHolder {
        TextView textView_level;
        TextView textView_date;
        TextView textView_time;
        TextView textView_hr_value;
        TextView textView_rsa_score;
        TextView textView_breathing_training_results;
        TextView textView_onlyDate;
    }
    @Override
    public View getView(int postion, View view, ViewGroup arg2) {
        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.ecg_listitem_breathing_training_calendar, null);
            viewHolder = new ViewHolder();
            viewHolder.textView_date=view.findViewById(R.id.textView_date);
            viewHolder.textView_level =view.findViewById(R.id.textView_level);
            viewHolder.textView_time =view.findViewById(R.id.textView_time);
            viewHolder.textView_hr_value =view.findViewById(R.id.textView_hr_value);
            viewHolder.textView_rsa_score =view.findViewById(R.id.textView_rsa_score);
            viewHolder.textView_breathing_training_results =view.findViewById(R.id.textView_breathing_training_results);
            viewHolder.textView_onlyDate =view.findViewById(R.id.textView_onlyDate);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        ECGBreathRecordDataEntity item=(ECGBreathRecordDataEntity)getItem(postion);
        int total_time=0;
        String level="● "+mContext.getString(R.string.ecg_level)+" : ";
        // Fixed levels take their preset total time, and CUSTOMER_LEVEL derives it from the memo.
        // Any other level shows only the label prefix with a total of 0.
        if(item.getLevel()==BaseActivity.PRIMARY_LEVEL) {
            level+=mContext.getString(R.string.ecg_primary);
            total_time=BaseActivity.primary_time_sec;
        }else if(item.getLevel()==BaseActivity.INTERMEDIATE_LEVEL) {
            level+=mContext.getString(R.string.ecg_intermediate);
            total_time=BaseActivity.intermediate_time_sec;
        }else if(item.getLevel()==BaseActivity.ADVANCED_LEVEL) {
            level+=mContext.getString(R.string.ecg_advanced);
            total_time=BaseActivity.advanced_time_sec;
        }else if(item.getLevel()==BaseActivity.CUSTOMER_LEVEL){
            String s_timer=item.getMemo();
            // The memo is read as inhale,aspirate,cycles with an optional fourth hold value:
            // "3,5,20,2" gives (3 + 5 + 2) × 20 = 200 seconds. With three fields the hold counts
            // as 0, and with more than four it is ignored; fewer than three leaves the total at 0.
            String[] times=s_timer.split(",");
            if(times.length>=3){
                try {
                    int inhale_sec= Integer.parseInt(times[0]);
                    int aspirate_sec = Integer.parseInt(times[1]);
                    int cycles_num= Integer.parseInt(times[2]);
                    total_time=Math.round((inhale_sec+aspirate_sec+ (times.length==4? Float.parseFloat(times[3]):0))*cycles_num);
                    level+=String.format(mContext.getString(isWangDoctor? R.string.ecg_bt_inhale_aspirate_wang:R.string.ecg_bt_inhale_aspirate)+", "+mContext.getString(R.string.ecg_bt_total_cycle),inhale_sec,aspirate_sec,cycles_num);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        viewHolder.textView_level.setText(level);

        // A total of 200 seconds shows as 3 minutes 20 seconds.
        String time="● "+mContext.getString(R.string.ecg_total_time)+" : "+total_time/60+" "+mContext.getString(R.string.ecg_minutes)+" "+total_time%60+" "+mContext.getString(R.string.ecg_seconds);
        viewHolder.textView_time.setText(time);

        String date_text = "● " + mContext.getResources().getString(R.string.ecg_time) + " : ";
        // Shows the second space-separated token of the record time, so the stored value must
        // contain a space.
        date_text += item.getRecordTimeHistory().split(" ")[1];
        viewHolder.textView_date.setText(date_text);

        String hr_avg = "● " + mContext.getResources().getString(R.string.ecg_hr_value) + " : ";
        hr_avg += mContext.getResources().getString(R.string.ecg_average_title) + ":" + item.getAvgHr() + " ";
        hr_avg += mContext.getResources().getString(R.string.ecg_highest_title) + ":" + item.getMaxHr() + " ";
        hr_avg += mContext.getResources().getString(R.string.ecg_lowest_title) + ":" + item.getMinHr();
        viewHolder.textView_hr_value.setText(hr_avg);

        String ss_value="- -";
        int score=0;
        try{
            // A score that rounds to 0, or text that fails to parse, shows "- -"; a failed parse
            // keeps score at 0.
            score =Math.round(Float.parseFloat(item.getRSAScore()));
            if(score!=0) ss_value=String.valueOf(score);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Over 80 rates good, under 60 poor, and 60 to 80 fair. 79.6 rounds to 80 and is fair, and
        // a missing score counts as 0 and rates poor.
        String results=score>80? mContext.getResources().getString(R.string.ecg_good): score<60? mContext.getResources().getString(R.string.ecg_poor) : mContext.getResources().getString(R.string.ecg_fair);
        results="● " + mContext.getResources().getString(R.string.ecg_breathing_training_results) + " : " + results;
        viewHolder.textView_breathing_training_results.setText(results);
        String rsa;
        if(isWangDoctor){
            viewHolder.textView_onlyDate.setGravity(Gravity.NO_GRAVITY);
            // Characters 5 to 9 of the record time fill the date field, so the value needs at
            // least 10 characters.
            String day=item.getRecordTimeHistory().substring(5,10);
            rsa="● " + mContext.getResources().getString(R.string.ecg_cardiopulmonary_synchronous_resonance_rate) + " : " + ss_value+" % ";
            viewHolder.textView_onlyDate.setText(day);
        }else{
            rsa="● " + mContext.getResources().getString(R.string.ecg_rsa_score) + " : " + ss_value;
            viewHolder.textView_onlyDate.setVisibility(View.INVISIBLE);//讓文字與畫面內容對齊
        }
        viewHolder.textView_rsa_score.setText(rsa);
        return view;
    }
}
