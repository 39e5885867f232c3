/*
 * Shows a scrollable chart of heart-rate or vitality-age values from locally stored ECG records
 * for one day, a Sunday-to-Saturday week or a calendar month, with average, highest and lowest
 * readouts. Every change of range, date or view point runs updateScreen, which recomputes
 * StartDate and EndDate, reloads local records into data_list and date_list, derives the axis
 * labels and scale for the charts, and refreshes the text. When data is requested and the device
 * is online, it starts a count service with the server ids already held locally. The reply arrives
 * on a broadcast receiver that may ask the user to confirm a sync; confirming starts a second
 * service whose successful reply redraws the screen without another count request.
 * CallingGetECGHRRecordCountByDateService keeps a second count request from starting while one is
 * pending.
 */
package com.meldarix.ecgbox.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGHRRecordDataEntity;
import com.meldarix.ecgbox.database.ECGHRRecordDataSource;
import com.meldarix.ecgbox.service.GetECGHRRecordByDateService;
import com.meldarix.ecgbox.service.GetECGHRRecordCountByDateService;
import com.meldarix.ecgbox.utility.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tw.com.lanleto.R;

public class HeartRhythmChartActivity extends BaseActivity {
    private static final String TAG = "HR_ChartActivity";
    private TextView m_tvAvg, m_tvMax, m_tvMin;
    private CheckBox m_btnDay, m_btnWeekly, m_btnMonthly;
    /**
     * Chooses which entity value setupData plots and which title updateTitle shows.
     */
    private VIEW_POINT m_ViewPoint = VIEW_POINT.HR_TREND;
    private VIEW_RANGE m_ViewRange = VIEW_RANGE.DAY;
    /**
     * Integer statistics written by setupData; clearData sets all three back to 0, so the readouts
     * show 0 when the period has no records.
     */
    private int minHR = 0, maxHR = 0, avgHR = 0;
    /**
     * Any moment inside the period on screen; updateTargetDate() derives StartDate and EndDate
     * from it, and the date arrows move it.
     */
    private Date targetDate = new Date();
    /**
     * The dotted format is used for local data-source queries, and the slashed one for the date
     * label; Locale.US keeps the digits ASCII on any device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
    private final SimpleDateFormat dateFormatNew = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    private HorizontalScrollView m_HorizontalScrollView;
    private TextView tvDate;
    /**
     * Parallel lists: the value and time at the same index come from the same record. setupData
     * clears and refills both on each update.
     */
    List<Float> data_list = new ArrayList<>();
    List<Calendar> date_list = new ArrayList<>();

    /**
     * Created in onCreate: the scroll chart is placed in the scroll view, while the label and
     * current-value charts go into fixed containers.
     */
    private TrendScrollChart m_TrendScrollChart = null;
    private TrendChartCurrent m_TrendChart2 = null;
    private TrendChartLabel m_TrendChartLabel = null;

    /**
     * Both are set to midnight by updateTargetDate(), and they are equal in DAY range.
     */
    private Date StartDate = null;
    private Date EndDate = null;

    /**
     * Set when a count request starts and cleared by its receiver; updateScreen skips the request
     * while this is true.
     */
    private boolean CallingGetECGHRRecordCountByDateService = false;

    /**
     * The scroll chart hands a value back through responseValue; copying it into m_TrendChart2 and
     * invalidating redraws the fixed panel with that value.
     */
    private final TrendScrollChart.onDrawDoneEvent onCallback = new TrendScrollChart.onDrawDoneEvent() {

        @Override
        public void responseValue(float currentVal) {
            m_TrendChart2.currentVal = currentVal;
            m_TrendChart2.invalidate();
        }
    };

    /**
     * HR_TREND plots getHeartbeat and VITALITY_AGE plots getVitalityAge.
     */
    public enum VIEW_POINT {
        HR_TREND,
        VITALITY_AGE,
    }


    /**
     * DAY steps by 1 day, WEEKLY by 7 days from Sunday to Saturday, and MOTH by one calendar month
     * from its first day to its last.
     */
    public enum VIEW_RANGE {
        DAY,
        WEEKLY,
        MOTH,
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView; the returned flag tells the
        // title-bar setup whether the custom title was granted.
        boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.ecg_activity_heart_rhythm_chart);
        initTitleBarWithBackAndRightBtn(customTitle, getString(R.string.ecg_hr_history_title),
                R.drawable.more_white_btn,
                40);

        // The right title button can be null, so it is only re-skinned when present.
        Button button = getTitleRightBtn();
        if (button != null) {
            button.setBackground(new BitmapDrawable(getResources(),
                    CustomThemeHelper.getInstance().getBitmap("titleIcon_Dot", R.drawable.more_white_btn)));
        }

        // The charts must exist before findView, because initViewRange ends in updateScreen, which
        // already draws into them.
        m_TrendChart2 = new TrendChartCurrent(this);
        m_TrendChartLabel = new TrendChartLabel(this);
        m_TrendScrollChart = new TrendScrollChart(this);
        m_TrendScrollChart.setOnDrawDoneEvent(onCallback);

        // Wires the views and, through initViewRange, already runs one full updateScreen(true);
        // the flag then stops the second call below from starting another count request while the
        // first is pending.
        findView();
        ((ViewGroup) findViewById(R.id.chart1)).addView(m_TrendChartLabel);
        ((ViewGroup) findViewById(R.id.chart2)).addView(m_TrendChart2);

        initProgressDialog();
        updateScreen(true);

        // Both receivers are registered on the application context as not exported, so only
        // broadcasts sent from within this app reach them.
        IntentFilter intentFilter = new IntentFilter("WowGoHealth_GET_ECG_HR_RECORD_COUNT_BY_DATE_SERVICE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onGetECGHRRecordCountByDateService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter2 = new IntentFilter("WowGoHealth_GET_ECG_HR_RECORD_BY_DATE_SERVICE_FROM_CHART");
        intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onGetECGHRRecordByDateServiceFromChart, intentFilter2, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // Unregistering must use the same application context as the registration; another context
        // would throw IllegalArgumentException.
        getApplicationContext().unregisterReceiver(onGetECGHRRecordCountByDateService);
        getApplicationContext().unregisterReceiver(onGetECGHRRecordByDateServiceFromChart);
        super.onDestroy();
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    /**
     * Sets the pending flag first, so overlapping updateScreen calls skip this method. It sends
     * the encrypted credentials, the day range and a comma-separated list of the server ids
     * already stored locally for that range.
     */
    private void CallService_GetECGHRRecordCountByDateService() {
        CallingGetECGHRRecordCountByDateService = true;
        showProgressDialog();

        try {
            Intent intent = new Intent();
            intent.setClass(this, GetECGHRRecordCountByDateService.class);
            intent.putExtra("id", userinfo.getEncryptUserName());
            intent.putExtra("password", userinfo.getEncryptUserPwd());
            // Both bounds are sent as a day string plus a time of day, so the request covers whole
            // days from StartDate to EndDate.
            intent.putExtra("startDate", DateFormatHelper.FORMAT_DATE.format(StartDate) + " 00:00:00");
            intent.putExtra("endDate", DateFormatHelper.FORMAT_DATE.format(EndDate) + " 24:00:00");

            StringBuilder strId = new StringBuilder();
            {
                ECGHRRecordDataSource ECGDS = new ECGHRRecordDataSource(getApplicationContext());
                // The local query takes the dotted date format; records that still hold
                // DEFAULT_SERVER_ID add nothing to the id list.
                ArrayList<ECGHRRecordDataEntity> data = ECGDS.getECGHRRecordByDate(dateFormat.format(StartDate), dateFormat.format(EndDate));
                Log.i(TAG, "get local data count " + data.size());

                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).getServer_id() != ECGHRRecordDataEntity.DEFAULT_SERVER_ID) {
                        // The first id starts the builder and each later one is appended after a
                        // comma, so ids 3, 8 and 15 give "3,8,15"; with no ids the extra is an
                        // empty string.
                        if (strId.toString().equals(""))
                            strId = new StringBuilder(String.valueOf(data.get(i).getServer_id()));
                        else {
                            strId.append(",");
                            strId.append(data.get(i).getServer_id());
                        }
                    }
                }

            }
            intent.putExtra("strId", strId.toString());
            startService(intent);
        } catch (Exception e) {
            dismissProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * Builds the same kind of request as the count call, plus a fromActivity tag. It neither sets
     * nor checks the pending flag and uses the range query for the id list. Its reply is handled
     * by onGetECGHRRecordByDateServiceFromChart.
     */
    private void CallService_GetECGHRRecordByDateService() {
        showProgressDialog();
        try {
            Intent intent = new Intent();
            intent.setClass(this, GetECGHRRecordByDateService.class);
            intent.putExtra("fromActivity", "HeartRhythmChartActivity");
            intent.putExtra("id", userinfo.getEncryptUserName());
            intent.putExtra("password", userinfo.getEncryptUserPwd());
            intent.putExtra("startDate", DateFormatHelper.FORMAT_DATE.format(StartDate) + " 00:00:00");
            intent.putExtra("endDate", DateFormatHelper.FORMAT_DATE.format(EndDate) + " 24:00:00");

            StringBuilder strId = new StringBuilder();
            {
                ECGHRRecordDataSource ECGDS = new ECGHRRecordDataSource(getApplicationContext());
                // This uses getECGHRRecordByWeekly, while the count request uses
                // getECGHRRecordByDate, so the two id lists come from different local queries.
                ArrayList<ECGHRRecordDataEntity> data = ECGDS.getECGHRRecordByWeekly(dateFormat.format(StartDate), dateFormat.format(EndDate));
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).getServer_id() != ECGHRRecordDataEntity.DEFAULT_SERVER_ID) {
                        if (strId.toString().equals(""))
                            strId = new StringBuilder(String.valueOf(data.get(i).getServer_id()));
                        else {
                            strId.append(",");
                            strId.append(data.get(i).getServer_id());
                        }
                    }
                }
            }
            intent.putExtra("strId", strId.toString());

            startService(intent);
        } catch (Exception e) {
            dismissProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the readout and date views are bound before initViewRange, because that step
     * ends in updateScreen, which writes to tvDate, the readouts and the scroll view. An exception
     * is logged and stops the remaining steps.
     */
    private void findView() {
        try {
            initRefValue();
            initTargetDate();
            initHorizontalScrollView();
            initViewRange();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    private void initRefValue() {
        m_tvAvg = (TextView) findViewById(R.id.tvAvg);
        m_tvMax = (TextView) findViewById(R.id.tvMax);
        m_tvMin = (TextView) findViewById(R.id.tvMin);
    }

    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);
        showPointDialog();
    }

    /**
     * Picking an item sets the view point and recomputes from local data only through
     * updateScreen(false); Cancel has no listener and changes nothing.
     */
    private void showPointDialog() {
        final String[] strArr = new String[2];
        strArr[0] = getString(R.string.ecg_hr_trend);
        strArr[1] = getString(R.string.ecg_vitality_age_title);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.common_dialog);
        builder.setTitle(getString(R.string.strSelect));
        builder.setNegativeButton(getString(R.string.strCancel), null);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String title = "";
                // which is the index into strArr, so 0 is the heart-rate trend and 1 is vitality
                // age.
                switch (which) {
                    case 0:
                        title = getString(R.string.ecg_hr_trend);
                        m_ViewPoint = VIEW_POINT.HR_TREND;
                        updateScreen(false);
                        break;
                    case 1:
                        title = getString(R.string.ecg_vitality_age_title);
                        m_ViewPoint = VIEW_POINT.VITALITY_AGE;
                        updateScreen(false);
                        break;
                }
                updateTitleName(title);
            }
        };
        builder.setItems(strArr, listener);
        builder.create().show();

    }

    private void initTargetDate() {
        // Each arrow button and its surrounding layout step the date on ACTION_DOWN; returning
        // false leaves the rest of the touch handling to the view.
        findViewById(R.id.btnLeft).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    updateTargetDate(-1);
                return false;
            }
        });

        findViewById(R.id.llLeft).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    updateTargetDate(-1);
                return false;
            }
        });

        // tvDate is bound here and written by updateTargetDate(), so this must run before the
        // first updateScreen.
        tvDate = (TextView) findViewById(R.id.tvDate);

        findViewById(R.id.btnRight).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    updateTargetDate(1);
                return false;
            }
        });

        findViewById(R.id.llRight).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    updateTargetDate(1);
                return false;
            }
        });
    }

    private void initHorizontalScrollView() {
        m_HorizontalScrollView = (HorizontalScrollView) findViewById(R.id.chart_scrollview);
        m_HorizontalScrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        m_HorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Snapping starts when the finger lifts; returning false keeps the normal
                // scrolling and fling behaviour.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setScrollPosition();
                }
                return false;
            }
        });

    }

    /**
     * Steps 1 or 7 days, or one calendar month, in the given direction. For a month,
     * updateTargetDate then widens the new date to the full month.
     */
    private void updateTargetDate(int direction) {
        // The day count is only used for DAY and WEEKLY; for example, WEEKLY with direction -1
        // gives -7 days.
        int day = 0;
        switch (m_ViewRange) {
            case DAY:
                day = 1;
                break;
            case WEEKLY:
                day = 7;
                break;
            case MOTH:
                day = 30;
                break;
        }
        day *= direction;

        Calendar cal = Calendar.getInstance();
        cal.setTime(targetDate);
        // Calendar.MONTH clamps the day of month, so adding one month to a 31st lands on the last
        // day of a shorter month.
        if (m_ViewRange == VIEW_RANGE.MOTH)
            cal.add(Calendar.MONTH, direction);
        else
            cal.add(Calendar.DAY_OF_MONTH, day);

        targetDate = cal.getTime();
        // Reloads local data and may ask the server for new records in the new period.
        updateScreen(true);
    }

    private void initViewRange() {
        m_btnDay = (CheckBox) findViewById(R.id.btnDay);
        m_btnWeekly = (CheckBox) findViewById(R.id.btn_weekly);
        m_btnMonthly = (CheckBox) findViewById(R.id.btn_monthly);

        // Each range button also resets targetDate to now, so switching the range always shows the
        // current period.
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
                m_ViewRange = VIEW_RANGE.MOTH;
                targetDate = new Date();
                updateViewRange();
            }
        });
        updateViewRange();
    }


    /**
     * All three buttons are first reset to the unselected look, then only the current range is
     * marked; the drawable held in check goes on unselected buttons and the one held in uncheck on
     * the selected one.
     */
    private void updateViewRange() {
        int check = R.drawable.ecg_btn_30days_s;
        int uncheck = R.drawable.ecg_btn_30days;
        m_btnDay.setBackgroundResource(check);
        m_btnWeekly.setBackgroundResource(check);
        m_btnMonthly.setBackgroundResource(check);

        m_btnDay.setTextColor(ContextCompat.getColor(this, R.color.ecg_btn_unselect));
        m_btnWeekly.setTextColor(ContextCompat.getColor(this, R.color.ecg_btn_unselect));
        m_btnMonthly.setTextColor(ContextCompat.getColor(this, R.color.ecg_btn_unselect));

        // A CheckBox toggles itself on click, so clearing all three and checking only the current
        // range makes them act as a single choice.
        m_btnDay.setChecked(false);
        m_btnWeekly.setChecked(false);
        m_btnMonthly.setChecked(false);
        switch (m_ViewRange) {
            case DAY:
                m_btnDay.setTextColor(ContextCompat.getColor(this, R.color.ecg_btn_select));
                m_btnDay.setChecked(true);
                m_btnDay.setBackgroundResource(uncheck);
                break;
            case WEEKLY:
                m_btnWeekly.setTextColor(ContextCompat.getColor(this, R.color.ecg_btn_select));
                m_btnWeekly.setChecked(true);
                m_btnWeekly.setBackgroundResource(uncheck);
                break;
            case MOTH:
                m_btnMonthly.setTextColor(ContextCompat.getColor(this, R.color.ecg_btn_select));
                m_btnMonthly.setChecked(true);
                m_btnMonthly.setBackgroundResource(uncheck);
                break;
        }
        updateScreen(true);
    }

    private void clearData() {
        data_list.clear();
        date_list.clear();
        avgHR = 0;
        minHR = 0;
        maxHR = 0;
    }

    /**
     * Order matters: updateTargetDate() sets StartDate and EndDate, which setupData queries with;
     * addScrollContent needs the lists refilled, and updateRefValue needs the new statistics. The
     * network request runs only when asked for, when the device is online and when no count
     * request is pending.
     */
    private void updateScreen(boolean needGetData) {
        updateTitle();
        updateTargetDate();
        setupData();
        addScrollContent();
        updateRefValue();

        if (needGetData) {
            if (commonfun.haveInternet(this)) {
                if (!CallingGetECGHRRecordCountByDateService)
                    CallService_GetECGHRRecordCountByDateService();
            }
        }
    }

    /**
     * Each readout is its title string, a colon and the integer, so an average of 72 shows the
     * average title followed by ":72".
     */
    private void updateRefValue() {
        String avg, max, min;
        String title = getString(R.string.ecg_average_title) + ":";
        avg = title + avgHR;
        m_tvAvg.setText(avg);

        title = getString(R.string.ecg_highest_title) + ":";
        max = title + maxHR;
        m_tvMax.setText(max);

        title = getString(R.string.ecg_lowest_title) + ":";
        min = title + minHR;
        m_tvMin.setText(min);
    }

    private void updateTitle() {
        String title = "";
        switch (m_ViewPoint) {
            case HR_TREND:
                title = getResources().getString(R.string.ecg_hr_trend);
                break;
            case VITALITY_AGE:
                title = getResources().getString(R.string.ecg_vitality_age_title);
                break;
        }
        updateTitleName(title);
    }

    /**
     * Normalises targetDate to hour, minute and second zero, then sets StartDate, EndDate and the
     * date label for the current range.
     */
    public void updateTargetDate() {
        Calendar cal = Calendar.getInstance();

        cal.setTime(targetDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        // The default label is the single day in slashed format; WEEKLY and MOTH replace it.
        String date = dateFormatNew.format(targetDate);

        try {
            switch (m_ViewRange) {
                case DAY:
                    StartDate = cal.getTime();
                    EndDate = cal.getTime();
                    break;
                case WEEKLY:
                    // Setting the first day of the week before DAY_OF_WEEK fixes the week to
                    // Sunday through Saturday on any locale, so a Wednesday target gives the
                    // Sunday before it and the Saturday after it.
                    cal.setFirstDayOfWeek(Calendar.SUNDAY);
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    StartDate = cal.getTime();
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    EndDate = cal.getTime();
                    date = dateFormatNew.format(StartDate) + "~" + dateFormatNew.format(EndDate);
                    break;
                case MOTH:
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    StartDate = cal.getTime();
                    // getActualMaximum gives 28 to 31 depending on the month and year, so EndDate
                    // is always the real last day.
                    int last = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    cal.set(Calendar.DAY_OF_MONTH, last);
                    EndDate = cal.getTime();

                    // With Locale.US, the label is the year followed by the short English month
                    // name.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM", Locale.US);
                    date = format.format(StartDate);

                    break;
            }
            tvDate.setText(date);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        Log.i(TAG, "Target Date : " + date);
    }

    /**
     * The chart view is only attached when records exist. The 100 ms delay lets the new child be
     * laid out before the view scrolls to its right end.
     */
    private void addScrollContent() {
        if (data_list != null && data_list.size() > 0) {
            if (m_HorizontalScrollView != null) {
                m_HorizontalScrollView.removeAllViews();
                m_HorizontalScrollView.addView(m_TrendScrollChart);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        m_HorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 100);
            }
        }
    }


    // Waits until scrolling has stopped, then snaps to the current item.
    private void setScrollPosition() {
        // Compares the offset again after 50 ms and repeats while it keeps changing, as during a
        // fling; once two readings match, it scrolls to getCurrentItemOffsetPosition.
        final int position = m_HorizontalScrollView.getScrollX();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (position == m_HorizontalScrollView.getScrollX()) {
                    m_HorizontalScrollView.scrollTo(m_TrendScrollChart.getCurrentItemOffsetPosition(), 0);
                } else {
                    setScrollPosition();
                }
            }
        }, 50);
    }

    /**
     * DAY queries a single day by StartDate, while WEEKLY and MOTH share the range query. With no
     * records, the statistics stay zero and the charts are only redrawn, without new labels or
     * range.
     */
    private void setupData() {
        ArrayList<ECGHRRecordDataEntity> data = new ArrayList<>();

        switch (m_ViewRange) {
            case DAY:
                data = new ECGHRRecordDataSource(getApplicationContext()).getECGHRRecordByDay(dateFormat.format(StartDate));
                break;
            case WEEKLY:
            case MOTH:
                data = new ECGHRRecordDataSource(getApplicationContext()).getECGHRRecordByWeekly(dateFormat.format(StartDate), dateFormat.format(EndDate));
                break;
        }

        clearData();

        if (data == null || data.size() == 0) {
            m_TrendChart2.setViewPoint(m_ViewPoint);
            m_TrendChart2.invalidate();
            m_TrendScrollChart.invalidate();
            m_TrendChartLabel.invalidate();
            return;
        }

        int dataSize = data.size();
        int sum = 0;

        // Sentinels chosen so the first value replaces both.
        minHR = 9999999;
        maxHR = -1;
        // Iterates from the last record to the first, so both lists hold the records in reverse of
        // the query order.
        for (int i = data.size() - 1; i >= 0; i--) {
            int val = 0;

            switch (m_ViewPoint) {
                case HR_TREND:
                    val = data.get(i).getHeartbeat();
                    break;
                case VITALITY_AGE:
                    val = data.get(i).getVitalityAge();
                    break;
            }

            // If parsing fails or yields null, the calendar keeps the current time, and the value
            // is still added with that time.
            Calendar cal = Calendar.getInstance();
            try {
                Date date = DateFormatHelper.FORMAT.parse(data.get(i).getRecordTime());
                if (date != null) {
                    cal.setTime(date);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            date_list.add(cal);
            data_list.add(Float.parseFloat("" + val));


            if (minHR > val) {
                minHR = val;
            }
            if (maxHR < val) {
                maxHR = val;
            }
            sum = (sum + val);
        }

        // Integer division truncates; for example, values 70, 71 and 73 sum to 214, giving an
        // average of 71.
        avgHR = sum / data.size();

        m_TrendScrollChart.setViewRange(m_ViewRange);
        m_TrendChart2.setViewPoint(m_ViewPoint);
        m_TrendScrollChart.setDataList(data_list);
        m_TrendScrollChart.setDateList(date_list);
        float max = 0;
        float min = 0;

        // Finds the float min and max of the plotted values, which match minHR and maxHR.
        for (int i = 0; i < data_list.size(); i++) {
            float temp = data_list.get(i).floatValue();
            if (i == 0) {
                max = temp;
                min = max;
            } else {
                if (temp < min)
                    min = temp;

                if (temp > max)
                    max = temp;
            }
        }
        float max_before = 0;
        float max_Round = 0;
        float min_before = 0;
        float gap = 0;

        // For one point, the scale starts at one gap. For example, max 72 gives (7.2 + 0.5)
        // rounded to 8, so max_before is 80; the gap is (80 / 4 / 10 + 0.5 = 2.5) rounded to 3, so
        // 30. The labels are then 30, 60, 90 and 120.
        if (data_list.size() <= 1) {
            max_before = (float) (Math.round(max / 10 + 0.5) * 10);
            gap = (float) (Math.round((max_before / 4) / 10 + 0.5) * 10);
            max_Round = max_before;
            min_before = gap;
        } else {
            // With several points there is 10 of headroom above the max. For example, max 85 gives
            // (95/10 + 0.5) = 10.0, so max_before is 100. With min 62, min_before is 50, and the
            // gap is ((100 - 50) / 3 = 16.7) rounded up to 20. The labels are 50, 70, 90, 110.
            max_before = (float) (Math.round((max + 10) / 10 + 0.5) * 10);
            // When the minimum is 10 or less, min_before stays 0, so the axis starts at zero.
            if (min > 10)
                min_before = (float) (Math.round((min - 10) / 10 - 0.5) * 10);
            gap = (float) (Math.round(((max_before - min_before) / 3) / 10 + 0.5) * 10);
            max_Round = max_before;

        }

        // The plotted range spans four gaps; for example, a gap of 20 gives a range of 80.
        float max_ref_CheartRen = max_Round;
        float min_ref_CheartRen = min_before;
        float range_ref_CheartRen = 4 * gap;
        float gap_ref_CheartRen = gap;

        Log.d(TAG, "max=" + max_ref_CheartRen + " " + "min=" + min_ref_CheartRen + " " + "gap=" + gap_ref_CheartRen + " rect.width()=" + m_TrendChartLabel.rect.width());


        // Four axis labels, from the lowest value upward, each one gap apart.
        List<String> labels = new ArrayList<String>();
        labels.add("" + (int) min_ref_CheartRen);
        labels.add("" + (int) (min_ref_CheartRen + gap_ref_CheartRen));
        labels.add("" + (int) (min_ref_CheartRen + 2 * gap_ref_CheartRen));
        labels.add("" + (int) (min_ref_CheartRen + 3 * gap_ref_CheartRen));

        m_TrendChartLabel.setLabel(labels);
        m_TrendChartLabel.invalidate();
        m_TrendScrollChart.setRange(Float.parseFloat(String.valueOf(range_ref_CheartRen)));
        // The value minimum passed to the scroll chart sits one gap below the lowest label; for
        // example, 50 - 20 gives 30.
        m_TrendScrollChart.setValueMin(min_ref_CheartRen - gap_ref_CheartRen);
        m_TrendScrollChart.invalidate();
    }

    /**
     * Splits on the first space and keeps characters 5 to 9 of the first part, so a first part
     * shaped like yyyy-MM-dd becomes MM-dd. The input must contain a space and a first part of at
     * least ten characters, or the indexing throws.
     */
    public String[] splitDate(String date) {

        String[] arrData = date.split(" ");
        if ((arrData[0]) != null) {
            arrData[0] = arrData[0].substring(5, 10);
        }
        if ((arrData[1]) == null) {
            arrData[1] = "";
        }

        return arrData;
    }

    /**
     * Clears the pending flag first so later updates can request again. On result "0" with a
     * positive count, it asks the user to confirm a sync whose cost is shown; confirming rechecks
     * the connection before starting the record service.
     */
    private final BroadcastReceiver onGetECGHRRecordCountByDateService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallingGetECGHRRecordCountByDateService = false;
            dismissProgressDialog();
            String strResult = intent.getExtras().getString("result");
            Log.i(TAG, "onGetECGHRRecordCountByDateService  back  result= " + strResult);
            onApiResponse(strResult);

            if (strResult.equals("0")) {
                int jsonECGHRCount = intent.getExtras().getInt("jsonECGHRCount");
                double jsonECGHRCost = intent.getExtras().getDouble("jsonECGHRCost");

                // The cast truncates and the cost is raised to at least 1, so 2.7 shows 2 and 0.4
                // shows 1.
                int cost = Math.max((int) jsonECGHRCost, 1);

                if (jsonECGHRCount > 0) {
                    LayoutInflater inflater = LayoutInflater.from(HeartRhythmChartActivity.this);
                    View view = inflater.inflate(R.layout.center_text_dialog, null);
                    TextView message = (TextView) view.findViewById(R.id.tvMessage);
                    message.setText(getString(R.string.ecg_heart_rhythm_history_sync_message, cost));

                    new AlertDialog.Builder(HeartRhythmChartActivity.this, R.style.common_dialog)
                            .setView(view)
                            .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // check internet
                                    if (commonfun.haveInternet(HeartRhythmChartActivity.this)) {
                                        CallService_GetECGHRRecordByDateService();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.strCancel, null)
                            .create()
                            .show();

                }
            }
        }
    };

    /**
     * On result "0", it redraws from the updated local data with updateScreen(false), so a
     * successful sync does not start another count request and its confirmation dialog.
     */
    private final BroadcastReceiver onGetECGHRRecordByDateServiceFromChart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            String strResult = intent.getExtras().getString("result");
            onApiResponse(strResult);

            if (strResult.equals("0"))
                updateScreen(false);
        }
    };
}
