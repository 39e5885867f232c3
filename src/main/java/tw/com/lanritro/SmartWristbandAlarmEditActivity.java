/*
 * Edits one numbered alarm. It loads the alarm's record from the database into hour and minute
 * wheels, a shock-time label and a weekday label, lets the user change each one, and writes the
 * result back when the title-bar save button is pressed. The alarm number comes from the launching
 * intent. An "isGSH420R" extra swaps the seconds picker for a 5/10/15 vibration picker whose value
 * is kept in shared preferences. Weekdays are picked in a separate activity whose result arrives
 * in onActivityResult. The GSH420 variant saves only while the device is connected, and then also
 * sends the alarm to it.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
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
import com.landaNix.util.WheelView3;

import tw.CalneZa.gsh420.GSH420Manager;
import tw.CalneZa.settings.SmartWristbandAlarmSettingsActivity;
import tw.CalneZa.settings.SmartWristbandWeekEditActivity;
import tw.com.meldarix.wghserieslibrary.entity.AlarmClockRecord;
import tw.com.lanleto.R;

public class SmartWristbandAlarmEditActivity extends MainActivity {
	private WheelView3 hoursWheel;
	private WheelView3 minutesWheel;

	/**
	 * Weekday string taken from the database or the week editor; the value "0" is shown as the
	 * "never" label.
	 */
	private String weeks;

    /**
     * Extra key used both to send the current weeks string to the week editor and to read the
     * edited one back.
     */
    public static String WEEKS = "WEEKS";

	/**
	 * Kept as text but parsed with Integer.parseInt on save, so it must stay a plain integer
	 * string.
	 */
	private String targetTime = "10";

	private TextView shockTimeTv;
	private TextView weekTv;
	private TextView tvShockCount;

	/**
	 * Database key of the alarm and suffix of its preference key, e.g. alarm 2 reads and writes
	 * "Vibration2".
	 */
	private int alarmNumber = 1;

	/**
	 * Request code matched in onActivityResult to recognise the week editor's reply.
	 */
	private final int WEEKS_CHOOSE = 0;
	private boolean isGSH420R = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		boolean enableTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.smart_wristband_alarm_edit_layout);

		initTitleBarWithBackAndRightBtn(
			enableTitleBar,
			getString(R.string.strModifyClock),
			getString(R.string.strSave),
			getString(R.string.strCancel)
		);

		if (getIntent().hasExtra("isGSH420R")){
			isGSH420R = getIntent().getBooleanExtra("isGSH420R", false);
		}

		int recordTextColor = CustomThemeHelper.getInstance().getColor("color_record_text", ContextCompat.getColor(this, R.color.theme_record_text_color));

		shockTimeTv = findViewById(R.id.textView_shock_time);
		shockTimeTv.setTextColor(recordTextColor);

		weekTv = findViewById(R.id.textView_alarm_week);
		weekTv.setTextColor(recordTextColor);

		TextView shockTimeTitle = findViewById(R.id.tvShock);
		shockTimeTitle.setTextColor(recordTextColor);

		tvShockCount = findViewById(R.id.tvShockCount);
		tvShockCount.setTextColor(recordTextColor);

		RelativeLayout shockCountLayout = findViewById(R.id.rlShockCount);
		shockCountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showVibrationDialog();
			}
		});

		RelativeLayout shockTimeLayout = findViewById(R.id.relativeLayout_shock_time);
		shockTimeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTimeDialogWithWheel();
			}
		});

		RelativeLayout weekLayout = findViewById(R.id.relativeLayout_week);
		weekLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SmartWristbandAlarmEditActivity.this, SmartWristbandWeekEditActivity.class);
				intent.putExtra(WEEKS, weeks);
				startActivityForResult(intent, WEEKS_CHOOSE);
			}
		});

		// Read before the GSH420 branch and before readSettingFromDB, since both the preference
		// key and the database lookup depend on it.
		alarmNumber = getIntent().getIntExtra(SmartWristbandAlarmSettingsActivity.NUMBER, 1);

		if(isGSH420R) {
			shockTimeLayout.setVisibility(View.GONE);
			shockCountLayout.setVisibility(View.VISIBLE);

			SharedPreferences gsh420Set = getSharedPreferences("GSH420_SET", MODE_PRIVATE);
			// Falls back to 10 when this alarm has no stored vibration value yet.
			int sec = gsh420Set.getInt("Vibration"+alarmNumber, 10);
			tvShockCount.setText(String.valueOf(sec));
		}else{
			shockTimeLayout.setVisibility(View.VISIBLE);
			shockCountLayout.setVisibility(View.GONE);
		}

		hoursWheel = findViewById(R.id.hour);
		// Items run from 0 upward in steps of 1, so a wheel index equals the hour itself: hour 7
		// is item 7, shown as "07".
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23, 1, "%02d");
		hourAdapter.setItemResource(R.layout.alarm_wheel_text_item);
		hourAdapter.setItemTextResource(com.hbb20.R.id.text);

		hoursWheel.setViewAdapter(hourAdapter);
		hoursWheel.setCyclic(true);

		minutesWheel = findViewById(R.id.mins);
		NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(this, 0, 59, 1, "%02d");
		minuteAdapter.setItemResource(R.layout.alarm_wheel_text_item);
		minuteAdapter.setItemTextResource(com.hbb20.R.id.text);

		minutesWheel.setViewAdapter(minuteAdapter);
		minutesWheel.setCyclic(true);

		// Runs last, because it needs both wheels to have adapters and all labels to be found.
		readSettingFromDB();
	}

	private void readSettingFromDB() {
		AlarmClockRecord alarmClockRecord = dbHelper.getAlarmClockSetting(alarmNumber);

		// Clock values go straight in as wheel indexes, which works only because both adapters
		// start at 0.
		hoursWheel.setCurrentItem(alarmClockRecord.getClockHour());
		minutesWheel.setCurrentItem(alarmClockRecord.getClockMinute());

		targetTime = String.valueOf(alarmClockRecord.getClockShockTime());
		shockTimeTv.setText(targetTime + getResources().getString(R.string.second));

		weeks = alarmClockRecord.getClockWeeks();

		if (weeks.equals("0")) {
			weekTv.setText(R.string.strNever);
		} else {
			weekTv.setText(CommonFunction.weekString(this, weeks));
		}
	}

	private void saveSettingToDB() {
		// Hour and minute come back from the wheel indexes, and the shock time is parsed from
		// targetTime.
		AlarmClockRecord alarmClockRecord = new AlarmClockRecord(alarmNumber, 1, Integer.parseInt(targetTime), weeks, hoursWheel.getCurrentItem(), minutesWheel.getCurrentItem(), 0);

		dbHelper.updateAlarmClockSetting(alarmClockRecord);
	}

	public void onBackClick(View v) {
		this.onBackPressed();
	}

	public void onClickTitleBarButton(View v) {
		if(isGSH420R){
			// When the device is not connected, nothing is saved and the screen stays open after
			// the toast.
			if (GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
				saveSettingToDB();

				// 设置震动时间
				SharedPreferences gsh420Set = getSharedPreferences("GSH420_SET", MODE_PRIVATE);
				// The label only ever holds a stored int or an entry of the picker array, so it
				// parses as a number.
				gsh420Set.edit().putInt("Vibration"+alarmNumber, Integer.parseInt(tvShockCount.getText().toString())).apply();
				// Sends the alarm to the device as enabled, with the same weekday, time and
				// vibration values just saved.
				GSH420Manager.getInstance(getApplicationContext()).setAlarm(alarmNumber, weeks ,hoursWheel.getCurrentItem(), minutesWheel.getCurrentItem(),true, Integer.parseInt(tvShockCount.getText().toString()));
				onBackPressed();
			} else {
				Toast.makeText(this, getResources().getString(R.string.need_connect_pedo_first), Toast.LENGTH_SHORT).show();
			}
		}else{
			saveSettingToDB();
			this.onBackPressed();
		}
	}

	private void showTimeDialogWithWheel() {
		// Seeded with the current targetTime, so the dialog opens on the value already shown.
		final TimePicker3 timePicker = new TimePicker3(this,"10","60", targetTime, 10);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Transparent));
		alertDialog.setTitle("");
		alertDialog.setView(timePicker);

		// The shown dialog is kept so that both button handlers can close it.
		final AlertDialog dialog = alertDialog.show();

		Button btnCancel = timePicker.findViewById(R.id.btnCancel);
		Button btnConfirm = timePicker.findViewById(R.id.btnConfirm);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCancel.setAlpha(0.5f);

				dialog.dismiss();
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces the value that saveSettingToDB later parses.
				targetTime = timePicker.getTime();
				String text = targetTime + getResources().getString(R.string.second);
				shockTimeTv.setText(text);

				dialog.dismiss();
			}
		});
	}

	/**
	 * gsh420用
	 */
	private void showVibrationDialog() {
		final Dialog dialog = new Dialog(this, R.style.common_dialog);
		dialog.setContentView(R.layout.on_screen_time_dialog);

		final NumberPicker numberPicker = dialog.findViewById(R.id.numberPicker1);
		// Picker indexes map to these labels; index 1 gives "10".
		final String[] time = {"5", "10", "15"};

		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(2);
		numberPicker.setDisplayedValues(time);
		// Always opens at index 0 ("5"), whatever value the label currently shows.
		numberPicker.setValue(0);
		numberPicker.setWrapSelectorWheel(false);
		// Stops the picker's inner field from taking focus, so values come only from scrolling.
		numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		Button okButton = dialog.findViewById(R.id.btn_ok);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tvShockCount.setText(time[numberPicker.getValue()]);
				dialog.cancel();
			}
		});

		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// Closes the screen without setting a result for the caller.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled week edit leaves weeks and its label unchanged.
		if (requestCode == WEEKS_CHOOSE && resultCode == RESULT_OK) {
			weeks = data.getExtras().getString(WEEKS);
			if (weeks.equals("0")) {
				weekTv.setText(R.string.strNever);
			} else {
				weekTv.setText(CommonFunction.weekString(this, weeks));
			}
		}
	}
}
