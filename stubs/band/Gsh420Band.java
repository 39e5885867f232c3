// Stand-in for a GSH420 wristband, the device the vendor SDK stand-in (com.yc.pedometer,
// BluetoothLeService / WriteCommandToBLE) talks to, on the Bluetooth LE stand-in
// peripheral.Peripheral. It speaks that SDK's protocol: one packet per write or notification,
// first byte the kind, numbers big endian. It answers the time setting, hands over the steps,
// nights, heart rates and sleep activity it was given (the histories as the band's raw records:
// year (2), month, day, hour, then twelve five-minute groups of five bytes), acknowledges raw
// settings, and keeps every setting and message the app sends.
package band;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import peripheral.Peripheral;

public class Gsh420Band {
    private static final String SERVICE = "a420";
    private static final String WRITE = "a421";
    private static final String NOTIFY = "a422";
    private static final int NO_VALUE = 0xFF;

    private final Peripheral radio;

    public String firmwareVersion = "GSH420R_V1.0";
    public int battery = 80;
    /** Feature mask sent in answer to the feature query (bit 8: language setting). */
    public int featuresSecond = 0;

    /** Steps by day "yyyyMMdd", then by hour. */
    private final Map<String, TreeMap<Integer, Integer>> steps = new TreeMap<>();
    /** Nights by the day they ended: {asleep, up} in minutes from midnight. */
    private final Map<String, int[]> nights = new TreeMap<>();
    /** Heart rates and sleep activity by hour (epoch seconds of the hour's start), twelve slots each. */
    private final Map<Long, int[]> heartRates = new TreeMap<>();
    private final Map<Long, int[]> sleepActivity = new TreeMap<>();

    /** The last payload of each setting command (0x89 alarm by slot: 0x89 * 16 + slot). */
    public final Map<Integer, byte[]> settings = new ConcurrentHashMap<>();
    /** Texts shown on the band (0x88): kind, then the text. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    /** Raw commands (0xF6 ...) as hex, in order. */
    public final List<String> rawCommands = new CopyOnWriteArrayList<>();

    public Gsh420Band(Context context, String address, String name) {
        radio = new Peripheral(context, name, address).service(SERVICE, WRITE, NOTIFY);
        radio.onWrite(WRITE, this::onWrite);
    }

    /** Comes into range (the phone connects it by its address). */
    public Gsh420Band advertise() {
        radio.advertise();
        return this;
    }

    public boolean isConnected() {
        return radio.connected();
    }

    private void notifyApp(byte[] value) {
        radio.send(NOTIFY, value);
    }

    /** Steps walked in one hour of a day. */
    public synchronized Gsh420Band steps(String day, int hour, int count) {
        steps.computeIfAbsent(day, d -> new TreeMap<>()).merge(hour, count, Integer::sum);
        return this;
    }

    /** A night that ended on the day, asleep and up as minutes from midnight (asleep may be the evening before). */
    public synchronized Gsh420Band night(String day, int asleepMinute, int upMinute) {
        nights.put(day, new int[]{asleepMinute, upMinute});
        return this;
    }

    /** Heart rates of consecutive five-minute slots from utc. */
    public synchronized Gsh420Band heartRates(long utc, int... bpm) {
        put(heartRates, utc, bpm);
        return this;
    }

    /** Sleep activity of consecutive five-minute slots from utc. */
    public synchronized Gsh420Band sleep(long utc, int... levels) {
        put(sleepActivity, utc, levels);
        return this;
    }

    private static void put(Map<Long, int[]> byHour, long utc, int[] values) {
        for (int i = 0; i < values.length; i++) {
            long t = utc + 300L * i;
            long hour = t - Math.floorMod(t, 3600L);
            int[] slots = byHour.computeIfAbsent(hour, h -> {
                int[] empty = new int[12];
                java.util.Arrays.fill(empty, NO_VALUE);
                return empty;
            });
            slots[(int) ((t - hour) / 300)] = values[i];
        }
    }

    /** The band's find-phone button. */
    public void findPhone() {
        notifyApp(new byte[]{0x0D});
    }

    private synchronized void onWrite(byte[] value) {
        int command = value[0] & 0xFF;
        switch (command) {
            case 0x80: // time
                notifyApp(new byte[]{0x08});
                break;
            case 0x81: // steps
                sendSteps();
                notifyApp(new byte[]{0x02});
                break;
            case 0x82: // nights
                for (Map.Entry<String, int[]> night : nights.entrySet()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(0x03);
                    day(out, night.getKey());
                    put(out, night.getValue()[0], 2);
                    put(out, night.getValue()[1], 2);
                    notifyApp(out.toByteArray());
                }
                notifyApp(new byte[]{0x04});
                break;
            case 0x83: // heart rates
                notifyApp(new byte[]{0x06});
                notifyApp(new byte[]{0x07});
                break;
            case 0x84: // password status: none set
                break;
            case 0x85: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x0C);
                put(out, featuresSecond, 4);
                notifyApp(out.toByteArray());
                break;
            }
            case 0x86:
                notifyApp(new byte[]{0x0A, (byte) battery});
                break;
            case 0x87: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x0B);
                byte[] text = firmwareVersion.getBytes(StandardCharsets.UTF_8);
                out.write(text, 0, text.length);
                notifyApp(out.toByteArray());
                break;
            }
            case 0x88:
                messages.add((value[1] & 0xFF) + ":" + new String(value, 2, value.length - 2, StandardCharsets.UTF_8));
                break;
            case 0x8F:
                settings.put(command, value.clone());
                notifyApp(new byte[]{0x09});
                break;
            case 0xF6:
                onRawCommand(value);
                break;
            default:
                settings.put(command == 0x89 ? 0x89 * 16 + (value[1] & 0xFF) : command, value.clone());
                break;
        }
    }

    /** F601/F602/F603 settings are acknowledged; F6FA/F6FB ask for the heart-rate/sleep history from a day. */
    private void onRawCommand(byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        rawCommands.add(hex.toString());
        int kind = value.length > 1 ? value[1] & 0xFF : 0;
        if ((kind == 0xFA || kind == 0xFB) && value.length >= 7) {
            Calendar from = Calendar.getInstance();
            from.clear();
            from.set(((value[2] & 0xFF) << 8) | (value[3] & 0xFF), (value[4] & 0xFF) - 1, value[5] & 0xFF, value[6] & 0xFF, 0, 0);
            notifyApp(history(kind == 0xFA ? heartRates : sleepActivity, from.getTimeInMillis() / 1000));
        } else {
            notifyApp(new byte[]{(byte) 0xF6, (byte) kind, 0x00});
        }
    }

    /** One record for every hour from the start with values, and one for the hour now. */
    private static byte[] history(Map<Long, int[]> byHour, long from) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Calendar c = Calendar.getInstance();
        long now = System.currentTimeMillis() / 1000;
        for (long hour = from; hour <= now; hour += 3600) {
            if (!byHour.containsKey(hour) && hour + 3600 <= now) {
                continue;
            }
            c.setTimeInMillis(hour * 1000);
            put(out, c.get(Calendar.YEAR), 2);
            out.write(c.get(Calendar.MONTH) + 1);
            out.write(c.get(Calendar.DAY_OF_MONTH));
            out.write(c.get(Calendar.HOUR_OF_DAY));
            int[] slots = byHour.get(hour);
            for (int s = 0; s < 12; s++) {
                out.write(slots == null ? NO_VALUE : slots[s]);
                for (int k = 0; k < 4; k++) {
                    out.write(NO_VALUE);
                }
            }
        }
        return out.toByteArray();
    }

    /** The hours of each day, then the day's totals (distance 0.7 m and 0.04 kcal a step). */
    private void sendSteps() {
        for (Map.Entry<String, TreeMap<Integer, Integer>> day : steps.entrySet()) {
            int total = 0;
            for (Map.Entry<Integer, Integer> hour : day.getValue().entrySet()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x11);
                day(out, day.getKey());
                out.write(hour.getKey());
                put(out, hour.getValue(), 2);
                notifyApp(out.toByteArray());
                total += hour.getValue();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x01);
            day(out, day.getKey());
            put(out, total, 4);
            put(out, Math.round(total * 0.7), 4);
            put(out, Math.round(total * 0.4), 4);
            notifyApp(out.toByteArray());
        }
    }

    private static void day(ByteArrayOutputStream out, String yyyyMMdd) {
        put(out, Integer.parseInt(yyyyMMdd.substring(0, 4)), 2);
        out.write(Integer.parseInt(yyyyMMdd.substring(4, 6)));
        out.write(Integer.parseInt(yyyyMMdd.substring(6, 8)));
    }

    private static void put(ByteArrayOutputStream out, long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }
}
