/*
 * Binds a list of string maps to rows of the sport_biofit_detail_item layout, one map per row.
 * getView inflates a row only when no recycled view is offered, keeps its seven TextViews in a
 * ViewHolder stored as the view's tag, and then copies seven fixed keys from that position's map
 * into those views.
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

public class SportBiofitDetailAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * Each map is read by the keys recordTime, heartRate, strength, pull, push, vPull and vPush,
	 * and a missing key yields null from the map.
	 */
	private final List<HashMap<String,String>> list;
	
	public SportBiofitDetailAdapter(Context mContext,List<HashMap<String,String>> list){
		this.mContext=mContext;
		this.list=list;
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
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}// 上面為必須要override的method
	
	private static class ViewHolder {
		TextView tvRecordTime;
		TextView tvHeartRate;
		TextView tvStrength;
		TextView tvPull;
		TextView tvPush;
		TextView tvVPull;
		TextView tvVPush;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = (View) LayoutInflater.from(mContext).inflate(
					R.layout.sport_biofit_detail_item, null);
			holder = new ViewHolder();

			holder.tvRecordTime = (TextView) convertView
					.findViewById(R.id.detailRecordTime);
			holder.tvHeartRate = (TextView) convertView
					.findViewById(R.id.detailHeartRateValue);
			holder.tvStrength = (TextView) convertView
					.findViewById(R.id.detailStrValue);
			holder.tvPull = (TextView) convertView
					.findViewById(R.id.pull_resist_value);
			holder.tvPush = (TextView) convertView
					.findViewById(R.id.push_resist_value);
			holder.tvVPull = (TextView) convertView
					.findViewById(R.id.pull_velocity_value);
			holder.tvVPush = (TextView) convertView
					.findViewById(R.id.push_velocity_value);

			convertView.setTag(holder);
		} else {
			// A recycled view still carries the holder set as its tag when it was first inflated,
			// so the view lookups are not repeated.
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String,String> map=list.get(position);
		holder.tvRecordTime.setText(map.get("recordTime"));
		holder.tvHeartRate.setText(map.get("heartRate"));
		holder.tvStrength.setText(map.get("strength"));
		holder.tvPull.setText(map.get("pull"));
		holder.tvPush.setText(map.get("push"));
		holder.tvVPull.setText(map.get("vPull"));
		holder.tvVPush.setText(map.get("vPush"));

		return convertView;
	}
}
