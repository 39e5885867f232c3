/*
 * Fills a list of heart-rhythm history rows from a list of ECGHRRecordDataEntity. getView reuses
 * each row's ViewHolder, colours the row by even or odd position, and writes time, heart rate,
 * vitality age, stress and a 1–5 mood band. It sets icons through ECGResourcesHelper and attaches
 * the two click listeners supplied through setEvent and setListItemEvent. Those listeners must be
 * set before rows are bound, because each handler finds its record through the clicked view's tag.
 */
package com.meldarix.ecgbox.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldarix.ecgbox.database.ECGHRRecordDataEntity;
import com.meldarix.ecgbox.utility.ECGResourcesHelper;

import java.util.ArrayList;

import tw.com.lanleto.R;

/**
 * 心跳足紀錄項目clss.
 */

public class HeartRhythmHistoryAdapter extends BaseAdapter {

    /**
     * Context is used both to inflate rows and to resolve colours.
     */
    private final Context mContext;
    /**
     * The list is held by reference, so changes made by the caller appear after
     * notifyDataSetChanged.
     */
    private final ArrayList<ECGHRRecordDataEntity> mList;
    /**
     * Handler for the right-hand edit area; it stays null until setEvent is called.
     */
    private View.OnClickListener onEditEvent = null;
    /**
     * Handler for the left-hand area; it stays null until setListItemEvent is called.
     */
    private View.OnClickListener onListItemEvent = null;

    /**
     * 調用統計結果項目Anapter.
     *
     * @param context : Context.
     * @param list    : 紀錄資料whc.ECGHRRecordData.
     */

    public HeartRhythmHistoryAdapter(Context context, ArrayList<ECGHRRecordDataEntity> list) {
        mContext = context;
        mList = list;
    }

    /**
     * Takes effect only for rows bound after this call, since getView attaches it while binding.
     */
    public void setEvent(View.OnClickListener _onEditEvent) {
        onEditEvent = _onEditEvent;
    }

    public void setListItemEvent(View.OnClickListener _onListItemEvent) {
        onListItemEvent = _onListItemEvent;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is never asked to read from a null list.
        return (mList != null) ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mList != null) ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the adapter exposes no stable ids.
        return 0;
    }

    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    public static class ViewHolder {
        TextView tv_record_time;
        TextView tv_HR;
        TextView tv_VA;
        TextView tv_stress;
        TextView tv_mood;
        ImageView iv_stress;
        ImageView iv_mood;
        ImageView iv_edit;
        LinearLayout lnLeft;
        LinearLayout lnRight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row is inflated with a null parent and tagged with its holder; a recycled row gets
        // its holder back from the tag.
        if (convertView == null) {
            LayoutInflater RowInflate = LayoutInflater.from(mContext);
            // 進行畫面連結
            convertView = RowInflate.inflate(R.layout.ecg_listitem_heart_rhythm_history, null);
            holder = new ViewHolder();
            holder.tv_record_time = convertView.findViewById(R.id.tv_record_time);
            holder.tv_HR = convertView.findViewById(R.id.tv_HR);
            holder.tv_VA = convertView.findViewById(R.id.tv_VA);
            holder.tv_stress = convertView.findViewById(R.id.tv_stress);
            holder.tv_mood = convertView.findViewById(R.id.tv_mood);
            holder.iv_stress = convertView.findViewById(R.id.iv_stress);
            holder.iv_mood = convertView.findViewById(R.id.iv_mood);
            holder.iv_edit = convertView.findViewById(R.id.iv_edit);
            holder.lnLeft = convertView.findViewById(R.id.linear_left);
            holder.lnRight = convertView.findViewById(R.id.linear_right);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 心跳足記錄資料DataMap撈出 EMO ID/EMO指數/壓力等級/壓力指數/日誌/修改過的日期時間
        ECGHRRecordDataEntity data = mList.get(position);


        // The two halves of a row swap shades between even and odd positions, giving alternating
        // rows (for example, position 2 uses bg1 and bg2, position 3 uses bg3 and bg1).
        if (position % 2 == 0) {
            holder.lnLeft.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ecg_history_list_bg1));
            holder.lnRight.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ecg_history_list_bg2));
        } else {
            holder.lnLeft.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ecg_history_list_bg3));
            holder.lnRight.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ecg_history_list_bg1));
        }

        holder.tv_record_time.setText(data.getRecordTimeHistory());
        holder.tv_HR.setText(String.valueOf(data.getHeartbeat()));
        holder.tv_VA.setText(String.valueOf(data.getVitalityAge()));
        holder.tv_stress.setText(String.valueOf(data.getPressure()));
        int moodIndex = data.getEmoIndex();

        // Maps the mood index to five bands of width 20. For example, 55 falls in 41–60 and shows
        // "3", and anything above 80 shows "5". A negative index matches no band and leaves the
        // text as it was.
        if (moodIndex >= 0 && moodIndex <= 20) holder.tv_mood.setText("1");
        if (moodIndex > 20 && moodIndex <= 40) holder.tv_mood.setText("2");
        if (moodIndex > 40 && moodIndex <= 60) holder.tv_mood.setText("3");
        if (moodIndex > 60 && moodIndex <= 80) holder.tv_mood.setText("4");
        if (moodIndex > 80) holder.tv_mood.setText("5");

        // 依照是否有Memo來替換不同編輯鈕圖示
        if (data.getMemo() != null && !data.getMemo().trim().equals(""))
            holder.iv_edit.setBackgroundResource(R.drawable.ecg_on_edit_btn);
        else holder.iv_edit.setBackgroundResource(R.drawable.ecg_off_edit_btn);

        // The record goes into the view tag so the shared handler can tell which row was tapped.
        if (onEditEvent != null) {
            // 觸發事件
            holder.lnRight.setTag(data);
            holder.lnRight.setOnClickListener(onEditEvent);
        }
        // The left handler is attached only while the left layout is clickable.
        if (onListItemEvent != null && holder.lnLeft.isClickable()) {
            // 觸發事件
            holder.lnLeft.setTag(data);
            holder.lnLeft.setOnClickListener(onListItemEvent);
        }

        // The icons come from the raw mood index and stress value, not from the 1–5 band shown as
        // text.
        holder.iv_mood.setImageResource(ECGResourcesHelper.getMoodId(data.getEmoIndex()));
        holder.iv_stress.setImageResource(ECGResourcesHelper.getStressId(data.getPressure()));

        return convertView;
    }

}
