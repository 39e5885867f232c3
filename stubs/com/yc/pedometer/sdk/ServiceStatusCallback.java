// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.sdk;

/**
 * Status of the SDK's Bluetooth service: 39 ready, 20 band connected, 19 band disconnected.
 */
public interface ServiceStatusCallback {
    void OnServiceStatuslt(int status);
}
