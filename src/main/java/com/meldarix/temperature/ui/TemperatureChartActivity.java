/*
 * Charts stored ear or forehead temperature readings for a day, week or month window and shows
 * their average, highest and lowest values. updateScreen drives each refresh in a fixed order:
 * updateTargetDate turns targetDate into startDate and endDate plus the date label, setupData
 * loads the matching local records into data_list, date_list and the min/max/avg fields, then the
 * scroll chart and the value labels are redrawn. When asked, and when online, it queries the SOAP
 * service for how many server records fall in the window; a nonzero answer opens a dialog whose
 * confirmation downloads them, merges them into the DAO and refreshes without another count query.
 * Readings are kept in Celsius and converted to Fahrenheit only for display when the unit
 * preference is 1.
 */
package com.meldarix.temperature.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.TemperatureAPI;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.TemperatureDao;
import tw.com.meldarix.wghserieslibrary.entity.TemperatureRecord;
import tw.com.lanleto.R;

public class TemperatureChartActivity extends MainActivity {
	private static final String TAG = TemperatureChartActivity.class.getSimpleName();
	//取表類型
	public enum VIEW_POINT {
		/**
		 * EAR_TREND becomes pointInUse 0 and FOREHEAD becomes 1 in setupData; the choice also
		 * picks the title in showSelectTypeDialog.
		 */
		EAR_TREND, FOREHEAD
	}

	//查詢區間
	public enum VIEW_RANGE {
		/**
		 * DAY reads one day's records; WEEKLY and MONTH read records grouped by date between
		 * startDate and endDate.
		 */
		DAY, WEEKLY, MONTH
	}


	/**
	 * The screen opens on the ear chart for the day containing now.
	 */
	private VIEW_POINT m_ViewPoint = VIEW_POINT.EAR_TREND;
	private VIEW_RANGE m_ViewRange = VIEW_RANGE.DAY;

	/**
	 * Recomputed by setupData in Celsius; all three stay 0 when the window has no records.
	 */
	private float minValue = 0.0f, maxValue = 0.0f, avgValue = 0.0f;
	/**
	 * Any instant inside the shown window; the range buttons reset it to now and the arrows shift
	 * it.
	 */
	private Date targetDate = new Date();
	/**
	 * Produces the day keys for DAO queries and, after "/" becomes "-", the dates of the SOAP
	 * bounds.
	 */
	private final SimpleDateFormat dateFormatNew = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	/**
	 * Parses each record's time string before it is added to date_list.
	 */
	private final SimpleDateFormat FORMAT2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	/**
	 * Parallel to date_list: index i in both lists belongs to the same record, in the order the
	 * DAO returned them.
	 */
	private final List<Float> data_list = new ArrayList<>();
	private final List<Calendar> date_list = new ArrayList<>();
	/**
	 * Null until the first updateTargetDate run; both are set at local midnight, so only their
	 * date part is meaningful.
	 */
	private Date startDate = null, endDate = null;
	//Ui
	private HorizontalScrollView m_HorizontalScrollView;
	private TrendChartCurrent m_TrendChart2_v2;
	private TrendChartLabel m_TrendChartLabel_v2;
	private TrendScrollChart m_TrendScrollChart_v2;
	private TextView tvDate, m_tvAvg, m_tvMin, m_tvMax;
	private CheckBox m_btnDay, m_btnWeekly, m_btnMonthly;
	private ProgressDialog progressDialog;
	//Service
	private boolean getTemperatureRecordCountByDateServiceFlag = false;
	private final TemperatureDao recordDao = DatabaseProvider.getInstance().getTemperatureDao();
	private final TemperatureAPI temperatureAPI = SoapProvider.getInstance().getTemperatureAPI();
	/**
	 * The preference int as text; "0" shows values as stored, "1" converts them, and any other
	 * value leaves the three value labels unchanged.
	 */
	private String temperatureUnit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and its result tells the
		// title-bar setup whether the custom title is available.
		boolean withTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.temperature_sdk_chart_layout);
		initTitleBarWithBackAndRightBtn(withTitle, getString(R.string.temperature_ear_chart_title), R.drawable.more_white_btn, 40);
		Button titleRightBtn = getTitleRightBtn();
		if (titleRightBtn != null) titleRightBtn.setBackground(new BitmapDrawable(getResources(), CustomThemeHelper.getInstance().getBitmap("titleIcon_Dot", R.drawable.more_white_btn)));
		temperatureUnit = String.valueOf(getSharedPreferences("MeasureUnit", MODE_PRIVATE).getInt("temperatureUnit", 0));
		m_TrendChart2_v2 = new TrendChartCurrent(this);
		m_TrendChartLabel_v2 = new TrendChartLabel(this);
		m_TrendScrollChart_v2 = new TrendScrollChart(this);
		m_TrendScrollChart_v2.setOnDrawDoneEvent(onCallback);
		// The charts must already exist here, because initViewRange ends in updateScreen(true),
		// which reads them; progressDialog is still null at that point, so that first count query
		// runs without a dialog.
		findView();
		((ViewGroup) findViewById(R.id.chart1)).addView(m_TrendChartLabel_v2);
		((ViewGroup) findViewById(R.id.chart2)).addView(m_TrendChart2_v2);
		progressDialog = new ProgressDialog(this, R.style.common_dialog);
		progressDialog.setMessage(getString(R.string.processing));
		progressDialog.setIndeterminate(true);
		// Redraws once the charts are attached; the count query is skipped if the one started
		// inside findView is still pending.
		updateScreen(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * An exception in any init step is logged and the later steps are skipped, so their views stay
	 * unset.
	 */
	private void findView() {
		try {
			//公式顯示值
			initRefValue();
			//設定日期顯示
			initTargetDate();
			//設定折線圖滑動條
			initHorizontalScrollView();
			//設定畫面
			initViewRange();
			//設定Title
			initTitle();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
	}

	private void initRefValue() {
		m_tvAvg = findViewById(R.id.tvAvg);
		m_tvMax = findViewById(R.id.tvMax);
		m_tvMin = findViewById(R.id.tvMin);
	}

	private void initTargetDate() {
		// Runs for each touch event delivered to the view, not only for a completed click, so the
		// number of steps depends on how many events of one gesture reach it.
		findViewById(R.id.llLeft).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				updateTargetDate(-1);
				return false;
			}
		});
		tvDate = findViewById(R.id.tvDate);
		findViewById(R.id.llRight).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				updateTargetDate(1);
				return false;
			}
		});
	}

	private void initHorizontalScrollView() {
		m_HorizontalScrollView = findViewById(R.id.chart_scrollview);
		m_HorizontalScrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		m_HorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Once the finger lifts, setScrollPosition waits for the fling to settle before
				// snapping.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setScrollPosition();
				}
				return false;
			}
		});
	}

	private void initViewRange() {
		m_btnDay = findViewById(R.id.btnDay);
		m_btnWeekly = findViewById(R.id.btn_weekly);
		m_btnMonthly = findViewById(R.id.btn_monthly);
		// Each range button resets targetDate to now, so switching ranges always shows the window
		// containing today.
		m_btnDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_ViewRange = VIEW_RANGE.DAY;
				targetDate = new Date();
				updateViewRange();
			}
		});
		m_btnWeekly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_ViewRange = VIEW_RANGE.WEEKLY;
				targetDate = new Date();
				updateViewRange();
			}
		});
		m_btnMonthly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_ViewRange = VIEW_RANGE.MONTH;
				targetDate = new Date();
				updateViewRange();
			}
		});
		// Applies the initial button styling and triggers the first full refresh.
		updateViewRange();
	}

	private void initTitle() {
		updateTitleName(getResources().getString(R.string.temperature_ear_chart_title));
	}

	/**
	 * Builds devIDs from the server ids of the local records in the window, skipping -1, so ids 5
	 * and 8 become "5,8" and no usable ids give an empty string. The service answers with count
	 * and cost, and a nonzero pair opens the download dialog.
	 */
	private void callServiceGetTemperatureRecordCountByDateService() {
		Log.d(TAG, "callServiceGetTemperatureRecordCountByDateService");
		getTemperatureRecordCountByDateServiceFlag = true;
		if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
		String start = dateFormatNew.format(startDate);
		String end = dateFormatNew.format(endDate);
		StringBuilder sb = new StringBuilder();
		// This query takes no measuring point, so the ids cover ear and forehead records alike.
		TemperatureRecord[] records = recordDao.getTemperatureRecordByDate(start, end);
		String devIDs = "";
		if (records != null && records.length > 0) {
			for (TemperatureRecord r : records) {
				int serverID = r.getServerId();
				if (serverID != -1) {
					sb.append(serverID).append(",");
				}
			}
			if (sb.length() > 0) devIDs = sb.substring(0, sb.length() - 1);
		}
		// The bounds cover whole days: the start date with T00:00:00 and the end date with
		// T23:59:59, with "-" in place of "/".
		temperatureAPI.getTRecordCountByDate(userinfo.getUserName(), userinfo.getUserPwd(), start.replace("/", "-") + "T00:00:00", end.replace("/", "-") + "T23:59:59", devIDs, new SoapRequestFinish() {
			@Override
			public void onRequestFinish(String api, String errorCode, HashMap<String, Object> result) {
				// The dialog is closed and the pending flag cleared for every errorCode, before
				// the result is checked.
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
				getTemperatureRecordCountByDateServiceFlag = false;
				if (errorCode.equals("0")) {
					Object obj = result.get("count");
					int count = 0;
					if (obj != null) {
						// The cast requires the map to hold an Integer here and a Double under
						// "cost"; any other boxed type throws ClassCastException.
						count = (int) obj;
					}
					obj = result.get("cost");
					double cost = 0.0;
					if (obj != null) {
						cost = (double) obj;
						//最少要1
						cost = Math.max(cost, 1.0);
					}
					if (count != 0 && cost != 0) {
						showDownloadDialog((int) cost);
					}
				}
			}
		});
	}

	/**
	 * Repeats the id collection of the count query, then stores the returned records by server id
	 * and refreshes.
	 */
	private void callServiceGetTemperatureRecordByDateServiceFromChart() {
		Log.d(TAG, "callServiceGetTemperatureRecordByDateServiceFromChart");
		if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
		String start = dateFormatNew.format(startDate);
		String end = dateFormatNew.format(endDate);
		StringBuilder sb = new StringBuilder();
		TemperatureRecord[] records = recordDao.getTemperatureRecordByDate(start, end);
		String devIDs = "";
		if (records != null && records.length > 0) {
			for (TemperatureRecord r : records) {
				int serverID = r.getServerId();
				if (serverID != -1) {
					sb.append(serverID).append(",");
				}
			}
			if (sb.length() > 0) devIDs = sb.substring(0, sb.length() - 1);
		}
		temperatureAPI.getTRecordByDate(userinfo.getUserName(), userinfo.getUserPwd(), start.replace("/", "-") + "T00:00:00", end.replace("/", "-") + "T23:59:59", devIDs, new SoapRequestFinish() {
			@Override
			public void onRequestFinish(String api, String errorCode, HashMap<String, Object> result) {
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
				if (errorCode.equals("0")) {
					List<TemperatureRecord> records = (List<TemperatureRecord>) result.get("records");
					if (records != null) recordDao.insertOrUpdateTemperatureRecordsByServerId(records);
					// false keeps the refresh from asking for the count again, which could reopen
					// the download dialog.
					updateScreen(false);
				}
			}
		});
	}

	/**
	 * The parameter receives the cost value from the count query, which is formatted into the sync
	 * message.
	 */
	private void showDownloadDialog(int count) {
		View view = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
		((TextView) view.findViewById(R.id.tvMessage)).setText(getString(R.string.temperature_sync_message, count));
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.common_dialog);
		builder.setView(view);
		builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Offline confirmation does nothing and the dialog closes.
				if (commonfun.haveInternet(TemperatureChartActivity.this)) callServiceGetTemperatureRecordByDateServiceFromChart();
			}
		});
		builder.setNegativeButton(R.string.strCancel, null);
		builder.create().show();
	}

	@Override
	protected void onTitleBackClick(View v) {
		super.onTitleBackClick(v);
		onBackPressed();
	}

	@Override
	protected void onClickTitleBarButton(View v) {
		super.onClickTitleBarButton(v);
		showSelectTypeDialog();
	}

	/**
	 * Item 0 selects the ear chart and item 1 the forehead chart; both refresh from local data
	 * only, without a count query.
	 */
	private void showSelectTypeDialog() {
		final CharSequence[] items = {getResources().getString(R.string.temperature_type0), getResources().getString(R.string.temperature_type1)};
		new AlertDialog.Builder(this, R.style.common_dialog).setTitle(getResources().getString(R.string.strSelect))
				.setNegativeButton(getResources().getString(R.string.strCancel), null)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						String title = "";
						switch (item) {
							case 0:
								title = getResources().getString(R.string.temperature_ear_chart_title);
								m_ViewPoint = VIEW_POINT.EAR_TREND;
								updateScreen(false);
								break;
							case 1:
								title = getResources().getString(R.string.temperature_forehead_chart_title);
								m_ViewPoint = VIEW_POINT.FOREHEAD;
								updateScreen(false);
								break;
						}
						updateTitleName(title);
					}
				}).create().show();
	}

	/**
	 * value is -1 for the left arrow and 1 for the right; range only matters for DAY and WEEKLY.
	 * For MONTH, Calendar.add clamps the day, so the 31st stepped back one month lands on the last
	 * day of the shorter month.
	 */
	private void updateTargetDate(int value) {
		int range = 0;
		switch (m_ViewRange) {
			case DAY:
				range = 1;
				break;
			case WEEKLY:
				range = 7;
				break;
			case MONTH:
				range = 30;
				break;
		}
		// A step of ±1 moves targetDate by 1 or 7 days, or by one calendar month. updateTargetDate()
		// then widens it to the day, week or month that contains it.
		range = range * value;
		Calendar c = Calendar.getInstance();
		c.setTime(targetDate);
		if (m_ViewRange == VIEW_RANGE.MONTH) c.add(Calendar.MONTH, value); else
		c.add(Calendar.DATE, range);
		targetDate = c.getTime();
		// true makes the new window trigger a fresh count query.
		updateScreen(true);
	}

	private void clearData() {
		data_list.clear();
		date_list.clear();
		avgValue = minValue = maxValue = 0;
	}

	/**
	 * Resets all three buttons to the unselected look, then marks only the current range, and
	 * refreshes with a count query.
	 */
	private void updateViewRange() {
		int select = R.drawable.tempsdk_btn_30days, unselect = R.drawable.tempsdk_btn_30days_s;
		m_btnDay.setBackgroundResource(unselect);
		m_btnWeekly.setBackgroundResource(unselect);
		m_btnMonthly.setBackgroundResource(unselect);
		m_btnDay.setTextColor(ContextCompat.getColor(this, R.color.tempsdk_btn_unselect));
		m_btnWeekly.setTextColor(ContextCompat.getColor(this, R.color.tempsdk_btn_unselect));
		m_btnMonthly.setTextColor(ContextCompat.getColor(this, R.color.tempsdk_btn_unselect));
		m_btnDay.setChecked(false);
		m_btnWeekly.setChecked(false);
		m_btnMonthly.setChecked(false);
		switch (m_ViewRange) {
			case DAY:
				m_btnDay.setTextColor(ContextCompat.getColor(this, R.color.tempsdk_btn_select));
				m_btnDay.setChecked(true);
				m_btnDay.setBackgroundResource(select);
				break;
			case WEEKLY:
				m_btnWeekly.setTextColor(ContextCompat.getColor(this, R.color.tempsdk_btn_select));
				m_btnWeekly.setChecked(true);
				m_btnWeekly.setBackgroundResource(select);
				break;
			case MONTH:
				m_btnMonthly.setTextColor(ContextCompat.getColor(this, R.color.tempsdk_btn_select));
				m_btnMonthly.setChecked(true);
				m_btnMonthly.setBackgroundResource(select);
				break;
		}
		updateScreen(true);
	}

	/**
	 * updateTargetDate must run first because setupData queries with startDate and endDate, and
	 * the labels need the statistics setupData computes.
	 */
	private void updateScreen(boolean needGet) {
		updateTargetDate();
		setupData();
		addScrollContent();
		updateRefValue();
		if (needGet) {
			if (commonfun.haveInternet(this) && !getTemperatureRecordCountByDateServiceFlag) {
				callServiceGetTemperatureRecordCountByDateService();
			}
		}
	}

	/**
	 * "%2.1f" prints one decimal; an average of 37.0 °C prints as 37.0 for unit "0" and as
	 * 37.0*9/5+32 = 98.6 for unit "1".
	 */
	void updateRefValue() {
		if (temperatureUnit.equals("0")) {
			String str = getResources().getString(R.string.temperature_average_title) + ":" + String.format(Locale.US, "%2.1f", avgValue);
			m_tvAvg.setText(str);
			str = getResources().getString(R.string.temperature_highest_title) + ":" + String.format(Locale.US, "%2.1f", maxValue);
			m_tvMax.setText(str);
			str = getResources().getString(R.string.temperature_lowest_title) + ":" + String.format(Locale.US, "%2.1f", minValue);
			m_tvMin.setText(str);
		} else if (temperatureUnit.equals("1")) {
			//換算公式是(℃× 9/5)+32。 華氏=攝氏×1.8+32。
			double tempValue = (avgValue * 9 / 5) + 32;
			String str = getResources().getString(R.string.temperature_average_title) + ":" + String.format(Locale.US, "%2.1f", tempValue);
			m_tvAvg.setText(str);

			tempValue = (maxValue * 9 / 5) + 32;
			str = getResources().getString(R.string.temperature_highest_title) + ":" + String.format(Locale.US, "%2.1f", tempValue);
			m_tvMax.setText(str);

			tempValue = (minValue * 9 / 5) + 32;
			str = getResources().getString(R.string.temperature_lowest_title) + ":" + String.format(Locale.US, "%2.1f", tempValue);
			m_tvMin.setText(str);
		}

	}

	/**
	 * DAY uses the target day as both bounds. WEEKLY sets Sunday as the first day of the week
	 * before moving to Sunday and Saturday, so a Wednesday target gives the Sunday before it
	 * through the Saturday after it. MONTH spans day 1 to getActualMaximum, which is 28 or 29 for
	 * February. The label becomes one date, "start~end", or the "yyyy-MMM" month.
	 */
	public void updateTargetDate() {
		Calendar c = Calendar.getInstance();
		c.setTime(targetDate);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		String str = dateFormatNew.format(targetDate);
		try {
			SimpleDateFormat df;
			switch (m_ViewRange) {
				case DAY:
					startDate = c.getTime();
					endDate = c.getTime();
					break;
				case WEEKLY:
					c.setFirstDayOfWeek(Calendar.SUNDAY);
					c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					startDate = c.getTime();
					c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
					endDate = c.getTime();
					str = dateFormatNew.format(startDate) + "~" + dateFormatNew.format(endDate);
					break;
				case MONTH:
					c.set(Calendar.DAY_OF_MONTH, 1);
					startDate = c.getTime();
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					endDate = c.getTime();
					df = new SimpleDateFormat("yyyy-MMM", Locale.US);
					str = df.format(startDate);
					break;
			}
			tvDate.setText(str);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
		}
		Log.i(TAG, "Target Date : " + str);
	}

	/**
	 * With no data the old scroll content is not removed; setupData has already invalidated the
	 * charts.
	 */
	private void addScrollContent() {
		if (data_list.size() > 0) {
			if (m_HorizontalScrollView != null) {
				m_HorizontalScrollView.removeAllViews();
				m_HorizontalScrollView.addView(m_TrendScrollChart_v2);
				Handler handler = new Handler();
				// The 100 ms delay lets the newly added chart be laid out before scrolling to its
				// right end.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						m_HorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
					}
				}, 100);
			}

		}
	}

	/**
	 * Samples scrollX, checks it again 50 ms later, and reposts itself until two samples match;
	 * then it scrolls to the offset the chart reports for its current item.
	 */
	private void setScrollPosition() {
		final int position = m_HorizontalScrollView.getScrollX();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (position == m_HorizontalScrollView.getScrollX()) {
					int pos = m_TrendScrollChart_v2.getCurrentItemOffsetPosition();
					m_HorizontalScrollView.scrollTo(pos, 0);
				} else {
					setScrollPosition();
				}
			}
		}, 50);
	}

	/**
	 * Receives a Celsius reading from the scroll chart, converts it for unit "1" and pushes it
	 * into the current-value chart.
	 */
	private final TrendScrollChart.onDrawDoneEvent onCallback = new TrendScrollChart.onDrawDoneEvent() {
		public void responseValue(float f) {
			float value = f;
			if (temperatureUnit.equals("1")) {
				value = (value * 9 / 5) + 32;
			}
			m_TrendChart2_v2.currentVal = value;
			m_TrendChart2_v2.invalidate();
		}
	};

	/**
	 * An empty result leaves both lists empty and all statistics 0, and only sets the view point
	 * and invalidates. Otherwise the sentinels 9999999 and -1 are replaced by the first reading, a
	 * record time that fails to parse keeps its Calendar at now, and the average divides by the
	 * record count, so 36.5, 37.0 and 37.5 give 111.0/3 = 37.0.
	 */
	private void setupData() {
		int pointInUse = m_ViewPoint.equals(VIEW_POINT.FOREHEAD) ? 1 : 0;//1:額溫，0：耳溫
		TemperatureRecord[] tRecords = null;
		switch (m_ViewRange) {
			case DAY:
				tRecords = recordDao.getTemperatureRecordByDay(dateFormatNew.format(startDate), pointInUse);
				break;
			case WEEKLY:
			case MONTH:
				tRecords = recordDao.getTemperatureRecordGroupByDate(dateFormatNew.format(startDate), dateFormatNew.format(endDate), pointInUse);
				break;
		}
		clearData();
		if (tRecords == null || tRecords.length == 0) {
			m_TrendChart2_v2.setViewPoint(m_ViewPoint);
			m_TrendScrollChart_v2.invalidate();
			m_TrendChartLabel_v2.invalidate();
			return;
		}
		minValue = 9999999;
		maxValue = -1;
		float sum = 0;
		for (TemperatureRecord r : tRecords) {
			float value = r.getValue();
			Calendar ca = Calendar.getInstance();
			try {
				String dateStr = r.getRecordTime();
				Date date = FORMAT2.parse(dateStr);
				if (date != null) {
					ca.setTime(date);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			date_list.add(ca);
			data_list.add(Float.parseFloat(String.valueOf(value)));
			if (minValue > value) minValue = value;
			if (maxValue < value) maxValue = value;
			sum += value;
		}
		avgValue = sum / tRecords.length;
		m_TrendScrollChart_v2.setViewRange(m_ViewRange);
		m_TrendChart2_v2.setViewPoint(m_ViewPoint);
		m_TrendScrollChart_v2.setDataList(data_list);
		m_TrendScrollChart_v2.setDateList(date_list);
		//設定左邊label
		List<String> list = new ArrayList<>();
		// Celsius labels are 34, 37, 40 and 43. For Fahrenheit the first is fixed at 93 and the
		// rest use integer division: 37*9/5 = 66, plus 32 gives 98, then 104 and 109.
		float base = 34;
		int first = 34;
		int second = 37;
		int third = 40;
		int fourth = 43;
		if (temperatureUnit.equals("1")) {
			first = 93;
			second = (second * 9 / 5) + 32;
			third = (third * 9 / 5) + 32;
			fourth = (fourth * 9 / 5) + 32;
		}
		list.add(String.valueOf(first));
		list.add(String.valueOf(second));
		list.add(String.valueOf(third));
		list.add(String.valueOf(fourth));
		m_TrendChartLabel_v2.setLabel(list);
		// A minimum of base - 3 = 31 plus a range of 12 reaches 43, the top Celsius label.
		m_TrendScrollChart_v2.setRange(Float.parseFloat(String.valueOf(12.0f)));
		m_TrendScrollChart_v2.setValueMin(base - 3.0f);
		m_TrendChartLabel_v2.invalidate();
		m_TrendScrollChart_v2.invalidate();
	}

	/**
	 * Turns "yyyy/MM/dd HH:mm:ss" into {"MM/dd", "HH:mm:ss"} by taking characters 5 to 10 of the
	 * date part. The input needs a space and a date part of at least 10 characters, or indexing
	 * throws.
	 */
	public String[] splitDate(String dateStr) {
		String[] datesplit = dateStr.split(" ");
		String str = datesplit[0];

		if (str != null)
			datesplit[0] = str.substring(5, 10);

		if (datesplit[1] == null)
			datesplit[1] = "";

		return datesplit;
	}

}
