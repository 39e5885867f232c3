/*
 * A single shared instance scans for the ECG boxes and takes the first advertisement whose name
 * fits a supported name and, if one is stored, the bound address. It then stops the scan, builds a
 * new driver for that model and opens an LE GATT connection to it. initial must run first: without
 * a context, getAdapter finds no adapter and no scan starts, and onFound needs the context for the
 * preferences and the driver's setup. Every GATT callback passes through deviceOf, which drops
 * events from any gatt other than the current one before forwarding them to the driver's listener.
 * mDevice and mGatt are the shared connection state: onFound sets them and releaseConnection
 * clears them together.
 */
package com.meldarix.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.util.Log;

import com.meldarix.ecg.ECGBaseDevice;
import com.meldarix.ecg.GSH702Device;
import com.meldarix.ecg.GSH751Device;
import com.meldarix.ecg.OnECGDeviceCallback;

import java.util.Arrays;

/**
 * Scans for the ECG boxes (GSH702Device "GSH_ECG", GSH751Device "GSH_751"), connects to the first
 * one found with a new driver of its type, and hands every GATT event of that connection to the
 * driver's OnECGBluetoothListener. The driver reports to the OnECGDeviceCallback set here.
 *
 * When the ECG screen has bound a device (its preferences "GSHECG", key "PREF_MAC_ADDRESS"), only
 * that device is taken.
 */
public class GshBLEDeviceManager extends LeScanner {
    private static final String TAG = "GshBLEDeviceManager";

    private static final String PREFS_NAME = "GSHECG";
    private static final String PREF_MAC_ADDRESS = "PREF_MAC_ADDRESS";

    /**
     * Created lazily by getInstance; every caller shares one scan and at most one driver through
     * it.
     */
    private static GshBLEDeviceManager mInstance;

    private String mSdkPath;
    private String mName;
    private String mBirthday;
    private int mHeight;
    private int mWeight;
    private boolean mGender;
    private boolean mSampleRateHz512;
    private boolean mSampleRateBit16;
    /**
     * false: the advertised name must equal a supported name; true: it may start with one.
     */
    private boolean mMatchNamePrefix = false;
    /**
     * supportedName returns the first entry that fits, and onFound uses that entry to pick the
     * driver class.
     */
    private final String[] mSupportDeviceNames = {GSH702Device.deviceName, GSH751Device.deviceName};

    private OnECGDeviceCallback mCallback;

    /**
     * Volatile because scan results, GATT callbacks and the caller's disconnect may touch these
     * from different threads; readers copy them to a local first so a concurrent releaseConnection
     * can't null them mid-use.
     */
    private volatile ECGBaseDevice mDevice;
    private volatile BluetoothGatt mGatt;

    public static synchronized GshBLEDeviceManager getInstance() {
        if (mInstance == null) {
            mInstance = new GshBLEDeviceManager();
        }
        return mInstance;
    }

    /**
     * Keeps the user profile each new driver is initialised with (GSH702Device gives it to the
     * ECG algorithm): files path, name, birthday (yyyy-MM-dd), height cm, weight kg, male.
     */
    public void initial(Context context, String sdkPath, String name, String birthday, int height, int weight, boolean gender) {
        // Keeping the application context avoids holding an activity in this long-lived singleton;
        // the given context is the fallback when it has none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSdkPath = sdkPath;
        mName = name;
        mBirthday = birthday;
        mHeight = height;
        mWeight = weight;
        mGender = gender;
    }

    public void initSupportDeviceName(boolean matchNamePrefix) {
        mMatchNamePrefix = matchNamePrefix;
    }

    public void setOnECGDeviceCallback(OnECGDeviceCallback callback) {
        // A driver that already exists gets the new callback at once; drivers built later pick up
        // mCallback in onFound.
        mCallback = callback;
        ECGBaseDevice device = mDevice;
        if (device != null) {
            device.setOnECGDeviceCallback(callback);
        }
    }

    /**
     * Only stored here; each driver built in onFound receives it, so a change takes effect from
     * the next connection.
     */
    public void setSampleRate(boolean isHz512, boolean isBit16) {
        mSampleRateHz512 = isHz512;
        mSampleRateBit16 = isBit16;
    }

    public boolean isOpenBluetooth() {
        return isEnabled();
    }

    /**
     * Starting a scan first lets go of a previous connection, so each scan ends in a fresh one.
     */
    public void scanLeDevice(boolean enable) {
        if (!enable) {
            stopScan();
            return;
        }
        // A second enable while a scan runs is ignored, so the current scan is not restarted.
        if (mScanning) return;
        // This must run before startScan because onFound ignores every result while mDevice is
        // still set.
        disconnect();
        if (!startScan()) {
            Log.w(TAG, "scanLeDevice: Bluetooth is off or missing");
        }
    }

    /**
     * Drops the connection (or the attempt); the driver reports onDisconnect.
     */
    public void disconnect() {
        ECGBaseDevice device = mDevice;
        if (device != null) {
            device.disconnect();
        }
        // releaseConnection runs right after, so the state callback for this gatt finds mDevice
        // null in deviceOf and is not forwarded.
        releaseConnection();
    }

    private void releaseConnection() {
        BluetoothGatt gatt = mGatt;
        // Both fields are cleared before close, so callbacks arriving during or after close no
        // longer match in deviceOf, and onFound can accept a new device.
        mGatt = null;
        mDevice = null;
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * Maps an advertised name to the supported name it fits, or null. Example: with prefix
     * matching on, "GSH_751-01" returns "GSH_751"; with it off, only the exact "GSH_751" matches.
     */
    private String supportedName(String name) {
        if (name == null) return null;
        for (String supported : mSupportDeviceNames) {
            if (mMatchNamePrefix ? name.startsWith(supported) : name.equals(supported)) {
                return supported;
            }
        }
        return null;
    }

    @Override
    protected synchronized void onFound(BluetoothDevice bluetoothDevice, int rssi, ScanRecord record) {
        // Synchronized together with the stopScan below, so a burst of results connects at most
        // once: later results see mScanning false or mDevice set.
        if (!mScanning || mDevice != null) return;
        // The name in the advertisement is preferred; the device's cached name is the fallback
        // when the record carries none.
        String name = record != null ? record.getDeviceName() : null;
        if (name == null) {
            name = bluetoothDevice.getName();
        }
        String supported = supportedName(name);
        if (supported == null) return;
        // Read on every matching result, so binding or unbinding on the ECG screen applies from
        // the next result. The address is compared ignoring case.
        String boundAddress = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_MAC_ADDRESS, null);
        if (boundAddress != null && !boundAddress.equalsIgnoreCase(bluetoothDevice.getAddress())) {
            return;
        }
        Log.d(TAG, "found " + name + " " + bluetoothDevice.getAddress());
        // Once this clears mScanning, the guard above rejects any further results.
        stopScan();

        // A driver serves one connection (GSH702Device starts its parse thread once).
        ECGBaseDevice device = GSH702Device.deviceName.equals(supported) ? new GSH702Device() : new GSH751Device();
        // Callback, profile and sample rate are set before mDevice is published and before
        // connectGatt, so the first GATT event finds the driver ready.
        device.setOnECGDeviceCallback(mCallback);
        device.init(mContext, mSdkPath, mName, mBirthday, mHeight, mWeight, mGender);
        device.setSampleRate(mSampleRateHz512, mSampleRateBit16);
        mDevice = device;
        // autoConnect false asks for a direct connection now instead of a background wait; LE
        // transport is forced for dual-mode devices.
        BluetoothGatt gatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (mDevice != device) {
            // Let go while connectGatt ran.
            if (gatt != null) gatt.close();
        } else if (mGatt == null) {
            // Set only when deviceOf has not already adopted the gatt from an early callback.
            mGatt = gatt;
        }
    }

    /**
     * The driver of this gatt's connection, or null for a gatt already let go.
     */
    private ECGBaseDevice deviceOf(BluetoothGatt gatt) {
        // A GATT callback can arrive before connectGatt has returned in onFound; the first such
        // callback then adopts its gatt as mGatt.
        ECGBaseDevice device = mDevice;
        if (device == null) return null;
        if (mGatt == null) {
            mGatt = gatt;
        }
        return gatt == mGatt ? device : null;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            ECGBaseDevice device = deviceOf(gatt);
            if (device == null) return;
            Log.d(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            // On connect, the driver takes the gatt in onConnected before discovery starts. Any
            // failing status or a disconnect ends the session.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                device.getECGBluetoothListener().onConnected(gatt);
                // The driver may have dropped the link already.
                if (device.getConnectBleGatt() != null) {
                    gatt.discoverServices();
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The driver hears onDisconnect first; then the gatt is closed and the state
                // cleared, so a new scan can connect.
                device.getECGBluetoothListener().onDisconnect();
                releaseConnection();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            ECGBaseDevice device = deviceOf(gatt);
            if (device == null) return;
            // Without services the driver can't set up, so the link is dropped and released at
            // once.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                device.disconnect();
                releaseConnection();
                return;
            }
            device.getECGBluetoothListener().onServicesDiscovered(gatt.getServices());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ECGBaseDevice device = deviceOf(gatt);
            if (device == null) return;
            // The success flag stands in for the status; the driver still gets the characteristic
            // on failure.
            device.getECGBluetoothListener().onReadCharacteristic(status == BluetoothGatt.GATT_SUCCESS,
                    gatt.getServices(), characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // This is the API 33 overload, which delivers the value separately. The value is
            // copied into the characteristic so the older path, which reads it from there, serves
            // both; on failure nothing is copied.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristic.setValue(value);
            }
            onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ECGBaseDevice device = deviceOf(gatt);
            if (device == null) return;
            device.getECGBluetoothListener().onWriteCharacteristic(status == BluetoothGatt.GATT_SUCCESS, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ECGBaseDevice device = deviceOf(gatt);
            if (device == null) return;
            // Enabling is recovered from the value written: anything but the disable value,
            // notification or indication, counts as enabled.
            boolean enable = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            device.getECGBluetoothListener().onDescriptorWrite(status == BluetoothGatt.GATT_SUCCESS, enable);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            ECGBaseDevice device = deviceOf(gatt);
            if (device == null) return;
            device.getECGBluetoothListener().onCharacteristicChanged(characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Copied every time, since change events carry no status.
            characteristic.setValue(value);
            onCharacteristicChanged(gatt, characteristic);
        }
    };
}
