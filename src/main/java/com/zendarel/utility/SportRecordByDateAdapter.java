/*
 * Builds the rows of one day's sport list. The constructor queries the database once for the date
 * and user flag and filters the records. getView turns each record into a row with an icon, a
 * name, a duration or step count, a remark line and calories. The icon is either the record's
 * first stored picture or a bundled asset, depending on the record's sync state. Two groups of
 * numeric sport types keep JSON in their text remark, and getView condenses it into a count and an
 * average heart rate.
 */
package com.zendarel.utility;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendarel.entity.CommonFunction;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.lanritro.NewOrEditSportRecord;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.lanleto.R;

/**
 * 運動列表(每天的明細)的adapter
 *
 */
public class SportRecordByDateAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * Filled only in the constructor, so the adapter shows the day as it was when it was created.
	 */
	private final List<SportRecord> sportRecordList;
	private final DatabaseHelper dbHelper;
	private final String TAG = "SportRecordAdapter";
	private final CommonFunction commonfun=new CommonFunction();

	public SportRecordByDateAdapter(Context context, String theDate,
									int isCurrentUserFlag) {
		// 1.接收 數據
		this.mContext = context;
		dbHelper = DatabaseProvider.getInstance(context)
				.getDatabaseHelper();

		// 2.獲取該日的運動資訊List
		sportRecordList = this.getSportRecordList(isCurrentUserFlag, theDate);
	}

	@Override
	public int getCount() {
		return sportRecordList.size();
	}

	@Override
	public Object getItem(int position) {
		return sportRecordList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}// 上面為必須要override的method

	static class ViewHolder {
		TextView tvSportItem;
		TextView tvRunMinutes;
		TextView tvSportRecordId;
		TextView tvCalories;
		RelativeLayout rlInnerBg;
		ImageView ivSportIcon;
		TextView tvRemarks;
		ImageView ivNextArrow;
	}

	// 下面即繪出各個運動ListView Item的方法
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View listItemView;

		if (convertView == null) {
			listItemView = LayoutInflater.from(mContext).inflate(
					R.layout.sportrecord_detail, null);
			holder = new ViewHolder();

			holder.tvSportItem = listItemView.findViewById(R.id.tvSportItem);
			holder.tvRunMinutes = listItemView.findViewById(R.id.tvRunMinutes);
			holder.tvSportRecordId = listItemView
					.findViewById(R.id.tvSportRecordId);
			holder.tvCalories = listItemView.findViewById(R.id.tvCalories);
			holder.rlInnerBg = listItemView
					.findViewById(R.id.rl_inner_bg);
			holder.ivSportIcon = listItemView
					.findViewById(R.id.ivSportIcon);
			holder.tvRemarks = listItemView.findViewById(R.id.tvRemarks);
			holder.ivNextArrow = listItemView
					.findViewById(R.id.ivForwardArrow);

			listItemView.setTag(holder);
		} else {
			listItemView = convertView;
			holder = (ViewHolder) listItemView.getTag();
		}

		final SportRecord sport = (SportRecord) getItem(position);
		// 設定背景
		this.setBackground(getCount(), holder.rlInnerBg, position);

		int syncId = sport.getServerId();
		int updateFlag = sport.getUpdateFlag();
		String filePath = null;

		// 在此先撈出圖片，之後都拿來使用
		byte[][] captureImages = dbHelper.getSportPicturesBySportRecordIdPart1(sport.getSportRecordId());

		sport.setBtImg1(captureImages[0]);

		// A record counts as synced when it has a server id and its update flag is not 1. For
		// example, server id 57 with flag 0 gets img/sport.png, while server id 0, or flag 1, gets
		// img/not_uploaded.png.
		if (syncId != 0 && updateFlag != 1) {
			filePath = "img/sport.png";
		} else {
			filePath = "img/not_uploaded.png";
		}

		Bitmap iconbm = null;
		AssetManager am = mContext.getAssets();

		// The captured picture is used only for synced records; an unsynced record shows the
		// not-uploaded asset even when it has a picture.
		if (sport.getBtImg1() != null && !filePath.equals("img/not_uploaded.png")) {
			try {
				byte[] captureImage = sport.getBtImg1();

				iconbm  = commonfun.decodeFile(captureImage, 60);

				// When decodeFile returns null for the stored bytes, the synced asset icon is
				// loaded instead; both decodes target size 60.
				if (iconbm != null) {
					holder.ivSportIcon.setImageBitmap(iconbm);
				} else {
					BufferedInputStream bis = new BufferedInputStream(am.open(filePath));
					byte[] bytes = commonfun.convertInputStreamToByteArray(bis);
					bis.close();

					iconbm = commonfun.decodeFile(bytes, 60);
					holder.ivSportIcon.setImageBitmap(iconbm);
				}

			} catch (Exception e) { // Bitmap proceeding's errors
				e.printStackTrace();
			}
		}else{
			// Used when there is no picture or the record is unsynced; an IOException is printed
			// and the icon view is not changed.
			BufferedInputStream bis;
			try {
				bis = new BufferedInputStream(am.open(filePath));

				byte[] bytes = commonfun.convertInputStreamToByteArray(bis);

				Bitmap bitmap = commonfun.decodeFile(bytes, 60);
				holder.ivSportIcon.setImageBitmap(bitmap);
				bis.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		// Setting UI items
		holder.tvSportItem.setText(NewOrEditSportRecord.getRealItemName(
				mContext, sport.getSportType()));
		// The raw text remark is the default; the JSON cases below replace it with a summary or
		// blank it.
		holder.tvRemarks.setText(sport.getTextRemark());
		holder.ivNextArrow.setVisibility(View.VISIBLE); // 還原狀態

		String sportType = sport.getSportType();

		switch (sportType){

			// case 步行的type(#419):
			case "419":
				String stepsOf419 = sport.getfootsteps()
						+ mContext.getResources().getString(
						R.string.step);
				holder.tvRunMinutes.setText(stepsOf419);
				break;

			// case 跑步的type(#420):
			case "420":

				// Hidden only for type 420; the unconditional VISIBLE before the switch keeps a
				// recycled row from carrying this over to other types.
				holder.ivNextArrow.setVisibility(View.INVISIBLE);

				int runTime = sport.getRunMinutes();
				// With recorded minutes, the duration takes the duration column and the steps move
				// to the remark. With zero or negative minutes, the steps take the duration column
				// and the remark is cleared.
				if (runTime > 0) {
					holder.tvRunMinutes.setText(commonfun
							.parseMinutesToHour(mContext,
									sport.getRunMinutes()));
					String stepsOf420 = sport.getfootsteps()
							+ mContext.getResources().getString(
							R.string.step);
					holder.tvRemarks.setText(stepsOf420);
				} else {
					String stepsOf420 = sport.getfootsteps()
							+ mContext.getResources().getString(
							R.string.step);
					holder.tvRunMinutes.setText(stepsOf420);
					holder.tvRemarks.setText("");
				}

				break;

			// Together with 2027 to 2034 below, these codes are exactly the ranges
			// getSportRecordList keeps without checking getRealItemName.
			case "2115":
			case "2116":
			case "2117":
			case "2118":
			case "2119":
			case "2120":
			case "2121":
			case "2122":
			case "2123":
			case "2134":
			case "2135":
			case "2136":
			case "2137":
			case "2138":
			case "2139":
			case "2140":
			case "2141":
			case "2142":
			case "2143":
			case "2144":
			case "2145":
			case "2157":
			case "2158":
			case "2159":
			case "2160":
			case "2161":
			case "2162":
			case "2163":
			case "2164":
			case "2165":
			case "2166":
			case "2167":
			case "2168":
				// 重量訓練-組數/次數

				int itemPostD =mContext.getResources()
						.getIdentifier("item_" + sport.getSportType(), "string",	mContext.getPackageName());
				String sportStr = mContext.getResources().getString(itemPostD);
				if (sportStr == null) {
					break;
				}

				String temp;
				try {
					temp = sport.getTextRemark();

					// 設定count顯示在remark欄位
					JSONObject siObj = (new JSONObject(temp))
							.getJSONObject("Sum");

					int weightCount  = 0;
					int talibarCount = 0;
					int circuitCount = 0;

					// Each count key is optional and defaults to 0; for example, WCNT 3 and TCNT 2
					// with no CCNT give a total of 5.
					if (siObj.has("WCNT")) {
						weightCount  = siObj.getInt  ("WCNT");
					}

					if (siObj.has("TCNT")) {
						talibarCount = siObj.getInt  ("TCNT");
					}

					if (siObj.has("CCNT")) {
						circuitCount = siObj.getInt  ("CCNT");
					}

					int countTotal = getCountTotal(weightCount,talibarCount,circuitCount);

					String heartRateAvg ="0";

					// 設定心跳顯示在remark欄位
					String avgHeart11 = "0";
					String avgHeart12 = "0";
					String avgHeart13 = "0";

					if (siObj.has("WAvgHR")) {
						avgHeart11 = siObj.getString("WAvgHR");
					}

					if (siObj.has("TAvgHR")) {
						avgHeart12 = siObj.getString("TAvgHR");
					}

					if (siObj.has("CAvgHR")) {
						avgHeart13 = siObj.getString("CAvgHR");
					}

					heartRateAvg = getAvgHr(heartRateAvg, avgHeart11, avgHeart12, avgHeart13);

					// "0" here means none of the three averages was nonzero, so the localized
					// no-data text is shown.
					if (heartRateAvg.equals("0")) {
						heartRateAvg = mContext.getString(R.string.no_heartRate_data);
					}

					String data = mContext.getResources().getString(R.string.count)
							+ " : "
							+ countTotal
							+ ", "
							+ mContext.getString(R.string.heart_rate_average)
							+ mContext.getString(R.string.heart_rate)
							+ " : " + heartRateAvg;
					holder.tvRemarks.setText(data);
				} catch (Exception e) {
					// Any failure, including a heart rate that getAvgHr cannot parse as an
					// integer, is logged and leaves the remark blank; the name and duration below
					// are still set.
					Log.d(TAG, "JSON parse error: " + e);
					holder.tvRemarks.setText("");
				}

				holder.tvSportItem.setText(sportStr);
				holder.tvRunMinutes.setText(commonfun
						.parseMinutesToHour(mContext,
								sport.getRunMinutes()));

				break;

			case "2027":
			case "2028":
			case "2029":
			case "2030":
			case "2031":
			case "2032":
			case "2033":
			case "2034":
				int tmpID = mContext.getResources().getIdentifier(	"item_" + sport.getSportType(),	"string", mContext.getPackageName());
				String sportStrr = mContext.getResources().getString(tmpID);

				if(sportStrr == null){
					break;
				}
				String tmpTextRemark;
				tmpTextRemark = sport.getTextRemark();
				// A blank remark is logged; only the minutes are set in this case.
				if (tmpTextRemark != null && !tmpTextRemark.trim().isEmpty()) {
					try {
						// These remarks hold a groupTotals array and a heartRate value. The reps
						// are summed, so 10, 12 and 8 give 30, and the heart rate is shown as
						// stored, or as the no-data text when it is "0".
						JSONObject siObj = (new JSONObject(tmpTextRemark));

						JSONArray gt = siObj.getJSONArray("groupTotals");

						//計算count
						int countTotal = 0;
						for (int i = 0; i < gt.length(); i++) {
							countTotal += gt.getJSONObject(i).getInt("reps");
						}

						//計算avgHR
						String heartBeat = siObj.getString("heartRate");
						if(heartBeat.equals("0")){
							heartBeat = mContext.getString(R.string.no_heartRate_data);
						}

						String data = mContext.getResources().getString(
								R.string.count)
								+ " : "
								+ countTotal
								+ ", "
								+ mContext.getString(R.string.heart_rate_average)
								+ mContext.getString(R.string.heart_rate)
								+ " : " + heartBeat;
						holder.tvRemarks.setText(data);

						holder.tvSportItem.setText(sportStrr);
						holder.tvRunMinutes.setText(commonfun.parseMinutesToHour(mContext,sport.getRunMinutes()));
					} catch (JSONException e) {
						// On malformed JSON the row still gets its resource name, but the duration
						// column shows the format-error text instead of minutes.
						holder.tvSportItem.setText(sportStrr);
						holder.tvRunMinutes.setText(mContext.getString(R.string.biofit3_formatError));
						holder.tvRemarks.setText("");
					}
				}else{
					Log.d(TAG, "Biofit JSON is null");
					holder.tvRunMinutes.setText(commonfun.parseMinutesToHour(mContext,sport.getRunMinutes()));
				}
				break;

			default:
				// Every other type shows only its formatted minutes and keeps the name from
				// getRealItemName and the raw remark.
				holder.tvRunMinutes
						.setText(this.commonfun.parseMinutesToHour(mContext,
								sport.getRunMinutes()));
		}

		holder.tvSportRecordId.setText(String.valueOf(sport
				.getSportRecordId()));

		// 消耗的卡路里
		NumberFormat nFormat = NumberFormat.getInstance();
		nFormat.setMaximumFractionDigits(0); // 設定顯示小數點右邊的位數

		// With no fraction digits, the calorie value is rounded to a whole number in the default
		// locale format; for example, 1234.6 becomes 1,235 in an English locale.
		String calStr = nFormat.format(sport.getCalorie());

		String strCalories = "(" + mContext.getResources().getString(R.string.cost)
				+ calStr + mContext.getResources().getString(R.string.calorie_unit)
				+ ")";

		holder.tvCalories.setText(strCalories);

		return listItemView;

	}

	/**
	 * Picks background pieces by position so the rows read as one group. A single row gets
	 * bg_list. Otherwise the first row gets the top piece, the last row gets the bottom piece and
	 * the rows between get the middle piece, so 4 rows get top, middle, middle and down. A count
	 * of 0 sets nothing.
	 */
	private void setBackground(int count, RelativeLayout layout, int position) {
		if (count == 1) { // 只有一筆
			layout.setBackgroundResource(R.drawable.bg_list);
		} else if (count == 2) { // 只有兩筆
			if (position == 0) { // 兩筆中的第一筆
				layout.setBackgroundResource(R.drawable.bg_list_top);
			} else { // 兩筆中的第二筆
				layout.setBackgroundResource(R.drawable.bg_list_down);
			}
		} else if (count > 2) { // 兩筆以上資料
			if (position == 0) { // 第一筆
				layout.setBackgroundResource(R.drawable.bg_list_top);
			} else if (position == (count - 1)) { // 最後一筆
				layout.setBackgroundResource(R.drawable.bg_list_down);
			} else { // 中間資料
				layout.setBackgroundResource(R.drawable.bg_list_middle);
			}
		}
	}

	/**
	 * Averages only the heart-rate strings that are not "0", using integer division, and returns
	 * heartRateAvg unchanged when all three are "0". For example, 120, 0 and 131 give 251 / 2 =
	 * 125. A non-integer string throws NumberFormatException to the caller.
	 */
	private String getAvgHr(String heartRateAvg, String avgHeart11,
							String avgHeart12, String avgHeart13) {
		int nullCount = 0;
		int temp = 0;
		if(!avgHeart11.equals("0")){
			temp += Integer.parseInt(avgHeart11);
			nullCount++;
		}
		if(!avgHeart12.equals("0")){
			temp += Integer.parseInt(avgHeart12);
			nullCount++;
		}
		if(!avgHeart13.equals("0")){
			temp += Integer.parseInt(avgHeart13);
			nullCount++;
		}
		if(nullCount != 0){
			heartRateAvg = String.valueOf(temp/nullCount);
		}
		return heartRateAvg;
	}

	/**
	 * Keeps, in query order, every record whose type parses as an integer in one of the four
	 * special ranges. A record whose type is not an integer is dropped. Any other record is kept
	 * only when getRealItemName gives a non-empty name.
	 */
	private List<SportRecord> getSportRecordList(int isCurrentUserFlag,
												 String theDate) {

		List<SportRecord> tmpArrListSportRecord = dbHelper.getSportRecordByDate(isCurrentUserFlag, theDate);
		List<SportRecord> resultArrListSportRecord = new ArrayList<>();

		for (SportRecord sportRecord : tmpArrListSportRecord) {
			String st = sportRecord.getSportType();

			try {
				int temSt = Integer.parseInt(st);

				if ((temSt >= 2115 && temSt <= 2123)
						|| (temSt >= 2134 && temSt <= 2145)
						|| (temSt >= 2157 && temSt <= 2168)
						|| (temSt >= 2027 && temSt <= 2034)
						) { // '2115-2123','2134-2145','2157-2168','2027-2034'例外處理

					resultArrListSportRecord.add(sportRecord);
					continue;

				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			if (NewOrEditSportRecord.getRealItemName(mContext,	sportRecord.getSportType()).length() > 0) {
				resultArrListSportRecord.add(sportRecord);
			}

		}

		return resultArrListSportRecord;
	}

	private int getCountTotal(int weightCount,int talibarCount,int circuitCount){
		return weightCount + talibarCount + circuitCount;
	}


}
