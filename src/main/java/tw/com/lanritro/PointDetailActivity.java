/*
 * Shows the user's point balance and three pages of point history (earned, used and expiring) in a
 * ViewPager, with a three-button switch bar above it. When online, onCreate starts the rule
 * service. Its broadcast starts the point service, and the point broadcast updates the header
 * totals, caches them, and loads the relevant page's month of records from the local database
 * through setView and showData. Tapping a list footer requests the previous month. The type field
 * and each page's date, more-count and no-more fields carry state from a request to its broadcast.
 * Offline, pages are filled from the local database only, and the expiry page is reloaded from the
 * database each time it is selected.
 */
package tw.com.lanritro;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.zendarel.entity.CommonFunction;
import com.zendarel.service.GetPointInfoService;
import com.zendarel.service.GetRuleInfoService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MyViewPagerAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.meldarix.wghserieslibrary.entity.PointInfo;
import tw.com.lanleto.R;

/**
 * 我的點數頁面
 */
public class PointDetailActivity extends MainActivity implements ViewPager.OnPageChangeListener, onUpdateTimeListener {

    private final String TAG = "PointDetailActivity";

    //GetRuleInfo與GetPointInfo傳送廣播用的ACTION
    public static String GetRuleInfoService = "WowGoHealth_GET_RULE_INFO_SERVICE";
    /**
     * Both actions are used twice: as the broadcast filters registered in setIntentFilter, and as
     * the strings the receiver compares each incoming action against.
     */
    public static String GetPointInfoService = "WowGoHealth_GET_POINT_INFO_SERVICE";
    /**
     * One receiver instance handles both actions. It is registered twice on the application
     * context in setIntentFilter and unregistered once in onDestroy, which removes both
     * registrations.
     */
    private ResponseReceiver receiver;

    /**
     * Colors and backgrounds for selected and unselected switch-bar buttons. They are built once
     * in initSwitchBar and reused by setEarnedBtn, setUsedBtn and setDeadlineBtn.
     */
    private int selectTextColor, unselectTextColor;
    private Drawable selectDrawable, unselectDrawable;
    /**
     * Shown while the rule and point services run. It is cancelled on a rule failure, after every
     * point broadcast, and in onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Backing lists for the three pages. Each adapter keeps a reference to the same list object,
     * so the activity changes these lists in place and then calls notifyDataSetChanged.
     */
    private ArrayList<PointInfo> rewardRecord;
    private ArrayList<PointInfo> redeemRecord;
    private ArrayList<PointInfo> EXPDateRecord;
    private TextView tv_point_value, tv_show_date, tvEarned, tvUsed;
    private ListView reward_list, redeem_list, EXPDate_list;
    private DetailAdapter rewardAdapter, redeemAdapter, EXPDateAdapter;
    private Button earnedBtn, usedBtn, deadlineBtn;
    private ViewPager pointsViewPager;
    /**
     * Last page index handled by onPageSelected, so a repeated selection of the same page does not
     * redo its button and data work.
     */
    private int currentView = 0;

    private View rewardView, redeemView, EXPDateView;
    /**
     * Page indexes inside the ViewPager. They must match the order in which the three views are
     * added to the pager in onCreate.
     */
    private final int REWARD_VIEW = 0, REDEEM_VIEW = 1, EXP_DATE_VIEW = 2;

    /**
     * Type codes sent to the point service and used as adapter flags. 1, 2 and 4 are separate
     * bits, and ALL is 3, the reward and redeem bits together; ALL is used for the first request
     * after the rule broadcast, which fills both pages.
     */
    public static int REWARD_TYPE = 1, REDEEM_TYPE = 2, EXP_DATE_TYPE = 4, ALL = 3;

    private LinearLayout EXPDate_lin;

    /**
     * Language-region tag from getLanguage, used to look up rule descriptions in the local
     * database.
     */
    private String language;

    /**
     * The yyyy-MM prefix of the last month computed by getDate or shown by showData; both methods
     * overwrite it as a side effect.
     */
    private String currentDate;
    /**
     * Records which request is outstanding: ALL after the rule broadcast, or the page type after a
     * footer tap. The point broadcast reads it to decide which counts and dates to take from the
     * intent and which page to refresh.
     */
    private int type;

    // 各自最後一個頁面下方View的layout物件
    private LinearLayout reward_foot_more_lin, reward_foot_noData_lin, reward_foot_loading_lin;
    private LinearLayout redeem_foot_more_lin, redeem_foot_noData_lin, redeem_foot_loading_lin;

    /**
     * Set once setView is given an empty date. After that, footer taps on that page are ignored
     * and setView no longer loads it.
     */
    private boolean rewardNoMore = false;
    private boolean redeemNoMore = false;

    /**
     * Further-record counts from the point service's rewardMore and redeemMore extras. A footer
     * tap only sends a new request while the count is above zero, and showData uses the count to
     * choose between the show-more and no-data footer rows.
     */
    private int rewardMore = 0;
    private int redeemMore = 0;

    private LinearLayout reward_lin;
    private LinearLayout redeem_lin;

    /**
     * Start date, in yyyy-MM-dd, of the oldest month loaded on each page, or empty before any data
     * arrives. getDate steps back one month from it for the next footer request.
     */
    private String currentRewardDate = "";
    private String currentRedeemDate = "";

    /**
     * Builds the pages and starts the first load. init must run before initCustomerStyle and
     * setIntentFilter, because they use the text views and the receiver it creates. The receiver
     * is registered before any service is started, so it is ready when the first broadcast comes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_detail);

        //新增功能列Module
        LinearLayout ll_tabBar = findViewById(R.id.ll_tabbar);
        initBottomTabBar(ll_tabBar, 6);
        init();
        initSwitchBar();
        initCustomerStyle();

        setIntentFilter();//設定service會發broadcast的intent

        MyViewPagerAdapter pagerAdapter = new MyViewPagerAdapter();
        LayoutInflater inflater = LayoutInflater.from(this);
        try {
            rewardView = inflater.inflate(R.layout.point_earned_list, null);
            redeemView = inflater.inflate(R.layout.point_used_list, null);
            EXPDateView = inflater.inflate(R.layout.point_deadline_list, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The page order in this list must match REWARD_VIEW, REDEEM_VIEW and EXP_DATE_VIEW,
        // because page positions are compared against those constants.
        ArrayList<View> mViewList = new ArrayList<>();
        mViewList.add(rewardView);
        mViewList.add(redeemView);
        mViewList.add(EXPDateView);
        pagerAdapter.getView(mViewList);
        pointsViewPager.setAdapter(pagerAdapter);
        // Swipes reach onPageSelected, which keeps the switch bar in step with the visible page.
        pointsViewPager.addOnPageChangeListener(this);

        // Each history list gets its own footer from the same layout. The footer has three rows
        // (show-more, no-data and loading), and showData and the click handlers switch between
        // them.
        View reward_footView = inflater.inflate(R.layout.main_footview, null);
        reward_foot_more_lin = (LinearLayout) reward_footView.findViewById(R.id.show_more_lin);
        reward_foot_noData_lin = (LinearLayout) reward_footView.findViewById(R.id.noData_lin);
        reward_foot_loading_lin = (LinearLayout) reward_footView.findViewById(R.id.loading_lin);

        View redeem_footView = inflater.inflate(R.layout.main_footview, null);
        redeem_foot_more_lin = (LinearLayout) redeem_footView.findViewById(R.id.show_more_lin);
        redeem_foot_noData_lin = (LinearLayout) redeem_footView.findViewById(R.id.noData_lin);
        redeem_foot_loading_lin = (LinearLayout) redeem_footView.findViewById(R.id.loading_lin);

        // 點數累計頁面
        reward_lin = rewardView.findViewById(R.id.reward_lin);
        rewardAdapter = new DetailAdapter(this, REWARD_TYPE, rewardRecord);
        reward_list = rewardView.findViewById(R.id.reward_list);
        // The footer sits after the adapter's rows, so its click position equals
        // rewardRecord.size(). That is how the listener below recognizes a footer tap.
        reward_list.addFooterView(reward_footView);
        reward_list.setAdapter(rewardAdapter);
        /*OnItemClick event*/
        reward_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a footer tap on a page that may still have more data is handled. Online,
                // with more records reported, the footer switches to its loading row and the
                // previous month is requested; type is set so the broadcast knows which page
                // asked. Offline, the previous month's start date is computed and shown from the
                // local database.
                if (position == rewardRecord.size() && !rewardNoMore) {
                    if (commonfun.haveInternet(PointDetailActivity.this)) {
                        if (rewardMore > 0) {
                            reward_foot_loading_lin.setVisibility(View.VISIBLE);
                            reward_foot_more_lin.setVisibility(View.GONE);
                            reward_foot_noData_lin.setVisibility(View.GONE);

                            startGetPointInfoService(-1, currentRewardDate, REWARD_TYPE);
                            type = REWARD_TYPE;
                        }
                    } else {
                        // Element 0 is the start date of the month before currentRewardDate.
                        // setView stores it as the new currentRewardDate, so each offline tap
                        // moves one more month back.
                        setView(getDate(-1, currentRewardDate, REWARD_TYPE).get(0), REWARD_TYPE, rewardNoMore);
                    }
                }
            }
        });

        // 點數扣除頁面
        redeem_lin = redeemView.findViewById(R.id.redeem_lin);
        redeemAdapter = new DetailAdapter(this, REDEEM_TYPE, redeemRecord);
        redeem_list = (ListView) redeemView.findViewById(R.id.redeem_list);
        redeem_list.addFooterView(redeem_footView);
        redeem_list.setAdapter(redeemAdapter);
        /*OnItemClick event*/
        redeem_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same footer handling as the reward list, using the redeem fields and
                // REDEEM_TYPE.
                if (position == redeemRecord.size() && !redeemNoMore) {
                    if (commonfun.haveInternet(PointDetailActivity.this)) {
                        if (redeemMore > 0) {
                            redeem_foot_loading_lin.setVisibility(View.VISIBLE);
                            redeem_foot_more_lin.setVisibility(View.GONE);
                            redeem_foot_noData_lin.setVisibility(View.GONE);

                            startGetPointInfoService(-1, currentRedeemDate, REDEEM_TYPE);
                            type = REDEEM_TYPE;
                        }
                    } else {
                        setView(getDate(-1, currentRedeemDate, REDEEM_TYPE).get(0), REDEEM_TYPE, redeemNoMore);
                    }
                }

            }
        });

        // 到期時間頁面
        EXPDate_lin = EXPDateView.findViewById(R.id.EXPDate_lin);
        // The expiry list has no footer and no click handling; setDeadlineBtn fills it.
        EXPDateAdapter = new DetailAdapter(this, EXP_DATE_TYPE, EXPDateRecord);
        EXPDate_list = (ListView) EXPDateView.findViewById(R.id.EXPDate_list);
        EXPDate_list.setAdapter(EXPDateAdapter);

        // Online, the rule service runs first, and its broadcast leads to the point request.
        // Offline, cached totals fill the header. currentRewardDate is still empty here, so
        // setView marks the reward page as having no more data, and showData shows its no-data
        // footer and empty-state view.
        if (commonfun.haveInternet(PointDetailActivity.this)) {
            startGetRuleInfoService();
        } else {
            setHeadValue();
            setView(currentRewardDate, REWARD_TYPE, rewardNoMore);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Cancels a visible progress dialog so it does not outlive the activity, then unregisters the
     * receiver. unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, and the catch absorbs it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        try {
            // 廣播接收者是註冊在ApplicationContext上
            getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Back always opens MyMainPage and finishes this activity, instead of returning to whatever
     * screen was below it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(PointDetailActivity.this, MyMainPage.class);
        startActivity(intent);
        finish();
    }

    /**
     * Creates the receiver and the three empty record lists before onCreate hands those lists to
     * the adapters, so the adapters and the activity share the same list objects.
     */
    private void init() {
        tv_point_value = (TextView) findViewById(R.id.tv_point_value);
        tv_show_date = (TextView) findViewById(R.id.tv_show_date);
        tvEarned = (TextView) findViewById(R.id.tvEarned);
        tvUsed = (TextView) findViewById(R.id.tvUsed);
        pointsViewPager = (ViewPager) findViewById(R.id.pointsViewPager);
        receiver = new ResponseReceiver();
        rewardRecord = new ArrayList<>();
        redeemRecord = new ArrayList<>();
        EXPDateRecord = new ArrayList<>();

        // 語系
        language = getLanguage();
    }

    /**
     * Theme colors come from CustomThemeHelper, with resource colors as fallbacks. The earned
     * button starts selected to match page 0, which the pager shows first.
     */
    private void initSwitchBar() {
        CustomThemeHelper themeHelper = CustomThemeHelper.getInstance();

        //上方Button Bar
        int switchSelectDrawableColor = themeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        int transparentColor = 0;
        selectDrawable = commonfun.getRectDrawable(getResources(), switchSelectDrawableColor, transparentColor, 100, true);
        selectTextColor = themeHelper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));

        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        earnedBtn = (Button) findViewById(R.id.earnedBtn);
        earnedBtn.setBackground(selectDrawable);
        earnedBtn.setTextColor(selectTextColor);

        usedBtn = (Button) findViewById(R.id.usedBtn);
        usedBtn.setBackground(unselectDrawable);
        usedBtn.setTextColor(unselectTextColor);

        deadlineBtn = (Button) findViewById(R.id.deadlineBtn);
        deadlineBtn.setBackground(unselectDrawable);
        deadlineBtn.setTextColor(unselectTextColor);
    }

    /**
     * Applies theme colors and icons to the header, the use-terms button and the earned and used
     * totals. It needs init to have found tv_point_value, tvEarned and tvUsed first.
     */
    private void initCustomerStyle() {

        TextView tv_point_Title = (TextView) findViewById(R.id.tv_point_title);
        int titleTextColor = CustomThemeHelper.getInstance().getColor("color_title_text", ContextCompat.getColor(this, R.color.theme_title_text_color));
        tv_point_Title.setTextColor(titleTextColor);
        tv_point_value.setTextColor(titleTextColor);

        int titleBgColor = CustomThemeHelper.getInstance().getColor("color_title_background", ContextCompat.getColor(this, R.color.theme_title_bg_color));
        tv_point_Title.setBackgroundColor(titleBgColor);
        tv_point_value.setBackgroundColor(titleBgColor);

        int btnTextColor = CustomThemeHelper.getInstance().getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        Button btnUseTerms = (Button) findViewById(R.id.btnUseTerms);
        btnUseTerms.setTextColor(btnTextColor);
        Drawable drawable = commonfun.getRectDrawable(getResources(), btnTextColor, 1, 100, false);
        btnUseTerms.setBackground(drawable);

        int textColor = CustomThemeHelper.getInstance().getColor("color_points_text", ContextCompat.getColor(this, R.color.point_detail_text_color));
        tvEarned.setTextColor(textColor);
        tvUsed.setTextColor(textColor);

        ImageView iv_got = (ImageView) findViewById(R.id.iv_got);
        Bitmap bitmap_got = CustomThemeHelper.getInstance().getBitmap("pointsIcon_Got", R.drawable.icon_got);
        iv_got.setImageBitmap(bitmap_got);

        ImageView iv_used = (ImageView) findViewById(R.id.iv_used);
        Bitmap bitmap_used = CustomThemeHelper.getInstance().getBitmap("pointsIcon_Use", R.drawable.icon_use);
        iv_used.setImageBitmap(bitmap_used);
    }

    // 取得語系與地區
    private String getLanguage() {
        // Joins the language code with the lower-cased country code, so a Taiwan Chinese locale
        // gives zh-tw. A locale with no country gives a trailing hyphen, as in en-.
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * Registers the one receiver for both service actions with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps are not delivered to it. It is registered on the application
     * context, which is why onDestroy must unregister it explicitly.
     */
    private void setIntentFilter() {
        IntentFilter intentFilter;

        intentFilter = new IntentFilter(GetRuleInfoService);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        intentFilter = new IntentFilter(GetPointInfoService);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // 啟動GetRuleInfo去處理Rule的資料(下載與資料庫更新)
    private void startGetRuleInfoService() {
        // This show overload makes the dialog indeterminate and not cancelable by the user. It
        // stays until the receiver or onDestroy cancels it, and a rule success leaves it up until
        // the point broadcast arrives.
        progressDialog = ProgressDialog.show(PointDetailActivity.this, "", getResources().getString(R.string.processing), true);
        Intent intent = new Intent(PointDetailActivity.this, GetRuleInfoService.class);
        startService(intent);
    }

    // 啟動GetPointInfo去下載點數的資料
    private void startGetPointInfoService(int setMonth, String cmpDate, int pointsType) {
        // getDate returns the start date, end date and stored version for the month setMonth away
        // from cmpDate. Both page dates are sent whatever the type, and the receiver later reads
        // extras with the same names back from the point broadcast.
        ArrayList<String> list = getDate(setMonth, cmpDate, pointsType);
        Intent intent = new Intent(PointDetailActivity.this, GetPointInfoService.class);
        intent.putExtra("startDate", list.get(0));
        intent.putExtra("endDate", list.get(1));
        intent.putExtra("version", list.get(2));
        intent.putExtra("currentRewardDate", currentRewardDate);
        intent.putExtra("currentRedeemDate", currentRedeemDate);
        intent.putExtra("type", pointsType);
        Log.d(TAG, "currentRewardDate = " + currentRewardDate + ", currentRedeemDate = " + currentRedeemDate + ", type = " + pointsType + ", version = " + list.get(2));
        startService(intent);
    }

    /**
     * Builds the date range in yyyy-MM-dd. The Calendar starts at the current time, or at cmpDate
     * when cmpDate is non-empty and parses; a parse failure is only logged, and the current time
     * is kept.
     */
    private ArrayList<String> getDate(int setMonth, String cmpDate, int pointsType) {
        ArrayList<String> arrayList = new ArrayList<>();
        String startDate, endDate, version;
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final Calendar myCal = Calendar.getInstance();
        if (!cmpDate.equals("")) {
            try {
                Date myDate = sdFormat.parse(cmpDate);
                if (myDate != null)
                myCal.setTime(myDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        // Shifting by setMonth and then pinning day 1 gives the start date, and getActualMaximum
        // gives the month's real last day. For example, a cmpDate in March with setMonth -1 gives
        // the first of February and the 28th or 29th.
        myCal.add(Calendar.MONTH, setMonth);
        myCal.set(Calendar.DAY_OF_MONTH, 1);
        startDate = sdFormat.format(myCal.getTime());
        arrayList.add(startDate);
        myCal.set(Calendar.DAY_OF_MONTH, myCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        endDate = sdFormat.format(myCal.getTime());
        arrayList.add(endDate);

        // Sets currentDate to the yyyy-MM prefix as a side effect, and uses it to fetch the cached
        // version for that month and type, returned as the third entry.
        currentDate = startDate.substring(0, 7);

        version = dbHelper.selectVersionByPointInfo(currentDate, pointsType);

        arrayList.add(version);

        Log.d(TAG, "getDate() startDate = " + startDate + ", endDate = " + endDate + ", version = " + version);

        return arrayList;
    }

    //(達之路說明文字)
    public void onUseTermClick(View view) {
        if(commonfun.haveInternet(PointDetailActivity.this)){
            Intent intent = new Intent();
            intent.setClass(PointDetailActivity.this, PointUseTermActivity.class);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(PointDetailActivity.this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        }
    }

    //(點數累計、點數扣除、到期時間按鈕切換)
    public void ClickBtn(View view) {
        // Each button restyles the switch bar and moves the pager. When the page changes, the move
        // also fires onPageSelected, which runs the same button method again.
        int id = view.getId();

        // 點數累計
        if (id == R.id.earnedBtn) {
            setEarnedBtn();
            pointsViewPager.setCurrentItem(0);

        // 點數扣除
        } else if (id == R.id.usedBtn) {
            setUsedBtn();
            pointsViewPager.setCurrentItem(1);

        } else if (id == R.id.deadlineBtn) {
            setDeadlineBtn();
            pointsViewPager.setCurrentItem(2);
        }
    }

    private void setEarnedBtn() {

        earnedBtn.setBackground(selectDrawable);
        earnedBtn.setTextColor(selectTextColor);

        usedBtn.setBackground(unselectDrawable);
        usedBtn.setTextColor(unselectTextColor);

        deadlineBtn.setBackground(unselectDrawable);
        deadlineBtn.setTextColor(unselectTextColor);
    }

    /**
     * Besides restyling, this fills the redeem page from the local database when its list is still
     * empty, using the redeem page's current date and no-more flag.
     */
    private void setUsedBtn() {

        earnedBtn.setBackground(unselectDrawable);
        earnedBtn.setTextColor(unselectTextColor);

        usedBtn.setBackground(selectDrawable);
        usedBtn.setTextColor(selectTextColor);

        deadlineBtn.setBackground(unselectDrawable);
        deadlineBtn.setTextColor(unselectTextColor);

        // 如果沒有資料就向Server端要資料
        if (redeemRecord.size() ==0) {
            setView(currentRedeemDate, REDEEM_TYPE, redeemNoMore);
        }

    }

    /**
     * Reloads the expiry list from the database on every selection, using the current time string
     * from CommonFunction. Clearing and refilling the same list keeps the adapter's reference
     * valid, and an empty result shows the empty-state view instead of the list.
     */
    private void setDeadlineBtn() {

        earnedBtn.setBackground(unselectDrawable);
        earnedBtn.setTextColor(unselectTextColor);

        usedBtn.setBackground(unselectDrawable);
        usedBtn.setTextColor(unselectTextColor);

        deadlineBtn.setBackground(selectDrawable);
        deadlineBtn.setTextColor(selectTextColor);

        String now = CommonFunction.getDateTime();

        ArrayList<PointInfo> getEXPDateRecord = dbHelper.getPointEXPInfo(now);

        EXPDateRecord.clear();
        EXPDateRecord.addAll(getEXPDateRecord);

        if (EXPDateRecord.size() > 0) {
            EXPDateAdapter.notifyDataSetChanged();
            EXPDate_lin.setVisibility(View.GONE);
            EXPDate_list.setVisibility(View.VISIBLE);
        } else {
            EXPDate_lin.setVisibility(View.VISIBLE);
            EXPDate_list.setVisibility(View.GONE);
        }

    }

    //could use to switch the view when scrolling viewPager
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Runs the button method for the newly selected page, which for the used and expiry pages also
     * loads data. currentView is updated last, so a repeat call for the same page is skipped.
     */
    @Override
    public void onPageSelected(int position) {

        if (currentView != position) {

            switch (position) {
                case REWARD_VIEW:
                    setEarnedBtn();
                    pointsViewPager.setCurrentItem(REWARD_VIEW);
                    break;

                case REDEEM_VIEW:
                    setUsedBtn();
                    pointsViewPager.setCurrentItem(REDEEM_VIEW);
                    break;

                case EXP_DATE_VIEW:
                    setDeadlineBtn();
                    pointsViewPager.setCurrentItem(EXP_DATE_VIEW);
                    break;
            }

            currentView = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /*
     * 顯示資料
     */
    private void showData(String showDate, int type, int more) {
        String ruleDesc="";
        ArrayList<PointInfo> record;

        if (type == REWARD_TYPE) {
            if (!showDate.equals("")) {
                // substring(0, 7) needs showDate to be at least seven characters, the yyyy-MM
                // prefix of a stored start date.
                currentDate = showDate.substring(0, 7);
                record = dbHelper.getPointRecord(currentDate, "1");
                Log.d(TAG, "record = " + record.size());
                if (record.size() > 0) {
                    for (int i = 0; i < record.size(); i++) {
                        ruleDesc = dbHelper.getRuleDesc(record.get(i).getRuleID(), language);
                        record.get(i).setRuleDesc(ruleDesc);
                        rewardRecord.add(record.get(i));
                    }
                }
            }

            // A count of zero shows the no-data row, and any other value shows the show-more row.
            // The loading row is hidden either way, which ends the loading state a footer tap
            // started.
            if(more == 0) {
                Log.d(TAG,"999 showData more = 0");
                reward_foot_more_lin.setVisibility(View.GONE);
                reward_foot_noData_lin.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG,"999 showData more != 0");
                reward_foot_more_lin.setVisibility(View.VISIBLE);
                reward_foot_noData_lin.setVisibility(View.GONE);
            }
            reward_foot_loading_lin.setVisibility(View.GONE);

            //判別是否顯示無資料的介面
            if (rewardRecord.size() > 0) {
                rewardAdapter.notifyDataSetChanged();
                reward_lin.setVisibility(View.GONE);
                reward_list.setVisibility(View.VISIBLE);
            } else {
                reward_lin.setVisibility(View.VISIBLE);
                reward_list.setVisibility(View.GONE);
            }

        } else if (type == REDEEM_TYPE) {
            // An empty showDate adds nothing here, but the footer and the list or empty-state
            // visibility are still updated below.
            Log.d(TAG, "REDEEM_VIEW currentDate = " + currentDate);
            if (!showDate.equals("")) {
                currentDate = showDate.substring(0, 7);
                record = dbHelper.getPointRecord(currentDate, "2");
                if (record.size() > 0) {
                    for (int i = 0; i < record.size(); i++) {
                        ruleDesc = dbHelper.getRuleDesc(record.get(i).getRuleID(), language);
                        record.get(i).setRuleDesc(ruleDesc);
                        redeemRecord.add(record.get(i));
                    }
                }
            }

            // On this page, only a positive count shows the show-more row.
            if(more > 0) {
                redeem_foot_more_lin.setVisibility(View.VISIBLE);
                redeem_foot_noData_lin.setVisibility(View.GONE);
            } else {
                redeem_foot_more_lin.setVisibility(View.GONE);
                redeem_foot_noData_lin.setVisibility(View.VISIBLE);
            }
            redeem_foot_loading_lin.setVisibility(View.GONE);

            if (redeemRecord.size() > 0) {
                redeemAdapter.notifyDataSetChanged();
                redeem_lin.setVisibility(View.GONE);
                redeem_list.setVisibility(View.VISIBLE);
            } else {
                redeem_lin.setVisibility(View.VISIBLE);
                redeem_list.setVisibility(View.GONE);
            }
        }
    }

    //    設定上方總累積點數，累積點數，已使用點數
    private void setHeadValue() {
        // 讀取本地資料庫的點數資料，此資料由服務來更新.
        ArrayList<String> pointsRecord = dbHelper.getPointsRecord();
        // A non-empty result is read as four entries in the order the receiver shows them: total,
        // earned, used, and the time of the last update. Fewer than four entries would make get
        // throw.
        if (pointsRecord.size() > 0) {
            tv_point_value.setText(pointsRecord.get(0));
            tvEarned.setText(pointsRecord.get(1));
            tvUsed.setText(pointsRecord.get(2));
            tv_show_date.setText(pointsRecord.get(3));
        }
    }

    /**
     * Required by onUpdateTimeListener; nothing on this screen reacts to it.
     */
    @Override
    public void onUpdateTime(String currentDate) {
    }

    // 已在點數頁面，不需切換
    @Override
    public void goToTabPoints(View view) {
    }

    /**
     * Works out the more count for a page, shows its month, and stores the page's date and no-more
     * flag. Online, the count is the rewardMore or redeemMore from the last broadcast; offline, it
     * is read from the database for the yyyy-MM month. An empty date sets noMore, and when noMore
     * is already true nothing is loaded, though date and flag are still stored.
     */
    private void setView(String date, int type, boolean noMore) {

        int more = 0;
        if (!noMore) {
            Log.d(TAG,"999 setView currentDate = "+date);
            if (!date.equals("")) {
                Log.d(TAG, "setView substring = " + date.substring(0,7));
                if (commonfun.haveInternet(PointDetailActivity.this)) {
                    if (type == PointDetailActivity.REWARD_TYPE)
                        more = rewardMore;
                    else if (type == PointDetailActivity.REDEEM_TYPE)
                        more = redeemMore;
                } else {
                    more = dbHelper.recordMoreByPointInfo(date.substring(0, 7), type);
                }
            }

            Log.d(TAG, "setView currentDate = " + date + ", more = " + more+", noMore = "+noMore);
            if (date.equals("")) {
                Log.d(TAG,"999 setView more = 0");
                noMore = true;
            } else {
                Log.d(TAG,"999 setView more != 0");
            }

            showData(date, type, more);
        }

        // Storing date here is what moves the offline footer path back: the next tap computes the
        // month before this date.
        if (type == REWARD_TYPE) {
            currentRewardDate = date;
            rewardNoMore = noMore;
        } else if (type == REDEEM_TYPE) {
            currentRedeemDate = date;
            redeemNoMore = noMore;
        }

    }

    //點數明細的Adapter
    private static class DetailAdapter extends BaseAdapter {
        /**
         * One adapter class serves all three lists. flag picks which half of the row layout is
         * shown and which fields fill it, and the list is held by reference, so the activity's
         * changes appear after notifyDataSetChanged.
         */
        private final Context context;
        private ArrayList<PointInfo> recordList;
        private final int flag;

        /**
         * Holds a row's views in its tag, so recycled rows skip findViewById.
         */
        private static class viewHolder {
            TextView title, date, points;
            LinearLayout lin1, lin2;
        }

        public DetailAdapter(Context context, int flag, ArrayList<PointInfo> recordList) {
            this.context = context;
            this.flag = flag;
            this.recordList = recordList;
        }

        public void setList(ArrayList<PointInfo> recordList) {
            this.recordList = recordList;
        }

        /**
         * Empties the shared list itself, so the activity's record list is cleared as well.
         */
        public void clear() {
            recordList.clear();
        }

        @Override
        public int getCount() {
            // The count excludes the footer, which ListView places after these rows.
            return recordList.size();
        }

        @Override
        public Object getItem(int i) {
            return recordList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new holder is filled only for a new row; for a recycled row it is replaced by the
            // holder stored in the tag.
            viewHolder holder = new viewHolder();
            if (view == null) {
                view = View.inflate(context, R.layout.points_record_item, null);
                holder.lin1 = (LinearLayout) view.findViewById(R.id.points_lin1);
                holder.lin2 = (LinearLayout) view.findViewById(R.id.points_lin2);

                // Earned and used rows show the first block and hide the second, and expiry rows
                // do the opposite.
                if (flag == REWARD_TYPE || flag == REDEEM_TYPE) {
                    holder.lin2.setVisibility(View.GONE);
                    holder.title = (TextView) view.findViewById(R.id.titleTV);
                    holder.date = (TextView) view.findViewById(R.id.dateTV);
                    holder.points = (TextView) view.findViewById(R.id.pointsTV);

                    int textColor = CustomThemeHelper.getInstance().getColor("color_points_text", ContextCompat.getColor(context, R.color.point_detail_text_color));
                    holder.points.setTextColor(textColor);
                } else if (flag == EXP_DATE_TYPE) {
                    holder.lin1.setVisibility(View.GONE);
                    holder.title = (TextView) view.findViewById(R.id.deadlineTitleTV);
                    holder.date = (TextView) view.findViewById(R.id.deadlineTV);
                    holder.points = (TextView) view.findViewById(R.id.deadlinePointsTV);
                }

                view.setTag(holder);
            } else {
                holder = (viewHolder) view.getTag();
            }

            // A plus is added unless the point string already contains a minus, so 50 shows as +50
            // and -20 stays -20.
            if (flag == REWARD_TYPE) {
                holder.title.setText(recordList.get(i).getRuleDesc());
                //使用+-判別是正數還是負數，負數則不需加-號
                if (recordList.get(i).getPoint().contains("-"))
                    holder.points.setText(recordList.get(i).getPoint());
                else
                    holder.points.setText("+" + recordList.get(i).getPoint());
                holder.date.setText(recordList.get(i).getRecordTime());
            } else if (flag == REDEEM_TYPE) {
                // Used rows show the localized order-number label followed by the order number,
                // instead of a rule description.
                String numStr = context.getResources().getString(R.string.order_number) + " " + recordList.get(i).getPurchaseOrderNumber();
                holder.title.setText(numStr);
                holder.points.setText(recordList.get(i).getPoint());
                holder.date.setText(recordList.get(i).getRecordTime());
            } else if (flag == EXP_DATE_TYPE) {
                // Expiry rows hide the title and show the total with its expiry date cut to its
                // first ten characters, the length of a yyyy-MM-dd date; a shorter string would
                // make substring throw.
                holder.title.setVisibility(View.GONE);
                holder.points.setText(recordList.get(i).getTotalPoints());
                String date = recordList.get(i).getTotalEXPDate().substring(0, 10);
                holder.date.setText(date);
            }
            return view;
        }
    }

    /*
    廣播接受者
    */
    private class ResponseReceiver extends BroadcastReceiver {
        /**
         * Registered without a handler, so it runs on the main thread and can update views
         * directly. Switching on a null result string throws, so both services must always put a
         * result extra.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String result;

            // 第一次呼叫此頁面所接收的廣播
            if (intent.getAction().equals(PointDetailActivity.GetRuleInfoService)) {
                // result：0:正常, 1:網路發生問題, 2:帳號密碼錯誤
                result = intent.getStringExtra("result");
                switch (result) {
                    case "0":
                        // 接收到rule的廣播，接著去呼叫pointInfo
                        startGetPointInfoService(0, currentRewardDate, ALL);
                        // Setting type after startService still works, because the broadcast is
                        // handled later on this same main thread.
                        type = ALL;
                        break;

                    // Rule failures only close the progress dialog; no point request follows.
                    case "1":
                        Log.d("PointDetailActivity","GetRuleInfoService Exception");
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        break;

                    case "2":
                        Log.d("PointDetailActivity","GetRuleInfoService 帳號密碼錯誤");
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        break;

                    default:
                        Log.d("PointDetailActivity","GetRuleInfoService 未知錯誤");
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        break;

                }

            } else if (intent.getAction().equals(PointDetailActivity.GetPointInfoService)) {
                // result：0:正常, 1:網路發生問題, 2:帳號密碼錯誤
                result = intent.getStringExtra("result");
                switch (result) {
                    case "0":
                        String total = intent.getStringExtra("total");
                        String pointsEarned = intent.getStringExtra("earned");
                        String pointsUsed = intent.getStringExtra("used");

                        // ALL takes both pages' counts and dates. A single-page request updates
                        // only that page's fields, so the other page keeps its position.
                        if (type == ALL) {
                            rewardMore = intent.getIntExtra("rewardMore", 0);
                            redeemMore = intent.getIntExtra("redeemMore", 0);
                            currentRewardDate = intent.getStringExtra("currentRewardDate");
                            currentRedeemDate = intent.getStringExtra("currentRedeemDate");
                        } else if (type == REWARD_TYPE) {
                            rewardMore = intent.getIntExtra("rewardMore", 0);
                            currentRewardDate = intent.getStringExtra("currentRewardDate");
                        } else if (type == REDEEM_TYPE) {
                            redeemMore = intent.getIntExtra("redeemMore", 0);
                            currentRedeemDate = intent.getStringExtra("currentRedeemDate");
                        }

                        tv_point_value.setText(total);
                        tvEarned.setText(pointsEarned);
                        tvUsed.setText(pointsUsed);

                        // The totals are stored with the user id and this display time;
                        // setHeadValue reads the points record back from the same database when
                        // offline.
                        String dateTime = CommonFunction.getDateTime();
                        tv_show_date.setText(dateTime);
                        dbHelper.addPointsRecord(userinfo.getUserId(), total, pointsEarned, pointsUsed, dateTime);

                        // Only the requested page, or the visible page for ALL, is refreshed here;
                        // the expiry page reloads itself when selected.
                        int index = type == REWARD_TYPE ? REWARD_VIEW : type == REDEEM_TYPE ? REDEEM_VIEW : pointsViewPager.getCurrentItem();
                        switch (index) {
                            case REWARD_VIEW:
                                Log.d(TAG,"999 onReceive currentRewardDate = "+currentRewardDate+" rewardNoMore = "+rewardNoMore);
                                setView(currentRewardDate, REWARD_TYPE, rewardNoMore);
                                break;

                            case REDEEM_VIEW:
                                Log.d(TAG, "REDEEM_VIEW currentDate = " + currentDate);
                                setView(currentRedeemDate, REDEEM_TYPE, redeemNoMore);
                                break;
                        }

                        break;

                    // A network failure on a footer request brings the show-more row back, so the
                    // user can tap again.
                    case "1":
                        Log.d("PointDetailActivity","GetPointInfoService Exception");
                        if (type == REWARD_TYPE) {
                            reward_foot_loading_lin.setVisibility(View.GONE);
                            reward_foot_more_lin.setVisibility(View.VISIBLE);
                        } else if (type == REDEEM_TYPE) {
                            redeem_foot_loading_lin.setVisibility(View.GONE);
                            redeem_foot_more_lin.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(PointDetailActivity.this, context.getResources().getString(R.string.network_not_stable) + "(" + result + ")", Toast.LENGTH_LONG).show();
                        break;

                    case "2":
                        Log.d("PointDetailActivity","GetPointInfoService 帳號密碼錯誤");
                        Toast.makeText(PointDetailActivity.this, context.getResources().getString(R.string.network_not_stable) + "(" + result + ")", Toast.LENGTH_LONG).show();
                        break;

                    default:
                        Log.d("PointDetailActivity","GetPointInfoService 未知錯誤");
                        Toast.makeText(PointDetailActivity.this, context.getResources().getString(R.string.network_not_stable) + "(" + result + ")", Toast.LENGTH_LONG).show();
                        break;
                }
                // The dialog is closed after every point broadcast, whether it succeeded or
                // failed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

            }
        }
    }
}
