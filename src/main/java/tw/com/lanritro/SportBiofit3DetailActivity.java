/*
 * Shows one recorded strength-training session on two pages, a text-and-list detail page and a
 * bar-chart page, switched by two tab buttons or by swiping. onCreate must build the pages before
 * it reads the record, because reading writes into views found inside the inflated pages. The
 * record comes from an Intent extra whose remark text is JSON. A session summary, one list row per
 * set, and parallel reps and weight series for the chart are all taken from that JSON. Back
 * navigation always opens the sport calendar and closes this screen.
 */
package tw.com.lanritro;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.zendarel.utility.CustomBarChart;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MyViewPagerAdapter;
import com.zendarel.utility.SportBiofit3DetailAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.lanleto.R;

public class SportBiofit3DetailActivity extends MainActivity {

    /**
     * Log tag shared by the page-building and parsing error paths.
     */
    private final String TAG = SportBiofit3DetailActivity.class.getSimpleName();
    private ViewPager mViewPager;
    /**
     * Built once in initSwitchBar and swapped between the two tab buttons to mark the current
     * page.
     */
    private Drawable selectDrawable,unselectDrawable;
    private int selectTextColor,unselectTextColor;
    private Button spDetail,spChart;
    private TextView tvRecordTime,tvSportDetail,tvHrValue,tvyLable;
    private ListView detailListView;
    private CustomBarChart sportChart;
    /**
     * One map per set for the list adapter; kept index-aligned with repsData and weightData.
     */
    private List<HashMap<String,String>> detailDataList;
    private List<Float> repsData = new ArrayList<>();
    private List<Float> weightData = new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: findViews must set mViewPager before setViewPager, setViewPager
        // must find the page views before detailDataProcess fills them, and setDetailView needs
        // the list built by detailDataProcess.
        super.onCreate(savedInstanceState);
        boolean b = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sport_biofit3_detail_atcivity);
        initTitleBarWithBackBtn(b, getString(R.string.strSport));
        findViews();
        initSwitchBar();
        setViewPager();
        setListeners();
        detailDataProcess();
        onHRClick();
        setDetailView();
    }

    private void findViews(){
        tvRecordTime = findViewById(R.id.sport_recordTime2);
        mViewPager = findViewById(R.id.vpContent2);
    }

    private void initSwitchBar() {
        CustomThemeHelper theme = CustomThemeHelper.getInstance();
        // Uses the theme's color when one is set, else the color resource, so the bar, the
        // selected tab and its text share one color.
        int switchbar_color = theme.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        View switchbar = findViewById(R.id.ll_switchbar2);
        switchbar.setBackground(commonfun.getRectDrawable(getResources(), switchbar_color, 1, 100, false));
        selectDrawable = commonfun.getRectDrawable(getResources(), switchbar_color, 0, 100, true);
        selectTextColor = theme.getColor("color_switcher_text",ContextCompat.getColor(this, R.color.switch_bar_select_text_color));
        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this,R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this,R.color.switch_bar_unselect_text_color);
        spDetail = findViewById(R.id.spDetail);
        // The detail page is first, so its tab starts selected.
        spDetail.setBackground(selectDrawable);
        spDetail.setTextColor(selectTextColor);
        spChart = findViewById(R.id.spChart);
        spChart.setBackground(unselectDrawable);
        spChart.setTextColor(unselectTextColor);
    }

    private void setViewPager(){
        MyViewPagerAdapter mViewPagerAdapter = new MyViewPagerAdapter();
        LayoutInflater mLayoutInflater = LayoutInflater.from(this);
        try {
            ArrayList<View> mList;
            mList = new ArrayList<>();
            View DetailView = mLayoutInflater.inflate(R.layout.sport_biofit3_detail, null);
            View charView = mLayoutInflater.inflate(R.layout.sport_biofit3_chart, null);
            mList.add(DetailView);
            mList.add(charView);
            // Passes the two pages to the adapter before it is attached; index 0 is the detail
            // page and index 1 the chart page.
            mViewPagerAdapter.getView(mList);
            mViewPager.setAdapter(mViewPagerAdapter);
            // Swipes also restyle the tabs, not only button taps.
            mViewPager.addOnPageChangeListener(onPageChangeListener);
            // Looks up views by position in the list, so the order in which pages are added must
            // stay the same.
            findViewPagerViews(mList);
        } catch (Exception e) {
            Log.d(TAG,"setViewPager error: "+e.toString());
        }
    }

    /**
     * Takes the detail text and list from page 0 and the chart from page 1.
     */
    private void findViewPagerViews(ArrayList<View> mList) {
        tvSportDetail = mList.get(0).findViewById(R.id.tvSportDetail);
        detailListView = mList.get(0).findViewById(R.id.biofitListView);
        sportChart = (CustomBarChart) mList.get(1).findViewById(R.id.biofit3Chart);
        tvyLable = mList.get(1).findViewById(R.id.biofit3Chart);
    }
        private void setListeners(){
        spDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });
        spChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });
    }

    /**
     * Maps page 0 to the detail tab style and page 1 to the chart tab style.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                onHRClick();
            }else if(position == 1){
                onStrClick();
            }
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };
    /**
     * Styles the detail tab as selected and the chart tab as unselected; onStrClick does the
     * reverse.
     */
    public void onHRClick(){
        spDetail.setBackground(selectDrawable);
        spDetail.setTextColor(selectTextColor);
        spChart.setBackground(unselectDrawable);
        spChart.setTextColor(unselectTextColor);
    }
    public void onStrClick(){
        spDetail.setBackground(unselectDrawable);
        spDetail.setTextColor(unselectTextColor);
        spChart.setBackground(selectDrawable);
        spChart.setTextColor(selectTextColor);
    }

    private void detailDataProcess(){
        // Reads the record passed in under the "spData" key.
        SportRecord spData = getIntent().getParcelableExtra("spData");
        // Created before the null check, so setDetailView gets an empty list when no record was
        // passed.
        detailDataList = new ArrayList<>();
        if(spData == null){
            return;
        }
        String recordTime,detailContent = null;
        try{
            // Replaces every NaN in the remark text with null before it is parsed as JSON.
            String remark = spData.getTextRemark().replace("NaN","null");
            JSONObject details= null ;
            try {
                details =  new JSONObject(remark);
                recordTime = details.getString("recordTime").replace("T"," ");
                // Cuts everything from the last colon, so a time shaped "yyyy-MM-ddTHH:mm:ss"
                // shows as "yyyy-MM-dd HH:mm". A time with no colon throws here, and the outer
                // catch ends processing.
                recordTime= recordTime.substring(0,recordTime.lastIndexOf(":"));
                tvRecordTime.setText(recordTime);
            } catch (JSONException e) {
                e.printStackTrace();
                tvRecordTime.setText("--");
                tvSportDetail.setText(getString(R.string.biofit3_formatError));
            }
            JSONArray array = details.getJSONArray("groupTotals");
            // Builds the summary, one label and value per line; a missing key throws, and the
            // outer catch ends processing before any set is read.
            detailContent = getString(R.string.biofit3_total_workoutTime) + " : " + details.getString("sportWorkoutTime")
                    +"\n "+ getString(R.string.biofit3_calories) + " : " + details.getString("calories")
                    +"\n "+ getString(R.string.biofit3_velocity) + " : " + details.getString("velocity")
                    +"\n "+ getString(R.string.biofit3_heartRate) + " : " + details.getString("heartRate")
                    +"\n "+ getString(R.string.biofit3_total_restTime) + " : " + details.getString("sportRestTime")
                    +"\n "+ getString(R.string.biofit3_trainingVolume) + " : " + details.getString("trainingVolume");
            tvSportDetail.setText(detailContent);
            Log.i(TAG,"detail = "+array.toString());
            // Each entry in groupTotals is one set, and each set becomes one list row.
            for (int i = 0; i<array.length(); i++){
                JSONObject record = array.getJSONObject(i);
                HashMap<String,String> hmGroup = new HashMap<>();
                hmGroup.put("set",record.getString("set"));
                hmGroup.put("reps",record.getString("reps"));
                hmGroup.put("weight",record.getString("weight"));
                hmGroup.put("workTimeSec",record.getString("workTimeSec"));
                hmGroup.put("restTimeSec",record.getString("restTimeSec"));
                hmGroup.put("velocity",record.getString("velocity"));
                hmGroup.put("calorie",record.getString("calorie"));
                hmGroup.put("heartRate",record.getString("heartRate"));
                float reps, weight;
                // Reps and weight are also parsed as floats for the chart; if either is not a
                // number, the loop stops, so that set and all later sets are dropped from both the
                // list and the chart.
                try {
                    reps = Float.parseFloat(record.getString("reps"));
                    weight = Float.parseFloat(record.getString("weight"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    break;
                }
                // The three lists grow together, so index i is the same set in each.
                repsData.add(reps);
                weightData.add(weight);
                detailDataList.add(hmGroup);
            }
            // The chart gets data only when at least one set parsed.
            if (!repsData.isEmpty()) {
                if(repsData != null)
                    sportChart.setCustomData(repsData,weightData);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    private void setDetailView(){
        // Shows one row per set from detailDataList.
        SportBiofit3DetailAdapter detailAdapter = new SportBiofit3DetailAdapter(this,detailDataList);
        detailListView.setAdapter(detailAdapter);
        detailListView.setClickable(false);
    }

    @Override
    protected void onTitleBackClick(View view) {
        super.onTitleBackClick(view);
        onBackPressed();
    }
    @Override
    public void onBackPressed() {
        Intent it = new Intent();
        it.setClass(SportBiofit3DetailActivity.this, SportCalendar.class);
        it.putExtra("NewOrEdit", false);
        startActivity(it);
        this.finish();
    }

}
