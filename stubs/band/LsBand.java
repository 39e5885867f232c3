// Stand-in for an LS-protocol wristband (A2, B6, M2), the device the app's LsBleManager and
// MonitoredProtocolHandler talk to, on the Bluetooth LE stand-in peripheral.Peripheral. It speaks
// the protocol MonitoredProtocolHandler describes: packets in frames of at most 20 bytes
// ([command][frame count][frame index][part]), numbers big endian, times in UTC seconds. It pairs
// (answering with its information and a password), hands over the steps, heart rates and sleep it
// was given when the app asks for a sync, and keeps the settings the app sends, acknowledging each.
package band;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import peripheral.Peripheral;

public class LsBand {
    private static final String SERVICE = "a200";
    private static final String WRITE = "a201";
    private static final String NOTIFY = "a202";

    private static final int FRAME_SIZE = 20;
    private static final int HEADER = 3;

    private final Peripheral radio;
    public final String manufacturer;
    public final String model;
    public final String firmware;
    public final String serialNumber;
    /** The password the band gives the phone on pairing. */
    public int password = 0x1A2B3C4D;
    /** Set by pairing; shown in the advertisement. */
    public boolean paired = false;
    /** Advertise as a band waiting to be paired (the user pressed its button). */
    public boolean pairingMode = false;
    /** A2 bands drop the link once they have handed over their data. */
    public boolean disconnectAfterSync = false;

    private final List<byte[]> stepRecords = new ArrayList<>();
    private final List<byte[]> heartRates = new ArrayList<>();
    private final List<byte[]> sleeps = new ArrayList<>();
    /** The last payload of each setting command the app sent (0x83 user info ... 0x8D). */
    public final Map<Integer, byte[]> settings = new ConcurrentHashMap<>();
    /** Phone messages the app passed on (0x8C). */
    public final List<byte[]> messages = new CopyOnWriteArrayList<>();

    private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
    private volatile boolean handedOver = false;

    public LsBand(Context context, String address, String name, String manufacturer, String model, String firmware, String serialNumber) {
        radio = new Peripheral(context, name, address).service(SERVICE, WRITE, NOTIFY);
        radio.onWrite(WRITE, this::onWrite);
        this.manufacturer = manufacturer;
        this.model = model;
        this.firmware = firmware;
        this.serialNumber = serialNumber;
    }

    /** One hour (or day) of activity, handed over at the next sync. */
    public synchronized LsBand steps(long utc, int walkSteps, int runSteps, int exerciseMinutes, double calories, int metres,
                        int sleepStatus, int intensity) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, utc, 4);
        put(out, walkSteps, 4);
        put(out, runSteps, 4);
        put(out, exerciseMinutes, 2);
        put(out, Math.round(calories * 10), 2);
        put(out, metres, 4);
        out.write(sleepStatus);
        out.write(intensity);
        stepRecords.add(out.toByteArray());
        return this;
    }

    /** Heart rates of consecutive five-minute slots from utc. */
    public synchronized LsBand heartRates(long utc, int... bpm) {
        heartRates.add(slots(utc, bpm));
        return this;
    }

    /** Sleep activity levels of consecutive five-minute slots from utc. */
    public synchronized LsBand sleep(long utc, int... levels) {
        sleeps.add(slots(utc, levels));
        return this;
    }

    private static byte[] slots(long utc, int[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, utc, 4);
        for (int v : values) {
            out.write(v);
        }
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Comes into range, advertising its service with [flags][type]: flags bit 0 pairing mode, bit
     * 1 paired; type 0x04 pedometer.
     */
    public LsBand advertise() {
        radio.serviceData(SERVICE, new byte[]{(byte) ((pairingMode ? 1 : 0) | (paired ? 2 : 0)), 0x04});
        radio.advertise();
        return this;
    }

    public boolean isConnected() {
        return radio.connected();
    }

    /** Whether the app asked for a sync and has taken all the band had. */
    public boolean handedOver() {
        return handedOver && radio.sent();
    }

    /** Goes out of range: scans no longer find it, and its link drops. */
    public void leave() {
        radio.leave();
    }

    /** Ends the link from the band's side. */
    public void disconnect() {
        radio.disconnect();
    }

    private synchronized void onWrite(byte[] frame) {
        if (frame.length < HEADER) {
            return;
        }
        int command = frame[0] & 0xFF;
        int count = frame[1] & 0xFF;
        int index = frame[2] & 0xFF;
        ByteArrayOutputStream packet = partial.get(command);
        if (index == 0 || packet == null) {
            packet = new ByteArrayOutputStream();
            partial.put(command, packet);
        }
        packet.write(frame, HEADER, frame.length - HEADER);
        if (index + 1 >= count) {
            partial.remove(command);
            onPacket(command, packet.toByteArray());
        }
    }

    private void onPacket(int command, byte[] payload) {
        switch (command) {
            case 0x81: // pair request
                send(0x01, deviceInformation());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0);
                put(out, password & 0xFFFFFFFFL, 4);
                send(0x02, out.toByteArray());
                paired = true;
                pairingMode = false;
                break;
            case 0x82: // sync request
                send(0x01, deviceInformation());
                if (!stepRecords.isEmpty()) {
                    ByteArrayOutputStream records = new ByteArrayOutputStream();
                    for (byte[] r : stepRecords) {
                        records.write(r, 0, r.length);
                    }
                    send(0x11, records.toByteArray());
                }
                for (byte[] p : heartRates) {
                    send(0x12, p);
                }
                for (byte[] p : sleeps) {
                    send(0x13, p);
                }
                stepRecords.clear();
                heartRates.clear();
                sleeps.clear();
                handedOver = true;
                if (disconnectAfterSync) {
                    disconnect();
                }
                break;
            case 0x8C: // a phone message to show
                messages.add(payload);
                break;
            default:
                if (command >= 0x83 && command <= 0x8D) {
                    settings.put(command, payload);
                    send(0x20, new byte[]{(byte) command, 0});
                }
                break;
        }
    }

    /** Manufacturer, model, firmware, hardware, software, serial: each text ended by a 0 byte. */
    private byte[] deviceInformation() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String text : new String[]{manufacturer, model, firmware, "H1", "S1", serialNumber}) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
            out.write(0);
        }
        return out.toByteArray();
    }

    /** Sends one packet in frames. */
    private void send(int command, byte[] payload) {
        int part = FRAME_SIZE - HEADER;
        int count = Math.max(1, (payload.length + part - 1) / part);
        for (int i = 0; i < count; i++) {
            int from = i * part;
            int len = Math.min(part, payload.length - from);
            byte[] frame = new byte[HEADER + len];
            frame[0] = (byte) command;
            frame[1] = (byte) count;
            frame[2] = (byte) i;
            System.arraycopy(payload, from, frame, HEADER, len);
            radio.send(NOTIFY, frame);
        }
    }
}
