// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.utils;

public class GlobalVariable {
    /** The SDK's preference file: "ble_connected", "img_local_version_name", "function_list_second". */
    public static final String SettingSP = "yc_pedometer_settings";
    /** Broadcast with the battery level in the "get_ble_battery" extra. */
    public static final String READ_BATTERY_ACTION = "com.yc.pedometer.READ_BATTERY";
    /** Newest firmware version the server offers, once asked. */
    public static String bleVersionName = "";
}
