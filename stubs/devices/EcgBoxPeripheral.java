// Stand-in for the ECG box, the GSH_ECG Bluetooth LE recorder that the app's GSH702Device drives (a
// device; it is not rebuilt). It advertises under the box's name, holds the box's GATT table
// (device information, battery, the ECG service with its command and measurement
// characteristics), accepts the connection the app sets up (the password write and the ECG
// notification switch) and sends ECG notifications in the box's 512 Hz / 16-bit layout: a header
// byte of 0x80 and up, a sequence byte, then 9 big-endian samples. The samples are a synthetic
// heartbeat (P, QRS and T waves) at the heart rate it is given, the beat-to-beat interval swinging
// a little with a 4 s breath and a 10 s blood-pressure wave as a resting heart's does.
// Under Robolectric's Bluetooth shadows a test hands services() to the connection's
// ShadowBluetoothGatt and passes the notifications to the gatt's callback (stream).
package devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public final class EcgBoxPeripheral {

    public static final String NAME = "GSH_ECG";
    public static final int SAMPLE_RATE = 512;
    public static final int SAMPLES_PER_PACKET = 9;

    private static final UUID DEVICE_INFORMATION = uuid("180A");
    private static final UUID MANUFACTURER = uuid("2A29");
    private static final UUID HARDWARE = uuid("2A27");
    private static final UUID FIRMWARE = uuid("2A26");
    private static final UUID BATTERY = uuid("180F");
    private static final UUID BATTERY_LEVEL = uuid("2A19");
    private static final UUID ECG = uuid("FFF0");
    private static final UUID ECG_MEASUREMENT = uuid("FFF3");
    private static final UUID ECG_COMMAND = uuid("FFF4");
    private static final UUID CLIENT_CONFIG = uuid("2902");

    public final String address;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic measurement;
    private final BluetoothGattCharacteristic command;
    private volatile int heartRate;
    /** Samples sent so far; the time of the next one is sample / SAMPLE_RATE. */
    private long sample;
    /** The beats laid out so far: the time (s) of the last R peak and of the one before. */
    private double beat = 0.5;
    private double lastBeat = -0.5;
    private int sequence;

    /** A box with this address (e.g. "01:23:45:67:89:AB") whose wearer's heart beats at heartRate per minute. */
    public EcgBoxPeripheral(String address, int heartRate) {
        this.address = address;
        this.heartRate = heartRate;
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(MANUFACTURER, "GSH Medical".getBytes(StandardCharsets.US_ASCII)));
        info.addCharacteristic(readable(HARDWARE, "GSH702 rev 2".getBytes(StandardCharsets.US_ASCII)));
        // The app reads the version from characters 16 to 18.
        info.addCharacteristic(readable(FIRMWARE, "GSH702 firmware 105".getBytes(StandardCharsets.US_ASCII)));
        BluetoothGattService battery = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = readable(BATTERY_LEVEL, new byte[] {80});
        notifying(level);
        battery.addCharacteristic(level);
        BluetoothGattService ecg = new BluetoothGattService(ECG, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = new BluetoothGattCharacteristic(ECG_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifying(measurement);
        command = new BluetoothGattCharacteristic(ECG_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ecg.addCharacteristic(measurement);
        ecg.addCharacteristic(command);
        services.add(info);
        services.add(battery);
        services.add(ecg);
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private static void notifying(BluetoothGattCharacteristic c) {
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    /** The GATT services as the box presents them (their characteristics keep what the app writes). */
    public List<BluetoothGattService> services() {
        return services;
    }

    /** The advertisement a scan sees: the device with a scan record naming the box. */
    public ScanResult advertisement(BluetoothDevice device) {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + name.length];
        record[0] = 2;
        record[1] = 0x01; // flags
        record[2] = 0x06; // LE general discoverable, no BR/EDR
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 5, name.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, System.nanoTime());
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    /**
     * True once the app has written the box's password (0xCC and the 16-bit sum of the address
     * bytes) and switched the ECG notifications on: the box streams only then.
     */
    public boolean accepted() {
        int sum = 0;
        for (String part : address.split(":")) {
            sum += Integer.parseInt(part, 16);
        }
        byte[] password = {(byte) 0xCC, (byte) (sum >> 8), (byte) sum};
        BluetoothGattDescriptor config = measurement.getDescriptor(CLIENT_CONFIG);
        return Arrays.equals(password, command.getValue())
                && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    /** The next ECG notification: header, sequence number, 9 samples. */
    public synchronized byte[] nextPacket() {
        byte[] packet = new byte[2 + 2 * SAMPLES_PER_PACKET];
        packet[0] = (byte) 0x81; // lead on
        packet[1] = (byte) (sequence++ & 0xFF);
        for (int i = 0; i < SAMPLES_PER_PACKET; i++) {
            int value = next() & 0xFFFF;
            packet[2 + 2 * i] = (byte) (value >> 8);
            packet[3 + 2 * i] = (byte) value;
        }
        return packet;
    }

    /** The sample at the next instant: the waves of the beats around it. */
    private short next() {
        double t = (double) sample++ / SAMPLE_RATE;
        while (t > beat + 0.45) {
            lastBeat = beat;
            // The interval swings by 4 % with a 4 s breath (respiratory sinus arrhythmia) and by 2 %
            // with the 10 s blood-pressure rhythm.
            beat += 60.0 / heartRate * (1 + 0.04 * Math.sin(2 * Math.PI * beat / 4) + 0.02 * Math.sin(2 * Math.PI * beat / 10));
        }
        double v = wave(t - lastBeat) + wave(t - beat);
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    /** One PQRST complex at time x (s) from its R peak, in the box's units (about 1 mV = 6000). */
    private static double wave(double x) {
        return g(x, -0.16, 0.025, 700) + g(x, -0.03, 0.010, -900) + g(x, 0, 0.012, 7000)
                + g(x, 0.03, 0.010, -1800) + g(x, 0.25, 0.045, 1400);
    }

    private static double g(double x, double at, double width, double height) {
        double d = (x - at) / width;
        return height * Math.exp(-d * d / 2);
    }

    /**
     * Sends this many seconds of ECG to the connected app from a thread of its own, as the radio
     * delivers notifications, speed times faster than real time (1 = real time). With a receiver
     * (the looper on which the app takes the notifications in) the box also waits, after every few
     * packets, until the app has taken them, as the link layer's flow control holds a sender back.
     * Nothing is sent until the app has accepted the box (see accepted()); the thread ends early
     * when interrupted.
     */
    public Thread stream(BluetoothGatt gatt, BluetoothGattCallback callback, double seconds, double speed, Looper receiver) {
        if (!accepted()) {
            throw new IllegalStateException("the app has not set up the box");
        }
        long packets = Math.round(seconds * SAMPLE_RATE / SAMPLES_PER_PACKET);
        double nanosPerPacket = 1e9 * SAMPLES_PER_PACKET / SAMPLE_RATE / speed;
        Handler taken = receiver == null ? null : new Handler(receiver);
        Thread thread = new Thread(() -> {
            long start = System.nanoTime();
            for (long i = 0; i < packets && !Thread.currentThread().isInterrupted(); i++) {
                long wait = start + Math.round(i * nanosPerPacket) - System.nanoTime();
                try {
                    if (wait > 1_000_000) {
                        Thread.sleep(wait / 1_000_000);
                    }
                    if (taken != null && i % 4 == 0) {
                        CountDownLatch done = new CountDownLatch(1);
                        if (!taken.post(done::countDown)) {
                            return;
                        }
                        done.await();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                byte[] packet = nextPacket();
                measurement.setValue(packet);
                callback.onCharacteristicChanged(gatt, measurement, packet);
            }
        }, "EcgBoxPeripheral");
        thread.start();
        return thread;
    }
}
