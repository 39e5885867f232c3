/*
 * Shows one workout record in three swipeable pages: a heart-rate line chart, a list of strength,
 * pull and push charts, and a list of every sample. onCreate runs in a fixed order. It sets up the
 * views and the switch bar, then the pager, which fills the chart and list fields. Next,
 * detailDataProcess parses the record's JSON remark into jOSummary and detailDataList, and only
 * after that are the three pages filled from that shared state. The three switch buttons only move
 * the pager, and the page-change listener recolors them. Back always leads to SportCalendar.
 */
package tw.com.lanritro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.zendarel.utility.ChartItem;
import com.zendarel.utility.CustomMarkerView;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.LineChartItem;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MyViewPagerAdapter;
import com.zendarel.utility.SportBiofitDetailAdapter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.lanleto.R;

/**
 * 運動資訊詳細
 */

public class SportBiofitDetailActivity extends MainActivity {

    //TextView
    private TextView tvRecordTime;
    private TextView tvHrValue;
    private TextView tvHrNoData;

    //Button
    private Button swHR, swStr, swDetail;

    //chart
    private LineChart hrChart;

    //listView
    private ListView strListView, detailListView;

    //其他
    private JSONObject jOSummary;
    /**
     * One map per sample, with keys recordTime, heartRate, strength, pull, push, vPull and vPush,
     * all held as strings; it is empty when no record was passed or when the first sample fails to
     * parse.
     */
    private List<HashMap<String, String>> detailDataList;

    /**
     * Built once in initSwitchBar and shared by onHRClick, onStrClick and onDetailClick, so all
     * three buttons use the same two looks.
     */
    private int selectTextColor;
    private int unselectTextColor;
    private Drawable selectDrawable;
    private Drawable unselectDrawable;

    private ViewPager mViewPager;

    private final String TAG = "SportBiofitDetailActivity";

    /**
     * 螢幕切換監聽事件
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
            // Page indexes follow the order pages are added in setViewPager: 0 is heart rate, 1 is
            // strength and 2 is detail; any other index leaves the buttons unchanged.
            if (i == 0) {
                onHRClick();
            } else if (i == 1) {
                onStrClick();
            } else if (i == 2) {
                onDetailClick();
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView; the returned flag tells
        // initTitleBarWithBackBtn whether the custom title is available.
        boolean isHasTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sport_biofit_detail_atcivity);
        // Custom Toolbar
        initTitleBarWithBackBtn(isHasTitle, getString(R.string.strSport));

        // 取得 Views 物件
        findViews();

        //init
        initSwitchBar();
        // setViewPager must run before setHrView, setStrView and setDetailView, because it assigns
        // hrChart, tvHrNoData, tvHrValue and the two list views they write to; setListeners needs
        // the buttons assigned in initSwitchBar.
        setViewPager();
        setListeners();
        // Parsing comes before the three page builders, which all read detailDataList and
        // setHrView also reads jOSummary.
        detailDataProcess();
        setRecordTime();
        setHrView(); // 第一個刷頁面
        // Reapplies the page-0 highlight directly, because the page-change listener only reports
        // later page changes, not the first page shown.
        onHRClick(); // 選取第一個
        setStrView();
        setDetailView();
    }

    private void findViews() {
        tvRecordTime = findViewById(R.id.sport_recordTime);
        mViewPager = findViewById(R.id.vpContent);
    }

    /**
     * 切換pager含色
     */
    private void initSwitchBar() {
        CustomThemeHelper themeHelper = CustomThemeHelper.getInstance();
        int iColor;

        // 背景
        iColor = themeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(SportBiofitDetailActivity.this, R.color.switch_bar_select_bg_color));
        // The bar background and the selected-button drawable both use the same theme color, with
        // the resource color passed as the default.
        findViewById(R.id.ll_switchbar).setBackground(commonfun.getRectDrawable(getResources(), iColor, 1, 100, false));
        selectDrawable = commonfun.getRectDrawable(getResources(), iColor, 0, 100, true);

        // text
        selectTextColor = themeHelper.getColor("color_switcher_text", ContextCompat.getColor(SportBiofitDetailActivity.this, R.color.switch_bar_select_text_color));
        unselectDrawable = new ColorDrawable(ContextCompat.getColor(SportBiofitDetailActivity.this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(SportBiofitDetailActivity.this, R.color.switch_bar_unselect_text_color);

        // swHR starts highlighted to match page 0, which the pager shows first.
        swHR = findViewById(R.id.swHR);
        swHR.setBackground(selectDrawable);
        swHR.setTextColor(selectTextColor);

        swStr = findViewById(R.id.swStr);
        swStr.setBackground(unselectDrawable);
        swStr.setTextColor(unselectTextColor);

        swDetail = findViewById(R.id.swDetail);
        swDetail.setBackground(unselectDrawable);
        swDetail.setTextColor(unselectTextColor);
    }

    /**
     * 換頁
     */
    private void setViewPager() {

        // The three inflated pages become pager pages 0, 1 and 2 in list order; onPageSelected and
        // findViewPagerViews both rely on this order.
        MyViewPagerAdapter adapter = new MyViewPagerAdapter();
        LayoutInflater inflater = LayoutInflater.from(this);
        try {
            ArrayList<View> list = new ArrayList<>();

            // 各頁面view
            list.add(inflater.inflate(R.layout.sport_biofit_heartrate_chart, null));
            list.add(inflater.inflate(R.layout.sport_biofit_strength_chart, null));
            list.add(inflater.inflate(R.layout.sport_biofit_detail_listview, null));

            adapter.getView(list);
            mViewPager.setAdapter(adapter);
            mViewPager.addOnPageChangeListener(onPageChangeListener);

            // get view id
            findViewPagerViews(list);

        } catch (Exception e) {
            // A failure here is only logged, so the pager is left without this adapter and
            // listener.
            Log.d(TAG, "setViewPager error: " + e.toString());
        }


    }

    /**
     * Index 0 is the heart-rate page, 1 the strength page and 2 the detail page, matching the
     * order in setViewPager.
     */
    private void findViewPagerViews(ArrayList<View> list) {
        hrChart = list.get(0).findViewById(R.id.sportHrChart);
        tvHrNoData = list.get(0).findViewById(R.id.tvHrNoData);
        tvHrValue = list.get(0).findViewById(R.id.tvHrValue);

        strListView = list.get(1).findViewById(R.id.sportStrListView);
        detailListView = list.get(2).findViewById(R.id.sportDetailListView);
    }

    /**
     * switch監聽
     */
    private void setListeners() {
        // Heart rate switch button listener
        swHR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button only moves the pager; the recoloring happens in onPageSelected.
                mViewPager.setCurrentItem(0);
            }
        });

        // strength switch button listener
        swStr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(1);
            }
        });


        // 明細 button listener
        swDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(2);
            }
        });
    }

    /**
     * 心跳點下變色
     */
    public void onHRClick() {
        // Each recolor method sets all three buttons, so the result does not depend on which
        // button was highlighted before.
        swHR.setBackground(selectDrawable);
        swHR.setTextColor(selectTextColor);

        swStr.setBackground(unselectDrawable);
        swStr.setTextColor(unselectTextColor);

        swDetail.setBackground(unselectDrawable);
        swDetail.setTextColor(unselectTextColor);
    }


    /**
     * 強度點下變色
     */
    public void onStrClick() {
        swHR.setBackground(unselectDrawable);
        swHR.setTextColor(unselectTextColor);

        swStr.setBackground(selectDrawable);
        swStr.setTextColor(selectTextColor);

        swDetail.setBackground(unselectDrawable);
        swDetail.setTextColor(unselectTextColor);
    }


    /**
     * 詳細點下變色
     */
    public void onDetailClick() {
        swHR.setBackground(unselectDrawable);
        swHR.setTextColor(unselectTextColor);

        swStr.setBackground(unselectDrawable);
        swStr.setTextColor(unselectTextColor);

        swDetail.setBackground(selectDrawable);
        swDetail.setTextColor(selectTextColor);
    }

    /**
     * Reads the SportRecord passed under "spData" and parses its text remark as JSON holding a
     * "Sum" object, a "TZ" string and a "Dtl" array; each Dtl entry becomes one string map.
     * detailDataList is created before the null check so later steps always get a list; with no
     * record it stays empty and jOSummary stays null.
     */
    private void detailDataProcess() {
        // get intent's parcelable
        SportRecord sportRecord = getIntent().getParcelableExtra("spData");

        // 初始化 detailDataList
        detailDataList = new ArrayList<>();

        if (sportRecord == null) {
            return;
        }

        try {
            // 將 sportRecord 的 remark 資料轉為 JSONObject
            JSONObject jOSport = new JSONObject(sportRecord.getTextRemark());

            // 取得 summary
            jOSummary = jOSport.getJSONObject("Sum");
            // TimeZone.getTimeZone returns GMT for an id it does not recognize, so an unknown TZ
            // still formats times, just in GMT.
            String timeZone_id = jOSport.getString("TZ");

            // Only the time of day with milliseconds is kept; for example, a TS of "3723004" in
            // GMT becomes "01:02:03.004".
            SimpleDateFormat ft = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            ft.setTimeZone(TimeZone.getTimeZone(timeZone_id));

            JSONArray jaDetail = jOSport.getJSONArray("Dtl");

            // Any exception ends the whole loop in the catch below; rows added before the failing
            // sample stay in detailDataList.
            for(int i = 0; i < jaDetail.length(); i++) {
                // 個別資料 jaDetail[i]
                JSONObject jObj = jaDetail.getJSONObject(i);

                // 解析 TS 時間戳
                long milliSeconds = Long.parseLong(jObj.getString("TS"));
                // TS is read as a string and parsed as epoch milliseconds; a non-integer value
                // throws and stops parsing at this sample.
                HashMap<String, String> sDetail = new HashMap<>();
                String timeStampString = ft.format(new Timestamp(milliSeconds));
                sDetail.put("recordTime", timeStampString);
                // Values are stored as the JSON gives them; getString throws when a key is
                // missing, which drops this sample and all later ones.
                sDetail.put("heartRate", jObj.getString("HR"));

                sDetail.put("strength", jObj.getString("Strength"));
                sDetail.put("pull", jObj.getString("Pull"));
                sDetail.put("push", jObj.getString("Push"));
                sDetail.put("vPull", jObj.getString("vPull"));
                sDetail.put("vPush", jObj.getString("vPush"));

                Log.d(TAG, "強度：" + jObj.getString("Strength"));
                // add detailDataList
                detailDataList.add(sDetail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setRecordTime() {
        try {
            // SDT is shown as-is; a missing key or a null jOSummary is only logged, leaving the
            // layout's own text.
            String recordTime = jOSummary.getString("SDT");
            tvRecordTime.setText(recordTime);
        } catch (Exception e) {
            Log.d(TAG, "setRecordTime error: " + e.toString());
        }
    }

    /**
     * Combines the W, T and C summary values through getAvgHr, then either shows the no-data label
     * or sets up and fills hrChart from detailDataList.
     */
    private void setHrView() {
        String avgHrStr = "0";
        String maxHrStr = "0";
        String minHrStr = "0";

        try {
            String wAvgHR = "0";
            String tAvgHR = "0";
            String cAvgHR = "0";

            String wMaxHR = "0";
            String tMaxHR = "0";
            String cMaxHR = "0";

            String wMinHR = "0";
            String tMinHR = "0";
            String cMinHR = "0";


            // A missing key keeps "0", which getAvgHr treats as absent.
            if (jOSummary.has("WAvgHR"))
                wAvgHR = jOSummary.getString("WAvgHR");
            if (jOSummary.has("TAvgHR"))
                tAvgHR = jOSummary.getString("TAvgHR");
            if (jOSummary.has("CAvgHR"))
                cAvgHR = jOSummary.getString("CAvgHR");

            if (jOSummary.has("WMaxHR"))
                wMaxHR = jOSummary.getString("WMaxHR");
            if (jOSummary.has("TMaxHR"))
                tMaxHR = jOSummary.getString("TMaxHR");
            if (jOSummary.has("CMaxHR"))
                cMaxHR = jOSummary.getString("CMaxHR");

            if (jOSummary.has("WMinHR"))
                wMinHR = jOSummary.getString("WMinHR");
            if (jOSummary.has("TMinHR"))
                tMinHR = jOSummary.getString("TMinHR");
            if (jOSummary.has("CMinHR"))
                cMinHR = jOSummary.getString("CMinHR");

            // The max and min figures also go through getAvgHr, so each shown value is the mean of
            // its nonzero W, T and C values.
            avgHrStr = getAvgHr(wAvgHR, tAvgHR, cAvgHR);
            maxHrStr = getAvgHr(wMaxHR, tMaxHR, cMaxHR);
            minHrStr = getAvgHr(wMinHR, tMinHR, cMinHR);

        } catch (Exception e) {
            // Any failure lands here, including a null jOSummary when no record was passed; the
            // average then reads "0", which leads to the no-data label below.
            Log.d(TAG, "setHrView error: " + e.toString());
            minHrStr = "0";
            avgHrStr = "0";
        }

        // Only the average decides; when it is "0" the chart is hidden and never given data.
        if (avgHrStr.equals("0")) {
            hrChart.setVisibility(View.INVISIBLE);
            tvHrNoData.setVisibility(View.VISIBLE);
            return;
        }

        // 平均 / 最小 / 最大
        StringBuilder sbTemp = new StringBuilder().append(getResources().getString(R.string.heart_rate_average)).append("=").append(avgHrStr).
                append(", ").append(getResources().getString(R.string.heart_rate_minimum)).append("=").append(minHrStr).
                append(", ").append(getResources().getString(R.string.heart_rate_maxmum)).append("=").append(maxHrStr);
        tvHrValue.setText(sbTemp.toString());

        tvHrNoData.setVisibility(View.GONE);
        hrChart.setVisibility(View.VISIBLE);

        hrChart.getDescription().setEnabled(false);
        hrChart.setDrawGridBackground(false);

        XAxis xAxis = hrChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // The axis starts at 1 because the entry index below starts at 1.
        xAxis.setAxisMinimum(1f);
        xAxis.setDrawAxisLine(true);

        YAxis rightAxis = hrChart.getAxisRight();
        rightAxis.setEnabled(false);


        ArrayList<Entry> v = new ArrayList<>();
        String yData;
        // The index grows only for kept samples, so zero or missing heart rates leave no gap:
        // rates "80", "0", "90" give the points (1,80) and (2,90).
        int index = 1;

        for (int i = 0; i < detailDataList.size(); i++) {
            HashMap<String, String> sTempDetail = detailDataList.get(i);
            yData = sTempDetail.get("heartRate");
            if ((yData != null) && !yData.equals("0")) {
                v.add(new Entry(index, Integer.parseInt(yData)));
                index++;
            }
        }

        LineDataSet set1 = new LineDataSet(v, getResources().getString(R.string.heart_rate));
        set1.setLineWidth(2.5f);
        set1.setCircleRadius(4.5f);
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setDrawValues(false);

        // The marker shows a tapped point's value; setChartView gives it the chart so it can stay
        // inside the chart's bounds.
        CustomMarkerView mv = new CustomMarkerView(SportBiofitDetailActivity.this, R.layout.customer_marker_view);
        mv.setChartView(hrChart); // For bounds control
        hrChart.setMarker(mv);

        LineData lineData = new LineData(set1);
        hrChart.setData(lineData);
    }


    /**
     * 強度
     */
    private void setStrView() {
        // Five series are built with x set to i + 1, the sample's position in detailDataList, so
        // skipped samples leave gaps, unlike in the heart-rate chart.
        ArrayList<Entry> strList = new ArrayList<>();
        ArrayList<Entry> pullList = new ArrayList<>();
        ArrayList<Entry> vPullList = new ArrayList<>();
        ArrayList<Entry> pushList = new ArrayList<>();
        ArrayList<Entry> vPushList = new ArrayList<>();

        String strStr = null;
        String pullStr = null;
        String vPullStr = null;
        String pushStr = null;
        String vPushStr = null;

        for (int i = 0; i < detailDataList.size(); i++) {
            HashMap<String, String> sTempDetail = detailDataList.get(i);
            if (sTempDetail.containsKey("strength")) {
                strStr = sTempDetail.get("strength");

                if (strStr != null) {
                    try {
                        // A strength value that does not parse as a float is logged and skipped,
                        // and the loop goes on.
                        strList.add(new Entry((i + 1), Float.parseFloat(strStr)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

            // Pull is parsed as an int and vPull as a float in one try: if pull fails neither is
            // added, and if vPull fails the pull point stays without a matching vPull point.
            if (sTempDetail.containsKey("pull") && sTempDetail.containsKey("vPull")) {
                pullStr = sTempDetail.get("pull");
                vPullStr = sTempDetail.get("vPull");

                if ((pullStr != null) && (vPullStr != null)) {
                    try {
                        pullList.add(new Entry((i + 1), Integer.parseInt(pullStr)));
                        vPullList.add(new Entry((i + 1), Float.parseFloat(vPullStr)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

            // Push and vPush follow the same paired rule as pull and vPull.
            if (sTempDetail.containsKey("push") && sTempDetail.containsKey("vPush")) {
                pushStr = sTempDetail.get("push");
                vPushStr = sTempDetail.get("vPush");

                if ((pushStr != null) && (vPushStr != null)) {
                    try {
                        pushList.add(new Entry((i + 1), Integer.parseInt(pushStr)));
                        vPushList.add(new Entry((i + 1), Float.parseFloat(vPushStr)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        }

        // The three chart rows appear in this order: strength, then pull with vPull, then push
        // with vPush.
        ArrayList<ChartItem> list = new ArrayList<>();
        list.add(new LineChartItem(getStrLineData(strList), getApplicationContext()));
        list.add(new LineChartItem(getPullLineData(pullList, vPullList), getApplicationContext()));
        list.add(new LineChartItem(getPushLineData(pushList, vPushList), getApplicationContext()));

        ChartDataAdapter cda = new ChartDataAdapter(getApplicationContext(), list);
        strListView.setAdapter(cda);
    }

    /**
     * 強度 line chart 資料
     */
    private LineData getStrLineData(ArrayList<Entry> strList) {
        // A single dataset with the library's default color, since it is the only line in its
        // chart.
        LineDataSet strSet = new LineDataSet(strList, getResources().getString(R.string.strength));
        strSet.setLineWidth(2.5f);
        strSet.setCircleRadius(4.5f);
        strSet.setHighLightColor(Color.rgb(244, 117, 117));
        strSet.setDrawValues(false);

        return new LineData(strSet);
    }

    private LineData getPullLineData(ArrayList<Entry> vPullList, ArrayList<Entry> _vPullList) {
        // The first argument receives pullList and the second vPullList from setStrView; the
        // colors at indexes 0 and 1 keep the two lines apart.
        LineDataSet pullSet = new LineDataSet(vPullList, getResources().getString(R.string.resist_pull));
        pullSet.setLineWidth(2.5f);
        pullSet.setCircleRadius(4.5f);
        pullSet.setHighLightColor(Color.rgb(244, 117, 117));
        pullSet.setDrawValues(false);
        pullSet.setColor(ColorTemplate.VORDIPLOM_COLORS[0]);
        pullSet.setCircleColor(ColorTemplate.VORDIPLOM_COLORS[0]);

        LineDataSet vPullSet = new LineDataSet(_vPullList, getResources().getString(R.string.velocity_pull));
        vPullSet.setLineWidth(2.5f);
        vPullSet.setCircleRadius(4.5f);
        vPullSet.setHighLightColor(Color.rgb(244, 117, 117));
        vPullSet.setDrawValues(false);
        vPullSet.setColor(ColorTemplate.VORDIPLOM_COLORS[1]);
        vPullSet.setCircleColor(ColorTemplate.VORDIPLOM_COLORS[1]);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(pullSet); // add the datasets
        dataSets.add(vPullSet);

        // create a data object with the datasets
        return new LineData(dataSets);
    }

    private LineData getPushLineData(ArrayList<Entry> vPushList, ArrayList<Entry> _vPushList) {
        // Push and vPush take the colors at indexes 2 and 3, so the four resistance lines in the
        // pull and push charts all differ.
        LineDataSet pushSet = new LineDataSet(vPushList, getResources().getString(R.string.resist_push));
        pushSet.setLineWidth(2.5f);
        pushSet.setCircleRadius(4.5f);
        pushSet.setHighLightColor(Color.rgb(244, 117, 117));
        pushSet.setColor(ColorTemplate.VORDIPLOM_COLORS[2]);
        pushSet.setCircleColor(ColorTemplate.VORDIPLOM_COLORS[2]);
        pushSet.setDrawValues(false);

        LineDataSet vPushSet = new LineDataSet(_vPushList, getResources().getString(R.string.velocity_push));
        vPushSet.setLineWidth(2.5f);
        vPushSet.setCircleRadius(4.5f);
        vPushSet.setHighLightColor(Color.rgb(244, 117, 117));
        vPushSet.setColor(ColorTemplate.VORDIPLOM_COLORS[3]);
        vPushSet.setCircleColor(ColorTemplate.VORDIPLOM_COLORS[3]);
        vPushSet.setDrawValues(false);


        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(pushSet); // add the datasets
        dataSets.add(vPushSet);

        // create a data object with the datasets
        return new LineData(dataSets);

    }

    /**
     * Resource id 0 is passed because each ChartItem builds its own row view in getView.
     */
    private static class ChartDataAdapter extends ArrayAdapter<ChartItem> {

        ChartDataAdapter(Context context, List<ChartItem> objects) {
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // View creation and reuse are handed to the ChartItem itself, passing the convertView
            // so it can reuse it.
            return getItem(position).getView(position, convertView, getContext());
        }

        @Override
        public int getItemViewType(int position) {
            // return the views type
            ChartItem ci = getItem(position);
            // A null item reports type 0; Android requires every type returned here to be below
            // getViewTypeCount.
            return (ci != null) ? ci.getItemType() : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Fixed at 3 item types, the range that getItemViewType results must stay within.
            return 3; // we have 3 different item-types
        }
    }


    private void setDetailView() {
        // The adapter gets the same list instance that the charts were built from.
        SportBiofitDetailAdapter adapter = new SportBiofitDetailAdapter(SportBiofitDetailActivity.this, detailDataList);

        detailListView.setAdapter(adapter);
        detailListView.setClickable(false);

    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        // The title-bar back button goes through the same path as the system back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back always opens SportCalendar with NewOrEdit set to false and finishes this screen,
        // instead of just returning to the previous one.
        Intent oIntent = new Intent();
        oIntent.setClass(this, SportCalendar.class);
        oIntent.putExtra("NewOrEdit", false);
        startActivity(oIntent);
        finish();
    }

    /**
     * Treats "0" as missing, sums the other values and divides by their count with integer
     * division: "120", "0", "131" gives 251 / 2 = "125". It returns "0" when all three are "0". A
     * non-numeric value throws NumberFormatException.
     */
    public String getAvgHr(String w, String t, String c) {

        int cnt = 0;
        int total = 0;

        String num = "0";
        if (!w.equals("0")) {
            total = total + Integer.parseInt(w);
            cnt = cnt + 1;
        }
        if (!t.equals("0")) {
            total = total + Integer.parseInt(t);
            cnt = cnt + 1;
        }
        if (!c.equals("0")) {
            total = total + Integer.parseInt(c);
            cnt = cnt + 1;
        }

        if (cnt != 0)
            num = String.valueOf(total / cnt);

        return num;
    }

}
