package com.calrovia.ble;

import com.calrovia.ble.bean.LsDeviceInfo;

/**
 * Receives the bands a search finds, each once per search.
 */
public abstract class SearchCallback {

    public void onSearchResults(LsDeviceInfo deviceInfo) {
    }
}
