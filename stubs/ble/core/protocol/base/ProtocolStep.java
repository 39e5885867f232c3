// Stand-in for the LS device protocol library (ble.core.protocol.base) that golden.ble.commom.BleDeviceManager
// drives: only what BleDeviceManager and its helpers call.
package ble.core.protocol.base;

import android.os.Handler;

/**
 * One step of a device task and the handler it runs on.
 */
public class ProtocolStep {
    public enum Kind {
        CONNECT,
        DISCOVER_SERVICES,
        ENABLE_NOTIFICATIONS,
        WRITE_USER_INFO,
        SEND_PAIR_REQUEST,
        RECEIVE_DATA,
        DISCONNECT
    }

    final Kind kind;
    final Handler handler;

    ProtocolStep(Kind kind, Handler handler) {
        this.kind = kind;
        this.handler = handler;
    }
}
