/*
 * Screen where a member fills in a weight plan: age, height, start and goal weight and body fat,
 * an activity factor of 60, 70 or 80, a daily calorie cut, three meal windows, a fasting window
 * and the plan dates. Input changes run calculatorWeight, which keeps the BMI message of the start
 * weight in msg_wgt. On start-weight and activity changes, setDayKal turns that category, the
 * activity factor and the weight into a daily need, and checkMaxReduceCalorie and the picker keep
 * the cut no larger than need minus 1200. Saving runs title button, checkDataComplete,
 * getPlanData, then NewOrUpdateMemberPlanService, whose broadcast result leads to local database
 * writes and the move to MyMainPage. Gender arrives by broadcast and age by a SOAP callback, and
 * three static fields carry activity, cut and need over to later instances of this screen.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.service.GetMemberGenderService;
import com.zendarel.service.NewOrUpdateMemberPlanService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.landaNix.picker.OneItemPicker;
import com.landaNix.picker.TimePicker2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.selvotor.utility.WebViewPopupWindow;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.entity.MealLimit;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;
import tw.com.meldarix.wghserieslibrary.entity.MemberPlan;
import tw.com.lanleto.R;

public class NewOrEditMemberPlan extends MainActivity {

    /**
     * Static, so the value outlives this activity and a reopened screen starts with the last cut.
     * Only 0 to 500 in steps of 100 are ever assigned: by the picker, by checkMaxReduceCalorie, or
     * reset to 0 by the start-weight watcher.
     */
    private static int ReducingCalorieNO = 0; //減少卡路里數
    /**
     * Only 60, 70 and 80 are assigned, by the three activity buttons. It picks the per-kilogram
     * factor in setDayKal and is sent as the plan's activity value. Being static, it also decides
     * which button initialViews highlights when the screen is opened again.
     */
    private static int DayExerciseNO = 60; // 活動量係數
    /**
     * Rewritten by setDayKal and never left under 1200 there. checkMaxReduceCalorie and the picker
     * use dayNeedKal - 1200 as the largest cut allowed. Example: 1450 allows at most 200.
     */
    private static int dayNeedKal = 1200; // 每日精綵需求卡路里

    private TextView etAge;
    /**
     * Stays 18 until the user-info callback sets it from the birthday. It is passed to
     * getBmiMessage and written into the plan.
     */
    private int mAge = 18;
    /**
     * Stays false unless the gender broadcast returns result "0". It feeds getBmiMessage and is
     * sent as the text "true" or "false".
     */
    private boolean isMale = false;
    private TextView etDayReduceKal;
    private EditText etInitWeight, etTargetWeight, etInitBodyFat, etTargetBodyFat, etHeight;
    private Button btnKalLeft, btnKalCenter, btnKalRight;
    private int selectBackgroundColor, selectTextColor, unselectBackgroundColor, unselectTextColor;
    private TextView tvDayNeedKal, tvHealthNeedKal, tvBMIDescription1, tvBMIDescription2;

    /**
     * Never changes, so every plan built by getPlanData carries -1 as its id.
     */
    private final int memberPlanId = -1;

    private ImageView ivInfoKal1, ivInfoKal2;
    private EditText etBreakfastStart, etBreakfastEnd, etLunchStart, etLunchEnd, etDinnerStart, etDinnerEnd,
            etFastStart, etFastEnd, etPlanEnd;
    private TextView tvPlanStart;

    /**
     * Loaded from the "MeasureUnit" preferences in initialViews. It is the first argument of every
     * conversionWeightUnit call and chooses the unit labels and the help pages in onDayrEduceKal.
     */
    private int UnitType;  //0公斤 1磅
    private ProgressDialog progressDialog;
    /**
     * Holds the plan last handed to the save service so the result receiver can write that same
     * plan to the local database.
     */
    private MemberPlan mUpdateMP;

    /**
     * msg_wgt is only ever set from the start weight's BMI message. setDayKal and the save result
     * test it with contains() against msg1 to msg4, so an empty msg_wgt matches no category.
     */
    private String msg_wgt = "", msg1, msg2, msg3, msg4;  //體重分類msg (過輕 正常 過重 肥胖)
    /**
     * Blocks repeat saves from the title button. It is cleared on onStop, when a message dialog is
     * confirmed, when there is no network, and on every save result except "0".
     */
    private boolean isSavedClick = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView adds content. The returned
        // flag tells initTitleBarWithRightBtn whether the custom title bar is available.
        boolean isWithHomeBtn = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.my_plan);

        msg1 = getResources().getString(R.string.weight_under);
        msg2 = getResources().getString(R.string.weight_good);
        msg3 = getResources().getString(R.string.weight_over);
        msg4 = getResources().getString(R.string.obesity);

        initTitleBarWithRightBtn(isWithHomeBtn, false, getString(R.string.plan), getString(R.string.strSave));

        // 設定活動量系數與顏色
        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        int defRectDrawableColor = ContextCompat.getColor(this, R.color.switch_bar_select_bg_color);
        int rectDrawableColor = customThemeHelper.getColor("color_switcher_drawable", defRectDrawableColor);
        // The themed colour falls back to the resource colour when the theme helper has none. The
        // same colour is used for the activity bar background and the selected button.
        Drawable rectDrawable = commonfun.getRectDrawable(getResources(), rectDrawableColor, 1, 0, false);
        findViewById(R.id.rv_tabdaykal).setBackground(rectDrawable);

        // These colours must be ready before initialViews, which paints the three activity buttons
        // with them at once.
        selectBackgroundColor = customThemeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        selectTextColor = customThemeHelper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));
        unselectBackgroundColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color);
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        // Order matters here. initialViews binds every view and already runs setDayKal through an
        // activity button. initialPlanInterval needs tvPlanStart and etPlanEnd. The progress
        // dialog and the receivers must exist before either service can reply.
        initialViews();
        initialPlanInterval();
        initialProgressDialog();
        registerReceivers();

        // Any non-null "msg" extra, whatever its text, shows the existing-plan notice.
        if (getIntent().getStringExtra("msg") != null) {
            showMessageDialog(getResources().getString(R.string.have_weight_plan));
        }

        // Without a connection the screen hands over to MyMainPage and finishes. The two lookups
        // below then do nothing, because each checks the connection again.
        if(!commonfun.haveInternet(NewOrEditMemberPlan.this)){
            Intent intent = new Intent();
            intent.setClass(NewOrEditMemberPlan.this, MyMainPage.class);
            intent.putExtra("msg", "true");
            intent.putExtra("item",getResources().getString(R.string.lose_weight_plan));
            startActivity(intent);
            finish();
        }
        // 取得會員性別
        getMemberGenderService();
        // 取得年齡
        getUserInfoService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen hides a pending progress dialog and lets Save be pressed again on
        // return.
        dismissProgressDialog();
        isSavedClick = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Both receivers were registered on the application context, which lives longer than this
        // activity. Without this they would keep reacting to broadcasts after the screen is gone.
        unRegisterReceivers();
    }

    @Override
    public void onBackPressed(){
        // Back always opens MyMainPage and closes this screen instead of returning to whatever
        // came before.
        Intent intent = new Intent();
        intent.setClass(NewOrEditMemberPlan.this, MyMainPage.class);
        startActivity(intent);
        finish();
    }

    private void initialViews(){
        // etAge is a read-only TextView filled by the user-info callback. Its watcher reruns the
        // BMI text because getBmiMessage depends on mAge.
        etAge = findViewById(R.id.etAge);
        etAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                calculatorWeight();
            }
        });

        // 身高輸入監聽
        etHeight = findViewById(R.id.etHeight);
        // A lone "." is cleared before calculatorWeight can try to parse it. Clearing the field
        // fires this watcher again with empty text, which empties both BMI descriptions.
        etHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String str = etHeight.getText().toString();
                try {
                    if (!str.equals("")) {
                        if (str.equals(".")){
                            etHeight.setText("");
                            tvBMIDescription1.setText("");
                            tvBMIDescription2.setText("");
                        }
                        else{
                            calculatorWeight();
                        }
                    }else{
                        tvBMIDescription1.setText("");
                        tvBMIDescription2.setText("");
                    }
                } catch (NumberFormatException nf) {
                    nf.printStackTrace();
                }
            }
        });

        // 初始體重輸入監聽
        etInitWeight = findViewById(R.id.etInitWeight);
        // The start weight is checked after conversion with conversionWeightUnit. Anything above
        // 220 or at or below 0 clears the field: with UnitType 0, "230" is wiped and "75" goes on
        // to the calculations. Clearing the field re-enters this watcher on the empty branch.
        etInitWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence string, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence string, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable string) {
                String str = etInitWeight.getText().toString();
                try {
                    if (!str.equals("")) {
                        if (str.equals(".")) {
                            etInitWeight.setText("");
                            tvBMIDescription1.setText("");
                        } else {
                            float initWeight = Float.parseFloat(str);
                            float initWeight_ = CommonFunction.conversionWeightUnit(UnitType, 0, initWeight);
                            if(initWeight_ > 220 || initWeight_ <= 0) {
                                etInitWeight.setText("");
                                tvBMIDescription1.setText("");
                            }
                            else {
                                // calculatorWeight must run first, since setDayKal chooses its
                                // factor from the msg_wgt it has just updated.
                                calculatorWeight();
                                // setDayKal first puts the need for the new weight, less the
                                // chosen reduction, into tvHealthNeedKal. If that falls under
                                // 1200, the chosen reduction is cleared.
                                setDayKal();
                                if (Integer.parseInt(tvHealthNeedKal.getText().toString()) < 1200) {
                                    ReducingCalorieNO = 0;
                                    etDayReduceKal.setText(String.valueOf(ReducingCalorieNO));
                                }
                                // The second call shows the need again with the cleared cut.
                                // Example: need 1500 with cut 400 gives 1100, which is under 1200,
                                // so the cut becomes 0 and the display shows 1500.
                                setDayKal();
                            }
                        }
                    }else {
                        tvBMIDescription1.setText("");
                    }
                } catch (NumberFormatException nf) {
                    nf.printStackTrace();
                }
            }
        });

        tvBMIDescription1 = findViewById(R.id.tvBMIdescr1);
        TextView tvInitKG = findViewById(R.id.tvInitKG);

        // 計畫體重輸入監聽
        etTargetWeight = findViewById(R.id.etTargetWeight);
        // The goal weight has a lower ceiling than the start weight: above 200 after conversion,
        // or at or below 0, it is cleared. Only the BMI text reacts here, because setDayKal reads
        // the start weight alone.
        etTargetWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String str = etTargetWeight.getText().toString();
                try {
                    if (!str.equals("")) {
                        if (str.equals(".")){
                            etTargetWeight.setText("");
                            tvBMIDescription2.setText("");
                        } else {
                            float targetWeight = Float.parseFloat(str);
                            float targetWeight_ = CommonFunction.conversionWeightUnit(UnitType, 0, targetWeight);
                            if(targetWeight_ > 200 || targetWeight_ <= 0) {
                                etTargetWeight.setText("");
                                tvBMIDescription2.setText("");
                            }
                            else
                                calculatorWeight();
                        }
                    }else{
                        tvBMIDescription2.setText("");
                    }
                } catch (NumberFormatException nf) {
                    nf.printStackTrace();
                }
            }
        });

        tvBMIDescription2 = findViewById(R.id.tvBMIdescr2);
        TextView tvTargetKG = findViewById(R.id.tvTargetKG);

        // The unit is read here, after the weight watchers were added. The watchers read UnitType
        // only when text changes, so they always see the loaded value. Values other than 0 or 1
        // leave the labels as laid out.
        SharedPreferences WT = getSharedPreferences("MeasureUnit", 0);
        UnitType = WT.getInt("weightUnit", 0);
        if (UnitType == 0) {
            tvInitKG.setText(R.string.kilogram);
            tvTargetKG.setText(R.string.kilogram);
        } else if (UnitType == 1) {
            tvInitKG.setText(R.string.lb);
            tvTargetKG.setText(R.string.lb);
        }

        // 初始體脂肪輸入監聽
        etInitBodyFat = findViewById(R.id.etInitBodyFat);
        // A body fat percent is accepted from 0 to 100 inclusive and anything outside is cleared.
        // A lone "." is cleared as well. Empty text needs no action, since body fat has no
        // description field.
        etInitBodyFat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String str = etInitBodyFat.getText().toString();
                try {
                    if (!str.equals("")) {
                        if (str.equals(".")){
                            etInitBodyFat.setText("");
                        }
                        else {
                            float fBodyFatPercent = Float.parseFloat(str);
                            if(fBodyFatPercent > 100 || fBodyFatPercent < 0) {
                                etInitBodyFat.setText("");
                            }
                            else {
                                calculatorWeight();
                            }
                        }
                    }
                } catch (NumberFormatException nf) {
                    nf.printStackTrace();
                }
            }
        });

        // 目標體脂肪輸入監聽
        etTargetBodyFat = findViewById(R.id.etTargetBodyFat);
        etTargetBodyFat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String str = etTargetBodyFat.getText().toString();
                try {
                    if (!str.equals("")) {
                        if (str.equals(".")){
                            etTargetBodyFat.setText("");
                        }
                        else {
                            float fBodyFatPercent = Float.parseFloat(str);
                            if(fBodyFatPercent > 100 || fBodyFatPercent < 0) {
                                etTargetBodyFat.setText("");
                            }
                            else {
                                calculatorWeight();
                            }
                        }
                    }
                } catch (NumberFormatException nf) {
                    nf.printStackTrace();
                }
            }
        });

        // 設定活動量系數預設 & 選取
        btnKalLeft = findViewById(R.id.bt_left);
        btnKalLeft.setBackgroundColor(selectBackgroundColor);
        btnKalLeft.setTextColor(selectTextColor);
        btnKalCenter = findViewById(R.id.bt_center);
        btnKalCenter.setBackgroundColor(unselectBackgroundColor);
        btnKalCenter.setTextColor(unselectTextColor);
        btnKalRight = findViewById(R.id.bt_right);
        btnKalRight.setBackgroundColor(unselectBackgroundColor);
        btnKalRight.setTextColor(unselectTextColor);

        // 取得卡路里相關view
        ivInfoKal1 = findViewById(R.id.ivinfokal1);
        tvDayNeedKal = findViewById(R.id.tvdayneedkal2);
        etDayReduceKal = findViewById(R.id.etdayreducekal1);
        ivInfoKal2 = findViewById(R.id.ivinfokal2);
        tvHealthNeedKal = findViewById(R.id.tvdayneedkal4);

        // Each meal field opens a picker bounded by its neighbours, giving a chain from breakfast
        // through lunch to dinner. Example: breakfast end may range from breakfast start to lunch
        // start. An empty neighbour is passed on as empty text.
        etBreakfastStart = findViewById(R.id.etBreakfastStart);
        etBreakfastStart.setOnClickListener((View v) ->{
            showTimeSelectorDialog("00:00",
                    etBreakfastEnd.getText().toString(),
                    etBreakfastStart.getText().toString(),
                    etBreakfastStart);
        });

        etBreakfastEnd = findViewById(R.id.etBreakfastEnd);
        etBreakfastEnd.setOnClickListener((View v) ->{
            showTimeSelectorDialog(etBreakfastStart.getText().toString(),
                    etLunchStart.getText().toString(),
                    etBreakfastEnd.getText().toString(),
                    etBreakfastEnd);
        });

        etLunchStart = findViewById(R.id.etLunchStart);
        etLunchStart.setOnClickListener((View v) ->{
            showTimeSelectorDialog(etBreakfastEnd.getText().toString(),
                    etLunchEnd.getText().toString(),
                    etLunchStart.getText().toString(),
                    etLunchStart);
        });

        etLunchEnd = findViewById(R.id.etLunchEnd);
        etLunchEnd.setOnClickListener((View v) ->{
            showTimeSelectorDialog(etLunchStart.getText().toString(),
                    etDinnerStart.getText().toString(),
                    etLunchEnd.getText().toString(),
                    etLunchEnd);
        });

        etDinnerStart = findViewById(R.id.etDinnerStart);
        etDinnerStart.setOnClickListener((View v) ->{
            showTimeSelectorDialog(etLunchEnd.getText().toString(),
                    etDinnerEnd.getText().toString(),
                    etDinnerStart.getText().toString(),
                    etDinnerStart);
        });

        etDinnerEnd = findViewById(R.id.etDinnerEnd);
        etDinnerEnd.setOnClickListener((View v) ->{
            showTimeSelectorDialog(etDinnerStart.getText().toString(),
                    "23:55",
                    etDinnerEnd.getText().toString(),
                    etDinnerEnd);
        });

        // The fasting start and end are bounded only by 00:00 and 23:55, so the start may be later
        // than the end. getPlanData treats that case as a window across midnight.
        etFastStart = findViewById(R.id.etFastStart);
        etFastStart.setOnClickListener((View v) ->{
            showTimeSelectorDialog("00:00",
                    "23:55",
                    etFastStart.getText().toString(),
                    etFastStart);
        });

        etFastEnd = findViewById(R.id.etFastEnd);
        etFastEnd.setOnClickListener((View v) ->{
            showTimeSelectorDialog("00:00",
                    "23:55",
                    etFastEnd.getText().toString(),
                    etFastEnd);
        });

        // 取得計畫開始時間 & 計畫結束時間
        tvPlanStart = findViewById(R.id.tvPlanStart);
        etPlanEnd = findViewById(R.id.etPlanEnd);

        // 依目前活動量係數選取按鈕
        int day_Exercise = DayExerciseNO;
        switch (day_Exercise) {
            case 60:
                onClickleft(btnKalLeft);
                break;
            case 70:
                onClickcenter(btnKalCenter);
                break;
            case 80:
                onClickright(btnKalRight);
                break;
        }
    }

    /**
     * The start date is today and the goal date is 100 years later, both as "yyyy/MM/dd". That
     * pattern gives exactly 10 characters, so substring(0, 10) keeps the whole date. getPlanData
     * later swaps "/" for "-".
     */
    private void initialPlanInterval() {
        // 預設計畫開始日期&目標達成日期
        SimpleDateFormat tohour = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Calendar start = Calendar.getInstance();
        String startPlanDay = tohour.format(start.getTime()).substring(0, 10);
        tvPlanStart.setText(startPlanDay);

        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 100);
        String endPlanDay = tohour.format(end.getTime()).substring(0, 10);
        etPlanEnd.setText(endPlanDay);
    }

    @Override
    protected void onClickTitleBarButton(View v){
        super.onClickTitleBarButton(v);

        // isSavedClick is set before validating. A validation message re-enables Save only when
        // its dialog is confirmed.
        if (isSavedClick) return;
        isSavedClick = true;

        String check = checkDataComplete();
        // An empty result from checkDataComplete means the form may be sent. Any other text is
        // shown to the user and nothing is sent.
        if(check.equals("")){
            MemberPlan mp = getPlanData();
            newOrUpdateMemberPlanService(mp);
        } else {
            showMessageDialog(check);
        }
    }

    //    選取活動量係數
    public void onClickleft(View v) {
        btnKalLeft.setBackgroundColor(selectBackgroundColor);
        btnKalLeft.setTextColor(selectTextColor);
        btnKalCenter.setBackgroundColor(unselectBackgroundColor);
        btnKalCenter.setTextColor(unselectTextColor);
        btnKalRight.setBackgroundColor(unselectBackgroundColor);
        btnKalRight.setTextColor(unselectTextColor);

        DayExerciseNO = 60;
        setDayKal();
        checkMaxReduceCalorie();
    }

    public void onClickcenter(View v) {
        btnKalLeft.setBackgroundColor(unselectBackgroundColor);
        btnKalLeft.setTextColor(unselectTextColor);
        btnKalCenter.setBackgroundColor(selectBackgroundColor);
        btnKalCenter.setTextColor(selectTextColor);
        btnKalRight.setBackgroundColor(unselectBackgroundColor);
        btnKalRight.setTextColor(unselectTextColor);

        DayExerciseNO = 70;
        setDayKal();
        checkMaxReduceCalorie();
    }

    public void onClickright(View v) {
        btnKalLeft.setBackgroundColor(unselectBackgroundColor);
        btnKalLeft.setTextColor(unselectTextColor);
        btnKalCenter.setBackgroundColor(unselectBackgroundColor);
        btnKalCenter.setTextColor(unselectTextColor);
        btnKalRight.setBackgroundColor(selectBackgroundColor);
        btnKalRight.setTextColor(selectTextColor);

        DayExerciseNO = 80;
        setDayKal();
        checkMaxReduceCalorie();
    }

    /**
     * The help page is picked by the language code in R.string.language, and any unlisted code
     * falls back to en-us. The popup is built anchored to ivInfoKal1 and is not kept in a field.
     */
    public void onDayrExercise(View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.webviewpopupwindow,null);
        String strLangCode = getString(R.string.language);
        if ("zh-tw".equals(strLangCode)) {
            new WebViewPopupWindow(ivInfoKal1, view, "file:///android_asset/kal_01_zh-tw.htm");
        } else if ("zh-cn".equals(strLangCode)) {
            new WebViewPopupWindow(ivInfoKal1, view, "file:///android_asset/kal_01_zh-cn.htm");
        } else if ("en-us".equals(strLangCode)) {
            new WebViewPopupWindow(ivInfoKal1, view, "file:///android_asset/kal_01_en-us.htm");
        } else if ("ja-jp".equals(strLangCode)) {
            new WebViewPopupWindow(ivInfoKal1, view, "file:///android_asset/kal_01_ja-jp.htm");
        } else {
            new WebViewPopupWindow(ivInfoKal1, view, "file:///android_asset/kal_01_en-us.htm");
        }
    }

    /**
     * Kilogram and pound users get different help pages, each localised by R.string.language with
     * en-us as fallback. When UnitType is neither 0 nor 1, no popup is built.
     */
    public void onDayrEduceKal(View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.webviewpopupwindow,null);

        // 公斤說明
        if (UnitType == 0) {
            String url;
            if(getResources().getString(R.string.language).equals("zh-cn"))
                url = "file:///android_asset/kal_02_zh-cn.htm";
            else if(getResources().getString(R.string.language).equals("zh-tw"))
                url = "file:///android_asset/kal_02_zh-tw.htm";
            else if(getResources().getString(R.string.language).equals("ja-jp"))
                url = "file:///android_asset/kal_02_ja-jp.htm";
            else
                url = "file:///android_asset/kal_02_en-us.htm";
            new WebViewPopupWindow(ivInfoKal2, view, url);
        }
        // 磅說明
        else if (UnitType == 1) {
            String url;
            if(getResources().getString(R.string.language).equals("zh-cn"))
                url = "file:///android_asset/kal_02_lb_zh-cn.htm";
            else if(getResources().getString(R.string.language).equals("zh-tw"))
                url = "file:///android_asset/kal_02_lb_zh-tw.htm";
            else if(getResources().getString(R.string.language).equals("ja-jp"))
                url = "file:///android_asset/kal_02_lb_ja-jp.htm";
            else
                url = "file:///android_asset/kal_02_lb_en-us.htm";
            new WebViewPopupWindow(ivInfoKal2, view, url);
        }
    }

    //設定每日應減少卡路里
    public void showDayReduceKalWithWheel(View v) {
        // The offered cuts are the multiples of 100 from 0 up to need minus 1200, capped at 500.
        // Example: need 1450 gives minusKal 250 and the items 0, 100 and 200.
        int minusKal = dayNeedKal - 1200;
        final OneItemPicker onp;
        if (minusKal >= 500) {
            String[] items = {"0", "100", "200", "300", "400", "500"};
            onp = new OneItemPicker(this, items);
        } else if (minusKal >= 400) {
            String[] items = {"0", "100", "200", "300", "400"};
            onp = new OneItemPicker(this, items);
        } else if (minusKal >= 300) {
            String[] items = {"0", "100", "200", "300"};
            onp = new OneItemPicker(this, items);
        } else if (minusKal >= 200) {
            String[] items = {"0", "100", "200"};
            onp = new OneItemPicker(this, items);
        } else if (minusKal >= 100) {
            String[] items = {"0", "100"};
            onp = new OneItemPicker(this, items);
        } else {
            String[] items = {"0"};
            onp = new OneItemPicker(this, items);
        }
        AlertDialog.Builder seBuilder = new AlertDialog.Builder(this);
        seBuilder.setTitle(R.string.calories_reduce);
        seBuilder.setView(onp);
        seBuilder.setPositiveButton(R.string.strConfirm, (DialogInterface dialog, int which) ->{
                // Every offered list is a prefix of this full list, so the chosen index i always
                // means i*100. Example: index 2 with need 1450 sets the cut to 200 and the health
                // need to 1250.
                int classIdx = onp.getClassIdx();
                String[] str = {"0", "100", "200", "300", "400", "500"};
                etDayReduceKal.setText(str[classIdx]);
                ReducingCalorieNO = Integer.parseInt(str[classIdx]);
                HealthNeedKal(String.valueOf(dayNeedKal), String.valueOf(ReducingCalorieNO));
        });
        seBuilder.setNegativeButton(R.string.strCancel,null);
        seBuilder.show();
    }

    /**
     * Both receivers sit on the application context and are not exported, so only broadcasts from
     * inside this app reach them. Each filter matches its action string together with the default
     * category.
     */
    private void registerReceivers(){
        IntentFilter getMemberGenderServiceFilter = new IntentFilter("WowGoHealth_GET_MEMBER_GENDER_SERVICE");
        getMemberGenderServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(this.getApplicationContext(), onGetMemberGenderService, getMemberGenderServiceFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter newOrUpdateMemberPlanServiceFilter = new IntentFilter("WowGoHealth_NEW_OR_UPDATE_MEMBER_PLAN_SERVICE");
        newOrUpdateMemberPlanServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(this.getApplicationContext(), onNewOrUpdateMemberPlanService, newOrUpdateMemberPlanServiceFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Each unregister has its own try, so a failure on the first, such as a receiver that is not
     * registered, still lets the second run.
     */
    private void unRegisterReceivers(){
        try { getApplicationContext().unregisterReceiver(onGetMemberGenderService); } catch (Exception e) { e.printStackTrace(); }
        try { getApplicationContext().unregisterReceiver(onNewOrUpdateMemberPlanService); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Only starts the service. The gender comes back through onGetMemberGenderService.
     */
    private void getMemberGenderService(){
        if (commonfun.haveInternet(NewOrEditMemberPlan.this)) {
            Intent i = new Intent();
            i.setClass(NewOrEditMemberPlan.this, GetMemberGenderService.class);
            startService(i);
        }
    }

    private void getUserInfoService(){
        if (commonfun.haveInternet(this)) {
            // The callback does two jobs. With response "0" and data present, it stores the
            // profile and avatar in dbHelper. Then, unless the activity is finishing, it sets the
            // age for "0" or "4", logs out for "2", and shows an error dialog for anything else.
            SoapRequestFinish onFinish = (error, response, stuffs)->{
                MemberData memberData = (MemberData) stuffs.get("memberData");
                if (response.equals("0") && memberData != null) {
                    dbHelper.updateUserInfo(userinfo.getUserId(), memberData);
                    String imgUrl = memberData.getProfileImg();
                    // An image value containing "http" and "/" is treated as a URL and downloaded
                    // on a new thread. Otherwise the member data's own base64 image bytes are
                    // stored directly, if present.
                    if (imgUrl.contains("http") && imgUrl.contains("/")) {
                        // 抓取圖片線程
                        new Thread(() ->{
                            // 取得頭像
                            try {
                                byte[] newIcon = commonfun.getImageByteFromURL(imgUrl);
                                if (newIcon != null) {
                                    // 頭像byte寫入資料庫
                                    dbHelper.insertOrUpdatePic(userinfo.getUserName(), newIcon);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }).start();
                    } else {
                        byte[] newIcon = memberData.getProfileImgBase64();
                        if (newIcon != null) {
                            // 頭像byte寫入資料庫
                            dbHelper.insertOrUpdatePic(userinfo.getUserName(), newIcon);
                        }
                    }
                }
                // A screen finished before the answer came (after a save or Back) shows no age or dialog.
                if (isFinishing()) return;
                if (response.equals("0") || response.equals("4")) {
                    if(memberData != null) {
                        // Setting etAge fires its watcher, so the BMI descriptions are redone with
                        // the real age.
                        mAge = CommonFunction.getAgeByBirthday(memberData.getBirthDay());
                        etAge.setText(String.valueOf(mAge));
                    }
                } else if (response.equals("2")) {
                    userLogoutAndShowDialog();
                } else {
                    showMessageDialog(getResources().getString(R.string.failed_to_get_age));
                }
            };
            SoapProvider.getInstance().getMemberRegisterAPI().getUserInfoEncryptedV2(userinfo.getUserName(),userinfo.getUserPwd(),onFinish);
        }
    }

    private void newOrUpdateMemberPlanService(MemberPlan mp){
        if (commonfun.haveInternet(NewOrEditMemberPlan.this)) {
            // mUpdateMP must be stored before the service starts, because the result receiver
            // reads it on success. The plan goes to the service as a one-element array under
            // "MemberPlan".
            mUpdateMP = mp;
            showProgressDialog();

            Intent i = new Intent();
            i.setClass(NewOrEditMemberPlan.this, NewOrUpdateMemberPlanService.class);
            MemberPlan[] mpArray = {mp};
            i.putExtra("MemberPlan", mpArray);
            startService(i);
        } else {
            // With no network no request is sent, so Save is re-enabled here.
            isSavedClick = false;
            Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        }
    }

    /** 取得並整理記錄資料，回傳 MemberPlan 物件 */
    private MemberPlan getPlanData(){
        // Every field that is not set below, such as waistline and buttocks, keeps this
        // constructor's value.
        MemberPlan mp = new MemberPlan(0, "", "", -1, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                "", "", "", "", "", "", "", "", "", "");
        mp.setAge(mAge);

        mp.setGender(String.valueOf(isMale));
        mp.setHeight(etHeight.getText().toString());
        mp.setMemberPlanId(memberPlanId);
        // Example: a start of "2030/01/05" is sent as "2030-01-05 00:00:00 +0000", and the goal
        // day ends at 23:59:59 of its date.
        mp.setStartDate(tvPlanStart.getText().toString().replace("/", "-") + " 00:00:00 +0000");
        mp.setEndDate(etPlanEnd.getText().toString().replace("/", "-") + " 23:59:59 +0000");

        // Weights go through the same unit conversion used by the range checks. Empty fields keep
        // the constructor's 0.
        if(!etInitWeight.getText().toString().equals(""))
            mp.setFtWeight(CommonFunction.conversionWeightUnit(UnitType, 0, Float.parseFloat(etInitWeight.getText().toString())));
        if(!etTargetWeight.getText().toString().equals(""))
            mp.setTgWeight(CommonFunction.conversionWeightUnit(UnitType, 0, Float.parseFloat(etTargetWeight.getText().toString())));
        if(!etInitBodyFat.getText().toString().equals(""))
            mp.setFtBodyFat(Float.parseFloat(etInitBodyFat.getText().toString()) / 100);
        if(!etTargetBodyFat.getText().toString().equals(""))
            mp.setTgBodyFat(Float.parseFloat(etTargetBodyFat.getText().toString()) / 100);

        mp.setActivity(DayExerciseNO);
        mp.setReducingCalorie(ReducingCalorieNO);

        // 取得三餐及禁食時段
        mp.setBreakfastST("1900-01-01 " + etBreakfastStart.getText().toString() + ":00 +0000");
        mp.setBreakfastET(commonfun.subtractOneSecond("1900-01-01 " + etBreakfastEnd.getText().toString() + ":00") + " +0000");
        mp.setLunchST("1900-01-01 " + etLunchStart.getText().toString() + ":00 +0000");
        mp.setLunchET(commonfun.subtractOneSecond("1900-01-01 " + etLunchEnd.getText().toString() + ":00") + " +0000");
        mp.setDinnerST("1900-01-01 " + etDinnerStart.getText().toString() + ":00 +0000");
        mp.setDinnerET(commonfun.subtractOneSecond("1900-01-01 " + etDinnerEnd.getText().toString() + ":00") + " +0000");

        mp.setForbiddenST1("1900-01-01 " + etFastStart.getText().toString() + ":00 +0000");

        Date fastStart = null; //起始時間
        Date fastEnd = null; //結束時間
        // If either fasting field is empty or not HH:mm, parsing fails and that Date stays null.
        // diff then stays 0 and the window is handled as a same-day one.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

        try {
            fastStart = sdf.parse(etFastStart.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            fastEnd = sdf.parse(etFastEnd.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long diff = 0;
        if(fastStart != null && fastEnd != null) {
            try {
                diff = fastStart.getTime() - fastEnd.getTime();//时间差
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 禁食時段跨越午夜時拆成兩段
        if (diff > 0) {
            mp.setForbiddenET1("1900-01-01 23:59:59 +0000");
            mp.setForbiddenST2("1900-01-01 00:00:00 +0000");
            if (!etFastEnd.getText().toString().equals("00:00"))
                mp.setForbiddenET2(commonfun.subtractOneSecond("1900-01-01 " + etFastEnd.getText().toString() + ":00") + " +0000");
            else
                mp.setForbiddenET2("1900-01-01 00:00:00 +0000");
        } else {
            // Equal or same-day times, such as 13:00 to 17:00, write the same window into both
            // segments, so the server always gets two pairs.
            mp.setForbiddenET1(commonfun.subtractOneSecond("1900-01-01 " + etFastEnd.getText().toString() + ":00") + " +0000");
            mp.setForbiddenST2("1900-01-01 " + etFastStart.getText().toString() + ":00 +0000");
            mp.setForbiddenET2(commonfun.subtractOneSecond("1900-01-01 " + etFastEnd.getText().toString() + ":00") + " +0000");
        }

        return mp;
    }

    //設定每日精綵卡路里及每日應減少卡路里
    private void setDayKal() {
        // Recomputes dayNeedKal only when a start weight is present. Otherwise the previous value
        // is redisplayed.
        if(etInitWeight != null) {
            if(!etInitWeight.getText().toString().equals("") &&
                    !etInitWeight.getText().toString().equals("")) {
                // lb固定轉換成KG
                float initWeight = Float.parseFloat(etInitWeight.getText().toString());
                // The weight used here is the converted value, so the factors below are per
                // kilogram of converted weight.
                float ideal_WeightF = CommonFunction.conversionWeightUnit(UnitType, 0, initWeight);

                // The factor grows with the activity factor and shrinks with the BMI category:
                // underweight 35/40/45, normal 30/35/40, overweight or obese 25/30/35. The result
                // is rounded to the nearest 100. Example: normal, factor 60, 65 kg gives 1950,
                // then 19.5 rounds to 20, so 2000.
                if (msg_wgt.contains(msg1)) {
                    //過輕
                    switch (DayExerciseNO) {
                        case 60:
                            // 35(大卡/每公斤體重)
                            dayNeedKal = Math.round(((35 * ideal_WeightF) / 100)) * 100;
                            break;
                        case 70:
                            // 40(大卡/每公斤體重)
                            dayNeedKal = Math.round(((40 * ideal_WeightF) / 100)) * 100;
                            break;
                        case 80:
                            // 45(大卡/每公斤體重)
                            dayNeedKal = Math.round(((45 * ideal_WeightF) / 100)) * 100;
                            break;
                    }
                }else if (msg_wgt.contains(msg2)) {
                    switch (DayExerciseNO) {
                        case 60:
                            // 30(大卡/每公斤體重)
                            dayNeedKal = Math.round(((30 * ideal_WeightF) / 100)) * 100;
                            break;
                        case 70:
                            // 35(大卡/每公斤體重)
                            dayNeedKal = Math.round(((35 * ideal_WeightF) / 100)) * 100;
                            break;
                        case 80:
                            // 40(大卡/每公斤體重)
                            dayNeedKal = Math.round(((40 * ideal_WeightF) / 100)) * 100;
                            break;
                    }
                }else if (msg_wgt.contains(msg3) || msg_wgt.contains(msg4)) {
                    switch (DayExerciseNO) {
                        case 60:
                            // 25(大卡/每公斤體重)
                            dayNeedKal = Math.round(((25 * ideal_WeightF) / 100)) * 100;
                            break;
                        case 70:
                            // 30(大卡/每公斤體重)
                            dayNeedKal = Math.round(((30 * ideal_WeightF) / 100)) * 100;
                            break;
                        case 80:
                            // 35(大卡/每公斤體重)
                            dayNeedKal = Math.round(((35 * ideal_WeightF) / 100)) * 100;
                            break;
                    }
                }
                // Example: normal, factor 60, 35 kg gives 1050, which rounds to 1100 and is raised
                // to 1200. A msg_wgt matching no category leaves the previous dayNeedKal, which is
                // still held at 1200 or more.
                if (dayNeedKal < 1200) {
                    dayNeedKal = 1200;
                }
            }
        }
        // The health need is refreshed even when dayNeedKal did not change, so it always matches
        // the current cut.
        tvDayNeedKal.setText(String.valueOf(dayNeedKal));
        HealthNeedKal(String.valueOf(dayNeedKal), String.valueOf(ReducingCalorieNO));
    }

    /**
     * 檢查最大卡路里減少值
     */
    private void checkMaxReduceCalorie() {
        //設定分級日需減少的大卡
        int minusKal = dayNeedKal - 1200;
        // Keeps the largest step of 100 that both the current cut and need minus 1200 reach.
        // Example: need 1500 gives minusKal 300, so a cut of 500 drops to 300 while a cut of 100
        // stays 100.
        if (minusKal >= 500 && ReducingCalorieNO >= 500) {
            ReducingCalorieNO = 500;
        } else if (minusKal >= 400 && ReducingCalorieNO >= 400) {
            ReducingCalorieNO = 400;
        } else if (minusKal >= 300 && ReducingCalorieNO >= 300) {
            ReducingCalorieNO = 300;
        } else if (minusKal >= 200 && ReducingCalorieNO >= 200) {
            ReducingCalorieNO = 200;
        } else if (minusKal >= 100 && ReducingCalorieNO >= 100) {
            ReducingCalorieNO = 100;
        } else {
            ReducingCalorieNO = 0;
        }
        // The picker field and the health need are both refreshed with the checked cut.
        etDayReduceKal.setText(String.valueOf(ReducingCalorieNO));
        HealthNeedKal(String.valueOf(dayNeedKal), String.valueOf(ReducingCalorieNO));
    }

    //健康維持實際需要
    private void HealthNeedKal(String DayNeedKal, String ReduceKal) {
        // Both inputs come from String.valueOf of ints, so the parses cannot fail. Example: 2000
        // and 300 show 1700.
        int needKal = Integer.parseInt(DayNeedKal);
        int reducedKal = Integer.parseInt(ReduceKal);
        String auctual2 = String.valueOf(needKal - reducedKal);
        tvHealthNeedKal.setText(auctual2);
    }

    //有改變身高體重時及時計算BMI (body mass index)
    private void calculatorWeight() {
        // Each BMI uses the height text and the converted weight text. Only the start weight's
        // message is copied into msg_wgt; the goal weight's message is only displayed.
        int warningColor = ContextCompat.getColor(this, R.color.record_warning_text_color);
        int normalColor = ContextCompat.getColor(this, R.color.record_normal_text_color);
        String msgMethod1 = "", msgMethod2 = "";
        if (!etHeight.getText().toString().equals("") && !etInitWeight.getText().toString().equals("")) {
            String initHeight = etHeight.getText().toString();
            String initWeight = String.valueOf(CommonFunction.conversionWeightUnit(UnitType, 0, Float.parseFloat(etInitWeight.getText().toString())));
            double bmi = commonfun.getBMI(initHeight, initWeight);
            msgMethod1 = commonfun.getBmiMessage(NewOrEditMemberPlan.this, bmi, isMale, mAge);   // 更新bmi訊息
            msg_wgt = msgMethod1;
            // Underweight, overweight or obese text is drawn in the warning colour, and any other
            // message in the normal colour.
            if(msgMethod1.contains(msg3) || msgMethod1.contains(msg4) || msgMethod1.contains(msg1)){
                tvBMIDescription1.setTextColor(warningColor);   //過重 or 肥胖 or 過輕
            }else{
                tvBMIDescription1.setTextColor(normalColor);  //其他狀態 (正常)
            }
            tvBMIDescription1.setText(msgMethod1);
        }
        else{
            // When height or start weight is empty, the text is cleared but msg_wgt keeps its last
            // value for setDayKal and the save result.
            tvBMIDescription1.setText("");
        }

        if (!etHeight.getText().toString().equals("") && !etTargetWeight.getText().toString().equals("")) {
            String h = etHeight.getText().toString();
            String initWeight = String.valueOf(CommonFunction.conversionWeightUnit(UnitType, 0, Float.parseFloat(etTargetWeight.getText().toString())));
            double bmi = commonfun.getBMI(h, initWeight);
            msgMethod2 = commonfun.getBmiMessage(NewOrEditMemberPlan.this, bmi, isMale, mAge);   // 更新bmi訊息
            if(msgMethod2.contains(msg3) || msgMethod2.contains(msg4) || msgMethod2.contains(msg1)){
                tvBMIDescription2.setTextColor(warningColor);   //過重 or 肥胖 or 過輕
            }else{
                tvBMIDescription2.setTextColor(normalColor);  //其他狀態 (正常)
            }
            tvBMIDescription2.setText(msgMethod2);
        }
        else{
            tvBMIDescription2.setText("");
        }
    }

    //確認必要欄位(年齡 身高 體重)是否填寫
    private  String checkDataComplete() {
        // Returns "" when the form may be saved. Any text blocks the save. The star prefix is
        // added only when a required field is missing or out of range.
        String unusual_value = "";
        boolean isAdded = true;
        try {
            // 判斷年齡是否填寫
            isAdded = !etAge.getText().toString().equals("") && isAdded;

            // 判斷身高是否填寫
            String h = etHeight.getText().toString();
            if (!h.equals("")) {
                float height = Float.parseFloat(h);
                // Height must lie between 120 and 220 inclusive. Example: age missing and height
                // 250 returns the star message followed by the height range line.
                if (height > 220 || height < 120) {
                    isAdded = false;
                    unusual_value += getResources().getString(R.string.height_range) + "\n";
                }
            }else {
                isAdded = false;
            }

            // 判斷初始體重是否填寫
            isAdded = !etInitWeight.getText().toString().equals("") && isAdded;

            // 判斷目標體重是否填寫
            isAdded = !etTargetWeight.getText().toString().equals("") && isAdded;

            // 判斷初始及目標體脂是否填寫
            String strInitBodyFat = etInitBodyFat.getText().toString();
            String strTargetBodyFat = etTargetBodyFat.getText().toString();
            // When only one of the two body fat fields is filled and everything else is complete,
            // the pairing message is returned on its own without the star prefix. It still blocks
            // the save.
            if (((!strInitBodyFat.equals("") && strTargetBodyFat.equals(""))
                    || (strInitBodyFat.equals("") && !strTargetBodyFat.equals(""))) && isAdded) {
                unusual_value += getResources().getString(R.string.initial_goal_must_insert);
            }

            // A goal body fat over 100 replaces everything gathered so far and forces the star
            // prefix. A parse error anywhere above is caught, and the text built so far is
            // returned.
            if(!strTargetBodyFat.equals("") && Float.parseFloat(strTargetBodyFat)> 100){
                unusual_value = getResources().getString(R.string.target_waistline_limit);
                isAdded = false;
            }
            if (!isAdded) {
                unusual_value = getResources().getString(R.string.star_must_insert) + unusual_value;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return unusual_value;
    }

    //更新local_db
    private void updateLocalData(final MemberPlan mp) {
        try {
            // Three records are written from the same plan, tagged "B", "T" and "N". "B" and "N"
            // both carry the start values.
            dbHelper.addBasicWeightRecord(userinfo.getUserId(),
                    String.valueOf(mp.getFtWeight()),
                    String.valueOf(mp.getFtBodyFat()),
                    String.valueOf(mp.getFtWaistline()),
                    String.valueOf(mp.getFtButtocks()),
                    "B"); //【Init】記錄

            dbHelper.addBasicWeightRecord(userinfo.getUserId(),
                    String.valueOf(mp.getTgWeight()),
                    String.valueOf(mp.getTgBodyFat()),
                    String.valueOf(mp.getTgWaistline()),
                    String.valueOf(mp.getTgButtocks()),
                    "T"); //【Target】記錄

            dbHelper.addBasicWeightRecord(userinfo.getUserId(),
                    String.valueOf(mp.getFtWeight()),
                    String.valueOf(mp.getFtBodyFat()),
                    String.valueOf(mp.getFtWaistline()),
                    String.valueOf(mp.getFtButtocks()),
                    "N"); //【基本】身高體重體脂記錄
        } catch (Exception ex) {
            // 視覺化Exception訊息
            AlertDialog.Builder ExceptionDialog = new AlertDialog.Builder(NewOrEditMemberPlan.this);
            ExceptionDialog.setMessage(ex + " : update wgt (NewOrEditMemberPlan)");
            ExceptionDialog.show();
        }

        try {
            dbHelper.updateUserWeight(userinfo.getUserId(), String.valueOf(mp.getFtWeight()));
            dbHelper.updateUserHeight(userinfo.getUserId(), String.valueOf(mp.getHeight()));
        } catch (Exception ex) {
            // 視覺化Exception訊息
            AlertDialog.Builder ExceptionDialog = new AlertDialog.Builder(NewOrEditMemberPlan.this);
            ExceptionDialog.setMessage(ex + " : update user wgt (NewOrEditMemberPlan)");
            ExceptionDialog.show();
        }

        try {
            // substring(11, 16) takes the HH:mm part of the "1900-01-01 HH:mm:ss +0000" strings
            // built in getPlanData. The fasting start is compared with the second segment's end to
            // spot a window across midnight.
            MealLimit[] ml = new MealLimit[5];
            Date fastStart = null; //起始時間
            Date fastEnd = null;//結束時間
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

            try {
                fastStart = sdf.parse(mp.getForbiddenST1().substring(11,16));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                fastEnd = sdf.parse(mp.getForbiddenET2().substring(11,16));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            long diff = 0;
            if(fastStart != null && fastEnd != null) {
                try {
                    diff = fastStart.getTime() - fastEnd.getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // An overnight window becomes two entries: 00:00 to the end, and the start to 23:59. A
            // same-day window is stored twice, matching the two identical segments built in
            // getPlanData.
            if (diff > 0) {
                ml[0] = new MealLimit("0", "00:00", mp.getForbiddenET2().substring(11, 16));
                ml[1] = new MealLimit("0", mp.getForbiddenST1().substring(11,16), "23:59");
            } else {
                ml[0] = new MealLimit("0", mp.getForbiddenST1().substring(11,16), mp.getForbiddenET2().substring(11,16));
                ml[1] = new MealLimit("0", mp.getForbiddenST1().substring(11,16), mp.getForbiddenET2().substring(11,16));
            }

            // Types "1", "2" and "3" hold breakfast, lunch and dinner, while both fasting entries
            // use "0".
            ml[2] = new MealLimit("1", mp.getBreakfastST().substring(11,16), mp.getBreakfastET().substring(11,16));
            ml[3] = new MealLimit("2", mp.getLunchST().substring(11,16), mp.getLunchET().substring(11,16));
            ml[4] = new MealLimit("3", mp.getDinnerST().substring(11,16), mp.getDinnerET().substring(11,16));

            dbHelper.updateMealLimit(ml);
        } catch (Exception ex) {
            // 視覺化Exception訊息
            AlertDialog.Builder ExceptionDialog = new AlertDialog.Builder(NewOrEditMemberPlan.this);
            ExceptionDialog.setMessage(ex + " : update mt (NewOrEditMemberPlan)");
            ExceptionDialog.show();
        }
    }

    private void showProgressDialog() {
        // Does nothing if called before initialProgressDialog has run.
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // Safe to call repeatedly; onStop and the save result may both call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    private void initialProgressDialog() {
        // The dialog cannot be cancelled by the user, so it stays until dismissProgressDialog runs
        // on the save result or on onStop.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getResources().getString(R.string.processing));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    // 顯示訊息
    private void showMessageDialog(String message) {
        // The dialog can only be closed with its button. Confirming resets isSavedClick, which is
        // how a validation message re-enables Save.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NewOrEditMemberPlan.this);
        View viewInflated = LayoutInflater.from(NewOrEditMemberPlan.this).inflate(R.layout.center_text_dialog, null);
        dialogBuilder.setView(viewInflated);
        ((TextView) viewInflated.findViewById(R.id.tvMessage)).setText(message);
        dialogBuilder.setPositiveButton(R.string.submit, (DialogInterface dialog, int which) ->{
            isSavedClick = false;
        });
        AlertDialog mDialog = dialogBuilder.create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    // 過重提醒
    private void showWarningDialog() {
        // Shown only after a successful save whose start weight is overweight or obese. Confirming
        // opens MyMainPage with the same "memberplan" extra as the direct path.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NewOrEditMemberPlan.this);
        View viewInflated = LayoutInflater.from(NewOrEditMemberPlan.this).inflate(R.layout.center_text_dialog, null);
        dialogBuilder.setView(viewInflated);
        ((TextView) viewInflated.findViewById(R.id.tvMessage)).setText(R.string.fat_plan_suggest);
        dialogBuilder.setPositiveButton(R.string.submit, (DialogInterface dialog, int which) ->{
            Intent intent = new Intent();
            intent.setClass(NewOrEditMemberPlan.this, MyMainPage.class);
            intent.putExtra("memberplan", "true");
            startActivity(intent);
            finish();
        });
        AlertDialog mDialog = dialogBuilder.create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    // 時間選則器
    private void showTimeSelectorDialog(String minTime, String maxTime, String nowTime, EditText view){
        // The picker gets the lower bound, the upper bound, the current text and 5. Confirming
        // writes the picked time into the given field; cancelling leaves the field unchanged.
        TimePicker2 tp = new TimePicker2(this, minTime, maxTime, nowTime, 5);
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setView(tp);
        d.setPositiveButton(R.string.submit, (DialogInterface dialogInterface, int pos) ->{
                view.setText(tp.getTime());
        });
        d.setNegativeButton(R.string.strCancel, null);
        d.show();
    }

    private final BroadcastReceiver onGetMemberGenderService = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only result "0" reads the gender. Boolean.parseBoolean gives true only for "true",
            // ignoring case. A new gender does not redo the BMI text until the next input change.
            String finalResult = intent.getExtras().getString("result");
            if ("0".equals(finalResult)) {
                String bistMale;
                bistMale = intent.getExtras().getString("isMale");
                isMale = Boolean.parseBoolean(bistMale);
            } else if ("4".equals(finalResult)) {
                // 無登入紀錄
                isMale = false;
            } else if ("2".equals(finalResult)){
                // 無效使用者字號或密碼
                isMale = false;
            } else {
                // Network problem
                isMale = false;
            }
        }
    };

    private final BroadcastReceiver onNewOrUpdateMemberPlanService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialog is closed for every result before it is handled.
            dismissProgressDialog();

            String finalResult = intent.getExtras().getString("result");

            // Only "0" uses mUpdateMP and leaves this screen, directly or through the warning
            // dialog. isSavedClick stays set there because the activity finishes.
            if ("0".equals(finalResult)) {
                // 更新local資訊
                updateLocalData(mUpdateMP);
                // With the plan saved the profile is answered in full: store it for the other screens.
                getUserInfoService();
                // The flag is written to the default shared preferences before the screen moves
                // on.
                PreferenceManager.getDefaultSharedPreferences(NewOrEditMemberPlan.this).edit().putBoolean("loginConfirmPersonalInfo", true).apply();
                // 判斷是否為過重，如果是顯示建議
                if(msg_wgt.contains(msg3) || msg_wgt.contains(msg4)){
                    showWarningDialog();
                } else {
                    Intent intent2 = new Intent();
                    intent2.setClass(NewOrEditMemberPlan.this, MyMainPage.class);
                    intent2.putExtra("memberplan", "true");
                    startActivity(intent2);
                    finish();
                }
            } else if ("4".equals(finalResult)) {
                // Every result except "0" clears isSavedClick. For "4", the helper
                // goAndSetMemberPlan is called with this activity and true.
                isSavedClick = false;
                // Need to set personal info
                // Go additional info
                commonfun.goAndSetMemberPlan(NewOrEditMemberPlan.this, true);
            } else if (finalResult.equals("2")) {
                isSavedClick = false;
                userLogoutAndShowDialog();
            } else {
                isSavedClick = false;
                Toast.makeText(NewOrEditMemberPlan.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
