// Stand-in for the LS device protocol library (ble.core.protocol.base) that golden.ble.commom.BleDeviceManager
// drives: only what BleDeviceManager and its helpers call.
package ble.core.protocol.base;

import android.os.Handler;

import golden.ble.bean.GlucoseDeviceInfo;
import golden.ble.bean.LSDeviceInfo;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Builds the step queue of a task. A2 devices: connect, discover, subscribe, write the kept user
 * info, then pair (PAIR_DEVICE) or receive data (DATA_RECEIVE), then disconnect. GATT steps run on
 * the primary handler, waiting for the device on the secondary, the user info on the tertiary.
 * Glucose meters only connect, subscribe, receive and disconnect, on the center's primary handler.
 */
public class ProtocolQueues {

    public static Queue<ProtocolStep> createQueue(String protocol, LSDeviceInfo deviceInfo, Handler primary, Handler secondary,
                                                  Handler tertiary, ManagerStatus status) {
        Queue<ProtocolStep> queue = new LinkedList<>();
        queue.add(new ProtocolStep(ProtocolStep.Kind.CONNECT, primary));
        queue.add(new ProtocolStep(ProtocolStep.Kind.DISCOVER_SERVICES, primary));
        queue.add(new ProtocolStep(ProtocolStep.Kind.ENABLE_NOTIFICATIONS, primary));
        queue.add(new ProtocolStep(ProtocolStep.Kind.WRITE_USER_INFO, tertiary));
        queue.add(new ProtocolStep(status == ManagerStatus.PAIR_DEVICE ? ProtocolStep.Kind.SEND_PAIR_REQUEST : ProtocolStep.Kind.RECEIVE_DATA, secondary));
        queue.add(new ProtocolStep(ProtocolStep.Kind.DISCONNECT, primary));
        return queue;
    }

    public static Queue<ProtocolStep> createGlucoseQueue(String protocol, GlucoseDeviceInfo deviceInfo, ManagerStatus status) {
        Queue<ProtocolStep> queue = new LinkedList<>();
        queue.add(new ProtocolStep(ProtocolStep.Kind.CONNECT, null));
        queue.add(new ProtocolStep(ProtocolStep.Kind.DISCOVER_SERVICES, null));
        queue.add(new ProtocolStep(ProtocolStep.Kind.ENABLE_NOTIFICATIONS, null));
        queue.add(new ProtocolStep(ProtocolStep.Kind.RECEIVE_DATA, null));
        queue.add(new ProtocolStep(ProtocolStep.Kind.DISCONNECT, null));
        return queue;
    }
}
