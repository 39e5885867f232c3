/*
 * Shows the points usage rules page in a WebView, with the rules URL fetched by GetRuleURLService.
 * onCreate registers a receiver for the service's broadcast, prepares the WebView and then starts
 * the service. The receiver loads the returned URL or, when none is set, shows an alert that leads
 * to PointDetailActivity. Leaving by back or title back also goes to PointDetailActivity.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.zendarel.service.GetRuleURLService;
import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

public class PointUseTermActivity extends MainActivity {
    /**
     * Broadcast action the receiver filters on; it shares its name with the imported service
     * class.
     */
    public static final String GetRuleURLService = "WowGoHealth_get_rule_url_service";
    private WebView wvPointUseTerms;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        boolean isTitleCreated = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.point_use_term);
        initTitleBarWithBackBtn(isTitleCreated, this.getString(R.string.point_title));

        IntentFilter intentFilter = new IntentFilter(GetRuleURLService);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service starts so the reply has a receiver, and not exported, so
        // other apps' broadcasts are ignored. onDestroy removes it from the same application
        // context.
        ContextCompat.registerReceiver(this.getApplicationContext(), onGetRuleURLService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        wvPointUseTerms = findViewById(R.id.wv_point_use_terms);
        wvPointUseTerms.setBackgroundColor(Color.WHITE);
        wvPointUseTerms.getSettings().setBuiltInZoomControls(true);
        callGetRuleURLService();
    }

    @Override
    protected void onDestroy() {
        this.getApplicationContext().unregisterReceiver(onGetRuleURLService);
        super.onDestroy();
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back starts PointDetailActivity explicitly and finishes this screen instead of returning
        // to the previous one.
        Intent intent = new Intent();
        intent.setClass(this, PointDetailActivity.class);
        startActivity(intent);
        finish();
    }

    private final BroadcastReceiver onGetRuleURLService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(GetRuleURLService)) {
                String result = intent.getStringExtra("result");
                // Only result "0" is handled; other results leave the page blank.
                if (result.equals("0")) {
                    String strPointURL = intent.getStringExtra("PointURL");
                    // The literal "anyType{}" is treated as no URL set: a non-cancelable alert
                    // shows the no_rules message, and its button goes to PointDetailActivity.
                    if(strPointURL.equals("anyType{}")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(PointUseTermActivity.this);
                        builder.setMessage(R.string.no_rules);
                        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(PointUseTermActivity.this, PointDetailActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        AlertDialog ad = builder.create();
                        ad.setCanceledOnTouchOutside(false);
                        ad.setCancelable(false);
                        ad.show();
                    } else{
                        wvPointUseTerms.loadUrl(strPointURL);
                    }
                }
            }
        }
    };

    private void callGetRuleURLService() {
        // GetRuleURLService.class names the imported service type, not the string constant of the
        // same name, since a class literal needs a type.
        Intent i = new Intent(PointUseTermActivity.this, GetRuleURLService.class);
        startService(i);
    }
}
