/*
 * Runs one screen for entering or editing a single blood glucose record, either by hand through
 * digit and period pickers or by reading a Bluetooth meter. onCreate reads the intent extras,
 * loads the given record or the user's newest record into the views, and prepares the Bluetooth
 * manager. The Bluetooth button goes through permission, location and adapter checks before
 * onBtStart either scans or cancels. A save from the title button and a meter reading both build a
 * record that insertBloodGlucoseData writes to the local database. Back then refreshes or leaves
 * the screen, and when online all pending records are uploaded one by one. Bluetooth progress
 * lives in bleStatus, preBleStatus and blnBtOn, with timed runnables on several handlers that
 * initialBleStatus cancels and resets together.
 */
package tw.com.lanritro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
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
import com.meldarix.api.BloodPressureData;
import com.meldarix.api.BluetoothStatus;
import com.meldarix.api.SPO2Data;
import com.meldarix.api.TemperatureData;
import com.meldarix.api.WeightScaleData;
import com.meldarix.bloodglucose.BG5228BleDevice;
import com.meldarix.bloodglucose.BGM902BleDevice;
import com.meldarix.bloodglucose.GLM76BleDevice;
import com.landaNix.picker.DateTimePicker;
import com.landaNix.picker.GLU_FourItemPicker;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.BloodSugarAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.BloodGlucoseDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;
import tw.com.lanleto.R;

/**
 * Glucose values are always stored as mg/dL strings whatever unit is shown; UnitType only changes
 * how the pickers display digits and how a manual save reads them back.
 */
public class NewOrEditBloodglucose2 extends MainActivity {
    private static final String TAG = "NewOrEditBloodglucose2";

    /**
     * Sixteen localized measurement period labels, indexed by the value saved as a record's
     * measure period and filled in setPeriodStrArray. The field is static, so every instance
     * overwrites the same array.
     */
    public static String[] strPeriod;
    /**
     * Holds only the last three labels of strPeriod, shown in wvTime; picker position p
     * corresponds to strPeriod index p + 13.
     */
    public static String[] strPeriod2;

    /**
     * True when the screen creates a new record, false when it edits one from the list; it decides
     * the title, view visibility, the saved status A or U, and where Back and onBackPressed lead.
     */
    private boolean NewOrEdit = true;
    /**
     * Holds the latest meter reading; each glucose callback overwrites it before a record is built
     * from its GLU value.
     */
    private final BloodGlucoseData bleGluData = new BloodGlucoseData();

    //	UI
    private TextView tvNotUploadCount;
    private TextView tvReachedRate;

    private ProgressDialog waitProgressDialog;

    /**
     * Read once in onCreate; refreshRecordView uses it to split a value into picker digits, and a
     * manual save uses it to turn those digits back into mg/dL.
     */
    private int UnitType;

    private TextView tvDate;

    private GLU_FourItemPicker gluValuePickerView;
    private TextView tvGluWarningMessage;
    private NumberPicker wvTime;
    private TextView tvGluRemark;

    //	###藍牙相關
    private BLEManager mBLEManager;
    /**
     * Server id of the edited record, or 0 for a new one; a saved record with 0 is later sent with
     * addRecordV2, any other with updateRecordV2.
     */
    private int ServerId = 0;
    private ImageButton btnBle;
    /**
     * Index into strPeriod of the chosen period, kept between 13 and 15 by the picker listener and
     * refreshRecordView; both manual and meter saves store it as the measure period.
     */
    private int wvTimeIndex = 0;
    /**
     * True from the moment a scan is started until initialBleStatus resets it; onBtStart uses it
     * to toggle between starting and cancelling, and the status callback ignores most events while
     * it is false.
     */
    private boolean blnBtOn = false;
    /**
     * Counts rnbReScan runs since the last scan start; the fourth run ends the search.
     */
    private int intScanRepeaterCount;   //掃描次數
    /**
     * Set only by cancelBle during a scan, after initialBleStatus has cleared it, so that for the
     * next three seconds a late CONNECTED event closes the link instead of starting a reading.
     */
    private boolean waitCancelFlag = false;
    /**
     * Counts rnbWaitDisconnect runs; reset to 0 in initialBleStatus.
     */
    private int intDisconnectCount;
    /**
     * Cleared on each new connection and set by the first glucose reading, so only one record per
     * connection is saved and an error after that reading shows no failure toast.
     */
    private boolean bleGetNewData = false;
    /**
     * Progress dialog for searching or receiving, with a cancel button; replaced with a new dialog
     * each time showBTProgressDialog runs.
     */
    private AlertDialog btProgressDialog;
    /**
     * Latest status from the manager callback, also set directly here when a scan starts or the
     * session is reset.
     */
    private BluetoothStatus bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
    /**
     * Status from the previous handled callback, used to tell a normal disconnect after a
     * connection apart from a failed attempt.
     */
    private BluetoothStatus preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
    /**
     * Three of these handlers are replaced with new instances when their runnable is scheduled, so
     * removeCallbacks only reaches a runnable posted on the instance currently held in the field.
     */
    private Handler waitDisconnectHandler = new Handler();
    private final Handler scanHandler = new Handler();
    private Handler waitConnectHandler = new Handler();
    private final Handler mHandler = new Handler();
    private Handler waitCancelHandler = new Handler();

    /**
     * Local database access for glucose records, obtained in onCreate and used for loading,
     * saving, counting and building the upload queue.
     */
    private BloodGlucoseDao recordDao;
    private boolean isManualSaved = false;

    /* API */
    private final BloodSugarAPI bloodSugarAPI = SoapProvider.getInstance().getBloodSugarAPI();
    /**
     * Created in onCreate with the three result callbacks below; it drives the permission,
     * location and Bluetooth enable prompts that lead to onBtStart or initialBleScan.
     */
    private PermissionRequestHelper permissionRequestHelper;

    /**
     * Everything after setContentView sits in one try block, so an exception in any step is only
     * logged through sendErrLog and the steps after it are skipped.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView; the returned flag tells
        // initTitleBar whether the custom title is available.
        boolean useCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.glu_add2);

        try {
            recordDao = DatabaseProvider.getInstance().getBloodGlucoseDao();

            Intent intent = getIntent();
            //取得是否為新增資料
            NewOrEdit = intent.getBooleanExtra("NewOrEdit", true);

            String autoMeasure = intent.getStringExtra("autoMeasure");
            // Only the exact string Y marks a meter-made record; a missing extra counts as a
            // manual record.
            boolean isAutoMeasured = autoMeasure != null && autoMeasure.equals("Y");
            boolean isNewRecord = NewOrEdit;
            String title, rightButtonTitle;
            // A new record shows a save button only when the theme allows manual saving; an edited
            // one shows it unless it came from a meter and the theme forbids changing such
            // records.
            if (isNewRecord) {
                title = getString(R.string.strNewGLURecord);
                rightButtonTitle = CustomThemeHelper.getInstance().supportRecordManualSave() ? getString(R.string.strSave) : "";
            } else {
                title = getString(R.string.strEditGLURecord);
                rightButtonTitle = (!isAutoMeasured || CustomThemeHelper.getInstance().supportAutoRecordModify()) ?
                    getString(R.string.strSave)
                    : "";
            }
            initTitleBar(useCustomTitle, title,
                rightButtonTitle,
                isNewRecord,
                isNewRecord,
                false,
                true,
                !isNewRecord);

            UnitType = getSharedPreferences("MeasureUnit", MODE_PRIVATE).getInt("gluUnit", 0);//0=mg/dl 1=mmol/L

            setPeriodStrArray();
            // The second argument makes the form read-only for meter-made records that the theme
            // does not allow to be changed.
            findViewsAndObjectInitialSet(isNewRecord, isAutoMeasured && !CustomThemeHelper.getInstance().supportAutoRecordModify());

            BloodGlucoseData recentRecord;
            // With no recordId extra the form is prefilled from the newest record and saves as new
            // with server id 0; otherwise the given record is loaded and its server id kept for
            // the later upload.
            int recordId = getIntent().getIntExtra("recordId", -1);
            if (recordId == -1) {
                recentRecord = getNewestRecord();
                ServerId = 0;
            } else {
                recentRecord = recordDao.getBloodGlucoseRecordByRecordId(recordId);
                ServerId = recentRecord.getServerId();
            }
            String recordDateTime = recentRecord.getDate();
            // Drops seconds and milliseconds: a stored time ending in 08:05:12.345 splits into
            // three parts on colons and is rebuilt as ending in 08:05, the precision tvDate shows.
            if (recordDateTime != null && recordDateTime.split(":").length >= 3) {
                recordDateTime = recordDateTime.split(":")[0] + ":" + recordDateTime.split(":")[1];
            }
            refreshRecordView(recordDateTime, recentRecord);

            //藍芽相關設定
            initialBle();
            //設定未上傳資料筆數
            setNotUploadCount();

            permissionRequestHelper = new PermissionRequestHelper(this, onPermissionResult);
            permissionRequestHelper.setOnGPSEnableResult(onGPSEnableResult);
            permissionRequestHelper.setOnBluetoothEnableResult(onBluetoothEnableResult);
        } catch (Exception e) {
            commonfun.sendErrLog(e, this, TAG + " onCreate Exception");
        }
    }

    private void setPeriodStrArray() {
        // Order matters, because positions are stored as measure period values and indexes 13 to
        // 15 must stay the three labels that strPeriod2 repeats.
        strPeriod = new String[]{
            getResources().getString(R.string.morning_time),
            getResources().getString(R.string.before_breakfast),
            getResources().getString(R.string.after_breakfast),
            getResources().getString(R.string.before_lunch),
            getResources().getString(R.string.after_lunch),
            getResources().getString(R.string.before_dinner),
            getResources().getString(R.string.after_dinner),
            getResources().getString(R.string.before_snack),
            getResources().getString(R.string.after_snack),
            getResources().getString(R.string.before_exercise),
            getResources().getString(R.string.during_exercise),
            getResources().getString(R.string.after_exercise),
            getResources().getString(R.string.before_sleep),
            getResources().getString(R.string.stomach_empty),
            getResources().getString(R.string.before_meal),
            getResources().getString(R.string.after_meal)
        };

        strPeriod2 = new String[]{
            getResources().getString(R.string.stomach_empty),
            getResources().getString(R.string.before_meal),
            getResources().getString(R.string.after_meal)
        };
    }

    /**
     * Binds views and sets their visibility by mode; readOnly disables every input and skips the
     * scroll listener, so no value limits are applied to the wheels.
     */
    private void findViewsAndObjectInitialSet(boolean isNewRecord, boolean readOnly) {
        LinearLayout llMessage = findViewById(R.id.linearLayout_note);
        // Tapping the note row opens the glucose information screen.
        llMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewOrEditBloodglucose2.this, GLUInfoActivity.class);
                startActivity(intent);
            }
        });

        tvNotUploadCount = findViewById(R.id.tvHeader);
        initSubTitleStyle(tvNotUploadCount);
        tvReachedRate = findViewById(R.id.textView_reachedRate);
        btnBle = findViewById(R.id.bt_glu);
        LinearLayout llTabbar = findViewById(R.id.ll_tabbar);
        initBottomTabBar(llTabbar);
        // Only a new record shows the weekly rate, the Bluetooth button and the tab bar; when
        // editing, the Bluetooth button is INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        if (isNewRecord) {
            tvReachedRate.setVisibility(View.VISIBLE);
            btnBle.setVisibility(View.VISIBLE);
            llTabbar.setVisibility(View.VISIBLE);
        } else {
            tvReachedRate.setVisibility(View.GONE);
            btnBle.setVisibility(View.INVISIBLE);
            llTabbar.setVisibility(View.GONE);
        }

        int rowTextColor = CustomThemeHelper.getInstance().getColor("color_record_text",
            ContextCompat.getColor(this, R.color.theme_record_text_color));
        tvDate = findViewById(R.id.tv_Date);
        tvDate.setTextColor(rowTextColor);

        tvGluWarningMessage = findViewById(R.id.tx_gluWarningMessage);
        gluValuePickerView = findViewById(R.id.DatePicker_glu);
        wvTime = findViewById(R.id.wv_time);
        tvGluRemark = findViewById(R.id.GLUremark);

        if (readOnly) {
            tvDate.setEnabled(false);
            tvGluRemark.setEnabled(false);
            gluValuePickerView.setItemEnable(false, false, false, false);
            wvTime.setEnabled(false);
        } else {
            gluValuePickerView.addScrollFinishListener(onScrollFinish);
        }

        // Blocks focus on the picker's text field so the period can only be chosen by scrolling,
        // not typed.
        wvTime.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        wvTime.setDisplayedValues(strPeriod2);
        wvTime.setMinValue(0);
        wvTime.setMaxValue(strPeriod2.length - 1);
        wvTime.setWrapSelectorWheel(false);
        // Setting the value in code does not fire the change listener, so wvTimeIndex is set by
        // hand to match: position 1 is before meal, strPeriod index 14.
        wvTime.setValue(1);
        wvTimeIndex = 14;
        wvTime.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                // Maps picker positions 0, 1 and 2 to strPeriod indexes 13, 14 and 15.
                wvTimeIndex = wvTime.getValue() + 13;
            }
        });

        // Non-cancelable spinner shown during the three second wait after a scan is cancelled.
        waitProgressDialog = new ProgressDialog(this);
        waitProgressDialog.setMessage(getResources().getString(R.string.processing));
        waitProgressDialog.setCancelable(false);

        int unitTextBackground = CustomThemeHelper.getInstance().getColor("color_record_unit_background",
            ContextCompat.getColor(this, R.color.theme_record_unit_background_color));
        findViewById(R.id.tvFoodName).setBackgroundColor(unitTextBackground);
        findViewById(R.id.tvGlucose).setBackgroundColor(unitTextBackground);
        TextView tvUnit = findViewById(R.id.tvUnit);
        tvUnit.setBackgroundColor(unitTextBackground);
        // Any other unit value leaves the layout's default unit text in place.
        if (UnitType == 0) {
            tvUnit.setText(R.string.bg_unit_mg);
        } else if (UnitType == 1) {
            tvUnit.setText(R.string.bg_unit_mmol);
        }
    }

    /**
     * Counts the user's records still waiting for upload and shows the number in the subtitle;
     * called on create, after each save, and after the last upload callback.
     */
    private void setNotUploadCount() {
        int intCount = recordDao.getNotUploadBloodGlucoseRecordCountByUserId(userinfo.getUserId());
        String subTitle = getResources().getString(R.string.GLURecord_) + intCount + getResources().getString(R.string.how_many_not_uploaded);
        tvNotUploadCount.setText(subTitle);
    }

    /**
     * Shows this week's record count as a percentage of the weekly reminder target for item 1,
     * capped at 100.
     */
    private void setBgReachedRate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        // Moves the calendar to midnight so the formatted dates cover whole days.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        // Moves to the first day of the current week as defined by the device locale, for example
        // Sunday or Monday.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());//這周第一天
        String dateStartThisWeek = sdf.format(calendar.getTime());

        //計算這周最後一天
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        // One week ahead and one day back gives the last day of the same week, so the interval
        // query spans seven dates.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        String dateEndThisWeek = sdf.format(calendar.getTime());

        int intWeekGlu = recordDao.getBloodGlucoseRecordCountByIntervalTime(
            userinfo.getUserId(), dateStartThisWeek, dateEndThisWeek);

        String itemNum = "1";
        int reminderCount = dbHelper.getReminderSetting(itemNum);
        // For example, 3 records against a target of 7 give 42.857, shown as 42.9%, and 9 against
        // 7 give 128.6, capped to 100.0%. A target of 0 gives a non-finite quotient, but that case
        // prints 0.0% below instead.
        float reachedRate = intWeekGlu * 100.0f / reminderCount;
        if (reachedRate > 100) reachedRate = 100;

        String text = getResources().getString(R.string.week_achieved) + ": ";
        if (reminderCount > 0) {
            text += String.format(Locale.US, "%.1f", reachedRate) + "%";
        } else {
            text += "0.0%";
        }
        tvReachedRate.setText(text);
    }

    /**
     * Returns the newest stored record or, with no records yet, a new object with an empty date,
     * value 222.0 and period 13, so the form still has values to show. The empty date leaves
     * tvDate blank, which makes a save use the current time and keeps setGluWarningMsg silent.
     */
    private BloodGlucoseData getNewestRecord() {
        BloodGlucoseData recentRecord = recordDao.getBloodGlucoseRecordNewestByUserId(userinfo.getUserId());//資料庫最新一筆
        if (recentRecord == null) {     //血糖尚無紀錄
            recentRecord = new BloodGlucoseData();
            recentRecord.setDate("");
            recentRecord.setGLU("222.0");   //預設資料
            recentRecord.setMeasurePeriod("13");
        }
        return recentRecord;
    }

    /**
     * Fills the form from a record: date text, period picker, remark, the four value digits, and
     * the warning line.
     */
    private void refreshRecordView(String date, BloodGlucoseData record) {
        tvDate.setText(date);
        int periodIndex = record.getMeasurePeriodIndex();
        // Period values below 13 are shown as 13, the empty stomach entry, since wvTime only holds
        // indexes 13 to 15; wvTimeIndex takes the same adjusted value.
        if (periodIndex < 13) periodIndex = 13;
        wvTime.setValue(periodIndex - 13);
        wvTimeIndex = periodIndex;

        tvGluRemark.setText(record.getRemark());
        String glu;
        // In mmol/L mode the stored mg/dL string is converted first, so the digits shown are the
        // converted ones.
        if (UnitType == 1) {
            glu = getUnit_mmol(record.getGLU());
        } else {
            glu = record.getGLU();
        }

        int Value1 = 0, Value2 = 0, Value3 = 0, Value4 = 0;
        // The integer part is placed right-aligned in the first three digits and the first decimal
        // goes to the fourth: 222.0 gives 2, 2, 2, 0 and 12.3 gives 0, 1, 2, 3. An integer part
        // with four or more digits, or none, is only logged and leaves the first three at 0.
        String[] array = glu.split("\\.");
        if (array[0].length() == 3) {    //百位數
            Value1 = Integer.parseInt(String.valueOf(array[0].charAt(0)));
            Value2 = Integer.parseInt(String.valueOf(array[0].charAt(1)));
            Value3 = Integer.parseInt(String.valueOf(array[0].charAt(2)));
        } else if (array[0].length() == 2) { //十位數
            Value1 = 0;
            Value2 = Integer.parseInt(String.valueOf(array[0].charAt(0)));
            Value3 = Integer.parseInt(String.valueOf(array[0].charAt(1)));
        } else if (array[0].length() == 1) { //個位數
            Value1 = 0;
            Value2 = 0;
            Value3 = Integer.parseInt(String.valueOf(array[0].charAt(0)));
        } else {
            Log.d(TAG, "GLU 格式不正確");
        }
        //小數
        if (array.length > 1)
            Value4 = Integer.parseInt(String.valueOf((array[1].charAt(0))));

        gluValuePickerView.setItem(Value1, Value2, Value3, Value4);
        setGluWarningMsg(record);
    }

    //mg/dL to mmol/L
    private String getUnit_mmol(String mg) {
        // Divides by 18 and rounds to one decimal: 222 / 18 is 12.333, times 10 is 123.33,
        // Math.round gives 123, and dividing by 10 returns 12.3.
        float x_mmol = (Float.parseFloat(mg) / 18);
        //四捨五入，取至小數第一位
        float x_form = (float) (Math.round(x_mmol * 10)) / 10;
        return String.valueOf(x_form);
    }

    //    立即顯示高低血糖訊息
    private void setGluWarningMsg(BloodGlucoseData record) {
        // Clears the message first so a record that does not qualify shows nothing.
        tvGluWarningMessage.setText("");
        if (record == null) return;
        String recordDate = record.getDate();
        if (recordDate != null) {
            if (recordDate.length() == 0) return;
        } else return;
        int measurePeriodIndex = record.getMeasurePeriodIndex();
        // Only empty stomach readings, period index 13, are rated, and the stored value is
        // compared in mg/dL whatever the display unit.
        if (measurePeriodIndex != 13) return;
        float blood = Float.parseFloat(record.getGLU());
        String message;
        int textColor;
        // 126 and above gets the diabetes text and 100 up to 126 the prediabetes text, both in the
        // warning color: 110 shows the prediabetes message, 95 the normal one.
        if (blood >= 126) {
            textColor = ContextCompat.getColor(this, R.color.record_warning_text_color);
            message = getString(R.string.glu_diabetes);
        } else if (blood >= 100) {
            textColor = ContextCompat.getColor(this, R.color.record_warning_text_color);
            message = getString(R.string.glu_prediabetes);
        } else {
            textColor = ContextCompat.getColor(this, R.color.record_normal_text_color);
            message = getString(R.string.glu_normal);
        }
        tvGluWarningMessage.setTextColor(textColor);
        tvGluWarningMessage.setText(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The weekly rate is refreshed here rather than in onCreate, so it is also updated each
        // time the screen comes back to the front.
        setBgReachedRate();
    }

    @Override
    protected void goToShare(View view) {
        super.goToShare(view);
        goShare();
    }

    /**
     * Captures the whole window from the drawing cache into a bitmap, writes it as BG_Result.png
     * and shares it; nothing is shared if the file could not be written.
     */
    public void goShare() {
        View v1 = getWindow().getDecorView().getRootView();
        // The drawing cache is switched on only for the copy and switched off again right after.
        v1.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);
        File file = CommonFunction.saveBmpToInternal(this, bmp, "BG_Result.png");
        if (file != null) {
            // Below API 23 a plain file URI is shared; from 23 on, a content URI is built through
            // the file provider authority.
            Uri uri = Build.VERSION.SDK_INT < 23 ? Uri.fromFile(file) : FileProvider.getUriForFile(this, "tw.com.lanleto.fileprovider", file);
            CommonFunction.shareCheckResult(this, uri);
        }
    }

    /**
     * The Bluetooth button toggles: with a session active it cancels, otherwise it registers the
     * meter types and starts a new scan.
     */
    private void onBtStart() {
        if (blnBtOn) {
            cancelBle();
        } else {
            setupBleDevice();
            initialBleScan();
        }
    }

    /**
     * Called after the permission request: all granted leads to a location services check and then
     * onBtStart; a denial with never ask again only shows a toast, and any other denial asks again
     * manually.
     */
    private final PermissionRequestHelper.OnPermissionResult onPermissionResult = new PermissionRequestHelper.OnPermissionResult() {
        @Override
        public void onResult(boolean isAllGranted, boolean isNeverAsk) {
            if (isAllGranted) {
                if (permissionRequestHelper.needRequestForGPS()) {
                    permissionRequestHelper.requestForGpsDialog();
                } else {
                    onBtStart();
                }
            } else {
                if (isNeverAsk) {
                    Toast.makeText(NewOrEditBloodglucose2.this, getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();
                } else {
                    permissionRequestHelper.requestPermissionByManual();
                }
            }
        }
    };

    /**
     * Location services turned on continue to onBtStart; a refusal shows a toast and no scan
     * starts.
     */
    private final PermissionRequestHelper.OnEnableResult onGPSEnableResult = new PermissionRequestHelper.OnEnableResult() {
        @Override
        public void onResult(boolean isEnable) {
            if (isEnable) {
                onBtStart();
            } else {
                Toast.makeText(NewOrEditBloodglucose2.this, R.string.need_turn_on_gps, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Once Bluetooth is switched on, the button is re-enabled and the scan restarts 500 ms later;
     * a refusal leaves everything as it is.
     */
    private final PermissionRequestHelper.OnEnableResult onBluetoothEnableResult = new PermissionRequestHelper.OnEnableResult() {
        @Override
        public void onResult(boolean isEnable) {
            if (isEnable) {
                btnBle.setClickable(true);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        btnBle.setEnabled(true);
                        initialBleScan();
                    }
                }, 500);
            }
        }
    };

    public void onCallBTglu(View v) {
        // API level S and later need the scan and connect permissions along with location; older
        // levels ask only for location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] permissionArray = new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            permissionRequestHelper.setPermissionArray(permissionArray);
            permissionRequestHelper.requestPermissions();
        } else {
            String[] permissionArray = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            permissionRequestHelper.setPermissionArray(permissionArray);
            permissionRequestHelper.requestPermissions();
        }
    }

    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);
        // This guards against a double tap saving twice. The flag is cleared only by the OK button
        // of the success dialog built in getAlertMessageDialog, or by a failed local save.
        if (isManualSaved) return;
        isManualSaved = true;

        String recordTime = tvDate.getText().toString();
        // An empty date falls back to the current time, then the seconds and milliseconds of the
        // moment of saving are appended, so a shown 08:05 is stored with seconds and milliseconds
        // after it.
        if (recordTime.length() == 0) recordTime = GetDateTimeUtil.getDateTime();
        GetDateTimeUtil dt = new GetDateTimeUtil();
        recordTime += ":" + dt.getSecond() + "." + dt.getMilliSecond();
        String itemGluValue;
        if (UnitType == 0) {
            // mg/dL uses only the three integer digits, and the regex drops leading zeros but
            // keeps a single 0: digits 0, 9, 5 give 95 and 0, 0, 0 give 0.
            itemGluValue = String.format(Locale.US, "%s%s%s", gluValuePickerView.getONEIdx(), gluValuePickerView.getTWOIdx(), gluValuePickerView.getTHREEIdx()).replaceFirst("^0+(?!$)", "");
        } else if (UnitType == 1) {
//            mmol/L 轉成mg/dl
            float _mmol = Float.parseFloat(String.format(Locale.US, "%s%s%s.%s",
                gluValuePickerView.getONEIdx(), gluValuePickerView.getTWOIdx(), gluValuePickerView.getTHREEIdx(), gluValuePickerView.getFOURIdx()).replaceFirst("^0+(?!$)", ""));
            // mmol/L digits are read as a decimal and turned back into whole mg/dL: 0, 1, 2, 3
            // gives 12.3, times 18 is 221.4, rounded to 221. A round trip can therefore change the
            // value, since 222 shown as 12.3 saves as 221.
            int mmolToUnit_mg = Math.round(_mmol * 18);
            itemGluValue = String.valueOf(mmolToUnit_mg);
        } else {
            itemGluValue = "0";
        }
        // Backslashes and double quotes are removed from the remark before it is saved.
        String remark = tvGluRemark.getText().toString().replace("\\", "").replace("\"", "");

        BloodGlucoseData bloodGlucoseData = new BloodGlucoseData();
        bloodGlucoseData.setUserId(userinfo.getUserId());
        bloodGlucoseData.setDate(recordTime);
        bloodGlucoseData.setMeasurePeriod(String.valueOf(wvTimeIndex));
        bloodGlucoseData.setGLU(itemGluValue);
        bloodGlucoseData.setRemark(remark);
        // Edits keep the server id loaded in onCreate so the upload updates the server copy; new
        // records carry 0.
        bloodGlucoseData.setServerId(ServerId);
        bloodGlucoseData.setUpdateFlag(1);//1=本地手動新增/編輯 0=已上傳
        bloodGlucoseData.setStatus(NewOrEdit ? "A" : "U");//U=edit, A=add
        bloodGlucoseData.setAutoMeasure("N");
        bloodGlucoseData.setMacAddress("");
        bloodGlucoseData.setDeviceType("");
        if (!NewOrEdit) {
            // An edit passes on the LastUpdate extra the screen was opened with; a new record
            // sends an empty value.
            bloodGlucoseData.setLastUpdate(getIntent().getStringExtra("LastUpdate"));
        } else {
            bloodGlucoseData.setLastUpdate("");
        }

        insertBloodGlucoseData(bloodGlucoseData);
    }

    @Override
    protected void goToHistoryList(View view) {
        // Opens the history list in its new-record mode and closes this screen.
        super.goToHistoryList(view);
        Intent intent = new Intent(this, GLU_refresh_swipe_list.class);
        intent.putExtra("NewOrEdit", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void goToChartActivity(View view) {
        super.goToChartActivity(view);
        startActivity(new Intent(this, GLU_chart3.class));
        finish();
    }

    public void CheckTime(View v) {
        showDateTimeDialogWithWheel();
    }

    protected void showDateTimeDialogWithWheel() {
        String dateTimeText;
        // A new record always starts the picker at the current time, even when tvDate holds the
        // prefilled newest record's time; an edit starts from the shown time.
        if (NewOrEdit) {//新增資料用現在時間
            dateTimeText = GetDateTimeUtil.getDateTime();
        } else {//編輯舊資料
            dateTimeText = tvDate.getText().toString();
            if (dateTimeText.length() == 0) dateTimeText = GetDateTimeUtil.getDateTime();
        }
        final DateTimePicker dt = new DateTimePicker(this, 365, 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.measure_time);
        dt.setDateTime(dateTimeText);
        builder.setView(dt);
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only the submit button writes the chosen time back; cancel leaves tvDate
                // unchanged.
                tvDate.setText(dt.getDateTime());
            }
        });
        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    @Override
    protected void onTitleBackClick(View view) {
        super.onTitleBackClick(view);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back leads to the list when editing and to the main page when adding, and this screen is
        // closed in both cases.
        Intent intent;
        if (!NewOrEdit) {//從list來的
            intent = new Intent(this, GLU_refresh_swipe_list.class);
            intent.putExtra("NewOrEdit", false);
        } else {
            intent = new Intent(this, MyMainPage.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes pending runnables from the current instance of all five handlers before stopping
        // an active scan and closing the manager, so queued retries and timeouts do not run after
        // the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        scanHandler.removeCallbacksAndMessages(null);
        waitDisconnectHandler.removeCallbacksAndMessages(null);
        waitConnectHandler.removeCallbacksAndMessages(null);
        waitCancelHandler.removeCallbacksAndMessages(null);
        if (mBLEManager != null) {
            if (blnBtOn) mBLEManager.scanLeDevice21(false);
            mBLEManager.close();
        }
        super.onDestroy();
    }

    //	STEP1:初始化
    private void initialBle() {
        // Gets the shared manager and registers bleCallback with the application context; without
        // a manager the Bluetooth button is disabled and no scan can start.
        mBLEManager = BLEManager.getInstance();
        if (mBLEManager != null) {
            //callback物件,接收藍芽狀態及資料
            mBLEManager.Initial(getApplicationContext(), bleCallback);
            bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
            preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        } else {
            btnBle.setEnabled(false);
        }
    }

    /*STEP2:加入夾帶的配對機器*/
    private void setupBleDevice() {
        //判斷有無物件
        if (mBLEManager != null) {
            // The device list is cleared and rebuilt on every start, so each of the three glucose
            // meter types is registered once per scan.
            mBLEManager.clearAllDevice();

            //血糖機
            BG5228BleDevice bleDevice01 = new BG5228BleDevice();
            mBLEManager.addDevice(bleDevice01.bleDevice);

            BGM902BleDevice bleDevice10 = new BGM902BleDevice();
            mBLEManager.addDevice(bleDevice10.bleDevice);

            GLM76BleDevice bleDevice2 = new GLM76BleDevice();
            mBLEManager.addDevice(bleDevice2.bleDevice);
        }
    }


    /*STEP3:進行BLE 掃描*/
    private void initialBleScan() {
        if (mBLEManager != null) {
            // Resets both statuses, then checks hardware support and whether Bluetooth is on; if
            // it is off, it asks to enable it, and onBluetoothEnableResult calls back into this
            // method.
            bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
            preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
            if (mBLEManager.isSupportBluetooth()) {
                if (mBLEManager.isBluetoothAvailable()) {
                    btnBle.setEnabled(true);
                    // Scanning starts one second later and only if blnBtOn is still true, so a
                    // cancel within that second prevents it.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (blnBtOn) mBLEManager.scanLeDevice21(true);
                        }
                    }, 1000);

                    // Set here rather than from a callback, so a cancelBle during that first
                    // second already sees SCANNING.
                    bleStatus = BluetoothStatus.BLE_STATUS_SCANNING;//掃描裝置
                    blnBtOn = true;
                    btnBle.setBackgroundResource(R.drawable.bt_button);
                    releaseScreenOn();
                    dismissBTProgressDialog();
                    showBTProgressDialog(getResources().getString(R.string.search_GLU_meter));

                    // 掃描時間計算（掃描1分鐘自動取消）
                    intScanRepeaterCount = 0;
                    // rnbReScan runs at 15, 30, 45 and 60 seconds: the first three restart the
                    // scan and the fourth gives up. A discovered device removes all four.
                    scanHandler.postDelayed(rnbReScan, 15000);
                    scanHandler.postDelayed(rnbReScan, 30000);
                    scanHandler.postDelayed(rnbReScan, 45000);
                    scanHandler.postDelayed(rnbReScan, 60000);
                } else {
                    permissionRequestHelper.requestEnableBluetooth();
                }
            } else {
                btnBle.setEnabled(false);
            }
        } else {
            btnBle.setEnabled(false);
        }
    }

    /**
     * Cancelling a scan stops it, resets everything, and only then sets waitCancelFlag, because
     * initialBleStatus clears it; the wait dialog covers three seconds before rnbWaitCancel closes
     * the manager. A connected session is closed at once, and any other status, such as
     * CONNECTING, changes nothing here.
     */
    private void cancelBle() {
        if (bleStatus == BluetoothStatus.BLE_STATUS_SCANNING) {
            if (mBLEManager != null) mBLEManager.scanLeDevice21(false);
            initialBleStatus();
            waitCancelFlag = true;
            showCancelWaitDialog(3000);
        } else if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTED) {
            if (mBLEManager != null) mBLEManager.close();
            initialBleStatus();
        }
    }

    /**
     * Returns everything to idle: removes the four timed runnables, clears the flags and counters,
     * closes both dialogs and shows the idle button image.
     */
    private void initialBleStatus() {
        btnBle.setEnabled(true);
        intDisconnectCount = 0;
        waitDisconnectHandler.removeCallbacks(rnbWaitDisconnect);
        scanHandler.removeCallbacks(rnbReScan);
        waitCancelHandler.removeCallbacks(rnbWaitCancel);
        waitConnectHandler.removeCallbacks(rnbWaitConnected);
        bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        blnBtOn = false;
        waitCancelFlag = false;
        dismissWaitProgressDialog();
        dismissBTProgressDialog();
        btnBle.setBackgroundResource(R.drawable.bt_button_pressed);
        releaseScreenOn();
    }

    private void releaseScreenOn() {
        // Clears the wake and lock screen window flags; called when a scan starts and on each
        // reset.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs when a digit wheel stops, with the picker's value. In mmol/L mode values outside 1.1 to
     * 33.3 snap to the nearest limit; in mg/dL mode any decimal digit is reset to 0.
     */
    private final GLU_FourItemPicker.OnWheelScrollFinishListener onScrollFinish = new GLU_FourItemPicker.OnWheelScrollFinishListener() {
        @Override
        public void onScrollingFinished(float value) {
            if (UnitType == 1) {
//                判斷mmol/L最大值和最小值
                DecimalFormat df = new DecimalFormat("00.0");
                if (value > 33.3f) {
                    float max = 33.3f;
                    String newValue = df.format(max);
                    int Value1 = Integer.parseInt((String) newValue.subSequence(0, 1));
                    int Value2 = Integer.parseInt((String) newValue.subSequence(1, 2));
                    int Value3 = Integer.parseInt((String) newValue.subSequence(3, 4));
                    gluValuePickerView.setItem(0, Value1, Value2, Value3);
                } else if (value < 1.1f) {
                    float min = 1.1f;
                    String newValue = df.format(min);
                    int Value1 = Integer.parseInt((String) newValue.subSequence(0, 1));
                    int Value2 = Integer.parseInt((String) newValue.subSequence(1, 2));
                    int Value3 = Integer.parseInt((String) newValue.subSequence(3, 4));
                    gluValuePickerView.setItem(0, Value1, Value2, Value3);
                }
            } else if (UnitType == 0) {
                // The float is split at its decimal point: 120.5 gives 5, so the fourth wheel
                // returns to 0, while 120.0 gives 0 and nothing changes.
                String test = String.valueOf(value);
                String[] xx = test.split("\\.");
                String test2 = String.valueOf(xx[1]);
                if (!test2.equals("0")) {
//                    mg/dL 無小數
                    gluValuePickerView.setFOURIdx(0);
                }
            }
        }
    };

    //    ###藍牙相關區塊
    private final Runnable rnbWaitDisconnect = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // First posted 2 s after a reading, then each run reposts itself after 1 s.
                    // Runs 1 to 9 call disconnectDevice and the tenth closes the manager and
                    // resets, about 11 s after the last reading if no disconnect event arrives
                    // first.
                    intDisconnectCount++;
                    if (intDisconnectCount < 10) {
                        if (mBLEManager != null) {
                            mBLEManager.disconnectDevice();
                        }
                        // A new handler is created for each repost, and initialBleStatus removes
                        // the runnable from whichever handler is current.
                        waitDisconnectHandler = new Handler();
                        waitDisconnectHandler.postDelayed(rnbWaitDisconnect, 1000);
                    } else {
                        if (mBLEManager != null) mBLEManager.close();
                        initialBleStatus();
                    }
                }
            });
        }
    };

    private final Runnable rnbReScan = new Runnable() {
        public void run() {
            if (blnBtOn) {
                // Runs 1 to 3 stop the scan and restart it 2, 4 and 6 seconds later if the status
                // is still SCANNING; run 4, at 60 seconds, stops it for good, resets and asks the
                // user to try again. Runs while blnBtOn is false do nothing.
                intScanRepeaterCount++;
                if (intScanRepeaterCount < 4) {
                    mBLEManager.scanLeDevice21(false);
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (bleStatus == BluetoothStatus.BLE_STATUS_SCANNING)
                                mBLEManager.scanLeDevice21(true);
                        }
                    }, intScanRepeaterCount * 1000 * 2);
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mBLEManager != null) mBLEManager.scanLeDevice21(false);
                            initialBleStatus();
                            Toast.makeText(NewOrEditBloodglucose2.this, R.string.ble_please_try_again, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    };

    private final Runnable rnbWaitCancel = new Runnable() {
        public void run() {
            NewOrEditBloodglucose2.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Ends the three second cancel window by closing the manager and resetting,
                    // which also clears waitCancelFlag.
                    if (mBLEManager != null) mBLEManager.close();
                    initialBleStatus();
                }
            });
        }
    };

    private final Runnable rnbWaitConnected = new Runnable() {
        public void run() {
            // Posted 10 s after CONNECTING; if the status has moved on nothing happens, otherwise
            // the attempt is closed and a fresh scan starts 500 ms later.
            if (bleStatus != BluetoothStatus.BLE_STATUS_CONNECTING) return;
            NewOrEditBloodglucose2.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (mBLEManager != null) mBLEManager.close();
                    initialBleStatus();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            initialBleScan();
                        }
                    }, 500);
                }
            });
        }
    };

    /**
     * Receives status changes and readings from the manager; status handling is posted to the UI
     * thread before any view or state is touched.
     */
    private final BleManagerCallback.bleManagerCallback bleCallback = new BleManagerCallback.bleManagerCallback() {
        @Override
        public void onDiscoverDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Any discovery removes the pending rescan and give-up runs, so once a device is seen
            // the 60 second limit no longer applies to that search.
            scanHandler.removeCallbacks(rnbReScan);
        }

        @Override
        public void onUpdateStatus(final BluetoothDevice mDevice, final BluetoothStatus mBleStatus, final int mErrStatus) {
            NewOrEditBloodglucose2.this.runOnUiThread(new Runnable() {
                public void run() {
                    // bleStatus is updated even when Bluetooth is off, so cancelBle sees the
                    // latest state. Transitions are handled only while blnBtOn is true, except a
                    // connection completing during the cancel wait window.
                    bleStatus = mBleStatus;
                    if (!blnBtOn && !(waitCancelFlag && mBleStatus == BluetoothStatus.BLE_STATUS_CONNECTED)) return;
                    // CONNECTING arms a 10 s timeout; CONNECTED cancels it and switches the dialog
                    // to receiving, or closes the link at once during a cancel window.
                    if (mBleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                        waitConnectHandler = new Handler();
                        waitConnectHandler.postDelayed(rnbWaitConnected, 10000);//等待連線計算
                    } else if (mBleStatus == BluetoothStatus.BLE_STATUS_CONNECTED) {
                        waitConnectHandler.removeCallbacks(rnbWaitConnected);
                        if (waitCancelFlag) {
                            if (mBLEManager != null) mBLEManager.close();
                            initialBleStatus();
                            return;
                        } else {
                            // Reset for each connection so the first reading on it will be saved.
                            bleGetNewData = false;
                            dismissBTProgressDialog();
                            showBTProgressDialog(getResources().getString(R.string.receive_gl_data));//初始化取到藍芽資料
                        }
                    } else if (mBleStatus == BluetoothStatus.BLE_STATUS_DISCONNECTED) {
                        // A disconnect right after CONNECTED is treated as the normal end after
                        // data; from any other previous status the session restarts with a new
                        // scan 500 ms later.
                        if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTED) {
                            //正常取完資料中斷連線
                            if (mBLEManager != null) mBLEManager.close();
                            initialBleStatus();
                        } else {
                            //未取到資料，與設備中斷連線
                            if (mBLEManager != null) mBLEManager.close();
                            initialBleStatus();
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    initialBleScan();
                                }
                            }, 500);
                        }
                    } else if (mBleStatus == BluetoothStatus.BLE_ERROR) {
                        // An error while scanning or connecting stops that step and scans again
                        // after 500 ms. An error after connecting shows the error code only if no
                        // reading has arrived; once bleGetNewData is set, the error changes
                        // nothing here.
                        if (preBleStatus == BluetoothStatus.BLE_STATUS_SCANNING || preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {///掃描、連線階段失敗
                            if (mBLEManager != null) {
                                if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {//連線階段
                                    mBLEManager.close();
                                } else {
                                    mBLEManager.scanLeDevice21(false);
                                }
                            }
                            initialBleStatus();
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    initialBleScan();
                                }
                            }, 500);
                        } else if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTED && !bleGetNewData) {
                            //連線後接收資料過程中斷
                            String msg = getResources().getString(R.string.ble_please_try_again);
                            Toast.makeText(NewOrEditBloodglucose2.this, msg + "(error:" + mErrStatus + ")", Toast.LENGTH_SHORT).show();
                            if (mBLEManager != null) mBLEManager.close();
                            initialBleStatus();
                        }
                    }
                    // Recorded only when the event got past the early returns above, so an ignored
                    // event or a cancel-window close leaves preBleStatus unchanged.
                    preBleStatus = mBleStatus;
                }
            });
        }

        @Override
        public void onReceiveWeightScaleMeasurementData(BluetoothDevice mDevice, WeightScaleData data) {

        }

        @Override
        public void onReceiveBloodPressureMeasurementData(BluetoothDevice mDevice, BloodPressureData data) {

        }

        @Override
        public void onReceiveBloodGlucoseMeasurementData(BluetoothDevice mDevice, com.meldarix.api.BloodGlucoseData data) {
            // Each reading is copied into bleGluData, with the period currently selected on
            // screen.
            bleGluData.setCHOL(String.valueOf(data.getChol()));
            bleGluData.setGLU(String.valueOf(data.getGlu()));
            Log.d(TAG, "機器測量：" + data.getGlu());
            bleGluData.setMeasurePeriod(String.valueOf(wvTimeIndex));
            // Only the first reading after CONNECTED becomes a record; it is stamped with the
            // phone's current time to the millisecond and marked as meter-made with the device
            // address.
            if (!bleGetNewData) {
                bleGetNewData = true;
                GetDateTimeUtil gdt = new GetDateTimeUtil();
                String recordDateTime = GetDateTimeUtil.getDateTime() + ":" + gdt.getSecond() + "." + gdt.getMilliSecond();
                BloodGlucoseData bloodGlucoseData = new BloodGlucoseData();
                bloodGlucoseData.setUserId(userinfo.getUserId());
                bloodGlucoseData.setDate(recordDateTime);
                bloodGlucoseData.setMeasurePeriod(String.valueOf(wvTimeIndex));
                bloodGlucoseData.setGLU(bleGluData.getGLU());
                bloodGlucoseData.setRemark(getString(R.string.record_by_glucose_meter));
                bloodGlucoseData.setServerId(0);
                bloodGlucoseData.setUpdateFlag(1);
                bloodGlucoseData.setStatus("A");
                bloodGlucoseData.setAutoMeasure("Y");
                bloodGlucoseData.setMacAddress(mDevice.getAddress());
                bloodGlucoseData.setDeviceType("NP");
                bloodGlucoseData.setLastUpdate("");
                // The save goes through runOnUiThread because it updates views and shows dialogs.
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissBTProgressDialog();
                        insertBloodGlucoseData(bloodGlucoseData);
                    }
                });
            }
            // Every reading, including later ones, disables the button and restarts the 2 s
            // countdown to rnbWaitDisconnect, so a meter sending several readings starts being
            // disconnected 2 s after the last one.
            runOnUiThread(new Runnable() {
                public void run() {
                    btnBle.setEnabled(false);
                    waitDisconnectHandler.removeCallbacks(rnbWaitDisconnect);
                    waitDisconnectHandler.postDelayed(rnbWaitDisconnect, 2000);
                }
            });
        }

        @Override
        public void onReceiveTemperatureMeasurementData(BluetoothDevice mDevice, TemperatureData data) {

        }

        @Override
        public void onReceiveSPO2MeasurementData(BluetoothDevice mDevice, SPO2Data data) {

        }

        @Override
        public void onReceiveSPO2PlethWave(int pleth) {

        }

        @Override
        public void onReceiveEcgMeasurementData(BluetoothDevice mDevice, int size, byte[] data) {

        }

        @Override
        public void onReceiveLogMessage(String logMsg) {

        }
    };

    private void insertBloodGlucoseData(BloodGlucoseData data) {
        // Shared by manual and meter saves: a failed local write clears isManualSaved and stops;
        // on success Back refreshes or leaves the screen, and then pending records are uploaded if
        // the device is online.
        if (!SaveInLocal(data)) {
            isManualSaved = false;
            return;
        }
        Back(getResources().getString(R.string.save_success));
        if (commonfun.haveInternet(this)) {
            uploadData();
        }
    }

    private boolean SaveInLocal(BloodGlucoseData data) {
        try {
            // Updates the record named by the recordId extra when it is positive, otherwise
            // inserts a new row; any exception is printed and reported as false.
            int recordId = getIntent().getIntExtra("recordId", -1);
            if (recordId > 0) {
                data.setRecordId(recordId);
                recordDao.updateBloodGlucoseRecordByRecordId(data);
            } else {
                recordDao.insertBloodGlucoseRecord(data);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void uploadData() {
        // Uploads every record still flagged for the user, not only the one just saved.
        // isRecordUploading is a static field of BloodSugarAPI, so it is shared across the process
        // and keeps a second chain from starting while one runs.
        BloodGlucoseData[] records = recordDao.getNotUploadBloodGlucoseRecordByUserId(userinfo.getUserId());
        if (records != null && records.length != 0) {
            if (BloodSugarAPI.isRecordUploading) {
                return;
            }
            BloodSugarAPI.isRecordUploading = true;
            // Starts at index 0 with the last index at length - 1; for three records the chain
            // runs 0, 1, 2.
            uploadData(records, userinfo.getUserName(), userinfo.getUserPwd(), records.length - 1, 0);
        }
    }

    /**
     * Records are uploaded one at a time: each request's callback starts the next index until curr
     * reaches last. The flag is cleared after the last record or on logout, and the count is
     * refreshed after the last record.
     */
    private void uploadData(BloodGlucoseData[] records, String name, String pwd, int last, int curr) {
        final BloodGlucoseData record = records[curr];
        SoapRequestFinish requestFinish = new SoapRequestFinish() {
            @Override
            public void onRequestFinish(String sMessage, String sErrorCode, HashMap<String, Object> dicParam) {
                // Code 2 ends the chain and logs the user out; the remaining records keep their
                // upload flag.
                if ("2".equals(sErrorCode)) {
                    BloodSugarAPI.isRecordUploading = false;
                    userLogoutAndShowDialog();
                    return;
                }
                // Code 0 with a server id other than -1 stores that id and clears the upload flag;
                // any other result leaves the record queued, and the chain moves on to the next
                // record either way.
                if ("0".equals(sErrorCode)) {
                    String sServerId = (String) dicParam.get("serverId");
                    if (sServerId != null && !"-1".equals(sServerId)) {
                        record.setServerId(Integer.parseInt(sServerId));
                        record.setUpdateFlag(0);
                        recordDao.updateBloodGlucoseRecordByRecordId(record);
                    }
                }

                if (last != curr) {
                    uploadData(records, name, pwd, last, curr + 1);
                    return;
                }

                BloodSugarAPI.isRecordUploading = false;
                setNotUploadCount();
            }
        };

        // Records the server has not yet accepted, with server id 0, are added; the rest are sent
        // as updates.
        if (record.getServerId() == 0) {
            bloodSugarAPI.addRecordV2(name, pwd, record, requestFinish);
        } else {
            bloodSugarAPI.updateRecordV2(name, pwd, record, requestFinish);
        }
    }

    private void Back(String successInfo) {
        // Adding keeps the screen open for the next entry: the rate, count and form are refreshed
        // from the newest record and a success dialog is shown. Editing opens the list with the
        // message and closes this screen.
        if (NewOrEdit) {//新增資料存檔後，還停留在原頁面，繼續輸入下一筆
            setBgReachedRate();
            setNotUploadCount();
            BloodGlucoseData recentRecord = getNewestRecord();      //資料庫最新一筆

            String dateTime = recentRecord.getDate();
            // Trims seconds and milliseconds as in onCreate, so the form shows the time to the
            // minute; refreshRecordView then also shows the warning when the newest record is an
            // empty stomach reading.
            if (dateTime.split(":").length >= 3) {
                dateTime = dateTime.split(":")[0] + ":" + dateTime.split(":")[1];
            }
            refreshRecordView(dateTime, recentRecord);

            if (successInfo.length() > 0) {
                // The dialog cannot be closed with back or an outside touch, so the user must
                // press its button before another manual save is accepted.
                AlertDialog alertDialog = getAlertMessageDialog(successInfo);
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        } else {//編輯資料，存檔後，關閉，回 ListView
            Intent intent = new Intent();
            intent.setClass(this, GLU_refresh_swipe_list.class);
            intent.putExtra("NewOrEdit", false);
            intent.putExtra("upload_msg", successInfo);
            startActivity(intent);
            finish();
            Toast.makeText(this, successInfo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returned unshown so the caller can set cancel behaviour before calling show.
     */
    private AlertDialog getAlertMessageDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View parent = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = parent.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        alertDialog.setView(parent);
        alertDialog.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isManualSaved = false;
            }
        });
        return alertDialog.create();
    }

    /**
     * Each call builds a new dialog and stores it in btProgressDialog, so the callers here dismiss
     * the previous one first; its button runs cancelBle.
     */
    private void showBTProgressDialog(String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View parent = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        alertDialog.setView(parent);

        TextView tvTitle = parent.findViewById(R.id.tvTitle);
        tvTitle.setText(msg);
        Button btnConfirm = parent.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBle();
            }
        });

        btProgressDialog = alertDialog.create();
        btProgressDialog.setCancelable(false);                          //禁用backKey
        btProgressDialog.setCanceledOnTouchOutside(false);
        btProgressDialog.show();
    }

    private void dismissBTProgressDialog() {
        // Failures while dismissing are only logged, so reset paths can call this at any time.
        try {
            if (btProgressDialog != null && btProgressDialog.isShowing()) {
                btProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.d(TAG, "dismissBTProgressDialog error");
        }
    }

    /**
     * Shows the spinner on the UI thread and posts rnbWaitCancel on a new handler after delay
     * milliseconds, 3000 when called from cancelBle.
     */
    private void showCancelWaitDialog(int delay) {
        runOnUiThread(new Runnable() {
            public void run() {
                showWaitProgressDialog();
            }
        });

        waitCancelHandler = new Handler();
        waitCancelHandler.postDelayed(rnbWaitCancel, delay);
    }

    private void showWaitProgressDialog() {
        // Shows the spinner only if it is not already showing, so repeated calls do not stack it.
        if (waitProgressDialog != null && !waitProgressDialog.isShowing())
            waitProgressDialog.show();
    }

    private void dismissWaitProgressDialog() {
        try {
            if (waitProgressDialog != null && waitProgressDialog.isShowing()) {
                waitProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.d(TAG, "dismissWaitProgressDialog error");
        }
    }
}
