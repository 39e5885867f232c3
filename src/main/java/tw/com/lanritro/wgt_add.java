/*
 * Shows one weight and body-composition record as horizontal rulers, lets the user adjust it by
 * dragging or fill it from a Bluetooth scale, and saves it locally before uploading pending
 * records. onCreate loads the record and builds the views, then sets up the BLE manager and the
 * permission helper. The Bluetooth button goes through permission, GPS and adapter checks before
 * it starts a scan. Scan and connection progress is tracked in bleStatus and preBleStatus, with
 * timed runnables on separate Handlers that retry or reset. Manual saves and scale readings both
 * build a WeightRecord and pass it to insertWeightData, which stores it, refreshes the screen and
 * chains the uploads.
 */
package tw.com.lanritro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.FileProvider;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainActivity;
import com.meldarix.api.BLEManager;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodGlucoseData;
import com.meldarix.api.BloodPressureData;
import com.meldarix.api.BluetoothStatus;
import com.meldarix.api.SPO2Data;
import com.meldarix.api.TemperatureData;
import com.meldarix.api.WeightScaleData;
import com.meldarix.weightscale.GSH231BleDevice;
import com.meldarix.weightscale.GSH232BleDevice;
import com.meldarix.weightscale.WS0102B00000000BleDevice;
import com.meldarix.weightscale.WS0202B00000000BleDevice;
import com.meldarix.weightscale.WS0202B0001BleDevice;
import com.meldarix.weightscale.WSGBP950BleDevice;
import com.meldarix.weightscale.WSGSH1030001BleDevice;
import com.meldarix.weightscale.WSGSH1030002BleDevice;
import com.landaNix.picker.DateTimePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.MeasurementAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.WeightRecordDao;
import tw.com.meldarix.wghserieslibrary.entity.IHealthData;
import tw.com.meldarix.wghserieslibrary.entity.WeightRecord;
import tw.com.lanleto.R;

/**
 * dbHelper, userinfo and commonfun are used throughout but not declared here, so they come from
 * the MainActivity superclass.
 */
public class wgt_add extends MainActivity {

    private static final String TAG = "wgt_add";
    /**
     * Key in the default SharedPreferences. Once it is true, the supported-scale guide no longer
     * opens by itself and can only be reached from the info row.
     */
    public static final String PREF_SCALE_LEARNED = "PREF_SCALE_LEARNED";
    /**
     * True when adding a record and false when editing one, read from the "NewOrEdit" extra with
     * true as the default. It chooses the title, which widgets are shown, the saved status and
     * where back navigation goes.
     */
    private boolean NewOrEdit = true;
    //是否更新了藍芽體重資料，1次開啟，只能接收一筆資料
    private boolean bleGetNewData;
    /**
     * A fixed age passed to getBmiMessage. currentAge is used only by the body-fat thresholds.
     */
    private static final int mAge = 18;
    private int currentAge;
    private String strHeight;
    private String strServerID;
    /**
     * Static, so every instance shares it and it keeps the last value read. getUserBodyInfo leaves
     * it unchanged when the stored gender is neither "0" nor "1".
     */
    private static boolean isMale = true;
    private int recordTextColor;
    /**
     * Basal metabolism of the record on screen. It is set only in refreshRecordView and is passed
     * to the note screen.
     */
    private float floatBMR = 0;
    /**
     * Set once Bluetooth is found available. onPause and onStop call cancelBle only when it is
     * true, and onDestroy checks it as well.
     */
    private boolean LeSupport = false;
    private BLEManager mBLEManager;
    /**
     * True from a successful initialBleScan until the next initialBleStatus. onClickBtBtn uses it
     * as an on/off toggle, and delayed scan starts check it before running.
     */
    private boolean blnBtOn = false;
    /**
     * Last scrollX seen by the ruler handler, shared by all rulers. isScrolling compares against
     * it to tell whether a ruler is still moving.
     */
    private int position = 0;
    /**
     * Latest status from the BLE callback. preBleStatus keeps the status before it, so an error
     * can be handled according to the step that failed.
     */
    private BluetoothStatus bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
    private BluetoothStatus preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
    /**
     * Each Handler is created while the activity is constructed, so it posts to the main thread.
     * Keeping them separate lets initialBleStatus remove each timer without touching the others.
     */
    private final Handler waitDisconnectHandler = new Handler();
    private final Handler scanHandler = new Handler();
    private final Handler waitConnectedHandler = new Handler();
    private final Handler mHandler = new Handler();
    private final Handler waitCancelHandler = new Handler();
    private AlertDialog btProgressDialog;
    private ProgressDialog waitProgressDialog;
    private ImageButton myBluetoothBtn;
    /**
     * Set by cancelBle while a close is pending. If CONNECTED arrives during that wait, the
     * callback closes the link at once instead of waiting for data.
     */
    private boolean waitCancelFlag = false;
    /**
     * Counts rnbReScan runs in one scan session and is reset to 0 by each initialBleScan.
     */
    private int intScanRepeaterCount = 0;
    private int intDisconnectCount = 0;
    private TextView tvNotUploadCount;
    private TextView tx_Weight, tx_BodyFat, tx_wgtBMR, tx_MetabolismPower, tx_FatMass, tx_reachedRate;
    private TextView tx_wgtWarningMessage, tx_bodyFatWarningMessage;
    private TextView tx_wgtWater, tx_wgtMuscle, tx_muscleRate, tx_wgtBone, tx_wgtVisceralFatLevel, tx_wgtProtein, tx_wgtBMI;
    private TextView tx_wgtWeightUnit, tx_wgtMuscleUnit, tx_wgtBoneUnit;
    private WeightRecordDao recordDao;
    private TextView tvDate;
    private int unitType;
    //手動儲存時避免重複送出資料
    private boolean isManualSaved = false;
    /**
     * Result of the latest SaveInLocal call, read right after it by insertWeightData.
     */
    private boolean isLocalSaved = false;

    /**
     * Taken from the SoapProvider singleton when the activity is constructed and used for every
     * upload call.
     */
    private final MeasurementAPI measurementAPI = SoapProvider.getInstance().getMeasurementAPI();

    private PermissionRequestHelper permissionRequestHelper;
    /**
     * When permission is granted, GPS is checked next and the Bluetooth toggle runs only once
     * location is on. When denied, a toast is shown if a rationale is expected; otherwise the
     * helper's manual request path runs.
     */
    private final PermissionRequestHelper.OnPermissionResult onPermissionResult = new PermissionRequestHelper.OnPermissionResult() {
        @Override
        public void onResult(boolean isGranted, boolean shouldShowRequestPermissionRationale) {
            if (isGranted) {
                //判斷GPS是否開啟
                if (permissionRequestHelper.needRequestForGPS()) {
                    permissionRequestHelper.requestForGpsDialog();
                } else {
                    onClickBtBtn();
                }
            } else {
                if (shouldShowRequestPermissionRationale) {
                    Toast.makeText(wgt_add.this, getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();
                } else {
                    //選擇不再詢問或是第一次詢問
                    permissionRequestHelper.requestPermissionByManual();
                }
            }
        }
    };
    private final PermissionRequestHelper.OnEnableResult onGPSEnableResult = new PermissionRequestHelper.OnEnableResult() {
        @Override
        public void onResult(boolean isEnable) {
            if (isEnable) {
                onClickBtBtn();
            } else {
                Toast.makeText(wgt_add.this, R.string.need_turn_on_gps, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Runs after the user is asked to turn Bluetooth on. The button is disabled for 500 ms and
     * then scanning starts again. The device list was already filled by setupBleDevice in
     * onClickBtBtn, before the adapter was found off.
     */
    private final PermissionRequestHelper.OnEnableResult onBluetoothEnableResult = new PermissionRequestHelper.OnEnableResult() {
        @Override
        public void onResult(boolean isEnable) {
            if (isEnable) {
                LeSupport = true;
                myBluetoothBtn.setEnabled(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myBluetoothBtn.setEnabled(true);
                        initialBleScan();
                    }
                }, 500);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. Height, gender and age are read before the record is shown,
        // because the BMI and body-fat colours need them. Views are found before the unit labels
        // and values are set. The BLE manager and permission helper come last. Any exception skips
        // every later step and is only reported through sendErrLog.
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView. Its result is handed on to
        // initTitleBar.
        boolean isAddTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.wgt_add);
        try {
            recordDao = DatabaseProvider.getInstance().getWeightRecordDao();
            NewOrEdit = getIntent().getBooleanExtra("NewOrEdit", true);
            //自動量測結果過來
            String autoMeasure = getIntent().getStringExtra("autoMeasure");
            // Only the exact extra "Y" counts as an automatic measurement; null or any other text
            // means manual.
            boolean isAutoMeasure = autoMeasure != null && autoMeasure.equals("Y");
            //title text
            String title = NewOrEdit ? getString(R.string.wgt_strNewWeightRecord) : getString(R.string.wgt_strEditWeightRecord);
            //save button text
            String saveString = "";
            // For a new record the save label appears only if the theme allows manual saving. For
            // an edit it appears for manual records, and for automatic ones only if the theme
            // allows changing them. An empty label is passed otherwise.
            if (NewOrEdit) {
                if (CustomThemeHelper.getInstance().supportRecordManualSave()) {
                    saveString = getString(R.string.strSave);
                }
            } else {
                //自動不可修改
                if (!isAutoMeasure || CustomThemeHelper.getInstance().supportAutoRecordModify()) {
                    saveString = getString(R.string.strSave);
                }
            }
            //initial title bar
            initTitleBar(isAddTitle, title, saveString, NewOrEdit, NewOrEdit, false, true, !NewOrEdit);
            //記錄檔字體顏色
            recordTextColor = CustomThemeHelper.getInstance().getColor("color_record_text", ContextCompat.getColor(this, R.color.theme_record_text_color));
            //取得使用者個人資訊(身高,年齡,性別)
            getUserBodyInfo();
            //檢查藍芽小體重機
            checkScaleInfo();
            //量測單位
            SharedPreferences getUnit = getSharedPreferences("MeasureUnit", Activity.MODE_PRIVATE);
            // 0 shows kilogram labels and 1 shows pound labels. Any other value keeps the labels
            // from the layout.
            unitType = getUnit.getInt("weightUnit", 0);
            //assign value to views
            findViewsAndObjectInitialSet(NewOrEdit, isAutoMeasure);
            //量測單位標籤
            if (unitType == 0) {
                tx_wgtWeightUnit.setText(R.string.kilogram);
                tx_wgtMuscleUnit.setText(R.string.kilogram);
                tx_wgtBoneUnit.setText(R.string.kilogram);
            } else if (unitType == 1) {
                tx_wgtWeightUnit.setText(R.string.lb);
                tx_wgtMuscleUnit.setText(R.string.lb);
                tx_wgtBoneUnit.setText(R.string.lb);
            }
            //取得量測結果
            String dateTime;
            WeightRecord rec;
            // -1 means no id was passed. The newest stored record, or a default, is shown, and
            // strServerID is left empty so a later upload adds a new server record.
            int recordId = getIntent().getIntExtra("recordId", -1);
            if (recordId == -1) {
                rec = getNewestRecord();
                strServerID = "";
            } else {
                // When editing, the record's own server id is kept so that a save is uploaded as
                // an update.
                rec = recordDao.getWeightRecordByRecordId(recordId);
                strServerID = rec.getServerID();
            }
            dateTime = rec.getDate();
            //去掉秒數
            if (dateTime != null && dateTime.split(":").length >= 3) {
                // Drops the third colon-separated part, so "a:b:c" becomes "a:b". Saving appends a
                // seconds field again.
                String[] array = dateTime.split(":");
                dateTime = array[0] + ":" + array[1];
            }
            //refresh ruler and data
            refreshRecordView(dateTime, rec);
            //initial ble scan
            initialBle();
            //set not upload count
            setNotUploadCount();
            //initial PermissionRequestHelper
            permissionRequestHelper = new PermissionRequestHelper(this, onPermissionResult);
            // Both enable-result callbacks are registered here, so the GPS and Bluetooth prompts
            // lead back to onClickBtBtn and initialBleScan.
            permissionRequestHelper.setOnGPSEnableResult(onGPSEnableResult);
            permissionRequestHelper.setOnBluetoothEnableResult(onBluetoothEnableResult);
        } catch (Exception e) {
            commonfun.sendErrLog(e, this, "wgt_add onCreate Exception");
        }
    }

    /**
     * 取得身高、生日、性別
     */
    private void getUserBodyInfo() {
        //年齡
        currentAge = CommonFunction.getAgeByYear(dbHelper.getBirthdayInUserTable(userinfo.getUserId()));
        //身高
        strHeight = dbHelper.getUserHeight(userinfo.getUserId());
        //性別
        String strGender = dbHelper.getGenderInUserTable(userinfo.getUserId());
        // Any other stored value keeps the previous isMale, which is static and starts as true.
        if (strGender.equals("0")) {
            isMale = false;
        } else if (strGender.equals("1")) {
            isMale = true;
        }
    }

    /**
     * 檢查藍芽小體重機
     */
    private void checkScaleInfo() {
        // The flag is written before the guide starts, so the guide opens on its own only the
        // first time this screen is shown.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        final boolean isScaleLearned = pref.getBoolean(PREF_SCALE_LEARNED, false);
        if (!isScaleLearned) {
            //儲存布林變數
            pref.edit().putBoolean(PREF_SCALE_LEARNED, true).apply();
            //開啟已支援小體重機資料教學面
            Intent intent = new Intent();
            intent.setClass(wgt_add.this, ManualScaleActivity.class);
            startActivity(intent);
        }
    }

    /**
     * assign value to views
     */
    private void findViewsAndObjectInitialSet(boolean NewOrEdit, boolean isAutoMeasure) {
        //重新載入未上傳資料筆數
        tvNotUploadCount = findViewById(R.id.tvHeader);
        // The header shows the not-uploaded count; setNotUploadCount fills it after each save and
        // after the last upload.
        initSubTitleStyle(tvNotUploadCount);

        //點選有支援之小體重機列表
        RelativeLayout rlInfo = findViewById(R.id.relativeLayout_info);
        rlInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(wgt_add.this, ManualScaleActivity.class);
                startActivity(intent);
            }
        });
        //檢測說明
        RelativeLayout rlNote = findViewById(R.id.relativeLayout_note);
        // Passes the values as displayed, with weight, muscle and bone converted back from the
        // display unit. Each text must parse as a float, or the click throws
        // NumberFormatException.
        rlNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String weight = tx_Weight.getText().toString();
                float floatWeightText = CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(weight));
                float bodyFat = Float.parseFloat(tx_BodyFat.getText().toString());
                float waterRate = Float.parseFloat(tx_wgtWater.getText().toString());
                String muscle = tx_wgtMuscle.getText().toString();
                float floatMuscleText = CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(muscle));
                String bone = tx_wgtBone.getText().toString();
                float floatBoneText = CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(bone));
                float bodyFatText = Float.parseFloat(tx_wgtVisceralFatLevel.getText().toString());
                float SubcutaneousFat = Float.parseFloat(tx_wgtProtein.getText().toString());

                Intent intent = new Intent();
                intent.setClass(wgt_add.this, BodyInfoActivity.class);
                intent.putExtra("weight", floatWeightText);
                intent.putExtra("BMR", floatBMR);
                intent.putExtra("bodyFat", bodyFat);
                intent.putExtra("waterRate", waterRate);
                intent.putExtra("muscle", floatMuscleText);
                intent.putExtra("bone", floatBoneText);
                intent.putExtra("visceralFatLevel", bodyFatText);
                intent.putExtra("protein", SubcutaneousFat);
                startActivity(intent);
            }
        });
        //體重
        tx_Weight = findViewById(R.id.tx_wgtWeight);
        tx_Weight.setTextColor(recordTextColor);
        //BMI
        tx_wgtBMI = findViewById(R.id.tx_wgtbmi);
        tx_wgtBMI.setTextColor(recordTextColor);
        //BMR
        tx_wgtBMR = findViewById(R.id.tx_wgtbmr);
        tx_wgtBMR.setTextColor(recordTextColor);
        //體脂率
        tx_BodyFat = findViewById(R.id.tx_wgtBodyFat);
        tx_BodyFat.setTextColor(recordTextColor);
        //FM體脂肪量
        tx_FatMass = findViewById(R.id.tx_fatmass);
        tx_FatMass.setTextColor(recordTextColor);
        //MP基礎代謝
        tx_MetabolismPower = findViewById(R.id.tx_mp);
        tx_MetabolismPower.setTextColor(recordTextColor);
        //水份
        tx_wgtWater = findViewById(R.id.tx_wgtWater);
        tx_wgtWater.setTextColor(recordTextColor);
        //肌肉量
        tx_wgtMuscle = findViewById(R.id.tx_wgtMuscle);
        tx_wgtMuscle.setTextColor(recordTextColor);
        //肌肉率
        tx_muscleRate = findViewById(R.id.tx_muscleRate);
        tx_muscleRate.setTextColor(recordTextColor);
        //骨量
        tx_wgtBone = findViewById(R.id.tx_wgtBone);
        tx_wgtBone.setTextColor(recordTextColor);
        //內脂
        tx_wgtVisceralFatLevel = findViewById(R.id.tx_wgtVfatLevel);
        tx_wgtVisceralFatLevel.setTextColor(recordTextColor);
        //蛋白質%
        tx_wgtProtein = findViewById(R.id.tx_wgtProtein);
        tx_wgtProtein.setTextColor(recordTextColor);
        //BMI警語
        tx_wgtWarningMessage = findViewById(R.id.tx_wgtWarningMessage);
        tx_wgtWarningMessage.setTextColor(recordTextColor);
        //體脂肪警語
        tx_bodyFatWarningMessage = findViewById(R.id.tx_bodyFatWarningMessage);
        tx_bodyFatWarningMessage.setTextColor(recordTextColor);
        //體重單位
        tx_wgtWeightUnit = findViewById(R.id.tx_wgtWeightUnit);
        //肌肉量單位
        tx_wgtMuscleUnit = findViewById(R.id.tx_wgtMuscleUnit);
        //骨量單位
        tx_wgtBoneUnit = findViewById(R.id.tx_wgtBoneUnit);
        //本週達成率
        tx_reachedRate = findViewById(R.id.textView_reachedRate);
        //藍芽圖示
        myBluetoothBtn = findViewById(R.id.bt_wgt);
        //下方Tab
        LinearLayout llTabBar = findViewById(R.id.ll_tabbar);
        initBottomTabBar(llTabBar, 2);
        //只有新增記錄 才會顯示本週達成、藍芽、下方Tab
        if (NewOrEdit) {
            // In new mode the weekly rate is shown only if the theme supports it. In edit mode the
            // Bluetooth button is INVISIBLE, so it keeps its space, while the tab bar is GONE.
            tx_reachedRate.setVisibility(CustomThemeHelper.getInstance().supportWeightReached() ? View.VISIBLE : View.GONE);
            myBluetoothBtn.setVisibility(View.VISIBLE);
            llTabBar.setVisibility(View.VISIBLE);
        } else {
            tx_reachedRate.setVisibility(View.GONE);
            myBluetoothBtn.setVisibility(View.INVISIBLE);
            llTabBar.setVisibility(View.GONE);
        }
        //記錄檔
        tvDate = findViewById(R.id.tv_wgtAddHeader);
        tvDate.setTextColor(recordTextColor);
        // Automatic records lock the date and every ruler. Manual records get scrollTouch, which
        // lets a ruler scroll and then syncs its value into the text fields.
        if (isAutoMeasure) {
            //不可修改日期
            tvDate.setEnabled(false);
            //自動量測資料的尺規不可拖曳
            findViewById(R.id.hsv_wgtWeightRuler).setOnTouchListener(scrollTouchDisable);
            findViewById(R.id.hsv_wgtBodyFatRuler).setOnTouchListener(scrollTouchDisable);
            findViewById(R.id.hsv_wgtWaterRuler).setOnTouchListener(scrollTouchDisable);
            findViewById(R.id.hsv_wgtMuscleRuler).setOnTouchListener(scrollTouchDisable);
            findViewById(R.id.hsv_wgtBoneRuler).setOnTouchListener(scrollTouchDisable);
            findViewById(R.id.hsv_wgtVfatLevelRuler).setOnTouchListener(scrollTouchDisable);
        } else {
            findViewById(R.id.hsv_wgtWeightRuler).setOnTouchListener(scrollTouch);
            findViewById(R.id.hsv_wgtBodyFatRuler).setOnTouchListener(scrollTouch);
            findViewById(R.id.hsv_wgtWaterRuler).setOnTouchListener(scrollTouch);
            findViewById(R.id.hsv_wgtMuscleRuler).setOnTouchListener(scrollTouch);
            findViewById(R.id.hsv_wgtBoneRuler).setOnTouchListener(scrollTouch);
            findViewById(R.id.hsv_wgtVfatLevelRuler).setOnTouchListener(scrollTouch);
        }
        //蛋白質(因為無法手動輸入)
        findViewById(R.id.hsv_wgtProteinRuler).setOnTouchListener(scrollTouchDisable);
        //等待畫面
        waitProgressDialog = new ProgressDialog(this);
        // The user cannot dismiss this dialog. cancelBle shows it while a close is pending, and
        // initialBleStatus dismisses it.
        waitProgressDialog.setMessage(getResources().getString(R.string.processing));
        waitProgressDialog.setCancelable(false);
        waitProgressDialog.setCanceledOnTouchOutside(false);
        //向上符號圖片
        Bitmap bmpIndexIcon = CustomThemeHelper.getInstance().getBitmap("weight_indexIcon",R.drawable.up_point);
        ((ImageView) findViewById(R.id.image_point_weight)).setImageBitmap(bmpIndexIcon);
        ((ImageView) findViewById(R.id.image_point_bodyfat)).setImageBitmap(bmpIndexIcon);
        ((ImageView) findViewById(R.id.image_point_water)).setImageBitmap(bmpIndexIcon);
        ((ImageView) findViewById(R.id.image_point_muscle)).setImageBitmap(bmpIndexIcon);
        ((ImageView) findViewById(R.id.image_point_bone)).setImageBitmap(bmpIndexIcon);
        ((ImageView) findViewById(R.id.image_point_vfat_level)).setImageBitmap(bmpIndexIcon);
        ((ImageView) findViewById(R.id.image_point_protein)).setImageBitmap(bmpIndexIcon);
    }

    /**
     * 設定資料未上傳筆數
     */
    private void setNotUploadCount() {
        //取得未上傳資料筆數
        int count = recordDao.getNotUploadWeightRecordCountByUserId(userinfo.getUserId());
        // Built from two string resources placed around the count of records not yet uploaded.
        String year = getResources().getString(R.string.weightRecord_) + count + getResources().getString(R.string.how_many_not_uploaded);
        tvNotUploadCount.setText(year);
    }

    /**
     * Returns the user's newest record. If there is none, it returns a record with an empty date
     * and only the weight and body fat from getBasicWeightRecord; its other fields stay unset, and
     * refreshRecordView treats them as "0".
     */
    private WeightRecord getNewestRecord() {
        WeightRecord rec = recordDao.getWeightRecordNewestByUserId(userinfo.getUserId());
        if (rec == null) {
            //查不到資料，取得預設體重、體脂肪
            String[] array = dbHelper.getBasicWeightRecord(userinfo.getUserId(), "B");
            // If the weight from the "B" lookup is "0", the "N" lookup is used instead, even if it
            // also gives "0".
            if ("0".equals(array[0])) {
                array = dbHelper.getBasicWeightRecord(userinfo.getUserId(), "N");
            }
            rec = new WeightRecord();
            rec.setDate("");
            rec.setWeight(array[0]);
            rec.setBodyFat(array[1]);
        }
        return rec;
    }

    /**
     * 刷新資料和位置
     */
    private void refreshRecordView(String dateTime, WeightRecord rec) {
        //量測時間
        tvDate.setText(dateTime);
        //體重
        String weightStr = rec.getWeight();
        // Null or empty stored text is shown as 0. The same rule applies to each field below.
        if (weightStr == null || weightStr.length() == 0)
            weightStr = "0";
        final float floatWeight = Float.parseFloat(weightStr);
        // Weight, muscle and bone are converted from unit 0 to unitType for display. The
        // unconverted floatWeight is kept for BMI, metabolism power, muscle rate and protein.
        final float floatWeightText = CommonFunction.conversionWeightUnit(0, unitType, floatWeight);
        tx_Weight.setText(String.format(Locale.US, "%.1f", floatWeightText));
        //BMI
        if (!"0".equals(strHeight)) {
            // Skipped when height is "0", which leaves the previous BMI text and warning colours
            // in place.
            double newBMI = commonfun.getBMI(strHeight, String.format(Locale.US, "%.1f", floatWeight));
            String bmiMessage = commonfun.getBmiMessage(this, newBMI, isMale, mAge);
            setBMIWarningMsgColor(bmiMessage);
            tx_wgtBMI.setText(bmiMessage);
        }
        //BMR
        String bmrString = rec.getBasalMetabolism();
        if (bmrString == null || bmrString.length() == 0)
            bmrString = "0";
        floatBMR = Float.parseFloat(bmrString);
        // Example: a stored "1523.6" is shown as "BMR: 1524" followed by the kcal string.
        bmrString = "BMR: " + Math.round(floatBMR) + getString(R.string.kcal);
        tx_wgtBMR.setText(bmrString);
        //體脂肪
        String fatString = rec.getBodyFat();
        if (fatString == null || fatString.length() == 0)
            fatString = "0";
        final float floatBodyFat = Float.parseFloat(fatString);
        fatString = String.format(Locale.US, "%.1f", floatBodyFat);
        setBodyFatWarningMessageColor(fatString);
        tx_BodyFat.setText(fatString);
        //FM
        String fmString = getString(R.string.fat_mass) + "(FM): " + getFatMassValue(floatWeightText, floatBodyFat);
        if (unitType == 0) {
            fmString = fmString + getResources().getString(R.string.kilogram);
        } else if (unitType == 1) {
            fmString = fmString + getResources().getString(R.string.lb);
        }
        tx_FatMass.setText(fmString);
        //MP
        String mpString = getMetabolismPower(floatBMR, floatWeight);
        mpString = getResources().getString(R.string.metabolism_power) + "(MP): " + mpString;
        tx_MetabolismPower.setText(mpString);
        //水份
        String waterString = rec.getWater();
        if (waterString == null || waterString.length() == 0)
            waterString = "0";
        final float floatWaterRate = Float.parseFloat(waterString);
        tx_wgtWater.setText(String.format(Locale.US, "%.1f", floatWaterRate));
        //肌肉量
        String muscleString = rec.getMuscle();
        if (muscleString == null || muscleString.length() == 0)
            muscleString = "0";
        float floatMuscle = Float.parseFloat(muscleString);
        final float floatMuscle2 = CommonFunction.conversionWeightUnit(0, unitType, floatMuscle);
        tx_wgtMuscle.setText(String.format(Locale.US, "%.1f", floatMuscle2));
        //肌肉率
        String muscleRateString = getMuscleRate(floatWeight, floatMuscle);
        muscleRateString = getResources().getString(R.string.muscle_rate) + "："
                + muscleRateString + "%";
        tx_muscleRate.setText(muscleRateString);
        //骨量
        String boneString = rec.getBone();
        if (boneString == null || boneString.length() == 0)
            boneString = "0";
        float floatBone = Float.parseFloat(boneString);
        floatBone = CommonFunction.conversionWeightUnit(0, unitType, floatBone);
        final float floatBone2 = floatBone;
        tx_wgtBone.setText(String.format(Locale.US, "%.1f", floatBone));
        //內脂
        String bodyFatString = rec.getVisceralFatLevel();
        if (bodyFatString == null || bodyFatString.length() == 0)
            bodyFatString = "0";
        final float floatBodyFatText = Float.parseFloat(bodyFatString);
        bodyFatString = String.format(Locale.US, "%.1f", floatBodyFatText);
        tx_wgtVisceralFatLevel.setText(bodyFatString);
        setVFLWarningMsgColor(bodyFatString);
        //蛋白質%
        final String proteinStr = getProteinValue(floatWeight, floatMuscle, floatWaterRate);
        // Protein is not read from the record. It is derived from weight, muscle and water, and
        // the result also positions the protein ruler.
        final float protein = Float.parseFloat(proteinStr);
        tx_wgtProtein.setText(proteinStr);
        setProteinWarningMsgColor(proteinStr);
        //刷新位置
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The scroll runs 100 ms later, on a new Handler bound to the looper of the
                // calling thread, after all texts have been set.
                DisplayMetrics metris = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metris);
                // Pixels per unit are densityDpi × 50 / 160, which is 50 dp per whole unit. At 320
                // dpi that is 100 px, so a value of 72.5 scrolls to x = 7250. getScrollNum does
                // the inverse.
                float parameter = metris.densityDpi * 50 / 160f;
                ((HorizontalScrollView) findViewById(R.id.hsv_wgtWeightRuler)).smoothScrollTo((int) (floatWeightText * parameter), 0);
                ((HorizontalScrollView) findViewById(R.id.hsv_wgtBodyFatRuler)).smoothScrollTo((int) (floatBodyFat * parameter), 0);
                ((HorizontalScrollView) findViewById(R.id.hsv_wgtWaterRuler)).smoothScrollTo((int) (floatWaterRate * parameter), 0);
                ((HorizontalScrollView) findViewById(R.id.hsv_wgtMuscleRuler)).smoothScrollTo((int) (floatMuscle2 * parameter), 0);
                ((HorizontalScrollView) findViewById(R.id.hsv_wgtBoneRuler)).smoothScrollTo((int) (floatBone2 * parameter), 0);
                ((HorizontalScrollView) findViewById(R.id.hsv_wgtVfatLevelRuler)).smoothScrollTo((int) (floatBodyFatText * parameter), 0);
                ((HorizontalScrollView) findViewById(R.id.hsv_wgtProteinRuler)).smoothScrollTo((int) (protein * parameter), 0);
            }
        }, 100);
    }

    /**
     * The warning is chosen by checking the BMI text for two string resources, so it follows
     * getBmiMessage's wording. One colour is applied to the weight, the warning and the BMI texts.
     */
    private void setBMIWarningMsgColor(String bmiMessage) {
        int color;
        if (bmiMessage.contains(getResources().getString(R.string.weight_over)) || bmiMessage.contains(getResources().getString(R.string.obesity))) {
            color = ContextCompat.getColor(this, R.color.record_warning_text_color);
            tx_wgtWarningMessage.setText(R.string.weight_BMI_over);
        } else {
            color = recordTextColor;
            tx_wgtWarningMessage.setText(R.string.weight_BMI_good);
        }
        tx_Weight.setTextColor(color);
        tx_wgtWarningMessage.setTextColor(color);
        tx_wgtBMI.setTextColor(color);
    }

    /**
     * Values below 10 get the normal colour; 10.0 and above get the warning colour. For example,
     * "9.9" is normal and "10.0" is a warning.
     */
    private void setVFLWarningMsgColor(String propertyValueStr) {
        float propertyValueF = Float.parseFloat(propertyValueStr);
        if (propertyValueF < 10) {
            tx_wgtVisceralFatLevel.setTextColor(recordTextColor);
        } else {
            tx_wgtVisceralFatLevel.setTextColor(ContextCompat.getColor(this, R.color.record_warning_text_color));
        }
    }

    private void setProteinWarningMsgColor(String proteinStr) {
        // Rounded to one decimal first, so 19.96 becomes 20.0 and counts as inside the male range.
        // Exactly 0 means no protein could be derived and is never flagged. The normal ranges are
        // inclusive: 20–30 for men and 15–30 for women.
        float proteinF = (float) (Math.round(Float.parseFloat(proteinStr) * 10.0) / 10.0);
        if (isMale) {
            if (proteinF == 0) {
                // 無蛋白質資料：一般顏色
                tx_wgtProtein.setTextColor(recordTextColor);
            } else {
                if (proteinF < 20 || proteinF > 30) {
                    // 蛋白質超出建議範圍：警示顏色
                    tx_wgtProtein.setTextColor(ContextCompat.getColor(this, R.color.record_warning_text_color));
                } else {
                    // 蛋白質在建議範圍內：一般顏色
                    tx_wgtProtein.setTextColor(recordTextColor);
                }
            }
        } else {
            if (proteinF == 0) {
                // 無蛋白質資料：一般顏色
                tx_wgtProtein.setTextColor(recordTextColor);
            } else {
                if (proteinF < 15 || proteinF > 30) {
                    // 蛋白質超出建議範圍：警示顏色
                    tx_wgtProtein.setTextColor(ContextCompat.getColor(this, R.color.record_warning_text_color));
                } else {
                    // 蛋白質在建議範圍內：一般顏色
                    tx_wgtProtein.setTextColor(recordTextColor);
                }
            }
        }
    }

    private void setBodyFatWarningMessageColor(String fatstr) {
        // Rounded to one decimal before the thresholds are checked.
        float fat = (float) (Math.round(Float.parseFloat(fatstr) * 10.0) / 10.0);
        int color;
        // Under 30, men below 20 and women below 25 are good. From 30 on, men below 25 and women
        // below 30 are good. Example: a 28-year-old man at 22.0 gets the warning, while the same
        // value at 35 does not.
        if (currentAge < 30) {
            if ((isMale && fat < 20) || (!isMale && fat < 25)) {
                color = recordTextColor;
                tx_bodyFatWarningMessage.setText(getResources().getString(R.string.bodyfat_good));
            } else {
                color = ContextCompat.getColor(this, R.color.record_warning_text_color);
                tx_bodyFatWarningMessage.setText(getResources().getString(R.string.bodyfat_over));
            }
        } else {
            if ((isMale && fat < 25) || (!isMale && fat < 30)) {
                color = recordTextColor;
                tx_bodyFatWarningMessage.setText(getResources().getString(R.string.bodyfat_good));
            } else {
                color = ContextCompat.getColor(this, R.color.record_warning_text_color);
                tx_bodyFatWarningMessage.setText(getResources().getString(R.string.bodyfat_over));
            }
        }
        tx_BodyFat.setTextColor(color);
        tx_bodyFatWarningMessage.setTextColor(color);
    }

    /**
     * 更新本週量測達成率
     */
    private void updateReachedRate() {
        //泰文時縮小字體
        if ("th-th".equals(getString(R.string.language))) {
            // The text size is only ever reduced here, for the Thai language resource.
            tx_reachedRate.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        }
        //本週量測次數
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        // The week starts today at midnight, moved to the locale's first day of the week. The end
        // is start plus one week minus one day. Both bounds are formatted as yyyy/MM/dd, so the
        // query covers seven dates inclusive.
        Calendar calFrom = Calendar.getInstance();
        calFrom.set(Calendar.HOUR_OF_DAY, 0);
        calFrom.clear(Calendar.MINUTE);
        calFrom.clear(Calendar.SECOND);
        calFrom.clear(Calendar.MILLISECOND);
        calFrom.set(Calendar.DAY_OF_WEEK, calFrom.getFirstDayOfWeek());//設定週開始日(DAY_OF_WEEK: 1=Sunday, 2=Monday...)
        String startWeek = sdFormat.format(calFrom.getTime());
        calFrom.add(Calendar.WEEK_OF_YEAR, 1);
        calFrom.add(Calendar.DAY_OF_YEAR, -1);
        String endWeek = sdFormat.format(calFrom.getTime());
        int totalMeasurementTimes = recordDao.getWeightRecordCountByIntervalTime(userinfo.getUserId(), startWeek, endWeek);
        //每週量測次數
        int measureTimes = dbHelper.getReminderSetting("2");
        // The weekly target comes from reminder setting "2".
        Log.d(TAG, "measureTimes: " + measureTimes);
        float accomplishRate = 0;
        // Example: 3 measurements against a target of 5 gives 60.0 %. 7 against 5 would give 140
        // and is capped at 100. A target of 0 or less shows 0.0 %.
        if (measureTimes > 0) {
            accomplishRate = totalMeasurementTimes * 100f / measureTimes;
            if (accomplishRate > 100f) {
                accomplishRate = 100;
            }
        }
        String result = getString(R.string.week_achieved) + ": " + String.format(Locale.US, "%.1f", accomplishRate) + "%";
        tx_reachedRate.setText(result);
    }


    //region *****lifecycle*****
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so records saved while the activity was in the background are
        // counted.
        updateReachedRate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground ends any scan or link. cancelBle may still post a wait dialog and
        // a close timer.
        if (LeSupport) {
            if (blnBtOn) {
                cancelBle();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (LeSupport) {
            //藍牙有開啟
            if (blnBtOn) {
                //先取消量測
                cancelBle();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LeSupport) {
            cancelBle();
        }
        // Clears delayed scan starts and rescans queued on mHandler, and the cancel timer, before
        // the manager is released.
        mHandler.removeCallbacksAndMessages(null);
        waitCancelHandler.removeCallbacks(rnbWaitCancel);
        if (mBLEManager != null) {
            mBLEManager.uninitial();
        }
    }
    //endregion

    //region *****click event*****
    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // An edit returns to the history list in edit mode. A new record returns to the main page.
        // The activity finishes either way.
        if (!NewOrEdit) {//從歷史記錄列表切換過來的，回彈回歷史記錄列表
            intent.setClass(wgt_add.this, wgt_refresh_swipe_list.class);
            intent.putExtra("NewOrEdit", false);
        } else {
            intent.setClass(wgt_add.this, MyMainPage.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void goToShare(View view) {
        super.goToShare(view);
        goShare();
    }

    private void goShare() {
        // The whole ScrollView is captured and saved as a PNG. If no file comes back, nothing is
        // shared.
        ScrollView sv = findViewById(R.id.sv_wgtAdd);
        Bitmap bitmap = CommonFunction.getViewBitmap(this, sv);
        File tempFile = CommonFunction.saveBmpToInternal(this, bitmap, "WeightResult.png");
        if (tempFile != null) {
            Uri uri;
            // Below API 23 a file Uri is shared; from 23 on, a content Uri from FileProvider is
            // used.
            if (Build.VERSION.SDK_INT < 23) {
                uri = Uri.fromFile(tempFile);
            } else {
                uri = FileProvider.getUriForFile(this, "tw.com.lanleto.fileprovider", tempFile);
            }
            CommonFunction.shareCheckResult(this, uri);
        }
    }

    /**
     * Called from the layout's button. From API 31 the Bluetooth scan and connect permissions are
     * requested together with location; earlier versions request location only. The answer arrives
     * in onPermissionResult.
     */
    public void onCallBT(View view) {
        if (Build.VERSION.SDK_INT >= 31) {
            String[] array = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            permissionRequestHelper.setPermissionArray(array);
            permissionRequestHelper.requestPermissions();
        } else {
            String[] array = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            permissionRequestHelper.setPermissionArray(array);
            permissionRequestHelper.requestPermissions();
        }
    }

    /**
     * When on, cancelBle ends the session. When off, the device list is rebuilt from the current
     * profile before a new scan session starts.
     */
    private void onClickBtBtn() {
        if (blnBtOn) {
            cancelBle();
        } else {
            //setup config & initial scan
            setupBleDevice();
            initialBleScan();
        }
    }

    @Override
    protected void onClickTitleBarButton(View view) {
        super.onClickTitleBarButton(view);
        // Guards against a second submit. The lock is released only by the OK button of the
        // message dialog, after a failed check or after a save, or by a failed local save.
        if (isManualSaved)
            return;
        isManualSaved = true;
        // Weight text such as "0.0" parses to 0, so the save stops with a message. The dialog's OK
        // button releases the lock.
        if (Float.parseFloat(tx_Weight.getText().toString()) == 0) {
            AlertDialog aD = getAlertMessageDialog(getResources().getString(R.string.input_correct_weight));
            aD.setCancelable(false);
            aD.setCanceledOnTouchOutside(false);
            aD.show();
            return;
        }
        //重量
        String weight = tx_Weight.getText().toString();
        // Displayed weight, bone and muscle are converted back to unit 0 before storing. Body fat,
        // water, visceral fat and protein are stored as shown.
        float floatWeightText = CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(weight));
        //骨量
        String bone = tx_wgtBone.getText().toString();
        float floatBoneText = CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(bone));
        //肌肉
        String muscle = tx_wgtMuscle.getText().toString();
        float floatMuscleText = CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(muscle));
        //日期
        String dateTime = tvDate.getText().toString();
        // An empty date, as when no stored record existed, is replaced by the current date and
        // time.
        if (dateTime.length() == 0)
            dateTime = GetDateTimeUtil.getDateTime();
        GetDateTimeUtil g = new GetDateTimeUtil();
        // Appends the values of getSecond and getMilliSecond as an extra colon field. onCreate and
        // Back strip this field again for display.
        dateTime = dateTime + ":" + g.getSecond() + "." + g.getMilliSecond();
        //新增資料
        WeightRecord rec = new WeightRecord();
        rec.setUserId(userinfo.getUserId());
        rec.setDate(dateTime);
        rec.setWeight(String.valueOf(floatWeightText));
        rec.setBodyFat(tx_BodyFat.getText().toString());
        rec.setWaistLine("0");
        rec.setButtock("0");
        rec.setBone(String.valueOf(floatBoneText));
        rec.setMuscle(String.valueOf(floatMuscleText));
        rec.setWater(tx_wgtWater.getText().toString());
        // Every save is marked with UpdateFlag 1. A successful upload writes 0.
        rec.setUpdateFlag(1);
        // Empty for new records and the existing id for edits. uploadData uses it to choose
        // between adding and updating.
        rec.setServerID(strServerID);
        rec.setImpedance("0");
        rec.setBasalMetabolism("0");
        rec.setVisceralFatLevel(tx_wgtVisceralFatLevel.getText().toString());
        // "A" is used for new records and "U" for edits. A manual save stores impedance, basal
        // metabolism, physical age and metabolism power as "0".
        rec.setStatus(NewOrEdit ? "A" : "U");
        rec.setAutoMeasure("N");
        rec.setMacAddress("");
        String lastUpdate = "";
        // Only edits carry the LastUpdate extra through; new records store an empty string.
        if (!NewOrEdit) {
            lastUpdate = getIntent().getStringExtra("LastUpdate");
        }
        rec.setLastUpdate(lastUpdate);
        rec.setProtein(tx_wgtProtein.getText().toString());
        rec.setPhysicalAge("0");
        rec.setDeviceType("");
        rec.setMetabolismPower("0");
        //肌肉量%
        String muscleRate = getMuscleRate(floatWeightText, floatMuscleText);
        // Computed from the unit-0 values, the same inputs used for an automatic record.
        rec.setMuscleRate(muscleRate);
        //體脂肪量(原始值)
        String fatMass = getFatMassValue(floatWeightText, Float.parseFloat(tx_BodyFat.getText().toString()));
        rec.setBodyFatWeight(fatMass);
        //BMI
        double bmi = commonfun.getBMI(strHeight, String.valueOf(floatWeightText));
        rec.setBMI(String.valueOf(bmi));
        //insert data
        insertWeightData(rec);
    }

    @Override
    protected void goToHistoryList(View view) {
        super.goToHistoryList(view);
        Intent intent = new Intent();
        intent.setClass(wgt_add.this, wgt_refresh_swipe_list.class);
        intent.putExtra("NewOrEdit", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void goToChartActivity(View view) {
        super.goToChartActivity(view);
        Intent intent = new Intent();
        intent.setClass(wgt_add.this, wgt_chart.class);
        startActivity(intent);
        finish();
    }

    /**
     * The body is empty, so choosing the measure tab on this screen does nothing.
     */
    @Override
    public void goToTabMeasure(View view) {
    }

    public void CheckTime(View view) {
        showDateTimeDialogWithWheel();
    }
    //endregion

    //region *****set dialog style*****
    private void showDateTimeDialogWithWheel() {
        String dateTime;
        // New mode always opens the picker at the current time and ignores the shown date. Edit
        // mode opens at the shown date, falling back to now when it is empty.
        if (NewOrEdit) {
            dateTime = GetDateTimeUtil.getDateTime();
        } else {
            dateTime = tvDate.getText().toString();
            if (dateTime.length() == 0)
                dateTime = GetDateTimeUtil.getDateTime();
        }

        DateTimePicker dt = new DateTimePicker(this, 365, 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.measure_time);
        dt.setDateTime(dateTime);
        builder.setView(dt);
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picked value replaces the date text, which the next manual save reads.
                tvDate.setText(dt.getDateTime());
            }
        });
        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    //endregion


    //region *****藍芽相關
    private void initialBle() {
        Log.d(TAG, "initialBle()");
        // If getInstance gives null, the button is disabled and the other BLE methods skip every
        // manager call. Otherwise the manager is set up with the application context and
        // bleCallback.
        mBLEManager = BLEManager.getInstance();
        if (mBLEManager != null) {
            mBLEManager.Initial(getApplicationContext(), bleCallback);
            bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
            preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        } else {
            myBluetoothBtn.setEnabled(false);
        }
    }

    /**
     * Fills in profile defaults: height "0" becomes "170" and a missing birthday becomes a fixed
     * default. Gender "1" gives userIsFemale 0; "0", empty or null give 1. Five scale types
     * receive gender, age and height, one of them with the height rounded. The last three receive
     * no user data.
     */
    private void setupBleDevice() {
        Log.d(TAG, "setupBleDevice()");
        String height = dbHelper.getUserHeight(userinfo.getUserId());
        if (height.equals("0")) {
            height = "170";
        }
        String birthday = dbHelper.getBirthdayInUserTable(userinfo.getUserId());
        if (birthday == null || birthday.equals("")) {
            birthday = "1980-01-01";
        }
        String gender = dbHelper.getGenderInUserTable(userinfo.getUserId());
        if (gender == null || gender.equals("") || gender.equals("0")) {
            gender = "1";
        } else {
            gender = "0";
        }
        int userIsFemale = Integer.parseInt(gender);
        Log.i(TAG, "userIsFemale =" + userIsFemale);
        if (mBLEManager != null) {
            // The list is cleared first, so each toggle starts from an empty device list.
            mBLEManager.clearAllDevice();
            WS0202B00000000BleDevice bleDevice1 = new WS0202B00000000BleDevice();
            bleDevice1.setUserInfo(userIsFemale, CommonFunction.getAgeByYear(birthday), Double.parseDouble(height));
            mBLEManager.addDevice(bleDevice1.bleDevice);
            GSH231BleDevice bleDevice2 = new GSH231BleDevice();
            bleDevice2.setUserInfo(userIsFemale, CommonFunction.getAgeByYear(birthday), Double.parseDouble(height));
            mBLEManager.addDevice(bleDevice2.bleDevice);
            GSH232BleDevice bleDevice3 = new GSH232BleDevice();
            bleDevice3.setUserInfo(userIsFemale, CommonFunction.getAgeByYear(birthday), Double.parseDouble(height));
            mBLEManager.addDevice(bleDevice3.bleDevice);
            WS0202B0001BleDevice bleDevice4 = new WS0202B0001BleDevice();
            bleDevice4.setUserInfo(userIsFemale, CommonFunction.getAgeByYear(birthday), Double.parseDouble(height));
            mBLEManager.addDevice(bleDevice4.bleDevice);
            WSGBP950BleDevice bleDevice5 = new WSGBP950BleDevice();
            bleDevice5.setUserInfo(userIsFemale, CommonFunction.getAgeByYear(birthday), Math.round(Double.parseDouble(height)));
            mBLEManager.addDevice(bleDevice5.bleDevice);
            //以下裝置不需設定使用者資料
            WS0102B00000000BleDevice bleDevice6 = new WS0102B00000000BleDevice();
            mBLEManager.addDevice(bleDevice6.bleDevice);
            WSGSH1030001BleDevice bleDeviceGSH103_0001 = new WSGSH1030001BleDevice();
            mBLEManager.addDevice(bleDeviceGSH103_0001.bleDevice);
            WSGSH1030002BleDevice bleDeviceGSH103_0002 = new WSGSH1030002BleDevice();
            mBLEManager.addDevice(bleDeviceGSH103_0002.bleDevice);
        }
    }

    /**
     * A scan needs a manager, Bluetooth support and an available adapter. Without the first two
     * the button is disabled. With Bluetooth off, the helper asks the user to enable it and its
     * result calls back here.
     */
    private void initialBleScan() {
        Log.d(TAG, "initialBleScan()");
        if (mBLEManager != null) {
            bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
            preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
            if (mBLEManager.isSupportBluetooth()) {
                //check bluetooth is open
                if (mBLEManager.isBluetoothAvailable()) {
                    myBluetoothBtn.setEnabled(true);
                    //run scan by BLE device
                    LeSupport = true;
                    // The scan starts 1 s later and only if blnBtOn is still true, so a cancel
                    // within that second stops it from starting.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (blnBtOn)
                                mBLEManager.scanLeDevice21(true);
                        }
                    }, 1000);
                    //initial ble status
                    bleStatus = BluetoothStatus.BLE_STATUS_SCANNING;
                    blnBtOn = true;
                    myBluetoothBtn.setBackgroundResource(R.drawable.bt_button);
                    setScreenOn();
                    //show progress dialog
                    dismissBTProgressDialog();
                    showBTProgressDialog(getResources().getString(R.string.searching_smart_weight_meter));
                    //remove and post delay of run ScanReRunnable
                    intScanRepeaterCount = 0;
                    // Four rescan checkpoints at 15, 30, 45 and 60 s; rnbReScan decides what each
                    // does. Discovering a device removes them all.
                    scanHandler.postDelayed(rnbReScan, 15 * 1000);
                    scanHandler.postDelayed(rnbReScan, 30 * 1000);
                    scanHandler.postDelayed(rnbReScan, 45 * 1000);
                    scanHandler.postDelayed(rnbReScan, 60 * 1000);
                } else {
                    permissionRequestHelper.requestEnableBluetooth();
                }
            } else {
                myBluetoothBtn.setEnabled(false);
            }
        } else {
            myBluetoothBtn.setEnabled(false);
        }
    }

    /**
     * Depends on the status. Scanning: stop the scan, reset, then close after 3 s. Connected,
     * error or disconnected: close now. Connecting or disconnecting: reset and close after 5 s.
     * Idle: reset only.
     */
    private void cancelBle() {
        Log.d(TAG, "cancelBle() bleStatus=" + bleStatus);
        if (bleStatus == BluetoothStatus.BLE_STATUS_SCANNING) {
            if (mBLEManager != null)
                mBLEManager.scanLeDevice21(false);
            initialBleStatus();
            // Set after initialBleStatus because that method clears it. initialBleStatus also
            // removes any earlier rnbWaitCancel, so only the timer posted below remains.
            waitCancelFlag = true;
            showCancelWaitDialog(3000);
        } else if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTED || bleStatus == BluetoothStatus.BLE_ERROR || bleStatus == BluetoothStatus.BLE_STATUS_DISCONNECTED) {
            if (mBLEManager != null)
                mBLEManager.close();
            initialBleStatus();
        } else if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTING || bleStatus == BluetoothStatus.BLE_STATUS_DISCONNECTING) {
            initialBleStatus();
            waitCancelFlag = true;
            showCancelWaitDialog(5000);
        } else {
            initialBleStatus();
        }
    }

    /**
     * Returns to idle: clears the disconnect counter, removes all four timers, clears both flags,
     * closes both dialogs and resets the button image and window flags. Runnables queued on
     * mHandler stay and check their own conditions.
     */
    private void initialBleStatus() {
        Log.d(TAG, "initialBleStatus()");
        intDisconnectCount = 0;
        waitDisconnectHandler.removeCallbacks(rnbWaitDisconnect);
        scanHandler.removeCallbacks(rnbReScan);
        waitCancelHandler.removeCallbacks(rnbWaitCancel);
        waitConnectedHandler.removeCallbacks(rnbWaitConnected);
        bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        blnBtOn = false;
        waitCancelFlag = false;
        dismissWaitProgressDialog();
        dismissBTProgressDialog();
        myBluetoothBtn.setBackgroundResource(R.drawable.bt_button_pressed);
        releaseScreenOn();
    }

    /**
     * Each call creates a new dialog and overwrites btProgressDialog, so callers dismiss the old
     * one first, as initialBleScan and onUpdateStatus do. Its confirm button calls cancelBle.
     */
    private void showBTProgressDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this); // 创建对话框Builder
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null); // 加载自定义布局文件
        builder.setView(layout); // 为对话框设置自定义的布局

        final TextView tvTitle = layout.findViewById(R.id.tvTitle);
        tvTitle.setText(message);

        final Button btnConfirm = layout.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBle();
            }
        });

        btProgressDialog = builder.create();
        btProgressDialog.setCancelable(false);
        btProgressDialog.setCanceledOnTouchOutside(false);
        btProgressDialog.show();
    }

    private void dismissBTProgressDialog() {
        try {
            // Exceptions from dismiss are only logged, so a failure here does not stop
            // initialBleStatus.
            if (btProgressDialog != null && btProgressDialog.isShowing())
                btProgressDialog.dismiss();
        } catch (Exception e) {
            Log.d(TAG, "dismissBTProgressDialog error");
        }
    }

    private void showWaitProgressDialog() {
        if (waitProgressDialog != null && !waitProgressDialog.isShowing())
            waitProgressDialog.show();
    }

    private void dismissWaitProgressDialog() {
        try {
            if (waitProgressDialog != null && waitProgressDialog.isShowing())
                waitProgressDialog.dismiss();
        } catch (Exception e) {
            Log.d(TAG, "dismissWaitProgressDialog error");
        }
    }

    /**
     * Shows the wait dialog on the UI thread. After the delay, rnbWaitCancel closes the manager
     * and resets, which also dismisses the dialog.
     */
    private void showCancelWaitDialog(int delay) {
        Log.d(TAG, "showCancelWaitDialog");
        runOnUiThread(new Runnable() {
            public void run() {
                showWaitProgressDialog();
            }
        });
        waitCancelHandler.postDelayed(rnbWaitCancel, delay);
    }

    /**
     * The dialog is built but not shown. Callers make it non-cancelable, so pressing OK is the
     * only way to close it and the point where isManualSaved is cleared.
     */
    private AlertDialog getAlertMessageDialog(String m) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View myView = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = myView.findViewById(R.id.tvMessage);
        tvMessage.setText(m);
        builder.setView(myView);

        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isManualSaved = false;
            }
        });
        return builder.create();
    }

    /**
     * Keeps the screen on and shows over the lock screen during a scan session. releaseScreenOn
     * clears the same four flags.
     */
    private void setScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Posted 2 s after a reading. Runs 1 to 9 ask for a disconnect and post again after 1 s. Run
     * 10, about 11 s after the reading, closes and resets. A DISCONNECTED status runs
     * initialBleStatus first, which removes this timer.
     */
    private final Runnable rnbWaitDisconnect = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "rnbWaitDisconnect intDisconnectCount=" + intDisconnectCount);
                    ++intDisconnectCount;
                    if (intDisconnectCount < 10) {
                        if (mBLEManager != null)
                            mBLEManager.disconnectDevice();
                        waitDisconnectHandler.postDelayed(rnbWaitDisconnect, 1 * 1000);
                    } else {
                        if (mBLEManager != null)
                            mBLEManager.close();
                        initialBleStatus();
                    }
                }
            });
        }
    };

    /**
     * Runs from the four posts in initialBleScan while the session is on. Runs 1 to 3 stop the
     * scan and restart it after 2, 4 and 6 s, but only if still scanning. Run 4, at 60 s, stops
     * the scan, resets and shows a retry toast.
     */
    private final Runnable rnbReScan = new Runnable() {
        public void run() {
            if (blnBtOn) {
                ++intScanRepeaterCount;
                if (intScanRepeaterCount < 4) {
                    mBLEManager.scanLeDevice21(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (bleStatus == BluetoothStatus.BLE_STATUS_SCANNING)
                                mBLEManager.scanLeDevice21(true);
                        }
                    }, (intScanRepeaterCount * 1000) * 2);
                    Log.i(TAG, "rnbReScan " + intScanRepeaterCount);
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mBLEManager != null)
                                mBLEManager.scanLeDevice21(false);
                            initialBleStatus();
                            Toast.makeText(wgt_add.this, R.string.ble_please_try_again, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    };

    /**
     * After the wait, closes and resets whatever status has arrived in the meantime.
     */
    private final Runnable rnbWaitCancel = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mBLEManager != null)
                        mBLEManager.close();
                    initialBleStatus();
                }
            });
        }
    };

    /**
     * Posted 10 s after CONNECTING. If the status is still connecting, it closes, resets and
     * starts a new scan 500 ms later. Any other status leaves it doing nothing.
     */
    private final Runnable rnbWaitConnected = new Runnable() {
        public void run() {
            if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mBLEManager != null)
                            mBLEManager.close();
                        initialBleStatus();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initialBleScan();
                            }
                        }, 500);
                    }
                });
            }
        }
    };

    /**
     * Work that touches views, dialogs or BLE state is moved onto the UI thread with
     * runOnUiThread. The callbacks for non-weight measurements are left empty.
     */
    private final BleManagerCallback.bleManagerCallback bleCallback = new BleManagerCallback.bleManagerCallback() {
        @Override
        public void onReceiveLogMessage(String message) {
        }

        @Override
        public void onReceiveWeightScaleMeasurementData(BluetoothDevice device, final WeightScaleData data) {
            Log.i(TAG, "onReceiveWeightScaleMeasurementData device = " + device.getName() + ", Weight = " + data.getWeight() + ", PBF = " + data.getPbf() + ", BMI= " + data.getBmi() + ", Muscle = " + data.getMuscle() + ", Bone = " + data.getBone() + ", BodyWater = " + data.getBodywater() + ", BasalMetabolism = " + data.getBasalmetabolism() + ", VisceralFatLevel = " + data.getVisceralFatLevel() + ", Impedance = " + data.getImpedance());
            // All 25 constructor arguments are zero; the fields are then set one by one.
            final IHealthData HD = new IHealthData(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            // Rounded to one decimal by formatting with Locale.US and parsing back; Locale.US
            // keeps '.' as the separator that parseFloat expects. Example: 71.26 becomes 71.3.
            HD.setKWeight(Float.parseFloat(String.format(Locale.US, "%.1f", (float) data.getWeight())));
            // BMR, muscle, bone and impedance must be above 0 or they are stored as 0. Water must
            // be within 0–100. Body fat and visceral fat are taken as reported.
            if (data.getBasalmetabolism() > 0) {
                HD.setBMR((int) Math.round(data.getBasalmetabolism()));
            } else {
                HD.setBMR(0);
            }
            HD.setBf(Float.parseFloat(String.format(Locale.US, "%.1f", (float) data.getPbf())));
            if (data.getBodywater() >= 0 && data.getBodywater() <= 100) {
                HD.setWater(Float.parseFloat(String.format(Locale.US, "%.1f", (float) data.getBodywater())));
            } else {
                HD.setWater(0);
            }
            if (data.getMuscle() > 0) {
                HD.setMuscle(Float.parseFloat(String.format(Locale.US, "%.1f", (float) data.getMuscle())));
            } else {
                HD.setMuscle(0);
            }
            if (data.getBone() > 0) {
                HD.setBone(Float.parseFloat(String.format(Locale.US, "%.1f", (float) data.getBone())));
            } else {
                HD.setBone(0);
            }
            HD.setVisceralFatLevel((float) data.getVisceralFatLevel());
            if (data.getImpedance() > 0) {
                HD.setImpedance(Float.parseFloat(String.format(Locale.US, "%.1f", (float) data.getImpedance())));
            } else {
                HD.setImpedance(0);
            }

            final String macAddress = device.getAddress();
            // Only the first reading after CONNECTED is saved, because CONNECTED resets the flag
            // to false. Every reading, the first included, still posts a disconnect timer.
            if (!bleGetNewData) {
                bleGetNewData = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        //讀取結束後關閉等待視窗並儲存資料
                        dismissBTProgressDialog();
                        checkDeviceAndSaveData(HD, macAddress);
                    }
                });
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    waitDisconnectHandler.postDelayed(rnbWaitDisconnect, 2000);
                }
            });
        }

        @Override
        public void onReceiveTemperatureMeasurementData(BluetoothDevice device, TemperatureData data) {
        }

        @Override
        public void onReceiveSPO2MeasurementData(BluetoothDevice device, SPO2Data data) {
        }

        @Override
        public void onReceiveSPO2PlethWave(int data) {
        }

        @Override
        public void onReceiveEcgMeasurementData(BluetoothDevice device, int type, byte[] data) {
        }

        @Override
        public void onReceiveBloodPressureMeasurementData(BluetoothDevice device, BloodPressureData data) {
        }

        @Override
        public void onReceiveBloodGlucoseMeasurementData(BluetoothDevice device, BloodGlucoseData data) {
        }

        @Override
        public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] record) {
            // Any discovered device cancels the pending rescans. After that, rnbWaitConnected
            // watches the connection step.
            scanHandler.removeCallbacks(rnbReScan);
        }

        @Override
        public void onUpdateStatus(final BluetoothDevice device, final BluetoothStatus status, final int errorCode) {
            Log.d(TAG, "onUpdateStatus status=" + status + " errorCode=" + errorCode + " preBleStatus=" + preBleStatus);
            runOnUiThread(new Runnable() {
                public void run() {
                    // Updated before branching, so a cancelBle from the progress dialog sees the
                    // newest state.
                    bleStatus = status;
                    //set status
                    if (status == BluetoothStatus.BLE_STATUS_CONNECTING) {
                        waitConnectedHandler.postDelayed(rnbWaitConnected, 10000);
                    } else if (status == BluetoothStatus.BLE_STATUS_CONNECTED) {
                        waitConnectedHandler.removeCallbacks(rnbWaitConnected);
                        // A cancel was requested while connecting, so the link is closed at once.
                        // The return skips the preBleStatus update, but initialBleStatus has
                        // already set it to idle.
                        if (waitCancelFlag) {
                            if (mBLEManager != null)
                                mBLEManager.close();
                            initialBleStatus();
                            return;
                        } else {
                            //等待數據接收
                            bleGetNewData = false;
                            dismissBTProgressDialog();
                            showBTProgressDialog(getResources().getString(R.string.smart_weight_meter_data_sending));
                        }
                    } else if (status == BluetoothStatus.BLE_STATUS_DISCONNECTED) {
                        if (mBLEManager != null)
                            mBLEManager.close();
                        initialBleStatus();
                    } else if (status == BluetoothStatus.BLE_ERROR) {
                        // Handled according to the previous state. After scanning or connecting,
                        // the manager is stopped and a new scan starts 500 ms later. After
                        // connected, it closes, and a toast with errorCode appears only if no
                        // reading arrived. From any other previous state only bleStatus changes.
                        if (preBleStatus == BluetoothStatus.BLE_STATUS_SCANNING || preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                            if (mBLEManager != null) {
                                if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTING)
                                    mBLEManager.close();
                                else
                                    mBLEManager.scanLeDevice21(false);
                            }
                            initialBleStatus();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initialBleScan();
                                }
                            }, 500);
                        } else if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTED) {
                            if (mBLEManager != null)
                                mBLEManager.close();
                            initialBleStatus();
                            if (!bleGetNewData) {
                                String message = getResources().getString(R.string.ble_please_try_again);
                                message = message + " (error:" + errorCode + ")";
                                Toast.makeText(wgt_add.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // Kept so the next BLE_ERROR can tell which step failed.
                    preBleStatus = status;
                }
            });
        }

    };
    //endregion

    //region *****OnTouchListener*****
    private final View.OnTouchListener scrollTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false, so the HorizontalScrollView still scrolls. MOVE and UP each queue a
            // message carrying the view id after 100 ms, and every queued message is handled.
            int action = event.getAction();
            switch (action) {
                //如果移動或離開Touch，延遲送出更新訊號
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    handler.sendMessageDelayed(handler.obtainMessage(v.getId()), 100);
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    /**
     * Consumes every touch event, so the ruler cannot be dragged; it is only moved by code.
     */
    private final View.OnTouchListener scrollTouchDisable = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    /**
     * Runs on the main looper, and msg.what holds the ruler's view id. It reads scrollX, turns it
     * into a one-decimal value and writes that into the ruler's field. It recomputes the fields
     * that depend on it, then posts again every 100 ms while scrollX keeps changing, so a fling
     * ends on its final value.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.hsv_wgtWeightRuler || msg.what == R.id.hsv_wgtBodyFatRuler || msg.what == R.id.hsv_wgtWaterRuler || msg.what == R.id.hsv_wgtMuscleRuler || msg.what == R.id.hsv_wgtBoneRuler || msg.what == R.id.hsv_wgtVfatLevelRuler) {//依尺規位置更新資料
                // Example at 320 dpi: a scrollX of 7250 gives "72.5".
                String scrollNumStr = getScrollNum("" + findViewById(msg.what).getScrollX());
                if (msg.what == R.id.hsv_wgtWeightRuler) {
                    if (!strHeight.equals("") || !scrollNumStr.equals("")) {
                        // The ruler value is in the display unit. It is converted to unit 0 for
                        // BMI, muscle rate and protein.
                        tx_Weight.setText(scrollNumStr);//體重

                        //體重要另外經過轉換，因為有lb的存在
                        String floatWeightText = String.valueOf(CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(scrollNumStr)));

                        //BMI
                        double newBMI = commonfun.getBMI(strHeight, floatWeightText);
                        String bmiMessage = commonfun.getBmiMessage(wgt_add.this, newBMI, isMale, mAge);
                        setBMIWarningMsgColor(bmiMessage);
                        tx_wgtBMI.setText(bmiMessage);
                        //FM
                        String bodyFatStr = tx_BodyFat.getText().toString();
                        // Fat mass uses the display-unit ruler value so it matches the unit label
                        // appended below.
                        String fmString2 = getResources().getString(R.string.fat_mass) + "(FM): " + getFatMassValue(Float.parseFloat(scrollNumStr), Float.parseFloat(bodyFatStr));
                        if (unitType == 0) {
                            fmString2 = fmString2 + getResources().getString(R.string.kilogram);
                        } else if (unitType == 1) {
                            fmString2 = fmString2 + getResources().getString(R.string.lb);
                        }
                        tx_FatMass.setText(fmString2);
                        //肌肉率
                        String muscleStr = tx_wgtMuscle.getText().toString();
                        float muscleFVal = CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(muscleStr));
                        String muscleRateString = getMuscleRate(Float.parseFloat(floatWeightText), muscleFVal);
                        muscleRateString = getResources().getString(R.string.muscle_rate) + "："
                                + muscleRateString + "%";
                        tx_muscleRate.setText(muscleRateString);
                        //蛋白質
                        String waterStr = tx_wgtWater.getText().toString();
                        String proteinStr = getProteinValue(Float.parseFloat(floatWeightText), muscleFVal,
                                Float.parseFloat(waterStr));
                        tx_wgtProtein.setText(proteinStr);
                        //蛋白質警語
                        setProteinWarningMsgColor(proteinStr);
                        //蛋白質表尺
                        DisplayMetrics metris = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metris);
                        float parameter0 = metris.densityDpi * 50 / 160f;
                        ((HorizontalScrollView) (findViewById(R.id.hsv_wgtProteinRuler))).smoothScrollTo((int) (Float.parseFloat(proteinStr) * parameter0), 0);
                    }

                } else if (msg.what == R.id.hsv_wgtBodyFatRuler) {//體脂率
                    // Body fat changes only the fat-mass text and the warning colours.
                    tx_BodyFat.setText(scrollNumStr);
                    setBodyFatWarningMessageColor(scrollNumStr);
                    //FM
                    String weightText = tx_Weight.getText().toString();
                    String fmString3 = getResources().getString(R.string.fat_mass) + "(FM): " + getFatMassValue(Float.parseFloat(weightText), Float.parseFloat(scrollNumStr));
                    if (unitType == 0) {
                        fmString3 = fmString3 + getResources().getString(R.string.kilogram);
                    } else if (unitType == 1) {
                        fmString3 = fmString3 + getResources().getString(R.string.lb);
                    }
                    tx_FatMass.setText(fmString3);
                } else if (msg.what == R.id.hsv_wgtWaterRuler) {//水份
                    // Water changes only protein, computed with weight and muscle converted to
                    // unit 0.
                    tx_wgtWater.setText(scrollNumStr);
                    //蛋白質
                    String weightStr2 = tx_Weight.getText().toString();
                    float weightFVal = CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(weightStr2));
                    String muscleStr2 = tx_wgtMuscle.getText().toString();
                    float muscleFVal = CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(muscleStr2));
                    String proteinStr = getProteinValue(weightFVal, muscleFVal,
                            Float.parseFloat(scrollNumStr));
                    tx_wgtProtein.setText(proteinStr);
                    //蛋白質警語
                    setProteinWarningMsgColor(proteinStr);
                    //蛋白質表尺
                    DisplayMetrics metris = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metris);
                    float parameter0 = metris.densityDpi * 50 / 160f;
                    ((HorizontalScrollView) (findViewById(R.id.hsv_wgtProteinRuler))).smoothScrollTo((int) (Float.parseFloat(proteinStr) * parameter0), 0);
                } else if (msg.what == R.id.hsv_wgtMuscleRuler) {//肌肉量
                    // Muscle changes the muscle rate and protein, both computed from unit-0
                    // values.
                    tx_wgtMuscle.setText(scrollNumStr);
                    //肌肉率
                    String weightStr = tx_Weight.getText().toString();
                    float weightFVal = CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(weightStr));
                    float floatMuscleText = CommonFunction.conversionWeightUnit(unitType, 0, Float.parseFloat(scrollNumStr));

                    String muscleRateString = getMuscleRate(weightFVal, floatMuscleText);
                    muscleRateString = getResources().getString(R.string.muscle_rate) + "："
                            + muscleRateString + "%";
                    tx_muscleRate.setText(muscleRateString);
                    //蛋白質
                    String waterStr = tx_wgtWater.getText().toString();
                    String proteinStr = getProteinValue(weightFVal, floatMuscleText,
                            Float.parseFloat(waterStr));
                    tx_wgtProtein.setText(proteinStr);
                    //蛋白質警語
                    setProteinWarningMsgColor(proteinStr);
                    //蛋白質表尺
                    DisplayMetrics metris = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metris);
                    float parameter0 = metris.densityDpi * 50 / 160f;
                    ((HorizontalScrollView) (findViewById(R.id.hsv_wgtProteinRuler))).smoothScrollTo((int) (Float.parseFloat(proteinStr) * parameter0), 0);
                } else if (msg.what == R.id.hsv_wgtBoneRuler) {//骨量
                    // Bone and visceral fat update only their own text; visceral fat also
                    // recolours its text.
                    tx_wgtBone.setText(scrollNumStr);
                } else if (msg.what == R.id.hsv_wgtVfatLevelRuler) {//內脂
                    tx_wgtVisceralFatLevel.setText(scrollNumStr);
                    setVFLWarningMsgColor(scrollNumStr);
                }

                // isScrolling also stores scrollX in position. Polling stops once two reads 100 ms
                // apart match. position is shared, so moving two rulers at once mixes their
                // readings.
                if (isScrolling(findViewById(msg.what).getScrollX())) {//如果尺規X軸位置不同
                    position = findViewById(msg.what).getScrollX();
                    sendMessageDelayed(handler.obtainMessage(msg.what), 100);
                }
            }
        }
    };
    //endregion

    //region *****update measure result *****
    private void Back(String message) {
        // New mode reloads the newest record, updates the counts and weekly rate, and shows the
        // message dialog, whose OK releases the save lock. Edit mode goes back to the list and
        // shows the message as a toast.
        if (NewOrEdit) {
            setNotUploadCount();
            updateReachedRate();
            WeightRecord rec = getNewestRecord();
            String strTime = rec.getDate();
            // The default record from getNewestRecord has an empty date, which splits into one
            // part and is kept as is.
            if (strTime.split(":").length >= 3) {
                String[] array = strTime.split(":");
                strTime = array[0] + ":" + array[1];
            }
            //refresh ruler and data
            refreshRecordView(strTime, rec);
            if (message.length() > 0) {
                AlertDialog aD = getAlertMessageDialog(message);
                aD.setCancelable(false);
                aD.setCanceledOnTouchOutside(false);
                aD.show();
            }
        } else {//如果是從歷史記錄跳轉過來
            Intent intent = new Intent();
            intent.setClass(wgt_add.this, wgt_refresh_swipe_list.class);
            intent.putExtra("NewOrEdit", false);
            startActivity(intent);
            finish();
            Toast.makeText(wgt_add.this, message, Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region *****insert & upload area*****
    /**
     * 檢查資料及儲存
     */
    private void checkDeviceAndSaveData(IHealthData HD, String macAddress) {
        //日期
        GetDateTimeUtil g = new GetDateTimeUtil();
        // Builds an automatic record from the scale values, timed now and always with status "A",
        // whatever NewOrEdit is. Server id "0" makes uploadData add it as new. No unit conversion
        // is applied to the scale values.
        String dateTime = GetDateTimeUtil.getDateTime() + ":" + g.getSecond() + "." + g.getMilliSecond();
        WeightRecord rec = new WeightRecord();
        rec.setUserId(userinfo.getUserId());
        rec.setDate(dateTime);
        rec.setWeight(String.valueOf(HD.getKWeight()));
        rec.setBodyFat(String.valueOf(HD.getBf()));
        rec.setWaistLine("0");
        rec.setButtock("0");
        rec.setBone(String.valueOf(HD.getBone()));
        rec.setMuscle(String.valueOf(HD.getMuscle()));
        rec.setWater(String.valueOf(HD.getWater()));
        rec.setUpdateFlag(1);
        rec.setServerID("0");
        rec.setImpedance(String.valueOf(HD.getImpedance()));
        rec.setBasalMetabolism(String.valueOf(HD.getBMR()));
        rec.setVisceralFatLevel(String.valueOf(HD.getVisceralFatLevel()));
        rec.setStatus("A");
        rec.setAutoMeasure("Y");
        rec.setMacAddress(macAddress);
        rec.setLastUpdate("");
        // Protein, metabolism power, muscle rate and fat mass are derived here from the reading.
        // getMetabolismPower converts the weight to unitType first.
        rec.setProtein(getProteinValue(HD.getKWeight(), HD.getMuscle(), HD.getWater()));
        rec.setPhysicalAge("0");
        rec.setDeviceType("NP");
        rec.setMetabolismPower(getMetabolismPower(HD.getBMR(), HD.getKWeight()));
        //肌肉量%
        String muscleRate = getMuscleRate(HD.getKWeight(), HD.getMuscle());
        rec.setMuscleRate(muscleRate);
        //體脂肪量(原始值)
        rec.setBodyFatWeight(getFatMassValue(HD.getKWeight(), HD.getBf()));
        //BMI
        double bmi = commonfun.getBMI(strHeight, String.valueOf(HD.getKWeight()));
        rec.setBMI(String.valueOf(bmi));
        //insert data
        insertWeightData(rec);
    }

    /**
     * 新增資料，儲存至本地資料庫及上傳遠端
     */
    private void insertWeightData(WeightRecord record) {
        // Saves locally first. On failure it releases the save lock and stops, with no refresh or
        // upload. On success Back refreshes the screen, and then, if online, every pending record
        // is uploaded, including this one.
        SaveInLocal(record);
        if (!isLocalSaved) {
            isManualSaved = false;
            return;
        }
        Back(getString(R.string.save_success));
        if (commonfun.haveInternet(this)) {
            uploadData();
        }
    }

    /**
     * 儲存到本地資料庫
     */
    private void SaveInLocal(WeightRecord record) {
        // A recordId above 0 updates that row; -1 or 0 inserts a new one. Any exception, including
        // one from the user weight update, ends in a toast.
        try {
            isLocalSaved = false;
            int recodeId = getIntent().getIntExtra("recordId", -1);
            if (recodeId > 0) {
                record.setRecordId(recodeId);
                recordDao.updateWeightRecordByRecordId(record);
            } else {
                recordDao.insertWeightRecord(record);
            }
            // Set before updateUserWeight, so a failure in that call still counts as a stored
            // record.
            isLocalSaved = true;
            dbHelper.updateUserWeight(userinfo.getUserId(), record.getWeight());
        } catch (Exception e) {
            // Errors are shown as a toast and not rethrown. The caller goes on to Back and the
            // upload only if the record was stored.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    //region *****upload area*****
    /**
     * 上傳資料
     */
    private void uploadData() {
        // Reads every record not yet uploaded. Nothing is done when there are none or when an
        // upload chain is already running.
        final WeightRecord[] allNotUploadData = recordDao.getNotUploadWeightRecordByUserId(userinfo.getUserId());
        if (allNotUploadData != null && allNotUploadData.length != 0) {
            // The static flag is shared with every other user of MeasurementAPI. It is cleared
            // only when the last record's callback in this chain runs.
            if (MeasurementAPI.isRecordUploading)
                return;
            MeasurementAPI.isRecordUploading = true;
            // The fourth argument is the last index, not the length. For 3 pending records it is
            // 2, and uploads run for indexes 0, 1 and 2.
            uploadData(allNotUploadData, userinfo.getUserName(), userinfo.getUserPwd(), allNotUploadData.length - 1, 0);
        }
    }

    /**
     * 上傳資料-遞迴
     */
    private void uploadData(final WeightRecord[] records, final String userName, final String pwd, final int arrayLength, final int count) {
        // The next record is sent from inside the previous request's callback, so records go one
        // at a time in array order. The chain moves on whether a request succeeded or not.
        final WeightRecord record = records[count];
        SoapRequestFinish o = new SoapRequestFinish() {
            @Override
            public void onRequestFinish(String requestName, String resultCode, HashMap<String, Object> dataMap) {
                // Success needs result code "0" and a server id other than "-1". The id is then
                // stored and the flag set to 0; otherwise the record stays pending for a later
                // upload.
                if ("0".equals(resultCode)) {
                    String serverId = (String) dataMap.get("serverId");
                    if (!"-1".equals(serverId)) {
                        record.setServerID(serverId);
                        record.setUpdateFlag(0);
                        recordDao.updateWeightRecordByRecordId(record);
                    }
                }
                if (arrayLength != count) {
                    uploadData(records, userName, pwd, arrayLength, count + 1);
                } else {
                    MeasurementAPI.isRecordUploading = false;
                    setNotUploadCount();
                }
            }
        };
        String serverID = record.getServerID();
        // An empty or "0" server id is sent as a new record, using the localized API when the
        // theme supports it. Any other id is sent as an update.
        if (serverID.length() == 0 || "0".equals(serverID)) {//尚無server id，新增資料
            if (CustomThemeHelper.getInstance().supportL10N()) {
                measurementAPI.addRecordL10NV2(userName, pwd, record, o);
            } else {
                measurementAPI.addRecordV7(userName, pwd, record, o);
            }
        } else {
            measurementAPI.updateRecordV5(userName, pwd, record, o);
        }
    }
    //endregion

    //region *****update position ,calculate and checkinterval*****
    private boolean isScrolling(int scrollX) {
        // Returns true when scrollX differs from the last value seen, and stores it. Example: 7250
        // then 7300 gives true; 7300 again gives false.
        boolean flag = scrollX != position;
        position = scrollX;
        return flag;
    }

    /**
     * Inverse of the ruler offset: scrollX × 160 / (densityDpi × 50). At 320 dpi, 7250 × 160 /
     * 16000 gives "72.5".
     */
    private String getScrollNum(String scrollX) {
        DisplayMetrics metris = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metris);
        int parameter = metris.densityDpi * 50;
        float numf = (Float.parseFloat(scrollX) * 160) / parameter;
        return String.format(Locale.US, "%.1f", numf);
    }

    /**
     * Weight 0 or less gives "0". The result is clamped: 0 or below gives "0", and 97.4 or above
     * gives "97.4".
     */
    private String getProteinValue(float weight, float muscle, float bodyWater) {
        if (weight <= 0) {
            return "0";
        }
        // Example: weight 70, muscle 50 and water 55 %: 50 − 38.5 = 11.5, then 11.5 / 70 × 100 =
        // 16.4.
        float result = (muscle - ((bodyWater / 100) * weight)) / weight * 100;
        if (result <= 0) {
            return "0";
        } else if (result >= 97.4) {
            return "97.4";
        } else {
            return String.format(Locale.US, "%.1f", result);
        }
    }

    /**
     * Weight 0 or less gives "0". Example: muscle 50 with weight 70 gives "71.4".
     */
    private String getMuscleRate(float weight, float muscle) {
        if (weight <= 0) {
            return "0";
        }
        return String.format(Locale.US, "%.1f", muscle / weight * 100);
    }

    /**
     * There is no guard. Example: 70 with 20 % gives "14.0"; a weight of 0 gives "0.0".
     */
    private String getFatMassValue(float weight, float bodyFat) {
        return String.format(Locale.US, "%.1f", weight * bodyFat / 100.0);
    }

    //基礎代謝/體重=MP
    private String getMetabolismPower(float bmr, float weight) {
        // The weight is converted to unitType first; a raw weight of 0 gives "0". Example with
        // unitType 0: BMR 1500 and weight 70 gives 21.43, which is ×10 and rounded to 214, then
        // /10 to "21.4".
        float floatWeightText = CommonFunction.conversionWeightUnit(0, unitType, weight);
        if (weight == 0) {
            return "0";
        }
        return String.valueOf((float) Math.round(bmr / floatWeightText * 10) / 10);
    }
    //endregion
}
