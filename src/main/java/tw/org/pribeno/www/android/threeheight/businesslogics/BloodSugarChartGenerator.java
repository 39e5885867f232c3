/*
 * Builds two HTML pages that draw blood sugar charts. Each page comes from a localized asset
 * template, with a JavaScript DrawChart call inserted into its last script block. The constructor
 * reads the unit preference, fills the placeholders in the style and alarm-line templates, and
 * then calls refreshChart once. refreshChart combines the day labels from getDateLabels with the
 * two data sets from getBSChartData and stores the finished pages for the getters. getBSChartData
 * walks the records once and groups them by calendar day into a daily max/min series and a
 * before/after meal pair series.
 */
package tw.org.pribeno.www.android.threeheight.businesslogics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tw.com.lanleto.R;
import tw.org.pribeno.www.android.threeheight.entities.BloodSugarEntity;
import tw.org.pribeno.www.android.threeheight.views.LabelMode;
import tw.org.pribeno.www.android.utils.ItriDateTime;
import tw.org.pribeno.www.android.utils.ItriDateTimeUtil;
import tw.org.pribeno.www.android.utils.ItriStringUtil;

public class BloodSugarChartGenerator {
	private final static String TAG = "BSChartGenerator"; 
	
	private String chartStyle;
	private String assistLines;
	/**
	 * Index 0 holds two series styles, in the same order as the max and min arrays that
	 * getBSChartData puts in its first result.
	 */
	private final String[] linesStyle = new String[2]; //0: 血糖紀錄; 1: 空腹-餐後紀錄
	private final static String alarmColor = "#FF0000";

	private String historyChartScript;
	private String mealBADiffChartScript;
	
	private final Context ctx;
	private final List<BloodSugarEntity> ds;
	private final ItriDateTime start;
	private final ItriDateTime end;
	private final LabelMode labelMode;
	/**
	 * Read from the "MeasureUnit" preferences under "gluUnit", with 0 as the default; it picks the
	 * axis range, the alarm threshold and whether readings are converted.
	 */
	private final int UnitType;		//0: mg/dL, 1: mmol/L
	private final int height;
	private final int width;


	public BloodSugarChartGenerator (List<BloodSugarEntity> list, Context context, ItriDateTime _start, ItriDateTime _end, LabelMode _mode, int _height, int _width, String period) {	
		ds = list;
		ctx = context;
		start = _start;
		end = _end;
		labelMode = _mode;
		
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences myPrefs = context.getSharedPreferences("MeasureUnit",0);
		UnitType = myPrefs.getInt("gluUnit", 0);
		
		height = _height;
		width = _width;
		Resources res = context.getResources();
		linesStyle[0] = "[{'name':'" + res.getString(R.string.maximum) + "', 'color':'#0a875d', 'width':2, 'dotSize':0}, "
					  + "{'name':'" + res.getString(R.string.minimum) + "', 'color':'#595c00', 'width':2, 'dotSize':0}]";
		linesStyle[1] = "[{'name':'" + res.getString(R.string.strGLUname) + "', 'color':'#0a875d', 'width':2, 'dotSize':0}]";
		// @axisYStep, @min and @max are filled just below, and @width and @heigh are filled by
		// setScreenSizeToChartStyle.
		chartStyle = "{'bgImage':'chart_bd.png', 'width':@width, 'height':@heigh, 'axisX':20, 'axisY':10, 'labelColor':'#808080', 'verticalSegmentLineColor':'#ffffff', "
				   + "'axisYStep':@axisYStep, 'topBorder':10, 'legendSize':8, 'axisXStep':20, 'valueMin':@min, 'valueMax':@max}";
		
		// The two branches differ only in the mg/dL Y step: 20 when there are records and 50 when
		// there are none; mmol/L always uses 4–9 with step 1.
		if (list.size() > 0) {
			if (UnitType == 1) { //mmol/L
				chartStyle = chartStyle.replace("@axisYStep", "1");
				chartStyle = chartStyle.replace("@min", "4");
				chartStyle = chartStyle.replace("@max", "9");
			} else if (UnitType == 0) { //mg/dL
				chartStyle = chartStyle.replace("@axisYStep", "20");
				chartStyle = chartStyle.replace("@min", "60");
				chartStyle = chartStyle.replace("@max", "180");
			}
		} else {
			if (UnitType == 1) { //mmol/L
				chartStyle = chartStyle.replace("@axisYStep", "1");
				chartStyle = chartStyle.replace("@min", "4");
				chartStyle = chartStyle.replace("@max", "9");
			} else if (UnitType == 0) { //mg/dL
				chartStyle = chartStyle.replace("@axisYStep", "50");
				chartStyle = chartStyle.replace("@min", "60");
				chartStyle = chartStyle.replace("@max", "180");
			}
		}

		setScreenSizeToChartStyle();
		// One red horizontal alarm line. A period of "15" puts it at 140 mg/dL (7.8 mmol/L), and
		// any other period puts it at 100 (5.6), matching the divide-by-18 conversion used for
		// readings. period must be non-null because equals is called on it.
		assistLines = "[{'value':@value1, 'color':'@alarmColor'}]";
		if (UnitType == 0) { //mg/dL
			if (period.equals("15")) {
				assistLines = assistLines.replace("@value1", "140");
			} else {
				assistLines = assistLines.replace("@value1", "100");
			}
			
		} else if (UnitType == 1) { //mmol/L
			if (period.equals("15")) {
				assistLines = assistLines.replace("@value1", "7.8");
			} else {
				assistLines = assistLines.replace("@value1", "5.6");
			}
		}
		
		
		assistLines = assistLines.replace("@alarmColor", alarmColor);

		// Runs once; the scripts are not rebuilt later, so the getters return what was built here.
		refreshChart();
		
	}
	
	public String getHistoryChartScript() {
		return historyChartScript;
	}
	
	public String getMealBADiffChartScript() {
		return mealBADiffChartScript;
	}
	
	private void refreshChart() {
		String xLabels = getDateLabels(start, end, labelMode);
		String[] chartData = getBSChartData(start);
		String linesValueAll = chartData[0];
		Log.d(TAG, "linesValue = " + linesValueAll);
		
		// The chartStyle placeholder is replaced first. Its own @heigh and @width are already
		// filled at that point, so the later @heigh and @width replacements hit only the last two
		// arguments.
		String jsHistoryCommand = "DrawChart(@chartStyle, @xLabels, @linesValue, @linesStyle, @assistLine, @heigh, @width);";
		jsHistoryCommand = jsHistoryCommand.replace("@chartStyle", this.chartStyle);
		jsHistoryCommand = jsHistoryCommand.replace("@xLabels", xLabels);
		jsHistoryCommand = jsHistoryCommand.replace("@linesValue", linesValueAll);
		jsHistoryCommand = jsHistoryCommand.replace("@linesStyle", this.linesStyle[0]);
		jsHistoryCommand = jsHistoryCommand.replace("@assistLine", this.assistLines);
		jsHistoryCommand = jsHistoryCommand.replace("@heigh", "" + height);
		jsHistoryCommand = jsHistoryCommand.replace("@width", "" + width);
		Log.d(TAG, "jsHistoryCommand=" + jsHistoryCommand);
		
		String jsMealBACommand = "DrawChart(@chartStyle, @xLabels, @linesValue, @linesStyle, @assistLine);";
		jsMealBACommand = jsMealBACommand.replace("@chartStyle", this.chartStyle);
		jsMealBACommand = jsMealBACommand.replace("@xLabels", xLabels);
		jsMealBACommand = jsMealBACommand.replace("@linesValue", chartData[1]);
		jsMealBACommand = jsMealBACommand.replace("@linesStyle", this.linesStyle[1]);
		jsMealBACommand = jsMealBACommand.replace("@assistLine", this.assistLines);
		
		String htmlHistory, htmlMealBADiff;
		// The language string selects the localized template pair; any unlisted language falls
		// back to the en_us templates.
		String strLanguage = ctx.getString(R.string.language);
		if("zh-tw".equals(strLanguage))
        {
			htmlHistory = getPureHtml("Chart00.html");
			htmlMealBADiff = getPureHtml("Chart2.html");
        }
        else if("zh-cn".equals(strLanguage))
        {
        	htmlHistory = getPureHtml("Chart00_zh_cn.html");
			htmlMealBADiff = getPureHtml("Chart2_zh_cn.html");
        }
        else if("en-us".equals(strLanguage))
        {
        	htmlHistory = getPureHtml("Chart00_en_us.html");
			htmlMealBADiff = getPureHtml("Chart2_en_us.html");
        }
        else if("th-th".equals(strLanguage))
        {
        	htmlHistory = getPureHtml("Chart00_th.html");
			htmlMealBADiff = getPureHtml("Chart2_th.html");
        }
        else if("ja-jp".equals(strLanguage))
        {
        	htmlHistory = getPureHtml("Chart00_ja.html");
			htmlMealBADiff = getPureHtml("Chart2_ja_jp.html");
        }
        else
        {
        	htmlHistory = getPureHtml("Chart00_en_us.html");
			htmlMealBADiff = getPureHtml("Chart2_en_us.html");
        }

		// The command goes just before the last closing script tag, so it becomes the final
		// statement of that script block.
		htmlHistory = ItriStringUtil.insertAt(htmlHistory.lastIndexOf("</script>"), htmlHistory, jsHistoryCommand);
		historyChartScript = htmlHistory;
		
		htmlMealBADiff = ItriStringUtil.insertAt(htmlMealBADiff.lastIndexOf("</script>"), htmlMealBADiff, jsMealBACommand);
		mealBADiffChartScript = htmlMealBADiff;
	}
	
	/**
	 * Sizes the buffer from available() and fills it with one read, then decodes the bytes with
	 * the platform default charset. On IOException it prints the stack trace and returns an empty
	 * string.
	 */
	private String getPureHtml(String fileName) {
		AssetManager assetManager = ctx.getAssets();
		try {
			InputStream is = assetManager.open(fileName);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			return new String(buffer);			
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns max/min data in slot 0 and before/after meal data in slot 1, each as a JavaScript
	 * array of [x, value, label] points. A day is merged only while consecutive records share a
	 * calendar day, so records should arrive in time order. A day's point is written only when the
	 * next day begins, or after the loop for the last day. Example: day 0 has 100 and 120, and day
	 * 1 has 90. That yields max [[0,120],[1,90]] and min [[0,100],[1,90]]. An empty list yields
	 * "[[],[]]" for both slots.
	 */
	private String[] getBSChartData(ItriDateTime start) {
		
		StringBuilder sb = new StringBuilder("[");
		StringBuilder sb_min = new StringBuilder("[");
		StringBuilder sb_BRO = new StringBuilder("[");
		StringBuilder sb_BRO_afterBG = new StringBuilder("[");
		
		Calendar c = Calendar.getInstance();
		Calendar c_Last = Calendar.getInstance();
		
		//meal before/after pairs of the current day, keyed by the "before" type id
		HashMap<Integer, BSPair> childMap = new HashMap<Integer, BSPair>();
		
		// Sentinel pair with zero values and epoch times, so any complete pair with a later
		// after-time replaces it as the day's chosen pair.
		BSPair tmpT = new BSPair(); 
		tmpT.BeforeValue = 0;
		tmpT.AfterValue = 0;
		tmpT.type = 0;
		tmpT.AfterTime = new Date(0);
		tmpT.BeforeTime = new Date(0);
		BSPair tmpMax = tmpT;
		
		double fLastX_Pos = 0, fCurX_Pos = 0;
		// 10000 and -10000 mean "not set yet"; the code after the loop tests for them to decide
		// whether to write a final point.
		float fDayMin = 10000, fLastMax = -10000, fDayMax = -10000, fRunMin = 10000;
		
		int dataCount = 0, index = 0, broCount = 0;
		boolean isSameday = false;
		
		int parentType = 0;
		
		for (BloodSugarEntity data : ds) {
			//Date转为Calendar
			c.setTime(data.getRecordTime());
			
			double fCurXPos = getXPosition(start, new ItriDateTime(c.getTime()));
			float fCurValue = data.getConsistency();
			
			if (UnitType == 1) { //mmol/L
				// Converts to mmol/L rounded to one decimal: 100 / 18 = 5.555…, times 10 is 55.55,
				// which rounds to 56, giving 5.6.
				fCurValue = Math.round(fCurValue / 18f * 10f) / 10f;
			}
			
			double fPrevX_Pos;
			// For the first record c_Last is set to c, so it always takes the same-day branch and
			// starts the running max and min at its own value.
			if (index == 0) {
				c_Last.setTime(c.getTime());
				fCurX_Pos = getXPosition(start, new ItriDateTime(c.getTime()));
				fRunMin = fCurValue;
				fDayMax = fRunMin;
				fPrevX_Pos = fCurX_Pos;
			} else {
				fPrevX_Pos = fCurX_Pos;
				fCurX_Pos = fCurXPos;
			}
			
			// Same calendar day in the Calendar's default time zone, comparing year, month and
			// day-of-month.
			if (c.get(Calendar.YEAR) == c_Last.get(Calendar.YEAR) &&
					c.get(Calendar.MONTH) == c_Last.get(Calendar.MONTH) &&
					c.get(Calendar.DATE) == c_Last.get(Calendar.DATE)) { 
				
				if (fCurValue > fDayMax)
					fDayMax = fCurValue;
				if (fCurValue < fRunMin)
					fRunMin = fCurValue;
				fDayMin = fRunMin;
				isSameday = true;
			} else {
				// The comma goes only between points, never before the first one.
				if (dataCount > 0) {
					sb.append(",");
					sb_min.append(",");
				}
				sb.append("[");
				sb.append(fPrevX_Pos);
				sb.append(",");
				sb.append(fLastMax);
				sb.append(",");
				sb.append("' '");
				sb.append("]");

				sb_min.append("[");
				sb_min.append(fPrevX_Pos);
				sb_min.append(",");
				sb_min.append(fDayMin);
				sb_min.append(",");
				sb_min.append("' '");
				sb_min.append("]");

				dataCount++;
				
				// tmpT is reset because tmpMax may still point at it from an earlier day. From
				// each day's pairs it then keeps the one with both values non-zero and the latest
				// after-time. A reading of 0 counts as missing.
				tmpT.BeforeValue = 0;
				tmpT.AfterValue = 0;
				tmpT.type = 0;
				tmpT.AfterTime = new Date(0);
				tmpT.BeforeTime = new Date(0);
				tmpMax = tmpT;
				
				for (BSPair p : childMap.values()) {
					if ((0 != p.BeforeValue)&&(0 != p.AfterValue))
						if ((p.AfterTime.after(tmpMax.AfterTime)))
							tmpMax = p;
				}
				
				if ((0 != tmpMax.BeforeValue)&&(0 != tmpMax.AfterValue)) {
					if (0 < broCount) {
						sb_BRO.append(",");
						sb_BRO_afterBG.append(",");
					}
					String cut_here = "";
					// The third element is green when the before-meal value exceeds the after-meal
					// value, and empty otherwise.
					if (tmpMax.BeforeValue > tmpMax.AfterValue)
						cut_here = "#10FF10";
					sb_BRO.append("[");
					sb_BRO.append(fPrevX_Pos);
					sb_BRO.append(",");
					sb_BRO.append(tmpMax.BeforeValue);
					sb_BRO.append(",");
					sb_BRO.append("'" + cut_here +"'");
					sb_BRO.append("]");
					sb_BRO_afterBG.append("[");
					sb_BRO_afterBG.append(fPrevX_Pos);
					sb_BRO_afterBG.append(",");
					sb_BRO_afterBG.append(tmpMax.AfterValue);
					sb_BRO_afterBG.append(",");
					sb_BRO_afterBG.append("'" + cut_here +"'");
					sb_BRO_afterBG.append("]");
					
					broCount++;
				}
				
				// Cleared before the current record is paired, so the record that opens a new day
				// lands in the new day's map.
				childMap.clear();
				fDayMin = fCurValue;
				fDayMax = fDayMin;
				isSameday = false;
			}
			
			//取空腹與餐後資料 (72/74/76/78: 餐前, 73/75/77/79: 餐後)
			if ((data.getTypeId() == 72) ||
				(data.getTypeId() == 74) ||
				(data.getTypeId() == 76) ||
					(data.getTypeId() == 78) ||
					(data.getTypeId() == 73) ||
					(data.getTypeId() == 75) ||
					(data.getTypeId() == 77) ||
					(data.getTypeId() == 79)) {
			    // 儲存型別(ex. before)以便與日期同步
				if ((data.getTypeId() != 72) &&
						(data.getTypeId() != 74) &&
						(data.getTypeId() != 76) &&
						(data.getTypeId() != 78)) {
					// Maps each after-meal id to its before-meal id (75 → 74), so both readings of
					// a meal share one key.
					if ((data.getTypeId() == 73) ||
							(data.getTypeId() == 75) ||
							(data.getTypeId() == 77) ||
							(data.getTypeId() == 79))
						parentType = data.getTypeId() - 1;
				} else {
					parentType = data.getTypeId();
				}
				
				// A later reading of the same kind in the same day overwrites the earlier one, so
				// each pair holds the day's last before and last after values.
				if (childMap.containsKey(parentType)) {
					BSPair tmp = childMap.get(parentType);
					if (parentType == data.getTypeId()) {
						tmp.BeforeTime = c.getTime();
						tmp.BeforeValue = fCurValue;
					} else {
						tmp.AfterTime = c.getTime();
						tmp.AfterValue = fCurValue;
					}
					childMap.remove(parentType);
					childMap.put(parentType, tmp);
				} else {
					BSPair tmp = new BSPair();
					tmp.type = parentType;
					if (parentType == data.getTypeId()) {
						tmp.BeforeTime = c.getTime();
						tmp.BeforeValue = fCurValue;
					} else {
						tmp.AfterTime = c.getTime();
						tmp.AfterValue = fCurValue;
					}
					childMap.put(parentType, tmp);
				}
			}
			
			// Carries this record's day, x position and running min/max into the next iteration,
			// where a day change writes them as the previous day's point.
			c_Last.setTime(c.getTime());
			index++;
			fRunMin = fDayMin;
			fLastMax = fDayMax;
			fLastX_Pos = fCurX_Pos;
		} //// end of foreach
		
		//尚未存入圖表
		if (0 < dataCount) {
			sb.append(",");
			sb_min.append(",");
		}
		// The last day is still open here. When it has merged records, its max, min and best meal
		// pair are written at the last x position.
		if (isSameday) {			
			sb.append("[");
			sb.append(fLastX_Pos);
			sb.append(",");
			sb.append(fDayMax);
			sb.append(",");
			sb.append("' '");
			sb.append("]");
		
			sb_min.append("[");
			sb_min.append(fLastX_Pos);
			sb_min.append(",");
			sb_min.append(fRunMin);
			sb_min.append(",");
			sb_min.append("' '");
			sb_min.append("]");
			
			tmpT.BeforeValue = 0;
			tmpT.AfterValue = 0;
			tmpT.type = 0;
			tmpT.AfterTime = new Date(0);
			tmpT.BeforeTime = new Date(0);
			tmpMax = tmpT;
			for (BSPair p : childMap.values()) {
				if ((0 != p.BeforeValue)&&(0 != p.AfterValue))
					if (p.AfterTime.getTime() > tmpMax.AfterTime.getTime())
						tmpMax = p;
			}
			
			if ((0 != tmpMax.BeforeValue)&&(0 != tmpMax.AfterValue)) {
				if (0 < broCount) {
					sb_BRO.append(",");
					sb_BRO_afterBG.append(",");
				}
				String cut_here = "";
				if (tmpMax.BeforeValue > tmpMax.AfterValue)
					cut_here = "#10FF10";
				sb_BRO.append("[");
				sb_BRO.append(fCurX_Pos);
				sb_BRO.append(",");
				sb_BRO.append(tmpMax.BeforeValue);
				sb_BRO.append(",");
				sb_BRO.append("'" + cut_here +"'");
				sb_BRO.append("]");
				sb_BRO_afterBG.append("[");
				sb_BRO_afterBG.append(fCurX_Pos);
				sb_BRO_afterBG.append(",");
				sb_BRO_afterBG.append(tmpMax.AfterValue);
				sb_BRO_afterBG.append(",");
				sb_BRO_afterBG.append("'" + cut_here +"'");
				sb_BRO_afterBG.append("]");
			}
		} else {
			// The last record started a new day on its own, so its single value serves as both max
			// and min. The sentinel checks skip this for an empty list.
			if (fLastMax != -10000) {
				sb.append("[");
				sb.append(fCurX_Pos);
				sb.append(",");
				sb.append(fLastMax);
				sb.append(",");
				sb.append("' '");
				sb.append("]");
			}
			if (fDayMin != 10000) {
				sb_min.append("[");
				sb_min.append(fCurX_Pos);
				sb_min.append(",");
				sb_min.append(fLastMax);
				sb_min.append(",");
				sb_min.append("' '");
				sb_min.append("]");
			}
		}
		sb.append("]");
		sb_min.append("]");
		sb_BRO.append("]");
		sb_BRO_afterBG.append("]");

		String[] rslt = new String[4];
		// Wraps the two series of each chart into one outer array.
		rslt[0] = "[" + sb + "," + sb_min + "]";
		rslt[1] = "[" + sb_BRO + "," + sb_BRO_afterBG + "]";
		
		return rslt;
	}

	/**
	 * Example: with start at 10:00, a record at midnight of the next day is 840 minutes later; 840
	 * / 1440 ≈ 0.58, and the ceiling makes it 1.
	 */
	private double getXPosition(ItriDateTime start, ItriDateTime curr) {
		// Days since start, rounded up: records sit at midnight of their day while start keeps the
		// time of day, so a record of start's day gives X = 0.
		return Math.ceil(ItriDateTimeUtil.diffMinutes (start.getJavaDate(), curr.getJavaDate()) / 1440.0); //將時間值轉換為X軸的刻度值
	}

	/**
	 * Emits one quoted label per day from start to end inclusive, so label positions line up with
	 * the day numbers from getXPosition. Days without a label get '' to keep that alignment. MM/dd
	 * is used for the first labelled day and whenever the month changes; otherwise only dd is
	 * shown. Week mode labels only days where getDayOfWeek() is 1, Month mode only the first of
	 * each month, and NextDay mode every other day.
	 */
	private String getDateLabels(ItriDateTime start, ItriDateTime end, LabelMode labelMode) {
		StringBuilder sb = new StringBuilder("[");
		int index = 0;
		int lastMonth = -1;
		
		while (start.getJavaDate().getTime() <= end.getJavaDate().getTime()) {
		
			if (index > 0) {
				sb.append(",");
			}
			sb.append("'");
			switch (labelMode) {
				case Day:
					if (start.getMonth() != lastMonth) {
						sb.append(start.toString("MM/dd"));
						lastMonth = start.getMonth();
					} else {
						sb.append(start.toString("dd"));
					}
					break;
				case Week:
					if (start.getDayOfWeek() == 1) {
						if (start.getMonth() != lastMonth) {
							sb.append(start.toString("MM/dd"));
							lastMonth = start.getMonth();
						} else {
							sb.append(start.toString("dd"));
						}
					}
					break;
				case Month:
					if (start.getDayOfMonth() == 1)
						sb.append(start.toString("MM/dd"));
					break;
				case NextDay:
					if (index % 2 == 0) {
						if (start.getMonth() != lastMonth) {
							sb.append(start.toString("MM/dd"));
							lastMonth = start.getMonth();
						} else {
							sb.append(start.toString("dd"));
						}
					}
					break;
				default:
					break;
			}
			sb.append("'");
			// Reassigns only the local parameter, so the loop advances one day per label until it
			// passes end.
			start = start.addDays(1);
			index++;
		}
		return sb.append("]").toString();
	}

	/**
	 * The chart gets the width minus 20 (for example, 320 becomes 300) and the full height.
	 */
	private void setScreenSizeToChartStyle() {
		this.chartStyle = this.chartStyle.replace("@width", "" + (width - 20));
		this.chartStyle = this.chartStyle.replace("@heigh", "" + height);
	}
}
