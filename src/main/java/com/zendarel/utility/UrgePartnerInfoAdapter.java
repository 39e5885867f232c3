/*
 * Binds a list of partner progress records to ListView rows, one UrgePartnerInfo per position.
 * getView reuses recycled rows through a tagged holder and starts a background avatar load for
 * each row. It also builds one multi-line text from the record's weight change, step counts, and
 * blood pressure and glucose reach rates. The weight unit is read from the "MeasureUnit"
 * preferences on every bind, so a unit change shows up the next time rows are drawn.
 */
package com.zendarel.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendarel.entity.CommonFunction;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.UrgePartnerInfo;
import tw.com.lanleto.R;

public class UrgePartnerInfoAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Held by reference, not copied; every element must be an UrgePartnerInfo, since getView casts
     * each one.
     */
    private final List<Parcelable> mListUrgePartnerInfo;
    private final CommonFunction commonFunction = new CommonFunction();
    /**
     * Obtained once from the DatabaseProvider singleton and handed to every avatar loader thread.
     */
    private final DatabaseHelper dbHelper;

    public UrgePartnerInfoAdapter(Context context, List<Parcelable> listUrgePartnerInfo) {
        mContext = context;
        mListUrgePartnerInfo = listUrgePartnerInfo;
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(context);
        dbHelper = databaseProvider.getDatabaseHelper();
    }

    private static class ViewHolder
    {
        UrgePartnerInfo entry;
        TextView tvName;
        TextView tvLoseWeightDay;
        TextView tvContent;
        ImageView ivAvatar;
    }

    @Override
    public int getCount() {
        return mListUrgePartnerInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mListUrgePartnerInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the record if the
        // list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is available for reuse; otherwise the holder stored in
        // the row's tag is taken back.
        if(convertView == null) {
            //取得布局設定檔
            convertView = LayoutInflater.from(mContext).inflate(R.layout.urge_partner_layout, null);
            //建立ViewHolder物件
            holder = new ViewHolder();

            //設定ViewHolder的標籤
            convertView.setTag(holder);
        } else {
            //取得標籤
            holder = (ViewHolder)convertView.getTag();
        }

        holder.entry = (UrgePartnerInfo) mListUrgePartnerInfo.get(position);

        holder.ivAvatar = convertView.findViewById(R.id.ivAvatar);
        String userName = holder.entry.getUserName();
        // A new thread is started on every bind, including rebinds of a recycled row, with the
        // image view, the default avatar drawable and the record's user name.
        new Thread(new AvatarImageRunnable(dbHelper, commonFunction, holder.ivAvatar, R.drawable.urge_default_avatar, userName)).start();

        holder.tvName = convertView.findViewById(R.id.tvName);
        holder.tvName.setText(holder.entry.getDisplayName());

        String haveDayText = "(" + mContext.getString(R.string.weight_control_which) + holder.entry.getHaveDays() +
                mContext.getString(R.string.day) + ")";

        holder.tvLoseWeightDay = convertView.findViewById(R.id.tvLoseWeightDay);
        holder.tvLoseWeightDay.setText(haveDayText);

        holder.tvContent = convertView.findViewById(R.id.tvContent);

        SharedPreferences setting = mContext.getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE);
        // Unit 0 is kilograms and is also the default when nothing is stored; 1 is pounds; any
        // other value leaves both the number and the unit text empty.
        int weightUnit = setting.getInt("weightUnit", 0);

        String weightRelatedUnitText = "";
        String weightText = "";
        if (weightUnit == 0) {
            weightRelatedUnitText = mContext.getString(R.string.kilo_percentage);
            // Rounds to one decimal: a reduction of 1.26 becomes 12.6, rounds to 13, and shows as
            // 1.3.
            weightText = String.valueOf((float) Math.round(holder.entry.getReduction() * 10) / 10.0f);
        } else if (weightUnit == 1) {
            weightRelatedUnitText = mContext.getString(R.string.lb_percentage);
            // Converts with a factor of 2.2 before rounding: 1.26 gives 2.772, then 27.72, rounds
            // to 28, and shows as 2.8.
            weightText = String.valueOf((float) Math.round(holder.entry.getReduction() * 2.2f * 10) / 10.0f);
        }

        String titleText;
        // Zero counts as a decrease; only the label changes between the branches, and a negative
        // reduction keeps its minus sign in the number.
        if (holder.entry.getReduction() >= 0)   //減少了
            titleText = mContext.getString(R.string.weight_decreased) + weightText + weightRelatedUnitText
                    + new DecimalFormat("#.#").format(holder.entry.getReachedRate() * 100) + "%";
        else    //增加了
            titleText = mContext.getString(R.string.weight_increased) + weightText + weightRelatedUnitText
                    + new DecimalFormat("#.#").format(holder.entry.getReachedRate() * 100) + "%";

        //步數
        titleText += ("\n" + mContext.getString(R.string.today_steps_count)
                + holder.entry.getTodaySteps() + mContext.getString(R.string.step));

        // -1 marks a missing step goal rate, and then the rate clause is left off; "#.#" drops a
        // trailing zero, so 0.5 shows as 50% and 0.456 as 45.6%.
        if(holder.entry.getTodayStepsReachedRate() != -1f)
            titleText += (" , " + mContext.getString(R.string.reaching_rate)
                    + new DecimalFormat("#.#").format(holder.entry.getTodayStepsReachedRate() * 100) + "%");

        titleText += ("\n" + mContext.getString(R.string.week_steps_count)
                + holder.entry.getWeekSteps() + mContext.getString(R.string.step));

        if(holder.entry.getWeekStepsReachedRate() != -1f)
            titleText += (" , " + mContext.getString(R.string.average_reached_rate)
                    + new DecimalFormat("#.#").format(holder.entry.getWeekStepsReachedRate() * 100) + "%");

        float bpReachValue = holder.entry.getBpReachedRate() * 100.0f;
        // Caps the shown rate at 100%, so a stored 1.25 reads 100.0%; Locale.US keeps a dot as the
        // decimal separator whatever the device language.
        if (bpReachValue > 100.0f) {
            bpReachValue = 100;
        }
        titleText += "\n" + mContext.getString(R.string.bp_achieved) + " " + String.format(Locale.US, "%.1f", bpReachValue) + "%";

        float bgReachValue = holder.entry.getBgReachedRate() * 100.0f;
        if (bgReachValue > 100.0f) {
            bgReachValue = 100;
        }
        titleText += "\n" + mContext.getString(R.string.bg_achieved) + " " + String.format(Locale.US, "%.1f", bgReachValue) + "%";

        holder.tvContent.setText(titleText);

        return convertView;
    }
}
