// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.utils;

import android.content.Context;

public class GetFunctionList {

    /**
     * Whether the connected band declared the feature: the bit is tested against the second feature
     * mask the band sent in answer to queryDeviceFearture.
     */
    public static boolean isSupportFunction_Second(Context context, int bit) {
        int mask = context.getSharedPreferences(GlobalVariable.SettingSP, 0).getInt("function_list_second", 0);
        return (mask & bit) != 0;
    }
}
