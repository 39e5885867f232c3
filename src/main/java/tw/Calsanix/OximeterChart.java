/*
 * Shows a user's oximeter readings, either SpO2 or heart rate, for one day, week or month as a
 * horizontally scrolling trend chart, with a fixed label strip, a current-value chart and average,
 * high and low text. On start it either asks a background service for the current month's records
 * or, with no connection, draws straight from the local database. updateScreen is the one redraw
 * path: updateDate sets the period bounds, updateChart queries the database and fills the shared
 * lists and statistics, addScrollContent mounts the chart, and updateRefValue prints the figures.
 * The fields calendar, dateMode and chartMode drive every step, and the broadcast receiver redraws
 * whenever the service reports result "0".
 */
package tw.Calsanix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.meldarix.temperature.ui.TemperatureChartActivity.VIEW_POINT;
import com.meldarix.temperature.ui.TemperatureChartActivity.VIEW_RANGE;
import com.meldarix.temperature.ui.TrendChartLabel;
import com.meldarix.temperature.ui.TrendScrollChart;
import com.meldarix.temperature.ui.TrendScrollChart.onDrawDoneEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.wghserieslibrary.entity.OximeterData;
import tw.com.lanleto.R;

public class OximeterChart extends MainActivity {

    private static final String TAG = "OximeterChart";

    /**
     * Chooses the period length used for the date bounds, the database query and how far the
     * arrows move the calendar.
     */
    private VIEW_RANGE    dateMode = VIEW_RANGE.DAY;
    /**
     * EAR_TREND is used here for the SpO2 view and FOREHEAD for the heart-rate view, as set in
     * showDialog.
     */
    private VIEW_POINT chartMode = VIEW_POINT.EAR_TREND;

	private HorizontalScrollView
			m_HorizontalScrollView;

    private TrendChartLabel mTrendChartLabel;
    private TrendScrollChart mTrendScrollChart;
    /**
     * Receives the value the scroll chart reports after drawing, through onCallback.
     */
    private TrendChartCurrent mTrendChart2;


    private TextView tvDate;
    private TextView tvAvg;
    private TextView tvMax;
    private TextView tvMin;

    private LinearLayout llLeft;
    private LinearLayout llRight;

    private CheckBox btnDay;
    private CheckBox btn_weekly;
    private CheckBox btn_monthly;


    /**
     * Reset to zero by clearData; during updateChart avgValue holds the running sum until it is
     * divided by the record count.
     */
    private float avgValue;
    private float minValue;
    private float maxValue;

    /**
     * Anchor date for the shown period; updateDate and updateChart both move it, so after a WEEKLY
     * redraw it sits on the Saturday and after a MONTH redraw on the last day of the month.
     */
    private Calendar calendar;
    /**
     * Both are yyyy-MM-dd strings set by updateDate and read by callGetSPO2RecordByDateService
     * when it does not override them.
     */
    private String startDate;
    private String endDate;

    private ProgressDialog progressDialog;



    //Data 放的個數
    private final List<Float> data_list = new ArrayList<Float>();
    /**
     * Runs parallel to data_list, so the time at index i belongs to the reading at index i.
     */
    private final List<Calendar> date_list = new ArrayList<Calendar>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned flag is passed on to initTitleBarWithBackAndRightBtn.
        boolean removeTitle=requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.oximeter_chart);

        initTitleBarWithBackAndRightBtn(removeTitle, getString(R.string.spo2),R.drawable.more_white_btn, 40);
        Button rightBtn=getTitleRightBtn();
        if(rightBtn!=null)
            rightBtn.setBackground(new BitmapDrawable(this.getResources(), CustomThemeHelper.getInstance().getBitmap("titleIcon_Dot", R.drawable.more_white_btn)));

        findViews();
        // The receiver is registered before any fetch starts, so the service's reply cannot arrive
        // unheard.
        setIntentFilter();

        // With a connection, the first draw waits for the service reply, which calls
        // updateScreen(false); this call runs before updateDate, so startDate is still null and
        // the true flag makes the request use the current month instead.
        if(commonfun.haveInternet(this))
            callGetSPO2RecordByDateService(true);
        else
            updateScreen(false);

        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDate(-1);
            }
        });

        llRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDate(1);
            }
        });

        // Returning false lets the scroll view still handle the touch; on ACTION_UP the position
        // is snapped once scrolling settles.
        m_HorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    setScrollPosition();
                return false;
            }
        });


	}

	/**
	 * Dismisses a showing progress dialog when the activity leaves the foreground; the service
	 * reply also dismisses it if it is still up.
	 */
	@Override
	protected void onPause() {
		super.onPause();

        // cancel dialog
        if ((progressDialog != null) && progressDialog.isShowing())
            progressDialog.dismiss();

	}

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The receiver was registered on the application context, so it must be removed from that
        // same context; unregisterReceiver throws if the receiver is not registered, hence the
        // catch.
        try {
            // 解除 BroadcaseReceiver
            getApplicationContext().unregisterReceiver(onGetSPO2RecordByDateService);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void findViews() {

        llLeft = (LinearLayout) findViewById(R.id.llLeft);
        llRight = (LinearLayout) findViewById(R.id.llRight);
        tvDate = (TextView) findViewById(R.id.tvDate);

        tvAvg = (TextView) findViewById(R.id.tvAvg);
        tvMax = (TextView) findViewById(R.id.tvMax);
        tvMin = (TextView) findViewById(R.id.tvMin);

        btnDay = (CheckBox) findViewById(R.id.btnDay);
        btn_weekly = (CheckBox) findViewById(R.id.btn_weekly);
        btn_monthly = (CheckBox) findViewById(R.id.btn_monthly);

        // The label strip and current-value chart are attached to their layouts here, while the
        // scroll chart is only created and later put into the scroll view by addScrollContent.
        mTrendChartLabel = new TrendChartLabel(this);
        ViewGroup mParentView1 = (ViewGroup) findViewById(R.id.chart1);
        mParentView1.addView(mTrendChartLabel);

        mTrendChart2 = new TrendChartCurrent(this);
        ViewGroup mParentView2 = (ViewGroup) findViewById(R.id.chart2);
        mParentView2.addView(mTrendChart2);

        mTrendScrollChart = new TrendScrollChart(this);
        mTrendScrollChart.setOnDrawDoneEvent(onCallback);

        m_HorizontalScrollView = (HorizontalScrollView)findViewById(R.id.chart_scrollview);


        // The first period is built around the current date and time.
        calendar = Calendar.getInstance();

    }

    /*---register broadcastreceiver---*/
    private void setIntentFilter() {

        // The action must equal the one the fetch service broadcasts; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        IntentFilter filter = new IntentFilter("WowGoHealthGET_SPO2_RECORD_BY_DATE_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        ContextCompat.registerReceiver(getApplicationContext(), onGetSPO2RecordByDateService, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    @Override
    protected void onClickTitleBarButton(View btn) {
        super.onClickTitleBarButton(btn);
        // The title bar's right button opens the chooser between the SpO2 and heart-rate views.
        showDialog();
    }

    /**
     * Each choice sets chartMode, renames the title and redraws from local records without a
     * fetch; cancel only closes the dialog.
     */
    private void showDialog() {
        final Dialog dialog = new Dialog(this, R.style.common_dialog);
        dialog.setContentView(R.layout.oximeter_dialog_item);
        Button btnSpo2 = (Button) dialog.findViewById(R.id.btnSpo2);
        Button btnRate = (Button) dialog.findViewById(R.id.btnRate);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnSpo2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chartMode = VIEW_POINT.EAR_TREND;
                updateTitleName(getString(R.string.spo2));
                updateScreen(false);
                dialog.cancel();
            }

        });

        btnRate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chartMode = VIEW_POINT.FOREHEAD;
                updateTitleName(getString(R.string.heart_rate));
                updateScreen(false);
                dialog.cancel();
            }

        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }

        });

        dialog.show();
    }


    /**
     * Each branch sets the mode, gives the chosen button the tempsdk_btn_30days background and the
     * other two the _s variant, resets the calendar to today and redraws from local records
     * without a fetch.
     */
    public void onClickBtnDayMode(View view) {

        if (view.getId() == R.id.btnDay) {
            dateMode = VIEW_RANGE.DAY;
            btnDay.setBackgroundResource(R.drawable.tempsdk_btn_30days);
            btn_weekly.setBackgroundResource(R.drawable.tempsdk_btn_30days_s);
            btn_monthly.setBackgroundResource(R.drawable.tempsdk_btn_30days_s);
            calendar = Calendar.getInstance();
            updateScreen(false);
        } else if (view.getId() == R.id.btn_weekly) {
            dateMode = VIEW_RANGE.WEEKLY;
            btnDay.setBackgroundResource(R.drawable.tempsdk_btn_30days_s);
            btn_weekly.setBackgroundResource(R.drawable.tempsdk_btn_30days);
            btn_monthly.setBackgroundResource(R.drawable.tempsdk_btn_30days_s);
            calendar = Calendar.getInstance();
            updateScreen(false);
        } else if (view.getId() == R.id.btn_monthly) {
            dateMode = VIEW_RANGE.MONTH;
            btnDay.setBackgroundResource(R.drawable.tempsdk_btn_30days_s);
            btn_weekly.setBackgroundResource(R.drawable.tempsdk_btn_30days_s);
            btn_monthly.setBackgroundResource(R.drawable.tempsdk_btn_30days);
            calendar = Calendar.getInstance();
            updateScreen(false);
        }

    }


    /**
     * Moves calendar by one period in the direction of pos (-1 or 1): 1 or 7 days for DAY or
     * WEEKLY, one calendar month for MONTH. Only backward moves (days < 0) trigger a service fetch; forward moves
     * redraw from local records.
     */
    private void updateDate(int pos) {

        // For MONTH the 31 only supplies the sign for the fetch decision, because the calendar
        // then moves by whole months instead.
        int days = 0;
        switch (dateMode) {
            case DAY:
                days = 1;
                break;
            case WEEKLY:
                days = 7;
                break;
            case MONTH:
                days = 31;
                break;
            default:
                break;
        }

        days *= pos;
        Log.d(TAG, "days = "+days);
        // Example: in WEEKLY with pos -1, days becomes -7 and the calendar goes back a week; in
        // MONTH from the last day of a 31-day month, adding -1 month clamps to the last day of the
        // previous month before updateDate sets the bounds.
        if (dateMode == VIEW_RANGE.MONTH) calendar.add(Calendar.MONTH, pos); else
        calendar.add(Calendar.DAY_OF_MONTH, days);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Log.d(TAG, "days =" + days + ",date =" + format.format(calendar.getTime()));

        // Only a negative move passes true, which lets updateScreen request that period from the
        // service.
        updateScreen(days < 0);


    }


    /**
     * Samples scrollX, then checks it again 50 ms later and keeps re-posting until two samples
     * match, meaning the scroll has stopped, then snaps to the chart's current item offset.
     */
    private void setScrollPosition() {
        final int position = m_HorizontalScrollView.getScrollX();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (position == m_HorizontalScrollView.getScrollX()) {
                    m_HorizontalScrollView.scrollTo(mTrendScrollChart.getCurrentItemOffsetPosition(), 0);
                } else {
                    setScrollPosition();
                }
            }
        }, 50);


    }

    private void updateScreen(boolean mFirst) {


        // updateDate must run before the service call below, because the call reads the startDate
        // and endDate it sets.
        updateDate();
        updateChart();
        addScrollContent();
        updateRefValue();

        // A fetch happens only when online and the caller asked for one, which among the shown
        // callers is a backward arrow move.
        if (commonfun.haveInternet(this))
            if (mFirst) {
                callGetSPO2RecordByDateService(false);
            }


    }

    /**
     * Computes the period bounds and the header text from calendar and leaves calendar moved to
     * the end of the period.
     */
    private void updateDate() {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        switch (dateMode) {
            case DAY:
                tvDate.setText(format.format(calendar.getTime()));

                // A day is both the start and the end of its own range.
                startDate = format.format(calendar.getTime());
                endDate = format.format(calendar.getTime());
                break;
            case WEEKLY:

                // Example: with calendar on a Wednesday, start becomes the preceding Sunday, end
                // the following Saturday, and calendar is left on that Saturday.
                calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                startDate = format.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                endDate = format.format(calendar.getTime());

                String tempWeekDate = startDate + "~" + endDate;
                tvDate.setText(tempWeekDate);

                break;
            case MONTH:
                SimpleDateFormat mFormat;
                String tempMonth;
                // Depending on the language string, English shows the month as "MMM'.' yyyy" and
                // other languages as "yyyy-MMM", both with US month abbreviations.
                if (getResources().getString(R.string.language).equals("en-us"))
                    mFormat = new SimpleDateFormat("MMM'.' yyyy", Locale.US);
                else
                    mFormat = new SimpleDateFormat("yyyy-MMM", Locale.US);

                tempMonth = mFormat.format(calendar.getTime());
                tvDate.setText(tempMonth);

                // The header text is formatted before the day is changed; afterwards calendar
                // rests on the month's last day.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = format.format(calendar.getTime());

                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = format.format(calendar.getTime());


                break;
            default:

                break;
        }


    }

    /**
     * Reads the period's records from the database, fills data_list and date_list with SpO2 or
     * heart-rate values, derives min, max and average, then sets the label strip and the scroll
     * chart's vertical scale.
     */
    private void updateChart() {

        List<OximeterData> mDataList = new ArrayList<OximeterData>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat mFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        clearData();

        switch (dateMode) {
            case DAY:
                mDataList = dbHelper.getOximeterRecordByDay(userinfo.getUserId(), format.format(calendar.getTime()));

                break;
            case WEEKLY:
                // The week and month bounds are worked out again here the same way updateDate
                // does, because this method queries with its own local strings.
                calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String mStartDate = format.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                String mEndDate = format.format(calendar.getTime());

                mDataList = dbHelper.getOximeterRecordByStartAndEnd(userinfo.getUserId(), mStartDate, mEndDate);

                Log.d(TAG, "weekly list =" + mDataList.size());
                break;
            case MONTH:
                // Day 1 is the month's first day, the same day updateDate picks with
                // getActualMinimum.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                mStartDate = format.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                mEndDate = format.format(calendar.getTime());

                mDataList = dbHelper.getOximeterRecordByStartAndEnd(userinfo.getUserId(), mStartDate, mEndDate);
                Log.d(TAG, "weekly list =" + mDataList.size());
                break;
            default:

                break;
        }

        switch (chartMode) {
            case EAR_TREND:
                if (mDataList != null && mDataList.size() > 0) {
                    // 999 sits above any reading, so the first value replaces it; maxValue starts
                    // at 0 from clearData and grows from there.
                    minValue = 999; //第一次沒資料呼叫    incaseOfValueMinNull

                    for (int i = 0; i < mDataList.size(); i++) {
                        // A record time that fails to parse leaves this calendar at the current
                        // time, so the reading is still added and kept paired with its value.
                        Calendar temp = Calendar.getInstance();
                        try {
                            Date mDate = mFormat1.parse(mDataList.get(i)
                                                                                .getRecordTime());
                            if (mDate != null)
                                temp.setTime(mDate);
                            Log.d(TAG, "血氧 date_list = " + mFormat1.format(temp.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                        // Appending the date and the value together keeps both lists the same
                        // length.
                        date_list.add(temp);
                        float mVal = mDataList.get(i)
                                                    .getSpo2();
                        data_list.add(mVal);
                        Log.d(TAG, "getSpo2 = " + mVal);

                        if (minValue > mVal) {
                            minValue = mVal;
                        }

                        if (maxValue < mVal) {
                            maxValue = mVal;
                        }

                        avgValue += mVal;
                    }


                } else {
                    mTrendChart2.setViewPoint(chartMode);
                    mTrendScrollChart.invalidate();
                    mTrendChartLabel.invalidate();

                }
                break;
            case FOREHEAD:
                if (mDataList != null && mDataList.size() > 0) {
                    minValue = 999; //第一次沒資料呼叫    incaseOfValueMinNull


                    for (int i = 0; i < mDataList.size(); i++) {
                        Calendar temp = Calendar.getInstance();
                        try {
                            Date mDate = mFormat1.parse(mDataList.get(i)
                                                               .getRecordTime());
                            if (mDate != null)
                                temp.setTime(mDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        date_list.add(temp);
                        float mVal = mDataList.get(i)
                                                    .getHeartRate();
                        data_list.add(mVal);

                        if (minValue > mVal) {
                            minValue = mVal;
                        }

                        if (maxValue < mVal) {
                            maxValue = mVal;
                        }

                        avgValue += mVal;
                    }
                } else {
                    mTrendChart2.setViewPoint(chartMode);
                    mTrendScrollChart.invalidate();
                    mTrendChartLabel.invalidate();
                }
                break;
            default:
                break;
        }

        // The bottom label is the minimum cut to an int, so a minimum of 94.6 gives 94.
        int leftRangeInt = (int) minValue;

        // Dividing only when records exist avoids a zero divisor; with no records min, max and
        // average all stay 0.
        if (mDataList != null && mDataList.size() > 0)
            avgValue = avgValue / mDataList.size();

        mTrendScrollChart.setViewRange(dateMode);
        mTrendScrollChart.setDataList(data_list);
        mTrendScrollChart.setDateList(date_list);
        mTrendChart2.setViewPoint(chartMode);

        List<String> mLabelList = new ArrayList<String>();

        // A quarter of the value spread, for four label steps.
        float labelStep = (maxValue - minValue) / 4;

        // The step never falls below 3, so a narrow spread still gets readable gaps.
        labelStep = (labelStep > 3) ? labelStep : 3;

        float leftRange;

        // Because of the clamp above, this branch runs only when the spread exceeds 12. Example:
        // min 60, max 100 gives step 10 and leftRange ((100+10)-(60-10))/4 = 15, so labels 60, 75,
        // 90, 105; min 90, max 98 gives step 3 and labels 90, 93, 96, 99.
        if (labelStep > 3) {
            leftRange = (float) ((maxValue + labelStep) - (minValue - labelStep)) / 4;
        } else {
            leftRange = 3;
        }

        // With no data the labels come out as 0, 3, 6, 9.
        mLabelList.add(String.valueOf((int) (leftRangeInt)));

        mLabelList.add(String.valueOf((int) (leftRangeInt + leftRange)));
        mLabelList.add(String.valueOf((int) (leftRangeInt + 2 * leftRange)));
        mLabelList.add(String.valueOf((int) (leftRangeInt + 3 * leftRange)));

        mTrendChartLabel.setLabel(mLabelList);

        // The chart spans four label steps, 60 in the 15-step example, and its floor is one step
        // below the bottom label, 45 there and 87 in the 3-step example.
        mTrendScrollChart.setRange(Float.parseFloat(String.valueOf(leftRange * 4)));
        mTrendScrollChart.setValueMin((float) (leftRangeInt - leftRange));


        mTrendChartLabel.invalidate();
        mTrendScrollChart.invalidate();
    }


    /**
     * Must run before each refill, because the lists are reused fields and the statistics
     * accumulate.
     */
    private void clearData() {
        data_list.clear();
        date_list.clear();
        avgValue = 0;
        minValue = 0;
        maxValue = 0;
    }


    /**
     * Always dismisses the progress dialog; only a "0" result redraws, and the redraw passes false
     * so the reply cannot start another fetch.
     */
    private final BroadcastReceiver onGetSPO2RecordByDateService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent in) {
            if ((progressDialog != null) && progressDialog.isShowing())
                progressDialog.dismiss();


            if ("0".equals(in.getStringExtra("result"))) {
                updateScreen(false);
            }

        }
    };


    /**
     * With no readings it returns without touching the scroll view; otherwise the single scroll
     * chart is put into the scroll view and scrolled to the right end.
     */
    private void addScrollContent() {

        if (data_list == null || data_list.size() <= 0)
            return;


        if (m_HorizontalScrollView != null) {


            // A HorizontalScrollView takes one child and a view with a parent cannot be added
            // again, so the chart is removed before being re-added on every redraw.
            m_HorizontalScrollView.removeAllViews();


            m_HorizontalScrollView.addView(mTrendScrollChart);




			 /*
             * 捲動到最右邊 (最新資料)
			 */
            Handler handler = new Handler();
            // The 100 ms delay gives the newly added chart a layout pass before fullScroll moves
            // to its right edge.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_HorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100);


        }
    }

    private void updateRefValue() {

        // "%2.1f" with Locale.US prints one decimal with a dot, so 95.5 shows as "95.5" and an
        // empty period shows "0.0".
        String mAvgStr = getResources().getString(R.string.temperature_average_title)
                + ":" + String.format(Locale.US,"%2.1f", avgValue);
        tvAvg.setText(mAvgStr);

        String mHighStr = getResources().getString(R.string.temperature_highest_title)
                + ":" + String.format(Locale.US,"%2.1f", maxValue);
        tvMax.setText(mHighStr);

        String mLowStr = getResources().getString(R.string.temperature_lowest_title)
                + ":" + String.format(Locale.US,"%2.1f", minValue);
        tvMin.setText(mLowStr);
    }

    //Callback
    private final onDrawDoneEvent onCallback = new onDrawDoneEvent() {
        // The scroll chart hands back a value after it draws, and the current-value chart is
        // redrawn with it.
        @Override
        public void responseValue(float value) {
            mTrendChart2.currentVal = value;
            mTrendChart2.invalidate();
        }
    };

    /**
     * Starts the fetch service for a date range and shows a progress dialog until the broadcast
     * reply; the true flag replaces the stored bounds with the first and last day of the current
     * month.
     */
    private void callGetSPO2RecordByDateService(boolean isfake) {

        // 開啟頁面時用, 下一天時不用再叫一次

        if (progressDialog != null) {
            // A new dialog is shown only when none is showing, so repeated calls do not stack
            // dialogs.
            if (!progressDialog.isShowing())
                progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true, false);
        } else {
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true, false);
        }

        Intent dataIntent = new Intent(this, GetSPO2RecordByDateService.class);

        String mStartDate = startDate;
        String mEndDate = endDate;

        if (isfake) {
            SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            Calendar mCalendar = Calendar.getInstance();

            mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            mStartDate = mFormat.format(mCalendar.getTime());

            mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            mEndDate = mFormat.format(mCalendar.getTime());

        }
        // Time suffixes stretch the date-only bounds to cover whole days, from midnight of the
        // start to the last second of the end.
        dataIntent.putExtra("Start", mStartDate + "T00:00:00");
        dataIntent.putExtra("End", mEndDate + "T23:59:59");
        // Class.toString gives "class " followed by the full class name, and that string is what
        // is sent as the extra.
        dataIntent.putExtra("FromActivity", OximeterChart.class.toString());
        startService(dataIntent);
    }





}
