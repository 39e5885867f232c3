// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.sdk;

import com.yc.pedometer.info.CustomTestStatusInfo;
import com.yc.pedometer.info.HeartRateHeadsetSportModeInfo;
import com.yc.pedometer.info.SportsModesInfo;

/**
 * Band events. OnResult status: 20 connected, 19 disconnected, 2 steps synced, 5 sleep synced,
 * 6 time set, 7 version read, 62 band looks for the phone, 78 language set, 81 heart rates
 * syncing, 82 heart rates synced, 149 a write failed. OnDataResult: 68 reply to a raw command,
 * 69 a raw command failed.
 */
public interface ICallback {
    void OnResult(boolean result, int status);

    void OnDataResult(boolean result, int status, byte[] data);

    void OnResultHeartRateHeadset(boolean result, int currHeartRate, int avgHeartRate, int maxHeartRate, HeartRateHeadsetSportModeInfo info);

    void OnResultSportsModes(boolean result, int type, int sportModesHeartRate, int steps, SportsModesInfo info);

    void onControlDialCallback(boolean result, int controlType, int operation);

    void onQueryDialModeCallback(boolean result, int code, int currentIndex, int switchStatus);

    void onCharacteristicWriteCallback(int type);

    void onSportsTimeCallback(boolean result, String path, int time, int cal);

    void onIbeaconWriteCallback(boolean result, int code, int signalStrength, String uuid);

    void OnResultCustomTestStatus(boolean result, int status, CustomTestStatusInfo info);
}
