// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.info;

/**
 * Result type of an ICallback method the app leaves empty; the stand-in never sends one.
 */
public class HeartRateHeadsetSportModeInfo {
}
