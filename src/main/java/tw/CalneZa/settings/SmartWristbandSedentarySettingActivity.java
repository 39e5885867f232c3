/*
 * Lets the user edit a sedentary reminder and hands it to GSH420Manager.setSedentaryRemind. The
 * reminder has an on/off flag, a start and end time, an interval in minutes and a lunch-break
 * flag. onCreate looks up the views, init loads the values from the "GSH420_SET" preferences into
 * fields and text views, and setListener wires the toggles and picker dialogs. Those handlers
 * change only the fields and text views, which hold the working copy. Nothing is stored until the
 * title bar button runs saveSedentarySetting, which reads the values back out of the text views.
 * It writes them only when the intent marks the device as GSH420R and the manager reports a
 * connection.
 */
package tw.CalneZa.settings;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import java.util.Locale;

import tw.CalneZa.gsh420.GSH420Manager;
import tw.com.lanleto.R;

public class SmartWristbandSedentarySettingActivity extends MainActivity{
    private RelativeLayout r1_SedentaryReminder, rl_StartTime, rl_EndTime, rl_ReminderInterval, rl_LunchBreak;
    private ImageView iv_SedentaryReminderSwitch;
    private TextView tv_StartTime,tv_EndTime, tv_ReminderInterval;
    private LinearLayout ll_group;

    /**
     * Indexed directly by the flags below: index 0 is the off image and index 1 the on image, so
     * SRFlag and SR_LunchBreakFlag must stay 0 or 1 to be valid indices.
     */
    private final int[] SwitchImageResID = {R.drawable.switch_off, R.drawable.switch_on};

    private SharedPreferences pref;
    /**
     * Reminder on/off as 0 or 1; the click handler flips it in memory, and it reaches the
     * preferences only through saveSedentarySetting.
     */
    private int SRFlag;
    private ImageView iv_LunchBreakSwitch;
    /**
     * Lunch-break on/off as 0 or 1, kept the same way as SRFlag.
     */
    private int SR_LunchBreakFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; its boolean result is passed on
        // so the title bar helper knows whether the custom title was granted.
        boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.smart_wristband_sedentary_settings_layout);
        initTitleBarWithBackAndRightBtn(customTitle, getString(R.string.strSedentaryModify), getString(R.string.strSave), getString(R.string.strCancel));

        // Order matters: init fills the views and setListener attaches handlers to them, so both
        // need the lookups done first.
        setFindViewById();
        init();
        setListener();
    }

    private void setFindViewById() {
        r1_SedentaryReminder = (RelativeLayout) findViewById(R.id.relativeLayout_SedentaryReminder);
        rl_StartTime = findViewById(R.id.rl_StartTime);
        rl_EndTime = findViewById(R.id.rl_EndTime);
        rl_ReminderInterval = findViewById(R.id.rl_ReminderInterval);
        rl_LunchBreak = findViewById(R.id.rl_LunchBreak);

        iv_SedentaryReminderSwitch = findViewById(R.id.imageView_SedentaryReminderSwitch);
        iv_LunchBreakSwitch = findViewById(R.id.iv_LunchBreakSwitch);
        tv_StartTime = findViewById(R.id.tv_StartTime);
        tv_EndTime = findViewById(R.id.tv_EndTime);
        tv_ReminderInterval = findViewById(R.id.tv_ReminderInterval);
        ll_group = findViewById(R.id.ll_group);
    }

    /**
     * Stays false unless the intent carries the extra; when false, saving just closes the screen
     * and stores nothing.
     */
    private boolean isGSH420R = false;
    private void init(){
        pref = getSharedPreferences("GSH420_SET", MODE_PRIVATE);
        // Defaults when nothing has been saved yet: reminder off, 08:00 to 16:00, interval "30",
        // lunch break off.
        SRFlag = pref.getInt("SRFlag", 0);
        String startTime = pref.getString("SR_StartTime", "08:00");
        String endTime = pref.getString("SR_EndTime", "16:00");
        String interval = pref.getString("SR_Interval", "30");
        SR_LunchBreakFlag = pref.getInt("SR_LunchBreakFlag", 0);

        int color = CustomThemeHelper.getInstance().getColor("color_record_text",ContextCompat.getColor(this , R.color.theme_record_text_color));

        iv_SedentaryReminderSwitch.setImageResource(SwitchImageResID[SRFlag]);
        tv_StartTime.setText(startTime);
        tv_StartTime.setTextColor(color);
        tv_EndTime.setText(endTime);
        tv_EndTime.setTextColor(color);
        tv_ReminderInterval.setText(interval);
        tv_ReminderInterval.setTextColor(color);

        TextView tv_unit = findViewById(R.id.tv_unit);
        tv_unit.setTextColor(color);

        iv_LunchBreakSwitch.setImageResource(SwitchImageResID[SR_LunchBreakFlag]);

        if(getIntent().hasExtra("isGSH420R"))
            isGSH420R = getIntent().getBooleanExtra("isGSH420R", false);

        // ll_group is shown only while the reminder is on; a stored flag other than 0 or 1 matches
        // neither branch and leaves the layout's own visibility.
        if(SRFlag == 0) {
            ll_group.setVisibility(View.GONE);
        } else if(SRFlag == 1) {
            ll_group.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);

        // The save path runs after the base class has handled the title bar button click.
        saveSedentarySetting();
    }

    private void saveSedentarySetting() {
        // Three outcomes: not GSH420R closes without saving; GSH420R and connected stores, sends
        // and closes; GSH420R but disconnected shows a toast and keeps the screen open with the
        // edits intact.
        if(isGSH420R) {
            if (GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
                // Preferences are written before the device call, each key with its own editor and
                // apply, and they hold the text exactly as displayed.
                pref.edit().putInt("SRFlag", SRFlag).apply();
                pref.edit().putString("SR_StartTime", tv_StartTime.getText().toString()).apply();
                pref.edit().putString("SR_EndTime", tv_EndTime.getText().toString()).apply();
                pref.edit().putString("SR_Interval", tv_ReminderInterval.getText().toString()).apply();
                pref.edit().putInt("SR_LunchBreakFlag", SR_LunchBreakFlag).apply();

                // Times are "HH:MM" strings from showTimeDialog or the defaults, e.g. "08:30"
                // splits to ["08","30"] and parses to hour 8, minute 30; the interval text such as
                // "45" parses to 45.
                String[] s_startTime = tv_StartTime.getText().toString().split(":");
                String[] s_endTime = tv_EndTime.getText().toString().split(":");
                // Both 0/1 flags are turned into booleans, with 1 meaning on.
                GSH420Manager.getInstance(getApplicationContext()).setSedentaryRemind(SRFlag == 1 ? true : false,
                        Integer.parseInt(tv_ReminderInterval.getText().toString()),
                        Integer.parseInt(s_startTime[0]),
                        Integer.parseInt(s_startTime[1]),
                        Integer.parseInt(s_endTime[0]),
                        Integer.parseInt(s_endTime[1]),
                        SR_LunchBreakFlag == 1 ? true : false);

                onBackPressed();
            } else {
                Toast.makeText(this, getResources().getString(R.string.need_connect_pedo_first), Toast.LENGTH_SHORT).show();
            }
        } else {
            onBackPressed();
        }
    }

    private void setListener() {
        r1_SedentaryReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling also shows or hides ll_group so the rows in it follow the switch at
                // once.
                if(SRFlag == 0) {
                    SRFlag = 1;
                    ll_group.setVisibility(View.VISIBLE);
                } else {
                    SRFlag = 0;
                    ll_group.setVisibility(View.GONE);
                }
                iv_SedentaryReminderSwitch.setImageResource(SwitchImageResID[SRFlag]);
            }
        });
        // Start and end rows share one dialog; the tapped row's TextView is passed in and is the
        // only view that receives the chosen time.
        rl_StartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimeDialog(tv_StartTime);
            }
        });
        rl_EndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimeDialog(tv_EndTime);
            }
        });
        rl_ReminderInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIntervalDialog();
            }
        });
        rl_LunchBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between 0 and 1 and updates the image only; ll_group is not affected.
                if(SR_LunchBreakFlag == 0) {
                    SR_LunchBreakFlag = 1;
                } else {
                    SR_LunchBreakFlag = 0;
                }
                iv_LunchBreakSwitch.setImageResource(SwitchImageResID[SR_LunchBreakFlag]);
            }
        });
    }

    /**
     * The pickers open at 08:30 each time, not at the time currently shown in tv; only the OK
     * button writes a value back.
     */
    private void showTimeDialog(TextView tv) {
        final Dialog dialog = new Dialog(this, R.style.common_dialog);
        dialog.setContentView(R.layout.time_dialog);

        final NumberPicker npHour = (NumberPicker) dialog.findViewById(R.id.npHour);
        final NumberPicker npMin = (NumberPicker) dialog.findViewById(R.id.npMin);
        npHour.setMinValue(0);
        npHour.setMaxValue(23);
        npHour.setValue(8);
        npMin.setMinValue(0);
        npMin.setMaxValue(59);
        npMin.setValue(30);

        Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strOnScreenTime = "";
                // Zero padding keeps the "HH:MM" form that saveSedentarySetting splits on the
                // colon, e.g. hour 7 and minute 5 become "07:05". Locale.US keeps the digits ASCII
                // so Integer.parseInt can read them back.
                strOnScreenTime = String.format(Locale.US,"%02d",npHour.getValue()) +
                        ":" + String.format(Locale.US,"%02d",npMin.getValue());
                tv.setText(strOnScreenTime);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void showIntervalDialog() {
        final Dialog dialog = new Dialog(this, R.style.common_dialog);
        dialog.setContentView(R.layout.on_screen_time_dialog);

        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        // The labels run from 30 to 180 in steps of 5. The loop adds 5 before storing, so index 0
        // is "30" and index 30 is 25 + 5 * 31 = 180.
        final String[] strInterval = new String[31];

        int min = 25;
        for(int i=0; i<strInterval.length; i++) {
            min += 5;
            strInterval[i] = String.valueOf(min);
        }

        np.setMinValue(0);
        np.setMaxValue(strInterval.length-1);
        // The picker's values are indices 0 to 30 with these labels shown over them; OK maps the
        // index back through strInterval.
        np.setDisplayedValues(strInterval);
        // Starts on "30" every time, whatever tv_ReminderInterval currently shows.
        np.setValue(0);
        np.setWrapSelectorWheel(false);
        // Blocking descendant focus stops the picker's inner text field from taking focus and
        // accepting typed input.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_ReminderInterval.setText(strInterval[np.getValue()]);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        // The title back arrow leaves without saving, the same as the system back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
