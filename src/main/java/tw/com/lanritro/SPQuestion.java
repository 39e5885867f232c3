/*
 * Lets the user type a question and submit it through a background service, then reacts to the
 * result the service broadcasts back. Tapping the title bar's right button starts the service only
 * when the text box is non-empty and the device is online, and a spinner covers the screen
 * meanwhile. The receiver is registered on the application context in onCreate and unregistered in
 * onDestroy. It hides the spinner and acts on the result code: it flags a list refresh and closes
 * on "0", and shows dialogs or logs out for the other codes.
 */
package tw.com.lanritro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.zendarel.service.SendQuestionService;
import com.zendarel.utility.MainActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.lanleto.R;

public class SPQuestion extends MainActivity {

    /**
     * Broadcast action the result receiver is filtered on. A reply reaches this screen only if it
     * is sent with this action and the default category.
     */
    public static final String SendQuestionService = "WowGoHealth_SED_QUESTION_SERVICE";
    private EditText etContent;
    private KProgressHUD progressHUD;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // requestWindowFeature must run before setContentView. Its return value tells the
        // title-bar setup whether the custom title is available.
        boolean featureOn = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.spquestion);

        try {
            initTitleBarWithBackAndRightBtn(
                    featureOn,
                    getString(R.string.strspquestion),
                    getString(R.string.strSend)
            );

            // The overlay dims the screen by half and cannot be cancelled by the user. It stays
            // until the receiver or onStop dismisses it.
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setDimAmount(0.5f)
                    .setCancellable(false);

            etContent = findViewById(R.id.etcontent);

            IntentFilter filter = new IntentFilter(SendQuestionService);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered on the application context rather than the activity, so onDestroy must
            // unregister it on that same context. RECEIVER_NOT_EXPORTED limits delivery to
            // broadcasts from this app.
            ContextCompat.registerReceiver(
                    getApplicationContext(),
                    onSendQuestionService,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );
        } catch (Exception e) {
            // A setup failure is logged instead of crashing, and any field not yet assigned stays
            // null.
            commonfun.sendErrLog(e, this, "SPQuestion onCreate Exception");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressHUD != null && progressHUD.isShowing()) //離開畫面時關閉仍在顯示的progressbar
        {
            progressHUD.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(onSendQuestionService);
        super.onDestroy();
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);
        // Empty text does nothing. Whitespace-only text counts as content and is sent.
        if (etContent.getText().toString().length() > 0) {
            SendQuestionService();
        }
    }

    public void onMainClick(View v) {
        hideSoftKeyboard();
    }

    private void SendQuestionService() {
        // When offline, no spinner appears and no service starts. The dialog gets an empty index,
        // so its button only closes the dialog.
        if (commonfun.haveInternet(SPQuestion.this)) {
            progressHUD.show();
            // Locale.US keeps the digits ASCII whatever the device locale is. The time is the
            // device's local time in 24-hour form.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date today = Calendar.getInstance().getTime();
            String questionDate = df.format(today);

            Intent myService = new Intent();
            myService.setClass(this, SendQuestionService.class);
            myService.setPackage(getPackageName());
            myService.putExtra("question", etContent.getText().toString());
            myService.putExtra("questionDate", questionDate);
            myService.putExtra("headerIsWeekComment", "0");
            myService.putExtra("headerServerId", "0");
            myService.putExtra("isWeekComment", "0");
            startService(myService);
        } else {
            ShowMsgDialog("", getResources().getString(R.string.network_not_connect));
        }
    }

    /** 接收SERVICE執行結果 **/
    private final BroadcastReceiver onSendQuestionService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressHUD != null && progressHUD.isShowing())
                progressHUD.dismiss();

            String result = intent.getStringExtra("result");
            // Comparing with the constant first means a missing result extra (null) falls through
            // to the final branch. On "0" the code sets prefListNeedRefresh in the
            // prefSPSuggestion preferences and closes the screen.
            if ("0".equals(result)) {
                SharedPreferences settings =
                        getSharedPreferences("prefSPSuggestion", Activity.MODE_PRIVATE);
                settings.edit().putBoolean("prefListNeedRefresh", true).apply();
                finish();
            } else if ("4".equals(result)) {
                ShowMsgDialog(
                        result,
                        getResources().getString(R.string.plan_expired) + "(" + result + ")"
                );
            } else if ("2".equals(result)) {
                // Code "2" logs the user out through the inherited method instead of showing this
                // screen's dialog.
                userLogoutAndShowDialog();
            } else {
                ShowMsgDialog(
                        result,
                        getResources().getString(R.string.network_not_stable) + "(" + result + ")"
                );
            }
        }
    };


    /**
     * index carries the result code. The button closes the activity as well only for "4" or "2";
     * any other code, or the empty string, just dismisses the dialog.
     */
    private void ShowMsgDialog(final String index, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if ("4".equals(index) || "2".equals(index)) {
                    finish();
                }
            }
        };
        builder.setNeutralButton(R.string.submit, onPositive);
        builder.show();
    }

    private void hideSoftKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View v = this.getCurrentFocus();

        // The window token comes from the focused view, so the keyboard is hidden only when some
        // view has focus.
        if (imm != null && v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
