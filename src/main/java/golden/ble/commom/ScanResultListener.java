package golden.ble.commom;

import ble.core.protocol.base.ScanResultsCallback;
import golden.ble.bean.GlucoseDeviceInfo;
import golden.ble.bean.LSDeviceInfo;

import java.util.List;
import java.util.UUID;

/**
 * Sorts scan results. During the Bluetooth check the first fitting device is used for the
 * connection test (a known device at once, any device after ten seconds); otherwise glucose
 * meters and LS devices that pass the manager's filters are reported.
 */
class ScanResultListener implements ScanResultsCallback {
    private final BleDeviceManager manager;

    ScanResultListener(BleDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScanResults(String address, String name, String advertData, List<UUID> serviceUuids) {
        if (manager.isTestOperatingMode) {
            manager.hasTestScanResults = true;
            manager.isScanFunctionNormal = true;
            boolean known = manager.glucoseDeviceFilter(address, serviceUuids) || manager.calroviaDeviceFilters(advertData, serviceUuids);
            if (manager.currentTestDeviceAddress == null && (known || manager.isAllowConnectOtherDevice)) {
                manager.currentTestDeviceAddress = address;
                manager.bleConnectors.stopScan();
                manager.bleConnectors.testConnect(address);
            }
            return;
        }
        if (manager.glucoseDeviceFilter(address, serviceUuids)) {
            GlucoseDeviceInfo info = new GlucoseDeviceInfo();
            info.setDeviceAddress(address);
            info.setDeviceName(name);
            info.setDeviceType(DeviceType.GLUCOSE_METER);
            manager.sendHandlerMessage(info, 1);
        } else if (manager.calroviaDeviceFilters(advertData, serviceUuids)) {
            LSDeviceInfo info = new LSDeviceInfo();
            info.setDeviceAddress(address);
            info.setDeviceName(name);
            info.setDeviceType(manager.tempDeviceType);
            info.setModelNumber(manager.tmepModelNumber);
            info.setProtocolType(manager.tempProtocolType);
            manager.sendHandlerMessage(info, 0);
        }
    }
}
