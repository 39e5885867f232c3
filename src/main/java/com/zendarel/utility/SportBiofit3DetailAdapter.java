/*
 * Shows one row per workout set from a list of string maps, filling seven text views per row from
 * fixed keys. Rows are recycled through a ViewHolder kept in the view's tag, so findViewById runs
 * only when a row is first inflated.
 */
package com.zendarel.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import tw.com.lanleto.R;

public class SportBiofit3DetailAdapter  extends BaseAdapter{
        private final List<HashMap<String, String>> list;
        private final Context mContext;

    public SportBiofit3DetailAdapter(Context context, List<HashMap<String, String>> _list){
            list = _list;
        mContext = context;
    }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            view = LayoutInflater.from(mContext).inflate(R.layout.sport_biofit3_detail_item, null);
            holder = new ViewHolder();

            holder.tvSet = view.findViewById(R.id.biofit3SetValue);
            holder.tvReps = view.findViewById(R.id.biofit3RepsValue);
            holder.tvStrength = view.findViewById(R.id.detailStrValue);

            holder.workTimeSec = view.findViewById(R.id.workTimeSecValue);
            holder.tvrestTimeSec = view.findViewById(R.id.restTimeSecValue);
            holder.tvheartRate = view.findViewById(R.id.heartRateValue);
            holder.tvVelocity = view.findViewById(R.id.velocityValue);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        HashMap<String,String> item = list.get(i);
        // The set label is joined to the "set" value by string concatenation, so a missing key
        // shows the text null after the label. The other keys go to setText as they are.
        holder.tvSet.setText(mContext.getString(R.string.biofit3_sets) + item.get("set"));
        holder.tvReps.setText(item.get("reps"));
        holder.tvStrength.setText(item.get("weight"));
        holder.workTimeSec.setText(item.get("workTimeSec"));
        holder.tvrestTimeSec.setText(item.get("restTimeSec"));
        holder.tvheartRate.setText(item.get("heartRate"));
        holder.tvVelocity.setText(item.get("velocity"));
        return view;
        }
    /**
     * Holds the seven text views looked up once per inflated row and reused on every later bind.
     */
    private static class ViewHolder{
            TextView tvSet,tvReps,tvStrength,workTimeSec,tvrestTimeSec,tvheartRate,tvVelocity;
        }
    }
