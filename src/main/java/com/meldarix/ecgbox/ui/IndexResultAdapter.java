/*
 * Binds a list of string maps to reused ecg_index_result_item rows and picks one of four layouts
 * from each map's ContentType key: an RR spread text, a heart rate with an HRV age, a scored index
 * with a marker on a range bar, or a block of composite measures. Each row's child views are
 * looked up once, when the row is inflated, and cached in a ViewHolder kept as the row's tag. The
 * user's age is computed once in the constructor and compared with each Hr_Age row. Every branch
 * sets the visibility of all four content sections, because a recycled row may last have shown a
 * different type.
 */
package com.meldarix.ecgbox.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendarel.entity.CommonFunction;
import com.meldarix.ecgbox.utility.getSixIndexValue;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.lanleto.R;

public class IndexResultAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<HashMap<String, String>> mList;
	/**
	 * Computed once from the birthday string, so a change of birthday needs a new adapter before
	 * getView compares it with the HrvAge values.
	 */
	private final int userAge;

	/**
	 * The list is kept by reference, so the adapter shows whatever the caller's list holds when
	 * rows are next bound.
	 */
	public IndexResultAdapter(Context context, String birthday, ArrayList<HashMap<String, String>> list) {
		mContext = context;
		mList = list;
		userAge = CommonFunction.getAgeByBirthday(birthday);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the whole map for the row, the same map that getView reads its keys from.
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a freshly inflated row pays for the findViewById calls below; a reused row gets the
		// same holder back from its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ecg_index_result_item, null);
			holder = new ViewHolder();
			holder.rl_index_result_item = (RelativeLayout) convertView.findViewById(R.id.rl_ecg_index_result_item);
			holder.rl_index_result_content = (RelativeLayout) convertView.findViewById(R.id.rl_ecg_index_result_content);
			holder.rl_index_complex_content = (RelativeLayout) convertView.findViewById(R.id.rl_ecg_index_complex_content);
			holder.rl_index_location = (RelativeLayout) convertView.findViewById(R.id.rl_ecg_index_location);
			holder.ll_index_hr_content = (LinearLayout) convertView.findViewById(R.id.ll_ecg_index_hr_content);
			holder.ll_index_rrSpread_content = (LinearLayout) convertView.findViewById(R.id.ll_ecg_index_rrSpread_content);
			holder.iv_index_icon = (ImageView) convertView.findViewById(R.id.iv_ecg_index_icon);
			holder.iv_index_location = (ImageView) convertView.findViewById(R.id.iv_ecg_index_location);
			holder.iv_index_range = (ImageView) convertView.findViewById(R.id.iv_ecg_index_range);
			holder.tv_index_title = (TextView) convertView.findViewById(R.id.tv_ecg_index_title);
			holder.tv_index_result = (TextView) convertView.findViewById(R.id.tv_ecg_index_result);
			holder.tv_index_SDNN = (TextView) convertView.findViewById(R.id.tv_ecg_index_SDNN);
			holder.tv_index_HF = (TextView) convertView.findViewById(R.id.tv_ecg_index_HF);
			holder.tv_index_LF = (TextView) convertView.findViewById(R.id.tv_ecg_index_LF);
			holder.tv_index_LFHF = (TextView) convertView.findViewById(R.id.tv_ecg_index_LFHF);
			holder.tv_index_LF_Percent = (TextView) convertView.findViewById(R.id.tv_ecg_index_LFPercent);
			holder.tv_index_hr = (TextView) convertView.findViewById(R.id.tv_ecg_index_hr);
			holder.tv_index_hrv_age = (TextView) convertView.findViewById(R.id.tv_ecg_index_age);
			holder.tv_index_hrv_age_unit = (TextView) convertView.findViewById(R.id.tv_ecg_index_age_unit);
			holder.tv_index_rrSpread = (TextView) convertView.findViewById(R.id.tv_ecg_index_rrSpread);
			// Storing the holder as the tag is what lets the else branch recover it when this view
			// comes back as convertView.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final HashMap<String, String> map = mList.get(position);
		String contentType = map.get("ContentType");
		if ("rrSpread".equals(contentType)) {
			holder.rl_index_result_item.setBackgroundResource(R.drawable.ecg_index_item_bg_rr_spread);
			holder.tv_index_rrSpread.setText(map.get("rrSpread"));

			// Hides the other three sections explicitly, because the reused row may have shown one
			// of them for another ContentType.
			holder.rl_index_result_content.setVisibility(View.GONE);
			holder.rl_index_complex_content.setVisibility(View.GONE);
			holder.ll_index_hr_content.setVisibility(View.GONE);
			holder.ll_index_rrSpread_content.setVisibility(View.VISIBLE);
		} else if ("Hr_Age".equals(contentType)) {
			holder.rl_index_result_item.setBackgroundColor(Color.WHITE);
			holder.tv_index_hr.setText(map.get("HeartRate"));
			// HrvAge must be an integer string, since Integer.parseInt throws on anything else,
			// including a missing key.
			int age = Integer.parseInt(map.get("HrvAge"));
			// more than 10 years apart from the user's age shows a text instead of the number
			if (age - userAge > 10) {
				holder.tv_index_hrv_age.setText(R.string.ecg_age_old);
				holder.tv_index_hrv_age_unit.setVisibility(View.GONE);
			} else if (userAge - age > 10) {
				holder.tv_index_hrv_age.setText(R.string.ecg_age_young);
				holder.tv_index_hrv_age_unit.setVisibility(View.GONE);
			} else {
				holder.tv_index_hrv_age.setText(String.valueOf(age));
				holder.tv_index_hrv_age_unit.setVisibility(View.VISIBLE);
			}
			holder.rl_index_result_content.setVisibility(View.GONE);
			holder.rl_index_complex_content.setVisibility(View.GONE);
			holder.ll_index_hr_content.setVisibility(View.VISIBLE);
			holder.ll_index_rrSpread_content.setVisibility(View.GONE);
		} else if ("Result".equals(contentType)) {
			// Odd positions get the green background and even positions the blue one, so adjacent
			// result rows alternate.
			if (position % 2 == 1) {
				holder.rl_index_result_item.setBackgroundResource(R.drawable.ecg_index_item_bg_green);
			} else {
				holder.rl_index_result_item.setBackgroundResource(R.drawable.ecg_index_item_bg_blue);
			}
			// Range bar 1 is set first as the default and only types 5, 11 and 12 replace it with
			// bar 2, so a reused row never keeps bar 2 from an earlier bind.
			holder.iv_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_1);
			// Both keys must parse as numbers. The text shown is built by getSixIndexName from the
			// raw IndexValue string, not from the shifted float below.
			int SixIndexTypeId = Integer.parseInt(map.get("IndexParamTypeId"));
			float SixIndexValue = Float.parseFloat(map.get("IndexValue"));
			holder.tv_index_result.setText(getSixIndexValue.getSixIndexName(SixIndexTypeId, map.get("IndexValue")));
			switch (SixIndexTypeId) {
			case 1: {
				holder.tv_index_title.setText(R.string.ecg_mindFitness);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_mind_fitness_icon);
				// For a negative value, 50 - |v| equals 50 + v, so both branches shift by 50: -20
				// becomes 30 and 15 becomes 65, which places zero at the middle of the bar.
				if (SixIndexValue < 0)
					SixIndexValue = 50 - Math.abs(SixIndexValue);
				else
					SixIndexValue += 50;
				break;
			}
			case 2: {
				holder.tv_index_title.setText(R.string.ecg_bodyFitness);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_body_fitness_icon);
				if (SixIndexValue < 0)
					SixIndexValue = 50 - Math.abs(SixIndexValue);
				else
					SixIndexValue += 50;
				break;
			}
			case 3: {
				holder.tv_index_title.setText(R.string.ecg_moodStability);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_mood_stability_icon);
				if (SixIndexValue < 0)
					SixIndexValue = 50 - Math.abs(SixIndexValue);
				else
					SixIndexValue += 50;
				break;
			}
			case 4: {
				holder.tv_index_title.setText(R.string.ecg_stressTension);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_stress_tension);
				if (SixIndexValue < 0)
					SixIndexValue = 50 - Math.abs(SixIndexValue);
				else
					SixIndexValue += 50;
				break;
			}
			// Types 5, 6, 11 and 12 leave the value unshifted, so it is used as-is and a value of
			// 40 puts the marker at 0.4 of the bar.
			case 5: {
				holder.tv_index_title.setText(R.string.ecg_mindFatigue);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_mind_fatigue);
				holder.iv_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
				break;
			}
			case 6: {
				holder.tv_index_title.setText(R.string.ecg_bodyFatigue);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_body_fatigue);
				break;
			}
			case 7: {
				holder.tv_index_title.setText(R.string.ecg_cumulativeStress);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_cumulative_stress_icon);
				if (SixIndexValue < 0)
					SixIndexValue = 50 - Math.abs(SixIndexValue);
				else
					SixIndexValue += 50;
				break;
			}
			case 8: {
				holder.tv_index_title.setText(R.string.ecg_longTermStress);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_long_term_stress);
				if (SixIndexValue < 0)
					SixIndexValue = 50 - Math.abs(SixIndexValue);
				else
					SixIndexValue += 50;
				break;
			}
			case 9: {
				holder.tv_index_title.setText(R.string.ecg_digestionFunction);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_digestion_function);
				if (SixIndexValue < 0)
					SixIndexValue = 50 - Math.abs(SixIndexValue);
				else
					SixIndexValue += 50;
				break;
			}
			case 10: {
				holder.tv_index_title.setText(R.string.ecg_sleepQuality);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_sleep_quality_icon);
				if (SixIndexValue < 0)
					SixIndexValue = 50 - Math.abs(SixIndexValue);
				else
					SixIndexValue += 50;
				break;
			}
			case 11: {
				holder.tv_index_title.setText(R.string.ecg_dreamQuality);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_dream_quality);
				holder.iv_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
				break;
			}
			case 12: {
				holder.tv_index_title.setText(R.string.ecg_sleepDeepness);
				holder.iv_index_icon.setImageResource(R.drawable.ecg_index_sleep_deepness_icon);
				holder.iv_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
				break;
			}
			}
			// position of the marker on the range bar, 0..1
			final float percent = SixIndexValue / 100;
			// Hidden until the posted Runnable positions it, so a reused row never briefly shows
			// its marker where the previous row left it.
			holder.iv_index_location.setVisibility(View.INVISIBLE);
			final ViewHolder finalHolder = holder;
			// Posted so that it runs after layout, when the container and the marker have measured
			// widths. Reading them here could give 0 on a newly inflated row.
			convertView.post(new Runnable() {
				@Override
				public void run() {
					int locationWidth = finalHolder.iv_index_location.getWidth();
					// Subtracting the marker's own width keeps it inside the container. With a
					// 300px container, a 20px marker and a percent of 0.65, x is 280 * 0.65 = 182.
					float barWidth = (float) finalHolder.rl_index_location.getWidth() - locationWidth;
					finalHolder.iv_index_location.setX(barWidth*percent);
					finalHolder.iv_index_location.setVisibility(View.VISIBLE);
				}
			});

			// The result section is shown last, after its contents and the marker callback are set
			// up.
			holder.rl_index_result_content.setVisibility(View.VISIBLE);
			holder.rl_index_complex_content.setVisibility(View.GONE);
			holder.ll_index_hr_content.setVisibility(View.GONE);
			holder.ll_index_rrSpread_content.setVisibility(View.GONE);
		} else if ("MeasComposite".equals(contentType)) {
			holder.rl_index_result_item.setBackgroundResource(R.drawable.ecg_index_item_bg_complex);
			// The five composite values are shown exactly as stored in the map, with no parsing or
			// formatting.
			holder.tv_index_SDNN.setText(map.get("SDNN"));
			holder.tv_index_HF.setText(map.get("HF"));
			holder.tv_index_LF.setText(map.get("LF"));
			holder.tv_index_LFHF.setText(map.get("LFHF"));
			holder.tv_index_LF_Percent.setText(map.get("LFPercent"));

			holder.rl_index_result_content.setVisibility(View.GONE);
			holder.rl_index_complex_content.setVisibility(View.VISIBLE);
			holder.ll_index_hr_content.setVisibility(View.GONE);
			holder.ll_index_rrSpread_content.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches one row's child views. The fields are package-private and are filled only in getView,
	 * when that row is first inflated.
	 */
	public static class ViewHolder {
		RelativeLayout rl_index_result_item;
		RelativeLayout rl_index_result_content;
		RelativeLayout rl_index_complex_content;
		RelativeLayout rl_index_location;
		LinearLayout ll_index_hr_content;
		LinearLayout ll_index_rrSpread_content;
		ImageView iv_index_icon;
		ImageView iv_index_location;
		ImageView iv_index_range;
		TextView tv_index_title;
		TextView tv_index_result;
		TextView tv_index_SDNN;
		TextView tv_index_HF;
		TextView tv_index_LF;
		TextView tv_index_LFHF;
		TextView tv_index_LF_Percent;
		TextView tv_index_hr;
		TextView tv_index_hrv_age;
		TextView tv_index_hrv_age_unit;
		TextView tv_index_rrSpread;
	}
}
