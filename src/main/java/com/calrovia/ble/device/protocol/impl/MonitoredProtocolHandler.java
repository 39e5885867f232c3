/*
 * Runs one GATT session with a band. connect opens the session and registers it with
 * ConnectionExceptionManager. The connection and discovery callbacks find the band service, and
 * notifications are switched on through a queued descriptor write; onReady then tells the owner
 * that packets can be sent. Outgoing packets are split by send into frames on a single write
 * queue, and GATT completion callbacks drain that queue one operation at a time. Incoming frames
 * are joined per command in partialPackets, and each complete packet is parsed by onPacket and
 * handed to the Listener.
 */
package com.calrovia.ble.device.protocol.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerSleepData;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.connection.ConnectionExceptionManager;
import com.calrovia.ble.device.protocol.ProtocolHandler;
import com.calrovia.ble.util.AddressUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One GATT session with a band, speaking the band protocol, with its connection watched by
 * ConnectionExceptionManager.
 * <p>
 * The band offers SERVICE_UUID with a write characteristic (app to band) and a notify
 * characteristic (band to app). Every packet is sent in frames of at most 20 bytes:
 * [command][frame count][frame index][payload part]; the payload is the parts of frames 0..count-1
 * joined. Numbers are big endian, times are UTC seconds, texts UTF-8.
 * <p>
 * Band to app:
 * <ul>
 * <li>0x01 device information: manufacturer, model, firmware, hardware, software, serial number,
 * each text ended by a 0 byte</li>
 * <li>0x02 pair result: status (0 = paired), password (4 bytes)</li>
 * <li>0x10 daily / 0x11 hourly step records, 22 bytes each: time (4), walk steps (4), run steps (4),
 * exercise minutes (2), calories in 0.1 kcal (2), distance in metres (4), sleep status (1), intensity
 * level (1)</li>
 * <li>0x12 heart rates / 0x13 sleep activity: time of the first slot (4), then one byte per
 * five-minute slot</li>
 * <li>0x20 acknowledgement of a setting: command, status (0 = applied)</li>
 * </ul>
 * App to band: 0x81 pair request and 0x82 sync request (time (4), zone offset in quarter hours
 * (1, signed)), 0x83-0x8D settings (see LsBleManager), each acknowledged by 0x20.
 */
public class MonitoredProtocolHandler extends BluetoothGattCallback implements ProtocolHandler {
    private static final String TAG = "MonitoredProtocolHandler";

    public static final UUID SERVICE_UUID = UUID.fromString("0000a200-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000a201-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000a202-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration Descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the band send notifications on NOTIFY_UUID.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int CMD_DEVICE_INFO = 0x01;
    public static final int CMD_PAIR_RESULT = 0x02;
    public static final int CMD_ACK = 0x20;
    public static final int CMD_PAIR_REQUEST = 0x81;
    public static final int CMD_SYNC_REQUEST = 0x82;

    /**
     * With the 3-byte header this leaves 17 payload bytes per frame.
     */
    private static final int FRAME_SIZE = 20;
    private static final int FRAME_HEADER = 3;
    /**
     * 4+4+4+2+2+4+1+1 bytes, matching the field layout read in onPacket.
     */
    private static final int STEP_RECORD_SIZE = 22;

    /**
     * What the session reports to its owner, on the GATT callback thread.
     */
    public interface Listener {
        /** Notifications are on; the band can be talked to. */
        void onReady(MonitoredProtocolHandler handler);

        void onDisconnected(MonitoredProtocolHandler handler);

        /**
         * password is the four password bytes as eight upper case hex digits, or null when the
         * packet carries only the status byte.
         */
        void onPairResult(MonitoredProtocolHandler handler, int status, String password);

        /**
         * data is a PedometerInfo, a List of PedometerData, a PedometerHeartRateData or a
         * PedometerSleepData, chosen by profile.
         */
        void onMeasureData(MonitoredProtocolHandler handler, Object data, PacketProfile profile);

        /**
         * command is the setting command being acknowledged, status is the band's result byte.
         */
        void onAcknowledge(MonitoredProtocolHandler handler, int command, int status);
    }

    private final Context context;
    private final LsDeviceInfo deviceInfo;
    private final Listener listener;
    /**
     * Null before connect and after close or a disconnection; startNextWrite does nothing while it
     * is null, so queued writes simply stay queued.
     */
    private BluetoothGatt gatt;
    /**
     * Found by onServicesDiscovered; startNextWrite writes every frame to it.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Cleared by close and on disconnection; once false, onConnectionStateChange only reports to
     * ConnectionExceptionManager and does nothing else.
     */
    private volatile boolean active = true;
    private volatile boolean ready = false;
    private PedometerInfo pedometerInfo;
    /** GATT allows one operation at a time: frames and the descriptor write wait here. */
    private final LinkedList<Object> writeQueue = new LinkedList<>();
    /**
     * True while one GATT operation is in flight; read and written only under the writeQueue lock.
     */
    private boolean writing = false;
    /** Tries again a write that the stack refused to start, e.g. because it was briefly busy. */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Bytes received so far for each command, kept until the last frame of that packet arrives.
     */
    private final Map<Integer, ByteArrayOutputStream> partialPackets = new HashMap<>();

    /**
     * Does not connect; connect must be called next to open the session.
     */
    public MonitoredProtocolHandler(Context context, LsDeviceInfo deviceInfo, Listener listener) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.listener = listener;
    }

    @Override
    public LsDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /** True once connected and subscribed. */
    public boolean isReady() {
        return ready;
    }

    /** The band's device information, once its packet has come. */
    public PedometerInfo getPedometerInfo() {
        return pedometerInfo;
    }

    /** Bare upper case address of the band. */
    public String getAddress() {
        return AddressUtil.normalizeAddress(deviceInfo.getMacAddress());
    }

    public void connect(BluetoothDevice device) {
        // autoConnect false asks for a direct connection over LE; the callbacks arrive on this
        // object.
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        // Recorded right away so the manager also sees a connection attempt that fails before any
        // callback.
        ConnectionExceptionManager.getInstance().startConnectionRecord(deviceInfo, gatt, this);
    }

    /**
     * Ends the session without reporting a disconnection.
     */
    public void close() {
        // Clearing active before disconnecting makes any later state callback return early, which
        // is how close avoids calling onDisconnected.
        active = false;
        ready = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Reported before the active check, so the manager also sees state changes that arrive
        // after active is cleared.
        ConnectionExceptionManager.getInstance().notifyGattStatus(gatt, status, newState, this);
        if (!active) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // This can come before connectGatt has returned, and the writes need the gatt.
            this.gatt = gatt;
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            active = false;
            ready = false;
            gatt.close();
            this.gatt = null;
            listener.onDisconnected(this);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
        writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
        // A failed discovery, a missing service or either characteristic missing disconnects; that
        // comes back through onConnectionStateChange and reports onDisconnected.
        if (status != BluetoothGatt.GATT_SUCCESS || notify == null || writeCharacteristic == null) {
            Log.w(TAG, "band service not found on " + deviceInfo.getMacAddress() + ", status " + status);
            gatt.disconnect();
            return;
        }
        // Only enables delivery on the phone side; the band starts sending once the descriptor
        // write below succeeds.
        gatt.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
        // A band without the descriptor is treated as subscribed at once.
        if (cccd == null) {
            onSubscribed();
        } else {
            // Goes through the write queue so it cannot overlap a frame write.
            enqueue(cccd);
        }
    }

    private void onSubscribed() {
        ready = true;
        listener.onReady(this);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The queue is freed before the checks below, so the next operation starts whatever this
        // descriptor write was.
        onOperationDone();
        // The !ready check keeps a repeated descriptor write from raising onReady twice.
        if (CCCD_UUID.equals(descriptor.getUuid()) && !ready) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onSubscribed();
            } else {
                Log.w(TAG, "notifications not enabled on " + deviceInfo.getMacAddress() + ", status " + status);
                gatt.disconnect();
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Each completion, successful or not, lets the next queued operation start.
        onOperationDone();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications from other characteristics are ignored.
        if (NOTIFY_UUID.equals(characteristic.getUuid())) {
            onFrame(value);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Called instead of the three-argument form before Android 13.
        if (NOTIFY_UUID.equals(characteristic.getUuid())) {
            onFrame(characteristic.getValue());
        }
    }

    /**
     * Sends one packet, split into frames.
     */
    public void send(int command, byte[] payload) {
        // Example: a 40-byte payload gives (40+16)/17 = 3 frames carrying 17, 17 and 6 bytes; an
        // empty payload still gives one frame with only the header.
        int partSize = FRAME_SIZE - FRAME_HEADER;
        int count = Math.max(1, (payload.length + partSize - 1) / partSize);
        // All frames of one packet are queued under one lock, so frames of two packets sent from
        // different threads do not interleave.
        synchronized (writeQueue) {
            for (int i = 0; i < count; i++) {
                int from = i * partSize;
                int len = Math.min(partSize, payload.length - from);
                byte[] frame = new byte[FRAME_HEADER + len];
                frame[0] = (byte) command;
                frame[1] = (byte) count;
                frame[2] = (byte) i;
                System.arraycopy(payload, from, frame, FRAME_HEADER, len);
                writeQueue.add(frame);
            }
        }
        // Starts sending only if nothing is in flight; otherwise the next completion callback
        // picks these frames up.
        startNextWrite();
    }

    private void enqueue(BluetoothGattDescriptor descriptor) {
        synchronized (writeQueue) {
            writeQueue.add(descriptor);
        }
        startNextWrite();
    }

    /** The operation in flight is done: start the next one. */
    private void onOperationDone() {
        synchronized (writeQueue) {
            writing = false;
        }
        startNextWrite();
    }

    /**
     * Takes one item and marks writing under the lock, then issues the GATT call outside it; from
     * Android 13 the new overloads return a status code, before that a boolean.
     */
    @SuppressWarnings("deprecation")
    private void startNextWrite() {
        Object next;
        BluetoothGatt g;
        synchronized (writeQueue) {
            // Returns while another operation is in flight, nothing is queued or the session has
            // no gatt.
            if (writing || writeQueue.isEmpty() || gatt == null) {
                return;
            }
            next = writeQueue.poll();
            writing = true;
            // Local copy, since close or a disconnection can null the field while the write is
            // being issued.
            g = gatt;
        }
        boolean started;
        if (next instanceof BluetoothGattDescriptor) {
            BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) next;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The Android 13 descriptor API takes the value as an argument instead of reading
                // it from setValue.
                started = g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS;
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                started = g.writeDescriptor(descriptor);
            }
        } else {
            byte[] frame = (byte[]) next;
            // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite comes
            // back for each frame and drains the queue.
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = g.writeCharacteristic(writeCharacteristic, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
            } else {
                writeCharacteristic.setValue(frame);
                started = g.writeCharacteristic(writeCharacteristic);
            }
        }
        // A refused start puts the item back at the head, so frame order is kept, and tries again
        // after 100 ms on the main looper.
        if (!started) {
            Log.w(TAG, "write not started on " + deviceInfo.getMacAddress());
            synchronized (writeQueue) {
                writing = false;
                writeQueue.addFirst(next);
            }
            retryHandler.postDelayed(this::startNextWrite, 100);
        }
    }

    /**
     * A frame with index 0, or a command with no packet in progress, starts a new buffer; each
     * frame's part is appended, and the packet is passed on when index+1 reaches count. Example:
     * with count 3 the packet is complete after the frame with index 2, while a lone frame with
     * count 0 or 1 is a packet on its own.
     */
    private void onFrame(byte[] frame) {
        // Frames shorter than the header are dropped.
        if (frame == null || frame.length < FRAME_HEADER) {
            return;
        }
        // & 0xFF reads each byte as 0..255, so 0x81 gives 129, not -127.
        int command = frame[0] & 0xFF;
        int count = frame[1] & 0xFF;
        int index = frame[2] & 0xFF;
        ByteArrayOutputStream packet = partialPackets.get(command);
        if (index == 0 || packet == null) {
            packet = new ByteArrayOutputStream();
            partialPackets.put(command, packet);
        }
        packet.write(frame, FRAME_HEADER, frame.length - FRAME_HEADER);
        if (index + 1 >= count) {
            partialPackets.remove(command);
            onPacket(command, packet.toByteArray());
        }
    }

    private void onPacket(int command, byte[] payload) {
        String mac = deviceInfo.getMacAddress();
        switch (command) {
            case CMD_DEVICE_INFO: {
                // Six texts in order; any the payload does not reach are empty.
                String[] texts = readTexts(payload, 6);
                pedometerInfo = new PedometerInfo(mac, texts[0], texts[1], texts[2], texts[3], texts[4], texts[5]);
                listener.onMeasureData(this, pedometerInfo, PacketProfile.PEDOMETER_DEVIE_INFO);
                break;
            }
            case CMD_PAIR_RESULT:
                if (payload.length >= 5) {
                    // Status is byte 0, and bytes 1 to 4 are read as one big-endian number printed
                    // as eight hex digits; 12 AB 00 05 gives "12AB0005". A payload with no bytes
                    // reports nothing.
                    listener.onPairResult(this, payload[0] & 0xFF, String.format("%08X", readInt(payload, 1, 4)));
                } else if (payload.length >= 1) {
                    listener.onPairResult(this, payload[0] & 0xFF, null);
                }
                break;
            case CMD_ACK:
                if (payload.length >= 2) {
                    // Shorter acknowledgements are dropped without a report.
                    listener.onAcknowledge(this, payload[0] & 0xFF, payload[1] & 0xFF);
                }
                break;
            default:
                // Any other command is looked up in PacketProfile; only the step, heart rate and
                // sleep profiles are parsed here.
                PacketProfile profile = PacketProfile.fromCommand(command);
                if (profile == PacketProfile.DAILY_MEASUREMENT_DATA || profile == PacketProfile.PER_HOUR_MEASUREMENT_DATA) {
                    List<PedometerData> records = new ArrayList<>();
                    // Reads whole 22-byte records only, so trailing bytes are ignored: a 50-byte
                    // payload gives two records and leaves 6 bytes unread.
                    for (int p = 0; p + STEP_RECORD_SIZE <= payload.length; p += STEP_RECORD_SIZE) {
                        // Calories come as two bytes in 0.1 kcal, so 0x04D2 (1234) becomes 123.4;
                        // the other 4-byte and 2-byte counts are cast to int.
                        records.add(new PedometerData(mac,
                                readInt(payload, p, 4),
                                (int) readInt(payload, p + 4, 4),
                                (int) readInt(payload, p + 8, 4),
                                (int) readInt(payload, p + 12, 2),
                                readInt(payload, p + 14, 2) / 10.0,
                                (int) readInt(payload, p + 16, 4),
                                payload[p + 20] & 0xFF,
                                payload[p + 21] & 0xFF));
                    }
                    listener.onMeasureData(this, records, profile);
                } else if ((profile == PacketProfile.HEART_RATE_DATA || profile == PacketProfile.SLEEP_DATA) && payload.length > 4) {
                    long utc = readInt(payload, 0, 4);
                    List<Integer> slots = new ArrayList<>();
                    // Each byte is one five-minute slot, so slot k covers the five minutes from
                    // utc + 300·k seconds.
                    for (int p = 4; p < payload.length; p++) {
                        slots.add(payload[p] & 0xFF);
                    }
                    Object data = profile == PacketProfile.HEART_RATE_DATA
                            ? new PedometerHeartRateData(mac, utc, slots)
                            : new PedometerSleepData(mac, utc, slots);
                    listener.onMeasureData(this, data, profile);
                } else {
                    // Also reached by a heart rate or sleep packet of four bytes or fewer.
                    Log.w(TAG, "unknown packet " + command + " from " + mac);
                }
                break;
        }
    }

    /**
     * Unsigned big-endian read; with 4 bytes the result lies in 0..4294967295 and stays positive
     * because it is held in a long. Example: 00 00 01 02 gives 258.
     */
    private static long readInt(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Each text runs from start to the next 0 byte or the end of the data, and the next text
     * starts one byte past that. Example: 'A', 0, 'B' with count 3 gives "A", "B" and "".
     */
    private static String[] readTexts(byte[] data, int count) {
        String[] texts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = start;
            while (end < data.length && data[end] != 0) {
                end++;
            }
            // Once start has passed the end of the data, the remaining texts are empty.
            texts[i] = start < data.length ? new String(data, start, end - start, StandardCharsets.UTF_8) : "";
            start = end + 1;
        }
        return texts;
    }
}
