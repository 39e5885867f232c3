/*
 * Asks for runtime permissions, for location providers or Bluetooth to be turned on, and sends the
 * user to the app's settings page when permissions must be granted by hand. The constructor
 * registers four result launchers whose callbacks report through the listener given at
 * construction or through the GPS and Bluetooth listeners set later. The array stored by
 * setPermissionArray is shared state: requestPermissions(), requestPermissionByManual() and the
 * settings-return callback all read it, so it must be set before them. The notification prompt is
 * rate-limited through a private preferences file that holds the last check time and a
 * do-not-ask-again flag.
 */
package tw.com.meldarix.commonlibrary.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import java.util.Map;

import tw.com.meldarix.commonlibrary.R;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class PermissionRequestHelper {

    private final ComponentActivity activity;
    private final OnPermissionResult onPermissionResult;

    private OnEnableResult onBluetoothEnableResult;
    private OnEnableResult onGPSEnableResult;
    // Stays null until setPermissionArray is called; requestPermissions(String[]) launches its own
    // argument and leaves this field unchanged.
    private String[] permissions;

    // GPS 授權
    private final ActivityResultLauncher<Intent> mGPSRequest;
    // 手動授權
    private final ActivityResultLauncher<Intent> mManualPermission;
    // 授權
    private final ActivityResultLauncher<String[]> mPermission;

    //開啟藍牙
    private final ActivityResultLauncher<Intent> mEnableBluetooth;

    // Preferences file and keys read and written only by checkAndRequestNotificationPermission and
    // wiped together by clearSharedPreferences.
    private static final String spPermissionName = "permissionSharedPreferences";
    private static final String keyNotificationPermissionCheckTimestamp = "NotificationPermissionCheckTimestamp";
    private static final String keyNotificationPermissionDoNotAskAgain = "NotificationPermissionDoNotAskAgain";
    //用於判斷檢查程序是否需要執行的週期
    private static final long notificationPermissionCheckPeriod = 12 * 60 * 60 * 1000;

    // isFromSettings is false when the result comes from the system permission dialog, and true
    // when it comes after the app settings page or from the manual dialog's cancel button.
    public interface OnPermissionResult {
        void onResult(boolean isGranted, boolean isFromSettings);
    }

    // Shared by the GPS and Bluetooth flows, each of which has its own listener field.
    public interface OnEnableResult {
        void onResult(boolean isGranted);
    }

    // Every launcher is registered here, and registerForActivityResult must run before the
    // activity reaches STARTED, so build this helper while the activity is being created.
    public PermissionRequestHelper(ComponentActivity activity, OnPermissionResult onPermissionResult) {

        this.activity = activity;
        this.onPermissionResult = onPermissionResult;

        mPermission = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), isGranted -> {
            // An empty result map leaves allGranted true, and one denied entry makes it false.
            boolean allGranted = true;
            for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
                if (!entry.getValue()) {
                    allGranted = false;
                    break;
                }
            }
            if (onPermissionResult != null) {
                onPermissionResult.onResult(allGranted, false);
            }
        });

        mManualPermission = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // The settings screens normally return RESULT_CANCELED and carry no grant data, so
            // grant state is reread from the stored array; any other result code calls no
            // listener.
            if(result.getResultCode() == Activity.RESULT_CANCELED) {
                boolean granted = checkRequestPermission(permissions);
                if(onPermissionResult != null) {
                    onPermissionResult.onResult(granted, true);
                }
            }
        });

        mGPSRequest = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // The location settings screen returns no result, so the provider state is read again
            // on return.
            if(result.getResultCode() == Activity.RESULT_CANCELED) {
                if(onGPSEnableResult != null) {
                    onGPSEnableResult.onResult(isGPSEnable());
                }
            }
        });

        mEnableBluetooth = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if(onBluetoothEnableResult != null) {
                // Reports true only for RESULT_OK, which is returned when the user accepts the
                // system enable prompt.
                onBluetoothEnableResult.onResult(result.getResultCode() == Activity.RESULT_OK);
            }
        });
    }

    //設置要求開啟GPS權限後的事件
    public void setOnGPSEnableResult(OnEnableResult onGPSEnableResult) {
        this.onGPSEnableResult = onGPSEnableResult;
    }

    public boolean needRequestForGPS() {
        // Below API 23 this always returns false; from API 23 it returns true when neither the GPS
        // nor the network provider is on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return !isGPSEnable();
        }
        return false;
    }

    //是否已開啟GPS權限
    public boolean isGPSEnable() {
        LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetWorkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // A device with only network location enabled still counts as enabled.
        return isGPSEnable || isNetWorkEnable;
    }

    //要求開啟GPS權限
    public void requestForGpsDialog() {

        // The dialog has no negative button and cannot be dismissed, so confirming is the only way
        // out; it opens location settings, and on return mGPSRequest reports to onGPSEnableResult.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_common_center_text, null);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.common_need_turn_on_gps);
        builder.setView(view);
        builder.setPositiveButton(R.string.common_confirm, (dialogInterface, i) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mGPSRequest.launch(intent);
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    //要求開啟藍牙權限
    public void requestEnableBluetooth() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The outcome goes to onBluetoothEnableResult, so set that listener before calling this.
        mEnableBluetooth.launch(intent);
    }

    //設置要求開啟藍牙權限後的事件
    public void setOnBluetoothEnableResult(OnEnableResult onBluetoothEnableResult) {
        this.onBluetoothEnableResult = onBluetoothEnableResult;
    }

    //設置要求的權限
    public void setPermissionArray(String[] permissions) {
        this.permissions = permissions;
    }

    //要求權限
    public void requestPermissions() {
        // Results arrive at onPermissionResult with isFromSettings false.
        mPermission.launch(permissions);
    }

    //要求權限
    public void requestPermissions(String[] permissions) {
        // The argument is not stored, so a later return from the settings page still rechecks the
        // array given to setPermissionArray.
        mPermission.launch(permissions);
    }

    //確認是否已授權條件
    private boolean checkRequestPermission(String[] permissions) {

        // Stops at the first permission that is not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // 手動開啟權限
    public void requestPermissionByManual() {

        // The message is a prefix, one label per permission group, then a suffix. Location and
        // nearby-devices labels go through a contains check so each appears once, while camera and
        // notification labels are appended on every match. Example: {FINE_LOCATION,
        // COARSE_LOCATION, CAMERA} yields prefix + location + camera + suffix. Permissions not
        // listed in the switch add nothing.
        StringBuilder message = new StringBuilder();
        message.append(activity.getString(R.string.common_open_permission_message));
        for(String permission : permissions) {
            switch (permission) {
                case android.Manifest.permission.ACCESS_FINE_LOCATION :
                case android.Manifest.permission.ACCESS_COARSE_LOCATION : {
                    String text = activity.getString(R.string.common_location);
                    if(!message.toString().contains(text)) {
                        message.append(text);
                    }
                    break;
                }

                case android.Manifest.permission.CAMERA: {
                    message.append(activity.getString(R.string.common_camera));
                    break;
                }

                case android.Manifest.permission.BLUETOOTH_CONNECT: {
                    String text = activity.getString(R.string.common_nearby_devices);
                    if(!message.toString().contains(text)) {
                        message.append(text);
                    }
                    break;
                }
                case android.Manifest.permission.BLUETOOTH_SCAN: {
                    String text = activity.getString(R.string.common_nearby_devices);
                    if(!message.toString().contains(text)) {
                        message.append(text);
                    }
                    break;
                }

                case android.Manifest.permission.POST_NOTIFICATIONS: {
                    message.append(activity.getString(R.string.common_notification));
                    break;
                }
            }
        }
        message.append(activity.getString(R.string.common_permission));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_common_center_text, null);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        builder.setView(view);
        // Opens this app's details page in system settings; on return, mManualPermission rechecks
        // the stored array.
        builder.setPositiveButton(R.string.common_confirm, (dialogInterface, i) -> {
            Uri uri = Uri.parse("package:"+ activity.getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            mManualPermission.launch(intent);
        });

        // Reports not granted with isFromSettings true, without checking the actual grant state.
        builder.setNegativeButton(R.string.common_cancel, (dialogInterface, i) -> {
            if(onPermissionResult != null) {
                onPermissionResult.onResult(false, true);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    //檢查通知授權以及要求授權
    public void checkAndRequestNotificationPermission() {
        // Notification permission is a runtime permission only from API 33, so earlier versions
        // return without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        SharedPreferences sp = activity.getSharedPreferences(spPermissionName, Context.MODE_PRIVATE);
        long lastCheckTimestamp = sp.getLong(keyNotificationPermissionCheckTimestamp, 0L);
        // With no stored time the default 0 makes the difference huge, so the first call always
        // goes on. Later calls return unless 43,200,000 ms (12 hours) have passed: stored
        // 1,000,000 and now 40,000,000 give 39,000,000, which is below the period, so the call
        // stops.
        long nowTimestamp = System.currentTimeMillis();
        //如果距離上次檢查已經超過指定時間，才會重新檢查
        if(nowTimestamp - lastCheckTimestamp < notificationPermissionCheckPeriod) {
            return;
        }
        // This local array shadows the field, and the field is replaced only when the user
        // confirms the dialog.
        String[] permissions = new String[]{android.Manifest.permission.POST_NOTIFICATIONS};
        //如果授權已開啟，會將最後檢查時間更新，並結束此程序
        if(checkRequestPermission(permissions)) {
            sp.edit().putLong(keyNotificationPermissionCheckTimestamp, nowTimestamp).apply();
            return;
        }
        //如果使用者選擇不再顯示，會將最後檢查時間更新，並結束此程序
        boolean doNotAskAgain = sp.getBoolean(keyNotificationPermissionDoNotAskAgain, false);
        // This flag is only ever written as true, and clearSharedPreferences is the only shown way
        // to reset it.
        if(doNotAskAgain) {
            sp.edit().putLong(keyNotificationPermissionCheckTimestamp, nowTimestamp).apply();
            return;
        }
        //要求授權確認對話框
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Uses the layout with a check box so the user can opt out of future prompts from this
        // same dialog.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_common_text_check_box, null);
        builder.setView(view);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.common_request_for_notification_permission);
        CheckBox checkBox = view.findViewById(R.id.checkBox);
        checkBox.setText(R.string.common_do_not_ask_again);
        // Both buttons store the time taken when the dialog was built, not when it was clicked, so
        // the prompt returns at most once per period. Confirming overwrites the shared permission
        // array with the notification permission only, so a later manual request or settings
        // return checks only that permission.
        builder.setPositiveButton(R.string.common_confirm, (dialog, which) -> {
            sp.edit().putLong(keyNotificationPermissionCheckTimestamp, nowTimestamp).apply();
            //如果有勾選不再顯示選項，則同步存入SP
            if (checkBox.isChecked()) {
                sp.edit().putBoolean(keyNotificationPermissionDoNotAskAgain, checkBox.isChecked()).apply();
            }
            //執行授權程序
            setPermissionArray(permissions);
            requestPermissions();
        });
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> {
            sp.edit().putLong(keyNotificationPermissionCheckTimestamp, nowTimestamp).apply();
            //如果有勾選不再顯示選項，則同步存入SP
            if (checkBox.isChecked()) {
                sp.edit().putBoolean(keyNotificationPermissionDoNotAskAgain, checkBox.isChecked()).apply();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // Removes both the timestamp and the flag, so the next notification check runs at once and may
    // prompt again.
    public void clearSharedPreferences() {
        SharedPreferences sp = activity.getSharedPreferences(spPermissionName, Context.MODE_PRIVATE);
        sp.edit().clear().apply();
    }
}
