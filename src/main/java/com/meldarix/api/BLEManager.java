package com.meldarix.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans for the device types a screen registered, connects to the first one found and hands
 * every GATT event of that connection to its driver. One connection at a time.
 *
 * A scan result is matched to a registered BleDevice by the advertised name: first a registered
 * name equal to it, then a registered name it starts with, in registration order; a BleDevice
 * registered with an empty name matches a device that advertises its service UUID.
 */
public class BLEManager extends LeScanner {
    private static final String TAG = "BLEManager";

    private static BLEManager mInstance;

    private volatile BleManagerCallback mCallback = new BleManagerCallback(null);
    /**
     * Set once the screen that called Initial scans; uninitial acts only then (see there).
     */
    private boolean mUsedSinceInitial = false;

    private final List<BleDevice> mDevices = new CopyOnWriteArrayList<>();

    /**
     * The connection in progress: its gatt, the remote device and the driver picked for it.
     * Events of any other gatt (one already closed) are dropped.
     */
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothDevice mDevice;
    private volatile BleDevice mBleDevice;
    private volatile boolean mConnected = false;
    /**
     * Raised by every close; a connectGatt that returns after a close belongs to an ended
     * session. While connectGatt runs, events of the new gatt are already taken.
     */
    private volatile int mSession = 0;
    private volatile boolean mConnectPending = false;

    public static synchronized BLEManager getInstance() {
        if (mInstance == null) {
            mInstance = new BLEManager();
        }
        return mInstance;
    }

    /**
     * Installs the screen's callback. A session still left by another screen's callback (its
     * scan or connection) is closed first.
     */
    public void Initial(Context context, BleManagerCallback.bleManagerCallback callback) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (mCallback.getListener() != null && mCallback.getListener() != callback) {
            close();
        }
        mCallback = new BleManagerCallback(callback);
        mUsedSinceInitial = false;
    }

    /**
     * Closes the session and forgets the callback. Screens call it in onDestroy, which for a
     * screen being left runs after the next screen's onCreate: when nothing has scanned since the
     * last Initial, the callback may belong to that next screen, so it is kept.
     */
    public void uninitial() {
        if (!mUsedSinceInitial) {
            return;
        }
        close();
        mCallback = new BleManagerCallback(null);
        mUsedSinceInitial = false;
    }

    public void clearAllDevice() {
        mDevices.clear();
    }

    public void addDevice(BleDevice device) {
        if (device != null && !mDevices.contains(device)) {
            mDevices.add(device);
        }
    }

    public boolean isBluetoothAvailable() {
        return isEnabled();
    }

    /**
     * Starts or stops an LE scan (the API 21 scanner). Starting reports BLE_STATUS_SCANNING; a
     * scan already running is left as it is. A failed scan reports BLE_ERROR with the scanner's
     * error code.
     */
    public void scanLeDevice21(boolean enable) {
        if (!enable) {
            stopScan();
            return;
        }
        mUsedSinceInitial = true;
        if (mScanning) return;
        if (!startScan()) {
            Log.w(TAG, "scanLeDevice21: Bluetooth is off or missing");
            return;
        }
        Log.d(TAG, "scan started, " + mDevices.size() + " device types");
    }

    /** Reported first: a device already in range may be found within startScan. */
    @Override
    protected void onScanStarting() {
        mCallback.doUpdateStatus(null, BluetoothStatus.BLE_STATUS_SCANNING, 0);
    }

    @Override
    protected void onScanFailed(int errorCode) {
        mCallback.doUpdateStatus(null, BluetoothStatus.BLE_ERROR, errorCode);
    }

    /**
     * Asks the connected device to drop the link; BLE_STATUS_DISCONNECTED follows from the
     * device.
     */
    public void disconnectDevice() {
        BluetoothGatt gatt = mGatt;
        if (gatt == null) return;
        mCallback.doUpdateStatus(mDevice, BluetoothStatus.BLE_STATUS_DISCONNECTING, 0);
        gatt.disconnect();
    }

    /**
     * Stops the scan and releases the connection at once, without a status report.
     */
    public void close() {
        stopScan();
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mConnected = false;
        mConnectPending = false;
        mSession++;
        if (gatt != null) {
            gatt.close();
        }
    }

    private BleDevice findDevice(String name, List<ParcelUuid> serviceUuids) {
        if (name != null) {
            for (BleDevice d : mDevices) {
                if (name.equals(d.getName())) return d;
            }
            for (BleDevice d : mDevices) {
                if (d.getName() != null && d.getName().length() > 0 && name.startsWith(d.getName())) return d;
            }
        }
        if (serviceUuids != null) {
            for (BleDevice d : mDevices) {
                if ((d.getName() == null || d.getName().length() == 0) && d.getServiceUuid() != null
                        && serviceUuids.contains(new ParcelUuid(UUID.fromString(d.getServiceUuid())))) {
                    return d;
                }
            }
        }
        return null;
    }

    @Override
    protected synchronized void onFound(BluetoothDevice device, int rssi, ScanRecord record) {
        if (!mScanning || mGatt != null || mConnectPending) return;
        String name = record != null ? record.getDeviceName() : null;
        if (name == null) {
            name = device.getName();
        }
        BleDevice target = findDevice(name, record != null ? record.getServiceUuids() : null);
        if (target == null) return;
        Log.d(TAG, "found " + name + " " + device.getAddress());

        stopScan();
        byte[] scanRecord = record != null ? record.getBytes() : null;
        mBleDevice = target;
        mDevice = device;
        mConnected = false;
        mCallback.doDiscoverDevice(device, rssi, scanRecord);
        target.getCallback().onDiscoverDevice(device, rssi, scanRecord);
        mCallback.doUpdateStatus(device, BluetoothStatus.BLE_STATUS_CONNECTING, 0);
        int session = mSession;
        mConnectPending = true;
        BluetoothGatt gatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        mConnectPending = false;
        if (gatt == null) return;
        if (session != mSession) {
            gatt.close();
        } else if (mGatt == null) {
            mGatt = gatt;
        }
    }

    /**
     * Whether an event belongs to the connection in progress.
     */
    private boolean isCurrent(BluetoothGatt gatt) {
        if (gatt == mGatt) return true;
        if (mGatt == null && mConnectPending && gatt.getDevice().equals(mDevice)) {
            mGatt = gatt;
            return true;
        }
        return false;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (!isCurrent(gatt)) return;
            BleDevice bleDevice = mBleDevice;
            BluetoothDevice device = gatt.getDevice();
            Log.d(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (mConnected) {
                    bleDevice.getCallback().onDisconnectDevice(device);
                }
                mConnected = false;
                mGatt = null;
                mConnectPending = false;
                mSession++;
                gatt.close();
                mCallback.doUpdateStatus(device, BluetoothStatus.BLE_ERROR, status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                bleDevice.getCallback().onConnectDevice(device);
                mCallback.doUpdateStatus(device, BluetoothStatus.BLE_STATUS_CONNECTED, 0);
                // The screen may have closed the connection on CONNECTED.
                if (gatt == mGatt) {
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                mGatt = null;
                mConnectPending = false;
                mSession++;
                gatt.close();
                bleDevice.getCallback().onDisconnectDevice(device);
                mCallback.doUpdateStatus(device, BluetoothStatus.BLE_STATUS_DISCONNECTED, 0);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!isCurrent(gatt)) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallback.doUpdateStatus(gatt.getDevice(), BluetoothStatus.BLE_ERROR, status);
                return;
            }
            mBleDevice.getCallback().onDiscoverCharacteristicsForService(gatt, gatt.getDevice(), gatt.getServices());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!isCurrent(gatt)) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "read " + characteristic.getUuid() + " failed " + status);
                return;
            }
            mBleDevice.getCallback().onUpdateValueForCharacteristic(gatt, gatt.getDevice(), characteristic, mCallback);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristic.setValue(value);
            }
            onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!isCurrent(gatt)) return;
            mBleDevice.getCallback().onUpdateValueForCharacteristic(gatt, gatt.getDevice(), characteristic, mCallback);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!isCurrent(gatt)) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "write " + characteristic.getUuid() + " failed " + status);
                return;
            }
            mBleDevice.getCallback().onReceiveCharacteristicWrite(gatt, characteristic, gatt.getDevice());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!isCurrent(gatt)) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "descriptor write " + descriptor.getUuid() + " failed " + status);
                return;
            }
            mBleDevice.getCallback().onReceiveDescriptorWrite(gatt, descriptor, gatt.getDevice());
        }
    };
}
