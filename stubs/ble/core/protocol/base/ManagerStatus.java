// Stand-in for the LS device protocol library (ble.core.protocol.base) that golden.ble.commom.BleDeviceManager
// drives: only what BleDeviceManager and its helpers call.
package ble.core.protocol.base;

public enum ManagerStatus {
    FREE,
    SEARCH_DEVICE,
    PAIR_DEVICE,
    DATA_RECEIVE
}
