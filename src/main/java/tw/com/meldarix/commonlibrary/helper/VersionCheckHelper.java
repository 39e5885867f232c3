/*
 * Checks a remote version service at most once per local calendar day and guides the user through
 * a forced or optional update. checkVersion clears earlier state and calls the SOAP appVersion
 * API. Its callback fills appStore, apkLink, apkSize and forceUpdate, saves links to
 * SharedPreferences and notifies the listener when a newer version exists; the caller then uses
 * showUpdateDialog, which needs setActivity first. The shared fields carry the server's answer
 * into a chain of dialogs: store or browser redirect, download confirmation, background APK
 * download with progress, failure handling and install. The last-check time is saved as epoch
 * seconds and written only when no update is found or the user's dialog choices settle a
 * non-forced update.
 */
package tw.com.meldarix.commonlibrary.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tw.com.meldarix.commonlibrary.R;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.ApplicationAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.provider.DialogProvider;
import tw.com.meldarix.commonlibrary.utility.GooglePlayUtility;

public class VersionCheckHelper {
    private static final String TAG = "VersionCheckHelper";

    /**
     * Name of the private preferences file holding the three keys below; public so other code can
     * read the same saved values.
     */
    public static final String SP_NAME = "VersionCheck";
    /**
     * Stored in epoch seconds, not milliseconds; a missing value reads as 0 and means never
     * checked.
     */
    public static final String LAST_CHECK_TIME_STAMP = "lastCheckTimestamp";
    /**
     * Written only when GooglePlayUtility.isLinkSupport accepts the link, while APK_LINK is
     * written only when non-empty; clearData never removes either, so they keep the last accepted
     * values.
     */
    public static final String APP_STORE = "appStore";
    public static final String APK_LINK = "apkLink";

    /**
     * Called from checkVersion only when a newer version is found, with hasError false; nothing
     * calls back when there is no update or the API code is not "0".
     */
    public interface OnVersionResult {
        void onResult(boolean hasNewVersion, boolean hasError);
    }

    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final ApplicationAPI applicationAPI = SoapProvider.getInstance().getApplicationAPI();
    /**
     * FileProvider authority used by setupApk on Android N and later to build a content URI for
     * the downloaded APK; it must match a provider declared in the manifest.
     */
    private final String fileAuthority;

    /**
     * Needed by every dialog and redirect step; while null those steps return without doing
     * anything. Successful redirects and installs finish this activity.
     */
    private Activity activity;
    private OnVersionResult listener;

    /**
     * Filled from the API response and may become null when a key is missing; apkSize is only
     * logged and inserted into the download confirmation text.
     */
    private String appStore = "";
    private String apkLink = "";
    private String apkSize = "";

    /**
     * True when the server's minimum version code exceeds the installed one; it removes the cancel
     * option and makes dismissal paths finish the activity instead of recording the check time.
     */
    private boolean forceUpdate = false;

    /**
     * These dialog references let showUpdateDialog see whether any of its dialogs is already on
     * screen.
     */
    private AlertDialog updateDialog;
    private AlertDialog downloadDialog;
    private AlertDialog errorDialog;

    private ProgressDialog checkGoogleProgressDialog;
    private ProgressDialog downloadProgressDialog;

    public VersionCheckHelper(Context context, String authority) {
        this.context = context;
        this.fileAuthority = authority;
        sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public void setOnVersionResult(OnVersionResult listener) {
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * 是否今日尚未檢查過
     */
    public boolean isTimeToCheck() {
        long nowTimestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long checkTimestamp = sharedPreferences.getLong(LAST_CHECK_TIME_STAMP, 0);
        // A zero timestamp means no check was ever recorded, so a check is due.
        if (checkTimestamp == 0) {
            // 尚未更新過
            Log.d(TAG, "isTimeToCheck, checkTimestamp = 0, needCheck = true");
            return true;
        } else {
            // 之前有更新過, 比較日期
            try {
                // Each timestamp is formatted as an eight-digit yyyyMMdd number in the default
                // time zone, so two times before and after local midnight give different numbers
                // and need a check, while two times on the same day give equal numbers.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                // Multiplying by 1000 converts back to milliseconds; the sub-second part lost by
                // toSeconds cannot change the day.
                int now = Integer.parseInt(sdf.format(new Date(nowTimestamp * 1000)));
                int check = Integer.parseInt(sdf.format(new Date(checkTimestamp * 1000)));
                boolean needCheck = now != check;
                Log.d(TAG, String.format(Locale.US, "now = %s, check = %s, needCheck = %s", now, check,
                        needCheck));
                return needCheck;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Records the current epoch seconds, making isTimeToCheck return false for the rest of this
     * local day; apply writes to disk asynchronously.
     */
    private void updateCheckTime() {
        long nowTimestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        sharedPreferences.edit().putLong(LAST_CHECK_TIME_STAMP, nowTimestamp).apply();
    }

    /**
     * Deletes every file ending in ".apk" from the app's internal files directory, where
     * startToDownloadAPK saves downloads; a file that fails to delete is skipped without retry.
     */
    public void deleteApk() {
        File file = new File(context.getFilesDir().toString());
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File eachFile : files) {
                    if (eachFile.getName().endsWith(".apk")) {
                        String fileName = eachFile.getName();
                        boolean deleted = eachFile.delete();
                        if (deleted) {
                            Log.d(TAG, "file delete: " + fileName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the response fields so a link or forced flag from an earlier response is never
     * reused; the saved preferences are left untouched.
     */
    private void clearData() {
        appStore = "";
        apkLink = "";
        apkSize = "";
        forceUpdate = false;
    }

    /**
     * 檢查版本號
     *
     * @param appId          App ID
     * @param appKey         App Key
     * @param versionNowCode 目前APP版本號
     */
    public void checkVersion(String appId, String appKey, int versionNowCode) {
        // Reset before the request, so a failed or non-"0" response leaves empty fields rather
        // than stale ones.
        clearData();

        // Only return code "0" is processed; any other code triggers no listener call and no
        // check-time update, so isTimeToCheck still returns true afterwards.
        applicationAPI.appVersion(appId, appKey, (apiName, returnCode, results) -> {
            if (returnCode.equals("0")) {
                String varLatestVerName = (String) results.get("minVerName");
                String relLatestVerName = (String) results.get("relVerName");

                appStore = (String) results.get("appStore");
                apkLink = (String) results.get("apkLink");
                apkSize = (String) results.get("size");

                // Stays -1 when the key is missing or the value is not an Integer (the failed cast
                // is caught), so for any non-negative current version code a missing value never
                // triggers an update.
                int varLatestVerCode = -1;
                try {
                    Object minVer = results.get("minVerCode");
                    if (minVer != null) {
                        varLatestVerCode = (int) minVer;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int relLatestVerCode = -1;
                try {
                    Object relVer = results.get("relVerCode");
                    if (relVer != null) {
                        relLatestVerCode = (int) relVer;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(TAG, String.format(Locale.US, "checkTime = %s, minVer = %s(%s), relVer = %s(%s), " +
                                "apkSize = %s(MB), appStore = %s, apkLink = %s, hasGooglePlay = %s",
                        new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(new Date()),
                        varLatestVerName, varLatestVerCode, relLatestVerName, relLatestVerCode,
                        apkSize, appStore, apkLink, GooglePlayUtility.hasGooglePlay(context)));

                // The store link is saved only when it is in a form GooglePlayUtility supports.
                if (GooglePlayUtility.isLinkSupport(appStore)) {
                    sharedPreferences.edit().putString(APP_STORE, appStore).apply();
                }

                if (apkLink != null && apkLink.length() > 0) {
                    sharedPreferences.edit().putString(APK_LINK, apkLink).apply();
                }

                // The minimum code is tested first so a forced update wins. With current 5,
                // minimum 6, release 8 the update is forced; with current 6 it is optional; with
                // current 8 there is no update and only then is the check time recorded here.
                if (varLatestVerCode > versionNowCode) {
                    // 強制更新
                    forceUpdate = true;
                    if (listener != null) {
                        listener.onResult(true, false);
                    }
                } else if (relLatestVerCode > versionNowCode) {
                    // 一般更新
                    forceUpdate = false;
                    if (listener != null) {
                        listener.onResult(true, false);
                    }
                } else {
                    // 並無更新 (比較 real version)
                    updateCheckTime();
                }
            }
        });
    }

    /**
     * Returns early while any of the five dialogs is showing, so repeated calls never stack a
     * second dialog.
     */
    public void showUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        } else if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
            return;
        } else if (errorDialog != null && errorDialog.isShowing()) {
            return;
        } else if (downloadDialog != null && downloadDialog.isShowing()) {
            return;
        } else if (checkGoogleProgressDialog != null && checkGoogleProgressDialog.isShowing()) {
            return;
        }

        // Without setActivity nothing is shown and no error is reported.
        if (activity == null) {
            return;
        }

        String message = activity.getString(R.string.common_version_check_new_update);
        String alertConfirm = activity.getString(R.string.common_version_go_update);
        // An optional update records the check time before leaving; a forced one does not, so the
        // next launch that day checks again. A spinner covers the asynchronous Google Play support
        // check, and the APK link in a browser is the fallback when support is missing or opening
        // the store fails.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (!forceUpdate) {
                updateCheckTime();
            }

            initCheckGoogleProgressDialog();
            showCheckGoogleProgressDialog();

            GooglePlayUtility.isGooglePlaySupport(context, appStore, isSupport -> {
                dismissCheckGoogleProgressDialog();

                if (isSupport) {
                    // 前往Google Play更新
                    if (!goToGooglePlay(appStore)) {
                        goToDownloadPage(apkLink);
                    }
                } else {
                    // 前往原始連結更新
                    goToDownloadPage(apkLink);
                }
            });
        };

        // For a forced update both the cancel text and its listener are null, so no choice in this
        // dialog records the check time.
        String alertCancel = forceUpdate ? null : activity.getString(R.string.common_cancel);
        DialogInterface.OnClickListener cancelListener = forceUpdate ? null : (dialog, which) -> {
            updateCheckTime();
            clearData();
        };

        // Kept in updateDialog so later calls to showUpdateDialog see it showing.
        updateDialog = DialogProvider.createDialog(activity, message, false,
                alertConfirm, listener, alertCancel, cancelListener);
        updateDialog.show();
    }

    public void dismissUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    /**
     * Receives the appStore value, parses it as a URI and hands it to GooglePlayUtility; it
     * finishes the activity on success and returns false on any exception so the caller can fall
     * back to the download link.
     */
    private boolean goToGooglePlay(String packageId) {
        if (activity == null) {
            return false;
        }

        try {
            Uri uri = Uri.parse(packageId);
            GooglePlayUtility.goToGooglePlay(activity, uri);
            activity.finish();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * A null or empty link returns without finishing, leaving the user on the current screen after
     * the spinner closes; otherwise the link opens in whatever handles ACTION_VIEW and the
     * activity finishes.
     */
    private void goToDownloadPage(String url) {
        if (activity == null) {
            return;
        }

        if (url == null || url.isEmpty()) {
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Builds a non-cancelable, determinate progress dialog; showDownloadProgressDialog does
     * nothing until this has created it.
     */
    private void initDownloadProgressDialog() {
        if (activity == null) {
            return;
        }

        downloadProgressDialog = new ProgressDialog(activity, R.style.lib_common_dialog);
        downloadProgressDialog.setTitle(R.string.common_version_download_apk);
        downloadProgressDialog.setMessage(context.getString(R.string.common_version_download_processing));
        downloadProgressDialog.setCancelable(false);
        downloadProgressDialog.setIndeterminate(false);
    }

    private void showDownloadProgressDialog(int percentage) {
        if (downloadProgressDialog != null) {
            // The raw percentage number is appended to the processing message, for example 42 for
            // 42 percent.
            downloadProgressDialog.setMessage(context.getString(R.string.common_version_download_processing) + percentage);
            if (!downloadProgressDialog.isShowing()) {
                downloadProgressDialog.show();
            }
        }
    }

    private void dismissDownloadProgressDialog() {
        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
            downloadProgressDialog.dismiss();
        }
    }

    /**
     * notFound marks a FileNotFoundException from the download, which offers only a confirm
     * button. Other failures offer a retry that reopens the download confirmation, plus a cancel
     * that deletes partial APKs.
     */
    private void showDownloadFailDialog(boolean notFound) {
        if (activity == null) {
            return;
        }

        String message;
        String alertConfirm;
        DialogInterface.OnClickListener listener;
        String alertCancel;
        DialogInterface.OnClickListener cancel;

        if (notFound) {
            message = activity.getString(R.string.common_version_download_fail_not_found);
            alertConfirm = activity.getString(R.string.common_confirm);
            // A forced update cannot continue without the file, so the activity is closed;
            // otherwise the check is recorded for today and the state cleared.
            listener = (dialog, which) -> {
                if (forceUpdate) {
                    if (activity != null) {
                        activity.finish();
                    }
                } else {
                    updateCheckTime();
                    clearData();
                }
            };
            alertCancel = null;
            cancel = null;
        } else {
            message = activity.getString(R.string.common_version_download_fail);
            alertConfirm = activity.getString(R.string.common_version_download_again);
            listener = (dialog, which) -> showDownloadConfirmDialog();
            alertCancel = activity.getString(R.string.common_cancel);
            cancel = (dialog, which) -> {
                if (forceUpdate) {
                    if (activity != null) {
                        activity.finish();
                    }
                } else {
                    deleteApk();
                    updateCheckTime();
                    clearData();
                }
            };
        }

        // Kept in errorDialog so showUpdateDialog will not open over it.
        errorDialog = DialogProvider.createDialog(activity, message, false,
                alertConfirm, listener, alertCancel, cancel);
        errorDialog.show();
    }

    private void showDownloadConfirmDialog() {
        if (activity == null) {
            return;
        }

        // apkSize, the value logged as MB, is inserted into the resource's format string.
        String message = String.format(Locale.US, activity.getString(R.string.common_version_download_confirm), apkSize);
        DialogInterface.OnClickListener positiveListener = (dialog, which) -> startToDownloadAPK();
        // Declining a forced update closes the activity; declining an optional one removes
        // downloaded APKs, records today's check and clears state.
        DialogInterface.OnClickListener negativeListener = (dialog, which) -> {
            if (forceUpdate) {
                if (activity != null) {
                    activity.finish();
                }
            } else {
                deleteApk();
                updateCheckTime();
                clearData();
            }
        };

        downloadDialog = DialogProvider.createDialog(activity, message, false,
                activity.getString(R.string.common_confirm), positiveListener,
                activity.getString(R.string.common_cancel), negativeListener);

        downloadDialog.show();
    }

    /**
     * The download runs on a new thread; UI work is posted back through runOnUiThread. A null
     * apkLink throws here and lands in the generic catch, which shows the retry variant of the
     * failure dialog.
     */
    private void startToDownloadAPK() {
        Thread thread = new Thread(() -> {
            try {
                int lastIndex = apkLink.lastIndexOf("/");
                // The file name is the text after the last slash, so ".../files/app-release.apk"
                // becomes "app-release.apk"; an existing file of that name is overwritten.
                String fileName = apkLink.substring(lastIndex + 1);

                URL url = new URL(apkLink);
                // This connection is used only to read the content length; openStream below opens
                // a separate connection for the body.
                URLConnection connection = url.openConnection();
                connection.setReadTimeout(5000);
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                String outputFile = context.getFilesDir().toString() + "/" + fileName;
                OutputStream output = new FileOutputStream(outputFile);

                byte[] data = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Long arithmetic keeps total * 100 from overflowing on large files; for
                    // example, 524288 bytes read of 2097152 gives 25.
                    int percentage = (int) (total * 100 / fileLength);

                    // Every 1024-byte chunk posts a progress update; when the computed value
                    // reaches 100, the UI thread closes the progress dialog and starts
                    // installation through setupApk.
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (percentage != 100) {
                                showDownloadProgressDialog(percentage);
                            } else {
                                dismissDownloadProgressDialog();

                                setupApk(outputFile);
                            }
                        });
                    }

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        dismissDownloadProgressDialog();
                        showDownloadFailDialog(true);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        dismissDownloadProgressDialog();
                        showDownloadFailDialog(false);
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * On Android N and later a file URI passed to another app throws FileUriExposedException, so a
     * FileProvider content URI with read permission and ACTION_INSTALL_PACKAGE is used; older
     * versions use a plain file URI with ACTION_VIEW.
     */
    private void setupApk(String outputFile) {
        if (activity == null) {
            return;
        }

        File file = new File(outputFile);
        Uri data;
        Intent intent = new Intent();
        String action;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context, fileAuthority, file);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            action = Intent.ACTION_INSTALL_PACKAGE;
        } else {
            data = Uri.fromFile(file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            action = Intent.ACTION_VIEW;
        }

        intent.setAction(action);
        // The APK MIME type routes the intent to the package installer; the activity is finished
        // once it launches.
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Spinner shown while GooglePlayUtility decides support; it is not cancelable, so only the
     * support callback closes it.
     */
    private void initCheckGoogleProgressDialog() {
        if (activity == null) {
            return;
        }

        checkGoogleProgressDialog = new ProgressDialog(activity);
        checkGoogleProgressDialog.setMessage(context.getString(R.string.common_processing));
        checkGoogleProgressDialog.setCancelable(false);
        checkGoogleProgressDialog.setIndeterminate(false);
    }

    private void showCheckGoogleProgressDialog() {
        if (checkGoogleProgressDialog != null && !checkGoogleProgressDialog.isShowing()) {
            checkGoogleProgressDialog.show();
        }
    }

    private void dismissCheckGoogleProgressDialog() {
        if (checkGoogleProgressDialog != null && checkGoogleProgressDialog.isShowing()) {
            checkGoogleProgressDialog.dismiss();
        }
    }
}
