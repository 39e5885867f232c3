/*
 * Adapts an array of blood pressure records to list rows, one row per element in array order.
 * getView reuses rows through a ViewHolder kept in each view's tag. It fills in the date,
 * systolic, diastolic and pulse text and colours readings that reach a threshold. It also picks a
 * background by the row's place in the list and shows a flag icon when the record's IR flag is 1.
 */
package com.zendarel.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;
import tw.com.lanleto.R;

public class BpListAdapter extends BaseAdapter {
	
	private final Context context;
	private final BloodPressureData[] BPRecordArray;
	private final int recordTextColor;

	public BpListAdapter(Context context, BloodPressureData[] array){
		this.context = context;
		this.BPRecordArray = array;

		// The date colour is looked up by key in the custom theme, with the bundled theme colour
		// as fallback. It is read once here and reused for every row.
		recordTextColor = CustomThemeHelper.getInstance().getColor("color_record_history_date_text", ContextCompat.getColor(context, R.color.theme_record_history_date_color));
	}

	@Override
	public int getCount() {
		return this.BPRecordArray.length;
	}

	@Override
	public Object getItem(int arg0) {
		return this.BPRecordArray[arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder holder;
		
		// A null view means there is no row to reuse, so a new one is inflated and its child views
		// are cached in a holder set as its tag. Otherwise that holder is read back.
		if(view == null){
			view = LayoutInflater.from(this.context).inflate(R.layout.bp_rl_content_v2, null);
			
			holder = new ViewHolder();
			holder.tvDate = (TextView) view.findViewById(R.id.tvDate);
			holder.tvSBP = (TextView) view.findViewById(R.id.tvsbp);
			holder.tvDBP = (TextView) view.findViewById(R.id.tvdbp);
			holder.tvPulse = (TextView) view.findViewById(R.id.tvPulse);
			holder.rl_bp_content = (LinearLayout) view.findViewById(R.id.rl_bp_content);
			holder.ivIrFlag = (ImageView) view.findViewById(R.id.imageViewIrFlag);
			
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		
		BloodPressureData data = BPRecordArray[position];
		
		// Dates with more than two colon-separated parts keep only the first two, so "x:y:z" shows
		// as "x:y". Shorter strings show unchanged.
		if(data.getDate().split(":").length > 2){
			String showDate = data.getDate().split(":")[0] + ":" + data.getDate().split(":")[1];
			holder.tvDate.setText(showDate);
		}else{
			holder.tvDate.setText(data.getDate());
		}
        holder.tvDate.setTextColor(recordTextColor);
		holder.tvSBP.setText(data.getSBP());

		int warningTextColor = R.color.record_warning_text_color;
		// SBP and DBP are stored as strings and parsed here. Systolic 140 or more, and diastolic
		// 90 or more, use the warning colour, otherwise black. Each branch sets a colour, so a
		// reused row never keeps an old one.
		if(Integer.parseInt(data.getSBP()) >= 140){
			holder.tvSBP.setTextColor(this.context.getResources().getColor(warningTextColor));
		}else{
			holder.tvSBP.setTextColor(this.context.getResources().getColor(android.R.color.black));
		}
		
		holder.tvDBP.setText(data.getDBP());
		if(Integer.parseInt(data.getDBP()) >= 90){
			holder.tvDBP.setTextColor(this.context.getResources().getColor(warningTextColor));
		}else{
			holder.tvDBP.setTextColor(this.context.getResources().getColor(android.R.color.black));
		}
		
		holder.tvPulse.setText(data.getPulse());
	
		setBackground(getCount(), holder.rl_bp_content, position);

		if(data.getIRPDFlag() == 1)
			holder.ivIrFlag.setVisibility(View.VISIBLE);
		else
			holder.ivIrFlag.setVisibility(View.GONE);

		return view;
	}
	
	/**
	 * One row gets a single background, two rows get top and bottom pieces, and more rows get top,
	 * middle and bottom pieces. For example, with 4 rows, positions 0 to 3 get top, middle,
	 * middle, down.
	 */
	private void setBackground(int Count, LinearLayout rl_bp_content, int position){
		
		if(Count == 1)
			rl_bp_content.setBackgroundResource(R.drawable.bg_list);
		else if(Count == 2){
			if(position == 0)
				rl_bp_content.setBackgroundResource(R.drawable.bg_list_top);
			else
				rl_bp_content.setBackgroundResource(R.drawable.bg_list_down);
		}else if(Count > 2){
			if(position == 0)
				rl_bp_content.setBackgroundResource(R.drawable.bg_list_top);
			else if(position == Count - 1)
				rl_bp_content.setBackgroundResource(R.drawable.bg_list_down);
			else
				rl_bp_content.setBackgroundResource(R.drawable.bg_list_middle);
		}
	}	
	
	private static class ViewHolder{
		TextView tvDate;
		TextView tvSBP;
		TextView tvDBP;
		TextView tvPulse;
		LinearLayout rl_bp_content;
		ImageView ivIrFlag;
	}
}
