// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * Commands to the band, one packet each, first byte the command (numbers big endian, flags 1/0):
 * 0x80 set time (UTC seconds (4), zone offset in quarter hours), 0x81 sync steps, 0x82 sync sleep,
 * 0x83 sync heart rates, 0x84 password status, 0x85 features, 0x86 battery, 0x87 version,
 * 0x88 text (kind, UTF-8), 0x89 alarm, 0x8A body and display data, 0x8B sedentary reminder,
 * 0x8C units and hour format, 0x8D do not disturb, 0x8E all-day heart rate, 0x8F language.
 * Raw commands (universalInterface) go out as given. Writes wait for each other.
 */
public class WriteCommandToBLE {
    private static WriteCommandToBLE instance;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private final LinkedList<byte[]> queue = new LinkedList<>();
    private boolean writing = false;

    private WriteCommandToBLE() {
    }

    public static synchronized WriteCommandToBLE getInstance(Context context) {
        if (instance == null) {
            instance = new WriteCommandToBLE();
        }
        return instance;
    }

    /** Drops the link the commands went to (null); queued commands are discarded. */
    public synchronized void initBluetoothGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
        if (gatt == null) {
            writeCharacteristic = null;
            queue.clear();
            writing = false;
        }
    }

    synchronized void initBluetoothGatt(BluetoothGatt gatt, BluetoothGattCharacteristic writeCharacteristic) {
        this.gatt = gatt;
        this.writeCharacteristic = writeCharacteristic;
        queue.clear();
        writing = false;
    }

    private void send(byte[] packet) {
        synchronized (this) {
            if (gatt == null) {
                return;
            }
            queue.add(packet);
        }
        writeNext();
    }

    void onWritten(boolean success) {
        synchronized (this) {
            writing = false;
        }
        writeNext();
    }

    @SuppressWarnings("deprecation")
    private void writeNext() {
        byte[] packet;
        BluetoothGatt g;
        BluetoothGattCharacteristic c;
        synchronized (this) {
            if (writing || queue.isEmpty() || gatt == null || writeCharacteristic == null) {
                return;
            }
            packet = queue.poll();
            g = gatt;
            c = writeCharacteristic;
            writing = true;
        }
        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = g.writeCharacteristic(c, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        } else {
            c.setValue(packet);
            started = g.writeCharacteristic(c);
        }
        if (!started) {
            synchronized (this) {
                writing = false;
            }
        }
    }

    private static byte[] packet(int command, int... values) {
        byte[] p = new byte[1 + values.length];
        p[0] = (byte) command;
        for (int i = 0; i < values.length; i++) {
            p[i + 1] = (byte) values[i];
        }
        return p;
    }

    private static int flag(boolean b) {
        return b ? 1 : 0;
    }

    void syncBLETime() {
        long now = System.currentTimeMillis();
        long utc = now / 1000;
        int quarters = TimeZone.getDefault().getOffset(now) / (15 * 60 * 1000);
        send(packet(0x80, (int) (utc >> 24), (int) (utc >> 16), (int) (utc >> 8), (int) utc, quarters));
    }

    public void syncAllStepData() {
        send(packet(0x81));
    }

    public void syncAllSleepData() {
        send(packet(0x82));
    }

    public void sync24HourRate() {
        send(packet(0x83));
    }

    public void sendToQueryPasswardStatus() {
        send(packet(0x84));
    }

    public void queryDeviceFearture() {
        send(packet(0x85));
    }

    public void sendToReadBLEBattery() {
        send(packet(0x86));
    }

    public void sendToReadBLEVersion() {
        send(packet(0x87));
    }

    /** Shows a message on the band; kind says its source (0 call, 3 SMS, others apps). */
    public void sendTextToBle(String text, int kind) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x88);
        out.write(kind);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, Math.min(bytes.length, 18));
        send(out.toByteArray());
    }

    public void sendToSetAlarmCommand(int position, byte weeks, int hour, int minute, boolean open, int vibrationCount) {
        send(packet(0x89, position, weeks, hour, minute, flag(open), vibrationCount));
    }

    /**
     * Body and display data as GSH420Manager.sendAgeAndLen passes them: height cm, weight kg,
     * screen-on seconds, step target (4), raise to wake, highest-rate alarm and its limit, male,
     * age, and four further options.
     */
    public void sendStepLenAndWeightToBLE(int height, int weight, int screenOnTime, int stepTarget, boolean raiseToWake,
                                          boolean highestRateAlarm, int highestRate, boolean male, int age,
                                          boolean option1, boolean option2, int value1, int value2, boolean option3) {
        send(packet(0x8A, height, weight, screenOnTime, stepTarget >> 24, stepTarget >> 16, stepTarget >> 8, stepTarget,
                flag(raiseToWake), flag(highestRateAlarm), highestRate, flag(male), age,
                flag(option1), flag(option2), value1, value2, flag(option3)));
    }

    public void sendSedentaryRemindCommand(int open, int interval, int startHour, int startMinute, int endHour, int endMinute, boolean lunchBreak) {
        send(packet(0x8B, open, interval, startHour, startMinute, endHour, endMinute, flag(lunchBreak)));
    }

    public void sendUnitAndHourFormatToBLE(int unit, int hourFormat) {
        send(packet(0x8C, unit, hourFormat));
    }

    public void sendDisturbToBle(boolean silenceCalls, boolean silenceMessages, boolean enable,
                                 int startHour, int startMinute, int endHour, int endMinute) {
        send(packet(0x8D, flag(silenceCalls), flag(silenceMessages), flag(enable), startHour, startMinute, endHour, endMinute));
    }

    public void open24HourRate(boolean open) {
        send(packet(0x8E, flag(open)));
    }

    public void syncBandLanguage(int language) {
        send(packet(0x8F, language));
    }

    /** Sends a raw command as given; its reply (the band's next notification) comes as OnDataResult. */
    public void universalInterface(byte[] command, int type) {
        BLEServiceOperate operate = BLEServiceOperate.instance;
        if (operate != null) {
            operate.getBleService().expectRawReply();
        }
        send(command);
    }

    /** "F60105" gives {0xF6, 0x01, 0x05}; a trailing odd digit is ignored. */
    public static byte[] hexString2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
