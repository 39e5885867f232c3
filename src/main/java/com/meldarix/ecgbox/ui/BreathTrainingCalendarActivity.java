/*
 * Runs a month calendar of breathing-training records, marking the days that have local records
 * and listing the records for a picked day underneath. The field month holds the displayed month,
 * and startDate and endDate hold that month's first and last day. onCreate, onClickBtnLast and
 * onClickBtnNext keep these in step, then call refreshCalendar and, when online,
 * downloadRecordCount. The count service replies through a broadcast receiver; a positive count
 * opens a confirm dialog whose OK button calls downloadRecord. A successful download broadcast
 * refreshes the calendar from the local database through loadGrid. Both receivers are registered
 * on the application context in onCreate and unregistered in onDestroy.
 */
package com.meldarix.ecgbox.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zallaNo.adapter.CalendarAdapter;
import com.zendarel.utility.CustomThemeHelper;
import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGBreathRecordDataEntity;
import com.meldarix.ecgbox.database.ECGBreathRecordDataSource;
import com.meldarix.ecgbox.service.GetECGBreathRecordCountByDateService;
import com.meldarix.ecgbox.service.GetECGBreathRecordService;
import com.meldarix.ecgbox.utility.BaseActivity;
import com.meldarix.ecgbox.utility.BreathDayOfWeekAdapter;
import com.meldarix.ecgbox.utility.BreathRecordAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.lanleto.R;

public class BreathTrainingCalendarActivity extends BaseActivity
{
	private static final String TAG = "BreathTrainingCalendarActivity";
	private TextView textView_date;
	private Calendar todayCalendar;
	private Calendar month;
	private CalendarAdapter calAdapter;
	private GridView gvRecord;
	/**
	 * Holds the selected day as "yyyy/MM/dd". It is compared as a string with dates built the same
	 * way in dayItemClickListener and refreshCalendar.
	 */
	private String lastPickedDate = getNowWithoutHHmm();

	/**
	 * Index, in the days grid, of the cell currently drawn as selected, so that its colours can be
	 * restored when another day is picked.
	 */
	private int lastFocusedPosition = 0;
	private ImageView ivNext;
	private Date startDate;
	private Date endDate;
	private boolean isWangDoctor = false;
	private boolean isGsh2015 = false;
	private boolean isWowGoHealth = false;

	/**
	 * Record taps open the detail screen only when one of the two serial-number flags is set and
	 * the tapped record has a non-empty figure image. The detail screen gets the record's id as
	 * the "id" extra.
	 */
	private final AdapterView.OnItemClickListener onBreathItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (isGsh2015 || isWowGoHealth)
			{
				ECGBreathRecordDataEntity entity = (ECGBreathRecordDataEntity) parent.getItemAtPosition(position);
				byte[] img = entity.getFigureImg();
				if (img != null && img.length > 0)
				{
					Intent intent = new Intent();
					intent.putExtra("id", entity.getId());
					intent.setClass(BreathTrainingCalendarActivity.this, BreathTrainingDetailActivity.class);
					startActivity(intent);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.ecg_activity_breathing_training_calendar);

		// The serial numbers read from dbHelper set these flags once per creation. isWangDoctor is
		// passed to every BreathRecordAdapter, while the other two gate record taps.
		if ("9ab741b0".equals(dbHelper.getParentSerialNo()))
		{
			isWangDoctor = true;
		}
		else
		{
			isWangDoctor = "1431d53a".equals(dbHelper.getParentSerialNo());
		}
		isGsh2015 = "a415ebc4".equals(dbHelper.getSerialNo());
		isWowGoHealth = "62167687".equals(dbHelper.getSerialNo());
		initTitleBarWithBackAndRightBtn(customTitle, getString(R.string.ecg_breathing_training_calendar_title), getString(R.string.strToday));
		initProgressDialog();
		IntentFilter filterECGBreathRecordCount = new IntentFilter("WowGoHealth_GetECGBreathRecordCountByDateService");
		filterECGBreathRecordCount.addCategory("android.intent.category.DEFAULT");
		// The receivers are registered on the application context with RECEIVER_NOT_EXPORTED, so
		// only this app's broadcasts reach them. onDestroy must unregister them from that same
		// context.
		ContextCompat.registerReceiver(getApplicationContext(), onGetECGBreathRecordCountByDateService, filterECGBreathRecordCount, ContextCompat.RECEIVER_NOT_EXPORTED);
		IntentFilter filterECGBreathRecord = new IntentFilter("WowGoHealth_GetECGBreathRecordService");
		filterECGBreathRecord.addCategory("android.intent.category.DEFAULT");
		ContextCompat.registerReceiver(getApplicationContext(), onGetECGBreathRecordService, filterECGBreathRecord, ContextCompat.RECEIVER_NOT_EXPORTED);
		month = Calendar.getInstance();
		Calendar tempCalendar = Calendar.getInstance();
		// set(year, month, day) keeps the current time of day, so startDate and endDate carry the
		// clock time. Only their date parts are used later, through formatters.
		tempCalendar.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.getActualMinimum(Calendar.DAY_OF_MONTH));
		startDate = tempCalendar.getTime();
		tempCalendar.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.getActualMaximum(Calendar.DAY_OF_MONTH));
		endDate = tempCalendar.getTime();
		todayCalendar = Calendar.getInstance();
		lastPickedDate = getNowWithoutHHmm();
		findView();
		initHeader();
		initCalendar();
		// The order here matters: refreshCalendar uses gvRecord, textView_date and calAdapter,
		// which are created by findView and initCalendar.
		refreshCalendar();
		if (commonfun.haveInternet(this))
		{
			downloadRecordCount();
		}
	}

	private void findView()
	{
		textView_date = (TextView) findViewById(R.id.textView_date);
		gvRecord = (GridView) findViewById(R.id.gvRecord);
		gvRecord.setOnItemClickListener(onBreathItemClickListener);
		//set customer header and next object
		ImageView ivPrevious = (ImageView) findViewById(R.id.ivPrevious);
		Bitmap previous_ArrowBitmap = CustomThemeHelper.getInstance().getBitmap("calendar_PreviousArrow", R.drawable.calendar_previous_arrow);
		ivPrevious.setImageBitmap(previous_ArrowBitmap);
		Bitmap next_ArrowBitmap = CustomThemeHelper.getInstance().getBitmap("calendar_NextArrow", R.drawable.calendar_next_arrow);
		ivNext = (ImageView) findViewById(R.id.ivNext);
		ivNext.setImageBitmap(next_ArrowBitmap);

	}

	private void initHeader()
	{
		//set weekday title
		GridView gvDayOfWeek = (GridView) findViewById(R.id.gvDayOfWeek);
		gvDayOfWeek.setAdapter(new BreathDayOfWeekAdapter(this));
		int titleColor = CustomThemeHelper.getInstance().getColor("color_calendar_title_month_text", ContextCompat.getColor(this, R.color.calendar_month_title));
		textView_date.setText(DateFormat.format("yyyy-MMMM", month));
		textView_date.setTextColor(titleColor);
		//set next hidden
		ivNext.setVisibility(View.INVISIBLE);
		ivNext.setClickable(false);
	}

	private void initCalendar()
	{
		GridView gvDays = (GridView) findViewById(R.id.gvDays);
		// The adapter's items are the day-of-month strings returned by loadGrid, which mark the
		// days that have records.
		calAdapter = new CalendarAdapter(this, month, "");
		calAdapter.setItems(loadGrid());
		gvDays.setAdapter(calAdapter);
		//set day click event
		gvDays.setOnItemClickListener(dayItemClickListener);
	}

	private final AdapterView.OnItemClickListener dayItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			TextView tvCalendarItemDate = (TextView) view.findViewById(R.id.tvCalendarItemDate);
			//click on current month day will be valid
			if (!tvCalendarItemDate.getText().equals(""))
			{
				Calendar dayCalendar = Calendar.getInstance();
				// The tapped day at 00:00 of the displayed month is compared with the current
				// time. Any past day, and today since it started at midnight, counts as before
				// now; future days are ignored.
				dayCalendar.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), Integer.parseInt(tvCalendarItemDate.getText().toString()), 0, 0);
				Calendar nowCalendar = Calendar.getInstance();
				if (dayCalendar.before(nowCalendar))
				{
					// The selected date is built zero-padded; for example, Calendar.MONTH 2 and
					// cell text "7" give "YYYY/03/07". Tapping the day that is already selected
					// does nothing.
					String selectDate = month.get(Calendar.YEAR) + "/" + String.format(Locale.US, "%02d", (month.get(Calendar.MONTH) + 1)) + "/" + String.format(Locale.US, "%02d", Integer.parseInt(tvCalendarItemDate.getText().toString()));
					if (!lastPickedDate.equals(selectDate))
					{
						boolean lastPickedDateIsToday = isToday(lastPickedDate);
						boolean isChangeMonth = isChangeMonth(lastPickedDate, selectDate);
						//Change current selected date display
						tvCalendarItemDate.setTextColor(calAdapter.getSelectTextColor());
						view.setBackgroundColor(calAdapter.getSelectBackgroundColor());
						lastPickedDate = selectDate;
						//Change back to last date display
						if (isChangeMonth)
						{
							// On the first pick after the adapter was loaded, the previously
							// highlighted cell comes from the adapter: today's position if the old
							// date was today, otherwise its own last focused position.
							if (calAdapter.isFirstPick())
							{
								if (lastPickedDateIsToday)
								{
									lastFocusedPosition = calAdapter.getTodayPosition();
								}
								else
								{
									lastFocusedPosition = calAdapter.getLastFocusedPosition();
								}
							}

							// getChildAt indexes the grid's child views, so lastFocusedPosition is
							// used as a child index here.
							View lastView = parent.getChildAt(lastFocusedPosition);
							TextView lastTvCalendarItemDate = (TextView) lastView.findViewById(R.id.tvCalendarItemDate);
							// A previously picked "today" keeps the selected background with the
							// today text colour, so today stays highlighted; any other old cell
							// goes back to the default colours.
							if (lastPickedDateIsToday)
							{
								lastView.setBackgroundColor(calAdapter.getSelectBackgroundColor());
								lastTvCalendarItemDate.setTextColor(ContextCompat.getColor(BreathTrainingCalendarActivity.this, R.color.calendar_day_text_today_color));
							}
							else
							{
								lastView.setBackgroundColor(ContextCompat.getColor(BreathTrainingCalendarActivity.this, R.color.calendar_day_background_default_color));
								lastTvCalendarItemDate.setTextColor(ContextCompat.getColor(BreathTrainingCalendarActivity.this, R.color.calendar_day_text_default_color));
							}
						}
						//set view focus
						lastFocusedPosition = position;
						//create adapter with selected date record
						gvRecord.setAdapter(new BreathRecordAdapter(BreathTrainingCalendarActivity.this, selectDate.replace("/", "."), isWangDoctor));
					}
				}
			}
		}

		// true when both dates fall in the same year and month
		private boolean isChangeMonth(String lastSelectDate, String newSelectDate)
		{
			// Both strings are "yyyy/MM/dd", so the first seven characters are "yyyy/MM".
			return lastSelectDate.substring(0, 7).equals(newSelectDate.substring(0, 7));
		}
	};


	private void refreshCalendar()
	{
		String setDate = "01";
		// The default selection is the 1st of the displayed month, or today's day when the
		// displayed month is the current one. For example, if today is the 15th, the current month
		// selects "/15".
		if ((todayCalendar.get(Calendar.MONTH) + 1) == (month.get(Calendar.MONTH) + 1) && todayCalendar.get(Calendar.YEAR) == month.get(Calendar.YEAR))
		{
			setDate = String.format(Locale.US, "%02d", todayCalendar.get(Calendar.DAY_OF_MONTH));
		}
		lastPickedDate = month.get(Calendar.YEAR) + "/" + String.format(Locale.US, "%02d", (month.get(Calendar.MONTH) + 1)) + "/" + setDate;
		BreathRecordAdapter breathRecordAdapter = new BreathRecordAdapter(BreathTrainingCalendarActivity.this, lastPickedDate.replace("/", "."), isWangDoctor);
		gvRecord.setAdapter(breathRecordAdapter);
		textView_date.setText(DateFormat.format("yyyy-MMMM", month));
		// The adapter is first told the new selected date and then given the fresh record days
		// from loadGrid, before being asked to redraw.
		calAdapter.refreshData(lastPickedDate);
		calAdapter.setItems(loadGrid());
		calAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onTitleBackClick(View view)
	{
		super.onTitleBackClick(view);
		backActivity();
	}

	@Override
	protected void onClickTitleBarButton(View view)
	{
		super.onClickTitleBarButton(view);
		Intent intent = new Intent();
		// The "Today" title button restarts this activity and finishes the current one, so the new
		// instance opens on the current month with fresh state.
		intent.setClass(BreathTrainingCalendarActivity.this, BreathTrainingCalendarActivity.class);
		startActivity(intent);
		finish();
	}

	public void onClickBtnLast(View view)
	{
		if (month.get(Calendar.MONTH) == Calendar.JANUARY)
		{
			// In January, the display steps back to the previous year; getActualMaximum(MONTH)
			// gives the last month index, December. Setting day 1 avoids overflow from longer
			// months.
			month.set(month.get(Calendar.YEAR) - 1, month.getActualMaximum(Calendar.MONTH), 1);
		}
		else
		{
			month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH) - 1, 1);
		}
		// The next arrow is hidden again only when paging lands back on the current month.
		if (month.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH) && month.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR))
		{
			ivNext.setVisibility(View.INVISIBLE);
			ivNext.setClickable(false);
		}
		else
		{
			ivNext.setVisibility(View.VISIBLE);
			ivNext.setClickable(true);
		}
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.getActualMinimum(Calendar.DAY_OF_MONTH));
		startDate = tempCalendar.getTime();
		tempCalendar.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.getActualMaximum(Calendar.DAY_OF_MONTH));
		endDate = tempCalendar.getTime();
		refreshCalendar();
		if (commonfun.haveInternet(this))
		{
			downloadRecordCount();
		}
	}

	public void onClickBtnNext(View view)
	{
		if (month.get(Calendar.MONTH) == Calendar.DECEMBER)
		{
			// In December, the display moves forward to January of the next year.
			month.set(month.get(Calendar.YEAR) + 1, month.getActualMinimum(Calendar.MONTH), 1);
		}
		else
		{
			month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, 1);
		}
		if (month.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH) && month.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR))
		{
			ivNext.setVisibility(View.INVISIBLE);
			ivNext.setClickable(false);
		}
		else
		{
			ivNext.setVisibility(View.VISIBLE);
			ivNext.setClickable(true);
		}
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.getActualMinimum(Calendar.DAY_OF_MONTH));
		startDate = tempCalendar.getTime();
		tempCalendar.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.getActualMaximum(Calendar.DAY_OF_MONTH));
		endDate = tempCalendar.getTime();
		refreshCalendar();
		if (commonfun.haveInternet(this))
		{
			downloadRecordCount();
		}
	}

	//download record data
	private void downloadRecord()
	{
		showProgressDialog();
		try
		{
			Intent intent = new Intent();
			intent.setClass(this, GetECGBreathRecordService.class);
			intent.putExtra("id", userinfo.getEncryptUserName());
			intent.putExtra("password", userinfo.getEncryptUserPwd());
			// The service receives the displayed month's range as the first day at "00:00:00" and
			// the last day at "24:00:00", together with the user's encrypted credentials.
			intent.putExtra("startDate", DateFormatHelper.FORMAT_DATE.format(startDate) + " 00:00:00");
			intent.putExtra("endDate", DateFormatHelper.FORMAT_DATE.format(endDate) + " 24:00:00");
			startService(intent);
		}
		catch (Exception e)
		{
			// If building or starting the Intent throws, the progress dialog shown above is
			// closed.
			dismissProgressDialog();
			e.printStackTrace();
		}
	}

	private void downloadRecordCount()
	{
		try
		{
			Intent intent = new Intent();
			intent.setClass(this, GetECGBreathRecordCountByDateService.class);
			intent.putExtra("id", userinfo.getEncryptUserName());
			intent.putExtra("password", userinfo.getEncryptUserPwd());
			intent.putExtra("startDate", DateFormatHelper.FORMAT_DATE.format(startDate) + " 00:00:00");
			intent.putExtra("endDate", DateFormatHelper.FORMAT_DATE.format(endDate) + " 24:00:00");
			startService(intent);
		}
		catch (Exception e)
		{
			dismissProgressDialog();
			e.printStackTrace();
		}
	}


	@Override
	protected void backActivity()
	{
		Intent intent = new Intent();
		intent.setClass(BreathTrainingCalendarActivity.this, HeartRhythmNewActivity.class);
		startActivity(intent);
		finish();
	}

	private final BroadcastReceiver onGetECGBreathRecordCountByDateService = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String result = intent.getExtras().getString("result");
			Log.i(TAG, "onGetECGBreathRecordCountByDateService  back  result= " + result);
			// Only a result of "0" is handled; other results are just logged.
			if (result.equals("0"))
			{
				int jsonECGBreathCount = intent.getExtras().getInt("jsonECGBreathCount");
				double jsonECGBreathCost = intent.getExtras().getDouble("jsonECGBreathCost");
				// The cost shown in the message is truncated to an int with a floor of 1: 3.9
				// shows 3, and 0.4 or 0 show 1.
				int cost = Math.max((int) jsonECGBreathCost, 1);
				if (jsonECGBreathCount > 0)
				{
					// ask whether to download the records found on the server
					View dialogView = LayoutInflater.from(BreathTrainingCalendarActivity.this).inflate(R.layout.center_text_dialog, null);
					((TextView) dialogView.findViewById(R.id.tvMessage)).setText(getString(R.string.ecg_heart_rhythm_history_sync_message, cost));
					new AlertDialog.Builder(BreathTrainingCalendarActivity.this, R.style.common_dialog).setView(dialogView).setPositiveButton(R.string.submit, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Internet access is checked again on confirm, since the dialog can
							// stay open while connectivity changes.
							if (commonfun.haveInternet(BreathTrainingCalendarActivity.this))
							{
								downloadRecord();
							}
						}
					}).setNegativeButton(R.string.strCancel, null).create().show();
				}
			}
		}
	};

	private final BroadcastReceiver onGetECGBreathRecordService = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The progress dialog opened by downloadRecord is closed whatever the result. A result
			// of "0" re-reads the local database through refreshCalendar.
			dismissProgressDialog();
			String result = intent.getExtras().getString("result");
			Log.i(TAG, "onGetECGBreathRecordService  back  result= " + result);
			if (result.equals("0"))
			{
				refreshCalendar();
			}
		}
	};

	private ArrayList<String> loadGrid()
	{
		ArrayList<String> items = null;
		try
		{
			items = new ArrayList<String>();
			// Record times are stored as "yyyy.MM.dd HH..." strings, so the month bounds are
			// formatted the same way for the query.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
			ECGBreathRecordDataSource dataSource = new ECGBreathRecordDataSource(BreathTrainingCalendarActivity.this);
			ArrayList<ECGBreathRecordDataEntity> data = dataSource.getECGBreathRecordByDate(sdf.format(startDate), sdf.format(endDate));
			for (ECGBreathRecordDataEntity EcgRecordDataEntity : data)
			{
				String[] dayArray = EcgRecordDataEntity.getRecordTime().split(" ");
				String[] dayArray2 = dayArray[0].split("\\.");
				// The third dot-separated part of the date is the day, for example "07". Each day
				// is added only once however many records it has.
				String day = dayArray2[2];
				if (!items.contains(day))
				{
					items.add(day);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure while reading or parsing records makes loadGrid return null instead of a
			// partial list.
			items = null;
		}
		return items;
	}

	@Override
	protected void onDestroy()
	{
		getApplicationContext().unregisterReceiver(onGetECGBreathRecordCountByDateService);
		getApplicationContext().unregisterReceiver(onGetECGBreathRecordService);
		super.onDestroy();
	}
}
