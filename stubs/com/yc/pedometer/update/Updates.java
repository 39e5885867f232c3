// Stand-in for the firmware update part of the band vendor SDK (com.yc.pedometer.update). No
// update server is rebuilt: every check reports the server unreachable, and an update attempt
// reports a failed download (handler message 101).
package com.yc.pedometer.update;

import android.content.Context;
import android.os.Handler;

import com.yc.pedometer.sdk.OnServerCallbackListener;

public class Updates {
    /** accessServerersionStatus: the update server could not be asked. */
    public static final int SERVER_UNREACHABLE = 2;

    private static Updates instance;
    private Handler handler;
    private OnServerCallbackListener serverCallbackListener;

    private Updates() {
    }

    public static synchronized Updates getInstance(Context context) {
        if (instance == null) {
            instance = new Updates();
        }
        return instance;
    }

    /** Receives 100 update started, 101 download failed, 102 update finished, 103 progress. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** With no download to follow, there is nothing to listen for. */
    public void registerBroadcastReceiver() {
    }

    public void setOnServerCallbackListener(OnServerCallbackListener listener) {
        serverCallbackListener = listener;
    }

    public int accessServerersionStatus(String localVersion) {
        return SERVER_UNREACHABLE;
    }

    /** 1 when the server offers a newer version than the local one; never, without a server. */
    public int getBLEVersionStatus(String localVersion) {
        return 0;
    }

    public void startUpdateBLE() {
        if (handler != null) {
            handler.sendEmptyMessage(101);
        }
    }
}
