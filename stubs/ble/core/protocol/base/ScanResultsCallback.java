// Stand-in for the LS device protocol library (ble.core.protocol.base) that golden.ble.commom.BleDeviceManager
// drives: only what BleDeviceManager and its helpers call.
package ble.core.protocol.base;

import java.util.List;
import java.util.UUID;

/**
 * One advertisement seen by a scan: the device address and name, the advertised data (for LS
 * devices the name: broadcast flag and model code) and the advertised service UUIDs.
 */
public interface ScanResultsCallback {
    void onScanResults(String address, String name, String advertData, List<UUID> serviceUuids);
}
