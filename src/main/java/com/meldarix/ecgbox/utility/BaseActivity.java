/*
 * Base screen for the app's activities. It holds the intent, preference and breathing-training
 * constants that other classes read, sends the back key through backActivity(), and provides
 * dialog, progress and date helpers. API results go to onApiResponse(), which picks one of two
 * message dialogs; one of them logs out through the inherited dbHelper and opens the login screen.
 * The progress dialog is a shared field: initProgressDialog() must run first, then
 * showProgressDialog() and dismissProgressDialog() toggle it, with a 3-second auto-dismiss.
 * showIntroText() fills a caller-supplied panel with a title and description for a numbered index,
 * and records in preferences whether the user closed it.
 */
package com.meldarix.ecgbox.utility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendarel.utility.MainActivity;
import com.meldarix.ecgbox.database.DateFormatHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tw.com.lanritro.login;
import tw.com.lanleto.R;

public class BaseActivity extends MainActivity {
    /**
     * Selectors for the private showMessageDialog(int). 2 picks the certificate-error dialog that
     * logs out, and any other value picks the network-unstable dialog.
     */
    public static final int ID_RESP_1_DIALOG = 1;
    public static final int ID_RESP_2_DIALOG = 2;

    /**
     * 要傳INTENT的參數名稱
     */
    public static final String NEW_ACTIVITY = "HeartRhythmNewActivity";
    public static final String HR_CHART_ACTIVITY = "HeartRhythmChartActivity";
    public static final String HR_HISTORY_ACTIVITY = "HeartRhythmHistoryActivity";
    public static final String NOTE_PAD_ACTIVITY = "HeartRhythmNotepadActivity";
    public static final String INDEX_HISTORY_ACTIVITY = "IndexHistoryActivity";
    public static final String BREATH_TRAINING_ACTIVITY = "BreathingTrainingNewActivity";
    /**
     * 呼吸訓練難度
     */
    public static final int PRIMARY_LEVEL = 0;
    /**
     * Training levels stored with each breath record and compared in BreathRecordAdapter. Levels 0
     * to 2 use the fixed timings below, while 3 takes its timings from the record's memo.
     */
    public static final int INTERMEDIATE_LEVEL = 1;
    public static final int ADVANCED_LEVEL = 2;
    public static final int CUSTOMER_LEVEL = 3;
    /**
     * 呼吸訓練進入頁面及結果來源
     */
    public static final String FROM_ACTIVITY = "fromActivity";
    public static final int BREATHING_TRAINING = 0;
    public static final int SIX_INDEX = 1;

    /**
     * Each total equals (inhale + aspirate + hold) × cycles from the constants below: primary (2 +
     * 4 + 1) × 20 = 140, intermediate (3 + 5 + 2) × 20 = 200, advanced (3 + 6 + 2) × 20 = 220.
     * Change them together so the displayed totals stay consistent.
     */
    public static final int primary_time_sec = 140;//  吸吐補氣 140 秒
    public static final int intermediate_time_sec = 200;//  吸吐補氣 200 秒
    public static final int advanced_time_sec = 220;//  吸吐補氣 220 秒

    public static final int primary_cycles = 20;
    public static final int intermediate_cycles = 20;
    public static final int advanced_cycles = 20;

    public static final int primary_inhale_sec = 2;
    public static final int intermediate_inhale_sec = 3;
    public static final int advanced_inhale_sec = 3;

    public static final int primary_aspirate_sec = 4;//  吸吐補氣 4 秒
    public static final int intermediate_aspirate_sec = 5;//  吸吐補氣 5 秒
    public static final int advanced_aspirate_sec = 6;//  吸吐補氣 6 秒

    public static final int primary_hold_sec = 1;//  停頓 1 秒
    public static final int intermediate_hold_sec = 2;//  停頓 2 秒
    public static final int advanced_hold_sec = 2;//  停頓 2 秒
    public static final int no_signal_time = 2;//  無訊號LED閃爍時間 2 秒
    public static final int primary_bgm_sound = 3;//  bgm音量
    public static final int training_no_signal_stop_time = 10;//  無訊號停止訓練時間 10 秒
    public static final int training_signal_wait_time = 10;//  訊號出現時間 10 秒
    public static final int primary_beep_sound = 3;//  beep音量
    public static final String PREF_ECG_INHALE_SEC = "PREF_ECG_INHALE_SEC";
    public static final String PREF_ECG_ASPIRATE_SEC = "PREF_ECG_ASPIRATE_SEC";
    public static final String PREF_ECG_HOLD_SEC = "PREF_ECG_HOLD_SEC";
    public static final String PREF_ECG_CYCLES = "PREF_ECG_CYCLES";
    public static final String PREF_ECG_HOLD_BEEP = "PREF_ECG_HOLD_BEEP";
    public static final String PREF_ECG_HOLD_BGM = "PREF_ECG_HOLD_BGM";
    public static final String PREF_ECG_BATTERY_LEVEL = "PREF_ECG_BATTERY_LEVEL";
    public static final String PREF_ECG_HISTORY_ROW_VERSION_FLAG = "PREF_ECG_HISTORY_ROW_VERSION_FLAG";
    public static final String ON_BLE_STATUS_CHANGE = "onBleStatusChange";
    public static final String ON_DISCONNECT = "onDisconnect";
    public static final String TRAINING_LEVEL = "training_level";
    public static final String MAC_ADDRESS = "mac_address";
    public static final String DEVICE_NAME = "device_name";
    public static final String CYCLES = "cycles";
    public static final String INHALE_SEC = "inhale_sec";
    public static final String ASPIRATE_SEC = "aspirate_sec";
    public static final String HOLD_SEC = "hold_sec";
    public static final String BATTERY_VALUE = "battery_value";
    public static final String RECORD_ID = "recordId";
    public static final String GO_TO_HR_TREND="goToHrTrend";
    public static final String PARTNER="partner";
    /**
     * Null until initProgressDialog() runs; before that, the show and dismiss helpers find null
     * and do nothing.
     */
    protected ProgressDialog progressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // The back key is consumed here and routed through backActivity(), so a subclass changes
        // back navigation by overriding that method, not onKeyDown. Other keys go to the
        // superclass.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            backActivity();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }
    /**
     * 使用自訂的LAYOUT去實作
     * 插入多載，下面是給網路的ERROR
     * @param ID
     */
    private void showMessageDialog( int ID ) {
        // Builds the dialog from the center_text_dialog layout. ID_RESP_2_DIALOG shows the
        // certificate error with a button that logs out and opens login. Any other ID shows the
        // network message with a button that only closes the dialog. Both can be cancelled with
        // back or an outside touch.
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = (TextView)layout.findViewById(R.id.tvMessage);
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.common_dialog);
        if ( ID == ID_RESP_2_DIALOG ) {
            tvMessage.setText(getResources().getString(R.string.cert_error));
            // On confirm, the user is logged out through the inherited dbHelper, the login screen
            // starts, and this activity finishes so back does not return to it.
            builder.setPositiveButton(getResources().getString(R.string.submit), (dialog, which) -> {
                dbHelper.logoutUser();
                Intent intent = new Intent();
                intent.setClass(this, login.class);
                startActivity(intent);
                finish();
            });
        } else {
            tvMessage.setText(getResources().getString(R.string.network_not_stable));
            builder.setPositiveButton(getResources().getString(R.string.submit), null);
        }
        builder.setView(layout);
        builder.setCancelable( true );
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Shows a titled message that only its submit button can close: cancelable is turned off on
     * both the builder and the dialog, and outside touches are ignored.
     */
    protected void showMessageDialog( String title, String message){
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = (TextView)layout.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.common_dialog);
        builder.setTitle(title);
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.submit),null);
        builder.setCancelable( false);
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
    /**
     * 給API結果判斷用
     * @param result 結果
     */
    protected void onApiResponse(String result){
        // "0" shows nothing, "2" opens the logout dialog, and any other string, such as "1" or
        // "500", opens the network dialog. A null result throws NullPointerException, because a
        // switch on a String dereferences it.
        switch (result) {
            case "0":
                break;
            case "2":
                showMessageDialog(ID_RESP_2_DIALOG);
                break;
            default:
                showMessageDialog(ID_RESP_1_DIALOG);
                break;
        }
    }
    /**
     * Default back behaviour only finishes the activity; onKeyDown calls this, so an override
     * replaces what the back key does.
     */
    protected void backActivity(){
        this.finish();
    }
    /**
     * Today's date in the device's default time zone. Locale.US keeps the digits ASCII whatever
     * the device language.
     */
    protected  static String getNowWithoutHHmm() {
        String DATE_FORMAT_NOW = "yyyy/MM/dd";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.US);
        return sdf.format(new Date());
    }
    /**
     * Whole minutes in a count of seconds; with getSeconds, 125 splits into 2 and 5. Integer
     * division truncates toward zero, so -65 gives -1 and -5.
     */
    protected int getMinutes(int time){
        return time/60;
    }
    protected int getSeconds(int time){
        return time%60;
    }
    /**
     * Exact string match against getNowWithoutHHmm(), so the argument must use the same slashes
     * and zero padding; a null argument returns false.
     */
    protected boolean isToday(String today){
        return (getNowWithoutHHmm().equals(today));
    }
    protected String getCurrentTime(){
        String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW,Locale.US);
        return sdf.format(new Date());
    }
    /**
     * Sets the shared DateFormatHelper.FORMAT to the device's default zone, then formats now. The
     * zone change stays on that shared formatter, so later users of FORMAT also format in the
     * device zone.
     */
    protected String getNowSystemTimeZone(){
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        DateFormatHelper.FORMAT.setTimeZone(timeZone);
        return DateFormatHelper.FORMAT.format(new Date());
    }
    /**
     * 抓取手機時區
     * @return 時區
     */
    @SuppressLint("SimpleDateFormat")
    protected String getTZ() {
        // The pattern holds only the zone field, so the result is the device's offset text in the
        // default locale, not a date.
        return new SimpleDateFormat("ZZZZ", Locale.getDefault()).format(System.currentTimeMillis());
    }
    /**
     * init progress dialog
     */
    protected void initProgressDialog() {
        // Must run before showProgressDialog(). The user cannot cancel the dialog, so only
        // dismissProgressDialog() or the 3-second timer closes it.
        progressDialog = new ProgressDialog(this,R.style.common_dialog);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString( R.string.processing ));
        progressDialog.setCancelable(false);
    }
    /**
     * show progress dialog
     */
    protected void showProgressDialog(){
        // Shows the dialog only if it exists and is hidden, then posts a main-thread check 3000 ms
        // later that dismisses it if it is still showing. A call while it is visible schedules no
        // new timer. A pending timer closes whatever is showing when it fires, even a dialog shown
        // again after an earlier dismiss.
        if (progressDialog!=null){
            if (!progressDialog.isShowing()){
                progressDialog.show();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if( progressDialog != null ) {
                        if ( progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                },3000);
            }
        }
    }
    /**
     * dismiss progress dialog
     */
    protected void dismissProgressDialog(){
        // Does nothing when the dialog was never created or is already hidden, so repeated calls
        // have no further effect.
        if( progressDialog != null ) {
            if ( progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
    /**
     * Fills the ecgTitle and ecgContent views in the given panel for index "0" to "25", then makes
     * the panel visible. isWang swaps in other intro text for "0" to "4", and both title and intro
     * for "7"; other positions ignore it. An unmatched position leaves both texts empty but still
     * shows the panel, and a null position throws NullPointerException.
     */
    public void showIntroText(String position, boolean isWang, View ll_ecg_name_intro) {
        String ecgNameIntro = "";
        String ecgNameTitle = "";
        final SharedPreferences sp = getSharedPreferences("Intro", MODE_PRIVATE);
        // Every call marks the intro as not closed in the "Intro" preferences; only tapping the
        // close icon sets IntroClick back to true.
        sp.edit().putBoolean("IntroClick", false).apply();
        TextView tv_ecg_title = ll_ecg_name_intro.findViewById(R.id.ecgTitle);
        TextView tv_ecg_intro = ll_ecg_name_intro.findViewById(R.id.ecgContent);
        switch (position) {
            case "0":
                ecgNameTitle = getString(R.string.ecg_SDNN);
                ecgNameIntro = getString(R.string.ecg_SDNN_intro);
                if (isWang) ecgNameIntro = getString(R.string.ecg_SDNN_wang_intro);
                break;
            case "1":
                ecgNameTitle = getString(R.string.ecg_LF);
                ecgNameIntro = getString(R.string.ecg_LF_intro);
                if (isWang) ecgNameIntro = getString(R.string.ecg_LF_wang_intro);
                break;
            case "2":
                ecgNameTitle = getString(R.string.ecg_LFPercent);
                ecgNameIntro = getString(R.string.ecg_LFPercent_intro);
                if (isWang) ecgNameIntro = getString(R.string.ecg_LFPercent_wang_intro);
                break;
            case "3":
                ecgNameTitle = getString(R.string.ecg_HF);
                ecgNameIntro = getString(R.string.ecg_HF_intro);
                if (isWang) ecgNameIntro = getString(R.string.ecg_HF_wang_intro);
                break;
            case "4":
                ecgNameTitle = getString(R.string.ecg_LFHF);
                ecgNameIntro = getString(R.string.ecg_LFHF_intro);
                if (isWang) ecgNameIntro = getString(R.string.ecg_LFHF_wang_intro);
                break;
            case "5":
                ecgNameTitle = getString(R.string.ecg_index_rrSpread);
                ecgNameIntro = getString(R.string.ecg_rrSpread_intro);
                break;
            case "6":
                ecgNameTitle = getString(R.string.ecg_ihb);
                ecgNameIntro = getString(R.string.ecg_ihb_intro);
                break;
            case "7":
                ecgNameTitle = getString(R.string.ecg_vitality_age_title);
                if (isWang) ecgNameTitle = getString(R.string.ecg_vitality_age_title_wang);
                ecgNameIntro = getString(R.string.ecg_vitality_age_intro);
                if (isWang)
                    ecgNameIntro = getString(R.string.ecg_vitality_age_title_wang_intro);
                break;
            case "8":
                ecgNameTitle = getString(R.string.ecg_mindFitness);
                ecgNameIntro = getString(R.string.ecg_mindFitness_intro);
                break;
            case "9":
                ecgNameTitle = getString(R.string.ecg_bodyFitness);
                ecgNameIntro = getString(R.string.ecg_bodyFitness_intro);
                break;
            case "10":
                ecgNameTitle = getString(R.string.ecg_moodStability);
                ecgNameIntro = getString(R.string.ecg_moodStability_intro);
                break;
            case "11":
                ecgNameTitle = getString(R.string.ecg_stressTension);
                ecgNameIntro = getString(R.string.ecg_stressTension_intro);
                break;
            case "12":
                ecgNameTitle = getString(R.string.ecg_mindFatigue);
                ecgNameIntro = getString(R.string.ecg_mindFatigue_intro);
                break;
            case "13":
                ecgNameTitle = getString(R.string.ecg_bodyFatigue);
                ecgNameIntro = getString(R.string.ecg_bodyFatigue_intro);
                break;
            case "14":
                ecgNameTitle = getString(R.string.ecg_cumulativeStress);
                ecgNameIntro = getString(R.string.ecg_cumulativeStress_intro);
                break;
            case "15":
                ecgNameTitle = getString(R.string.ecg_longTermStress);
                ecgNameIntro = getString(R.string.ecg_longTermStress_intro);
                break;
            case "16":
                ecgNameTitle = getString(R.string.ecg_digestionFunction);
                ecgNameIntro = getString(R.string.ecg_digestionFunction_intro);
                break;
            case "17":
                ecgNameTitle = getString(R.string.ecg_sleepQuality);
                ecgNameIntro = getString(R.string.ecg_sleepQuality_intro);
                break;
            case "18":
                ecgNameTitle = getString(R.string.ecg_dreamQuality);
                ecgNameIntro = getString(R.string.ecg_dreamQuality_intro);
                break;
            case "19":
                ecgNameTitle = getString(R.string.ecg_sleepDeepness);
                ecgNameIntro = getString(R.string.ecg_sleepDeepness_intro);
                break;
            case "20":
                ecgNameTitle = getString(R.string.ecg_physiologicalHealth);
                ecgNameIntro = getString(R.string.ecg_physiologicalHealth_intro);
                break;
            case "21":
                ecgNameTitle = getString(R.string.ecg_stressTensionWang);
                ecgNameIntro = getString(R.string.ecg_stressTensionWang_intro);
                break;
            case "22":
                ecgNameTitle = getString(R.string.ecg_anxietyAndPanic);
                ecgNameIntro = getString(R.string.ecg_anxietyAndPanic_intro);
                break;
            case "23":
                ecgNameTitle = getString(R.string.ecg_depressedMood);
                ecgNameIntro = getString(R.string.ecg_depressedMood_intro);
                break;
            case "24":
                ecgNameTitle = getString(R.string.ecg_excitement);
                ecgNameIntro = getString(R.string.ecg_excitement_intro);
                break;
            case "25":
                ecgNameTitle = getString(R.string.ecg_sleepDisorder);
                ecgNameIntro = getString(R.string.ecg_sleepDisorder_intro);
                break;
        }
        tv_ecg_title.setText(ecgNameTitle);
        tv_ecg_intro.setText(ecgNameIntro);
        ll_ecg_name_intro.setVisibility(View.VISIBLE);
        ((ImageView) ll_ecg_name_intro.findViewById(R.id.close_icon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on each call, so only the panel passed last hides
                // itself and records IntroClick.
                ll_ecg_name_intro.setVisibility(View.GONE);
                sp.edit().putBoolean("IntroClick", true).apply();
            }
        });

    }
}
