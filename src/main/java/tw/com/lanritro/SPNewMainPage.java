/*
 * Hosts a two-page pager of service-provider screens and keeps a pair of switch buttons and a
 * title-bar button in step with it. Page 0 lists suggestions from the local database and refreshes
 * them through a chain of sync services that report back by broadcast. Page 1 fetches the provider
 * list over SOAP, parses it on a background thread and shows it in a grid. The static spStatus
 * list links the two: the provider fragment fills it, and the activity reads its first entry to
 * decide whether the title button is shown. The fragments reach the activity only through the
 * OnFragmentListener callbacks.
 */
package tw.com.lanritro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zendarel.entity.CommonFunction;
import com.zendarel.service.SyncNurseQAService;
import com.zendarel.service.SyncWeekCommentsService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MyFragmentPageAdapter;
import com.zendarel.utility.OnRecyclerItemClick;
import com.zendarel.utility.SPMainInfoAdapter;
import com.zendarel.utility.SPViewSuggestionRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;
import tw.com.meldarix.wghserieslibrary.entity.SPMainInfo;
import tw.com.meldarix.wghserieslibrary.entity.SuggestionListEntity;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

/**
 * The activity listens to its own pager, so swipes and switch-button taps both end in
 * onPageSelected. It also serves as the OnFragmentListener that SPMainFragment casts its host to.
 */
public class SPNewMainPage extends MainActivity implements ViewPager.OnPageChangeListener, OnFragmentListener {

    //region Constants
    public static final String SyncWeekCommentsService = "WowGoHealth_SP_NEW_MAIN_PAGE_SYNC_WEEK_COMMENTS_SERVICE";
    /**
     * Plays the same double role as the constant above, for the nurse Q&A sync step that follows
     * the week-comments step.
     */
    public static final String SyncNurseQAService = "WowGoHealth_SP_NEW_MAIN_PAGE_SYNC_NURSE_QA_SERVICE";
    public static final String GetWeekCommentsService = "WowGoHealth_GET_WEEK_COMMENTS_SERVICE";
    //endregion

    //region Variables
    private ViewPager pager;

    private Button btnLeft;
    private Button btnRight;
    /**
     * Built once in initSwitchBar, then swapped between the two buttons by setLeftButton and
     * setRightButton, so exactly one button looks selected.
     */
    private Drawable selectDrawable, unselectDrawable;
    private int selectTextColor, unselectTextColor;

    private Button myTitleBtn;
    /**
     * Index of the last selected page. It starts at 0 to match the left button that initSwitchBar
     * highlights, and onPageSelected compares against it to skip restyling when the page has not
     * changed.
     */
    private int new_point = 0;

    /**
     * Static, so both fragments and every instance of this activity share it, and it outlives
     * activity recreation. The provider parser appends each provider's QA value in XML order, but
     * only index 0 is ever read. For example, QA values "1","0" give [1, 0], which shows the title
     * button.
     */
    private static final List<Integer> spStatus = new ArrayList<>();
    //endregion

    //region Activity Override Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom-title request must come before setContentView, and its result tells
        // initTitleBarWithBackAndRightBtn whether the custom title could be installed.
        boolean bRlt = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.spnewmainpage);

        try {
            // The same "prefSPSuggestion" file also holds prefListNeedRefresh and prefNeedSync,
            // which SPSuggestionFragment reads and consumes in onResume.
            SharedPreferences settings2 = this.getSharedPreferences("prefSPSuggestion", Context.MODE_PRIVATE);
            settings2.edit().putBoolean("prefIsSPSuggestionInForeground", false).apply();

            initTitleBarWithBackAndRightBtn(bRlt, getString(R.string.strSPmain), getString(R.string.strspquestion));
            myTitleBtn = getTitleRightBtn();
            // The title button is visible only when the first stored QA value is exactly 1. An
            // empty list, meaning no provider data has been parsed yet, hides it.
            if (spStatus != null && spStatus.size() > 0) {
                if (spStatus.get(0) == 1) {
                    myTitleBtn.setVisibility(View.VISIBLE);
                } else {
                    myTitleBtn.setVisibility(View.INVISIBLE);
                }
            } else {
                myTitleBtn.setVisibility(View.INVISIBLE);
            }

            // This must run before the PageNumber handling below, because setLeftButton and
            // setRightButton dereference btnLeft and btnRight.
            initSwitchBar();

            // The order of this list fixes the page indices: 0 is suggestions and 1 is providers.
            // The switch buttons, onPageSelected and the PageNumber extra all rely on this order.
            ArrayList<Fragment> fragmentList = new ArrayList<>();
            fragmentList.add(new SPSuggestionFragment());
            fragmentList.add(new SPMainFragment());

            MyFragmentPageAdapter adapter = new MyFragmentPageAdapter(getSupportFragmentManager());
            adapter.setFragment(fragmentList);

            pager = (ViewPager) findViewById(R.id.viewpager_sp);
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(this);

            // Only "0" and "1" are acted on. A missing extra or any other value leaves the pager
            // on its first page, with the left button already highlighted by initSwitchBar. The
            // buttons are styled directly here rather than through the page listener.
            String page = getIntent().getStringExtra("PageNumber");
            if (page != null) {
                if (page.equals("0")) {
                    setLeftButton();
                    pager.setCurrentItem(0);
                } else if(page.equals("1")) {
                    setRightButton();
                    pager.setCurrentItem(1);
                }
            }
        } catch (Exception ex) {
            // Any failure during setup is reported through sendErrLog instead of crashing. The
            // screen then keeps whatever parts were initialised before the exception.
            commonfun.sendErrLog(ex, SPNewMainPage.this, "SPNewMainPage onCreate Exception");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initSwitchBar() {
        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        // Themed colours come from CustomThemeHelper by key, and the resource colour is used as
        // the fallback when the theme does not supply one.
        View switchLayout = findViewById(R.id.rv_Bottonsp1);

        int bgColor1 = customThemeHelper.getColor("color_switcher_drawable",
                ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        // The bar background and the selected-button drawable share bgColor1 but are built with
        // different getRectDrawable arguments.
        switchLayout.setBackground(commonfun.getRectDrawable(getResources(),
                bgColor1, 1, 100, false));

        selectDrawable = commonfun.getRectDrawable(getResources(),
                bgColor1, 0, 100, true);
        selectTextColor = customThemeHelper.getColor("color_switcher_text",
                ContextCompat.getColor(this, R.color.switch_bar_select_text_color));

        // The unselected look is a plain resource colour and is not themed, unlike the selected
        // look.
        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        btnLeft = (Button)findViewById(R.id.bt_left);
        // The left button starts out selected to match the pager's initial page 0.
        btnLeft.setBackground(selectDrawable);
        btnLeft.setTextColor(selectTextColor);
        btnLeft.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchLeftContent(v);
            }
        });

        btnRight = (Button)findViewById(R.id.bt_right);
        btnRight.setBackground(unselectDrawable);
        btnRight.setTextColor(unselectTextColor);
        btnRight.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchRightContent(v);
            }
        });
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        // Routing through onBackPressed makes the title-bar back button and the system back key
        // navigate the same way.
        onBackPressed();
    }

    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);
        // Opens SPQuestion. This button is only reachable when the spStatus rule or
        // onTitleBtnVisible has made it visible.
        Intent intent = new Intent();
        intent.setClass(SPNewMainPage.this, SPQuestion.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen. It explicitly starts MyMainPage and
        // finishes this activity.
        Intent intent = new Intent();
        intent.setClass(SPNewMainPage.this, MyMainPage.class);
        startActivity(intent);
        finish();
    }
    //endregion

    //region ViewPager.OnPageChangeListener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int i) {
        // Both branches apply the same spStatus rule, so the title button state is rebuilt from
        // the stored QA flag on every real page change. This also overrides any visibility set
        // earlier through onTitleBtnVisible. For example, with spStatus [0] the button is hidden
        // on both pages.
        if(new_point != i) {
            switch(i) {
                case 0: //left
                    setLeftButton();

                    if (spStatus != null && spStatus.size() > 0) {
                        if (spStatus.get(0) == 1) {
                            myTitleBtn.setVisibility(View.VISIBLE);
                        } else {
                            myTitleBtn.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        myTitleBtn.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 1: //right
                    setRightButton();

                    if (spStatus != null && spStatus.size() > 0) {
                        if (spStatus.get(0) == 1) {
                            myTitleBtn.setVisibility(View.VISIBLE);
                        } else {
                            myTitleBtn.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        myTitleBtn.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }

        // Recorded even when unchanged, so the next call compares against the page that is
        // actually showing.
        new_point = i;
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
    //endregion

    //region Private Methods
    public void onSwitchLeftContent(View view) {
        // The button is styled at once. setCurrentItem then triggers onPageSelected, which styles
        // it again only if the page actually changed.
        setLeftButton();
        pager.setCurrentItem(0);
    }

    public void onSwitchRightContent(View view) {
        setRightButton();
        pager.setCurrentItem(1);
    }

    /**
     * Each of the two styling methods sets both buttons, so the pair never shows two selected or
     * two unselected states.
     */
    private void setLeftButton() {
        btnLeft.setBackground(selectDrawable);
        btnLeft.setTextColor(selectTextColor);

        btnRight.setBackground(unselectDrawable);
        btnRight.setTextColor(unselectTextColor);
    }

    private void setRightButton() {
        btnLeft.setBackground(unselectDrawable);
        btnLeft.setTextColor(unselectTextColor);

        btnRight.setBackground(selectDrawable);
        btnRight.setTextColor(selectTextColor);
    }
    //endregion

    //region OnFragmentListener
    @Override
    public void onTitleBtnVisible(boolean isVisible) {
        // Called by SPMainFragment straight after its apply or cancel dialogs. The value holds
        // until the next page change or provider load reapplies the spStatus rule.
        myTitleBtn.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onLoadSPData() {
        // Guarded because the fragment can call this before myTitleBtn has been assigned. The
        // method resets the button text and then reapplies the first-QA-value rule.
        if (myTitleBtn != null) {
            myTitleBtn.setText(R.string.strspquestion);

            if (spStatus != null && spStatus.size() > 0) {
                if (spStatus.get(0) == 1) {
                    myTitleBtn.setVisibility(View.VISIBLE);
                } else {
                    myTitleBtn.setVisibility(View.INVISIBLE);
                }
            } else {
                myTitleBtn.setVisibility(View.INVISIBLE);
            }
        }
    }
    //endregion

    //region SP Main Fragment
    public static class SPMainFragment extends Fragment {

        /**
         * Action of the in-app broadcast this fragment waits for. The intent carries "spname" and
         * "status" extras.
         */
        public static final String SPNotification = "WowGoHealth_SP_NOTIFICATION";

        private Activity mActivity;
        private OnFragmentListener mOnFragmentListener;

        private DatabaseHelper dbHelper;

        private GridView mGridMain;
        private Document doc;
        private final List<SPMainInfo> listSPMainInfo= new ArrayList<>();
        private final CommonFunction commonfun = new CommonFunction();

        /**
         * A double-tap guard. The first grid tap sets it, later taps are ignored, and onResume
         * clears it again after returning from SPApply.
         */
        private boolean isItemClick = false;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // mActivity is assigned here for every host. The Activity overload below assigns it
            // again only below API 23.
            mActivity = (Activity) context;
        }

        @Override
        public void onAttach(@NonNull Activity activity) {
            super.onAttach(activity);

            if (Build.VERSION.SDK_INT < 23) {
                mActivity = activity;
            }
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            // The host must implement OnFragmentListener, otherwise this cast throws. In this
            // document the host is SPNewMainPage.
            mOnFragmentListener = (OnFragmentListener) mActivity;
            dbHelper = DatabaseProvider.getInstance(mActivity).getDatabaseHelper();
            View sp_main_layout = inflater.inflate(R.layout.sp_main, container, false);
            // 註冊通知
            IntentFilter si_entry_intentFilter = new IntentFilter(SPNotification);
            si_entry_intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is registered once per view creation and is not exported, so it only
            // handles SPNotification broadcasts that carry the default category.
            ContextCompat.registerReceiver(getContext(), onSPNotification, si_entry_intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);

            mGridMain = (GridView) sp_main_layout.findViewById(R.id.gvSPMain);

            // The fetch starts as soon as the view exists. The grid stays empty until the
            // asynchronous parse finishes and loadSPData sets an adapter.
            getSPInfoService();

            try {
                mGridMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            if (isItemClick) {
                                return;
                            } else {
                                isItemClick = true;
                            }

                            // The clicked entity comes from the grid's adapter, and its fields are
                            // copied into extras for SPApply.
                            SPMainInfo entity = (SPMainInfo) parent.getItemAtPosition(position);

                            Intent intent = new Intent();
                            intent.setClass(SPMainFragment.this.mActivity, SPApply.class);
                            intent.putExtra("url", entity.getUrl());
                            intent.putExtra("customerid", entity.getCustomerID());
                            intent.putExtra("spid", entity.getSPID());
                            intent.putExtra("status", entity.getStatus());
                            intent.putExtra("spname", entity.getSPName());
                            intent.putExtra("openreg", entity.getOpenReg());

                            startActivity(intent);
                        } catch (Exception e) {
                            // Any failure while launching is shown to the user as a dialog with
                            // the exception text. isItemClick stays set, so further taps are
                            // ignored until the next onResume.
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(SPNewMainPage.SPMainFragment.this.mActivity);
                            builder1.setMessage(e.toString());
                            builder1.show();
                        }
                    }
                });
            } catch (Exception e) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(SPNewMainPage.SPMainFragment.this.mActivity);
                builder1.setMessage(e.toString());
                builder1.show();
            }

            return sp_main_layout;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Re-enables grid taps each time the fragment comes back to the foreground.
            isItemClick = false;
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pairs with the registration in onCreateView.
            mActivity.unregisterReceiver(onSPNotification);
        }

        // SP 通知廣播
        private final BroadcastReceiver onSPNotification = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The extras bundle must be present. getInt gives 0 when "status" is missing, and
                // showSPResult then treats that as an apply result.
                Bundle bundle = intent.getExtras();
                String spname = bundle.getString("spname");
                int status = bundle.getInt("status");
                showSPResult(spname,status);
            }
        };

        private void showSPResult(String name, int status) {
            // Only status 1201 counts as a cancellation; every other value, such as 1200 or 0,
            // shows the apply-success dialog.
            if (status == 1201) {
                showCancelSPSuccessDialog(name);
            } else {
                showApplySPSuccessDialog(name);
            }
        }

        /**
         * Non-cancelable, so the only way out is the positive button, which reloads the provider
         * list and with it spStatus.
         */
        private void showApplySPSuccessDialog(String name) {
            View v = LayoutInflater.from(mActivity).inflate(R.layout.center_titled_on_dialog,null);

            TextView tv = (TextView) v.findViewById(R.id.tvTitle);
            tv.setText(getResources().getString(R.string.apply_success));

            TextView tv2 = (TextView) v.findViewById(R.id.tvLine2);
            tv2.setText(getResources().getString(R.string.up_brackets) + name
                    + getResources().getString(R.string.professional_team_be_your_best_helper));

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.submit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getSPInfoService();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.setView(v);
            dialog.show();

            // Shows the title button at once, before the reload triggered by the dialog button
            // refreshes spStatus.
            mOnFragmentListener.onTitleBtnVisible(true);
        }

        private void showCancelSPSuccessDialog(String name) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("");
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.submit),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getSPInfoService();
                        }
                    });

            View v = LayoutInflater.from(mActivity).inflate(R.layout.center_text_dialog,null);
            TextView tv = (TextView) v.findViewById(R.id.tvMessage);
            tv.setText(getResources().getString(R.string.you_have_canceled) + name
                    + getResources().getString(R.string.team_that_provides_service));

            AlertDialog dialog = builder.create();
            dialog.setView(v);
            dialog.show();
            // Hides the title button straight away; a later loadSPData reapplies the rule from the
            // new data.
            mOnFragmentListener.onTitleBtnVisible(false);
        }

        /**
         * An empty string shows a "network not stable" toast and keeps the current list. Otherwise
         * the text is parsed into doc, and the worker then reads it from there. A parse error is
         * shown in a dialog.
         */
        private void setSPInfo(String SPInfo) {
            try {
                if (!SPInfo.equals("")) {
                    // These lists are cleared here on the UI thread and cleared again inside
                    // runnable_url1 before it starts filling them.
                    listSPMainInfo.clear();
                    doc = DocumentHelper.parseText(SPInfo);

                    spStatus.clear();
                    // A fresh HandlerThread is created for each load.
                    HandlerThread handlerThread_url1 = new HandlerThread("HttpUrl1");
                    handlerThread_url1.start();

                    Handler loadSPDataHandler = new Handler(handlerThread_url1.getLooper());
                    // The quit message is queued after the parse job, so the looper runs the job
                    // first and then stops. This ends the thread after its single task.
                    loadSPDataHandler.post(runnable_url1);
                    loadSPDataHandler.post(() -> handlerThread_url1.quit());
                } else {
                    Toast.makeText(SPNewMainPage.SPMainFragment.this.mActivity,
                            getResources().getString(R.string.network_not_stable), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this.mActivity);
                builder1.setMessage(e.toString());
                builder1.show();
            }
        }

        private void getSPInfoService() {
            // When offline this does nothing and shows no message, so the grid keeps its current
            // content.
            if (commonfun.haveInternet(mActivity)) {
                UserInfo userInfo = dbHelper.getLoginUserInfo();

                SoapRequestFinish mThing = new SoapRequestFinish() {
                    @Override
                    public void onRequestFinish(String APIName, String resultCode, HashMap<String, Object> map) {
                        // "0" carries the provider XML, "2" forces logout, "4" opens member-plan
                        // handling, and any other code shows a network toast.
                        switch (resultCode) {
                            case "0": {
                                String infoXml = (String) map.get("infoXml");
                                // An empty or missing infoXml under a success code is silently
                                // ignored, so setSPInfo's empty-string toast is never reached from
                                // this path.
                                if (infoXml != null && !infoXml.isEmpty()) {
                                    setSPInfo(infoXml);
                                }
                                break;
                            }
                            case "2": {
                                // The local session is cleared before the dialog appears, so the
                                // only way forward is the login screen.
                                dbHelper.logoutUser();
                                userLogOut();
                                break;
                            }
                            case "4": {
                                commonfun.goAndSetMemberPlan(mActivity, true);
                                break;
                            }
                            default: {
                                Toast.makeText(mActivity, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                };

                // Credentials come from the stored login user, and the request language comes from
                // a string resource.
                SoapProvider.getInstance().getSPAPI().getServiceProvidersV2(userInfo.getUserName(), userInfo.getUserPwd(), getString(R.string.language), mThing);
            }
        }

        private void loadSPData() {
            // The host is told first, so the title button reflects the spStatus that the worker
            // has just filled.
            mOnFragmentListener.onLoadSPData();

            // With no providers, no new adapter is created and the grid keeps whatever adapter it
            // already has.
            if (listSPMainInfo.size() != 0) {
                SPMainInfoAdapter mAdapter = new SPMainInfoAdapter(mActivity, listSPMainInfo);
                mGridMain.setAdapter(mAdapter);
            }
        }

        /**
         * The dialog cannot be dismissed by touch or back. Its button opens the login screen and
         * finishes the host activity.
         */
        private void userLogOut() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            View v = LayoutInflater.from(mActivity).inflate(R.layout.center_text_dialog,null);
            TextView tv = (TextView) v.findViewById(R.id.tvMessage);
            tv.setText(R.string.cert_error);
            builder.setView(v);
            builder.setPositiveButton(R.string.submit,
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent stopService = new Intent();
                            stopService.setClass(mActivity, login.class);
                            startActivity(stopService);
                            mActivity.finish();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }

        // Parses the service provider list and loads the avatars off the UI thread
        private final Runnable runnable_url1 = new Runnable() {
            @Override
            public synchronized void run() {
                List<?> catalogList = doc.getRootElement().elements("GetServiceProviders");
                spStatus.clear();
                listSPMainInfo.clear();
                Bitmap decodePic = null;
                for (Iterator<?> it = catalogList.iterator(); it.hasNext(); ) {
                    Element elm = (Element) it.next();
                    decodePic = null;
                    // 營養師ID
                    String SPID = elm.element("SPID").getText();
                    // 名稱
                    String SPName = elm.element("SPName").getText();
                    // 職等
                    String SPServiceLevel = elm.element("SPServiceLevel").getText();
                    // 計劃名稱
                    String SPDescription = elm.element("SPDescription").getText();
                    // 電話
                    String Phone = elm.element("Phone").getText();
                    // 顧客ID
                    String CustomerID = elm.element("CustomerID").getText();
                    // 狀態
                    String Status = elm.element("Status") == null ? "1200" : elm.element("Status").getText();
                    // 個人圖檔
                    String ProfileImgUrl = elm.element("ProfileImgUrl").getText();
                    // 營養師註冊開關
                    String OpenReg = elm.element("OpenReg") == null ? "false" : elm.element("OpenReg").getText();
                    // 問答開關
                    String QA = elm.element("QA") == null ? "0" : elm.element("QA").getText();

                    String picSubName = "pic_mug_shot";
                    String last_name;

                    // The file name is the text after the last '/'. An empty URL falls back to the
                    // marker name, so it gets the default avatar too.
                    if (ProfileImgUrl != null && !ProfileImgUrl.isEmpty()) {
                        last_name = ProfileImgUrl.substring(ProfileImgUrl.lastIndexOf("/") + 1);
                    } else {
                        last_name = picSubName;
                    }

                    // Any file name containing the marker uses the bundled default avatar. For
                    // example, "img/pic_mug_shot.jpg" gives "pic_mug_shot.jpg", which matches.
                    if (last_name.contains(picSubName)) {
                        decodePic = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.services_default_avatar);
                    } else {
                        try {
                            // The image is downloaded on this worker thread. A null result or an
                            // exception leaves decodePic null, and the entry is still added
                            // without a picture.
                            byte[] picture_byte = commonfun.getImageByteFromURL(ProfileImgUrl);
                            if (picture_byte != null) {
                                decodePic = commonfun.decodeFile(picture_byte, 70);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // SPID, CustomerID, Status and QA must be numeric text. Boolean.parseBoolean
                    // treats anything other than "true", ignoring case, as false.
                    SPMainInfo info = new SPMainInfo(Integer.parseInt(SPID),
                                                     SPName, SPServiceLevel, SPDescription, Phone,
                                                     Integer.parseInt(CustomerID), Integer.parseInt(Status), decodePic,
                                                     Boolean.parseBoolean(OpenReg));
                    // Appended right beside listSPMainInfo, so index n of spStatus belongs to
                    // provider n.
                    spStatus.add(Integer.parseInt(QA));
                    listSPMainInfo.add(info);
                }
                // The grid and the title button are views, so the finished list is handed back to
                // the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSPData();
                    }
                });
            }
        };
    }
    //endregion

    //region SP Suggestion Fragment
    public static class SPSuggestionFragment extends Fragment {
        public static String SETTINGS_PREF = "SETTINGS_PREF";
        public static String WEEK_COMMENTS_INFO_XML = "WEEK_COMMENTS_INFO_XML";

        private Activity mActivity;
        private DatabaseHelper dbHelper;
        private RecyclerView spRecyclerView = null;
        private SwipeRefreshLayout swipeRefreshLayout = null;
        private SPViewSuggestionRecyclerAdapter spAdapter;
        private List<SuggestionListEntity> suggestionList;
        private ResponseReceiver receiver;
        private String displayName = "";
        private String userName = "";
        private final CommonFunction commonfun = new CommonFunction();

        /**
         * A double-tap guard for list items, cleared in onResume.
         */
        private boolean hasBeenClick = false;

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            mActivity = (Activity) context;
        }

        @Override
        public void onAttach(@NonNull Activity activity) {
            super.onAttach(activity);

            if (Build.VERSION.SDK_INT < 23) {
                mActivity = activity;
            }
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            dbHelper = DatabaseProvider.getInstance(mActivity).getDatabaseHelper();

            View rootView = inflater.inflate(R.layout.swipe_refresh_list, container, false);

            spRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            spRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
            spRecyclerView.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));

            UserInfo userInfo = dbHelper.getLoginUserInfo();

            // Without a logged-in user, displayName and userName keep their initial values for the
            // database query.
            if (userInfo != null) {
                displayName = userInfo.getUserDisplayName();
                userName = userInfo.getUserName();
            }

            suggestionList = dbHelper.getSuggestionList(displayName, userName);

            // When the database returns null, no adapter is set here. loadComments, called below,
            // then builds the list and the adapter.
            if (suggestionList != null) {
                spAdapter = new SPViewSuggestionRecyclerAdapter(mActivity, CustomThemeHelper.getInstance().supportOnlineAdviceReply(),suggestionList);
                spAdapter.setOnRecyclerItemClick(onItemClick);

                if (spRecyclerView != null) {
                    spRecyclerView.setAdapter(spAdapter);
                }
            }

            swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh starts the sync chain only when online. Offline, it stops
                    // the spinner at once.
                    if (commonfun.haveInternet(SPSuggestionFragment.this.mActivity)) {
                        getUserInfoService();
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(mActivity, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            loadComments();

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            hasBeenClick = false;

            SharedPreferences settings = this.mActivity.getSharedPreferences("prefSPSuggestion", Context.MODE_PRIVATE);
            // prefListNeedRefresh is consumed once: it is reset before reloading. prefNeedSync
            // defaults to true, so with no stored value the first resume starts a full sync with
            // the spinner shown.
            boolean prefListNeedRefresh = settings.getBoolean("prefListNeedRefresh", false);
            if (prefListNeedRefresh) {
                settings.edit().putBoolean("prefListNeedRefresh",false).apply();
                loadComments();
            }

            boolean prefNeedSync = settings.getBoolean("prefNeedSync", true);
            if (prefNeedSync) {
                settings.edit().putBoolean("prefNeedSync",false).apply();
                swipeRefreshLayout.setRefreshing(true);
                getUserInfoService();
            }

            // Registered on every resume and unregistered in onPause, so sync results are only
            // handled while the fragment is resumed.
            registerReceivers();
        }

        @Override
        public void onPause() {
            super.onPause();
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }

            mActivity.unregisterReceiver(receiver);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        private void registerReceivers() {
            // A new receiver is created each time, and that one instance handles both sync
            // actions.
            receiver = new ResponseReceiver();
            IntentFilter intentFilter = new IntentFilter(SyncWeekCommentsService);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ContextCompat.registerReceiver(getContext(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            IntentFilter intentFilter2 = new IntentFilter(SyncNurseQAService);
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            ContextCompat.registerReceiver(getContext(), receiver, intentFilter2, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        //region Internet Method
        private void getUserInfoService() {
            if (commonfun.haveInternet(mActivity)) {
                // userInfo is captured for use inside the callback to update the database row and
                // the stored picture.
                final UserInfo userInfo = dbHelper.getLoginUserInfo();
                SoapRequestFinish mThing = new SoapRequestFinish() {
                    @Override
                    public void onRequestFinish(String APIName, String resultCode, HashMap<String, Object> map) {
                        if (resultCode.equals("0")) {
                            final MemberData memberData = (MemberData) map.get("memberData");

                            if (memberData != null) {
                                dbHelper.updateUserInfo(userInfo.getUserId(),memberData);

                                String profilePicUrl = memberData.getProfileImg();

                                // A value containing both "http" and "/" is treated as a URL and
                                // downloaded on a new thread. Any other value uses the Base64
                                // image bytes carried in memberData.
                                if (profilePicUrl.contains("http") && profilePicUrl.contains("/")) {
                                    Thread threadDownload = new Thread(() -> {
                                        try {
                                            byte[] bytes = commonfun.getImageByteFromURL(profilePicUrl);
                                            if (bytes != null) {
                                                dbHelper.insertOrUpdatePic(userInfo.getUserName(), bytes);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    threadDownload.start();
                                } else {
                                    byte[] profilePic = memberData.getProfileImgBase64();

                                    if (profilePic != null) {
                                        dbHelper.insertOrUpdatePic(userInfo.getUserName(), profilePic);
                                    }
                                }
                            }
                        }

                        // Runs for every result code, so a failed member-info call still continues
                        // the chain to the week-comments sync.
                        syncWeekCommentsService();
                    }
                };

                SoapProvider.getInstance().getMemberRegisterAPI().getUserInfoEncryptedV2(userInfo.getUserName(), userInfo.getUserPwd(), mThing);
            } else {
                loadComments();

                Toast.makeText(mActivity, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            }
        }

        private void syncWeekCommentsService() {
            if (commonfun.haveInternet(mActivity)) {
                Intent intent = new Intent();
                intent.setClass(mActivity, SyncWeekCommentsService.class);
                intent.putExtra("action", SyncWeekCommentsService);
                // Hands the service the stored last server version as "localVersion". The
                // service's broadcast later returns "latestVersion" to store.
                intent.putExtra("localVersion", dbHelper.getWeekCommentLastServerVersion());
                mActivity.startService(intent);
            } else {
                loadComments();

                Toast.makeText(mActivity, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            }
        }

        private void syncNurseQAService() {
            if (commonfun.haveInternet(mActivity)) {
                Intent intent = new Intent();
                intent.setClass(mActivity, SyncNurseQAService.class);
                intent.putExtra("action", SyncNurseQAService);
                // This step runs only after the week-comments step has reported success in
                // ResponseReceiver.
                intent.putExtra("localVersion", dbHelper.getNurseQALastServerVersion());
                mActivity.startService(intent);
            } else {
                loadComments();

                Toast.makeText(mActivity, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            }
        }
        //endregion

        //region Internet Receiver Method
        private class ResponseReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For both actions, a "result" extra of "0" stores "latestVersion" and moves on,
                // and anything else stops the spinner with a toast. The "result" extra must be
                // present, because it is compared with equals.
                final String action = intent.getAction();
                String result = null;

                if (action != null) {
                    String latestVersion;
                    switch (action) {
                        case SyncWeekCommentsService:
                            result = intent.getStringExtra("result");

                            if (result.equals("0")) {
                                latestVersion = intent.getStringExtra("latestVersion");
                                dbHelper.addOrUpdateWeekCommentLastServerVersion(latestVersion);
                                // Week comments are synced first, and only then nurse Q&A, so the
                                // list reloads once after both succeed.
                                syncNurseQAService();
                            } else {
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(mActivity, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case SyncNurseQAService:
                            result = intent.getStringExtra("result");

                            if (result.equals("0")) {
                                latestVersion = intent.getStringExtra("latestVersion");
                                dbHelper.addOrUpdateNurseQALastServerVersion(latestVersion);

                                // Last step of the chain. loadComments also stops the spinner.
                                loadComments();
                            } else {
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(mActivity, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            }
        }
        //endregion

        //region Tool Method
        private void loadComments() {
            // The spinner is stopped first, so every path that ends here, including the offline
            // fallbacks, clears it.
            swipeRefreshLayout.setRefreshing(false);

            // The existing list object is kept, because it is the one the adapter holds. It is
            // cleared and refilled in place, with a notify after each change.
            if (suggestionList != null) {
                suggestionList.clear();
                spAdapter.notifyDataSetChanged();
                List<SuggestionListEntity> loadDataList = dbHelper.getSuggestionList(displayName, userName);
                suggestionList.addAll(loadDataList);
                spAdapter.notifyDataSetChanged();
            } else {
                // First successful load: the list and adapter are created here and attached to the
                // RecyclerView.
                suggestionList = dbHelper.getSuggestionList(displayName, userName);

                spAdapter = new SPViewSuggestionRecyclerAdapter(mActivity, CustomThemeHelper.getInstance().supportOnlineAdviceReply(),suggestionList);
                spAdapter.setOnRecyclerItemClick(onItemClick);

                if (spRecyclerView != null) {
                    spRecyclerView.setAdapter(spAdapter);
                }
            }
        }

        private final OnRecyclerItemClick onItemClick = new OnRecyclerItemClick() {
            @Override
            public void onItemClick(int position) {
                // The first tap sets the flag and later taps are ignored, so only one SPSuggestion
                // screen opens until onResume resets it.
                if (hasBeenClick) {
                    return;
                } else {
                    hasBeenClick = true;
                }

                try {
                    // The position indexes suggestionList directly, which lines up because the
                    // adapter was given this same list.
                    SuggestionListEntity item = suggestionList.get(position);
                    Intent intent;

                    intent = new Intent();
                    intent.setClass(mActivity, SPSuggestion.class);
                    // "from" tells SPSuggestion which screen opened it, and the server id and
                    // week-comment flag identify the item.
                    intent.putExtra("from", "SPNewMainPage");
                    intent.putExtra("serverId",item.getId());
                    intent.putExtra("isWeekComment",item.getIsWeekComment());

                    startActivity(intent);
                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(e.toString());
                    builder.show();
                }
            }
        };
        //endregion
    }
    //endregion
}
