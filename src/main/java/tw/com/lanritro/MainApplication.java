/*
 * Performs application-wide setup. It installs a default uncaught-exception handler, lifts
 * StrictMode's thread restrictions, creates the SOAP, database and theme singletons, and resets
 * the SSL check's click count when needVersionUpdate(277) is true. As a lifecycle listener, it
 * passes each started activity to the SSL and version helpers and counts started activities other
 * than WelcomePage. When that count goes from zero to one and the device is online, it runs a
 * version check if one is due.
 */
package tw.com.lanritro;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.DefaultExceptionHandler;

import tw.com.meldarix.commonlibrary.helper.SSLCheckHelper;
import tw.com.meldarix.commonlibrary.helper.VersionCheckHelper;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;

public class MainApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    private final CommonFunction commonFunction = new CommonFunction();
    private VersionCheckHelper versionCheckHelper;
    private int activityReferences = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(getApplicationContext()));
        // permitAll lets the main thread do disk and network work without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SoapProvider.getInstance(this);
        DatabaseProvider.getInstance(this);

        // 初始化切換UI主題
        CustomThemeHelper.getInstance(this);

        // 初始化SSL 憑證/安全性檢測
        SSLCheckHelper sslCheckHelper = SSLCheckHelper.getInstance(this, SSLSecurityActivity.class);
        if (sslCheckHelper.needVersionUpdate(277)) {
            sslCheckHelper.updateVersionCode(277);
            sslCheckHelper.resetClickCount();
        }

        registerActivityLifecycleCallbacks(this);

        versionCheckHelper = new VersionCheckHelper(this, "tw.com.lanleto.fileprovider");
        versionCheckHelper.setOnVersionResult((hasNewVersion, isForceUpdate) -> versionCheckHelper.showUpdateDialog());
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityStarted(Activity activity) {
        // 設定 Activity 相關物件
        SSLCheckHelper.getInstance().setActivity(activity);
        versionCheckHelper.setActivity(activity);

        // WelcomePage resets the dialog state and is left out of the count in both
        // onActivityStarted and onActivityStopped, so the count stays balanced.
        if (activity instanceof WelcomePage) {
            // 重置Dialog顯示狀態
            SSLCheckHelper.getInstance().resetSecurityExpiredDialogShowingFlag();
            versionCheckHelper.dismissUpdateDialog();
            return;
        }

        ++activityReferences;

        // A count of 1 means the first counted activity has started, which is the app moving to
        // the foreground.
        if (activityReferences == 1) {
            // Activity is in the foreground.
            if (!commonFunction.haveInternet(activity))
                return;

            if (versionCheckHelper.isTimeToCheck()) {
                versionCheckHelper.deleteApk();
                versionCheckHelper.checkVersion("tw.com.lanleto", "APP_ID_PLACEHOLDER", 277);
            }
        }
    }

    public void onActivityStopped(Activity activity) {
        if (activity instanceof WelcomePage) {
            return;
        }

        --activityReferences;
    }
}
