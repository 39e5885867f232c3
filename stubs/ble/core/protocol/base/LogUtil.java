// Stand-in for the LS device protocol library (ble.core.protocol.base) that golden.ble.commom.BleDeviceManager
// drives: only what BleDeviceManager and its helpers call.
package ble.core.protocol.base;

import android.util.Log;

public class LogUtil {

    /** Level 1 failures (warn), 2 notes (info), 3 progress (debug); the tag is the caller's class. */
    public static void log(Object caller, String message, int level) {
        String tag = caller == null ? "ble.core" : caller.getClass().getSimpleName();
        int priority = level <= 1 ? Log.WARN : level == 2 ? Log.INFO : Log.DEBUG;
        Log.println(priority, tag, message);
    }
}
