/*
 * Device kinds that ScanResultListener stores on each discovered device.
 */
package golden.ble.commom;

public enum DeviceType {
    UNKNOWN,
    FAT_SCALE,
    PEDOMETER,
    GLUCOSE_METER
}
