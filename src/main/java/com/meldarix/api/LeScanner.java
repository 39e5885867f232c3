package com.meldarix.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

/**
 * The LE scan that BLEManager and GshBLEDeviceManager run: one low-latency scan (the API 21
 * scanner) at a time, each result handed to onFound.
 */
abstract class LeScanner {
    protected Context mContext;
    private BluetoothLeScanner mScanner;
    protected volatile boolean mScanning = false;

    public boolean isSupportBluetooth() {
        if (mContext == null) return false;
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getAdapter() != null;
    }

    protected boolean isEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts the scan, false when Bluetooth is off or missing. onScanStarting runs just before
     * the scanner starts: a device already in range may be found within startScan.
     */
    protected boolean startScan() {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return false;
        }
        mScanner = scanner;
        mScanning = true;
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        onScanStarting();
        scanner.startScan(null, settings, mScanCallback);
        return true;
    }

    protected void onScanStarting() {
    }

    protected void stopScan() {
        if (!mScanning) return;
        mScanning = false;
        BluetoothLeScanner scanner = mScanner;
        BluetoothAdapter adapter = getAdapter();
        // The scanner refuses calls while Bluetooth is off; the scan has ended with it then.
        if (scanner != null && adapter != null && adapter.isEnabled()) {
            scanner.stopScan(mScanCallback);
        }
    }

    private BluetoothAdapter getAdapter() {
        if (mContext == null) return null;
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    protected abstract void onFound(BluetoothDevice device, int rssi, ScanRecord record);

    /** The scan has ended with the scanner's error code. */
    protected void onScanFailed(int errorCode) {
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onFound(result.getDevice(), result.getRssi(), result.getScanRecord());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onFound(result.getDevice(), result.getRssi(), result.getScanRecord());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(LeScanner.this.getClass().getSimpleName(), "scan failed " + errorCode);
            mScanning = false;
            LeScanner.this.onScanFailed(errorCode);
        }
    };
}
