/*
 * Shows one non-cancelable dialog that asks the user to update the app, and counts in preferences
 * how often its update button is pressed. A process-wide singleton holds two preferences files and
 * a WebView class given when it is first created. The activity used for dialogs and navigation
 * must be set through setActivity. Pressing update shows a progress dialog while a utility checks
 * whether Google Play can open the store link, then opens the store or the download link in a
 * browser and finishes the activity. From the third press on, the message changes and its second
 * part becomes a link to the WebView class. A stored version code also tells callers whether the
 * version number has risen.
 */
package tw.com.meldarix.commonlibrary.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tw.com.meldarix.commonlibrary.R;
import tw.com.meldarix.commonlibrary.utility.GooglePlayUtility;

/*
    SSL 憑證過期導致連線失敗時，顯示對話框提示使用者更新版本
*/
public class SSLCheckHelper {
    private static final String SP_NAME = "SSLCheck";
    private static final String CLICK_UPDATE_COUNT = "clickUpdateCount";
    private static final String PRE_VERSION_CODE = "preVersionCode";
    /**
     * Counts 0 to 2 show the normal update text; a count of 3 or more switches to the alternate
     * text with the link.
     */
    private static final int CLICK_OVER_LIMIT = 3;

    /**
     * Only the first getInstance(context, class) call builds this, and the arguments of later
     * calls are ignored; getInstance() returns null until then.
     */
    private static SSLCheckHelper instance;
    /**
     * Static so that only one dialog shows at a time. The dialog cannot be cancelled, so the
     * update button and resetSecurityExpiredDialogShowingFlag are the only ways this is cleared.
     */
    private static boolean isSecurityExpiredDialogShowing = false;
    private Activity activity;
    private final SharedPreferences versionCheck_SP;
    private final SharedPreferences sslCheck_SP;
    private ProgressDialog checkGoogleProgressDialog;
    private final Class<?> webViewClass;

    //建構子，需要指定WebView類別，用於更新次數超過限制時開啟資安說明頁面
    private SSLCheckHelper(Context context, Class<?> webViewClass) {
        // Read here only for the store and download links, with defaults used when those keys are
        // absent.
        versionCheck_SP = context.getSharedPreferences("VersionCheck", Context.MODE_PRIVATE);
        sslCheck_SP = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        this.webViewClass = webViewClass;
    }

    //單例
    public static SSLCheckHelper getInstance(Context context, Class<?> webViewClass) {
        if(instance == null) {
            instance = new SSLCheckHelper(context, webViewClass);
        }
        return instance;
    }

    public static SSLCheckHelper getInstance() {
        return instance;
    }

    //設置開啟此對話框的Activity
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    //顯示對話框
    public void showSecurityExpiredDialog() {
        // With no activity set, or a dialog already showing, the call returns without doing
        // anything.
        if(activity == null) {
            return;
        }
        if(isSecurityExpiredDialogShowing) {
            return;
        }
        try {
            AlertDialog dialog = createSecurityExpiredDialog();
            dialog.show();
            // The flag is set only after show() succeeds, so an exception leaves it false and a
            // later call can try again.
            isSecurityExpiredDialogShowing = true;

        }catch (Exception e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }

    }

    //建立對話框
    private AlertDialog createSecurityExpiredDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.lib_common_dialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_common_center_text, null);
        String title;
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setGravity(Gravity.START);

        //更新次數過多時，
        // 顯示提示文字，
        // 設置點擊文字開啟網站資安說明頁面
        if (isClickOverLimit()) {
            title = activity.getString(R.string.common_security_attack_title);
            String contentFront = activity.getString(R.string.common_security_attack_content_1) + "\n";
            String contentRear = activity.getString(R.string.common_security_attack_content_2);
            SpannableStringBuilder spanTxt = new SpannableStringBuilder();
            spanTxt.append(contentFront).append(contentRear);
            // The span starts at total length minus the rear length, so only the second part is
            // clickable. Example: a 3-character front and a 2-character rear give a span from 3 to
            // 5.
            spanTxt.setSpan
                    (new ClickableSpan() {
                         @Override
                         public void onClick(View view) {
                             goToSecurityPage();
                         }
                     }, spanTxt.length() - contentRear.length(), spanTxt.length(), 0);
            // Without LinkMovementMethod, taps in the TextView would not reach the ClickableSpan.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            tvMessage.setText(spanTxt, TextView.BufferType.SPANNABLE);

        } else {
            title = activity.getString(R.string.common_security_update_title);
            tvMessage.setText(activity.getString(R.string.common_security_update_content));
        }
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(activity.getString(R.string.common_update), (dialog, which) -> {
            // The press is counted before anything opens, so it counts even when neither
            // destination can be reached. The flag is reset because pressing the button closes the
            // dialog.
            addClickCount(); // 點選更新次數+1
            //將顯示狀態旗標還原
            isSecurityExpiredDialogShowing = false;
            initCheckGoogleProgressDialog();
            showCheckGoogleProgressDialog();

            //取得GooglePlay網址與下載頁面網址
            String appStore = versionCheck_SP.getString("appStore","https://play.google.com/store/apps/details?id=com.example.app");
            String apkLink = versionCheck_SP.getString("apkLink","https://download.example/android_download_app.htm");

            //檢查是否能夠開啟GooglePlay
            GooglePlayUtility.isGooglePlaySupport(activity, appStore, result -> {
                dismissCheckGoogleProgressDialog();
                if(result) {
                    if(!goToGooglePlay(appStore)) {
                        goToDownloadPage(apkLink);
                    }
                }else {
                    goToDownloadPage(apkLink);
                }
            });
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    //將顯示狀態旗標還原
    public void resetSecurityExpiredDialogShowingFlag() {
        isSecurityExpiredDialogShowing = false;
    }

    /*
        開啟GooglePlay應用程式或直接開啟瀏覽器走到GooglePlay官網
        appStore 為GooglePlay上該商品的網址，網址中的 id 參數即為商品ID
    */
    private boolean goToGooglePlay(String appStore) {
        // Returns true and finishes the activity once the store is opened; any exception returns
        // false and leaves the activity open.
        if(activity == null) {
            return false;
        }
        try {
            //直接開啟GooglePlay，當開啟後，此Activity結束生命週期
            Uri uri = Uri.parse(appStore);
            GooglePlayUtility.goToGooglePlay(activity, uri);
            activity.finish();
            return true;
        }catch (Exception e) {
            return false;
        }
    }

    /*
        使用瀏覽器開啟下載頁面
    */
    private void goToDownloadPage(String apkLink) {
        if(activity == null) {
            return;
        }
        // An empty link does nothing, and the activity stays open after the dialog has already
        // closed.
        if(apkLink == null || apkLink.isEmpty()) {
            return;
        }
        //使用隱含意圖，開啟瀏覽器，連結到下載安裝包頁面
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri downloadLink = Uri.parse(apkLink);
        intent.setData(downloadLink);
        activity.startActivity(intent);
        //結束此Activity
        activity.finish();
    }

    /*
        開啟網站的資安頁面
        使用建構時指定的WebView類別，透過Intent開啟
    */
    private void goToSecurityPage() {
        if(activity == null) {
            return;
        }
        // An explicit intent with no extras; the current activity and the dialog stay in place
        // behind it.
        Intent intent = new Intent();
        intent.setClass(activity, webViewClass);
        activity.startActivity(intent);
    }

    //初始化轉圈圈對話框
    private void initCheckGoogleProgressDialog() {
        if(activity == null) {
            return;
        }
        // A new progress dialog is built on every update press, replacing the previous one.
        checkGoogleProgressDialog = new ProgressDialog(activity);
        checkGoogleProgressDialog.setMessage(activity.getString(R.string.common_processing));
        checkGoogleProgressDialog.setCancelable(false);
        checkGoogleProgressDialog.setIndeterminate(false);
    }

    //顯示轉圈圈對話框
    private void showCheckGoogleProgressDialog() {
        if(checkGoogleProgressDialog != null && !checkGoogleProgressDialog.isShowing()) {
            checkGoogleProgressDialog.show();
        }
    }

    //關閉轉圈圈對話框
    private void dismissCheckGoogleProgressDialog() {
        if(checkGoogleProgressDialog != null && checkGoogleProgressDialog.isShowing()) {
            checkGoogleProgressDialog.dismiss();
        }
    }

    //紀錄更新按鈕的點擊次數
    private void addClickCount() {
        // Reads, increments and writes back; apply() updates the in-memory value at once, so the
        // next dialog sees the new count.
        int count = getClickCount();
        count++;
        sslCheck_SP.edit().putInt(CLICK_UPDATE_COUNT, count).apply();
    }

    //重置更新按鈕的點擊次數
    public void resetClickCount() {
        // Resetting to 0 brings back the normal update text on the next dialog.
        sslCheck_SP.edit().putInt(CLICK_UPDATE_COUNT, 0).apply();
    }

    //更新按鈕的點擊次數是否超過限制
    private boolean isClickOverLimit() {
        int clickCount = getClickCount();
        return clickCount >= CLICK_OVER_LIMIT;
    }

    private int getClickCount() {
        return sslCheck_SP.getInt(CLICK_UPDATE_COUNT, 0);
    }

    // 紀錄上次版本號
    public void updateVersionCode(int code) {
        sslCheck_SP.edit().putInt(PRE_VERSION_CODE, code).apply();
    }

    //判斷版本是否需要更新
    public boolean needVersionUpdate(int code) {
        // True when no code is stored (0) or the stored code is lower: stored 5 with code 6 gives
        // true, and stored 5 with code 5 gives false.
        int preCode = getPreVersionCode();
        Log.d("SSLCheckHelper", "preVersionCode = " + preCode + ", code = " + code);
        return preCode == 0 || preCode < code;
    }

    private int getPreVersionCode() {
        return sslCheck_SP.getInt(PRE_VERSION_CODE,0);
    }
}
