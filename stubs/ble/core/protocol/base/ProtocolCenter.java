// Stand-in for the LS device protocol library (ble.core.protocol.base) that golden.ble.commom.BleDeviceManager
// drives: only what BleDeviceManager and its helpers call.
package ble.core.protocol.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import golden.ble.bean.LSDeviceInfo;
import golden.ble.bean.PedometerAlarmClock;
import golden.ble.bean.PedometerUserInfo;
import golden.ble.bean.WeightUserInfo;
import golden.ble.commom.BleConnector;
import golden.ble.commom.BleDataUtils;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Runs one device task at a time: the steps of a queue from ProtocolQueues over a GATT link opened
 * through the BleConnector. Measurements arrive as notifications and are decoded by
 * characteristic: weight 2A9D, blood pressure 2A35, glucose 2A18, A2 pedometer and height records
 * on A2A1 and A2A2. A2 commands go to A2A0 (0x01 pair, 0x10 pedometer user, 0x11 scale user,
 * 0x12 alarm); the pair answer [0x02][status] comes on A2A3. A device that sends nothing for ten
 * seconds is done.
 */
public class ProtocolCenter {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID WEIGHT = UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb");
    private static final UUID BLOOD_PRESSURE = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
    private static final UUID GLUCOSE = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
    private static final UUID A2_COMMAND = UUID.fromString("0000a2a0-0000-1000-8000-00805f9b34fb");
    private static final UUID A2_PEDOMETER = UUID.fromString("0000a2a1-0000-1000-8000-00805f9b34fb");
    private static final UUID A2_HEIGHT = UUID.fromString("0000a2a2-0000-1000-8000-00805f9b34fb");
    private static final UUID A2_ANSWER = UUID.fromString("0000a2a3-0000-1000-8000-00805f9b34fb");
    private static final long IDLE_TIMEOUT_MS = 10 * 1000;

    private BleConnector connector;
    private ProtocolCallback callback;
    private HandlerThread thread;
    private Handler primary;
    private Handler secondary;
    private Handler tertiary;

    private LSDeviceInfo device;
    private String address;
    private Queue<ProtocolStep> steps;
    private BluetoothGatt gatt;
    private final LinkedList<Object> writes = new LinkedList<>();
    private PedometerUserInfo pedometerUserInfo;
    private WeightUserInfo weightUserInfo;
    private PedometerAlarmClock alarmClock;

    private final Runnable idleTimeout = this::nextStep;

    public ProtocolCenter() {
    }

    public void init(BleConnector connector, ProtocolCallback callback) {
        this.connector = connector;
        this.callback = callback;
        thread = new HandlerThread("ProtocolCenter");
        thread.start();
        primary = new Handler(thread.getLooper());
        secondary = new Handler(thread.getLooper());
        tertiary = new Handler(thread.getLooper());
    }

    public Handler getPrimaryHandler() {
        return primary;
    }

    public Handler getSecondaryHandler() {
        return secondary;
    }

    public Handler getTertiaryHandler() {
        return tertiary;
    }

    /** Kept for the next device that is written to; null is ignored. */
    public void sendPedometerUserInfo(PedometerUserInfo info) {
        if (info != null) {
            pedometerUserInfo = info;
        }
    }

    public void sendWeightUserInfo(WeightUserInfo info) {
        if (info != null) {
            weightUserInfo = info;
        }
    }

    public void sendAlarmClock(PedometerAlarmClock clock) {
        if (clock != null) {
            alarmClock = clock;
        }
    }

    public void requestMeasurement(LSDeviceInfo deviceInfo, String deviceAddress, Queue<ProtocolStep> queue) {
        start(deviceInfo, deviceAddress, queue);
    }

    public void pairDevice(LSDeviceInfo deviceInfo, String deviceAddress, Queue<ProtocolStep> queue) {
        start(deviceInfo, deviceAddress, queue);
    }

    /** Drops the current task without reporting. */
    public void cancelTask() {
        primary.post(() -> {
            steps = null;
            device = null;
            closeGatt();
        });
    }

    private void start(LSDeviceInfo deviceInfo, String deviceAddress, Queue<ProtocolStep> queue) {
        primary.post(() -> {
            closeGatt();
            device = deviceInfo;
            address = deviceAddress;
            steps = queue;
            nextStep();
        });
    }

    private void nextStep() {
        secondary.removeCallbacks(idleTimeout);
        Queue<ProtocolStep> queue = steps;
        ProtocolStep step = queue == null ? null : queue.poll();
        if (step == null) {
            return;
        }
        Handler handler = step.handler != null ? step.handler : primary;
        handler.post(() -> run(step.kind));
    }

    private void run(ProtocolStep.Kind kind) {
        switch (kind) {
            case CONNECT:
                gatt = connector.connect(address, gattCallback);
                if (gatt == null) {
                    finish();
                }
                break;
            case DISCOVER_SERVICES:
                gatt.discoverServices();
                break;
            case ENABLE_NOTIFICATIONS:
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                            gatt.setCharacteristicNotification(c, true);
                            BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
                            if (cccd != null) {
                                writes.add(cccd);
                            }
                        }
                    }
                }
                writes.add(Boolean.TRUE);
                writeNext();
                break;
            case WRITE_USER_INFO:
                if (pedometerUserInfo != null) {
                    writes.add(encode(pedometerUserInfo));
                    pedometerUserInfo = null;
                }
                if (weightUserInfo != null) {
                    writes.add(encode(weightUserInfo));
                    weightUserInfo = null;
                }
                if (alarmClock != null) {
                    writes.add(encode(alarmClock));
                    alarmClock = null;
                }
                callback.onUserInfoWritten(device);
                writes.add(Boolean.TRUE);
                writeNext();
                break;
            case SEND_PAIR_REQUEST:
                writes.add(new byte[]{0x01});
                writeNext();
                secondary.postDelayed(idleTimeout, IDLE_TIMEOUT_MS);
                break;
            case RECEIVE_DATA:
                secondary.postDelayed(idleTimeout, IDLE_TIMEOUT_MS);
                break;
            case DISCONNECT:
                finish();
                break;
        }
    }

    private void finish() {
        LSDeviceInfo done = device;
        steps = null;
        device = null;
        closeGatt();
        if (done != null) {
            callback.onTaskFinished(done);
        }
    }

    private void closeGatt() {
        secondary.removeCallbacks(idleTimeout);
        writes.clear();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /** Writes the next descriptor or A2 command; Boolean.TRUE marks the end of a step's writes. */
    @SuppressWarnings("deprecation")
    private void writeNext() {
        Object next = writes.poll();
        if (next == null || gatt == null) {
            return;
        }
        if (next == Boolean.TRUE) {
            nextStep();
        } else if (next instanceof BluetoothGattDescriptor) {
            BluetoothGattDescriptor d = (BluetoothGattDescriptor) next;
            byte[] value = (d.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(d, value);
            } else {
                d.setValue(value);
                gatt.writeDescriptor(d);
            }
        } else {
            BluetoothGattCharacteristic command = findCharacteristic(A2_COMMAND);
            if (command == null) {
                writeNext();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(command, (byte[]) next, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                command.setValue((byte[]) next);
                gatt.writeCharacteristic(command);
            }
        }
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private static byte[] encode(PedometerUserInfo info) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x10);
        out.write(BleDataUtils.shortToBytes(Math.round(info.getHeight() * 100)), 0, 2);
        out.write(BleDataUtils.shortToBytes(Math.round(info.getWeight() * 10)), 0, 2);
        out.write(info.getAge());
        out.write(Math.round(info.getStride() * 100));
        return out.toByteArray();
    }

    private static byte[] encode(WeightUserInfo info) {
        return new byte[]{0x11, (byte) info.getUserNo(), (byte) Math.round(info.getHeight() * 100), (byte) info.getAge(), (byte) info.getGender()};
    }

    private static byte[] encode(PedometerAlarmClock clock) {
        String[] time = clock.getTime() == null ? new String[]{"0", "0"} : clock.getTime().split(":");
        return new byte[]{0x12, (byte) (clock.isEnable() ? 1 : 0), (byte) Integer.parseInt(time[0]), (byte) Integer.parseInt(time[1]), (byte) clock.getRepeatDays()};
    }

    private void onNotification(UUID uuid, byte[] value) {
        if (value == null || value.length == 0 || device == null) {
            return;
        }
        secondary.removeCallbacks(idleTimeout);
        secondary.postDelayed(idleTimeout, IDLE_TIMEOUT_MS);
        Object data = null;
        if (WEIGHT.equals(uuid)) {
            data = BleDataUtils.parseWeightData(value);
        } else if (BLOOD_PRESSURE.equals(uuid)) {
            data = BleDataUtils.parseBloodPressureData(value);
        } else if (GLUCOSE.equals(uuid)) {
            data = BleDataUtils.parseGlucoseData(value);
        } else if (A2_PEDOMETER.equals(uuid)) {
            data = BleDataUtils.parsePedometerData(value);
        } else if (A2_HEIGHT.equals(uuid)) {
            data = BleDataUtils.parseHeightData(value);
        } else if (A2_ANSWER.equals(uuid) && value[0] == 0x02 && value.length > 1) {
            callback.onPairResults(device, value[1] & 0xFF);
            nextStep();
            return;
        }
        if (data != null) {
            callback.onMeasureData(device, data);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                primary.post(ProtocolCenter.this::nextStep);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                primary.post(ProtocolCenter.this::finish);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            primary.post(ProtocolCenter.this::nextStep);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            primary.post(ProtocolCenter.this::writeNext);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            primary.post(ProtocolCenter.this::writeNext);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            primary.post(() -> onNotification(characteristic.getUuid(), value));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            primary.post(() -> onNotification(characteristic.getUuid(), value));
        }
    };
}
