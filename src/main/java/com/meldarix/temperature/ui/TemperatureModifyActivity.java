/*
 * Lets the user view and change one stored temperature reading, chosen by a record id from the
 * launching Intent. The reading is shown on one of two digit wheels, Celsius or Fahrenheit,
 * depending on the saved unit preference. On save, the wheel digits are rebuilt into a number and
 * checked against 34–43 °C or 93.2–109.4 °F. The value is stored in Celsius with a fresh
 * timestamp, and the activity returns to the list. It then pushes every not-yet-uploaded record to
 * the server one at a time through chained SOAP callbacks. A wheel listener clamps scrolling to
 * the same range, and a date-time dialog edits the minute-precision time label that save reads
 * back.
 */
package com.meldarix.temperature.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.meldarix.temperature.utility.TemperatureConstant;
import com.meldarix.temperature.landaNix.picker.TemperatureFiveItemPicker;
import com.meldarix.temperature.landaNix.picker.TemperatureFourItemPicker;
import com.meldarix.temperature.landaNix.util.OnWheelScrollFinishListener;
import com.landaNix.picker.DateTimePicker;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.TemperatureAPI;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.TemperatureDao;
import tw.com.meldarix.wghserieslibrary.entity.TemperatureRecord;
import tw.com.lanleto.R;

public class TemperatureModifyActivity extends MainActivity {

    private static final String TAG = TemperatureModifyActivity.class.getSimpleName();
    /**
     * Fahrenheit wheel; item 1 is the body location and items 2–5 are the digits of a value shaped
     * like "098.6".
     */
    private TemperatureFiveItemPicker fiveItemPicker;
    /**
     * Celsius wheel; item 1 is the body location and items 2–4 are the digits of a value shaped
     * like "36.5".
     */
    private TemperatureFourItemPicker fourItemPicker;
    private TextView textView_record_time;
    private EditText editText_memo;
    private TextView textView_warningMsg;
    /**
     * Unit preference as text: "0" selects the Celsius wheel and "1" the Fahrenheit wheel; other
     * values show neither.
     */
    private String temperatureUnit;
    /**
     * Record being edited, loaded once in onCreate and changed in place on save; a null value
     * sends the user straight back to the list.
     */
    private TemperatureRecord record;
    private final TemperatureDao recordDao = DatabaseProvider.getInstance().getTemperatureDao();
    private final TemperatureAPI temperatureAPI = SoapProvider.getInstance().getTemperatureAPI();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean titleBarInside = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.temperature_sdk_modify_layout);

        String strBtnSave = getString(R.string.strSave);
        boolean canEdit = false;
        Intent intent = getIntent();
        // A missing extra gives -1, which the DAO lookup is expected to miss, leaving record null.
        int recordId = intent.getIntExtra(TemperatureConstant.RECORD_ID, -1);
        record = recordDao.getTemperatureRecordByRecordId(recordId);

        // The flag below ends true only for auto records ("Y") when the theme does not support
        // modifying them; true then blanks the save label and disables every input in findView.
        String auto = record != null ? record.getAuto() : null;
        if (auto != null && auto.equals("Y")) {
            canEdit = true;
        }
        if (canEdit && CustomThemeHelper.getInstance().supportAutoRecordModify()) {
            canEdit = false;
        }
        if (canEdit) {
            strBtnSave = "";
        }

        initTitleBar(
                titleBarInside,
                getString(R.string.temperature_modify_record_title),
                strBtnSave,
                false,
                false,
                false,
                true,
                true
        );

        // Mode 0 is private storage; with no saved unit the default 0 means Celsius.
        SharedPreferences shareData = getSharedPreferences("MeasureUnit", 0);
        temperatureUnit = String.valueOf(shareData.getInt("temperatureUnit", 0));
        findView(canEdit);
        initialView();
    }

    /**
     * Binds the views, hooks both wheels to the clamping listener, and shows only the wheel
     * matching the unit preference. It locks all inputs when the flag is true.
     */
    private void findView(boolean canEdit) {
        int textColorRecord = CustomThemeHelper.getInstance().getColor("color_record_text",
                ContextCompat.getColor(this, R.color.theme_record_text_color));
        this.textView_record_time = findViewById(R.id.textView_record_time);
        this.textView_record_time.setTextColor(textColorRecord);
        this.editText_memo = findViewById(R.id.editText_memo);

        TextView tvUnit = findViewById(R.id.tvUnit);
        this.textView_warningMsg = findViewById(R.id.tvTemperatureWarningMsg);

        this.fourItemPicker = findViewById(R.id.picker_temp);
        this.fourItemPicker.addScrollFinishListener(onScrollFinish);
        this.fiveItemPicker = findViewById(R.id.picker_temp2);
        this.fiveItemPicker.addScrollFinishListener(onScrollFinish);

        if (canEdit) {
            this.fourItemPicker.setItemEnable(false, false, false, false);
            this.fiveItemPicker.setItemEnable(false, false, false, false, false);
            this.textView_record_time.setEnabled(false);
            this.editText_memo.setEnabled(false);
        }

        if (temperatureUnit.equals("0")) {
            this.fourItemPicker.setVisibility(View.VISIBLE);
            this.fiveItemPicker.setVisibility(View.GONE);
            tvUnit.setText(getResources().getString(R.string.temperature_unit_c));
        } else if (temperatureUnit.equals("1")) {
            this.fourItemPicker.setVisibility(View.GONE);
            this.fiveItemPicker.setVisibility(View.VISIBLE);
            tvUnit.setText(getResources().getString(R.string.temperature_unit_f));
        }

        int colorUnitBg = CustomThemeHelper.getInstance().getColor("color_record_unit_background",
                ContextCompat.getColor(this, R.color.theme_record_unit_background_color));
        findViewById(R.id.linearLayout_title).setBackgroundColor(colorUnitBg);
        findViewById(R.id.linearLayout_tail).setBackgroundColor(colorUnitBg);
    }

    /**
     * Fills the form from the record: memo, time cut to minutes, location and value split into one
     * digit per wheel item, plus a fever or normal label.
     */
    private void initialView() {
        if (this.record != null) {
            this.editText_memo.setText(this.record.getMemo());
            // Keeps the first two ":"-separated parts of the stored time, so the label shows up to
            // the minute, and seeds dateString for the time dialog.
            dateString = this.record.getRecordTime().split(":")[0] + ":" + this.record.getRecordTime().split(":")[1];
            this.textView_record_time.setText(dateString);

            int place = this.record.getLocation();
            double value = this.record.getValue();

            if (temperatureUnit.equals("0")) {
                // Example: 36.5 formats as "36.5", giving digits 3, 6 and 5; index 2 is the
                // decimal point and is skipped.
                DecimalFormat decimalFormat = new DecimalFormat("00.0");
                String temperature = decimalFormat.format(value);
                int ONE = Integer.parseInt((String) temperature.subSequence(0, 1));
                int TWO = Integer.parseInt((String) temperature.subSequence(1, 2));
                int FOUR = Integer.parseInt((String) temperature.subSequence(3, 4));
                this.fourItemPicker.setItem(place, ONE, TWO, FOUR);
            } else if (temperatureUnit.equals("1")) {
                DecimalFormat decimalFormat = new DecimalFormat("000.0");
                // Stored values are Celsius, so they are converted first; 37.0 becomes 98.6,
                // formatted "098.6", giving digits 0, 9, 8 and 6.
                String temperature = decimalFormat.format((9 * value / 5) + 32);
                int ONE = Integer.parseInt((String) temperature.subSequence(0, 1));
                int TWO = Integer.parseInt((String) temperature.subSequence(1, 2));
                int THREE = Integer.parseInt((String) temperature.subSequence(2, 3));
                int FIVE = Integer.parseInt((String) temperature.subSequence(4, 5));
                this.fiveItemPicker.setItem(place, ONE, TWO, THREE, FIVE);
            } else {
                AlertDialog dialog = getAlertMessageDialog(R.string.temperature_warning_over_the_range);
                dialog.show();
            }

            // 顯示發燒或正常字眼
            if (this.textView_warningMsg != null) {
                // Location index 0 counts as fever from 38 °C and every other location from 37 °C,
                // compared on the stored Celsius value.
                if (place == 0) {
                    if (value >= 38) {
                        this.textView_warningMsg.setText(getResources().getString(R.string.temperature_temp_fever));
                        this.textView_warningMsg.setTextColor(ContextCompat.getColor(this, R.color.record_warning_text_color));
                    } else {
                        this.textView_warningMsg.setText(getResources().getString(R.string.temperature_temp_normal));
                        this.textView_warningMsg.setTextColor(ContextCompat.getColor(this, R.color.record_normal_text_color));
                    }

                } else {
                    if (value >= 37) {
                        this.textView_warningMsg.setText(getResources().getString(R.string.temperature_temp_fever));
                        this.textView_warningMsg.setTextColor(ContextCompat.getColor(this, R.color.record_warning_text_color));
                    } else {
                        this.textView_warningMsg.setText(getResources().getString(R.string.temperature_temp_normal));
                        this.textView_warningMsg.setTextColor(ContextCompat.getColor(this, R.color.record_normal_text_color));
                    }

                }
            }

        } else this.onBackPressed();
    }

    /**
     * Starts one upload pass if there are pending records and no pass is already running. The
     * static flag on TemperatureAPI is shared across screens, so a second call returns early while
     * the first chain is still in flight.
     */
    private void uploadData() {
        TemperatureRecord[] dataList = recordDao.getNotUploadTemperatureRecord();
        if (dataList != null && dataList.length != 0) {
            if (!TemperatureAPI.isRecordUploading) TemperatureAPI.isRecordUploading = true;
            else return;

            // Credentials come from the inherited userinfo; the chain covers indices 0 through
            // length - 1.
            uploadData(dataList, userinfo.getUserName(), userinfo.getUserPwd(), dataList.length - 1, 0);
        }
    }

    /**
     * Uploads dataList[current], and its callback starts current + 1, so requests run strictly one
     * after another. After the callback for index end, it clears the shared uploading flag.
     */
    private void uploadData(final TemperatureRecord[] dataList, final String account, final String pwd, final int end, final int current) {
        final TemperatureRecord record = dataList[current];
        SoapRequestFinish callBack = new SoapRequestFinish() {
            @Override
            public void onRequestFinish(String rtCode, String rtMessage, HashMap<String, Object> responseList) {
                // Only an rtMessage of "0" with a server id other than null or "-1" counts as
                // accepted. The local row then gets that id and its update mark reset to 0;
                // failures are left as they are and the chain continues.
                if ("0".equals(rtMessage)) {
                    String serverIdString = (String) responseList.get("serverId");
                    if (serverIdString != null && !"-1".equals(serverIdString)) {
                        record.setServerId(Integer.parseInt(serverIdString));
                        record.setUpdate(0);
                        recordDao.updateTemperatureRecordByRecordId(record);
                    }
                }

                if (end != current) uploadData(dataList, account, pwd, end, current + 1);
                else TemperatureAPI.isRecordUploading = false;
            }
        };

        // Records without a positive server id are sent as new ones, and the rest as updates.
        if (record.getServerId() <= 0) temperatureAPI.addRecordV2(account, pwd, record, callBack);
        else temperatureAPI.updateRecordV2(account, pwd, record, callBack);
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(TemperatureModifyActivity.this, TemperatureListActivity.class);
        intent.putExtra("NewOrEdit", false);
        startActivity(intent);
        finish();
    }

    @Override
    protected void goToShare(View v) {
        super.goToShare(v);
        goShare();
    }

    /**
     * Snapshots the main layout, or the whole window if it is absent, into a PNG and hands its URI
     * to the share helper.
     */
    private void goShare() {

        View bitmap_root = getWindow().getDecorView().findViewById(R.id.relativeLayout_main);

        if (bitmap_root == null)
            bitmap_root = getWindow().getDecorView().getRootView();

        bitmap_root.setDrawingCacheEnabled(true);
        // createBitmap copies the cache, so the drawing cache can be switched off right after.
        Bitmap bitmap = Bitmap.createBitmap(bitmap_root.getDrawingCache());
        bitmap_root.setDrawingCacheEnabled(false);

        String filename = "Temperature_Result.png";
        File savedFile = CommonFunction.saveBmpToInternal(this, bitmap, filename);
        if (savedFile != null) {
            Uri fileUri;
            // Below API 23 a plain file URI is used; from 23 on, a content URI from the
            // FileProvider authority.
            if (Build.VERSION.SDK_INT < 23)
                fileUri = Uri.fromFile(savedFile);
            else fileUri = FileProvider.getUriForFile(this
                    , "tw.com.lanleto.fileprovider", savedFile);
            CommonFunction.shareCheckResult(this, fileUri);
        }
    }

    /**
     * Save handler: reads the visible wheel, rejects out-of-range values with a dialog, then
     * writes the record, leaves the screen and starts the upload pass.
     */
    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);

        if (this.temperatureUnit.equals("0")) {
            // Wheel items 2–4 form the Celsius text; for example, indices 3, 6 and 5 give "36.5".
            String celsiusStu = "" + fourItemPicker.getTWOIdx() + fourItemPicker.getTHREEIdx() + "." + fourItemPicker.getFOURIdx();
            float C = Float.parseFloat(celsiusStu);
            if (C > 43) {
                AlertDialog dialog = getAlertMessageDialog(R.string.temperature_warning_over_the_range);
                dialog.show();
                return;
            } else if (34 > C) {
                AlertDialog dialog = getAlertMessageDialog(R.string.temperature_warning_over_the_range);
                dialog.show();
                return;
            }

            // Backslashes and double quotes are stripped from the memo before it is stored.
            String memo = editText_memo.getText().toString().replace("\\", "").replace("\"", "");
            SimpleDateFormat sdf = new SimpleDateFormat("ss.SSS", Locale.US);
            // The label only holds minutes, so the current seconds and milliseconds are appended,
            // e.g. label + ":" + "07.123".
            String recordTime = this.textView_record_time.getText().toString() + ":" + sdf.format(new Date());
            int location = fourItemPicker.getONEIdx();

            this.record.setRecordTime(recordTime);
            this.record.setLocation(location);
            this.record.setValue(Float.parseFloat(celsiusStu));
            // Marks the row as changed (update 1, status "U") before it is written, so the upload
            // pass that follows can pick it up.
            this.record.setUpdate(1);
            this.record.setStatus("U");
            this.record.setMemo(memo);
            recordDao.updateTemperatureRecordByRecordId(record);

            Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
            // Navigation happens before uploadData, so the upload runs while the screen is
            // finishing; its callbacks touch only the DAO and the static flag.
            this.onBackPressed();

            this.uploadData();

        } else if (this.temperatureUnit.equals("1")) {
            // Wheel items 2–5 form the Fahrenheit text; for example, 0, 9, 8 and 6 give "098.6",
            // which parses to 98.6.
            String Fahrenheit = "" + fiveItemPicker.getTWOIdx() + fiveItemPicker.getTHREEIdx() + fiveItemPicker.getFOURIdx() + "." + fiveItemPicker.getFIVEIdx();
            float F = Float.parseFloat(Fahrenheit);
            // 93.2 °F and 109.4 °F are the Celsius limits 34 and 43 converted with 9/5 × C + 32.
            if (F > 109.4f) {
                AlertDialog dialog = getAlertMessageDialog(R.string.temperature_warning_over_the_range);
                dialog.show();
                return;
            } else if (Float.parseFloat(Fahrenheit) < 93.2f) {
                AlertDialog dialog = getAlertMessageDialog(R.string.temperature_warning_over_the_range);
                dialog.show();
                return;
            }

            String memo = editText_memo.getText().toString().replace("\\", "").replace("\"", "");
            SimpleDateFormat sdf = new SimpleDateFormat("ss.SSS", Locale.US);
            String recordTime = this.textView_record_time.getText().toString() + ":" + sdf.format(new Date());
            // Stored as Celsius: (98.6 − 32) × 0.5555556 is about 37.0.
            String CelsiusStu = (double) ((F - 32) * 0.5555556f) + "";
            int location = fiveItemPicker.getONEIdx();

            this.record.setRecordTime(recordTime);
            this.record.setLocation(location);
            this.record.setValue(Float.parseFloat(CelsiusStu));
            this.record.setUpdate(1);
            this.record.setStatus("U");
            this.record.setMemo(memo);
            recordDao.updateTemperatureRecordByRecordId(record);

            Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
            this.onBackPressed();

            this.uploadData();

        }
    }

    public void onClickTime(View view) {
        this.showDateTimeDialogWithWheel();
    }


    /**
     * Called when a wheel stops with the value m it now shows. A value outside the allowed range
     * snaps the digit items to the nearest bound while keeping the location item. Parse errors are
     * only logged.
     */
    private final OnWheelScrollFinishListener onScrollFinish = new OnWheelScrollFinishListener() {
        @Override
        public void onScrollingFinished(float m) {
            Log.d(TAG, "onScrollingFinished value=" + m);
            try {
                if (temperatureUnit.equals("0")) {
                    //wheel的起始位置
                    int ONE = fourItemPicker.getONEIdx();
                    //format彈跳後正確的位置
                    DecimalFormat decimalFormat0 = new DecimalFormat("00.0");
                    //最大制限
                    if (m > 43) {
                        // 43.0 formats as "43.0", giving digits 4, 3 and 0.
                        String temperature = decimalFormat0.format(43.0);
                        int TWO = Integer.parseInt((String) temperature.subSequence(0, 1));
                        int THREE = Integer.parseInt((String) temperature.subSequence(1, 2));
                        int FOUR = Integer.parseInt((String) temperature.subSequence(3, 4));
                        fourItemPicker.setItem(ONE, TWO, THREE, FOUR);
                        //最小制限
                    } else if (m < 34) {
                        String temperature = decimalFormat0.format(34.0);
                        int TWO = Integer.parseInt((String) temperature.subSequence(0, 1));
                        int THREE = Integer.parseInt((String) temperature.subSequence(1, 2));
                        int FOUR = Integer.parseInt((String) temperature.subSequence(3, 4));
                        fourItemPicker.setItem(ONE, TWO, THREE, FOUR);
                    }
                } else if (temperatureUnit.equals("1")) {
                    int ONE = fiveItemPicker.getONEIdx();
                    DecimalFormat decimalFormat0 = new DecimalFormat("000.0");
                    if (m > 109.4f) {
                        // This float formats as "109.4", giving digits 1, 0, 9 and 4.
                        String temperature = decimalFormat0.format(109.400001526f);
                        int TWO = Integer.parseInt((String) temperature.subSequence(0, 1));
                        int THREE = Integer.parseInt((String) temperature.subSequence(1, 2));
                        int FOUR = Integer.parseInt((String) temperature.subSequence(2, 3));
                        int FIVE = Integer.parseInt((String) temperature.subSequence(4, 5));
                        fiveItemPicker.setItem(ONE, TWO, THREE, FOUR, FIVE);

                    } else if (m < 93.2f) {
                        // This float formats as "093.2", giving digits 0, 9, 3 and 2.
                        String temperature = decimalFormat0.format(93.199996948f);
                        int TWO = Integer.parseInt((String) temperature.subSequence(0, 1));
                        int THREE = Integer.parseInt((String) temperature.subSequence(1, 2));
                        int FOUR = Integer.parseInt((String) temperature.subSequence(2, 3));
                        int FIVE = Integer.parseInt((String) temperature.subSequence(4, 5));
                        fiveItemPicker.setItem(ONE, TWO, THREE, FOUR, FIVE);

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds, but does not show, a one-button dialog whose centred text is the given string
     * resource; the button just closes it.
     */
    private AlertDialog getAlertMessageDialog(int string) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View focusView = inflater.inflate(R.layout.center_text_dialog, null);
        TextView textView = focusView.findViewById(R.id.tvMessage);
        textView.setText(string);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.common_dialog);
        builder.setView(focusView);
        builder.setPositiveButton(R.string.submit, null);

        return builder.create();
    }

    /**
     * dateString must already hold a "year/month/day hour:minute" time, set by initialView or an
     * earlier confirm; it is split to seed the picker.
     */
    protected void showDateTimeDialogWithWheel() {

        final AlertDialog.Builder builder;

        Log.d(TAG, "showDateTimeDialogWithWheel() nowString=" + dateString);

        final DateTimePicker dt = new DateTimePicker(this, 365, 1);
        builder = new AlertDialog.Builder(this, R.style.common_dialog);

        builder.setTitle(R.string.measure_time);

        mYear = Integer.parseInt(dateString.split("/")[0]);
        mMonth = Integer.parseInt(dateString.split("/")[1]);
        // The day is the third "/" part up to the space, and the hour is the text after the space
        // before the first ":".
        mDay = Integer.parseInt(dateString.split("/")[2].split(" ")[0]);
        mHour = Integer.parseInt(dateString.split(":")[0].split(" ")[1]);
        mMinute = Integer.parseInt(dateString.split(":")[1]);
        dt.setDateTime(mYear + "/" + mMonth + "/" + mDay + " " + mHour + ":" + mMinute);
        builder.setView(dt);
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String dateStr = dt.getDateTime();
                // Fixed offsets expect the picker to return a zero-padded "yyyy/MM/dd HH:mm"
                // string.
                mYear = Integer.parseInt(dateStr.substring(0, 4));
                mMonth = Integer.parseInt(dateStr.substring(5, 7));
                mDay = Integer.parseInt(dateStr.substring(8, 10));
                mHour = Integer.parseInt(dateStr.substring(11, 13));
                mMinute = Integer.parseInt(dateStr.substring(14, 16));

                // Seconds are fixed at 00 in dateString; the label keeps only up to the minute,
                // and save adds real seconds.
                dateString = String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:00", mYear, mMonth, mDay, mHour, mMinute);
                String time = dateString.split(":")[0] + ":" + dateString.split(":")[1];
                textView_record_time.setText(time);
                Log.d(TAG, "set dateString=" + dateString);

            }

        });
        builder.setNegativeButton(R.string.strCancel, null);

        builder.show();
    }

    public void onClickNumberMean(View v) {
        Intent intent = new Intent();
        intent.setClass(TemperatureModifyActivity.this, TemperatureNumberMeansActivity.class);
        startActivity(intent);
    }

    /**
     * Date and time fields, filled from dateString when the dialog opens and again on confirm.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    /**
     * Current record time as text, shared by initialView, the time dialog and its confirm handler.
     */
    private String dateString;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
