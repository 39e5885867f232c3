/*
 * Shows a service provider's page in a WebView and lets the user join or leave that provider
 * through the title bar's right button. The intent supplies the page URL, two ids, the provider
 * name, a status code and whether registration is open. Status 1201 makes the button a leave
 * action, and 1200 or 1202 make it a join action. Confirming starts a service and shows a progress
 * dialog. The service's reply closes the dialog and, on result "0", sends an in-app notification
 * broadcast and finishes the screen.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.service.ApplySPService;
import com.zendarel.service.RejectSPService;
import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

public class SPApply extends MainActivity {

    /**
     * Reply actions of the join and leave services.
     */
    public final static String ApplySPService = "WowGoHealth_Apply_SP_SERVICE";
    public final static String CancelSPService = "WowGoHealth_CANCEL_SP_SERVICE";
    private ProgressDialog progressDialog;
    private String spName;
    private int customerId;
    private int spId;
    /**
     * Status code from the intent. 1201 selects leaving, 1200 and 1202 select joining, and any
     * other value makes the confirm button do nothing.
     */
    private int status;
    /**
     * Dialog texts, set in onCreate only when registration is open.
     */
    private String strMessage;
    private String strConfirm;
    private String strCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sp_apply);
        Intent it = getIntent();
        // Each value is read straight from getExtras(). An absent int key gives 0 and an absent
        // boolean key gives false.
        String url = it.getExtras().getString("url");
        customerId = it.getExtras().getInt("customerid");
        spId = it.getExtras().getInt("spid");
        status = it.getExtras().getInt("status");
        spName = it.getExtras().getString("spname");
        boolean openReg = it.getExtras().getBoolean("openreg");

        // WebView設定
        WebView wvDestination = (WebView) findViewById(R.id.wvSPApply);
        wvDestination.setBackgroundColor(Color.WHITE);
        // The cache is cleared so the page is fetched fresh each time the screen opens.
        wvDestination.clearCache(true); // 清除快取
        // 啟用JavaScript
        WebSettings webSettings = wvDestination.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 支援放大縮小
        webSettings.setBuiltInZoomControls(true);

        // http and https links open in another app through ACTION_VIEW. Returning false lets the
        // WebView load any other scheme itself.
        wvDestination.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        wvDestination.loadUrl(url);

        // The right button reads cancel when status is 1201 and register otherwise, and has an
        // empty label when registration is closed. For example, openreg true with status 1200
        // gives the register label.
        initTitleBarWithBackAndRightBtn(customTitle, getString(R.string.strSPExplain), openReg ? getString(status == 1201 ? R.string.strCancel : R.string.strRegister) : "");

        if (openReg) {
            if (status == 1201) {

                // The leave prompt places the provider name between two resource strings.
                strMessage = getResources().getString(R.string.are_you_sure_to_cancel) + spName
                        + getResources().getString(R.string.online_teaching_service);
                strConfirm = getResources().getString(R.string.yes);
                strCancel = getResources().getString(R.string.no);
            }
            else {
                strMessage = getResources().getString(R.string.you_have_read_treaty);
                strConfirm = getResources().getString(R.string.submit);
                strCancel = getResources().getString(R.string.strCancel);
            }
        }

        IntentFilter filter = new IntentFilter(ApplySPService);
        IntentFilter filter2 = new IntentFilter(CancelSPService);

        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter2.addCategory(Intent.CATEGORY_DEFAULT);

        // Both receivers are registered on the application context and stay there until onDestroy
        // removes them from the same context.
        ContextCompat.registerReceiver(getApplicationContext(), onApplySPService, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getApplicationContext(), onCancelSPService, filter2, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    private final BroadcastReceiver onApplySPService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialog exists only after a service has been started, so it may still be
            // null here.
            if ((progressDialog != null)&& progressDialog.isShowing())
            {progressDialog.cancel();}
            String result = intent.getStringExtra("result");
            boolean isSuccess = false;
            // "0".equals also counts a missing result as failure.
            if("0".equals(result)) {
                isSuccess = true;
            }

            spNotification(isSuccess);
        }
    };

    private final BroadcastReceiver onCancelSPService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((progressDialog != null)&& progressDialog.isShowing())
            {progressDialog.cancel();}
            String result = intent.getStringExtra("result");
            boolean isSuccess = false;
            if("0".equals(result)) {
                isSuccess = true;
            }

            spNotification(isSuccess);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These calls pair with the registration in onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        getApplicationContext().unregisterReceiver(onApplySPService);
        getApplicationContext().unregisterReceiver(onCancelSPService);
    }

    private void spNotification(boolean isSuccess) {
        if (isSuccess) {
            Intent it = new Intent();
            // The broadcast is limited to this app's package. It carries the provider name and the
            // status the screen was opened with, which nothing in this class changes.
            it.setAction("WowGoHealth_SP_NOTIFICATION");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            it.setPackage(getPackageName());
            it.putExtra("spname", spName);
            it.putExtra("status", status);
            sendBroadcast(it);
            finish();
        }
        else {
            // On failure the screen stays open, so the user can confirm again.
            Toast.makeText(this, getResources().getString(R.string.operate_failed_try_again_later), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);
        showConfirmApplyOrCancelSPDialog();
    }

    private void showConfirmApplyOrCancelSPDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through its two buttons.
        builder.setTitle("")
                .setCancelable(false)
                .setPositiveButton(strConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (status == 1201) {
                            rejectSPService();
                        }
                        else if (status == 1200 || status == 1202) {
                            applySPService();
                        }
                    }
                })
                .setNegativeButton(strCancel, null);

        // The message is shown through a custom layout view instead of setMessage.
        View view = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        TextView tvContent = (TextView) view.findViewById(R.id.tvMessage);
        tvContent.setText(strMessage);

        AlertDialog alert = builder.create();
        alert.setView(view);
        alert.show();
    }

    /**
     * 加入服務
     */
    private void applySPService() {
        Intent it = new Intent();
        it.setPackage(getPackageName());
        it.setClass(SPApply.this, ApplySPService.class);
        // Both ids are sent as strings, not ints.
        it.putExtra("customerid", String.valueOf(customerId));
        it.putExtra("spid", String.valueOf(spId));
        startService(it);

        // This overload makes the progress dialog indeterminate and not cancelable, so it stays
        // until a reply receiver cancels it.
        progressDialog = ProgressDialog.show(SPApply.this, "", getResources().getString(R.string.processing), true);
    }

    /**
     * 取消服務
     */
    private void rejectSPService() {
        Intent it = new Intent();
        it.setPackage(getPackageName());
        it.setClass(SPApply.this, RejectSPService.class);
        it.putExtra("customerid", String.valueOf(customerId));
        it.putExtra("spid", String.valueOf(spId));
        startService(it);

        progressDialog = ProgressDialog.show(SPApply.this, "", getResources().getString(R.string.processing), true);
    }

}
