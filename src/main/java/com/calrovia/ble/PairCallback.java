package com.calrovia.ble;

import com.calrovia.ble.bean.LsDeviceInfo;

/**
 * Receives the end of a pairing: status 0 with the paired band's full information, or an error
 * status (the band's refusal code, or one of LsBleManager's PAIR_* codes).
 */
public abstract class PairCallback {

    public void onPairResults(LsDeviceInfo deviceInfo, int status) {
    }
}
