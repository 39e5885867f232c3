/*
 * Edits one alarm slot. The alarm number comes from the intent, and the stored hour, minute, shock
 * seconds and weekday string are loaded into the screen. The user changes them through two number
 * wheels, a seconds dialog or vibration-count dialog, and the week editor activity. The title-bar
 * button writes the record back through dbHelper and finishes. When the "isGSH420R" extra is true,
 * the shock-time row is swapped for a vibration-count row kept in "GSH420_SET" preferences, and
 * saving also pushes the alarm to GSH420Manager, but only while it reports a connection. The weeks
 * field is shared by the loader, the week editor result and both save paths.
 */
package tw.CalneZa.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.landaNix.adapters.NumericWheelAdapter;
import com.landaNix.picker.TimePicker3;
import com.landaNix.util.WheelView;

import tw.CalneZa.gsh420.GSH420Manager;
import tw.com.meldarix.wghserieslibrary.entity.AlarmClockRecord;
import tw.com.lanleto.R;

public class SmartWristbandAlarmEditActivity extends MainActivity {

    /**
     * Extra key used both to send the current weeks string to the week editor and to read the
     * chosen value back in onActivityResult.
     */
    public static String WEEKS = "WEEKS";
    private WheelView hoursWheel;
    private WheelView minutesWheel;
    private TextView shockTimeTv;
    private TextView tvShockCount;
    private TextView weekTv;
    private String weeks; // 星期
    /**
     * Shock time in seconds kept as text; saveSettingToDB parses it with Integer.parseInt, so it
     * must stay numeric. readSettingFromDB overwrites this default during onCreate.
     */
    private String targetTime = "10"; // 時間
    private int alarmNumber = 1; // 鬧鐘號碼
    /**
     * Request code for the week editor; onActivityResult only acts on results carrying this code.
     */
    private final int WEEKS_CHOOSE = 0;
    private boolean isGSH420R = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView; its result is passed on to the
        // title bar setup.
        boolean withAds = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.smart_wristband_alarm_edit_layout);
        initTitleBarWithBackAndRightBtn(withAds, getString(R.string.strModifyClock), getString(R.string.strSave), getString(R.string.strCancel));

        if (getIntent().hasExtra("isGSH420R")) {
            isGSH420R = getIntent().getBooleanExtra("isGSH420R", false);
        }

        //讀台色票 修改文字字體顏色
        int colorTextForegroundGray = CustomThemeHelper.getInstance().getColor("color_record_text",ContextCompat.getColor(this, R.color.theme_record_text_color));
        shockTimeTv = findViewById(R.id.textView_shock_time);
        shockTimeTv.setTextColor(colorTextForegroundGray);

        weekTv = findViewById(R.id.textView_alarm_week);
        weekTv.setTextColor(colorTextForegroundGray);

        TextView textView_shock = findViewById(R.id.tvShock);
        textView_shock.setTextColor(colorTextForegroundGray);
        tvShockCount = findViewById(R.id.tvShockCount);
        tvShockCount.setTextColor(colorTextForegroundGray);

        RelativeLayout rlShockCount = findViewById(R.id.rlShockCount);
        rlShockCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVibrationDialog();
            }
        });

        RelativeLayout relativeLayout_shock_time = findViewById(R.id.relativeLayout_shock_time);
        relativeLayout_shock_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialogWithWheel();
            }
        });

        RelativeLayout relativeLayout_week = (RelativeLayout) findViewById(R.id.relativeLayout_week);
        relativeLayout_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SmartWristbandAlarmEditActivity.this, SmartWristbandWeekEditActivity.class);
                intent.putExtra(WEEKS, weeks);
                startActivityForResult(intent, WEEKS_CHOOSE);
            }
        });

        // 從呼叫的 activity 取鬧鐘號碼
        alarmNumber = getIntent().getIntExtra(SmartWristbandAlarmSettingsActivity.NUMBER, 1);
        if (isGSH420R) {
            relativeLayout_shock_time.setVisibility(View.GONE);
            rlShockCount.setVisibility(View.VISIBLE);

            SharedPreferences prefs = getSharedPreferences("GSH420_SET", MODE_PRIVATE);

            // For alarm 2 the key is "Vibration2"; a count that was never saved shows as 10.
            int count = prefs.getInt("Vibration" + alarmNumber, 10);
            tvShockCount.setText(String.valueOf(count));
        } else {
            relativeLayout_shock_time.setVisibility(View.VISIBLE);
            rlShockCount.setVisibility(View.GONE);
        }

        hoursWheel = findViewById(R.id.hour);
        // Range 0 to 23 with step 1 makes each wheel index equal to the hour it shows, which the
        // load and save code rely on when they use indices as values; the minutes wheel below
        // works the same way for 0 to 59.
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23, 1, "%02d");
        hourAdapter.setItemResource(R.layout.alarm_wheel_text_item);
        hourAdapter.setItemTextResource(R.id.text);
        hoursWheel.setViewAdapter(hourAdapter);
        // Cyclic so scrolling past 23 wraps to 00 instead of stopping.
        hoursWheel.setCyclic(true);

        minutesWheel = findViewById(R.id.mins);
        NumericWheelAdapter minutesAdapter = new NumericWheelAdapter(this, 0, 59, 1, "%02d");
        minutesAdapter.setItemResource(R.layout.alarm_wheel_text_item);
        minutesAdapter.setItemTextResource(R.id.text);
        minutesWheel.setViewAdapter(minutesAdapter);
        minutesWheel.setCyclic(true);

        // 從 db 取出設定
        readSettingFromDB();
    }

    /**
     * 從 db 取出設定
     */
    private void readSettingFromDB() {
        AlarmClockRecord record = dbHelper.getAlarmClockSetting(alarmNumber);
        hoursWheel.setCurrentItem(record.getClockHour());
        minutesWheel.setCurrentItem(record.getClockMinute());
        targetTime = String.valueOf(record.getClockShockTime());
        String str = this.targetTime + getResources().getString(R.string.second);
        shockTimeTv.setText(str);
        weeks = record.getClockWeeks();
        // "0" stands for no repeat days and shows the "never" text; any other string is formatted
        // by CommonFunction.weekString.
        if (weeks.equals("0")) {
            weekTv.setText(R.string.strNever);
        } else {
            weekTv.setText(CommonFunction.weekString(this, weeks));
        }
    }

    /**
     * 儲存設定至 database
     */
    private void saveSettingToDB() {
        // Every saved alarm is stored switched on ("1") with alert "0"; both strings are parsed to
        // int for the record.
        String switchs = "1";
        String alert = "0";
        int hour = hoursWheel.getCurrentItem();
        int minute = minutesWheel.getCurrentItem();

        // Hour and minute are the wheel indices, equal to the values shown given the 0-based,
        // step-1 adapters.
        AlarmClockRecord alarmClockRecord = new AlarmClockRecord(alarmNumber, Integer.parseInt(switchs), Integer.parseInt(targetTime), weeks, hour, minute, Integer.parseInt(alert));
        dbHelper.updateAlarmClockSetting(alarmClockRecord);
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        // onBackPressed just finishes, so the caller gets no result from this screen.
        onBackPressed();
    }

    @Override
    protected void onClickTitleBarButton(View view) {
        super.onClickTitleBarButton(view);

        if (isGSH420R) {
            //設置鬧鐘然後back
            if (GSH420Manager.getInstance(getApplicationContext()).isConnect() == true) {
                saveSettingToDB();
                SharedPreferences prefs = getSharedPreferences("GSH420_SET", MODE_PRIVATE);
                // The count is parsed from the label, which holds either the stored preference or
                // a choice from showVibrationDialog.
                prefs.edit().putInt("Vibration" + alarmNumber, Integer.parseInt(tvShockCount.getText().toString())).apply();
                GSH420Manager.getInstance(getApplicationContext()).setAlarm(alarmNumber, weeks, hoursWheel.getCurrentItem(), minutesWheel.getCurrentItem(), true, Integer.parseInt(tvShockCount.getText().toString()));
                onBackPressed();
            } else {
                Toast.makeText(this, getResources().getString(R.string.need_connect_pedo_first), Toast.LENGTH_SHORT).show();
            }

        } else {
            //儲存鬧鐘然後back
            saveSettingToDB();
            onBackPressed();
        }


    }

    private void showTimeDialogWithWheel() {
        // The picker is seeded with the current targetTime; targetTime only changes when the
        // confirm button is pressed.
        final TimePicker3 timePicker = new TimePicker3(this, "10", "60", targetTime, 10);

        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(SmartWristbandAlarmEditActivity.this, R.style.Theme_Transparent));

        dialog.setTitle("");
        dialog.setView(timePicker);
        final AlertDialog d = dialog.show();
        final Button cancelButton = (Button) timePicker.findViewById(R.id.btnCancel);
        final Button confirmButton = (Button) timePicker.findViewById(R.id.btnConfirm);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling leaves targetTime and its label untouched.
                cancelButton.setAlpha((float) 0.5);
                d.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new seconds value only reaches the database when the title-bar button runs
                // saveSettingToDB.
                targetTime = timePicker.getTime();
                String str = targetTime + getResources().getString(R.string.second);
                shockTimeTv.setText(str);
                d.dismiss();
            }
        });
    }

    private void showVibrationDialog() {
        final Dialog dialog = new Dialog(SmartWristbandAlarmEditActivity.this, R.style.common_dialog);
        dialog.setContentView(R.layout.on_screen_time_dialog);
        final NumberPicker mNumberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        // Picker indices 0 to 2 map onto these strings, so index 1 shows and returns "10".
        final String time[] = {"5", "10", "15"};
        mNumberPicker.setMinValue(0);
        mNumberPicker.setMaxValue(2);
        mNumberPicker.setDisplayedValues(time);
        // The picker opens at index 0 ("5") each time, not at the count already shown.
        mNumberPicker.setValue(0);
        mNumberPicker.setWrapSelectorWheel(false);
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        Button btn_OK = (Button) dialog.findViewById(R.id.btn_ok);
        btn_OK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only the label changes here; the count is stored when the title-bar button
                // saves.
                tvShockCount.setText(time[mNumberPicker.getValue()]);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Closes without setting a result.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled week editor leaves the previous weeks string and label in place.
        if ((requestCode == WEEKS_CHOOSE) && (resultCode == RESULT_OK)) {
            // Same "0" check as in readSettingFromDB, so a returned "0" again shows the "never"
            // text.
            weeks = intent.getExtras().getString(WEEKS);
            if (weeks.equals("0")) {
                weekTv.setText(R.string.strNever);
            } else {
                weekTv.setText(CommonFunction.weekString(this, weeks));
            }
        }
    }
}
