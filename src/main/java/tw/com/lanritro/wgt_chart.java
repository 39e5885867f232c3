/*
 * Shows one body measurement for the current user as a line chart drawn by JavaScript inside a
 * WebView, with buttons to switch between 30-, 60- and 90-day ranges. onCreate computes a
 * per-metric axis style from the last 90 days of records. It then builds x-axis labels and point
 * series for the selected range, keeping everything as JavaScript-literal strings in arrays
 * indexed by ChartMode.index. A layout callback fills the chart width and height into those styles
 * once the container is measured. loadChart passes the strings for the selected metric to the
 * page's DrawChart function, and it runs again on focus, on a range button or on a metric picked
 * from the title-bar dialog.
 */
package tw.com.lanritro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.WeightRecord;
import tw.com.lanleto.R;

public class wgt_chart extends MainActivity {

	/**
	 * Selected range, starting at 30 days to match the switch-bar button that initSwitchBar marks
	 * as selected; each range button handler overwrites it.
	 */
	private ActionMode currentMode =  ActionMode.DAYS_30;
	
	
	/**
	 * Metric whose strings loadChart reads; only the title-bar dialog changes it.
	 */
	private ChartMode selectChartMode = ChartMode.WEIGHT_CHART;//默認體重

	private Button btnDay30;
	private Button btnDay60;
	private Button btnDay90;
	
	/**
	 * Built once in initSwitchBar and shared by all three range buttons, so each handler only
	 * swaps these drawables and text colors instead of creating new ones.
	 */
	private Drawable selectDrawable;
	private Drawable unselectDrawable;
	private int selectTextColor;
	private int unselectTextColor;

	/**
	 * Produces the same yyyy/MM/dd strings that the record query takes as bounds and that
	 * getXLabels slices for labels; Locale.US keeps the digits ASCII.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	private Calendar startDate;
	private Calendar endDate;

	/**
	 * Each of these four arrays has one slot per ChartMode and is read at ChartMode.index, so
	 * every constant's index must be unique and below values().length (7).
	 */
	private final String[] linesValueArrays = new String[ChartMode.values().length];
	private final String[] chartStyleArrays = new String[ChartMode.values().length];
	private final String[] assistLineArrays = new String[ChartMode.values().length];
	private final String[] linesStyleArrays = new String[ChartMode.values().length];
	/**
	 * Set by the measurement runnable in initChartStyleValue to the container size converted to
	 * density-independent units minus 40, and passed to the page as plain numbers by loadChart.
	 */
	private int height;
	private int width;
	/**
	 * JavaScript array literal of per-day label strings, rebuilt by getXLabels whenever the range
	 * changes.
	 */
	private String xLabels;

	/**
	 * Each constant pairs the slot it uses in the string arrays with the title shown when it is
	 * selected; the index values run 0 to 6 in declaration order.
	 */
	private enum ChartMode {

		WEIGHT_CHART(0, R.string.weight),
		BODY_FAT_CHART(1, R.string.bodyfat),
		WATER_CHART(2, R.string.water_rate),
		MUSCLE_CHART(3, R.string.muscle),
		BONE_CHART(4, R.string.bone),
		VISCERAL_FAT_CHART(5, R.string.visceral_fat_level),
		PROTEIN_CHART(6, R.string.protein);

		private final int index;
		private final int titleResId;

		ChartMode(final int index, final int titleResId) {
			this.index = index;
			this.titleResId = titleResId;
		}
	}

	/**
	 * Weight unit preference read in onCreate; 1 selects the lb label, and any other value selects
	 * kg. It is also the target code for the weight, muscle and bone conversions.
	 */
	private int unitType;

	
	/**
	 * Only the three ranges that getStartDate and getXLabels switch on; their default branches are
	 * not reached by these constants.
	 */
	private enum ActionMode {
		DAYS_30,
		DAYS_60,
		DAYS_90
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, and its result tells the title-bar
		// setup whether the custom title is in effect.
		boolean IsTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.wgt_chart);

		SharedPreferences measurePre = getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE);
		// Must be read before initChartStyleValue and setLinesVales, because both use unitType to
		// convert weights and pick the unit label.
		unitType = measurePre.getInt("weightUnit", 0);
		
		try {
			initTitleBarWithBackAndRightBtn(IsTitle, getString(R.string.weight), getString(R.string.line_chart));

			// The steps below run in order, and all of them must finish before the first
			// loadChart: the axis styles, start date, labels and line values fill the arrays that
			// loadChart reads.
			initSwitchBar();

			initChartStyleValue();

			startDate = getStartDate(currentMode);
			endDate = Calendar.getInstance();
			xLabels = getXLabels(currentMode);
			setLinesVales(startDate, endDate);
			
		} catch (Exception ex) {
			// Any failure here, such as an unparseable target value from the database, stops the
			// remaining setup steps. The error goes to the shared error logger instead of closing
			// the screen.
			commonfun.sendErrLog(ex, this, "wgt_chart onCreate Exception");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The first drawing happens here and not in onCreate, and the chart is reloaded again each
		// time the window regains focus.
		if(hasFocus){
			loadChart();
		}
	}

	/**
	 * 初始化 切換bar
	 */
	private void initSwitchBar() {
		// Theme colors fall back to the app's color resources when the theme defines none. The
		// selected style is a filled rounded shape, the outer bar is an outlined one and
		// unselected buttons get a flat color.
		final CustomThemeHelper ctHelper = CustomThemeHelper.getInstance();

		final int switchColor = ctHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
		findViewById(R.id.ll_switch_outside).setBackground(commonfun.getRectDrawable(getResources(), switchColor, 1, 100, false));
		selectDrawable = commonfun.getRectDrawable(getResources(), switchColor, 0, 100, true);
		selectTextColor = ctHelper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));
		unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
		unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

		// The view ids say week, double week and month, but these buttons drive the 30-, 60- and
		// 90-day modes respectively.
		btnDay30 = (Button) findViewById(R.id.btnWeekMode);
		btnDay30.setBackground(selectDrawable);
		btnDay30.setTextColor(selectTextColor);

		btnDay60 = (Button) findViewById(R.id.btnDoubleWeekMode);
		btnDay60.setBackground(unselectDrawable);
		btnDay60.setTextColor(unselectTextColor);

		btnDay90 = (Button) findViewById(R.id.btnMonthMode);
		btnDay90.setBackground(unselectDrawable);
		btnDay90.setTextColor(unselectTextColor);
	}

	//取得最大值/最小值，並且初始化圖形資訊
	public void initChartStyleValue() {
		// Reads the last 90 days whatever the current range is, so the axis bounds and steps
		// computed here cover all three ranges and are not recomputed when the range button
		// changes. Only the point series and labels change.
		String unit = "";
		String textname = "";

		// Weight and body-fat bounds start at the stored target value, so the target assist line
		// stays inside the axis. The other metrics start at fixed seeds, such as 50 for water and
		// 3 for bone.
		float minweight_30 = Float.parseFloat(dbHelper.getTargetWeight(userinfo.getUserId()));
		float maxweight_30 = Float.parseFloat(dbHelper.getTargetWeight(userinfo.getUserId()));

		float minbody_f_30 = Float.parseFloat(dbHelper.getTargetBodyFat(userinfo.getUserId()));
		float maxbody_f_30 = minbody_f_30;

		float maxwater_r_30 = 50;
		float minwater_r_30 = 50;
		float maxmuscle_30 = 50;
		float minmuscle_30 = 50;
		float maxbone_30 = 3;
		float minbone_30 = 3;
		float maxfat_30 = 3;
		float minfat_30 = 3;
		float maxprotein_30 = 30;
		float minprotein_30 = 30;
		float protein_axis_min_30 = 30;

		// tmptarget holds each converted reading in the loop, and tmpatual serves as both swap
		// temporary and range width in the step calculations.
		float tmpatual = 0;
		float tmptarget = 0;

		// These steps stay at 2.0 when the query returns null, because the range-based step logic
		// only runs inside the null check.
		float weight_step_30 = (float) 2.0;
		float bodyfat_step_30 = (float) 2.0;
		float water_r_step_30 = (float) 2.0;
		float muscle_step_30 = (float) 2.0;
		float bone_step_30 = (float) 2.0;
		float vfat_step_30 = (float) 2.0;
		float protein_step_30 = (float) 2.0;

		// 畫圖，將各項數值 取出
		SimpleDateFormat sdfFMT = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

		// The window runs from today back 90 days, both formatted as yyyy/MM/dd, so the query
		// bounds are day-granular.
		Calendar calendarTO = Calendar.getInstance();
		String date_to = sdfFMT.format(calendarTO.getTime());
		calendarTO.add(Calendar.DATE, -90);
		String date_from = sdfFMT.format(calendarTO.getTime());

		WeightRecord[] allDataAry = DatabaseProvider.getInstance().getWeightRecordDao().getWeightRecordByIntervalTime(userinfo.getUserId(), date_from, date_to);

		if (allDataAry != null) {
			for (WeightRecord record : allDataAry) {
				// Minimums only accept non-negative readings, so a negative stored value can raise
				// a maximum but never lowers a minimum.
				tmptarget = CommonFunction.conversionWeightUnit(0, unitType, Float.parseFloat(record.getWeight()));
				if (maxweight_30 < tmptarget)
					maxweight_30 = tmptarget;
				if (tmptarget >= 0 && minweight_30 > tmptarget)
					minweight_30 = tmptarget;

				tmptarget = Float.parseFloat(record.getBodyFat());
				if (maxbody_f_30 < tmptarget)
					maxbody_f_30 = tmptarget;
				if (tmptarget >= 0 && minbody_f_30 > tmptarget)
					minbody_f_30 = tmptarget;

				tmptarget = Float.parseFloat(record.getWater());
				if (maxwater_r_30 < tmptarget)
					maxwater_r_30 = tmptarget;
				if (tmptarget >= 0 && minwater_r_30 > tmptarget)
					minwater_r_30 = tmptarget;

				tmptarget = CommonFunction.conversionWeightUnit(0, unitType, Float.parseFloat(record.getMuscle()));
				if (maxmuscle_30 < tmptarget)
					maxmuscle_30 = tmptarget;
				if (tmptarget >= 0 && minmuscle_30 > tmptarget)
					minmuscle_30 = tmptarget;

				tmptarget = CommonFunction.conversionWeightUnit(0, unitType, Float.parseFloat(record.getBone()));
				if (maxbone_30 < tmptarget)
					maxbone_30 = tmptarget;
				if (tmptarget >= 0 && minbone_30 > tmptarget)
					minbone_30 = tmptarget;

				tmptarget = Float.parseFloat(record.getVisceralFatLevel());
				if (maxfat_30 < tmptarget)
					maxfat_30 = tmptarget;
				if (tmptarget >= 0 && minfat_30 > tmptarget)
					minfat_30 = tmptarget;


				//蛋白量計算
				float water = Float.parseFloat(record.getWater()) / 100;
				// The protein percentage uses the raw stored weight and muscle, before unit
				// conversion. Example: muscle 50, weight 70 and water 55 give (50 - 70 × 0.55) /
				// 70 × 100 ≈ 16.4. The result is clamped to the range 0 to 97.4.
				float muscle = Float.parseFloat(record.getMuscle());
				float bodyweight = Float.parseFloat(record.getWeight());
				tmptarget = ((muscle - bodyweight * water) / bodyweight) * 100;
				if (tmptarget <= 0)
					tmptarget = 0;
				if (tmptarget >= 97.4f) {
					tmptarget = 97.4f;
				}
				if (maxprotein_30 < tmptarget)
					maxprotein_30 = tmptarget;
				if (tmptarget >= 0 && minprotein_30 > tmptarget)
					minprotein_30 = tmptarget;
			}

			// 體脂率、水分、肌肉量、內臟脂肪交換後，min 變數存放的是較大值
			if (minweight_30 > maxweight_30) {
				tmpatual = maxweight_30;
				maxweight_30 = minweight_30;
				minweight_30 = tmpatual;
			}
			// The step rule is shared by every metric below. A span of 5 or less gives a 0.5 step,
			// a wider span gives ceil(span / 10), for example 12.3 gives 2, and equal bounds give
			// 1.0.
			if (maxweight_30 > minweight_30) {
				tmpatual = maxweight_30 - minweight_30;

				if (tmpatual <= 5.0f) {
					weight_step_30 = (float) 0.5;
				} else {
					weight_step_30 = (float) Math.ceil(tmpatual / 10.0f);
				}
			} else {
				weight_step_30 = (float) 1.0;
			}
			// After the loop min never exceeds max, so this swap always runs. From here the
			// body-fat, water, muscle and visceral-fat max variables hold the smaller bound, and
			// the span is computed as min minus max.
			if (!(minbody_f_30 > maxbody_f_30)) {
				tmpatual = maxbody_f_30;
				maxbody_f_30 = minbody_f_30;
				minbody_f_30 = tmpatual;
			}
			if (minbody_f_30 > maxbody_f_30) {
				tmpatual = minbody_f_30 - maxbody_f_30;

				if (tmpatual <= 5.0f) {
					bodyfat_step_30 = (float) 0.5;
				} else {
					bodyfat_step_30 = (float) Math.ceil(tmpatual / 10.0f);
				}
			} else {
				bodyfat_step_30 = (float) 1.0;
			}
			if (!(minwater_r_30 > maxwater_r_30)) {
				tmpatual = maxwater_r_30;
				maxwater_r_30 = minwater_r_30;
				minwater_r_30 = tmpatual;
			}
			if (minwater_r_30 > maxwater_r_30) {
				tmpatual = minwater_r_30 - maxwater_r_30;

				if (tmpatual <= 5.0f) {
					water_r_step_30 = (float) 0.5;
				} else {
					water_r_step_30 = (float) Math.ceil(tmpatual / 10.0f);
				}
			} else {
				water_r_step_30 = (float) 1.0;
			}
			if (!(minmuscle_30 > maxmuscle_30)) {
				tmpatual = maxmuscle_30;
				maxmuscle_30 = minmuscle_30;
				minmuscle_30 = tmpatual;
			}
			if (minmuscle_30 > maxmuscle_30) {
				tmpatual = minmuscle_30 - maxmuscle_30;

				if (tmpatual <= 5.0f) {
					muscle_step_30 = (float) 0.5;
				} else {
					muscle_step_30 = (float) Math.ceil(tmpatual / 10.0f);
				}
			} else {
				muscle_step_30 = (float) 1.0;
			}
			if (minbone_30 > maxbone_30) {
				tmpatual = maxbone_30;
				maxbone_30 = minbone_30;
				minbone_30 = tmpatual;
			}
			if (maxbone_30 > minbone_30) {
				tmpatual = maxbone_30 - minbone_30;

				if (tmpatual <= 5.0f) {
					bone_step_30 = (float) 0.5;
				} else {
					bone_step_30 = (float) Math.ceil(tmpatual / 10.0f);
				}
			} else {
				bone_step_30 = (float) 1.0;
			}
			if (!(minfat_30 > maxfat_30)) {
				tmpatual = maxfat_30;
				maxfat_30 = minfat_30;
				minfat_30 = tmpatual;
			}
			if (minfat_30 > maxfat_30) {
				tmpatual = minfat_30 - maxfat_30;

				if (tmpatual <= 5.0f) {
					vfat_step_30 = (float) 0.5;
				} else {
					vfat_step_30 = (float) Math.ceil(tmpatual / 10.0f);
				}
			} else {
				vfat_step_30 = (float) 1.0;
			}
			// With data present the protein axis starts at 0. With no data both protein bounds
			// stay 30, and the values tracked for protein in the loop are not used for the axis.
			protein_axis_min_30 = 0;
		}


		// 設定單位
		if (unitType == 1) {
			// The unit text only labels the weight, muscle and bone series; body fat, water and
			// protein use "(%)" and visceral fat has no unit.
			unit = getString(R.string.weight_chart_lb);
		} else {
			unit = getString(R.string.weight_chart_kg);
		}

		// 設定體重曲線化的顏色，及輔助線的顏色
		textname = getString(R.string.weight);
		// Every style string is a single-quoted JavaScript object literal with @ placeholders,
		// filled by replaceAll below. @width and @height are left for the measurement runnable.
		linesStyleArrays[ChartMode.WEIGHT_CHART.index] = "[{'name':'@name@unit', 'color':'#0564f0', 'width':2, 'dotSize':4}]";
		linesStyleArrays[ChartMode.WEIGHT_CHART.index] = linesStyleArrays[ChartMode.WEIGHT_CHART.index].replaceAll("@name", textname);
		linesStyleArrays[ChartMode.WEIGHT_CHART.index] = linesStyleArrays[ChartMode.WEIGHT_CHART.index].replaceAll("@unit", "(" + unit + ")");
		chartStyleArrays[ChartMode.WEIGHT_CHART.index] = "{'bgImage':'chart_bd.png', 'width':@width, 'height':@height, 'axisX':25, 'axisY':10, 'labelColor':'#000000', 'verticalSegmentLineColor':'#e6e6e6', 'axisYStep':@axisY, 'topBorder':10, 'legendSize':8, 'axisXStep':20, 'valueMax':@valueMax, 'valueMin':@valueMin}";
		chartStyleArrays[ChartMode.WEIGHT_CHART.index] = chartStyleArrays[ChartMode.WEIGHT_CHART.index].replaceAll("@valueMax", String.valueOf(maxweight_30));
		chartStyleArrays[ChartMode.WEIGHT_CHART.index] = chartStyleArrays[ChartMode.WEIGHT_CHART.index].replaceAll("@valueMin", String.valueOf(minweight_30));
		chartStyleArrays[ChartMode.WEIGHT_CHART.index] = chartStyleArrays[ChartMode.WEIGHT_CHART.index].replaceAll("@axisY", String.valueOf(weight_step_30));

		assistLineArrays[ChartMode.WEIGHT_CHART.index] = "[{'value':@targetWeight, 'color':'#003399'}]";
		// The assist line uses the target weight string exactly as stored, without the unit
		// conversion applied to the readings.
		assistLineArrays[ChartMode.WEIGHT_CHART.index] = assistLineArrays[ChartMode.WEIGHT_CHART.index].replaceAll("@targetWeight", dbHelper.getTargetWeight(userinfo.getUserId()));

		// 設定體脂率曲線化的顏色，及輔助線的顏色
		textname = getString(R.string.bodyfat);

		linesStyleArrays[ChartMode.BODY_FAT_CHART.index] = "[{'name':'@name@unit', 'color':'#0564f0', 'width':2, 'dotSize':4}]";
		linesStyleArrays[ChartMode.BODY_FAT_CHART.index] = linesStyleArrays[ChartMode.BODY_FAT_CHART.index].replaceAll("@name", textname);
		linesStyleArrays[ChartMode.BODY_FAT_CHART.index] = linesStyleArrays[ChartMode.BODY_FAT_CHART.index].replaceAll("@unit", "(%)");
		chartStyleArrays[ChartMode.BODY_FAT_CHART.index] = "{'bgImage':'chart_bd.png', 'width':@width, 'height':@height, 'axisX':25, 'axisY':10, 'labelColor':'#000000', 'verticalSegmentLineColor':'#e6e6e6', 'axisYStep':@axisY, 'topBorder':10, 'legendSize':8, 'axisXStep':20, 'valueMax':@valueMax, 'valueMin':@valueMin}";
		// Because of the swap above, maxbody_f_30 now holds the lower bound, so it fills @valueMin
		// and minbody_f_30 fills @valueMax. Water, muscle and visceral fat follow the same crossed
		// pattern.
		chartStyleArrays[ChartMode.BODY_FAT_CHART.index] = chartStyleArrays[ChartMode.BODY_FAT_CHART.index].replaceAll("@valueMin", String.valueOf(maxbody_f_30));
		chartStyleArrays[ChartMode.BODY_FAT_CHART.index] = chartStyleArrays[ChartMode.BODY_FAT_CHART.index].replaceAll("@valueMax", String.valueOf(minbody_f_30));
		chartStyleArrays[ChartMode.BODY_FAT_CHART.index] = chartStyleArrays[ChartMode.BODY_FAT_CHART.index].replaceAll("@axisY", String.valueOf(bodyfat_step_30));

		assistLineArrays[ChartMode.BODY_FAT_CHART.index] = "[{'value':@targetBodyFat, 'color':'#ff6600'}]";
		assistLineArrays[ChartMode.BODY_FAT_CHART.index] = assistLineArrays[ChartMode.BODY_FAT_CHART.index].replaceAll("@targetBodyFat", dbHelper.getTargetBodyFat(userinfo.getUserId()));

		// 設定水分曲線化的顏色，及輔助線的顏色
		textname = getString(R.string.water_rate);

		linesStyleArrays[ChartMode.WATER_CHART.index] = "[{'name':'@name@unit', 'color':'#0564f0', 'width':2, 'dotSize':4}]";
		linesStyleArrays[ChartMode.WATER_CHART.index] = linesStyleArrays[ChartMode.WATER_CHART.index].replaceAll("@name", textname);
		linesStyleArrays[ChartMode.WATER_CHART.index] = linesStyleArrays[ChartMode.WATER_CHART.index].replaceAll("@unit", "(%)");
		chartStyleArrays[ChartMode.WATER_CHART.index] = "{'bgImage':'chart_bd.png', 'width':@width, 'height':@height, 'axisX':25, 'axisY':10, 'labelColor':'#000000', 'verticalSegmentLineColor':'#e6e6e6', 'axisYStep':@axisY, 'topBorder':10, 'legendSize':8, 'axisXStep':20, 'valueMax':@valueMax, 'valueMin':@valueMin}";
		chartStyleArrays[ChartMode.WATER_CHART.index] = chartStyleArrays[ChartMode.WATER_CHART.index].replaceAll("@valueMin", String.valueOf(maxwater_r_30));
		chartStyleArrays[ChartMode.WATER_CHART.index] = chartStyleArrays[ChartMode.WATER_CHART.index].replaceAll("@valueMax", String.valueOf(minwater_r_30));
		chartStyleArrays[ChartMode.WATER_CHART.index] = chartStyleArrays[ChartMode.WATER_CHART.index].replaceAll("@axisY", String.valueOf(water_r_step_30));

		assistLineArrays[ChartMode.WATER_CHART.index] = "[{'value':@targetWater, 'color':'#ffffff'}]";
		// Water, muscle, bone, visceral fat and protein share a fixed assist line at 100 drawn in
		// white.
		assistLineArrays[ChartMode.WATER_CHART.index] = assistLineArrays[ChartMode.WATER_CHART.index].replaceAll("@targetWater", "100");

		// 設定肌肉量曲線化的顏色，及輔助線的顏色
		textname = getString(R.string.muscle);

		linesStyleArrays[ChartMode.MUSCLE_CHART.index] = "[{'name':'@name@unit', 'color':'#0564f0', 'width':2, 'dotSize':4}]";
		linesStyleArrays[ChartMode.MUSCLE_CHART.index] = linesStyleArrays[ChartMode.MUSCLE_CHART.index].replaceAll("@name", textname);
		linesStyleArrays[ChartMode.MUSCLE_CHART.index] = linesStyleArrays[ChartMode.MUSCLE_CHART.index].replaceAll("@unit", "(" + unit + ")");
		chartStyleArrays[ChartMode.MUSCLE_CHART.index] = "{'bgImage':'chart_bd.png', 'width':@width, 'height':@height, 'axisX':25, 'axisY':10, 'labelColor':'#000000', 'verticalSegmentLineColor':'#e6e6e6', 'axisYStep':@axisY, 'topBorder':10, 'legendSize':8, 'axisXStep':20, 'valueMax':@valueMax, 'valueMin':@valueMin}";
		chartStyleArrays[ChartMode.MUSCLE_CHART.index] = chartStyleArrays[ChartMode.MUSCLE_CHART.index].replaceAll("@valueMax", String.valueOf(minmuscle_30));
		chartStyleArrays[ChartMode.MUSCLE_CHART.index] = chartStyleArrays[ChartMode.MUSCLE_CHART.index].replaceAll("@valueMin", String.valueOf(maxmuscle_30));
		chartStyleArrays[ChartMode.MUSCLE_CHART.index] = chartStyleArrays[ChartMode.MUSCLE_CHART.index].replaceAll("@axisY", String.valueOf(muscle_step_30));

		assistLineArrays[ChartMode.MUSCLE_CHART.index] = "[{'value':@targetMuscle, 'color':'#ffffff'}]";
		assistLineArrays[ChartMode.MUSCLE_CHART.index] = assistLineArrays[ChartMode.MUSCLE_CHART.index].replaceAll("@targetMuscle", "100");

		// 設定骨量曲線化的顏色，及輔助線的顏色
		textname = getString(R.string.bone);

		linesStyleArrays[ChartMode.BONE_CHART.index] = "[{'name':'@name@unit', 'color':'#0564f0', 'width':2, 'dotSize':4}]";
		linesStyleArrays[ChartMode.BONE_CHART.index] = linesStyleArrays[ChartMode.BONE_CHART.index].replaceAll("@name", textname);
		linesStyleArrays[ChartMode.BONE_CHART.index] = linesStyleArrays[ChartMode.BONE_CHART.index].replaceAll("@unit", "(" + unit + ")");
		chartStyleArrays[ChartMode.BONE_CHART.index] = "{'bgImage':'chart_bd.png', 'width':@width, 'height':@height, 'axisX':25, 'axisY':10, 'labelColor':'#000000', 'verticalSegmentLineColor':'#e6e6e6', 'axisYStep':@axisY, 'topBorder':10, 'legendSize':8, 'axisXStep':20, 'valueMax':@valueMax, 'valueMin':@valueMin}";
		// Bone is not swapped, so its max and min variables map straight to valueMax and valueMin.
		chartStyleArrays[ChartMode.BONE_CHART.index] = chartStyleArrays[ChartMode.BONE_CHART.index].replaceAll("@valueMax", String.valueOf(maxbone_30));
		chartStyleArrays[ChartMode.BONE_CHART.index] = chartStyleArrays[ChartMode.BONE_CHART.index].replaceAll("@valueMin", String.valueOf(minbone_30));
		chartStyleArrays[ChartMode.BONE_CHART.index] = chartStyleArrays[ChartMode.BONE_CHART.index].replaceAll("@axisY", String.valueOf(bone_step_30));

		assistLineArrays[ChartMode.BONE_CHART.index] = "[{'value':@targetBone, 'color':'#ffffff'}]";
		assistLineArrays[ChartMode.BONE_CHART.index] = assistLineArrays[ChartMode.BONE_CHART.index].replaceAll("@targetBone", "100");

		// 設定內臟脂肪曲線化的顏色，及輔助線的顏色
		textname = getString(R.string.visceral_fat_level);

		linesStyleArrays[ChartMode.VISCERAL_FAT_CHART.index] = "[{'name':'@name@unit', 'color':'#0564f0', 'width':2, 'dotSize':4}]";
		linesStyleArrays[ChartMode.VISCERAL_FAT_CHART.index] = linesStyleArrays[ChartMode.VISCERAL_FAT_CHART.index].replaceAll("@name", textname);
		linesStyleArrays[ChartMode.VISCERAL_FAT_CHART.index] = linesStyleArrays[ChartMode.VISCERAL_FAT_CHART.index].replaceAll("@unit", "");
		chartStyleArrays[ChartMode.VISCERAL_FAT_CHART.index] = "{'bgImage':'chart_bd.png', 'width':@width, 'height':@height, 'axisX':25, 'axisY':10, 'labelColor':'#000000', 'verticalSegmentLineColor':'#e6e6e6', 'axisYStep':@axisY, 'topBorder':10, 'legendSize':8, 'axisXStep':20, 'valueMax':@valueMax, 'valueMin':@valueMin}";
		chartStyleArrays[ChartMode.VISCERAL_FAT_CHART.index] = chartStyleArrays[ChartMode.VISCERAL_FAT_CHART.index].replaceAll("@valueMax", String.valueOf(minfat_30));
		chartStyleArrays[ChartMode.VISCERAL_FAT_CHART.index] = chartStyleArrays[ChartMode.VISCERAL_FAT_CHART.index].replaceAll("@valueMin", String.valueOf(maxfat_30));
		chartStyleArrays[ChartMode.VISCERAL_FAT_CHART.index] = chartStyleArrays[ChartMode.VISCERAL_FAT_CHART.index].replaceAll("@axisY", String.valueOf(vfat_step_30));

		assistLineArrays[ChartMode.VISCERAL_FAT_CHART.index] = "[{'value':@targetVisceralFat, 'color':'#ffffff'}]";
		assistLineArrays[ChartMode.VISCERAL_FAT_CHART.index] = assistLineArrays[ChartMode.VISCERAL_FAT_CHART.index].replaceAll("@targetVisceralFat", "100");

		// 蛋白量圖表初始化
		textname = getString(R.string.protein);

		linesStyleArrays[ChartMode.PROTEIN_CHART.index] = "[{'name':'@name@unit', 'color':'#0564f0', 'width':2, 'dotSize':4}]";
		linesStyleArrays[ChartMode.PROTEIN_CHART.index] = linesStyleArrays[ChartMode.PROTEIN_CHART.index].replaceAll("@name", textname);
		linesStyleArrays[ChartMode.PROTEIN_CHART.index] = linesStyleArrays[ChartMode.PROTEIN_CHART.index].replaceAll("@unit", "(%)");
		chartStyleArrays[ChartMode.PROTEIN_CHART.index] = "{'bgImage':'chart_bd.png', 'width':@width, 'height':@height, 'axisX':25, 'axisY':10, 'labelColor':'#000000', 'verticalSegmentLineColor':'#e6e6e6', 'axisYStep':@axisY, 'topBorder':10, 'legendSize':8, 'axisXStep':20, 'valueMax':@valueMax, 'valueMin':@valueMin}";
		// The protein axis top is fixed at 30 regardless of the readings, while the bottom is 0
		// with data or 30 without.
		chartStyleArrays[ChartMode.PROTEIN_CHART.index] = chartStyleArrays[ChartMode.PROTEIN_CHART.index].replaceAll("@valueMax", String.valueOf(30.0f));
		chartStyleArrays[ChartMode.PROTEIN_CHART.index] = chartStyleArrays[ChartMode.PROTEIN_CHART.index].replaceAll("@valueMin", String.valueOf(protein_axis_min_30));
		chartStyleArrays[ChartMode.PROTEIN_CHART.index] = chartStyleArrays[ChartMode.PROTEIN_CHART.index].replaceAll("@axisY", String.valueOf(protein_step_30));

		assistLineArrays[ChartMode.PROTEIN_CHART.index] = "[{'value':@targetProtein, 'color':'#ffffff'}]";
		assistLineArrays[ChartMode.PROTEIN_CHART.index] = assistLineArrays[ChartMode.PROTEIN_CHART.index].replaceAll("@targetProtein", "100");
		
		// Screen density is captured now so the runnable can convert measured pixels to
		// density-independent units.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		final int DENSITY_DEFAULT = DisplayMetrics.DENSITY_DEFAULT;// 160;
		final int screenDensity = dm.densityDpi;
		final LinearLayout llWeightChart = (LinearLayout) findViewById(R.id.llWeightChart);

		// 版面量測完成後，換算圖表寬高並填入樣式
		llWeightChart.post(new Runnable() {
			// Runs after layout, when the container has its measured size. Example: 1080 × 900 px
			// at 480 dpi gives width 1080 × 160 / 480 − 40 = 320 and height 260, so @width becomes
			// 300 and @height 260. It uses literal replace, so it fills each placeholder only
			// while it is still present.
			public void run() {
				height = llWeightChart.getMeasuredHeight();
				wgt_chart.this.height = height * DENSITY_DEFAULT / screenDensity - 40;
				width = llWeightChart.getMeasuredWidth();
				wgt_chart.this.width = width * DENSITY_DEFAULT / screenDensity - 40;
				for (int i = 0, l = chartStyleArrays.length; i < l; i++) {
					chartStyleArrays[i] = chartStyleArrays[i].replace("@width", "" + (width - 20));
					chartStyleArrays[i] = chartStyleArrays[i].replace("@height", "" + height);
				}

			}
		});
	}

	//30天曲線切換
	public void onClickBtnWeekMode(View view) {
		// The three range handlers differ only in the mode and which buttons they restyle. Each
		// one recomputes dates, labels and series before redrawing, but reuses the axis styles
		// built from the 90-day window.
		currentMode = ActionMode.DAYS_30;
		view.setBackground(selectDrawable);
		((Button) view).setTextColor(selectTextColor);
		btnDay60.setBackground(unselectDrawable);
		btnDay60.setTextColor(unselectTextColor);
		btnDay90.setBackground(unselectDrawable);
		btnDay90.setTextColor(unselectTextColor);
		startDate = getStartDate(currentMode);
		endDate = Calendar.getInstance();
		xLabels = getXLabels(currentMode);
		setLinesVales(startDate, endDate);
		loadChart();
	}

	//60天曲線切換
	public void onClickBtnDoubleWeekMode(View view) {
		currentMode =  ActionMode.DAYS_60;
		view.setBackground(selectDrawable);
		((Button) view).setTextColor(selectTextColor);
		btnDay30.setBackground(unselectDrawable);
		btnDay30.setTextColor(unselectTextColor);
		btnDay90.setBackground(unselectDrawable);
		btnDay90.setTextColor(unselectTextColor);
		startDate = getStartDate(currentMode);
		endDate = Calendar.getInstance();
		xLabels = getXLabels(currentMode);
		setLinesVales(startDate, endDate);
		loadChart();
	}

	//90天曲線切換
	public void onClickBtnMonthMode(View view) {
		currentMode =  ActionMode.DAYS_90;
		view.setBackground(selectDrawable);
		((Button) view).setTextColor(selectTextColor);
		btnDay30.setBackground(unselectDrawable);
		btnDay30.setTextColor(unselectTextColor);
		btnDay60.setBackground(unselectDrawable);
		btnDay60.setTextColor(unselectTextColor);
		startDate = getStartDate(currentMode);
		endDate = Calendar.getInstance();
		xLabels = getXLabels(currentMode);
		setLinesVales(startDate, endDate);
		loadChart();
	}

	/**
	 * Goes back whole calendar months from the current moment, time of day included, so the 30-day
	 * range covers one month and can be 28 to 31 days.
	 */
	private Calendar getStartDate(ActionMode mode) {
		Calendar startDate = Calendar.getInstance();
		switch (mode) {
			case DAYS_30:
				startDate.add(Calendar.MONTH, -1);
				break;
			case DAYS_60:
				startDate.add(Calendar.MONTH, -2);
				break;
			case DAYS_90:
				startDate.add(Calendar.MONTH, -3);
				break;
			default:
				break;
		}
		return startDate;
	}

	/**
	 * Builds the point series for all seven metrics from the records between the two dates. Every
	 * slot of linesValueArrays is replaced on each call, so switching metric needs no new query.
	 */
	private void setLinesVales(Calendar startDate, Calendar endDate) {
		final String startDateStr = dateFormat.format(startDate.getTime());
		final String endDateStr = dateFormat.format(endDate.getTime());;
		final WeightRecord[] weightRecords = DatabaseProvider.getInstance().getWeightRecordDao().getWeightRecordByIntervalTime(userinfo.getUserId(), startDateStr, endDateStr);

		// 每一天只取一筆資料，儲存在另一個列表裡
		final List<WeightRecord> recordList = new ArrayList<>();
		// A null result leaves recordList empty, and each series becomes an empty list.
		if (weightRecords != null) {
			String previousDay = "";
			for (final WeightRecord record : weightRecords) {
				// Only the first 10 characters (yyyy/MM/dd) are compared, and only against the
				// previous kept record. The first record of each consecutive same-day run, in
				// query order, is kept.
				final String currentDay = record.getDate().substring(0, 10);
				if (previousDay.equalsIgnoreCase(currentDay)) {
					continue;
				}
				// A fresh record is built so conversions for display do not touch the queried
				// object. Weight, muscle and bone go through the unit conversion, while the
				// percentage fields are copied as stored.
				WeightRecord currentRecord = new WeightRecord();
				currentRecord.setDate(record.getDate());
				float weight = Float.parseFloat(record.getWeight());
				currentRecord.setWeight(String.valueOf(CommonFunction.conversionWeightUnit(0, unitType, weight)));
				currentRecord.setBodyFat(record.getBodyFat());
				currentRecord.setWater(record.getWater());
				float muscle = Float.parseFloat(record.getMuscle());
				currentRecord.setMuscle(String.valueOf(CommonFunction.conversionWeightUnit(0, unitType, muscle)));
				float boneRec = Float.parseFloat(record.getBone());
				currentRecord.setBone(String.valueOf(CommonFunction.conversionWeightUnit(0, unitType, boneRec)));

				currentRecord.setVisceralFatLevel(record.getVisceralFatLevel());
				// 蛋白量計算
				float water = Float.parseFloat(record.getWater()) / 100;
				// Uses the unconverted muscle and stored weight, so the protein ratio does not
				// depend on the display unit; the result is stored with one decimal in US format.
				float bodyweight = Float.parseFloat(record.getWeight());
				float protein = ((muscle - (bodyweight*water)) / bodyweight) * 100;
				if (protein <= 0){
					protein = 0;
				}
				if (protein >= 97.4){
					protein = 97.4f;
				}
				currentRecord.setProtein(String.format(Locale.US,"%3.1f", protein));
				recordList.add(currentRecord);
				previousDay = currentDay;
			}
		}

		StringBuilder value1 = new StringBuilder("[");
		StringBuilder value2 = new StringBuilder("[");
		StringBuilder value3 = new StringBuilder("[");
		StringBuilder value4 = new StringBuilder("[");
		StringBuilder value5 = new StringBuilder("[");
		StringBuilder value6 = new StringBuilder("[");
		StringBuilder value7 = new StringBuilder("[");

		// Percentages and visceral fat are reformatted with at most two decimals and US
		// separators. Weight, muscle and bone are appended as the strings produced above.
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(2);
		for (int i = 0; i < recordList.size(); i++) {
			final WeightRecord rec = recordList.get(i);
			double xPos = getXPosition(startDate, rec.getDate());
			// Each point is appended as [x, y, ''] with the day offset as x. The splitter makes
			// the first point bare and prefixes the later ones with a comma.
			String splitter = (i > 0) ? "," : "";
			//體重
			value1.append(splitter).append("[").append(xPos).append(",").append(rec.getWeight()).append(",\'\']");
			//體脂率
			value2.append(splitter).append("[").append(xPos).append(",").append(numberFormat.format(Double.parseDouble(rec.getBodyFat()))).append(",\'\']");
			//水分
			value3.append(splitter).append("[").append(xPos).append(",").append(numberFormat.format(Double.parseDouble(rec.getWater()))).append(",\'\']");
			//肌肉量
			value4.append(splitter).append("[").append(xPos).append(",").append(rec.getMuscle()).append(",\'\']");
			//骨量
			value5.append(splitter).append("[").append(xPos).append(",").append(rec.getBone()).append(",\'\']");
			//內臟脂肪
			value6.append(splitter).append("[").append(xPos).append(",").append(numberFormat.format(Double.parseDouble(rec.getVisceralFatLevel()))).append(",\'\']");
			//蛋白
			value7.append(splitter).append("[").append(xPos).append(",").append(numberFormat.format(Double.parseDouble(rec.getProtein()))).append(",\'\']");
		}

		// Each series is wrapped again so the page receives a list holding one line. Two points
		// give [[[0.0,70.5,''],[3.0,70.1,'']]], and no records give [[]].
		linesValueArrays[ChartMode.WEIGHT_CHART.index] = "[" + value1.append("]").toString() + "]";
		linesValueArrays[ChartMode.BODY_FAT_CHART.index] = "[" + value2.append("]").toString() + "]";
		linesValueArrays[ChartMode.WATER_CHART.index] = "[" + value3.append("]").toString() + "]";
		linesValueArrays[ChartMode.MUSCLE_CHART.index] = "[" + value4.append("]").toString() + "]";
		linesValueArrays[ChartMode.BONE_CHART.index] = "[" + value5.append("]").toString() + "]";
		linesValueArrays[ChartMode.VISCERAL_FAT_CHART.index] = "[" + value6.append("]").toString() + "]";
		linesValueArrays[ChartMode.PROTEIN_CHART.index] = "[" + value7.append("]").toString() + "]";
	}

	/**
	 * Returns whole days from startDate to the record's date, matching the label index built by
	 * getXLabels.
	 */
	private double getXPosition(Calendar startDate, String recordDate) {
		//2015/09/09 08:01:00
		//0123456789
		final int year = Integer.parseInt(recordDate.subSequence(0, 4).toString());
		// Calendar months are zero-based, hence the minus one on the slice at positions 5 to 7.
		final int month = Integer.parseInt(recordDate.subSequence(5, 7).toString()) - 1;
		final int day = Integer.parseInt(recordDate.subSequence(8, 10).toString());

		// The new calendar keeps the current time of day, like startDate, so the difference is
		// close to a whole number of days and floor turns it into the day offset.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);
		return Math.floor((calendar.getTimeInMillis() - startDate.getTimeInMillis()) / (1000L * 60) / (double) (24 * 60));
	}

	/**
	 * Emits one quoted label per day from the range start up to now. Most labels are empty
	 * strings, so the label index lines up with the x offsets from getXPosition.
	 */
	private String getXLabels(ActionMode currentAction) {
		Calendar startDate = getStartDate(currentAction);
		Calendar endDate = Calendar.getInstance();
		StringBuilder labels = new StringBuilder("[");
		String splitter = "";
		int index = 0;
		int lastMonth = -1;
		while (startDate.before(endDate)) {
			splitter = (index > 0) ? "," : "";
			labels.append(splitter).append("\'");
			String date = dateFormat.format(startDate.getTime());
			switch (currentAction) {
				case DAYS_30:
					// Only Sundays get text: MM/dd on the first Sunday seen in a new month,
					// otherwise just dd.
					if (startDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
						if (startDate.get(Calendar.MONTH) != lastMonth) {
							labels.append(date.substring(5));
							lastMonth = startDate.get(Calendar.MONTH);
						} else {
							labels.append(date.substring(8));
						}
					}
					break;
				case DAYS_60:
					// The 60-day range labels only Sundays in weeks whose week-of-year parity
					// matches the current week, so labels fall every other week.
					if ((startDate.get(Calendar.WEEK_OF_YEAR) % 2) == (endDate.get(Calendar.WEEK_OF_YEAR) % 2)) {
						if (startDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
							if (startDate.get(Calendar.MONTH) != lastMonth) {
								labels.append(date.substring(5));
								lastMonth = startDate.get(Calendar.MONTH);
							} else {
								labels.append(date.substring(8));
							}
						}
					}
					break;
				case DAYS_90:
					// The 90-day range uses week-of-year modulo 4, so labels fall every fourth
					// week counted from the current week.
					if ((startDate.get(Calendar.WEEK_OF_YEAR) % 4) == (endDate.get(Calendar.WEEK_OF_YEAR) % 4)) {
						if (startDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
							if (startDate.get(Calendar.MONTH) != lastMonth) {
								labels.append(date.substring(5));
								lastMonth = startDate.get(Calendar.MONTH);
							} else {
								labels.append(date.substring(8));
							}
						}
					}
					break;
				default:
					break;
			}
			labels.append("\'");
			// The loop moves forward one day at a time and ends once the running date is no longer
			// before the moment endDate was created.
			startDate.add(Calendar.DAY_OF_MONTH, 1);
			index++;
		}
		labels.append("]");
		return labels.toString();
	}

	/**
	 * 重写OnTitleBackClick，與按返回鍵相同處理
	 *
	 */
	@Override
	protected void onTitleBackClick(View view) {
		// Routes the title-bar back button through onBackPressed so both exits behave the same.
		super.onTitleBackClick(view);
		onBackPressed();
	}

	/**
	 * 按返回鍵時回到 wgt_add 頁面
	 *
	 */
	@Override
	public void onBackPressed() {
		// Instead of returning to the previous screen, this opens wgt_add with the NewOrEdit extra
		// set to true and finishes this screen.
		Intent intent=new Intent();
		intent.setClass(this, wgt_add.class);
		intent.putExtra("NewOrEdit", true);
		startActivity(intent);
		finish();
	}

	private void loadChart() {
		try {

			// All four strings are read from the arrays for the selected metric at call time and
			// captured by the client below. A later metric or range change therefore needs another
			// loadChart call.
			updateTitleName(getString(selectChartMode.titleResId));
			final int position = selectChartMode.index;
			final String chartStyle = chartStyleArrays[position];
			final String linesValue = linesValueArrays[position];
			final String linesStyle = linesStyleArrays[position];
			final String assistLine = assistLineArrays[position];

			final WebView wvChart = (WebView) findViewById(R.id.webViewChart);
			wvChart.setBackgroundColor(Color.WHITE); // 設置webview的背景色
			WebSettings webSettings = wvChart.getSettings();
			// DrawChart and setChartSize are invoked through javascript: URLs, so JavaScript must
			// be on before the page loads.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			wvChart.setWebViewClient(new WebViewClient() {//不要用系统浏览器打开网页

				@Override
				public void onPageFinished(WebView view, String url) {
					// The arguments are spliced in as raw JavaScript literals: style object,
					// labels, series, line styles, assist lines, then width and height. Each
					// string must stay valid JavaScript syntax.
					wvChart.loadUrl("javascript:DrawChart("
							+ chartStyle
							+ ","+xLabels
							+ ","+linesValue
							+ ","+linesStyle
							+ ","+assistLine
							+ "," + width + "," + height + ");");
					wvChart.loadUrl("javascript:setChartSize(" + height + "," + width + ");");
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// The same two calls are also issued when the page starts loading, with
					// setChartSize first in this case.
					wvChart.loadUrl("javascript:setChartSize(" + height + "," + width + ");");
					wvChart.loadUrl("javascript:DrawChart("
					+ chartStyle + ","
					+ xLabels + ","
					+ linesValue + ","
					+ linesStyle + ","
					+ assistLine + ","
					+ width + ","
					+ height + ");"
					);

				}
			});
			// 设置WebView默认编码
			wvChart.getSettings().setDefaultTextEncodingName("UTF-8");
			// The page load is started only after the client is installed, so its start and finish
			// callbacks can see the page.
			chartLoadUrl(wvChart);
			Thread.currentThread();
			Thread.sleep(100);
		} catch (Exception e) {
			// Failures while drawing are only printed, and the screen stays as it was.
			e.printStackTrace();
		}
	}

	//按右邊的折線圖按鈕時產生對話框，使用者選完之後更改顯示專案
	@Override
	protected void onClickTitleBarButton(View view) {
		// Opens a dialog with a transparent window background and one button per metric. Each
		// button sets selectChartMode, redraws through loadChart and then dismisses the dialog.
		super.onClickTitleBarButton(view);
		LayoutInflater factory = LayoutInflater.from(this);
		final View DialogView = factory.inflate(R.layout.line_chart_select_dialog, null);
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));// 背景透明

		dialog.setContentView(DialogView);
		dialog.show();

		Button btn_weight = (Button) DialogView.findViewById(R.id.btn_weight);
		btn_weight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectChartMode = ChartMode.WEIGHT_CHART;
				loadChart();
				dialog.dismiss();
			}
		});

		Button btn_bodyfat = (Button) DialogView.findViewById(R.id.btn_bodyfat);
		btn_bodyfat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectChartMode = ChartMode.BODY_FAT_CHART;
				loadChart();
				dialog.dismiss();
			}
		});

		Button btn_water_rate = (Button) DialogView.findViewById(R.id.btn_water_rate);
		btn_water_rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectChartMode = ChartMode.WATER_CHART;
				loadChart();
				dialog.dismiss();
			}
		});

		Button btn_muscle = (Button) DialogView.findViewById(R.id.btn_muscle);
		btn_muscle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectChartMode = ChartMode.MUSCLE_CHART;
				loadChart();
				dialog.dismiss();
			}
		});

		Button btn_bone = (Button) DialogView.findViewById(R.id.btn_bone);
		btn_bone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectChartMode = ChartMode.BONE_CHART;
				loadChart();
				dialog.dismiss();
			}
		});

		Button btn_vfat = (Button) DialogView.findViewById(R.id.btn_vfat);
		btn_vfat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectChartMode = ChartMode.VISCERAL_FAT_CHART;
				loadChart();
				dialog.dismiss();
			}
		});

		Button btn_protein = (Button) DialogView.findViewById(R.id.btn_protein);
		btn_protein.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectChartMode = ChartMode.PROTEIN_CHART;
				loadChart();
				dialog.dismiss();
			}
		});
	}

	//依語系載入對應的圖表頁面
	private void chartLoadUrl(WebView wvChart) {
		// The English page is requested first, so a language string not matched below keeps it. A
		// matched language issues a second load of its own page.
		String language = getString(R.string.language);
		wvChart.loadUrl("file:///android_asset/Chart0_en_us.html");
		if ("zh-tw".equals(language)) {
			wvChart.loadUrl("file:///android_asset/Chart0.html");
		} else if ("zh-cn".equals(language)) {
			wvChart.loadUrl("file:///android_asset/Chart0_zh_cn.html");
		} else if ("en-us".equals(language)) {
			wvChart.loadUrl("file:///android_asset/Chart0_en_us.html");
		}
		else if ("th-th".equals(language)) {
			wvChart.loadUrl("file:///android_asset/Chart0_th.html");
		}else if ("ja-jp".equals(language)) {
			wvChart.loadUrl("file:///android_asset/Chart0_ja.html");
		}
	}

}
