/*
 * Runs the settings screen for a wristband. It loads the saved step goal and the on/off flag for
 * each feature, draws each switch, and sends changes to the band through GSH420Manager while a
 * connection exists. Toggle flags are stored as 1/0 ints in the "GSH420_SET" preferences, and each
 * setter writes the preference, updates the switch image and, if connected, sends the value to the
 * band. onResume loads height, weight, gender and age, and setUserInfoAndDeviceInfo sends them as
 * one profile together with the screen-on time, step goal and raise-to-wake flag. Features that
 * need phone-state permission or notification access record which feature asked in permissionType,
 * and the permission callback or onActivityResult finishes turning them on.
 */
package tw.CalneZa.gsh420;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendarel.service.SportConfigUploadService;
import com.zendarel.utility.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tw.CalneZa.settings.SmartWristbandAlarmSettingsActivity;
import tw.CalneZa.settings.SmartWristbandSedentarySettingActivity;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.lanleto.R;

public class SportSet_GSH420 extends MainActivity {
    private final String TAG = "SportSet_GSH420";

    /**
     * Tags stored in permissionType so the result callbacks know which feature asked for access.
     */
    private static final int PERMISSION_CALL = 1;
    private static final int PERMISSION_SMS = 2;
    private static final int PERMISSION_APP_REMINDER = 3;
    /**
     * Request code for onActivityResult, kept apart from the permissionType tags even though it
     * has the same value as PERMISSION_CALL.
     */
    private static final int REQUEST_FOR_NOTIFICATION_LISTENER = 1;
    private PermissionRequestHelper permissionRequestHelper;

    private EditText ed_StepInput;

    private RelativeLayout rl_Call, rl_Alarm, rl_MessageReminder, rl_HeartRateEn, rl_SedentaryReminder, rl_RaiseWake,
            rl_HourSystem, rl_DoNotDisturb, rl_OnScreenTime, rl_AppReminder, rl_FindPhone, rl_FirmwareUpgrade;
    private ImageView iv_CallSwitch, iv_MessageReminderSwitch, iv_HeartRateEnSwitch,
            iv_RaiseWakeSwitch, iv_HourSystemSwitch, iv_DoNotDisturbSwitch, iv_AppReminderSwitch, iv_FindPhoneSwitch;
    private TextView tv_OnScreenTime;

    /**
     * Indexed by a boolean turned into 0 or 1, so index 0 is the off image and index 1 is the on
     * image.
     */
    private final int SwitchImageResID[] = {R.drawable.switch_off, R.drawable.switch_on};
    private SharedPreferences pref;

    /**
     * Set just before a permission or notification-access request and read when the result comes
     * back. It is never reset, so it holds whichever feature asked last.
     */
    private int permissionType = 0;
    /**
     * Step goal as loaded in init, sent with every profile update made from this screen. The goal
     * as edited is sent only when leaving through onBackPressed.
     */
    private int originStep = 0;

    /**
     * Filled in onResume and read by setUserInfoAndDeviceInfo, so profile sends depend on onResume
     * having run first. After mapping, gender is always "0" or "1".
     */
    private String gender;
    private int height, weight, age;

    public SportSet_GSH420() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, and its result tells
        // initTitleBarWithBackBtn whether the custom title is in use.
        boolean useDrawable = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sport_set__gsh420);
        initTitleBarWithBackBtn(useDrawable, getString(R.string.strsportset));

        // Created before setEvent so the call-alert handler can request permissions. Results
        // arrive in onPermissionResult.
        permissionRequestHelper = new PermissionRequestHelper(this, onPermissionResult);

        init();
        setEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //身高、體重、年齡、性別
        height = Math.round(Float.parseFloat(dbHelper.getUserHeight(userinfo.getUserId())));
        weight = Math.round(Float.parseFloat(dbHelper.getUserWeight(userinfo.getUserId())));
        gender = dbHelper.getGenderInUserTable(userinfo.getUserId());
        // The stored gender value is mapped to the band's convention: anything other than "0" becomes "0"
        if (gender != null && !gender.equals("") && !gender.equals("0")) {
            gender = "0";
        } else {
            gender = "1";
        }

        String birthday = dbHelper.getBirthdayInUserTable(userinfo.getUserId());
        // Age is the current year minus the first slash-separated part of the birthday. The month
        // and day are not used.
        String[] birthdays = birthday.split("/");
        // Locale.US keeps the formatted year in ASCII digits so that Integer.parseInt can read it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
        String year = sdf.format(new Date());
        age = Integer.parseInt(year) - Integer.parseInt(birthdays[0]);
        Log.d(TAG, "身高：" + height + "體重：" + weight + "生日：" + birthday + "年份：" + year + "性別：" + gender + "年齡：" + age);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void init() {
        ed_StepInput = (EditText) findViewById(R.id.ed_StepInput);
        // A stored config supplies the goal from its first element, and null falls back to 5000.
        // An empty array leaves the field unchanged.
        SportConfig sport[] = dbHelper.getAutoSportConfigData(userinfo.getUserId());
        SportConfig config;
        if (sport != null) {
            if (sport.length != 0) {
                config = sport[0];
                ed_StepInput.setText(String.valueOf(config.getTargetFootSteps()));
            }
        } else {
            ed_StepInput.setText("5000");
        }

        // Text that does not parse as a number leaves originStep at 0.
        try {
            originStep = Integer.parseInt(ed_StepInput.getText().toString());
        } catch (Exception e) {
            originStep = 0;
        }

        rl_Call = (RelativeLayout) findViewById(R.id.rl_call);
        rl_Alarm = (RelativeLayout) findViewById(R.id.rl_Alarm);
        rl_MessageReminder = (RelativeLayout) findViewById(R.id.rl_MessageReminder);
        rl_HeartRateEn = (RelativeLayout) findViewById(R.id.rl_HeartRateEn);
        rl_SedentaryReminder = (RelativeLayout) findViewById(R.id.rl_SedentaryReminder);
        rl_RaiseWake = (RelativeLayout) findViewById(R.id.rl_RaiseWake);
        rl_HourSystem = (RelativeLayout) findViewById(R.id.rl_HourSystem);
        rl_DoNotDisturb = (RelativeLayout) findViewById(R.id.rl_DoNotDisturb);
        rl_OnScreenTime = (RelativeLayout) findViewById(R.id.rl_OnScreenTime);
        rl_AppReminder = (RelativeLayout) findViewById(R.id.rl_AppReminder);
        rl_FindPhone = (RelativeLayout) findViewById(R.id.rl_FindPhone);
        rl_FirmwareUpgrade = (RelativeLayout) findViewById(R.id.rl_FirmwareUpdate);

        iv_CallSwitch = (ImageView) findViewById(R.id.iv_CallSwitch);
        iv_MessageReminderSwitch = (ImageView) findViewById(R.id.iv_MessageReminderSwitch);
        iv_HeartRateEnSwitch = (ImageView) findViewById(R.id.iv_HeartRateEnSwitch);
        iv_RaiseWakeSwitch = (ImageView) findViewById(R.id.iv_RaiseWakeSwitch);
        iv_HourSystemSwitch = (ImageView) findViewById(R.id.iv_HourSystemSwitch);
        iv_DoNotDisturbSwitch = (ImageView) findViewById(R.id.iv__DoNotDisturbSwitch);
        iv_AppReminderSwitch = (ImageView) findViewById(R.id.iv_AppReminderSwitch);
        iv_FindPhoneSwitch = (ImageView) findViewById(R.id.iv_FindPhoneSwitch);
        tv_OnScreenTime = (TextView) findViewById(R.id.tv_OnScreenTime);

        pref = getSharedPreferences("GSH420_SET", Context.MODE_PRIVATE);

        // Each setter is given its own stored value. This redraws the switch and, when the band is
        // connected, sends the saved setting again.
        setCallEnabled(isCallEnabled());
        setSMSEnabled(isSMSEnabled());
        setHRDetectEnabled(isHRDetectEnabled());
        setRaiseWakeEnabled(isRaiseWakeEnabled());
        setHour24Enabled(isHour24Enabled());
        setNotDisturbEnabled(isNotDisturbEnabled());
        setAppReminderEnabled(isAppReminderEnabled());
        setFindPhoneEnabled(isFindPhoneEnabled());

        // Defaults to 15 when no time has been chosen. The picker stores the number itself, which
        // is 5, 10 or 15.
        int time = pref.getInt("OnScreenTime", 15);
        tv_OnScreenTime.setText(String.valueOf(time));
    }

    private void setEvent() {
        rl_Call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every handler checks the connection first. When the band is disconnected,
                // checkBandIsConnect shows a toast and the click does nothing.
                if (checkBandIsConnect()) {
                    // Both branches switch call notification off
                    if (isCallEnabled()) {
                        setCallEnabled(false);
                    } else {
                        permissionType = PERMISSION_CALL;
                        permissionRequestHelper.requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE});
                    }
                }
            }
        });

        rl_Alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBandIsConnect()) {
                    Intent intent = new Intent();
                    intent.setClass(SportSet_GSH420.this, SmartWristbandAlarmSettingsActivity.class);
                    intent.putExtra("isGSH420R", true);
                    startActivity(intent);
                }
            }
        });

        rl_MessageReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBandIsConnect()) {
                    if (isSMSEnabled()) {
                        setSMSEnabled(false);
                    } else {
                        // If notification access is already granted, the switch turns on at once.
                        // Otherwise permissionType records SMS and the access dialog opens, and
                        // onActivityResult turns the switch on if access was given.
                        if (commonfun.notificationListenerIsOpen(SportSet_GSH420.this)) {
                            setSMSEnabled(true);
                        } else {
                            permissionType = PERMISSION_SMS;
                            commonfun.openNotificationListenerDialog(SportSet_GSH420.this, REQUEST_FOR_NOTIFICATION_LISTENER);
                        }
                    }
                }
            }
        });

        rl_HeartRateEn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBandIsConnect()) {
                    setHRDetectEnabled(!isHRDetectEnabled());
                }
            }
        });

        rl_SedentaryReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBandIsConnect()) {
                    Intent intent = new Intent();
                    intent.setClass(SportSet_GSH420.this, SmartWristbandSedentarySettingActivity.class);
                    intent.putExtra("isGSH420R", true);
                    startActivity(intent);
                }
            }
        });

        rl_RaiseWake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBandIsConnect()) {
                    // setRaiseWakeEnabled only stores the flag, so the whole profile is sent again
                    // to carry it. The goal sent is originStep, not the current text of the field.
                    setRaiseWakeEnabled(!isRaiseWakeEnabled());
                    setUserInfoAndDeviceInfo(originStep);
                }
            }
        });

        rl_HourSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBandIsConnect()) {
                    setHour24Enabled(!isHour24Enabled());
                }
            }
        });

        rl_DoNotDisturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBandIsConnect()) {
                    setNotDisturbEnabled(!isNotDisturbEnabled());
                }
            }
        });

        rl_AppReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBandIsConnect()) {
                    if (isAppReminderEnabled()) {
                        setAppReminderEnabled(false);
                    } else {
                        if (commonfun.notificationListenerIsOpen(SportSet_GSH420.this)) {
                            setAppReminderEnabled(true);
                        } else {
                            // Same flow as the message reminder, with the APP_REMINDER tag, so
                            // that onActivityResult turns on this switch instead.
                            permissionType = PERMISSION_APP_REMINDER;
                            commonfun.openNotificationListenerDialog(SportSet_GSH420.this, REQUEST_FOR_NOTIFICATION_LISTENER);
                        }
                    }
                }
            }
        });

        rl_OnScreenTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBandIsConnect()) {
                    final Dialog dialog = new Dialog(SportSet_GSH420.this, R.style.common_dialog);
                    dialog.setContentView(R.layout.on_screen_time_dialog);

                    final NumberPicker mNumberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
                    // The picker holds indexes 0 to 2 and shows these labels, so index 1 is
                    // displayed as "10" and time[1] gives the stored value.
                    final String time[] = {"5", "10", "15"};
                    mNumberPicker.setMinValue(0);
                    mNumberPicker.setMaxValue(time.length - 1);
                    mNumberPicker.setDisplayedValues(time);
                    // The picker always opens on index 0 ("5"), not on the stored time.
                    mNumberPicker.setValue(0);
                    mNumberPicker.setWrapSelectorWheel(false);
                    mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                    Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
                    btn_ok.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            // The connection is checked again because it can drop while the dialog
                            // is open. The dialog closes in both cases, and nothing is saved when
                            // the band is disconnected.
                            if (checkBandIsConnect()) {
                                int value = mNumberPicker.getValue();
                                tv_OnScreenTime.setText(time[value]);
                                // The value goes through the label text, e.g. index 2, then "15",
                                // then the int 15 stored under OnScreenTime. The profile send then
                                // reads the label again.
                                pref.edit().putInt("OnScreenTime", Integer.parseInt(tv_OnScreenTime.getText().toString())).apply();
                                setUserInfoAndDeviceInfo(originStep);
                            }
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            }
        });

        rl_FindPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBandIsConnect()) {
                    setFindPhoneEnabled(!isFindPhoneEnabled());
                }
            }
        });

        rl_FirmwareUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBandIsConnect()) {
                    Intent intent = new Intent();
                    intent.setClass(SportSet_GSH420.this, FirmwareUpdate_GSH420.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Returns the connection state from GSH420Manager and shows a "connect first" toast when there
     * is no connection, so callers only need to test the result.
     */
    private boolean checkBandIsConnect() {
        boolean isConnect = GSH420Manager.getInstance(getApplicationContext()).isConnect();
        if (!isConnect) {
            Toast.makeText(SportSet_GSH420.this, getResources().getString(R.string.need_connect_pedo_first), Toast.LENGTH_SHORT).show();
        }
        return isConnect;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "get requestCode = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 0 is Activity.RESULT_CANCELED. Notification access is checked directly
        // rather than judged from the result, and permissionType decides which switch to turn on.
        if (resultCode == 0 && requestCode == REQUEST_FOR_NOTIFICATION_LISTENER) {
            if (commonfun.notificationListenerIsOpen(SportSet_GSH420.this)) {
                if (permissionType == PERMISSION_SMS) {
                    setSMSEnabled(true);
                } else if (permissionType == PERMISSION_APP_REMINDER) {
                    setAppReminderEnabled(true);
                }
            } else {
                Toast.makeText(SportSet_GSH420.this, getResources().getString(R.string.feature_need_permission),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The last argument makes the dialog non-cancelable, so it stays up until this method or
        // the delayed runnable closes it.
        final ProgressDialog progressDialog = ProgressDialog.show(SportSet_GSH420.this, "", getResources()
                .getString(R.string.processing), true, false);
        // When validation fails, the progress dialog is closed, the warning dialog stays up and
        // the screen remains open.
        if (!uploadSportSet()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            return;
        }

        // Sends the goal as edited rather than originStep. parseInt cannot fail here because
        // uploadSportSet has just rejected empty and non-numeric text.
        if(GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
            setUserInfoAndDeviceInfo(Integer.parseInt(ed_StepInput.getText().toString()));
        }

        // The progress dialog is dismissed and the activity finishes 1000 ms later, on the thread
        // that created the Handler.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                SportSet_GSH420.this.finish();
            }
        }, 1000);
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        // The title-bar back button follows the same validate, save and finish path as the
        // hardware back key.
        onBackPressed();
    }

    private boolean uploadSportSet() {
        String strfoot = ed_StepInput.getText().toString();

        // Empty text, non-numeric text (mapped to Integer.MAX_VALUE) and any number above 120000
        // all show the same warning and return false. For example "130000" is rejected and
        // "120000" is accepted.
        if (!"".equals(strfoot)) {
            int target;
            try {
                target = Integer.parseInt(strfoot);
            } catch (NumberFormatException e) {
                target = Integer.MAX_VALUE;
            }
            if (target > 120000) {
                new AlertDialog.Builder(SportSet_GSH420.this).setTitle(getResources().getString(R.string.remind))
                        .setMessage(getResources().getString(R.string.target_step_warning))
                        .setPositiveButton(R.string.submit, null).show();
                return false;
            }
        } else {
            new AlertDialog.Builder(SportSet_GSH420.this).setTitle(getResources().getString(R.string.remind))
                    .setMessage(getResources().getString(R.string.target_step_warning))
                    .setPositiveButton(R.string.submit, null).show();
            return false;
        }

        // Only the step goal comes from the screen. Every other field of the config is a fixed
        // value.
        SportConfig config = new SportConfig(userinfo.getUserId(), Integer.parseInt(strfoot), 0, "00:00",
                "00:00", "N", "N", "N", "0");
        // The user's stored configs are deleted before the new one is added, so init later reads
        // back this goal.
        dbHelper.deleteSportConfigByUserId(userinfo.getUserId());
        dbHelper.addSportConfig(config);

        // The config is always saved locally, but the upload starts only when there is internet.
        // Once validation passes, true is returned in both cases.
        if (commonfun.haveInternet(SportSet_GSH420.this)) {
            uploadService(config);
        }
        return true;
    }

    /**
     * Passes the config to SportConfigUploadService as an intent extra, and the upload runs in
     * that service rather than in this activity.
     */
    private void uploadService(SportConfig config) {
        Intent intent = new Intent();
        intent.setClass(SportSet_GSH420.this, SportConfigUploadService.class);
        intent.putExtra("sportConfigData", config);
        SportSet_GSH420.this.startService(intent);
    }

    /**
     * Call alerts default to off (0) when no flag has been stored.
     */
    private boolean isCallEnabled() {
        int flag = pref.getInt("CallFlag", 0);
        return flag == 1 ? true : false;
    }

    private void setCallEnabled(boolean isEn) {
        pref.edit().putInt("CallFlag", isEn ? 1 : 0).apply();
        iv_CallSwitch.setImageResource(SwitchImageResID[isEn ? 1 : 0]);

        if (GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
            GSH420Manager.getInstance(getApplicationContext()).sendCall(isEn);
        }
    }

    /**
     * Message reminders default to off.
     */
    private boolean isSMSEnabled() {
        int flag = pref.getInt("SMSFlag", 0);
        return flag == 1 ? true : false;
    }

    private void setSMSEnabled(boolean isEn) {
        pref.edit().putInt("SMSFlag", isEn ? 1 : 0).apply();
        iv_MessageReminderSwitch.setImageResource(SwitchImageResID[isEn ? 1 : 0]);

        if (GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
            GSH420Manager.getInstance(getApplicationContext()).sendSms(isEn);
        }
    }

    /**
     * Heart-rate detection defaults to on (1).
     */
    private boolean isHRDetectEnabled() {
        int flag = pref.getInt("RateFlag", 1);
        return flag == 1 ? true : false;
    }

    private void setHRDetectEnabled(boolean isEn) {
        pref.edit().putInt("RateFlag", isEn ? 1 : 0).apply();
        iv_HeartRateEnSwitch.setImageResource(SwitchImageResID[isEn ? 1 : 0]);
        if (GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
            GSH420Manager.getInstance(getApplicationContext()).isOpenRate(isEn);
        }
    }

    /**
     * Raise-to-wake defaults to on.
     */
    private boolean isRaiseWakeEnabled() {
        int flag = pref.getInt("RaiseWakeFlag", 1);
        return flag == 1 ? true : false;
    }

    /**
     * Unlike the other setters, this one sends nothing to the band. The flag reaches the band only
     * through setUserInfoAndDeviceInfo.
     */
    private void setRaiseWakeEnabled(boolean isEn) {
        pref.edit().putInt("RaiseWakeFlag", isEn ? 1 : 0).apply();
        iv_RaiseWakeSwitch.setImageResource(SwitchImageResID[isEn ? 1 : 0]);
    }

    /**
     * The 24-hour format defaults to on. setHourFormat receives true for 24-hour.
     */
    private boolean isHour24Enabled() {
        int flag = pref.getInt("HourSystemFlag", 1);
        return flag == 1 ? true : false;
    }

    private void setHour24Enabled(boolean isEn) {
        pref.edit().putInt("HourSystemFlag", isEn ? 1 : 0).apply();
        iv_HourSystemSwitch.setImageResource(SwitchImageResID[isEn ? 1 : 0]);

        if (GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
            GSH420Manager.getInstance(getApplicationContext()).setHourFormat(isEn);
        }
    }

    /**
     * Do-not-disturb defaults to off.
     */
    private boolean isNotDisturbEnabled() {
        int flag = pref.getInt("DoNotDisturbFlag", 0);
        return flag == 1 ? true : false;
    }

    private void setNotDisturbEnabled(boolean isEn) {
        pref.edit().putInt("DoNotDisturbFlag", isEn ? 1 : 0).apply();
        iv_DoNotDisturbSwitch.setImageResource(SwitchImageResID[isEn ? 1 : 0]);

        if (GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
            GSH420Manager.getInstance(getApplicationContext()).setDisturb(isEn);
        }
    }

    /**
     * App reminders default to off.
     */
    private boolean isAppReminderEnabled() {
        int flag = pref.getInt("AppReminderFlag", 0);
        return flag == 1;
    }

    private void setAppReminderEnabled(boolean isEn) {
        pref.edit().putInt("AppReminderFlag", isEn ? 1 : 0).apply();
        iv_AppReminderSwitch.setImageResource(SwitchImageResID[isEn ? 1 : 0]);

        if (GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
            GSH420Manager.getInstance(getApplicationContext()).setAppReminder(isEn);
        }
    }

    /**
     * Find-phone defaults to on.
     */
    private boolean isFindPhoneEnabled() {
        int flag = pref.getInt("FindPhoneFlag", 1);
        return flag == 1 ? true : false;
    }

    private void setFindPhoneEnabled(boolean isEn) {
        pref.edit().putInt("FindPhoneFlag", isEn ? 1 : 0).apply();
        iv_FindPhoneSwitch.setImageResource(SwitchImageResID[isEn ? 1 : 0]);

        if (GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
            GSH420Manager.getInstance(getApplicationContext()).setFindPhone(isEn);
        }
    }

    /**
     * Sends the profile only while the band is connected, so calls made while disconnected have no
     * effect.
     */
    private void setUserInfoAndDeviceInfo(int stepCount) {
        if (GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
            // "0" here means male because of the mapping in onResume.
            boolean isMal = gender.equals("0") ? true : false;
            // The screen-on time is parsed from the label, so it reflects the latest picker
            // choice. It assumes the label always holds a number.
            GSH420Manager.getInstance(getApplicationContext()).sendAgeAndLen(height, weight,
                    Integer.parseInt(tv_OnScreenTime.getText().toString()), stepCount, isRaiseWakeEnabled(), isMal, age);
        }
    }

    /**
     * Runs after the request started by the call-alert handler, with permissionType telling it
     * which feature asked.
     */
    private final PermissionRequestHelper.OnPermissionResult onPermissionResult = new PermissionRequestHelper.OnPermissionResult() {
        @Override
        public void onResult(boolean permissionGranted, boolean isUserClickDoNotAskAgain) {
            if (permissionGranted) {
                // Only PERMISSION_CALL is handled on a grant. The switch turns on and
                // incoming-call handling is registered with the manager.
                if (permissionType == PERMISSION_CALL) {
                    setCallEnabled(true);
                    GSH420Manager.getInstance(getApplicationContext()).registerIncomingCall();
                }
            } else {
                // If the user chose "don't ask again", a toast is shown, because the system dialog
                // will not appear again.
                if (isUserClickDoNotAskAgain) {
                    Toast.makeText(SportSet_GSH420.this, getString(R.string.feature_need_permission),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // After a plain denial the helper's requestPermissionByManual path is used
                    // instead.
                    permissionRequestHelper.requestPermissionByManual();
                }
            }
        }
    };
}
