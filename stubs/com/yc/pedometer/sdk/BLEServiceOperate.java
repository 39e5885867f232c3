// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Entry to the band link: checks the phone's Bluetooth and connects or drops the band.
 */
public class BLEServiceOperate {
    static BLEServiceOperate instance;
    private final Context context;
    private final BluetoothLeService bleService;

    private BLEServiceOperate(Context context) {
        this.context = context;
        bleService = new BluetoothLeService(context);
    }

    public static synchronized BLEServiceOperate getInstance(Context context) {
        if (instance == null) {
            instance = new BLEServiceOperate(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isSupportBle4_0() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && adapter() != null;
    }

    public boolean isBleEnabled() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public BluetoothLeService getBleService() {
        return bleService;
    }

    /**
     * The link object is ready at once, so the callback hears status 39 right away.
     */
    public void setServiceStatusCallback(ServiceStatusCallback callback) {
        bleService.serviceStatusCallback = callback;
        if (callback != null) {
            callback.OnServiceStatuslt(39);
        }
    }

    /** Connects the band with this address, "AA:BB:CC:DD:EE:FF" or bare "AABBCCDDEEFF". */
    public void connect(String macAddress) {
        String address = macAddress;
        if (address.length() == 12 && !address.contains(":")) {
            address = address.replaceAll("(..)(?!$)", "$1:");
        }
        bleService.connect(adapter().getRemoteDevice(address));
    }

    public void disConnect() {
        bleService.disconnect();
    }
}
