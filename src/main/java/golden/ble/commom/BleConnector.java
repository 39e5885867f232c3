/*
 * Wraps the Android Bluetooth adapter for one Context. init must run first: until it does, the
 * adapter is null, so the support and enabled checks return false and startScan and connect fail.
 * One ScanCallback instance is used for every scan and forwards each result to whichever
 * ScanResultsCallback startScan last stored; stopScan clears it. The callback is cleared before
 * the scanner stops, so any result that arrives late is dropped. testConnect reuses connect and
 * reports through the ConnectCallback set by setTestCallback.
 */
package golden.ble.commom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import ble.core.protocol.base.ScanResultsCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BleDeviceManager's access to the phone's Bluetooth: LE scanning, GATT connections for the
 * protocol center, and the connection test of the Bluetooth check.
 */
public class BleConnector {
    private Context context;
    private BluetoothAdapter adapter;
    private ScanResultsCallback scanResultsCallback;
    private ConnectCallback testCallback;

    public void init(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // If the Bluetooth system service is missing, the adapter stays null and every later
        // method takes its failure branch.
        adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothSupported() {
        // Needs both an adapter and the LE system feature. The adapter null check comes first, so
        // before init the context is never touched.
        return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void setTestCallback(ConnectCallback callback) {
        testCallback = callback;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Read once into a local, so that a stopScan on another thread between the check and
            // the call cannot swap it out.
            ScanResultsCallback callback = scanResultsCallback;
            if (callback == null || result.getDevice() == null) {
                return;
            }
            List<UUID> uuids = new ArrayList<>();
            String name = null;
            if (result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
                if (result.getScanRecord().getServiceUuids() != null) {
                    for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                        uuids.add(uuid.getUuid());
                    }
                }
            }
            // The advertised name is passed twice, as name and as advert data, so
            // ScanResultListener's calroviaDeviceFilters matches on the name. The UUID list is
            // empty when the result has no scan record or service UUIDs.
            callback.onScanResults(result.getDevice().getAddress(), name, name, uuids);
        }
    };

    public boolean startScan(ScanResultsCallback callback) {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // Stored before startScan, so results that arrive at once already find a listener.
        scanResultsCallback = callback;
        scanner.startScan(scanCallback);
        return true;
    }

    public boolean stopScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        scanResultsCallback = null;
        if (scanner == null) {
            return false;
        }
        scanner.stopScan(scanCallback);
        return true;
    }

    /** Opens a GATT link for the protocol center, or null when the address is not usable. */
    public BluetoothGatt connect(String address, BluetoothGattCallback callback) {
        // checkBluetoothAddress accepts only the upper-case colon format such as
        // 00:11:22:AA:BB:CC, so other spellings return null here.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect false means a direct, one-time attempt over LE transport. The returned gatt
        // belongs to the caller, who must disconnect and close it.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    /** Connects to the device and drops the link again, telling the test callback whether it worked. */
    void testConnect(String address) {
        // Captured at call time, so a later setTestCallback does not redirect this attempt's
        // result.
        final ConnectCallback callback = testCallback;
        BluetoothGatt gatt = connect(address, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // The attempt counts as successful only with GATT_SUCCESS and the connected state.
                // Any other change, such as a failed connect, reports false.
                boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
                // The link exists only to prove that connecting works, so it is dropped at its
                // first state change and closed, which frees the GATT client.
                g.disconnect();
                g.close();
                if (callback != null) {
                    callback.onConnectStateChanged(address, connected);
                }
            }
        });
        // When connect returned null, no GATT callback will ever come, so the failure is reported
        // here at once.
        if (gatt == null && callback != null) {
            callback.onConnectStateChanged(address, false);
        }
    }
}
