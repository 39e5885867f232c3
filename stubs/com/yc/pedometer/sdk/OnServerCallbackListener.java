// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.sdk;

/**
 * Answer of the firmware server: HTTP-like status and the body.
 */
public interface OnServerCallbackListener {
    void OnServerCallback(int status, String data);
}
