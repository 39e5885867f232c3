/*
 * Shows a group's step leaderboard for a selected day, week or month. It reads rows from the local
 * database and refreshes them from the CheeringAPI web service. The day, week and month tabs and
 * the arrow buttons all funnel into setDateView. That method moves the shared Calendar fields,
 * limits navigation to the current and previous period, formats the range as start and end
 * strings, and shows cached data at once. For a range not yet requested in this activity,
 * callService asks the service for new ranks. Its callback writes them to the database and redraws
 * whichever range is on screen at that moment.
 */
package tw.com.lanritro;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.AvatarImageRunnable;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.CheeringAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.entity.StepRank;
import tw.com.lanleto.R;

/**
 * 排行
 */
public class LeaderBoardActivity extends MainActivity {
    // 群組編號
    private String mGroupIdF = "";
    /**
     * Labels for the last-sync time of the shown range and for the shown day, week span or month.
     */
    private TextView mTvUpdateTime, mTvViewDate;
    private ListView mListView;
    private Drawable selectDrawable, unselectDrawable;
    private int selectTextColor, unselectTextColor;
    private Button mBtnDayMode, mBtnWeekMode, mBtnMonthMode, mBtnLeft, mBtnRight;
    /**
     * Current tab. setDateView and the service callback both branch on it, so it must be set
     * before setDateView is called.
     */
    private DateMode mDateMode = DateMode.DAY;
    /**
     * Navigation state, kept at midnight by clearTime so that comparisons with a cleared today go
     * by date only. The arrows shift these in place, and switching tabs calls setDateView(0), so
     * each tab keeps its own position when the user switches away and back.
     */
    private Calendar mDayDate, mWeekStartDate, mWeekEndDate, mMonthStartDate, mMonthEndDate;
    /**
     * Produces the start and end strings that key both the database queries and the web request.
     * The time part is always midnight, since every Calendar formatted with it has been cleared or
     * derived from a cleared one.
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat mSdfDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Display format for the date label only.
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat mSdfDate = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    // DateList (放入前確認目前的 StartTime + EndTime 是否曾經取得過)
    private final List<String> mDateList = new ArrayList<>();
    /**
     * Created per request in callService; cancelled in onStop and in the service callback.
     */
    private ProgressDialog progressDialog;
    private final CheeringAPI cheeringAPI = SoapProvider.getInstance().getCheeringAPI();

    /**
     * Requests the custom title before setContentView, because Android requires window features to
     * be requested before content is set. Any exception during setup is passed to
     * commonfun.sendErrLog instead of propagating.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 外觀設定
        boolean hasTitleBar = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.urge_leaderboard);

        try {
            initTitleBarWithBackBtn(hasTitleBar, getString(R.string.leaderboard));
            initSwitchBar();

            Intent it = getIntent();
            // GroupIdF from the launching Intent scopes every database read and web request on
            // this screen.
            mGroupIdF = it.getStringExtra("GroupIdF");

            mTvUpdateTime = findViewById(R.id.tvUpdateTime);
            initSubTitleStyle(mTvUpdateTime);
            mTvViewDate = findViewById(R.id.textView_date);
            mListView = findViewById(R.id.listView);
            mBtnLeft = findViewById(R.id.button_left);
            mBtnRight = findViewById(R.id.button_right);

            // The screen opens on today, and setDateView hides the right arrow for any day from
            // today on, so it starts hidden.
            mBtnRight.setVisibility(View.INVISIBLE);

            mDayDate = Calendar.getInstance();
            mTvViewDate.setText(mSdfDate.format(mDayDate.getTime()));

            // 本週日期
            mWeekStartDate = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK counts Sunday as 1, so subtracting day_of_week - 1 lands on
            // Sunday; for example, a Wednesday (4) moves back 3 days. The week end is that Sunday
            // plus 6 days, which is Saturday.
            int day_of_week = mWeekStartDate.get(Calendar.DAY_OF_WEEK);
            mWeekStartDate.add(Calendar.DATE, -day_of_week + 1);
            mWeekEndDate = (Calendar) mWeekStartDate.clone();
            mWeekEndDate.add(Calendar.DATE, 6);

            // 本月日期
            mMonthStartDate = Calendar.getInstance();
            // Moving back DATE - 1 days reaches the 1st of the month. The end is the 1st plus one
            // month minus one day, so a 30-day month ends on the 30th and a 31-day month on the
            // 31st.
            day_of_week = mMonthStartDate.get(Calendar.DATE);
            mMonthStartDate.add(Calendar.DATE, -day_of_week + 1);
            mMonthEndDate = (Calendar) mMonthStartDate.clone();
            mMonthEndDate.add(Calendar.MONTH, 1);
            mMonthEndDate.add(Calendar.DATE, -1);

            // 設定時間到當日0:0:0
            clearTime(mDayDate);
            // Clearing after the arithmetic gives the same midnights as clearing before it,
            // because DATE and MONTH additions leave the time of day unchanged.
            clearTime(mWeekStartDate);
            clearTime(mWeekEndDate);
            clearTime(mMonthStartDate);
            clearTime(mMonthEndDate);

            // Loads the initial day view without shifting the date.
            setDateView(0);
        } catch (Exception ex) {
            commonfun.sendErrLog(ex, this, "LeaderBoardActivity onCreate Exception");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels a progress dialog that is still showing, so it is not left up once the activity
        // leaves the screen.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    private enum DateMode {DAY, WEEK, MONTH}

    /**
     * 初始化DayWeekMonth頁籤
     */
    private void initSwitchBar() {
        // The row background and the selected tab use the theme color from CustomThemeHelper,
        // falling back to the app's switch-bar color. Unselected tabs get a plain ColorDrawable.
        // Day starts selected, which matches the initial DAY value of mDateMode.
        CustomThemeHelper helper = CustomThemeHelper.getInstance();
        int selectColor = helper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        TableRow tableRow = findViewById(R.id.tableRow1);
        Drawable backgroundDrawable = commonfun.getRectDrawable(getResources(), selectColor, 1, 100, false);
        tableRow.setBackground(backgroundDrawable);

        selectDrawable = commonfun.getRectDrawable(getResources(), selectColor, 0, 100, true);
        selectTextColor = helper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));

        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        mBtnDayMode = findViewById(R.id.btnDayMode);
        mBtnDayMode.setBackground(selectDrawable);
        mBtnDayMode.setTextColor(selectTextColor);

        mBtnWeekMode = findViewById(R.id.btnWeekMode);
        mBtnWeekMode.setBackground(unselectDrawable);
        mBtnWeekMode.setTextColor(unselectTextColor);

        mBtnMonthMode = findViewById(R.id.btnMonthMode);
        mBtnMonthMode.setBackground(unselectDrawable);
        mBtnMonthMode.setTextColor(unselectTextColor);
    }

    /**
     * 日
     */
    public void onClickBtnDayMode(View v) {
        // Each tab handler first sets the mode and restyles all three tabs. It then calls
        // setDateView(0) to show that mode's stored range without moving it.
        mDateMode = DateMode.DAY;
        mBtnDayMode.setBackground(selectDrawable);
        mBtnDayMode.setTextColor(selectTextColor);
        mBtnWeekMode.setBackground(unselectDrawable);
        mBtnWeekMode.setTextColor(unselectTextColor);
        mBtnMonthMode.setBackground(unselectDrawable);
        mBtnMonthMode.setTextColor(unselectTextColor);

        setDateView(0);
    }

    /**
     * 周
     */
    public void onClickBtnWeekMode(View v) {

        mDateMode = DateMode.WEEK;
        mBtnDayMode.setBackground(unselectDrawable);
        mBtnDayMode.setTextColor(unselectTextColor);
        mBtnWeekMode.setBackground(selectDrawable);
        mBtnWeekMode.setTextColor(selectTextColor);
        mBtnMonthMode.setBackground(unselectDrawable);
        mBtnMonthMode.setTextColor(unselectTextColor);

        setDateView(0);
    }

    /**
     * 月
     */
    public void onClickBtnMonthMode(View v) {

        mDateMode = DateMode.MONTH;
        mBtnDayMode.setBackground(unselectDrawable);
        mBtnDayMode.setTextColor(unselectTextColor);
        mBtnWeekMode.setBackground(unselectDrawable);
        mBtnWeekMode.setTextColor(unselectTextColor);
        mBtnMonthMode.setBackground(selectDrawable);
        mBtnMonthMode.setTextColor(selectTextColor);

        setDateView(0);
    }

    /**
     * 左箭頭
     */
    public void onClickBtnLeft(View v) {

        // Moves the shown range back by one day, week or month, depending on mDateMode.
        setDateView(-1);
    }

    /**
     * 右箭頭
     */
    public void onClickBtnRight(View v) {

        // Moves one period forward. The button is visible only while the shown range lies before
        // the current period.
        setDateView(1);
    }

    /**
     * Shifts the current mode's range by iChange periods (-1, 0 or 1). It then updates the arrows,
     * the label, the update time and the list, and requests the range from the service once. The
     * arrows allow exactly two periods: the right arrow hides at the current period and the left
     * arrow at the previous one. In DAY mode, for example, today shows the left arrow only; after
     * one left press the view is on yesterday, the right arrow shows and the left hides.
     */
    private void setDateView(int iChange) {
        Calendar c;
        SimpleDateFormat sdf;
        String strStartTime = "", strEndTime = "";

        // A midnight copy of now. It serves as the comparison bound and is shifted within each
        // case.
        Calendar today = Calendar.getInstance();
        clearTime(today);

        switch (mDateMode) {
            case DAY:
                mDayDate.add(Calendar.DATE, iChange);
                if (mDayDate.compareTo(today) >= 0)
                    mBtnRight.setVisibility(View.INVISIBLE);
                else
                    mBtnRight.setVisibility(View.VISIBLE);

                String strDate = mSdfDate.format(mDayDate.getTime());
                // today now holds yesterday, the earliest day the left arrow may lead to.
                today.add(Calendar.DATE, -1);
                if (mDayDate.compareTo(today) <= 0)
                    mBtnLeft.setVisibility(View.INVISIBLE);
                else
                    mBtnLeft.setVisibility(View.VISIBLE);

                mTvViewDate.setText(strDate);

                // A day range has equal start and end strings, both at that day's midnight.
                strStartTime = mSdfDateTime.format(mDayDate.getTime());
                strEndTime = mSdfDateTime.format(mDayDate.getTime());

                break;
            case WEEK:
                // Moves today back to this week's Sunday so it can be compared with
                // mWeekStartDate.
                int day_of_week = today.get(Calendar.DAY_OF_WEEK);
                today.add(Calendar.DATE, -day_of_week + 1);
                // Start and end shift together by whole weeks, which keeps the six-day span.
                mWeekStartDate.add(Calendar.WEEK_OF_YEAR, iChange);
                mWeekEndDate.add(Calendar.WEEK_OF_YEAR, iChange);
                if (mWeekStartDate.compareTo(today) >= 0)
                    mBtnRight.setVisibility(View.INVISIBLE);
                else
                    mBtnRight.setVisibility(View.VISIBLE);

                // Steps back to last week's Sunday. The second DAY_OF_WEEK adjustment adds zero,
                // since a week back from a Sunday is still a Sunday.
                today.add(Calendar.WEEK_OF_YEAR, -1);
                day_of_week = today.get(Calendar.DAY_OF_WEEK);
                today.add(Calendar.DATE, -day_of_week + 1);
                if (mWeekStartDate.compareTo(today) <= 0)
                    mBtnLeft.setVisibility(View.INVISIBLE);
                else
                    mBtnLeft.setVisibility(View.VISIBLE);

                String strViewWeek = mSdfDate.format(mWeekStartDate.getTime()) + "~" + mSdfDate.format(mWeekEndDate.getTime());
                mTvViewDate.setText(strViewWeek);

                strStartTime = mSdfDateTime.format(mWeekStartDate.getTime());
                strEndTime = mSdfDateTime.format(mWeekEndDate.getTime());

                break;
            case MONTH:
                // Moves today back to the 1st of this month so it can be compared with
                // mMonthStartDate.
                day_of_week = today.get(Calendar.DATE);
                today.add(Calendar.DATE, -day_of_week + 1);
                mMonthStartDate.add(Calendar.MONTH, iChange);
                // The end is rebuilt from the start instead of being shifted, so it is always
                // start plus one month minus one day. Shifting an end date by months would clamp
                // to the 30th in a 30-day month and then stay there.
                mMonthEndDate = (Calendar) mMonthStartDate.clone();
                mMonthEndDate.add(Calendar.MONTH, 1);
                mMonthEndDate.add(Calendar.DATE, -1);

                if (mMonthStartDate.compareTo(today) >= 0)
                    mBtnRight.setVisibility(View.INVISIBLE);
                else
                    mBtnRight.setVisibility(View.VISIBLE);

                // today becomes the 1st of last month, the earliest month the left arrow may
                // reach.
                today.add(Calendar.MONTH, -1);
                if (mMonthStartDate.compareTo(today) <= 0)
                    mBtnLeft.setVisibility(View.INVISIBLE);
                else
                    mBtnLeft.setVisibility(View.VISIBLE);

                c = mMonthStartDate;
                // The label is year-month followed by the localized month string.
                String strViewMonth = new SimpleDateFormat("yyyy'-'MM", Locale.US).format(c.getTime()) + getString(R.string.month);
                mTvViewDate.setText(strViewMonth);

                sdf = mSdfDateTime;
                strStartTime = sdf.format(c.getTime());
                c = mMonthEndDate;
                strEndTime = sdf.format(c.getTime());

                break;
        }

        // 查詢更新狀態 後顯示
        showUpdatedTime(strStartTime, strEndTime);

        // list adapter
        setAdapter(strStartTime, strEndTime);

        // 取得上次更新時間，作為 api 參數
        String lastUpdateDate = dbHelper.getUrgeStepRankLastUpdated(mGroupIdF, strStartTime, strEndTime);

        // check
        if (!mDateList.contains(strStartTime + strEndTime)) {
            // The start and end strings, concatenated, form the key. The key is recorded before
            // callService runs, so each range is requested at most once per activity instance, and
            // revisiting a range shows only its cached rows. lastUpdateDate, read from the
            // database just before, goes to the API as its last-update argument.
            mDateList.add(strStartTime + strEndTime);
            callService(strStartTime, strEndTime, lastUpdateDate);
        }
    }

    /**
     * 設定時間到當日0:0:0
     */
    private void clearTime(Calendar cal) {
        // Zeroes every field below the day, so Calendar.compareTo compares whole days only.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private void setAdapter(String strStartTime, String strEndTime) {
        // Builds a new adapter over the rows stored for this group and range. It runs right away
        // from setDateView and again after a successful fetch.
        List<StepRank> datas = dbHelper.getUrgeStepRanks(mGroupIdF, strStartTime, strEndTime);
        ListItemAdapter adapter = new ListItemAdapter(LeaderBoardActivity.this, R.layout.urge_leaderboard_item, datas);
        mListView.setAdapter(adapter);
    }

    /**
     * 呼叫API取得排行資料
     */
    private void callService(String strStartTime, String strEndTime, String lastUpdateDate) {
        // Without a connection, nothing is requested and no dialog is shown; the list keeps
        // whatever the database already had.
        if (commonfun.haveInternet(this)) {
            String processing = this.getResources().getString(R.string.processing);
            // An indeterminate dialog that stays up until the callback or onStop cancels it.
            progressDialog = ProgressDialog.show(this, "", processing, true);

            // Sends the stored user name and password together with the group and range.
            cheeringAPI.getStepRank(userinfo.getUserName(), userinfo.getUserPwd(), mGroupIdF, strStartTime, strEndTime, lastUpdateDate,
                    (what, resultMsg, resultMap) -> {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.cancel();

                        // "0" is treated as success. Any other result only dismisses the dialog
                        // and changes nothing.
                        if (resultMsg.equals("0")) {
                            String lastUpdate = (String) resultMap.get("lastUpdate");
                            List<StepRank> stepRankList = (List<StepRank>) resultMap.get("stepRankList");
                            // Ranks are written only when the reply holds at least one. An empty
                            // reply still goes on to record the sync time.
                            if (stepRankList != null && stepRankList.size() > 0) {
                                dbHelper.updateUrgeStepRanks(mGroupIdF, strStartTime, strEndTime, stepRankList, lastUpdate);
                            }

                            // 更新視窗時間 + 放入排行資料
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                            Date date = new Date();
                            String updateTime = sdf.format(date);

                            // Stored under the requested range captured by the lambda, which may
                            // differ from the range now on screen.
                            dbHelper.updateUrgeLastUpdated(mGroupIdF, DatabaseHelper.UrgeDataItem.UrgeStepRank, strStartTime, strEndTime, updateTime);

                            // 以目前畫面的日期區間重新顯示
                            String strShowStartTime;
                            String strShowEndTime;
                            // The user may have changed tabs or pressed the arrows while the
                            // request ran, so the view is redrawn for the range selected now. If
                            // that differs from the fetched range, it simply shows that range's
                            // cached rows again.
                            switch (mDateMode) {
                                case DAY:
                                    strShowStartTime = mSdfDateTime.format(mDayDate.getTime());
                                    strShowEndTime = mSdfDateTime.format(mDayDate.getTime());
                                    break;
                                case WEEK:
                                    strShowStartTime = mSdfDateTime.format(mWeekStartDate.getTime());
                                    strShowEndTime = mSdfDateTime.format(mWeekEndDate.getTime());
                                    break;
                                case MONTH:
                                    strShowStartTime = mSdfDateTime.format(mMonthStartDate.getTime());
                                    strShowEndTime = mSdfDateTime.format(mMonthEndDate.getTime());
                                    break;
                                default:
                                    strShowStartTime = "";
                                    strShowEndTime = "";
                                    break;
                            }

                            showUpdatedTime(strShowStartTime, strShowEndTime);
                            setAdapter(strShowStartTime, strShowEndTime);
                        }
                    });
        }
    }

    /**
     * 顯示更新時間
     */
    private void showUpdatedTime(String strStartTime, String strEndTime) {
        // An empty stored time blanks the label. Otherwise the label shows the localized prefix
        // followed by the stored text, such as the yyyy/MM/dd HH:mm value written by callService.
        String updateTime = dbHelper.getUrgeLastUpdated(mGroupIdF, DatabaseHelper.UrgeDataItem.UrgeStepRank, strStartTime, strEndTime);

        if (updateTime.isEmpty()) {
            mTvUpdateTime.setText("");
        } else {
            String show = getString(R.string.strUpdateTime) + updateTime;
            mTvUpdateTime.setText(show);
        }
    }

    /**
     * Renders one row per StepRank in list order. Positions 0, 1 and 2 get medal1, medal2 and
     * medal3, and every later row gets medal4.
     */
    private class ListItemAdapter extends ArrayAdapter<StepRank> {
        int layoutResourceID;
        List<StepRank> listItems;

        public ListItemAdapter(Context context, int layoutResourceID, List<StepRank> listItems) {
            super(context, layoutResourceID, listItems);
            this.layoutResourceID = layoutResourceID;
            this.listItems = listItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;

            // Only new rows are inflated and get their child views cached in a Holder tag;
            // recycled rows reuse that tag.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(layoutResourceID, parent, false);

                holder = new Holder();
                holder.imgMedal = row.findViewById(R.id.imgMedal);
                holder.imgPhoto = row.findViewById(R.id.imgPhoto);
                holder.tvName = row.findViewById(R.id.tvName);
                holder.tvCount = row.findViewById(R.id.tvCount);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            StepRank data = listItems.get(position);

            holder.tvName.setText(data.displayName);
            // The step count followed by the localized step unit.
            String strCount = data.steps + getString(R.string.step);
            holder.tvCount.setText(strCount);

            switch (position) {
                case 0:
                    holder.imgMedal.setImageResource(R.drawable.medal1);
                    break;
                case 1:
                    holder.imgMedal.setImageResource(R.drawable.medal2);
                    break;
                case 2:
                    holder.imgMedal.setImageResource(R.drawable.medal3);
                    break;
                default:
                    holder.imgMedal.setImageResource(R.drawable.medal4);
                    break;
            }

            // 設定已有無獎牌, 0步不顯示獎牌
            if (data.steps > 0) {
                holder.imgMedal.setVisibility(View.VISIBLE);
            } else {
                holder.imgMedal.setVisibility(View.INVISIBLE);
            }

            String friendUserName = data.userName;
            // Every bind, including one for a recycled row, starts a new thread. That thread runs
            // an AvatarImageRunnable for the row's user name, targeting imgPhoto and also given
            // urge_default_avatar.
            new Thread(new AvatarImageRunnable(dbHelper, commonfun, holder.imgPhoto, R.drawable.urge_default_avatar, friendUserName)).start();

            return row;
        }

        private class Holder {
            ImageView imgMedal, imgPhoto;
            TextView tvName, tvCount;
        }
    }
}
