package com.calrovia.ble.core.scan;

import android.bluetooth.le.ScanResult;

import com.calrovia.ble.util.AddressUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest scan result of every band seen, by normalized address.
 */
public class ScanCache {
    private static final ScanCache instance = new ScanCache();

    private final Map<String, ScanResult> results = new ConcurrentHashMap<>();

    private ScanCache() {
    }

    public static ScanCache getInstance() {
        return instance;
    }

    public void putScanResult(ScanResult result) {
        if (result != null && result.getDevice() != null && result.getDevice().getAddress() != null) {
            results.put(AddressUtil.normalizeAddress(result.getDevice().getAddress()), result);
        }
    }

    /**
     * The latest result for the address, or null if the band was not seen.
     */
    public ScanResult getScanResult(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        return results.get(AddressUtil.normalizeAddress(macAddress));
    }
}
