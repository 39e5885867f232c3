/*
 * Drives a pedometer over a shared BLE manager through two flows. Both flows share one progress
 * dialog and one main-thread Handler. In the pairing flow, searchDevice shows a counting dialog
 * and the first result of device type "04" stops the search and is reported. The caller then opens
 * showPairA2Dialog, whose confirm button sends the user profile and starts pairing, and the pair
 * callback reports the outcome. In the sync flow, syncCalneZaData re-registers the device and
 * starts the data receive service, counting seconds until it connects and then up to SYNC_TIMEOUT.
 * stopAllBLEAction tears down whichever parts are running.
 */
package tw.CalneZa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.PairCallback;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.SearchCallback;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.constant.BroadcastType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceType;
import com.calrovia.ble.bean.constant.HourSystem;
import com.calrovia.ble.bean.constant.LengthUnit;

import java.util.ArrayList;
import java.util.List;

import tw.com.lanleto.R;

public class CalneZaA2 {
    /**
     * Counted in syncCountRunnable ticks of 1000 ms, so this is the number of seconds allowed
     * after connection before the sync is stopped.
     */
    private static final int SYNC_TIMEOUT =  20; // 20秒
    /**
     * Every call site checks this for null, so it may be left unset.
     */
    private OnCalneZaA2Listener onCalneZaA2Listener;
    private Button btnDialogCancel;
    private Dialog progressDialog;
    private TextView tvDialogMessage;
    /**
     * Seconds shown in the search or pairing dialog; reset to 0 each time pairCountRunnable is
     * started.
     */
    private int pairCount = 0;
    /**
     * Reset when a sync starts and again on connection; compared with SYNC_TIMEOUT only while
     * isConnected is true.
     */
    private int syncDataCount = 0;
    private boolean isConnected = false;
    /**
     * Chooses the text that pairCountRunnable shows: false while searching, true after the user
     * confirms pairing.
     */
    private boolean isPairingProcess = false;
    private final Resources resources;
    private final LsBleManager lsBleManager;
    /**
     * Bound to the main looper, so the counters, dialog updates and listener calls posted through
     * it run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by pairDevice and cleared only by stopAllBLEAction, which cancels pairing with it.
     */
    private LsDeviceInfo pairingDeviceInfo = null;
    /**
     * Set by syncCalneZaData; stopAllBLEAction uses it to unregister the device and stop the
     * receive service.
     */
    private LsDeviceInfo syncDeviceInfo = null;

    /**
     * onCancel fires from the dialog's cancel button, from a sync disconnect, or from declining in
     * the pair dialog. It is not called when the sync times out.
     */
    public interface OnCalneZaA2Listener {
        void onSearchResponse(LsDeviceInfo deviceInfo);
        void onPairResult(boolean result, LsDeviceInfo deviceInfo);
        void onReceiveData(PedometerData pedometerData);
        void onCancel();
    }

    /**
     * The manager is a singleton and is initialized with the application context only if it has
     * not been initialized yet. The progress dialog is built once here against the activity.
     */
    public CalneZaA2(ComponentActivity activity) {
        resources = activity.getResources();
        lsBleManager = LsBleManager.getInstance();
        if (!lsBleManager.hasInitialized())
            lsBleManager.initialize(activity.getApplicationContext());
        initProgressDialog(activity);
    }

    public void setOnCalneZaA2Listener(OnCalneZaA2Listener onCalneZaA2Listener) {
        this.onCalneZaA2Listener = onCalneZaA2Listener;
    }

    /**
     * Only PAIR searches get the progress dialog and the one-second counter; other broadcast types
     * search silently. Results of both kinds arrive in mSearchCallback.
     */
    public void searchDevice(BroadcastType broadcastType) {
        if (broadcastType == BroadcastType.PAIR) {
            showProgressDialog(resources.getString(R.string.search) + "...\n" + resources.getString(R.string.press_10_seconds), resources.getString(R.string.strCancel));
            isPairingProcess = false;
            pairCount = 0;
            mainHandler.postDelayed(pairCountRunnable, 1000);
        }
        lsBleManager.searchLsDevice(mSearchCallback, getDeviceTypes(), broadcastType);
    }

    /**
     * Ignores null results and any device type other than "04". The first match removes the
     * counter and stops the search, then dismisses the dialog and passes the device to
     * onSearchResponse on the main thread.
     */
    private final SearchCallback mSearchCallback = new SearchCallback() {
        @Override
        public void onSearchResults(LsDeviceInfo deviceInfo) {
            if (deviceInfo == null) return;
            if ("04".equals(deviceInfo.getDeviceType())) {
                mainHandler.removeCallbacks(pairCountRunnable);
                lsBleManager.stopSearch();

                // Devices that are already paired are renamed before being handed on; unpaired
                // ones keep the name the library reported.
                if( deviceInfo.getPairStatus() == 1){ // 1: 已配對 || 0: 未配對
                    deviceInfo.setDeviceName ("0405A0-PEDOMETER");
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (onCalneZaA2Listener != null) {
                            onCalneZaA2Listener.onSearchResponse(deviceInfo);
                        }
                    }
                });
            }
        }
    };

    /**
     * Expects height in centimetres and weight in kilograms, and takes stride as half the height.
     * For example, height 170 and weight 65 give a height of 1.7 m, a stride of 0.85 and a weight
     * of 65 Kg.
     */
    private void setUserInfo(float height, float weight) {
        PedometerUserInfo pedometerUserInfo = new PedometerUserInfo();
        pedometerUserInfo.setHeight(height/100.0F); //身高 m
        pedometerUserInfo.setLengthUnit(LengthUnit.KILOMETER); //長度單位
        pedometerUserInfo.setStride(height / 100.0F * 0.5F); //步幅
        pedometerUserInfo.setWeight(weight); //體重
        pedometerUserInfo.setWeightUnit("Kg"); // 體重單位
        pedometerUserInfo.setHourSystem(HourSystem.HOUR_24); //24小時制
        lsBleManager.setPedometerUserInfo(pedometerUserInfo);
    }

    /**
     * Limits the search to pedometers.
     */
    private List<DeviceType> getDeviceTypes() {
        List<DeviceType> deviceTypes = new ArrayList<>();
        deviceTypes.add(DeviceType.PEDOMETER);
        return deviceTypes;
    }

    /**
     * The pairing counter is removed first in every case. The result is true only when bindInfo is
     * non-null, status is 0 and the manufacturer name starts with "GSH"; any other case reports
     * false with a null device.
     */
    private final PairCallback mPairCallback = new PairCallback() {
        @Override
        public void onPairResults(LsDeviceInfo bindInfo, int status) {
            mainHandler.removeCallbacks(pairCountRunnable);
            boolean result = false;
            LsDeviceInfo deviceInfo = null;
            if (bindInfo != null && status == 0) {
                // 判斷廠商名稱是否以 GSH 開頭
                if( bindInfo.getManufactureName().startsWith("GSH") ){
                    result = true;
                    deviceInfo = bindInfo;

                    if( bindInfo.getPairStatus() == 1){ // 1: 已配對 || 0: 未配對
                        bindInfo.setDeviceName ("0405A-PEDOMETER");
                    }

                    // Overwrites the firmware version on the same object that is passed to
                    // onPairResult.
                    bindInfo.setFirmwareVersion("A2");
                }
            }

            // Copied into final locals so that the posted Runnable can capture them.
            final boolean fResult = result;
            final LsDeviceInfo fDeviceInfo = deviceInfo;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    if (onCalneZaA2Listener != null) {
                        onCalneZaA2Listener.onPairResult(fResult, fDeviceInfo);
                    }
                }
            });
        }
    };

    /**
     * Rewrites the dialog text with the elapsed count every second and reposts itself. It stops
     * only when a search result, a pair result or stopAllBLEAction removes it. The first tick runs
     * 1000 ms after start, so the dialog first shows 1.
     */
    private final Runnable pairCountRunnable = new Runnable() {
        @Override
        public void run() {
            pairCount += 1;

            showProgressDialog(isPairingProcess ? resources.getString(R.string.match_with_ring) + "\n" + resources.getString(R.string.processing) + "..." + pairCount : resources.getString(R.string.search) + "..." + pairCount + "\n" + resources.getString(R.string.press_10_seconds), resources.getString(R.string.strCancel));
            mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Before connection the count only rises, with no limit. After connection it stops everything
     * once the count passes SYNC_TIMEOUT: with 20, ticks 1 to 20 show progress and tick 21 calls
     * stopAllBLEAction, neither reposting nor calling onCancel.
     */
    private final Runnable syncCountRunnable = new Runnable() {
        @Override
        public void run() {
            syncDataCount += 1;
            String message = "";
            if (isConnected) {
                if( syncDataCount > SYNC_TIMEOUT) {
                    stopAllBLEAction();
                    return;
                }
              else
                    message = resources.getString(R.string.pedo_connected) + "\n" + resources.getString(R.string.please_wait_do_not_turn_off_phone) + "\n" + resources.getString(R.string.receive_data) + " " + syncDataCount + "\n" + resources.getString(R.string.processing);
            } else message = resources.getString(R.string.search) + "..." + syncDataCount + "\n" + resources.getString(R.string.click_pedometer_button);
            showProgressDialog(message, resources.getString(R.string.strCancel));
            mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Connection changes are posted to the main thread. Pedometer data goes to the listener
     * directly, on whatever thread the library calls back on, and null data is dropped.
     */
    private final ReceiveDataCallback mReceiveDataCallback = new ReceiveDataCallback() {
        @Override
        public void onDeviceConnectStateChange(DeviceConnectState connectState, String msg) {
            // A disconnect ends the sync the same way as the cancel button does.
            if (connectState.equals(DeviceConnectState.DISCONNECTED)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopAllBLEAction();
                        if (onCalneZaA2Listener != null) {
                            onCalneZaA2Listener.onCancel();
                        }
                    }
                });
            } else if (connectState.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                // Posted so that the counter state is written only on the main thread. Resetting
                // the count here starts the SYNC_TIMEOUT window at the moment of connection.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isConnected = true;
                        syncDataCount = 0;
                    }
                });
            }
        }

        @Override
        public void onReceivePedometerData(PedometerData data) {
            if (data != null) {
                if (onCalneZaA2Listener != null) {
                    onCalneZaA2Listener.onReceiveData(data);
                }
            }
        }
    };

    /**
     * Remembers the device so that stopAllBLEAction can cancel this pairing.
     */
    private void pairDevice(LsDeviceInfo deviceInfo) {
        pairingDeviceInfo = deviceInfo;
        lsBleManager.pairingWithDevice(deviceInfo, mPairCallback);
    }

    /**
     * Stops any search, removes an earlier registration for this broadcast ID and stops the
     * receive service. It then registers the device and sends the user profile before restarting
     * the service, so the service starts with both in place. Counters are reset last, and the
     * first tick comes 1000 ms later.
     */
    public void syncCalneZaData(LsDeviceInfo deviceInfo, float height, float weight) {
        showProgressDialog(resources.getString(R.string.search) + "...\n" + resources.getString(R.string.click_pedometer_button), resources.getString(R.string.strCancel));

        syncDeviceInfo = deviceInfo;

        lsBleManager.stopSearch();
        lsBleManager.deleteMeasureDevice(deviceInfo.getBroadcastID());
        lsBleManager.stopDataReceiveService();
        lsBleManager.addMeasureDevice(deviceInfo);

        setUserInfo(height, weight);

        lsBleManager.startDataReceiveService(mReceiveDataCallback);

        syncDataCount = 0;
        isConnected = false;
        mainHandler.postDelayed(syncCountRunnable, 1000);
    }

    /**
     * Builds one dialog that every flow reuses: the title and divider are hidden, and the message
     * view and button are kept for later updates. The button acts as cancel. Neither the back key
     * nor an outside touch closes the dialog, so only the button or code dismisses it.
     */
    private void initProgressDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        builder.setView(dialogView);

        TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.GONE);

        TextView tvDivider = dialogView.findViewById(R.id.tvDivider);
        tvDivider.setVisibility(View.GONE);

        tvDialogMessage = dialogView.findViewById(R.id.tvProcess);
        btnDialogCancel = dialogView.findViewById(R.id.btnConfirm);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAllBLEAction();
                if (onCalneZaA2Listener != null) {
                    onCalneZaA2Listener.onCancel();
                }
            }
        });

        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Only the text changes when the dialog is already visible, so the counters can call this
     * every second without calling show again.
     */
    private void showProgressDialog(String desc, String button) {
        tvDialogMessage.setText(desc);
        btnDialogCancel.setText(button);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the device's MAC address in a confirm prompt. Confirming sends the profile, starts
     * pairing and restarts the counter in pairing mode; declining only reports onCancel. Height
     * and weight use setUserInfo's units.
     */
    public void showPairA2Dialog(Context context, final LsDeviceInfo deviceInfo, float height, float weight) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.center_text_dialog, null);

        String message = resources.getString(R.string.GSH_smart_band) + "(" + deviceInfo.getMacAddress() + ")\n" + resources.getString(R.string.if_connect_press_connectbtn);
        TextView tvDialog = dialogView.findViewById(R.id.tvMessage);
        tvDialog.setText(message);

        new AlertDialog.Builder(context)
                .setTitle(R.string.discover_bt_devices)
                .setIcon(R.drawable.bt_icon)
                .setView(dialogView)
                .setPositiveButton((R.string.match), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setUserInfo(height, weight);
                        pairDevice(deviceInfo);
                        showProgressDialog(resources.getString(R.string.match_with_ring) + "\n" + resources.getString(R.string.processing), resources.getString(R.string.strCancel));
                        isPairingProcess = true;
                        pairCount = 0;
                        mainHandler.postDelayed(pairCountRunnable, 1000);
                    }
                })
                .setNegativeButton(R.string.no_match, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (onCalneZaA2Listener != null) {
                            onCalneZaA2Listener.onCancel();
                        }
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * On submit the caller's listener runs; cancel just closes the dialog.
     */
    public void showUnpairA2Dialog(Context context, DialogInterface.OnClickListener listener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.center_text_dialog, null);

        TextView tvDialog = dialogView.findViewById(R.id.tvMessage);
        tvDialog.setText(R.string.if_delete_bt_devices);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.delete_bt_devices)
                .setIcon(R.drawable.bt_icon)
                .setView(dialogView)
                .setPositiveButton(R.string.submit, listener)
                .setNegativeButton(R.string.strCancel, null)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Removes both counters. Pairing is cancelled and the sync unregistered only if their device
     * fields are set, and those fields are then cleared, so a repeated call skips both steps. It
     * does not notify the listener, so callers that need onCancel call it themselves.
     */
    public void stopAllBLEAction() {
        mainHandler.removeCallbacks(pairCountRunnable);
        mainHandler.removeCallbacks(syncCountRunnable);

        lsBleManager.stopSearch();

        if (pairingDeviceInfo != null) {
            lsBleManager.cancelDevicePairing(pairingDeviceInfo);
            pairingDeviceInfo = null;
        }

        if (syncDeviceInfo != null) {
            lsBleManager.deleteMeasureDevice(syncDeviceInfo.getBroadcastID());
            lsBleManager.stopDataReceiveService();
            syncDeviceInfo = null;
        }

        dismissProgressDialog();
    }
}
