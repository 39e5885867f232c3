/*
 * Runs a three-page settings screen in a ViewPager: profile, weight-loss plan, and measurement
 * reminders with units. The current page decides what the title bar's save button validates and
 * sends. onCreate builds every page and restores unit choices from the MeasureUnit preferences. It
 * then starts three loads: the profile through a SOAP callback, the plan through a started service
 * answered by a broadcast, and reminder counts followed by units through chained API callbacks. On
 * the plan page, edits flow through calculatorWeight (BMI text and msg_wgt), setDayKal
 * (dayNeedKal), checkMaxReduceCalorie and HealthNeedKal (daily intake). Saves set isSavedClick to
 * block repeat taps until a result dialog, an error path or onStop clears it, and local storage is
 * written only after the server reports success.
 */
package tw.com.lanritro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.zendarel.entity.CommonFunction;
import com.zendarel.service.DeleteTokenService;
import com.zendarel.service.GetMemberPlanService;
import com.zendarel.service.NewOrUpdateMemberPlanService;
import com.zendarel.service.UpdateUserEncryptedV2Service;
import com.zendarel.utility.AvatarImageRunnable;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MyViewPagerAdapter;
import com.landaNix.picker.DatePicker;
import com.landaNix.picker.OneItemPicker;
import com.landaNix.picker.TimePicker2;
import com.landaNix.picker.YearPicker;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.selvotor.utility.NameInputFilter;
import org.selvotor.utility.WebViewPopupWindow;

import tw.com.meldarix.commonlibrary.activity.RegisterMainActivity;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.commonlibrary.helper.PhotoRequestHelper;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.MemberRegisterAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.entity.MealLimit;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;
import tw.com.meldarix.wghserieslibrary.entity.MemberPlan;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

/**
 * Implements the ViewPager page listener itself, so a swipe keeps the three tab buttons, the save
 * button text and new_point in step with the visible page.
 */
public class MySetting extends MainActivity implements ViewPager.OnPageChangeListener{
    private static final String TAG = MySetting.class.getSimpleName();
    /**
     * Reminder type keys for the local reminder-setting table. The five-value count arrays use the
     * same order (pressure, sugar, weight, temperature, ECG index) in both directions, so index 0
     * is always blood pressure and index 4 the ECG index.
     */
    public static final String BLOOD_PRESSURE_TYPE = "0";
    public static final String BLOOD_SUGAR_TYPE = "1";
    public static final String WEIGHT_TYPE = "2";
    public static final String TEMPERATURE_TYPE = "3";
    public static final String ECG_INDEX_TYPE = "4";
    /**
     * Gates the avatar dialog behind the camera permission. It is created in onCreate after
     * setEvents, which is fine because the tvSetAvatar click handler only reads it when tapped.
     */
    private PermissionRequestHelper permissionRequestHelper;
    /**
     * Runs the camera or gallery pick and then the crop step. Its callbacks show the cropped
     * picture and hand its bytes to uploadProfileImageToTempService.
     */
    private PhotoRequestHelper photoRequestHelper;
    //View
    private View memberSettingView;
    private View memberPlanView;
    private View measureSettingView;

    /**
     * Index of the visible page: 0 profile, 1 plan, 2 measure, matching the order views are added
     * in initialViews_ViewPager. onPageSelected keeps it current, and onClickTitleBarButton reads
     * it to choose which save to run.
     */
    private int new_point = 0;  //Viewpager position
    private Button btnProfile,btnPlan, btnMeasure;
    /**
     * Tab button backgrounds. They are built in onCreate before initialViews_Main runs, because
     * that method assigns them to the three tab buttons straight away.
     */
    private Drawable selectCornerDrawable, unselectCornerDrawable;
    /**
     * selectMeasureUnitColor gets the same theme switcher color as selectBackgroundColor. The
     * setBtnStyle_* methods use it to draw the highlighted unit button.
     */
    private int selectBackgroundColor, selectTextColor, unselectBackgroundColor, unselectTextColor, selectMeasureUnitColor;

    private Button titleRightBtn;
    private ViewPager mViewPager;

    private ImageView ivAvatar, ivInfobp, ivInfoKal1, ivInfoKal2;
    private Button ivFemale, ivMale;
    private TextView tvAccount, etAge,etDayReduceKal;
    private ImageView ivEye;
    private EditText etNickname, etBirDay, etInitBodyFat, etTargetBodyFat, etEmail, etPwd, etPwdCfm, etPhone, etHeight, etInitWeight,
            etTargetWeight,etBreakfastStart, etBreakfastEnd, etLunchStart, etLunchEnd, etDinnerStart, etDinnerEnd, etFastStart, etFastEnd,etPlanEnd;
    private Button btnKalLeft, btnKalCenter, btnKalRight;
    private TextView tvDayNeedKal, tvHealthNeedKal, tvBMIDescription1, tvBMIDescription2, tvSetAvatar;
    private TextView tvPlanStart, tvInitKG, tvTargetKG, verificationIconImage, tvSN;
    private View tvCellPhoneStar;
    private TextView tvEmailStar;

    /**
     * Notice contacts and reminder options for blood pressure and sugar. setMemberData fills them
     * from the server, and getMemberData copies them back into the outgoing MemberData.
     */
    private EditText etEmail1, etEmail2, etPhone1, etPhone2, etBp1, etBs1;
    private CheckBox cbBp1, cbBp2, cbBp3, cbBs1, cbBs2, cbBs3;
    private EditText etBloodPressureTimes, etBloodSugarTimes, etWeightTimes, etTemperatureTimes, etECGIndexTimes;
    /**
     * Shared by every network action on this screen. showProgressDialog only changes its message
     * when it is already visible, so overlapping calls never stack dialogs.
     */
    private ProgressDialog progressDialog;

    //Measure Setting
    private final int bp_mmHg = 0;
    private final int bp_kPa = 1;
    /**
     * The measure page's current unit picks. setBtnStyle_* writes them on every tap, and
     * setUnitsSettingService sends them to the server in bp, glu, weight, height, temperature
     * order. They only reach preferences after that call succeeds.
     */
    private int bp_type = bp_mmHg;
    private int glu_type = 0;
    private final int glu_mg = 0;
    private final int glu_mmol = 1;
    private int weight_type = 0;
    private final int weight_kg = 0;
    private final int weight_lb = 1;
    private final int weight_st = 2;
    private int height_type = 0;
    private final int height_cm = 0;
    private final int height_feet = 1;
    private int temperature_type = 0;
    private final int temperature_c = 0;
    private final int temperature_f = 1;
    /**
     * Starts false, so female is highlighted, matching the initial button colors. It is sent as
     * the string "true" or "false" and also changes the BMI message chosen in calculatorWeight.
     */
    private boolean isMale = false;
    /**
     * Placeholder age used by the BMI message and the plan upload until getUserInfoService derives
     * the real age from the birthday.
     */
    private int mAge = 18;

    /**
     * Server uri returned by the last successful avatar upload. getMemberData sends it, so it
     * stays empty unless a new picture was uploaded in this session.
     */
    private String mProfileImgUrl="";
    /**
     * mOldPassword is the password last confirmed by the server. mPassword is what checkDataFormat
     * accepted, or mOldPassword when both password fields are blank. The update receiver copies
     * mPassword into the local user record once the server accepts it.
     */
    private String mPassword="", mOldPassword="";
    /**
     * Phone number as last loaded or successfully verified. UpdateUserEncryptedV2 and the update
     * receiver compare it with the field to tell whether the number changed, which drops the
     * verified state.
     */
    private String mOldPhone = "";

    /**
     * Request codes for the two SMS verification launches. NONE is 0, the same value as
     * Activity.RESULT_CANCELED, so onActivityResult treats a cancelled verification as nothing to
     * do.
     */
    private static final int SMS_VERIFICATION_RESULT = 4;
    private static final int CHANGE_PHONE_NUMBER = 5;
    private static final int NONE = 0;
    /**
     * Mobile verification flag as a string: "1" means verified, anything else unverified. It is
     * read from the stored user info and updated after verification or a phone change.
     */
    private String smsVerification;

    /**
     * Number of avatar uploads still in flight. UpdateUser defers the profile save while this is
     * above zero, and each upload callback decrements it.
     */
    private int avatarUploadingCount = 0;
    /**
     * Set when a profile save was requested during an upload. The last finishing upload clears it
     * and sends the save, and a failed upload clears it and cancels the save.
     */
    private boolean isUpdateUser = false;
    /**
     * Weight unit used on the plan page: 0 shows kilograms, 1 pounds. Entered weights are
     * converted from this unit to kilograms before any calculation or upload, and it is refreshed
     * from preferences or the server's weight unit.
     */
    private int UnitType;
    /**
     * Daily activity level: 60, 70 or 80 for the left, center and right buttons. setDayKal uses it
     * to pick the per-kilogram multiplier.
     */
    private int DayExerciseNO = 60;
    /**
     * Daily calorie reduction. It is always a multiple of 100 from 0 to 500, because the picker
     * and checkMaxReduceCalorie only produce those values.
     */
    private int ReducingCalorieNO = 0;
    /**
     * Server id of the member plan. -1 means no plan exists yet, which makes the save path add a
     * start weight record and fetch the plan again to learn its id.
     */
    private int memberPlanId = -1;
    /**
     * Plan last sent by newOrUpdateMemberPlanService. It is kept so the result receiver can write
     * exactly those values to the local database on success.
     */
    private MemberPlan mUpdateMP;
    /**
     * Seconds part of each end time after setPlanData adds one second back. getPlanData appends it
     * when rebuilding the time before subtracting the second again.
     */
    private String mBkEndSec = "00", mLunEndSec = "00", mDinEndSec = "00", mForEndSec = "00";
    /**
     * Static, so the birth year chosen in the wheel survives across instances of this screen. It
     * is empty until the first pick and then holds "yyyy/01/01".
     */
    private static String TargetDate = "";
    private String bDay;
    /**
     * Static daily calorie need, never below 1200. setDayKal recomputes it, and the reduction
     * picker and checkMaxReduceCalorie read it.
     */
    private static int dayNeedKal = 1200;
    /**
     * msg_wgt holds the BMI message for the initial weight. setDayKal matches it against msg1 to
     * msg4 (underweight, normal, overweight, obesity strings) to choose the multiplier table.
     */
    private String msg_wgt = "", msg1 = "", msg2 = "", msg3 = "", msg4 = "";
    /**
     * Plan weights in kilograms as last received or saved. refreshWeightUnitUI converts them into
     * UnitType for display.
     */
    private float initWeightValue = 0, targetWeightValue = 0;
    private int versionClickCount = 0;
    private boolean isEyeShow = false;
    private boolean isSavedClick = false;

    /**
     * One API instance shared by the measure-count load and save and by account deletion.
     */
    private final MemberRegisterAPI memberRegisterAPI = SoapProvider.getInstance().getMemberRegisterAPI();

    public MySetting() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered before any service is started below, so a fast service reply
        // cannot arrive with no receiver in place.
        registerReceivers();

        // requestWindowFeature must be called before setContentView, and its result tells the
        // title bar setup whether the custom title is available.
        boolean titleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.mysetting);

        // userinfo comes from the parent activity. The verification flag read here is refreshed
        // again in setMemberData once the profile loads.
        smsVerification = userinfo.getMobileVerification();
        Log.d(TAG, "onCreate Verification = " + smsVerification);

        try {
            // The four BMI category strings are loaded first because calculatorWeight and
            // setDayKal compare the helper's messages against them with contains.
            msg1 = getString(R.string.weight_under);
            msg2 = getString(R.string.weight_good);
            msg3 = getString(R.string.weight_over);
            msg4 = getString(R.string.obesity);

            initTitleBarWithBackAndRightBtn(titleBar, getString(R.string.strMemberSetting), getString(R.string.profile_save));
            titleRightBtn = getTitleRightBtn();
            if (titleRightBtn != null) {
                titleRightBtn.setBackgroundResource(R.drawable.btn_mysetting_save_selector);
                titleRightBtn.setTextColor(ContextCompat.getColor(MySetting.this, R.color.theme_title_text_color));
            }

            // Theme colors are resolved before initialViews_Main, which reads
            // selectCornerDrawable, selectTextColor and the unselected values set here.
            CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();

            // Viewpager切換上面的Selected Button(Left Right)
            int mColor = customThemeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
            selectBackgroundColor = customThemeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(MySetting.this, R.color.switch_bar_select_bg_color));
            selectCornerDrawable = commonfun.getRectDrawable(getResources(), mColor, 1, 100, true);
            selectTextColor = customThemeHelper.getColor("color_switcher_text", ContextCompat.getColor(MySetting.this, R.color.switch_bar_select_text_color));
            unselectBackgroundColor = ContextCompat.getColor(MySetting.this, R.color.switch_bar_unselect_bg_color);
            unselectCornerDrawable = new ColorDrawable(unselectBackgroundColor);
            unselectTextColor = ContextCompat.getColor(MySetting.this, R.color.switch_bar_unselect_text_color);

            selectMeasureUnitColor = mColor;
            // The build order matters. The pager inflates the page views that
            // initialViews_MemberSetting and the setBtnStyle_* calls look up, so it must come
            // first.
            initialViews_Main();
            initialViews_ViewPager();
            // Without a connection, the user is sent to the main page with the msg and item extras
            // naming this screen, and this activity is finished.
            if (!commonfun.haveInternet(MySetting.this)) {
                Intent intent = new Intent();
                intent.setClass(MySetting.this, MyMainPage.class);
                intent.putExtra("msg", "true");
                intent.putExtra("item", getString(R.string.strMemberSetting));
                startActivity(intent);
                MySetting.this.finish();
            }
            initialViews_MemberSetting();
            setHints();
            setEvents();
            setSmsVerification();

            // The string is the FileProvider authority used for camera output. It must match the
            // provider declared for the app package.
            photoRequestHelper = new PhotoRequestHelper(this, "tw.com.lanleto.fileprovider", new PhotoRequestHelper.OnResult() {
                @Override
                public void onImageResponse(Uri imageUri) {
                    if (imageUri == null) {
                        return;
                    }
                    // The crop screen is tinted with the title bar color. The cropped result comes
                    // back through onCropResponse.
                    photoRequestHelper.requestCropImage(imageUri, getTitleBackgroundColor());
                }

                @Override
                public void onCropResponse(Uri croppedImageUri) {
                    if (croppedImageUri == null) {
                        return;
                    }
                    // The cropped picture is shown right away as a preview, before the upload has
                    // finished or the profile is saved.
                    Bitmap bitmap = photoRequestHelper.getImageBitmapFromUri(croppedImageUri);
                    if (bitmap != null && ivAvatar != null) {
                        ivAvatar.setImageBitmap(bitmap);
                    }

                    byte[] imageBytes = photoRequestHelper.getImageByteArrayFromUri(croppedImageUri, 80);
                    if (imageBytes != null) {
                        // Only the upload result's uri is kept (in mProfileImgUrl). The server
                        // profile changes only when the user later saves the profile page.
                        uploadProfileImageToTempService(imageBytes);
                    }
                    // The temporary image file is removed once both the preview bitmap and the
                    // upload bytes have been read from it.
                    photoRequestHelper.deleteImageFile();
                }
            });

            // If any permission is refused without "never ask again", the helper asks again. If it
            // is permanently refused, the user only sees a toast.
            permissionRequestHelper = new PermissionRequestHelper(this, (allPermissionsGranted, isNeverAskAgainForAnyPermission) -> {
                if (allPermissionsGranted) {
                    showSetAvatarDialog();
                } else {
                    if (isNeverAskAgainForAnyPermission) {
                        Toast.makeText(this, getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();
                    } else {
                        permissionRequestHelper.requestPermissionByManual();
                    }
                }
            });

            // Unit buttons start from saved preferences. Each defaults to the first unit (mmHg,
            // mg, kg, cm, °C) until getUserSettingService brings the server values.
            SharedPreferences pref = this.getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE);
            setBtnStyle_BP(pref.getInt("bpUnit", bp_mmHg));
            setBtnStyle_GLU(pref.getInt("gluUnit", glu_mg));
            setBtnStyle_Weight(pref.getInt("weightUnit", weight_kg));
            setBtnStyle_Height(pref.getInt("heightUnit", height_cm));
            setBtnStyle_Temperature(pref.getInt("temperatureUnit", temperature_c));
            // Must come after setBtnStyle_Weight, which is what sets weight_type from the stored
            // preference.
            UnitType = weight_type;

            // The plan page is built after UnitType is known, because initialViews_MemberPlan
            // labels the weight fields in that unit.
            initialViews_MemberPlan();
            initialPlanInterval();
            initialMeasureView();
            // Shows whatever reminder counts are stored locally until the server counts arrive
            // through getMeasureSettingService.
            updateMeasureTimes();

            // The progress dialog must exist before the loads below, since getUserInfoService
            // shows it at once.
            initialProgressDialog();
            setComponentVisibility();
            setPersonalDataShow(isEyeShow);

            // The three loads run independently. The profile, the plan and the measure counts with
            // units each fill their own page when their reply arrives.
            getUserInfoService();
            getMemberPlanService();
            getMeasureSettingService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds the parent activity's device service only while this screen is in the foreground
        // and only if that service is running. onPause undoes it under the same check.
        if(this.isGSH420ServiceRunning())
            this.bindGSH420Service();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(this.isGSH420ServiceRunning())
            this.unbindGSH420Service();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen closes any progress dialog and clears isSavedClick, so a save left
        // waiting does not block the button when the user returns.
        dismissProgressDialog();
        isSavedClick = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterReceivers();
    }

    @Override
    public void onBackPressed() {
        // Back, and the title back button, always go explicitly to the main page instead of
        // popping the activity stack.
        Intent intent = new Intent();
        intent.setClass(MySetting.this, MyMainPage.class);
        startActivity(intent);

        finish();
    }

    @Override
    protected void onTitleBackClick(View titleBackBtn) {
        super.onTitleBackClick(titleBackBtn);
        onBackPressed();
    }

    private void initialViews_Main() {
        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        // Viewpager 上面的Selected Button
        int mColor1 = customThemeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        // Outline behind the three tab buttons in the theme color. The tabs start with profile
        // selected, matching page 0.
        View protectLinearLayout = findViewById(R.id.rv_BottonSetting);
        protectLinearLayout.setBackground(commonfun.getRectDrawable(getResources(), mColor1, 1, 100, false));

        btnProfile = findViewById(R.id.bt_profile);
        btnProfile.setBackground(selectCornerDrawable);
        btnProfile.setTextColor(selectTextColor);

        btnPlan = findViewById(R.id.bt_plan);
        btnPlan.setBackground(unselectCornerDrawable);
        btnPlan.setTextColor(unselectTextColor);

        btnMeasure = findViewById(R.id.bt_measure);
        btnMeasure.setBackground(unselectCornerDrawable);
        btnMeasure.setTextColor(unselectTextColor);
    }

    private void initialViews_ViewPager() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflate order sets the page indexes (0 profile, 1 plan, 2 measure) that
        // onPageSelected, the onSwitch* handlers and onClickTitleBarButton rely on.
        memberSettingView = inflater.inflate(R.layout.my_settings_2, null);
        memberPlanView = inflater.inflate(R.layout.my_plan, null);
        measureSettingView = inflater.inflate(R.layout.mysetting_measure, null);

        ArrayList<View> viewList = new ArrayList<>();
        viewList.add(memberSettingView);
        viewList.add(memberPlanView);
        viewList.add(measureSettingView);

        MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
        // Hands the three page views to the adapter before it is attached to the pager.
        myViewPagerAdapter.getView(viewList);

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(myViewPagerAdapter);
        // Existing listeners are cleared so this activity is the single page listener, and
        // onPageSelected runs once per page change.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(this);
    }

    /**
     * Looks up the profile page views. Gender buttons start with female selected, matching
     * isMale's default of false.
     */
    private void initialViews_MemberSetting() {
        // Member Setting
        tvAccount = memberSettingView.findViewById(R.id.tvAccount);
        tvAccount.setVisibility(View.VISIBLE);
        ivEye = memberSettingView.findViewById(R.id.ivEye);
        tvSN = memberSettingView.findViewById(R.id.tvSN);
        etNickname = memberSettingView.findViewById(R.id.etNickname);
        etBirDay = memberSettingView.findViewById(R.id.etBirDay);
        etBirDay.setVisibility(View.VISIBLE);
        tvEmailStar = memberSettingView.findViewById(R.id.tvEmailStar);
        etEmail = memberSettingView.findViewById(R.id.etEmail);
        tvCellPhoneStar = memberSettingView.findViewById(R.id.tvCellPhoneStar);
        etPhone = memberSettingView.findViewById(R.id.etPhone);
        verificationIconImage = memberSettingView.findViewById(R.id.verificationIconImage);
        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        
        int mColor = customThemeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        View genderLinearLayout = memberSettingView.findViewById(R.id.genderLinearLayout);
        genderLinearLayout.setBackground(commonfun.getRectDrawable(getResources(), mColor, 1, 0, false));
        // 選 Female
        ivFemale = memberSettingView.findViewById(R.id.ivFemale);
        ivFemale.setBackgroundColor(selectBackgroundColor);
        ivFemale.setTextColor(selectTextColor);
        // 選 Male
        ivMale = memberSettingView.findViewById(R.id.ivMale);
        ivMale.setBackgroundColor(unselectBackgroundColor);
        ivMale.setTextColor(unselectTextColor);

        mColor = customThemeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));

        ivAvatar = memberSettingView.findViewById(R.id.ivAvatar);
        tvSetAvatar = memberSettingView.findViewById(R.id.tvSetAvatar);
        tvSetAvatar.setBackground(commonfun.getRectDrawable(getResources(), mColor, 1, 0, false));
        tvSetAvatar.setTextColor(mColor);

        etPwd = memberSettingView.findViewById(R.id.etPwd);
        etPwdCfm = memberSettingView.findViewById(R.id.etPwdCfm);

        // Hide the security section for this serial number
        View securityLinearLayout = memberSettingView.findViewById(R.id.securityLinearLayout);
        // The security section is hidden when the stored serial number equals this fixed value.
        if("06239c2c".equals(dbHelper.getSerialNo())){
            securityLinearLayout.setVisibility(View.GONE);
        }

        ImageView ivLogout = memberSettingView.findViewById(R.id.ivLogout);
        ivLogout.setImageBitmap(customThemeHelper.getBitmap("settingIcon_Logout", R.drawable.logout_icon));
        ImageView ivDelete = memberSettingView.findViewById(R.id.ivDelete);
        ivDelete.setImageBitmap(customThemeHelper.getBitmap("settingIcon_DELETE", R.drawable.delete_account_icon));

        // Shows the installed package's version name. A missing package is only logged, leaving
        // the text as laid out.
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            TextView version = memberSettingView.findViewById(R.id.tvVersion);
            if (version != null) {
                version.setText(pi.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ivInfobp = memberSettingView.findViewById(R.id.ivinfobp);
        etPhone1 = memberSettingView.findViewById(R.id.etPhone1);
        etEmail1 = memberSettingView.findViewById(R.id.etEmail1);
        etPhone2 = memberSettingView.findViewById(R.id.etphone2);
        etEmail2 = memberSettingView.findViewById(R.id.etEmail2);
        cbBp1 = memberSettingView.findViewById(R.id.cbBp1);
        etBp1 = memberSettingView.findViewById(R.id.etBp1);
        cbBp2 = memberSettingView.findViewById(R.id.cbBp2);
        cbBp3 = memberSettingView.findViewById(R.id.cbBp3);
        cbBs1 = memberSettingView.findViewById(R.id.cbBs1);
        etBs1 = memberSettingView.findViewById(R.id.etBs1);
        cbBs2 = memberSettingView.findViewById(R.id.cbBs2);
        cbBs3 = memberSettingView.findViewById(R.id.cbBs3);
    }

    /**
     * Wires taps on the masking eye, the birth year, the phone and the reminder day fields. Fields
     * that open a wheel picker get TYPE_NULL so no soft keyboard appears.
     */
    private void setHints() {
        if(ivEye != null) {
            ivEye.setOnClickListener(view -> {
                isEyeShow = !isEyeShow;
                setPersonalDataShow(isEyeShow);
            });
        }
        if (etBirDay != null) {
            // The birth year field opens the year wheel. Setting the input type to TYPE_NULL after
            // the first tap keeps the keyboard from opening over it later.
            etBirDay.setOnClickListener(v -> {
                showDateTimeDialogWithWheel();
                etBirDay.setInputType(InputType.TYPE_NULL);
            });
        }
        // The phone field only opens SMS verification when the theme supports it.
        // setSmsVerification also makes the field non-focusable in that case, so it cannot be
        // typed into directly.
        if(etPhone != null && CustomThemeHelper.getInstance().supportSmsVerification()) {
            etPhone.setOnClickListener(v -> goToPhoneVerification());
        }
        if (verificationIconImage != null) {
            verificationIconImage.setOnClickListener(v -> goToPhoneVerification());
        }
        if (etBp1 != null) {
            // Reminder day fields open a one-to-seven-day wheel and store the chosen label text.
            // getMemberData then sends that text as it is.
            etBp1.setOnClickListener(v-> {
                showDateDialogWithWheel(etBp1);
                etBp1.setInputType(InputType.TYPE_NULL);
            });
        }


        if (etBs1 != null) {
            etBs1.setOnClickListener(v-> {
                showDateDialogWithWheel(etBs1);
                etBs1.setInputType(InputType.TYPE_NULL);
            });
        }
    }

    /**
     * Wires the treaty link, the avatar button, the gender toggle and the nickname filters.
     */
    private void setEvents() {
        // 處理條款
        View treaty = memberSettingView.findViewById(R.id.rlGoToTreaty);
        if(treaty != null) {
            treaty.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.setClass(MySetting.this, RegisterTreaty.class);
                intent.putExtra("defaultTitleStyle", false);
                startActivity(intent);
            });
        }
        if (tvSetAvatar != null) {
            tvSetAvatar.setOnClickListener(view -> {
                String[] permissionArray = {Manifest.permission.CAMERA};
                // Asking for the camera permission is the first step of changing the avatar. The
                // helper callback set in onCreate opens the camera-or-album dialog once it is
                // granted.
                permissionRequestHelper.setPermissionArray(permissionArray);
                permissionRequestHelper.requestPermissions();
            });
        }
        // 選擇女性
        if (ivFemale != null) {
            ivFemale.setOnClickListener(view -> {
                ivFemale.setSoundEffectsEnabled(true);
                ivMale.setSoundEffectsEnabled(true);
                // Colors only change when switching away from male, so repeated taps on the
                // selected button do nothing.
                if (isMale) {
                    ivFemale.setBackgroundColor(selectBackgroundColor);
                    ivFemale.setTextColor(selectTextColor);
                    ivMale.setBackgroundColor(unselectBackgroundColor);
                    ivMale.setTextColor(unselectTextColor);
                    isMale = false;
                }
            });
        }
        // 選擇男生
        if (ivMale != null) {
            ivMale.setOnClickListener(view -> {
                ivFemale.setSoundEffectsEnabled(true);
                ivMale.setSoundEffectsEnabled(true);
                if (!isMale) {
                    ivFemale.setBackgroundColor(unselectBackgroundColor);
                    ivFemale.setTextColor(unselectTextColor);
                    ivMale.setBackgroundColor(selectBackgroundColor);
                    ivMale.setTextColor(selectTextColor);
                    isMale = true;
                }
            });
        }
        // 暱稱欄位特殊符號處理
        etNickname.setFilters(new InputFilter[]{new NameInputFilter(), new InputFilter.LengthFilter(20)});
    }

    /**
     * Applies the theme's SMS and required-field options. The star visibility set here is what
     * checkPhoneFormat and checkEmailFormat read to decide whether an empty field is an error.
     */
    private void setSmsVerification() {
        boolean supportSmsVerification = CustomThemeHelper.getInstance().supportSmsVerification();
        etPhone.setFocusable(!supportSmsVerification);
        etPhone.setFocusableInTouchMode(!supportSmsVerification);
        tvCellPhoneStar.setVisibility(CustomThemeHelper.getInstance().getPhoneRequired() ?
                View.VISIBLE:View.INVISIBLE);
        tvEmailStar.setVisibility(CustomThemeHelper.getInstance().getEmailRequired() ?
                View.VISIBLE:View.INVISIBLE);
        verificationIconImage.setVisibility(!supportSmsVerification?View.GONE:View.VISIBLE);
    }

    /**
     * Builds the plan page. Every body-value field has a TextWatcher that checks the range and
     * recomputes BMI, and the weight field also recomputes daily calories.
     */
    private void initialViews_MemberPlan() {
        etAge = memberPlanView.findViewById(R.id.etAge);
        // 年齡有變動時，更該身體數值
        etAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int ii, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                calculatorWeight();
            }
        });

        etHeight = memberPlanView.findViewById(R.id.etHeight);
        // 身高有變動時，更該身體數值
        etHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // A lone "." is cleared rather than parsed. Clearing fires this watcher again with
                // an empty string, which then blanks both BMI labels.
                String height = etHeight.getText().toString();
                try {
                    if (!height.equals("")) {
                        if (!height.equals(".")) {
                            calculatorWeight();
                        } else {
                            etHeight.setText("");
                            tvBMIDescription1.setText("");
                            tvBMIDescription2.setText("");
                        }
                    } else {
                        tvBMIDescription1.setText("");
                        tvBMIDescription2.setText("");
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        etInitWeight = memberPlanView.findViewById(R.id.etInitWeight);
        // 體重有變動時，更該身體數值和每天熱量攝取
        etInitWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // 體重須大於0且不超過200公斤
                String weight = etInitWeight.getText().toString();
                try {
                    if (!weight.equals("")) {
                        if (!weight.equals(".")) {
                            float weightF = CommonFunction.conversionWeightUnit(UnitType, weight_kg, Float.parseFloat(weight));
                            if (weightF <= 200 && weightF > 0) {
                                calculatorWeight();
                                // This reads the intake value left by the previous calculation,
                                // because setDayKal runs after it. Below 1200, the reduction is
                                // reset to 0 before setDayKal recomputes the need.
                                if (Integer.parseInt(tvHealthNeedKal.getText().toString()) < 1200) {
                                    ReducingCalorieNO = 0;
                                    etDayReduceKal.setText(String.valueOf(ReducingCalorieNO));
                                }
                                setDayKal();
                            } else {
                                // Clearing the out-of-range text fires the watcher again with an
                                // empty string, which leaves the first BMI label blank.
                                etInitWeight.setText("");
                                tvBMIDescription1.setText("");
                            }
                        } else {
                            etInitWeight.setText("");
                            tvBMIDescription1.setText("");
                        }
                    } else {
                        tvBMIDescription1.setText("");
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        tvBMIDescription1 = memberPlanView.findViewById(R.id.tvBMIdescr1);
        tvInitKG = memberPlanView.findViewById(R.id.tvInitKG);
        etTargetWeight = memberPlanView.findViewById(R.id.etTargetWeight);
        // 體重有變動時，更該身體數值
        etTargetWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // 體重須大於0且不超過200公斤
                String weight = etTargetWeight.getText().toString();
                try {
                    if (!weight.equals("")) {
                        if (!weight.equals(".")) {
                            float weightF = CommonFunction.conversionWeightUnit(UnitType, weight_kg, Float.parseFloat(weight));
                            if (weightF <= 200 && weightF > 0) {
                                calculatorWeight();
                            } else {
                                etTargetWeight.setText("");
                                tvBMIDescription2.setText("");
                            }
                        } else {
                            etTargetWeight.setText("");
                            tvBMIDescription2.setText("");
                        }
                    } else {
                        tvBMIDescription2.setText("");
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        tvBMIDescription2 = memberPlanView.findViewById(R.id.tvBMIdescr2);
        tvTargetKG = memberPlanView.findViewById(R.id.tvTargetKG);

        // UnitType 0 labels kilograms and 1 pounds. Any other value leaves the labels as laid out.
        if (UnitType == 0) {
            tvInitKG.setText(R.string.kilogram);
            tvTargetKG.setText(R.string.kilogram);
        } else if (UnitType == 1) {
            tvInitKG.setText(R.string.lb);
            tvTargetKG.setText(R.string.lb);
        }

        etInitBodyFat = memberPlanView.findViewById(R.id.etInitBodyFat);
        // 體脂肪有變動時，更新身體數值
        etInitBodyFat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // 體脂肪須介於0到100之間
                String bodyFat = etInitBodyFat.getText().toString();
                try {
                    if (!bodyFat.equals("")) {
                        if (!bodyFat.equals(".")) {
                            float bodyFatF = Float.parseFloat(bodyFat);
                            if (bodyFatF <= 100 && bodyFatF >= 0) {
                                calculatorWeight();
                            } else {
                                etInitBodyFat.setText("");
                            }
                        } else {
                            etInitBodyFat.setText("");
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        etTargetBodyFat = memberPlanView.findViewById(R.id.etTargetBodyFat);
        // 體脂肪有變動時，更新身體數值
        etTargetBodyFat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // 體脂肪須介於0到100之間
                String bodyFat = etTargetBodyFat.getText().toString();
                try {
                    if (!bodyFat.equals("")) {
                        if (!bodyFat.equals(".")) {
                            float bodyFatF = Float.parseFloat(bodyFat);
                            if (bodyFatF <= 100 && bodyFatF >= 0) {
                                calculatorWeight();
                            } else {
                                etTargetBodyFat.setText("");
                            }
                        } else {
                            etTargetBodyFat.setText("");
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        // 每日運動量
        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        // Activity selector: three buttons inside an outline in the theme color. The left one (60)
        // is highlighted here and again by the default switch at the end of this method.
        int mColor2 = customThemeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        View protectLinearLayout = memberPlanView.findViewById(R.id.rv_tabdaykal);
        protectLinearLayout.setBackground(commonfun.getRectDrawable(getResources(), mColor2, 1, 0, false));

        btnKalLeft =  memberPlanView.findViewById(R.id.bt_left);
        btnKalLeft.setBackgroundColor(selectBackgroundColor);
        btnKalLeft.setTextColor(selectTextColor);

        btnKalCenter =  memberPlanView.findViewById(R.id.bt_center);
        btnKalCenter.setBackgroundColor(unselectBackgroundColor);
        btnKalCenter.setTextColor(unselectTextColor);

        btnKalRight =  memberPlanView.findViewById(R.id.bt_right);
        btnKalRight.setBackgroundColor(unselectBackgroundColor);
        btnKalRight.setTextColor(unselectTextColor);

        ivInfoKal1 = memberPlanView.findViewById(R.id.ivinfokal1);

        tvDayNeedKal = memberPlanView.findViewById(R.id.tvdayneedkal2);
        etDayReduceKal = memberPlanView.findViewById(R.id.etdayreducekal1);
        ivInfoKal2 = memberPlanView.findViewById(R.id.ivinfokal2);
        //每日該攝取熱量
        tvHealthNeedKal = memberPlanView.findViewById(R.id.tvdayneedkal4);


        // 用餐時間
        etBreakfastStart = memberPlanView.findViewById(R.id.etBreakfastStart);
        // Meal times form a chain: each picker is bounded by its neighbours. Breakfast start runs
        // from 00:00 to breakfast end, breakfast end from breakfast start to lunch start, and so
        // on.
        etBreakfastStart.setOnClickListener(v -> {
            showTimeSelectorDialog("00:00", etBreakfastEnd.getText().toString(), etBreakfastStart.getText().toString(), etBreakfastStart);
        });

        etBreakfastEnd = memberPlanView.findViewById(R.id.etBreakfastEnd);
        etBreakfastEnd.setOnClickListener(v -> {
            showTimeSelectorDialog(etBreakfastStart.getText().toString(), etLunchStart.getText().toString(),
                    etBreakfastEnd.getText().toString(), etBreakfastEnd);
        });

        etLunchStart = memberPlanView.findViewById(R.id.etLunchStart);
        etLunchStart.setOnClickListener(v -> {
            showTimeSelectorDialog(etBreakfastEnd.getText().toString(), etLunchEnd.getText().toString(),
                    etLunchStart.getText().toString(), etLunchStart);
        });

        etLunchEnd = memberPlanView.findViewById(R.id.etLunchEnd);
        etLunchEnd.setOnClickListener(v -> {
            showTimeSelectorDialog(etLunchStart.getText().toString(), etDinnerStart.getText().toString(),
                    etLunchEnd.getText().toString(), etLunchEnd);
        });

        etDinnerStart = memberPlanView.findViewById(R.id.etDinnerStart);
        etDinnerStart.setOnClickListener(v -> {
            showTimeSelectorDialog(etLunchEnd.getText().toString(), etDinnerEnd.getText().toString(),
                    etDinnerStart.getText().toString(), etDinnerStart);
        });

        etDinnerEnd = memberPlanView.findViewById(R.id.etDinnerEnd);
        etDinnerEnd.setOnClickListener(v -> {
            // The picker steps in 5 minutes, so 23:55 is the last selectable time of the day.
            showTimeSelectorDialog(etDinnerStart.getText().toString(), "23:55",
                    etDinnerEnd.getText().toString(), etDinnerEnd);
        });
        // 禁食時間
        etFastStart = memberPlanView.findViewById(R.id.etFastStart);
        // Fasting start and end may each be any time of day. getPlanData detects a fast that
        // crosses midnight by comparing the two.
        etFastStart.setOnClickListener(v -> {
            showTimeSelectorDialog("00:00", "23:55", etFastStart.getText().toString(), etFastStart);
        });

        etFastEnd = memberPlanView.findViewById(R.id.etFastEnd);
        etFastEnd.setOnClickListener(v -> {
            showTimeSelectorDialog("00:00", "23:55", etFastEnd.getText().toString(), etFastEnd);
        });

        tvPlanStart = memberPlanView.findViewById(R.id.tvPlanStart);
        etPlanEnd = memberPlanView.findViewById(R.id.etPlanEnd);

        // Applies the current activity level through its button handler. That also computes
        // dayNeedKal and clamps the reduction.
        switch (DayExerciseNO) {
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

    private void initialPlanInterval() {
        // The plan starts today and ends 100 years later. For example, 2020/03/05 and 2120/03/05
        // in yyyy/MM/dd, which is already ten characters long.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Calendar calendar = Calendar.getInstance();

        tvPlanStart.setText(format1.format(calendar.getTime()).substring(0, 10));

        calendar.add(Calendar.YEAR, 100);
        etPlanEnd.setText(format1.format(calendar.getTime()).substring(0, 10));
    }

    private void initialMeasureView() {
        // Finds the five reminder count fields, then shows or hides each unit and threshold
        // section according to the theme's feature switches.
        etBloodPressureTimes = measureSettingView.findViewById(R.id.etBloodPressureTimes);
        etBloodSugarTimes = measureSettingView.findViewById(R.id.etBloodSugarTimes);
        etWeightTimes = measureSettingView.findViewById(R.id.etWeightTimes);
        etTemperatureTimes = measureSettingView.findViewById(R.id.etTemperatureTimes);
        etECGIndexTimes = measureSettingView.findViewById(R.id.etECGIndexTimes);
        TextView mTv = measureSettingView.findViewById(R.id.tv_ecg_label);
        mTv.setText(R.string.ecg_six_index);

        LinearLayout linearUnitSetting = measureSettingView.findViewById(R.id.linear_unit_setting);
        linearUnitSetting.setVisibility(CustomThemeHelper.getInstance().supportUnitSetting() ? View.VISIBLE: View.GONE);
        LinearLayout linearTempUnitSetting = measureSettingView.findViewById(R.id.linear_temperature_unit_setting);
        linearTempUnitSetting.setVisibility(CustomThemeHelper.getInstance().supportTemperatureUnitSetting() ? View.VISIBLE: View.GONE);
        LinearLayout linearWghReached = measureSettingView.findViewById(R.id.linear_weight_reached);
        linearWghReached.setVisibility(CustomThemeHelper.getInstance().supportWeightReached() ? View.VISIBLE: View.GONE);
        LinearLayout linearTmpReached = measureSettingView.findViewById(R.id.linear_temperature_reached);
        linearTmpReached.setVisibility(CustomThemeHelper.getInstance().supportTemperatureReached() ? View.VISIBLE: View.GONE);
        LinearLayout linearEcgIndexReached = measureSettingView.findViewById(R.id.linear_ecg_index_reached);
        linearEcgIndexReached.setVisibility(CustomThemeHelper.getInstance().supportECGIndexReached() ? View.VISIBLE: View.GONE);
    }

    private void setComponentVisibility() {
        // The serial number field uses a password input type, so it is masked like a password
        // field.
        tvSN.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /**
     * Shows or masks account, email and phone together. Masked text uses the password
     * transformation in a monospace face, and shown text the normal face, with the eye icon
     * matching.
     */
    private void setPersonalDataShow(boolean isShow) {
        // Eye
        ivEye.setImageResource(isShow ? tw.com.meldarix.commonlibrary.R.drawable.common_eye_open : tw.com.meldarix.commonlibrary.R.drawable.common_eye_close);

        TransformationMethod mformat = isShow ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance();
        int mstyle = Typeface.NORMAL;

        Typeface typeface = isShow ? Typeface.DEFAULT : Typeface.MONOSPACE;

        tvAccount.setTransformationMethod(mformat);
        tvAccount.setTypeface(typeface, mstyle);
        etEmail.setTransformationMethod(mformat);
        etEmail.setTypeface(typeface, mstyle);
        etPhone.setTransformationMethod(mformat);
        etPhone.setTypeface(typeface, mstyle);
    }

    @Override
    public void onPageScrollStateChanged(int position) {
        Log.i(TAG, "onPageScrollStateChanged, point = " + position);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Tab styling only changes when the page actually differs from new_point. new_point is updated
     * either way, so the title button always saves the visible page.
     */
    @Override
    public void onPageSelected(int point) {
        Log.i(TAG, "onPageSelected, point = " + point);
        if (new_point != point) {
            switch (point) {
                case 0:
                    setProfileButton();
                    break;
                case 1:
                    setPlanButton();
                    break;
                case 2:
                    setMeasureButton();
                    break;
            }
        }
        new_point = point;
    }

    /**
     * Tab taps style the buttons first, then move the pager. onPageSelected then updates
     * new_point.
     */
    public void onSwitchProfileContent(View v) {
        setProfileButton();
        mViewPager.setCurrentItem(0);
    }

    public void onSwitchPlanContent(View v) {
        setPlanButton();
        mViewPager.setCurrentItem(1);
    }

    public void onSwitchMeasureContent(View v) {
        setMeasureButton();
        mViewPager.setCurrentItem(2);
    }

    /**
     * Highlights the profile tab and sets the save label for the profile page. setPlanButton and
     * setMeasureButton do the same for pages 1 and 2.
     */
    private void setProfileButton() {
        btnProfile.setBackground(selectCornerDrawable);
        btnProfile.setTextColor(selectTextColor);

        btnPlan.setBackground(unselectCornerDrawable);
        btnPlan.setTextColor(unselectTextColor);

        btnMeasure.setBackground(unselectCornerDrawable);
        btnMeasure.setTextColor(unselectTextColor);

        if (titleRightBtn != null) {
            titleRightBtn.setText(R.string.profile_save);
        }
    }

    private void setPlanButton() {
        btnProfile.setBackground(unselectCornerDrawable);
        btnProfile.setTextColor(unselectTextColor);

        btnPlan.setBackground(selectCornerDrawable);
        btnPlan.setTextColor(selectTextColor);

        btnMeasure.setBackground(unselectCornerDrawable);
        btnMeasure.setTextColor(unselectTextColor);

        if (titleRightBtn != null) {
            titleRightBtn.setText(R.string.plan_save);
        }
    }

    private void setMeasureButton() {
        btnProfile.setBackground(unselectCornerDrawable);
        btnProfile.setTextColor(unselectTextColor);

        btnPlan.setBackground(unselectCornerDrawable);
        btnPlan.setTextColor(unselectTextColor);

        btnMeasure.setBackground(selectCornerDrawable);
        btnMeasure.setTextColor(selectTextColor);

        if (titleRightBtn != null) {
            titleRightBtn.setText(R.string.measure_save);
        }
    }

    /**
     * Handles the two SMS verification screens. SMS_VERIFICATION_RESULT follows a profile save and
     * saves again once verified. CHANGE_PHONE_NUMBER comes from tapping the phone field and marks
     * the new number verified directly through the API.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled screen returns 0 and is ignored, so isSavedClick stays as it was.
        if (resultCode == NONE) {
            return;
        }
        if (requestCode == SMS_VERIFICATION_RESULT) {
            if (resultCode == RESULT_OK) {
                // A missing IsVerification extra counts as success. Only an explicit false stops
                // the flow.
                if (data.hasExtra("IsVerification")) {
                    // verification fail
                    if (!data.getBooleanExtra("IsVerification", false)) {
                        return;
                    }
                }
                // The number is marked verified and mOldPhone updated before UpdateUser, so
                // UpdateUserEncryptedV2 sees an unchanged verified phone and sends flag "1".
                smsVerification = "1";
                String verifyNumber = null;
                if (data.hasExtra("VerificationPhone")) {
                    verifyNumber = data.getStringExtra("VerificationPhone");
                }
                if(verifyNumber != null && verifyNumber.length() > 0) {
                    etPhone.setText(verifyNumber);
                }
                mOldPhone = this.etPhone.getText().toString();
                //call api to update user data
                UpdateUser();
            }else{
                // Any other non-OK result clears isSavedClick so the profile can be saved again.
                this.isSavedClick = false;
            }
        } else if (requestCode == CHANGE_PHONE_NUMBER) {
            if (data.hasExtra("IsVerification")) {
                // verification fail
                if (!data.getBooleanExtra("IsVerification", false)) {
                    return;
                }
            }
            if (data.hasExtra("VerificationPhone")) {
                final String verifyNumber = data.getStringExtra("VerificationPhone");
                if(verifyNumber != null && verifyNumber.length() > 0) {
                    // Sends the verified number with flag "1" straight to the server. Only a "0"
                    // result updates the field, the verified label, mOldPhone and smsVerification.
                    SoapProvider.getInstance().getSPAPI().setMobileVerification(userinfo.getUserName(), userinfo.getUserPwd(), verifyNumber,
                            "1", (name, result, map) -> {
                                if (!"0".equals(result)) {
                                    showMessageDialog(getString(R.string.update_fail));
                                    return;
                                }
                                etPhone.setText(verifyNumber);
                                verificationIconImage.setText(getString(R.string.verified));
                                mOldPhone = verifyNumber;
                                smsVerification = "1";
                            });
                }
            }
        }
    }

    @Override
    protected void onClickTitleBarButton(View titleRightBtn) {
        super.onClickTitleBarButton(titleRightBtn);
        // Ignore repeated clicks while a save is still in progress.
        if(!this.isSavedClick) {
            this.isSavedClick = true;
            if (new_point == 0) {
                Log.i(TAG, "UpdateMemberData");
                // On the profile page, checkDataFormat returns an empty string when everything is
                // valid. Otherwise its text is shown and nothing is sent.
                String errMsg = checkDataFormat();
                if (errMsg.equals("")) {
                    UpdateUser();
                } else {
                    showMessageDialog(errMsg);
                }
            } else if (new_point == 1) {
                Log.i(TAG, "UpdateMemberPlan");
                // On the plan page, an empty result from checkDataComplete means the form can be
                // sent. getPlanData then builds the upload from the current fields.
                String errMsg = checkDataComplete();
                if (!errMsg.equals("")) {
                    showMessageDialog(errMsg);
                } else {
                    MemberPlan uploadPlan = getPlanData();
                    newOrUpdateMemberPlanService(uploadPlan);
                }
            } else if (new_point == 2) {
                hideSoftKeyboard();
                String bp = etBloodPressureTimes.getText().toString();
                String bg = etBloodSugarTimes.getText().toString();
                String weight = etWeightTimes.getText().toString();
                String temp = etTemperatureTimes.getText().toString();
                String ecgIndex = etECGIndexTimes.getText().toString();
                // On the measure page, all five counts must be present and parse as non-negative
                // integers. For example, "3" passes while "-1", "2.5" or an empty field shows the
                // integer hint.
                if(bp.isEmpty() || bg.isEmpty() || weight.isEmpty() || temp.isEmpty() || ecgIndex.isEmpty()) {
                    showMessageDialog(getString(R.string.please_input_integer_value));
                    return;
                }
                try {
                    int numBp = Integer.parseInt(bp);
                    int numBg = Integer.parseInt(bg);
                    int numWeight = Integer.parseInt(weight);
                    int numTemp = Integer.parseInt(temp);
                    int numEcgIndex = Integer.parseInt(ecgIndex);

                    if(numBp < 0 || numBg < 0 || numWeight < 0 || numTemp < 0 || numEcgIndex < 0 ) {
                        showMessageDialog(getString(R.string.please_input_integer_value));
                        return;
                    }
                    // Counts go in reminder-type order. On success addMeasureSettingService also
                    // saves the unit choices.
                    addMeasureSettingService(new int[]{numBp, numBg, numWeight, numTemp, numEcgIndex});
                } catch (NumberFormatException e) {
                    showMessageDialog(getString(R.string.please_input_integer_value));
                }
            }
        }
    }

    //log out
    public void onClickLogout(View v) {
        // Logout needs a connection twice: before the confirmation and again on confirm, since the
        // network may drop while the dialog is open.
        if (!commonfun.haveInternet(MySetting.this)) {
            showMessageDialog(getString(R.string.network_not_connect));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MySetting.this);
        LayoutInflater inflater = LayoutInflater.from(MySetting.this);
        View View = inflater.inflate(R.layout.center_text_dialog, null);
        builder.setView(View);
        String alert = getString(R.string.logout_confirm) + "\n" + getString(R.string.app_name) + "?";
        TextView tv = View.findViewById(R.id.tvMessage);
        tv.setText(alert);

        builder.setPositiveButton(R.string.submit, (dialogInterface, i) -> {
            if (!commonfun.haveInternet(MySetting.this)) {
                showMessageDialog(getString(R.string.network_not_connect));
                return;
            }
            showProgressDialog(getString(R.string.processing));

            Intent intent = new Intent();
            // The token deletion runs in a service, and its result arrives at
            // onDeleteTokenService. The progress dialog stays up until then.
            intent.setClass(MySetting.this, DeleteTokenService.class);
            startService(intent);
        });
        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    public void onBloodPressureInfo(View v) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.webviewpopupwindow, null);
        // The popup is created and shown by its constructor, anchored at the info icon and loading
        // a bundled HTML page.
        WebViewPopupWindow bpInfo = new WebViewPopupWindow(ivInfobp, layout, "file:///android_asset/bp_01.htm");
    }


    //Delete Account
    public void onClickDeleteAccount(View v) {
        if(!commonfun.haveInternet(MySetting.this)) {
            showMessageDialog(getString(R.string.network_not_connect));
            return;
        }

        // Account deletion needs the user to type their exact user name. A mismatch shows an input
        // error and deletes nothing.
        final Dialog dlg = new Dialog(MySetting.this, R.style.common_dialog);
        dlg.setContentView(R.layout.dialog_with_edit_text_ios_style);

        TextView tvDialogTitle = dlg.findViewById(R.id.tvDialogTitle);
        tvDialogTitle.setText(R.string.delete_account);
        tvDialogTitle.setTypeface(tvDialogTitle.getTypeface(), Typeface.BOLD);

        TextView tvDialogMessage = dlg.findViewById(R.id.tvDialogMessage);
        String dialogMessageText = String.format(getString(R.string.enter_account_and_delete), userinfo.getUserName());
        tvDialogMessage.setText(dialogMessageText);

        final EditText etInput = dlg.findViewById(R.id.etDialogInput);
        etInput.setHint(userinfo.getUserName());

        TextView tvConfirm = dlg.findViewById(R.id.tvDialogConfirm);
        tvConfirm.setOnClickListener(v1 -> {
            dlg.dismiss();

            if (!commonfun.haveInternet(MySetting.this)) {
                showMessageDialog(getString(R.string.network_not_connect));
                return;
            }
            String origAccount = userinfo.getUserName();
            String inputAccount = etInput.getText().toString();

            // The comparison is exact and case-sensitive, and the hint shows the expected name.
            if (inputAccount.equals(origAccount)) {
                callDeleteAccountAPI();
            } else {
                showMessageDialog(getString(R.string.input_error));
            }
        });

        TextView tvCancel = dlg.findViewById(R.id.tvDialogCancel);
        tvCancel.setOnClickListener(v12 -> dlg.dismiss());

        // The dialog can only be closed with its own buttons, not with back or an outside touch.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    //Click Version
    public void onClickVersion(View v) {
        // Only the fifth tap exports. Two local database files are copied under CrashLog in the
        // external cache with a shared timestamp, and later taps do nothing since the count only
        // rises.
        versionClickCount++;
        if(versionClickCount == 5) {
            File file = getExternalCacheDir();
            if(file == null) return;
            String dirPath = file.getPath() + "/CrashLog/";
            File dir = new File(dirPath);
            if(!dir.exists()) {
                boolean isActive = dir.mkdirs();
            }
            long timeTamp = System.currentTimeMillis();
            String timeTampStr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(timeTamp));
            CommonFunction.exportDb(getApplicationContext(),"SoHappyDB.db", dirPath, "WowGoHealth_1_" + timeTampStr + ".db");
            CommonFunction.exportDb(getApplicationContext(),"iHealthDB.db" , dirPath, "WowGoHealth_2_" + timeTampStr + ".db");
        }
    }

    /**
     * Fills the profile page from server data and starts the avatar load. It then rereads the
     * stored user info, already updated by getUserInfoService, to refresh the verification label.
     */
    private void setMemberData(MemberData data) {
        dbHelper.getConcernList(userinfo.getUserId(), data);
        tvSN.setText(data.getSerialNumber());

        String account = data.getAccount();
        tvAccount.setText(account);

        etNickname.setText(data.getNickname());
        // Only the year is shown, for example "1980" from "1980/01/01". bDay keeps the full value
        // for the next upload.
        etBirDay.setText(data.getBirthDay().substring(0,4));
        bDay = data.getBirthDay();
        // Gender comes as a string: "true" means male, and anything else female.
        isMale = Boolean.parseBoolean(data.getGender());

        if (isMale) {
            ivFemale.setBackgroundColor(unselectBackgroundColor);
            ivFemale.setTextColor(unselectTextColor);
            ivMale.setBackgroundColor(selectBackgroundColor);
            ivMale.setTextColor(selectTextColor);
        } else {
            ivFemale.setBackgroundColor(selectBackgroundColor);
            ivFemale.setTextColor(selectTextColor);
            ivMale.setBackgroundColor(unselectBackgroundColor);
            ivMale.setTextColor(unselectTextColor);
        }

        etPhone.setText(data.getPhone());
        mOldPhone = data.getPhone();
        etEmail.setText(data.getEmail());
        etPwd.setText(userinfo.getUserPwd());
        mPassword = userinfo.getUserPwd();
        mOldPassword = userinfo.getUserPwd();
        etPwdCfm.setText(userinfo.getUserPwd());

        final String profileImgTemp = data.getProfileImg();
        // The avatar is fetched off the UI thread. A value containing "http" and "/" is
        // downloaded, otherwise the embedded base64 bytes are used, and either is cached under the
        // user name.
        new Thread(() -> {
            if (profileImgTemp.contains("http") && profileImgTemp.contains("/")) {
                //取得網頁型
                try {
                    byte[] buf = commonfun.getImageByteFromURL(profileImgTemp);
                    if (buf != null) {
                        dbHelper.insertOrUpdatePic(userinfo.getUserName(), buf);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //取得base64型
                byte[] buf = data.getProfileImgBase64();
                if (buf != null) {
                    dbHelper.insertOrUpdatePic(userinfo.getUserName(), buf);
                }
            }
            // Runs after the cache write so AvatarImageRunnable picks up the new picture. It falls
            // back to the default image when none is stored.
            new Thread(new AvatarImageRunnable(dbHelper, commonfun, ivAvatar, R.drawable.my_settings_img_init, userinfo.getUserName())).start();
        }).start();
        etEmail1.setText(data.getNoticeMail_1());
        etEmail2.setText(data.getNoticeMail_2());
        etPhone1.setText(data.getNoticePhone_1());
        etPhone2.setText(data.getNoticePhone_2());

        etBp1.setText(data.getBpDay());
        cbBp1.setChecked(data.getBpDayFlag() == 1);
        cbBp2.setChecked(data.getBpHighFlag() == 1);
        cbBp3.setChecked(data.getBpMeasureFlag() == 1);

        etBs1.setText(data.getBsDay());
        cbBs1.setChecked(data.getBsDayFlag() == 1);
        cbBs2.setChecked(data.getBsHighFlag() == 1);
        cbBs3.setChecked(data.getBsMeasureFlag() == 1);

        // Reloaded here because the caller just wrote memberData into the local user record.
        userinfo = dbHelper.getLoginUserInfo();
        smsVerification = userinfo.getMobileVerification();
        Log.d(TAG, "setMemberData oldPhone = " + mOldPhone + ", verification = " + smsVerification);

        if ("1".equals(smsVerification)) {
            verificationIconImage.setText(getString(R.string.verified));
        } else {
            verificationIconImage.setText(getString(R.string.unverified));
        }
    }

    /**
     * Builds the outgoing profile from the fields. Notice flags are always sent as 0. The password
     * comes from the field, while old password, birthday and image URL come from fields kept in
     * this class.
     */
    private MemberData getMemberData() {
        MemberData getMD = new MemberData("", "", "", "", "", "",
                "", "", "", "",
                "", "", "", "", "",
                "", 0, 0, 0, 0);

        // Member Setting
        getMD.setAccount(tvAccount.getText().toString());
        getMD.setNickname(etNickname.getText().toString());
        getMD.setBirthDay(bDay);
        getMD.setGender(String.valueOf(isMale));
        getMD.setAgreement("true");
        getMD.setPhone(etPhone.getText().toString());
        getMD.setEmail(etEmail.getText().toString().trim());
        getMD.setPassword(etPwd.getText().toString());
        getMD.setProfileImg(mProfileImgUrl);
        getMD.setOldPassword(mOldPassword);

        getMD.setNoticeMail_1(etEmail1.getText().toString());
        getMD.setNoticeMail_2(etEmail2.getText().toString());
        getMD.setNoticeMailFlag_1(0);
        getMD.setNoticeMailFlag_2(0);
        getMD.setNoticePhone_1(etPhone1.getText().toString());
        getMD.setNoticePhone_2(etPhone2.getText().toString());
        getMD.setNoticePhoneFlag_1(0);
        getMD.setNoticePhoneFlag_2(0);

        // bpDay設定
        getMD.setBpDay(etBp1.getText().toString());
        getMD.setBpDayFlag(cbBp1.isChecked() ? 1:0);
        getMD.setBpHighFlag(cbBp2.isChecked() ? 1:0);
        getMD.setBpMeasureFlag(cbBp3.isChecked() ? 1:0);
        getMD.setBsDay(etBs1.getText().toString());
        getMD.setBsDayFlag(cbBs1.isChecked()? 1:0);
        getMD.setBsHighFlag(cbBs2.isChecked()? 1:0);
        getMD.setBsMeasureFlag(cbBs3.isChecked()? 1:0);

        // Stores the reminder and notice settings locally first. An add result of 0 is taken as an
        // existing row, which is then updated instead.
        int result = dbHelper.addConcernList(userinfo.getUserId(), getMD);
        if (result == 0) {
            Log.i(TAG, "getMemberData, fault to insert data");
            dbHelper.updateConcernList(userinfo.getUserId(), getMD);
        }

        return getMD;
    }

    /**
     * Builds one error string for the profile page. An empty string means valid. Missing nickname,
     * phone or email problems add the data-incomplete prefix, while password problems only append
     * their own message.
     */
    private String checkDataFormat() {
        // 檢查"會員設定"是否資料輸入格式正確
        String errMsg = "";
        try {
            boolean checkData = true;
            if (etNickname.getText().toString().equals("")) {
                errMsg += getString(R.string.nick_name_limit);
                checkData = false;
            }
            // Mobile Phone
            String message = checkPhoneFormat(etPhone);
            if(!message.isEmpty()) {
                errMsg += message;
                checkData = false;
            }
            message = checkEmailFormat();
            if(!message.isEmpty()) {
                errMsg += message;
                checkData = false;
            }
            String pwd = etPwd.getText().toString();
            String cfmPwd = etPwdCfm.getText().toString();
            // 密碼可以空白或怎麼樣
            if (!pwd.equals("") && !cfmPwd.equals("")) {
                if (pwd.length() < 7) {
                    errMsg += getString(R.string.password_format_error);
                } else if (!pwd.equals(cfmPwd)) {
                    errMsg += getString(R.string.second_password_format_error);
                } else {
                    mPassword = pwd;
                }
            } else if (!pwd.equals("")) {
                if (pwd.length() < 7) {
                    errMsg += getString(R.string.password_format_error);
                } else {
                    errMsg += getString(R.string.second_password_format_empty);
                }
            } else if (!cfmPwd.equals("")) {
                errMsg += getString(R.string.second_password_format_empty);
            } else {
                // Both fields empty keeps the current password, so the save resends mOldPassword.
                mPassword = mOldPassword;
            }
            if (!checkData) {
                errMsg = getString(R.string.data_incomplete) + errMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errMsg;
    }
    private String checkEmailFormat() {
        String message = "";
        if (etEmail != null) {
            // The email is trimmed before checking. An empty email is only an error when the
            // required star is shown, and any non-empty email must pass the format check.
            String email = etEmail.getText().toString().trim();
            boolean isEmailCorrect = CommonFunction.checkEmailAddressFormat(email);
            if (!email.equals("")) {
                if (!isEmailCorrect){
                    message += "*" + getString(R.string.please_input_correct_email) + "\n";
                }
            } else if (tvEmailStar.getVisibility() == View.VISIBLE) {
                message += "*" + getString(R.string.enter_email) + "\n";
            }
        }
        return message;
    }

    private String checkPhoneFormat(EditText phoneEditText) {
        String message = "";
        String phone = phoneEditText.getText().toString();
        // Follows the email rule: a non-empty number must pass commonfun's format check, and an
        // empty one only fails when the required star is visible.
        if (!phone.equals("")) {
            if (!commonfun.checkPhoneNumberFormat(phone)) {
                message += "*" + getString(R.string.Mobile_phone_numbers_cannot_be_less_than_seven_digits) + "\n";
            }
        } else if (tvCellPhoneStar.getVisibility() == View.VISIBLE) {
            message += "*" + getString(R.string.phone_number_edit) + "\n";
        }
        return message;
    }

    /**
     * Shown after a successful save with an unverified phone. Confirm opens SMS verification for
     * SMS_VERIFICATION_RESULT, and cancel just reports the completed update.
     */
    private void showVerificationDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View View = inflater.inflate(R.layout.center_text_dialog, null);
        builder.setView(View);
        TextView tv = View.findViewById(R.id.tvMessage);
        tv.setText(message);

        builder.setPositiveButton(getString(R.string.submit), (dialog, which) -> {
            Intent intent = new Intent();
            intent.setClass(this, RegisterMainActivity.class);
            intent.putExtra("Fragment", "SMSVerificationFragment");
            intent.putExtra("AppName", getString(R.string.app_name));
            intent.putExtra("SupportMaskSensitiveData", "true");
            intent.putExtra("RegisterPhone", etPhone.getText().toString());
            startActivityForResult(intent, SMS_VERIFICATION_RESULT);
        });
        builder.setNegativeButton(getString(R.string.strCancel), (dialog, which) -> {
            showMessageDialog(getString(R.string.update_complete));
        });
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Cancel closes the dialog. The camera and album buttons start the helper's flow and then
     * dismiss it, with the result coming back through the callbacks set in onCreate.
     */
    private void showSetAvatarDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.meal_addpicturedialog, null);
        AlertDialog.Builder ADBuilder = new AlertDialog.Builder(this);
        ADBuilder.setCancelable(false).setNegativeButton(R.string.strCancel, null);
        AlertDialog tempDialog = ADBuilder.create();

        ((TextView)dialogView.findViewById(R.id.tvHeaderMsg)).setText(R.string.add_photo);

        tempDialog.setView(dialogView);
        tempDialog.show();

        dialogView.findViewById(R.id.btnSnapshot).setOnClickListener(view -> {
            photoRequestHelper.requestCamera();
            tempDialog.dismiss();
        });

        dialogView.findViewById(R.id.btnAlbum).setOnClickListener(view -> {
            photoRequestHelper.requestImageFile();
            tempDialog.dismiss();
        });
    }

    private void showDateTimeDialogWithWheel() {
        String startTime;
        // start year of the picker
        int nowYear = Calendar.getInstance().get(Calendar.YEAR);
        // The wheel starts 101 years ago and, on first use, points at 42 years ago. For example,
        // in 2024 it runs from 1923, with 1982 preselected.
        startTime = String.valueOf(nowYear - 101);
        if (TargetDate.equals("")) {
            nowYear = nowYear - 42;
            TargetDate = String.valueOf(nowYear);
        }

        YearPicker dp = new YearPicker(MySetting.this, startTime, TargetDate);
        AlertDialog.Builder builder = new AlertDialog.Builder(MySetting.this);
        builder.setTitle(R.string.born_year);
        builder.setView(dp);
        builder.setPositiveButton(R.string.submit, (dialogInterface, i) -> {
            String chooseDate = dp.getDate();
            // Years giving an age below 6 or above 99 are refused with a message and change
            // nothing.
            if (CommonFunction.getAgeByYear(chooseDate) < 6 || CommonFunction.getAgeByYear(chooseDate) > 99) {
                showMessageDialog(getString(R.string.age_limit));
            } else {
                etBirDay.setText(chooseDate);
                TargetDate = chooseDate;
                // Both TargetDate and bDay become January 1st of the chosen year, for example
                // "1982/01/01". TargetDate is static, so the next picker opens on this year.
                TargetDate = TargetDate + "/01/01";
                bDay = TargetDate;
            }
        });
        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    private void showDateDialogWithWheel(EditText editText) {
        String[] classList = {getString(R.string.one_day),getString(R.string.two_day),getString(R.string.three_day),
                getString(R.string.four_day),getString(R.string.five_day),getString(R.string.six_day),getString(R.string.seven_day)};

        // Seven day labels. The chosen index picks the label text written into the field.
        OneItemPicker oip = new OneItemPicker(MySetting.this, classList);
        AlertDialog.Builder builder = new AlertDialog.Builder(MySetting.this);
        builder.setTitle(R.string.day_setting);
        builder.setView(oip);
        builder.setPositiveButton(R.string.submit, (dialogInterface, i) -> {
            int classIdx = oip.getClassIdx();
            String classStr = classList[classIdx];
            editText.setText(classStr);
        });
        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    /**
     * Passes the current number and verification flag to the verification screen. The reply comes
     * back under CHANGE_PHONE_NUMBER.
     */
    private void goToPhoneVerification() {
        Intent intent = new Intent();
        intent.setClass(this, RegisterMainActivity.class);
        intent.putExtra("Fragment", "SMSVerificationFragment");
        intent.putExtra("AppName", getString(R.string.app_name));
        intent.putExtra("SupportMaskSensitiveData", "true");
        intent.putExtra("RegisterPhone", etPhone.getText().toString());
        intent.putExtra("VerificationFlag", String.valueOf(smsVerification));
        startActivityForResult(intent, CHANGE_PHONE_NUMBER);
    }

    //First button click
    public void onClickleft(View v) {
        btnKalLeft.setBackgroundColor(selectBackgroundColor);
        btnKalLeft.setTextColor(selectTextColor);

        btnKalCenter.setBackgroundColor(unselectBackgroundColor);
        btnKalCenter.setTextColor(unselectTextColor);

        btnKalRight.setBackgroundColor(unselectBackgroundColor);
        btnKalRight.setTextColor(unselectTextColor);

        // The activity level must be set before setDayKal, which reads it. checkMaxReduceCalorie
        // then trims the reduction to fit the new need.
        DayExerciseNO = 60;
        setDayKal();

        checkMaxReduceCalorie();
    }

    //Second button click
    public void onClickcenter(View v) {
        btnKalLeft.setBackgroundColor(unselectBackgroundColor);
        btnKalLeft.setTextColor(unselectTextColor);

        btnKalCenter.setBackgroundColor(selectBackgroundColor);
        btnKalCenter.setTextColor(selectTextColor);

        btnKalRight.setBackgroundColor(unselectBackgroundColor);
        btnKalRight.setTextColor(unselectTextColor);

        // Level 70 (center) selects the middle multiplier in setDayKal's tables.
        DayExerciseNO = 70;
        setDayKal();

        checkMaxReduceCalorie();
    }

    //Third button click
    public void onClickright(View v) {
        btnKalLeft.setBackgroundColor(unselectBackgroundColor);
        btnKalLeft.setTextColor(unselectTextColor);

        btnKalCenter.setBackgroundColor(unselectBackgroundColor);
        btnKalCenter.setTextColor(unselectTextColor);

        btnKalRight.setBackgroundColor(selectBackgroundColor);
        btnKalRight.setTextColor(selectTextColor);

        // Level 80 (right) selects the highest multiplier in setDayKal's tables.
        DayExerciseNO = 80;
        setDayKal();

        checkMaxReduceCalorie();
    }

    //Show webview HTML
    //For everyday exercise
    public void onDayrExercise(View v) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.webviewpopupwindow, null);

        // Picks the activity help page by the language resource. Any language not listed gets the
        // English page.
        String language = getString(R.string.language);
        if ("zh-tw".equals(language)) {
            WebViewPopupWindow type1DayExercise = new WebViewPopupWindow(ivInfoKal1, layout, "file:///android_asset/kal_01_zh-tw.htm");
        } else if ("zh-cn".equals(language)) {
            WebViewPopupWindow type1DayExercise = new WebViewPopupWindow(ivInfoKal1, layout, "file:///android_asset/kal_01_zh-cn.htm");
        } else if ("en-us".equals(language)) {
            WebViewPopupWindow type1DayExercise = new WebViewPopupWindow(ivInfoKal1, layout, "file:///android_asset/kal_01_en-us.htm");
        } else if("ja-jp".equals(language)) {
            WebViewPopupWindow type1DayExercise = new WebViewPopupWindow(ivInfoKal1, layout, "file:///android_asset/kal_01_ja-jp.htm");
        } else {
            WebViewPopupWindow type1DayExercise = new WebViewPopupWindow(ivInfoKal1, layout, "file:///android_asset/kal_01_en-us.htm");
        }
    }

    //For everyday Reduce calorie
    public void onDayrEduceKal(View v) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.webviewpopupwindow, null);
        String url;
        // The reduction help page depends on both the weight unit and the language. UnitType 0
        // uses the plain pages, 1 the pound pages, and other values show nothing.
        if (UnitType == 0) {
            url  = getString(R.string.language).equals("zh-cn")? "file:///android_asset/kal_02_zh-cn.htm" :
                    getString(R.string.language) .equals("zh-tw")? "file:///android_asset/kal_02_zh-tw.htm":
                    getString(R.string.language).equals("ja-jp")? "file:///android_asset/kal_02_ja-jp.htm":
                            "file:///android_asset/kal_02_en-us.htm";

            WebViewPopupWindow type1DayReduceKal = new WebViewPopupWindow(ivInfoKal2, layout, url);

        } else if (UnitType == 1) {
            url  = getString(R.string.language).equals("zh-cn")? "file:///android_asset/kal_02_lb_zh-cn.htm" :
                    getString(R.string.language) .equals("zh-tw")? "file:///android_asset/kal_02_lb_zh-tw.htm":
                            getString(R.string.language).equals("ja-jp")? "file:///android_asset/kal_02_lb_ja-jp.htm":
                                    "file:///android_asset/kal_02_lb_en-us.htm";

            WebViewPopupWindow type2DayReduceKal = new WebViewPopupWindow(ivInfoKal2, layout, url);

        }
    }

    //show daily reduce calories in the selected button
    public void showDayReduceKalWithWheel(View view) {
        // Options go up in steps of 100 as long as intake stays at least 1200. For example, a need
        // of 1450 leaves 250 spare, which offers 0, 100 and 200.
        int getKcal = dayNeedKal - 1200;
        String[] reduceKal;
        OneItemPicker oip;
        if (getKcal >= 500) {
            reduceKal = new String[]{"0", "100", "200", "300", "400", "500"};
            oip = new OneItemPicker(MySetting.this, reduceKal);
        } else if (getKcal >= 400) {
            reduceKal = new String[]{"0", "100", "200", "300", "400"};
            oip = new OneItemPicker(MySetting.this, reduceKal);
        } else if (getKcal >= 300) {
            reduceKal = new String[]{"0", "100", "200", "300"};
            oip = new OneItemPicker(MySetting.this, reduceKal);
        } else if (getKcal >= 200) {
            reduceKal = new String[]{"0", "100", "200"};
            oip = new OneItemPicker(MySetting.this, reduceKal);
        } else if (getKcal >= 100) {
            reduceKal = new String[]{"0", "100"};
            oip = new OneItemPicker(MySetting.this, reduceKal);
        } else {
            reduceKal = new String[]{"0"};
            oip = new OneItemPicker(MySetting.this, reduceKal);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MySetting.this);
        builder.setTitle(R.string.calories_reduce);
        builder.setView(oip);
        OneItemPicker finalOip = oip;
        builder.setPositiveButton(R.string.submit, (dialogInterface, i) -> {
            int classIdx = finalOip.getClassIdx();
            // The options shown are always a leading slice of this full list, so the picker index
            // maps to the same value here.
            String[] reduceKal1 = {"0", "100", "200", "300", "400", "500"};
            String classStr = reduceKal1[classIdx];
            etDayReduceKal.setText(classStr);
            ReducingCalorieNO = Integer.parseInt(classStr);
            // The intake is recomputed straight away. For example, a need of 1800 with a reduction
            // of 300 shows 1500.
            HealthNeedKal(String.valueOf(dayNeedKal), String.valueOf(ReducingCalorieNO));
        });
        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    //New and Edit Member Plan
    private void setPlanData(MemberPlan data) {
        // Fills the plan page from server data. Any exception is shown in an alert, and fields not
        // yet set stay as they were.
        try {
            memberPlanId = data.getMemberPlanId();

            float height = Float.parseFloat(data.getHeight());
            // The height always shows one decimal, for example 170 as "170.0".
            DecimalFormat df = new DecimalFormat("#.0");
            etHeight.setText(df.format(height));
            initWeightValue = data.getFtWeight();
            targetWeightValue = data.getTgWeight();
            // Must follow the two weight assignments, because it writes them into the fields
            // converted to UnitType.
            refreshWeightUnitUI();
            // A body fat of zero is shown as an empty field.
            if(String.valueOf(data.getFtBodyFat()).equals("0.0")) {
                etInitBodyFat.setText("");
            }else {
                etInitBodyFat.setText(String.valueOf(data.getFtBodyFat()));
            }
            if(String.valueOf(data.getTgBodyFat()).equals("0.0")) {
                etTargetBodyFat.setText("");
            }else {
                etTargetBodyFat.setText(String.valueOf(data.getTgBodyFat()));
            }

            // The button handlers also clamp ReducingCalorieNO, which is why the server's
            // reduction is restored only after them.
            DayExerciseNO = data.getActivity();
            switch (data.getActivity()) {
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
            setDayKal();
            ReducingCalorieNO = data.getReducingCalorie();
            etDayReduceKal.setText(String.valueOf(data.getReducingCalorie()));
            HealthNeedKal(tvDayNeedKal.getText().toString(), String.valueOf(ReducingCalorieNO));

            // End times are stored one second early; add it back for display
            etBreakfastStart.setText(data.getBreakfastST().substring(11, 16));
            // Times are read by position from "yyyy-MM-dd HH:mm:ss". For example, a stored end of
            // 08:59:59 plus one second becomes 09:00:00, and "00" is kept in mBkEndSec for the
            // upload.
            etBreakfastEnd.setText(commonfun.addOneSecond("1900-01-01 " + data.getBreakfastET().substring(11, 19)));
            mBkEndSec = commonfun.addOneSecondAndGetSecond("1900-01-01 " + data.getBreakfastET().substring(11, 19));
            etLunchStart.setText(data.getLunchST().substring(11, 16));
            etLunchEnd.setText(commonfun.addOneSecond("1900-01-01 " + data.getLunchET().substring(11, 19)));
            mLunEndSec = commonfun.addOneSecondAndGetSecond("1900-01-01 " + data.getLunchET().substring(11, 19));
            etDinnerStart.setText(data.getDinnerST().substring(11, 16));
            etDinnerEnd.setText(commonfun.addOneSecond("1900-01-01 " + data.getDinnerET().substring(11, 19)));
            mDinEndSec = commonfun.addOneSecondAndGetSecond("1900-01-01 " + data.getDinnerET().substring(11, 19));

            etFastStart.setText(data.getForbiddenST1().substring(11, 16));
            etFastEnd.setText(commonfun.addOneSecond("1900-01-01 " + data.getForbiddenET2().substring(11, 19)));
            mForEndSec = commonfun.addOneSecondAndGetSecond("1900-01-01 " + data.getForbiddenET2().substring(11, 19));
            // Dates turn from "yyyy-MM-dd" into "yyyy/MM/dd" for display.
            tvPlanStart.setText(data.getStartDate().substring(0, 10).replace("-", "/"));
            etPlanEnd.setText(data.getEndDate().substring(0, 10).replace("-", "/"));
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder builder2 = new AlertDialog.Builder(MySetting.this);
            builder2.setMessage(e + " : set data (NewOrEditMemberPlan)");
            builder2.show();
        }

    }

    /**
     * Builds the plan upload from the fields. Empty weight or body fat fields keep the
     * constructor's 0, and every time goes out on a 1900-01-01 date with a +0000 suffix.
     */
    private MemberPlan getPlanData() {
        MemberPlan uploadPlan = new MemberPlan(0, "", "",
                -1, "", "",
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0,
                0, 0, 0,
                "", "", "", "",
                "", "", "", "", "", "");
        uploadPlan.setAge(mAge);
        uploadPlan.setGender(String.valueOf(isMale));
        uploadPlan.setHeight(etHeight.getText().toString());
        uploadPlan.setMemberPlanId(memberPlanId);
        // Start is midnight and end the last second of the chosen days. For example, "2024/03/05"
        // becomes "2024-03-05 00:00:00 +0000".
        uploadPlan.setStartDate(tvPlanStart.getText().toString().replace("/", "-") + " 00:00:00" + " +0000");
        uploadPlan.setEndDate(etPlanEnd.getText().toString().replace("/", "-") + " 23:59:59" + " +0000");
        if (!etInitWeight.getText().toString().equals("")) {
            // Weights are sent in kilograms whatever unit is shown.
            uploadPlan.setFtWeight(CommonFunction.conversionWeightUnit(UnitType, weight_kg, Float.parseFloat(etInitWeight.getText().toString())));
        }

        if (!etTargetWeight.getText().toString().equals("")) {
            uploadPlan.setTgWeight(CommonFunction.conversionWeightUnit(UnitType, weight_kg, Float.parseFloat(etTargetWeight.getText().toString())));
        }

        if (!etInitBodyFat.getText().toString().equals("")) {
            // Body fat is sent as a fraction, for example 25 becomes 0.25.
            uploadPlan.setFtBodyFat(Float.parseFloat(etInitBodyFat.getText().toString()) / 100);
        }

        if (!etTargetBodyFat.getText().toString().equals("")) {
            uploadPlan.setTgBodyFat(Float.parseFloat(etTargetBodyFat.getText().toString()) / 100);
        }
        uploadPlan.setActivity(DayExerciseNO);
        uploadPlan.setReducingCalorie(ReducingCalorieNO);

        // End times are sent one second early
        uploadPlan.setBreakfastST("1900-01-01 " + etBreakfastStart.getText().toString() + ":00" + " +0000");
        // For example, 09:00 with stored seconds "00" becomes "1900-01-01 08:59:59 +0000" after
        // subtracting one second.
        uploadPlan.setBreakfastET(commonfun.subtractOneSecond("1900-01-01 " + etBreakfastEnd.getText().toString() + ":" + mBkEndSec) + " +0000");
        uploadPlan.setLunchST("1900-01-01 " + etLunchStart.getText().toString() + ":00" + " +0000");
        uploadPlan.setLunchET(commonfun.subtractOneSecond("1900-01-01 " + etLunchEnd.getText().toString() + ":" + mLunEndSec) + " +0000");
        uploadPlan.setDinnerST("1900-01-01 " + etDinnerStart.getText().toString() + ":00" + " +0000");
        uploadPlan.setDinnerET(commonfun.subtractOneSecond("1900-01-01 " + etDinnerEnd.getText().toString() + ":" + mDinEndSec) + " +0000");

        // Fasting is sent as two ranges, ST1 to ET1 and ST2 to ET2. Below, a start later than the
        // end counts as crossing midnight.
        uploadPlan.setForbiddenST1("1900-01-01 " + etFastStart.getText().toString() + ":00" + " +0000");

        Date denyStartDate = null;
        Date denyEndDate = null;
        long denyDuration = 0;

        // Both times parse on the same epoch date, so the difference only compares times of day.
        // For example, 22:00 minus 06:00 is positive.
        SimpleDateFormat format2 = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            denyStartDate = format2.parse(etFastStart.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            denyEndDate = format2.parse(etFastEnd.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (denyStartDate != null && denyEndDate != null) {
            try {
                // Get msec from each, and subtract.
                denyDuration = denyStartDate.getTime() - denyEndDate.getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Crossing midnight: the range is split into start to 23:59:59 and 00:00:00 to end. An end
        // of 00:00 gives a second range that stays at 00:00:00.
        if (denyDuration > 0) {
            // Fasting period crosses midnight
            uploadPlan.setForbiddenET1("1900-01-01 23:59:59 +0000");
            uploadPlan.setForbiddenST2("1900-01-01 00:00:00 +0000");

            if (!etFastEnd.getText().toString().equals("00:00")) {
                uploadPlan.setForbiddenET2(commonfun.subtractOneSecond("1900-01-01 " + etFastEnd.getText().toString() + ":" + mForEndSec) + " +0000");
            } else {
                uploadPlan.setForbiddenET2("1900-01-01 00:00:00 +0000");
            }
        } else {
            // Otherwise both ranges are the same span, start to end minus one second. Equal start
            // and end also land here, since their difference is 0.
            uploadPlan.setForbiddenET1(commonfun.subtractOneSecond("1900-01-01 " + etFastEnd.getText().toString() + ":" + mForEndSec) + " +0000");
            uploadPlan.setForbiddenST2("1900-01-01 " + etFastStart.getText().toString() + ":00" + " +0000");
            uploadPlan.setForbiddenET2(commonfun.subtractOneSecond("1900-01-01 " + etFastEnd.getText().toString() + ":" + mForEndSec) + " +0000");
        }
        return uploadPlan;
    }

    /**
     * Derives the daily need from the initial weight in kilograms, the BMI category in msg_wgt and
     * the activity level, with a floor of 1200. It then shows the need and refreshes intake.
     */
    private void setDayKal() {
        if (etInitWeight != null) {
            if (!etInitWeight.getText().toString().equals("")) {
                if (!etInitWeight.getText().toString().equals("")) {
                    float weight = CommonFunction.conversionWeightUnit(UnitType, weight_kg, Float.parseFloat(etInitWeight.getText().toString()));
                    if(msg_wgt.contains(msg1)) {
                        switch (DayExerciseNO) {
                            case 60:
                                // Multiply weight by the per-kilogram figure, then round to the
                                // nearest hundred. For example, 50 kg underweight at level 60: 35
                                // × 50 / 100 = 17.5, rounded to 18, giving 1800.
                                dayNeedKal = Math.round((35 * weight / 100)) * 100;
                                break;
                            case 70:
                                dayNeedKal = Math.round((40 * weight / 100)) * 100;
                                break;
                            case 80:
                                dayNeedKal = Math.round((45 * weight / 100)) * 100;
                                break;
                        }
                    } else if(msg_wgt.contains(msg2)) {
                        switch (DayExerciseNO) {
                            case 60:
                                // For a normal BMI, for example 70 kg at level 60: 30 × 70 / 100 =
                                // 21, giving 2100.
                                dayNeedKal = Math.round((30 * weight / 100)) * 100;
                                break;
                            case 70:
                                dayNeedKal = Math.round((35 * weight / 100)) * 100;
                                break;
                            case 80:
                                dayNeedKal = Math.round((40 * weight / 100)) * 100;
                                break;
                        }
                    } else if(msg_wgt.contains(msg3) || msg_wgt.contains(msg4)) {
                        switch (DayExerciseNO) {
                            case 60:
                                // Overweight and obese use the lowest figures. For example, 90 kg
                                // at level 60: 25 × 90 / 100 = 22.5, rounded to 23, giving 2300.
                                dayNeedKal = Math.round((25 * weight / 100)) * 100;
                                break;
                            case 70:
                                dayNeedKal = Math.round((30 * weight / 100)) * 100;
                                break;
                            case 80:
                                dayNeedKal = Math.round((35 * weight / 100)) * 100;
                                break;
                        }
                    }

                    // The floor also covers the case where msg_wgt matches no category and
                    // dayNeedKal keeps its earlier value.
                    if (dayNeedKal < 1200) {
                        dayNeedKal = 1200;
                    }
                }
            }
        }
        // This runs even with no weight entered, showing the current static value.
        tvDayNeedKal.setText(String.valueOf(dayNeedKal));
        HealthNeedKal(String.valueOf(dayNeedKal), String.valueOf(ReducingCalorieNO));
    }

    /**
     * Lowers the reduction to the largest step that both fits and does not exceed the current
     * choice. For example, a need of 1500 leaves 300 spare, so a reduction of 500 becomes 300
     * while 200 stays 200.
     */
    private void checkMaxReduceCalorie() {
        int getKcal = dayNeedKal - 1200;
        if (getKcal >= 500 && ReducingCalorieNO >= 500) {
            ReducingCalorieNO = 500;
        } else if (getKcal >= 400 && ReducingCalorieNO >= 400) {
            ReducingCalorieNO = 400;
        } else if (getKcal >= 300 && ReducingCalorieNO >= 300) {
            ReducingCalorieNO = 300;
        } else if (getKcal >= 200 && ReducingCalorieNO >= 200) {
            ReducingCalorieNO = 200;
        } else if (getKcal >= 100 && ReducingCalorieNO >= 100) {
            ReducingCalorieNO = 100;
        } else {
            ReducingCalorieNO = 0;
        }
        etDayReduceKal.setText(String.valueOf(ReducingCalorieNO));
        HealthNeedKal(String.valueOf(dayNeedKal), String.valueOf(ReducingCalorieNO));
    }

    /**
     * Intake is the need minus the reduction. Both strings must hold integers, which the callers
     * always pass.
     */
    private void HealthNeedKal(String s1, String s2) {
        String need_kal = String.valueOf(Integer.parseInt(s1) - Integer.parseInt(s2));
        tvHealthNeedKal.setText(need_kal);
    }

    /**
     * Computes the BMI message for the initial and target weights in kilograms. Underweight,
     * overweight and obese messages use the warning color. Only the initial message is kept in
     * msg_wgt for setDayKal.
     */
    private void calculatorWeight() {
        int pinkColor = ContextCompat.getColor(MySetting.this, R.color.record_warning_text_color);
        int udColor = ContextCompat.getColor(MySetting.this, R.color.record_normal_text_color);
        if (!etHeight.getText().toString().equals("") && !etInitWeight.getText().toString().equals("")) {
            String height = etHeight.getText().toString();
            String weight = String.valueOf(CommonFunction.conversionWeightUnit(UnitType, weight_kg, Float.parseFloat(etInitWeight.getText().toString())));
            double bmi = commonfun.getBMI(height, weight); //計算BMI
            String msg = commonfun.getBmiMessage(MySetting.this, bmi, isMale, mAge);//顯示結果
            // Stored before setDayKal runs, which is why weight watchers call this method first.
            msg_wgt = msg;

            if (msg.contains(msg3) || msg.contains(msg4) || msg.contains(msg1)) {
                tvBMIDescription1.setTextColor(pinkColor);
            } else {
                tvBMIDescription1.setTextColor(udColor);
            }
            tvBMIDescription1.setText(msg);
        } else {
            tvBMIDescription1.setText("");
        }

        if (!etHeight.getText().toString().equals("") && !etTargetWeight.getText().toString().equals("")) {
            String height = etHeight.getText().toString();
            String weight = String.valueOf(CommonFunction.conversionWeightUnit(UnitType, weight_kg, Float.parseFloat(etTargetWeight.getText().toString())));
            double bmi = commonfun.getBMI(height, weight); //計算BMI
            String msg = commonfun.getBmiMessage(MySetting.this, bmi, isMale, mAge);//顯示結果

            if (msg.contains(msg3) || msg.contains(msg4) || msg.contains(msg1)) {
                tvBMIDescription2.setTextColor(pinkColor);
            } else {
                tvBMIDescription2.setTextColor(udColor);
            }
            tvBMIDescription2.setText(msg);
        } else {
            tvBMIDescription2.setText("");
        }
    }

    /**
     * Shows a 5-minute time wheel bounded by minTime and maxTime, starting at the field's current
     * text. Submit writes the picked HH:mm into the field.
     */
    private void showTimeSelectorDialog(String minTime, String maxTime, String nowTime, EditText editText) {
        int minuteInterval = 5;
        TimePicker2 pickStartTime = new TimePicker2(MySetting.this, minTime, maxTime, nowTime, minuteInterval);
        AlertDialog.Builder builder = new AlertDialog.Builder(MySetting.this);
        builder.setView(pickStartTime);
        builder.setPositiveButton(R.string.submit, (dialogInterface, i) -> editText.setText(pickStartTime.getTime()));
        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    private void showDateSelectorDialog(TextView startTextview, EditText endEditText) {
        DatePicker pickStartDate=new DatePicker(MySetting.this, startTextview.getText().toString(), endEditText.getText().toString());
        AlertDialog.Builder builder=new AlertDialog.Builder(MySetting.this);
        builder.setView(pickStartDate);
        builder.setPositiveButton(R.string.submit, (dialogInterface, i) -> endEditText.setText(pickStartDate.getDate()));
        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    /**
     * Checks the plan form. Age, height, both weights and a height of 120 to 220 are required. A
     * body fat entered on only one side adds its own message, and a target body fat above 100
     * replaces any earlier message.
     */
    private String checkDataComplete() {
        // 檢查會員計劃是否所有資料都填寫完畢
        String errMsg = "";
        try {
            boolean checkData = true;
            if (etAge.getText().toString().equals("")) {
                checkData = false;
            }

            if (!etHeight.getText().toString().equals("")) {
                float height = Float.parseFloat(etHeight.getText().toString());
                if (height > 220 || height < 120) {
                    errMsg = getString(R.string.height_range) + "\n";
                    checkData = false;
                }
            } else {
                checkData = false;
            }

            if (etInitWeight.getText().toString().equals("")) {
                checkData = false;
            }

            if (etTargetWeight.getText().toString().equals("")) {
                checkData = false;
            }

            String strInitBodyFat = etInitBodyFat.getText().toString();
            String strTargetBodyFat = etTargetBodyFat.getText().toString();
            // The one-sided body fat message is only added when everything else was complete, so
            // it never combines with the incomplete prefix.
            if ((!strInitBodyFat.equals("") && strTargetBodyFat.equals("")) || (strInitBodyFat.equals("") && !strTargetBodyFat.equals(""))) {
                if (checkData) {
                    errMsg += getString(R.string.initial_goal_must_insert);
                }
            }

            if (!strTargetBodyFat.equals("") && Float.parseFloat(strTargetBodyFat) > 100) {
                errMsg = getString(R.string.target_waistline_limit);
                checkData = false;
            }

            // Any failed required check puts the data-incomplete prefix in front of the message.
            // For example, a height of 230 gives the prefix plus the height range text.
            if (!checkData) {
                errMsg = getString(R.string.data_incomplete) + errMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errMsg;
    }

    /**
     * Writes a saved or loaded plan into local storage in three independent parts: weight records,
     * user weight and height, and meal limits. Each part shows its own alert on failure.
     */
    private void updateLocalData(MemberPlan data) {
        //update local weight
        UserInfo user = dbHelper.getLoginUserInfo();
        try {
            initWeightValue = data.getFtWeight();
            targetWeightValue = data.getTgWeight();
            // "B" and "T" records hold the start and target values. A new plan (id -1) also gets
            // an "N" record with the start values.
            dbHelper.addBasicWeightRecord(user.getUserId(), String.valueOf(data.getFtWeight()), String.valueOf(data.getFtBodyFat()),
                    String.valueOf(data.getFtWaistline()), String.valueOf(data.getFtButtocks()), "B");
            dbHelper.addBasicWeightRecord(user.getUserId(), String.valueOf(data.getTgWeight()), String.valueOf(data.getTgBodyFat()),
                    String.valueOf(data.getTgWaistline()), String.valueOf(data.getTgButtocks()), "T");
            if (memberPlanId == -1) {
                dbHelper.addBasicWeightRecord(user.getUserId(), String.valueOf(data.getFtWeight()), String.valueOf(data.getFtBodyFat()),
                        String.valueOf(data.getFtWaistline()), String.valueOf(data.getFtButtocks()), "N");
            }
        } catch (Exception e) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(MySetting.this);
            builder2.setMessage(e + " : update wgt (NewOrEditMemberPlan)");
            builder2.show();
        }

        //update User info
        try {
            // A new plan sets the user's weight to the start weight. An existing plan uses the
            // plan's current weight instead.
            if (memberPlanId == -1) {
                dbHelper.updateUserWeight(user.getUserId(), String.valueOf(data.getFtWeight()));
            } else {
                dbHelper.updateUserWeight(user.getUserId(), String.valueOf(data.getCurWeight()));
            }
            dbHelper.updateUserHeight(user.getUserId(), String.valueOf(data.getHeight()));
        } catch (Exception e) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(MySetting.this);
            builder2.setMessage(e + " : update user wgt (NewOrEditMemberPlan)");
            builder2.show();
        }

        // update meal time
        try {
            MealLimit[] MealLimitArr = new MealLimit[5];
            //    在禁食時間內無餐
            SimpleDateFormat format2 = new SimpleDateFormat("HH:mm", Locale.US);

            Date denyStartDate = null;
            Date denyEndDate = null;
            long denyDuration = 0;

            try {
                denyStartDate = format2.parse(data.getForbiddenST1().substring(11, 16));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                denyEndDate = format2.parse(data.getForbiddenET2().substring(11, 16));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (denyStartDate != null && denyEndDate != null) {
                try {
                    // Get msec from each, and subtract.
                    denyDuration = denyStartDate.getTime() - denyEndDate.getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Same midnight test as getPlanData, applied to stored HH:mm. For example, fasting
            // 22:00 to 06:00 gives limits 00:00 to 06:00 and 22:00 to 23:59.
            if (denyDuration > 0) {
                // Fasting period crosses midnight: split into two ranges
                MealLimitArr[0] = new MealLimit("0", "00:00", data.getForbiddenET2().substring(11, 16));
                MealLimitArr[1] = new MealLimit("0", data.getForbiddenST1().substring(11, 16), "23:59");

            } else {
                // A fast within one day fills both fasting slots with the same range, so the array
                // always has five entries.
                MealLimitArr[0] = new MealLimit("0", data.getForbiddenST1().substring(11, 16), data.getForbiddenET2().substring(11, 16));
                MealLimitArr[1] = new MealLimit("0", data.getForbiddenST1().substring(11, 16), data.getForbiddenET2().substring(11, 16));
            }

            // Meal limits are typed "1" breakfast, "2" lunch and "3" dinner, each from its start
            // and end HH:mm.
            MealLimitArr[2] = new MealLimit("1", data.getBreakfastST().substring(11, 16), data.getBreakfastET().substring(11, 16));
            MealLimitArr[3] = new MealLimit("2", data.getLunchST().substring(11, 16), data.getLunchET().substring(11, 16));
            MealLimitArr[4] = new MealLimit("3", data.getDinnerST().substring(11, 16), data.getDinnerET().substring(11, 16));

            dbHelper.updateMealLimit(MealLimitArr);
        } catch (Exception e) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(MySetting.this);
            builder2.setMessage(e + " : update mt (NewOrEditMemberPlan)");
            builder2.show();
        }
    }

    /**
     * Relabels the weight fields and rewrites them from the kilogram values in initWeightValue and
     * targetWeightValue. This fires the weight watchers, which recompute BMI and calories.
     */
    private void refreshWeightUnitUI() {
        if (UnitType == 0) {
            tvInitKG.setText(R.string.kilogram);
            tvTargetKG.setText(R.string.kilogram);
        } else if (UnitType == 1) {
            tvInitKG.setText(R.string.lb);
            tvTargetKG.setText(R.string.lb);
        }
        etInitWeight.setText(String.valueOf(CommonFunction.conversionWeightUnit(weight_kg, UnitType, initWeightValue)));
        etTargetWeight.setText(String.valueOf(CommonFunction.conversionWeightUnit(weight_kg, UnitType, targetWeightValue)));
    }

    /**
     * Maps each unit button to its type. These taps only change the selection here; the server and
     * preferences get it when the measure page is saved.
     */
    public void onClickSetting(View v) {
        int id = v.getId();
        if (id == R.id.btn_bp_mmHg) {
            setBtnStyle_BP(bp_mmHg);
        } else if (id == R.id.btn_bp_kPa) {
            setBtnStyle_BP(bp_kPa);
        } else if (id == R.id.btn_glu_mgdl) {
            setBtnStyle_GLU(glu_mg);
        } else if (id == R.id.btn_glu_mmol) {
            setBtnStyle_GLU(glu_mmol);
        } else if (id == R.id.btn_wgt_kg) {
            setBtnStyle_Weight(weight_kg);
        } else if (id == R.id.btn_wgt_lb) {
            setBtnStyle_Weight(weight_lb);
        } else if (id == R.id.btn_wgt_st) {
            setBtnStyle_Weight(weight_st);
        } else if (id == R.id.btn_h_cm) {
            setBtnStyle_Height(height_cm);
        } else if (id == R.id.btn_h_feet) {
            setBtnStyle_Height(height_feet);
        } else if (id == R.id.btn_t_c) {
            setBtnStyle_Temperature(temperature_c);
        } else if (id == R.id.btn_t_f) {
            setBtnStyle_Temperature(temperature_f);
        }
    }

    private void setBtnStyle_BP(int type) {
        Button btn_bp_mmHg = measureSettingView.findViewById(R.id.btn_bp_mmHg);
        Button btn_bp_kPa = measureSettingView.findViewById(R.id.btn_bp_kPa);
        Drawable selectedDrawable = commonfun.getRectDrawable(getResources(), selectMeasureUnitColor, 1, 10, true);

        // The type field is stored before styling. An unknown type changes the field but leaves
        // both buttons as they were.
        bp_type = type;
        if(bp_type == bp_mmHg) {
            btn_bp_mmHg.setBackground(selectedDrawable);
            btn_bp_mmHg.setTextColor(ContextCompat.getColor(this, R.color.switch_bar_select_text_color));

            btn_bp_kPa.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_bp_kPa.setTextColor(ContextCompat.getColor(this, R.color.measure_unit_unselect_color));
        }else if(bp_type == bp_kPa) {
            btn_bp_mmHg.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_bp_mmHg.setTextColor(ContextCompat.getColor(this, R.color.measure_unit_unselect_color));

            btn_bp_kPa.setBackground(selectedDrawable);
            btn_bp_kPa.setTextColor(ContextCompat.getColor(this,R.color.switch_bar_select_text_color));
        }
    }

    private void setBtnStyle_GLU(int type) {
        Button btn_glu_mgdl = measureSettingView.findViewById(R.id.btn_glu_mgdl);
        Button btn_glu_mmol = measureSettingView.findViewById(R.id.btn_glu_mmol);
        Drawable selectedDrawable = commonfun.getRectDrawable(getResources(), selectMeasureUnitColor, 1, 10, true);

        glu_type = type;
        if(glu_type == glu_mg) {
            btn_glu_mgdl.setBackground(selectedDrawable);
            btn_glu_mgdl.setTextColor(ContextCompat.getColor(this, R.color.switch_bar_select_text_color));

            btn_glu_mmol.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_glu_mmol.setTextColor(ContextCompat.getColor(this, R.color.measure_unit_unselect_color));
        }else if(glu_type == glu_mmol) {
            btn_glu_mgdl.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_glu_mgdl.setTextColor(ContextCompat.getColor(this, R.color.measure_unit_unselect_color));

            btn_glu_mmol.setBackground(selectedDrawable);
            btn_glu_mmol.setTextColor(ContextCompat.getColor(this, R.color.switch_bar_select_text_color));
        }
    }

    /**
     * Weight has three options. kg, lb and st map to 0, 1 and 2, and exactly the matching button
     * is highlighted.
     */
    private void  setBtnStyle_Weight(int type) {
        Button btn_wgt_kg = measureSettingView.findViewById(R.id.btn_wgt_kg);
        Button btn_wgt_lb = measureSettingView.findViewById(R.id.btn_wgt_lb);
        Button btn_wgt_st = measureSettingView.findViewById(R.id.btn_wgt_st);
        Drawable selectedDrawable = commonfun.getRectDrawable(getResources(), selectMeasureUnitColor, 1, 10, true);

        weight_type = type;
        if(weight_type == weight_kg) {
            btn_wgt_kg.setBackground(selectedDrawable);
            btn_wgt_kg.setTextColor(ContextCompat.getColor(this,R.color.switch_bar_select_text_color));

            btn_wgt_lb.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_wgt_lb.setTextColor(ContextCompat.getColor(this,R.color.measure_unit_unselect_color));

            btn_wgt_st.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_wgt_st.setTextColor(ContextCompat.getColor(this,R.color.measure_unit_unselect_color));
        }else if(weight_type == weight_lb) {
            btn_wgt_kg.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_wgt_kg.setTextColor(ContextCompat.getColor(this,R.color.measure_unit_unselect_color));

            btn_wgt_lb.setBackground(selectedDrawable);
            btn_wgt_lb.setTextColor(ContextCompat.getColor(this,R.color.switch_bar_select_text_color));

            btn_wgt_st.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_wgt_st.setTextColor(ContextCompat.getColor(this,R.color.measure_unit_unselect_color));
        }else if(weight_type == weight_st) {
            btn_wgt_kg.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_wgt_kg.setTextColor(ContextCompat.getColor(this,R.color.measure_unit_unselect_color));

            btn_wgt_lb.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_wgt_lb.setTextColor(ContextCompat.getColor(this,R.color.measure_unit_unselect_color));

            btn_wgt_st.setBackground(selectedDrawable);
            btn_wgt_st.setTextColor(ContextCompat.getColor(this,R.color.switch_bar_select_text_color));
        }
    }

    private void setBtnStyle_Height(int type) {
        Button btn_h_cm = measureSettingView.findViewById(R.id.btn_h_cm);
        Button btn_h_feet = measureSettingView.findViewById(R.id.btn_h_feet);
        Drawable selectedDrawable = commonfun.getRectDrawable(getResources(), selectMeasureUnitColor, 1, 10, true);

        height_type = type;
        if(height_type == height_cm) {
            btn_h_cm.setBackground(selectedDrawable);
            btn_h_cm.setTextColor(ContextCompat.getColor(this,R.color.switch_bar_select_text_color));

            btn_h_feet.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_h_feet.setTextColor(ContextCompat.getColor(this,R.color.measure_unit_unselect_color));
        }else if(height_type == height_feet) {
            btn_h_cm.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_h_cm.setTextColor(ContextCompat.getColor(this,R.color.measure_unit_unselect_color));

            btn_h_feet.setBackground(selectedDrawable);
            btn_h_feet.setTextColor(ContextCompat.getColor(this,R.color.switch_bar_select_text_color));
        }
    }

    private void setBtnStyle_Temperature(int type) {
        Button btn_t_c = measureSettingView.findViewById(R.id.btn_t_c);
        Button btn_t_f = measureSettingView.findViewById(R.id.btn_t_f);
        Drawable selectedDrawable = commonfun.getRectDrawable(getResources(), selectMeasureUnitColor, 1, 10, true);

        temperature_type = type;
        if(temperature_type == temperature_c) {
            btn_t_c.setBackground(selectedDrawable);
            btn_t_c.setTextColor(ContextCompat.getColor(this,R.color.switch_bar_select_text_color));

            btn_t_f.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_t_f.setTextColor(ContextCompat.getColor(this,R.color.measure_unit_unselect_color));
        }else if(temperature_type == temperature_f) {
            btn_t_c.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_bg_measure_no_select, null));
            btn_t_c.setTextColor(ContextCompat.getColor(this,R.color.measure_unit_unselect_color));

            btn_t_f.setBackground(selectedDrawable);
            btn_t_f.setTextColor(ContextCompat.getColor(this,R.color.switch_bar_select_text_color));
        }
    }

    /**
     * Shows the locally stored reminder count for each type key. It is called at startup and again
     * after the server counts are saved.
     */
    private void updateMeasureTimes() {
        etBloodPressureTimes.setText(String.valueOf(dbHelper.getReminderSetting(BLOOD_PRESSURE_TYPE)));
        etBloodSugarTimes.setText(String.valueOf(dbHelper.getReminderSetting(BLOOD_SUGAR_TYPE)));
        etWeightTimes.setText(String.valueOf(dbHelper.getReminderSetting(WEIGHT_TYPE)));
        etTemperatureTimes.setText(String.valueOf(dbHelper.getReminderSetting(TEMPERATURE_TYPE)));
        etECGIndexTimes.setText(String.valueOf(dbHelper.getReminderSetting(ECG_INDEX_TYPE)));
    }

    //Register all necessary Receiver to process server response
    private void registerReceivers() {
        // Register LogoutReceiver.
        Log.d("Mysetting!", "registerReceivers");
        // Each receiver sits on the application context and is not exported. onDestroy removes
        // them, and each removal is wrapped on its own so one failure does not skip the rest.
        IntentFilter filter = new IntentFilter("WowGoHealth_DELETE_TOKEN_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onDeleteTokenService, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            IntentFilter filter2 = new IntentFilter("WowGoHealth_NEW_OR_UPDATE_MEMBER_PLAN_SERVICE");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ContextCompat.registerReceiver(getApplicationContext(), onNewOrUpdateMemberPlanService, filter2, ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d("Mysetting!", "registerReceivers success");
        }catch (CancellationException e) {
            Log.e("Mysetting!", "Task was cancelled during registration: " + e.getMessage());
        }

        IntentFilter filter3 = new IntentFilter("WowGoHealth_UPDATE_USER_ENCRYPTEDV2_SERVICE");
        filter3.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onUpdateUserEncryptedV2Service, filter3, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter getMemberPlanFilter = new IntentFilter("WowGoHealth_GET_MEMBER_PLAN_SERVICE");
        getMemberPlanFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onGetMemberPlanService, getMemberPlanFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Undoes registerReceivers. Each call is separately guarded because unregistering a receiver
     * that was never registered throws.
     */
    private void unRegisterReceivers() {
        try{
            getApplicationContext().unregisterReceiver(onDeleteTokenService);
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onGetMemberPlanService);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        try{
            Log.d("Mysetting!", "unregisterReceivers");
            getApplicationContext().unregisterReceiver(onNewOrUpdateMemberPlanService);
        }catch (Exception e) {
            e.printStackTrace();
            Log.d("Mysetting!", "unregisterReceivers" + e);
        }

        try{
            getApplicationContext().unregisterReceiver(onUpdateUserEncryptedV2Service);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the profile with the stored credentials. "0" fills the page and age, "2" logs out, "4"
     * sends the user to plan setup, and anything else shows a toast and leaves the screen.
     */
    private void getUserInfoService() {
        if (commonfun.haveInternet(MySetting.this)) {
            showProgressDialog(getString(R.string.processing));

            SoapRequestFinish request = (status, code, outputs) -> {
                dismissProgressDialog();
                Log.d("Mysetting!", "hi~~~");
                switch (code) {
                    case "0":
                        Log.d("Mysetting!", "member data");
                        MemberData memberData = (MemberData) outputs.get("memberData");
                        if (memberData != null) {
                            dbHelper.updateUserInfo(userinfo.getUserId(), memberData);
                            setMemberData(memberData);
                            // The age is derived from the birthday, and setting it fires etAge's
                            // watcher so the BMI text uses it.
                            mAge = CommonFunction.getAgeByBirthday(memberData.getBirthDay());
                            etAge.setText(String.valueOf(mAge));
                        }
                        break;
                    case "2":
                        userLogoutAndShowDialog();
                        break;
                    case "4":
                        commonfun.goAndSetMemberPlan(MySetting.this, true);
                        break;
                    default:
                        Toast.makeText(MySetting.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                        onBackPressed();
                        break;
                }
            };
            SoapProvider.getInstance().getMemberRegisterAPI().getUserInfoEncryptedV2(userinfo.getUserName(), userinfo.getUserPwd(), request);
        }
    }
    // new member plan//
    private void getMemberPlanService() {
        // The reply arrives at onGetMemberPlanService. Without a connection nothing is requested
        // and the plan page keeps its defaults.
        if (commonfun.haveInternet(MySetting.this)) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(MySetting.this, GetMemberPlanService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Shows progress, then sends the profile at once, or waits while an avatar upload is running.
     * The last upload callback sends it when isUpdateUser is set.
     */
    private void UpdateUser() {
        if (commonfun.haveInternet(MySetting.this)) {
            showProgressDialog(getString(R.string.processing));

            if (avatarUploadingCount > 0) {
                isUpdateUser = true;
            } else {
                UpdateUserEncryptedV2();
            }
        } else {
            showMessageDialog(getString(R.string.network_not_connect));
        }
    }

    /**
     * Verification is sent as "1" only when SMS is supported, the phone equals mOldPhone and it
     * was already verified. For example, editing the number sends "0".
     */
    private void UpdateUserEncryptedV2() {
        if(commonfun.haveInternet(MySetting.this)) {
            String phone = etPhone.getText().toString();

            String verification = "0";
            if (CustomThemeHelper.getInstance().supportSmsVerification()) {
                if (mOldPhone.equals(phone) && "1".equals(smsVerification)) {
                    verification = "1";
                }
            }
            Log.d(TAG, "UpdateUserEncryptedV2 Verification = " + smsVerification
                    + ", mVerification = " + verification);

            Intent userIntent = new Intent();
            userIntent.setClass(MySetting.this, UpdateUserEncryptedV2Service.class);
            userIntent.putExtra("MemberData", getMemberData());
            userIntent.putExtra("verification", verification);
            // Sending happens in a service. The reply arrives at onUpdateUserEncryptedV2Service,
            // which closes the progress dialog.
            startService(userIntent);
        }else {
            dismissProgressDialog();
            showMessageDialog(getString(R.string.network_not_connect));
        }
    }

    private void uploadProfileImageToTempService(byte[] profileImg) {
        if (commonfun.haveInternet(MySetting.this)) {
            // Counted before the request starts, so a save tapped during the upload waits for it.
            avatarUploadingCount++;
            String imgName = System.currentTimeMillis() + ".jpg";
            SoapProvider.getInstance().getMemberRegisterAPI().uploadProfileImageToTempEncrypted(imgName, profileImg, (status, uri, outputs) -> {
                // An empty uri means failure. It cancels a waiting save, closes its progress
                // dialog, frees the save button and keeps the previous mProfileImgUrl.
                if (!uri.equals("")) {
                    mProfileImgUrl = uri;
                } else {
                    if (isUpdateUser) {
                        dismissProgressDialog();
                        isSavedClick = false;
                    }
                    isUpdateUser = false;
                    Toast.makeText(MySetting.this, getString(R.string.personal_photo_upload_fail) + uri, Toast.LENGTH_SHORT).show();
                }

                // Once the count drops to zero with a save waiting, the profile is sent with
                // whatever mProfileImgUrl now holds.
                avatarUploadingCount--;
                if (isUpdateUser && avatarUploadingCount == 0) {
                    isUpdateUser = false;
                    UpdateUserEncryptedV2();
                }
            });
        }
    }


    //     Method of saving my plan
    private void newOrUpdateMemberPlanService(MemberPlan uploadPlan) {
        if (commonfun.haveInternet(MySetting.this)) {
            showProgressDialog(getString(R.string.processing));
            // Remembered so the receiver writes the same values locally on success. The plan goes
            // to the service inside a one-element array.
            mUpdateMP = uploadPlan;
            Intent intent = new Intent();
            intent.setClass(MySetting.this, NewOrUpdateMemberPlanService.class);
            MemberPlan[] mmp = new MemberPlan[1];
            mmp[0] = uploadPlan;
            intent.putExtra("MemberPlan", mmp);
            startService(intent);
        } else {
            showMessageDialog(getString(R.string.network_not_connect));
        }
    }

    private void getMeasureSettingService() {
        if (commonfun.haveInternet(MySetting.this)) {

            memberRegisterAPI.getMeasureTimesSETV2(userinfo.getUserName(), userinfo.getUserPwd(),
                    (status, code, outputs) -> {
                        // The load is chained: server counts are saved locally and shown, and only
                        // then are units fetched. A non-zero code leaves the local counts and
                        // units as they are.
                        if (code.equals("0")) {
                            saveUserMeasureTimes(outputs);
                            updateMeasureTimes();

                            getUserSettingService();
                        }
                    });
        }
    }

    /**
     * Saves each count the server returned under its type key. Missing keys are skipped, and
     * present values are unboxed as int.
     */
    private void saveUserMeasureTimes(HashMap<String, Object> outputs) {
        Object oBp = outputs.get("bpMeasureTimes");
        if (oBp != null) {
            dbHelper.addOrUpdateReminderSetting(BLOOD_PRESSURE_TYPE, (int)oBp, 0);
        }
        Object oBg = outputs.get("bgMeasureTimes");
        if (oBg != null) {
            dbHelper.addOrUpdateReminderSetting(BLOOD_SUGAR_TYPE, (int)oBg, 0);
        }

        Object oWeight = outputs.get("weightMeasureTimes");
        if (oWeight != null) {
            dbHelper.addOrUpdateReminderSetting(WEIGHT_TYPE, (int)oWeight, 0);
        }
        Object oTemp = outputs.get("temperatureMeasureTimes");
        if (oTemp != null) {
            dbHelper.addOrUpdateReminderSetting(TEMPERATURE_TYPE, (int)oTemp, 0);
        }
        Object oEcg = outputs.get("ecgMeasureTimes");
        if (oEcg != null) {
            dbHelper.addOrUpdateReminderSetting(ECG_INDEX_TYPE, (int)oEcg, 0);
        }
    }

    /**
     * A "0" reply applies the server's units. Any other code shows the update failure dialog.
     */
    private void getUserSettingService() {
        SoapProvider.getInstance().getMeasurementAPI().getUserSettingV3(userinfo.getUserName(), userinfo.getUserPwd(),
                (status, code, outputs) -> {
                    if (code.equals("0")) {
                        saveUserSettingDataAndUpdateUI(outputs);
                    } else {
                        showMessageDialog(getString(R.string.update_fail));
                    }
                });

    }

    private void saveUserSettingDataAndUpdateUI(HashMap<String, Object> outputs) {
        SharedPreferences pref = this.getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // A server value of -1 means unset; keep the stored one
        int bpType = pref.getInt("bpUnit", bp_mmHg);
        // The server's -1 means unset, so the stored preference is kept. For example, bpUnit -1
        // with mmHg stored leaves mmHg selected.
        Object oBpUnit = outputs.get("bpUnit");
        if (oBpUnit != null && (int)oBpUnit != -1) {
            bpType = (int)oBpUnit;
            editor.putInt("bpUnit", bpType);
        }
        setBtnStyle_BP(bpType);

        int gluType = pref.getInt("gluUnit", glu_mg);
        Object oGluUnit = outputs.get("gluUnit");
        if (oGluUnit != null && (int)oGluUnit != -1) {
            gluType = (int)oGluUnit;
            editor.putInt("gluUnit", gluType);
        }
        setBtnStyle_GLU(gluType);

        // The server's weight unit also becomes UnitType, so the plan page switches its display
        // unit along with the measure page button.
        UnitType = pref.getInt("weightUnit", weight_kg);
        Object oWeightUnit = outputs.get("weightUnit");
        if (oWeightUnit != null && (int)oWeightUnit != -1) {
            UnitType = (int)oWeightUnit;
            editor.putInt("weightUnit", UnitType);
        }
        setBtnStyle_Weight(UnitType);

        int heightType = pref.getInt("heightUnit", height_cm);
        Object oHeightUnit = outputs.get("heightUnit");
        if (oHeightUnit != null && (int)oHeightUnit != -1) {
            heightType = (int)oHeightUnit;
            editor.putInt("heightUnit", heightType);
        }
        setBtnStyle_Height(heightType);

        int temperatureType = pref.getInt("temperatureUnit", temperature_c);
        Object oTemperatureUnit = outputs.get("temperatureUnit");
        if (oTemperatureUnit != null && (int)oTemperatureUnit != -1) {
            temperatureType = (int)oTemperatureUnit;
            editor.putInt("temperatureUnit", temperatureType);
        }
        setBtnStyle_Temperature(temperatureType);

        // All changed preferences are written in one apply before the weight fields are redrawn.
        editor.apply();

        refreshWeightUnitUI();
    }

    /**
     * Saves the counts, then the units. Local counts change only after the server accepts them.
     * "2" logs out, and other failures close the progress dialog with a message.
     */
    private void addMeasureSettingService(int[] values) {
        if (commonfun.haveInternet(MySetting.this)) {
            showProgressDialog(getString(R.string.processing));

            memberRegisterAPI.updateMeasureTimesSETV2(userinfo.getUserName(), userinfo.getUserPwd(), values,
                    (status, code, outputs) -> {
                        if (code.equals("0")) {
                            dbHelper.addOrUpdateReminderSetting(BLOOD_PRESSURE_TYPE, values[0], 0);
                            dbHelper.addOrUpdateReminderSetting(BLOOD_SUGAR_TYPE, values[1], 0);
                            dbHelper.addOrUpdateReminderSetting(WEIGHT_TYPE, values[2], 0);
                            dbHelper.addOrUpdateReminderSetting(TEMPERATURE_TYPE, values[3], 0);
                            dbHelper.addOrUpdateReminderSetting(ECG_INDEX_TYPE, values[4], 0);
                            // The progress dialog stays up here because setUnitsSettingService
                            // closes it when the second call finishes.
                            setUnitsSettingService();
                        } else if (code.equals("2")) {
                            userLogoutAndShowDialog();
                        } else {
                            dismissProgressDialog();
                            showMessageDialog(getString(R.string.update_fail));
                        }
                    });
        } else {
            showMessageDialog(getString(R.string.network_not_connect));
        }
    }

    /**
     * Sends the unit picks in bp, glu, weight, height, temperature order. Success stores them in
     * preferences and switches the plan page to the chosen weight unit.
     */
    private void setUnitsSettingService() {
        int [] Units = new int [] {bp_type, glu_type, weight_type, height_type, temperature_type};

        SoapProvider.getInstance().getMeasurementAPI().setUserSettingV4(userinfo.getUserName(), userinfo.getUserPwd(), Units,
                (status, code, outputs) -> {
                    if (code.equals("0")) {
                        dismissProgressDialog();
                        showMessageDialog(getString(R.string.update_complete));

                        SharedPreferences pref = this.getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE);
                        pref.edit().putInt("bpUnit", bp_type).apply();
                        pref.edit().putInt("gluUnit", glu_type).apply();
                        pref.edit().putInt("weightUnit", weight_type).apply();
                        pref.edit().putInt("heightUnit", height_type).apply();
                        pref.edit().putInt("temperatureUnit", temperature_type).apply();

                        // The plan page only learns a new weight unit here, after a successful
                        // save.
                        UnitType = weight_type;
                        refreshWeightUnitUI();
                    } else {
                        dismissProgressDialog();
                        showMessageDialog(getString(R.string.update_fail));
                    }
                });
    }

    // 刪除帳號API
    private void callDeleteAccountAPI() {
        // Deletes the account on the server. Only "0" clears local data, runs the parent's cleanup
        // with the permission helper and moves to login.
        showProgressDialog(getString(R.string.deleting_account));

        memberRegisterAPI.deleteUser(userinfo.getUserName(), userinfo.getUserPwd(),
                (status, code, outputs) -> {
                    dismissProgressDialog();
                    if ("0".equals(code)) {
                        logoutAndClearData();
                        deletePreviousUserData(permissionRequestHelper);
                        Intent intent = new Intent();
                        intent.setClass(MySetting.this, login.class);
                        startActivity(intent);
                        MySetting.this.finish();
                    } else if ("2".equals(code)) {
                        userLogoutAndShowDialog();
                    } else {
                        showMessageDialog(getString(R.string.network_not_stable));
                    }
                });
    }

    /**
     * Built once and not cancelable. showProgressDialog and dismissProgressDialog reuse it.
     */
    private void initialProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    private void showProgressDialog(String message) {
        if(progressDialog != null) {
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
            // The message is replaced even when the dialog is already showing, so a later step can
            // relabel a running operation.
            progressDialog.setMessage(message);
        }
    }

    private void dismissProgressDialog() {
        Log.d("Mysetting!", "dismissProgressDialog");
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Every message dialog's OK button clears isSavedClick, which is how most save paths free the
     * save button again.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View messageView = inflater.inflate(R.layout.center_text_dialog, null);
        builder.setView(messageView);
        TextView tv = messageView.findViewById(R.id.tvMessage);
        tv.setText(message);
        builder.setPositiveButton(R.string.submit, (dialog, which) -> isSavedClick = false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Closes the soft keyboard of the focused view before the measure counts are read. With no
     * focused view nothing happens.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if(imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //Save Member Plan Setting event when receive result
    private final BroadcastReceiver onNewOrUpdateMemberPlanService = new BroadcastReceiver() {

        // Receives the plan save result from the service. On "0" the sent plan is written locally,
        // and a new plan is fetched again to learn its server id.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Mysetting!", "edit start");
            dismissProgressDialog();
            String errMsg = intent.getStringExtra("result");

            if ("0".equals(errMsg)) {
                Log.d("Mysetting!", "edit success~");
                //update phone local data
                updateLocalData(mUpdateMP);
                // Only after the first save does memberPlanId change from -1, through setPlanData
                // on the fetched plan.
                if (memberPlanId == -1) {
                    getMemberPlanService();
                }
                showMessageDialog(getString(R.string.update_complete));
            } else if("4".equals(errMsg)) {
                commonfun.goAndSetMemberPlan(MySetting.this,true);
            }else if ("2".equals(errMsg)){
                userLogoutAndShowDialog();
            } else {
                // A save that failed for network reasons frees the button directly and shows the
                // network message.
                isSavedClick = false;
                showMessageDialog(getString(R.string.network_not_stable));
            }
        }

    };

    //Save event when receive result
    private final BroadcastReceiver onUpdateUserEncryptedV2Service = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the profile save result. On "0" the accepted password becomes the local and
            // old password, and the verification state is recomputed for the saved phone.
            dismissProgressDialog();
            String errMsg = intent.getStringExtra("result");
            if ("0".equals(errMsg)) {
                dbHelper.updateUserPwdByUserId(userinfo.getUserId(), mPassword);
                userinfo = dbHelper.getLoginUserInfo();
                mOldPassword = mPassword;
                if(CustomThemeHelper.getInstance().supportSmsVerification()) {
                    String newPhone = etPhone.getText().toString();
                    Log.d(TAG, "onUpdateUserEncryptedV2Service, mOldPhone = " + mOldPhone + ", currentPhone = " + newPhone);
                    // A phone differing from the last loaded or verified one loses its verified
                    // state.
                    if (!mOldPhone.equals(newPhone)) {
                        smsVerification = "0";
                    }

                    if ("1".equals(smsVerification)) {
                        verificationIconImage.setText(getString(R.string.verified));
                        dbHelper.updateMobileVerification(userinfo.getUserId(), "1");
                        showMessageDialog(getString(R.string.update_complete));
                    } else {
                        verificationIconImage.setText(getString(R.string.unverified));
                        dbHelper.updateMobileVerification(userinfo.getUserId(), "0");
                        // Only numbers with these country codes are offered SMS verification
                        if (newPhone.startsWith("+886") || newPhone.startsWith("+86") || newPhone.startsWith("+852")) {
                            // Only numbers starting with +886, +86 or +852 are offered SMS
                            // verification. Others just see the completion message while staying
                            // unverified.
                            showVerificationDialog(getString(R.string.Your_phone_number_need_to_verified_as_valid_number));
                        } else {
                            showMessageDialog(getString(R.string.update_complete));
                        }
                    }
                } else {
                    showMessageDialog(getString(R.string.update_complete));
                }
            } else if ("2".equals(errMsg)){
                userLogoutAndShowDialog();
            } else {
                showMessageDialog(getString(R.string.update_fail));
            }
        }

    };

    //Logout event when receive result
    private final BroadcastReceiver onDeleteTokenService = new BroadcastReceiver() {
        // Receives the token deletion result. Only "0" clears data and moves to login; any other
        // code shows the network message and keeps the user here.
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            String code = intent.getStringExtra("result");
            if (code.length() > 0 && code.equals("0")) {
                logoutAndClearData();
                Intent intent1 = new Intent();
                intent1.setClass(MySetting.this, login.class);
                startActivity(intent1);

                MySetting.this.finish();
            } else {
                showMessageDialog(getString(R.string.network_not_stable));
            }
        }

    };

    //Save event when receive result
    private final BroadcastReceiver onGetMemberPlanService = new BroadcastReceiver() {
        // Receives the loaded plan. On "0" the page is filled, the values are saved locally and
        // the daily calories recomputed. "4" opens plan setup, "2" logs out, and other codes are
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            Log.d("Mysetting!", "get member plan" + result);
            if("0".equals(result)) {
                MemberPlan newData = intent.getParcelableExtra("data");
                setPlanData(newData);
                updateLocalData(newData);
                setDayKal();
            } else if("4".equals(result)) {
                commonfun.goAndSetMemberPlan(MySetting.this, true);
            } else if ("2".equals(result)){
                userLogoutAndShowDialog();
            }
        }
    };

}
