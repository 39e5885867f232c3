/*
 * Base IntentService for the app's background services. onCreate loads the database helper and the
 * logged-in user into protected fields that subclasses use. The base onHandleIntent does nothing.
 * showSecurityExpiredDialog lets a worker-thread subclass raise the certificate-expiry dialog on
 * the main thread.
 */
package com.zendarel.utility;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.SoHappyParameter;

import tw.com.meldarix.commonlibrary.helper.SSLCheckHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;

// 基本服務類別，宣告副程式供子類別使用
public class MainService extends IntentService {
    protected DatabaseHelper dbHelper;
    protected SoHappyParameter par = new SoHappyParameter();
    protected CommonFunction commfunc = new CommonFunction();
    /**
     * String result codes kept for subclasses, distinguishing a general failure from a security
     * failure.
     */
    protected final String EXCEPTION = "-1";
    protected final String SECURITY_EXCEPTION = "-2";
    protected UserInfo userinfo;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MainService() {
        super("MainService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = DatabaseProvider.getInstance(this).getDatabaseHelper();
        // The user is read once per service creation, so a login change made while the service is
        // alive is not reflected here.
        userinfo = dbHelper.getLoginUserInfo();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 此函數為MainService預設呼叫的方法，這裡不做其他操作
    }

    /**
     * IntentService runs onHandleIntent on a worker thread, so the dialog call is posted to a
     * handler bound to the main looper.
     */
    protected void showSecurityExpiredDialog() {
        mHandler.post(() -> SSLCheckHelper.getInstance().showSecurityExpiredDialog());
    }
}
