package com.meldarix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static peripheral.Peripheral.bytes;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.meldarix.bloodglucose.BG5228BleDevice;
import com.meldarix.bloodpressure.BP822BleDevice;
import com.meldarix.bloodpressure.BP885BleDevice;
import com.meldarix.bloodpressure.BPLS802BleDevice;
import com.meldarix.bloodpressure.BPTruly2BleDevice;
import com.meldarix.bloodpressure.BPTrulyBleDevice;
import com.meldarix.bloodpressure.GSH822BLEDevice;
import com.meldarix.bloodpressure.GSH823BLEDevice;
import com.meldarix.bloodpressure.GSH_862BLEDevice;
import com.meldarix.spo2.GSH601BleDevice;
import com.meldarix.temperature.BTS301BleDevice;
import com.meldarix.temperature.TPTrulyBleDevice;
import com.meldarix.weightscale.GSH231BleDevice;
import com.meldarix.weightscale.GSH232BleDevice;
import com.meldarix.weightscale.WS0102B00000000BleDevice;
import com.meldarix.weightscale.WS0202B00000000BleDevice;
import com.meldarix.weightscale.WSGBP950BleDevice;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import peripheral.Peripheral;
import tw.com.lanritro.AppTest;

/**
 * Rules: each device class's decoding of its packets (through the manager and a stand-in
 * device), and the manager's choice of device class from a scan result.
 */
public class DeviceClassesTest extends AppTest {

    /** What the device class reported to the screen's callback, one line a reading. */
    private final List<String> got = new CopyOnWriteArrayList<>();
    private int address;

    private final BleManagerCallback.bleManagerCallback screen = new BleManagerCallback.bleManagerCallback() {
        public void onReceiveLogMessage(String message) {
        }

        public void onReceiveWeightScaleMeasurementData(BluetoothDevice device, WeightScaleData d) {
            got.add(String.format(Locale.US, "%.2f kg, fat %.1f, BMI %.1f, muscle %.1f, bone %.1f, water %.1f, BMR %.0f, %.0f ohm, VF %.1f",
                    d.getWeight(), d.getPbf(), d.getBmi(), d.getMuscle(), d.getBone(), d.getBodywater(), d.getBasalmetabolism(),
                    d.getImpedance(), d.getVisceralFatLevel()));
        }

        public void onReceiveTemperatureMeasurementData(BluetoothDevice device, TemperatureData d) {
            got.add((d.getIsCelsius() ? "C " : "F ") + d.getTemperature() + " #" + d.getCount() + " @" + d.getLocation());
        }

        public void onReceiveSPO2MeasurementData(BluetoothDevice device, SPO2Data d) {
            got.add(d.getSpo2() + "% " + d.getPulseRate());
        }

        public void onReceiveSPO2PlethWave(int wave) {
        }

        public void onReceiveEcgMeasurementData(BluetoothDevice device, int type, byte[] data) {
        }

        public void onReceiveBloodPressureMeasurementData(BluetoothDevice device, BloodPressureData d) {
            got.add(d.getSbp() + "/" + d.getDbp() + "/" + d.getPulse() + (d.getIrregularPulseDetection() == 1 ? " irregular" : ""));
        }

        public void onReceiveBloodGlucoseMeasurementData(BluetoothDevice device, BloodGlucoseData d) {
            got.add(d.getGlu() + " mg/dL");
        }

        public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        }

        public void onUpdateStatus(BluetoothDevice device, BluetoothStatus status, int errorCode) {
        }
    };

    @Before
    public void bluetoothOn() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BLEManager.getInstance().Initial(app(), screen);
    }

    @After
    public void closeManager() {
        BLEManager.getInstance().close();
    }

    private Peripheral device(String name, String service, String... characteristics) {
        return new Peripheral(app(), name, String.format("00:11:22:33:44:%02X", ++address)).service(service, characteristics);
    }

    /** The manager scans for the one registered device class, which connects to the device and reports n readings. */
    private List<String> readings(BleDevice deviceClass, Peripheral device, int n) {
        got.clear();
        BLEManager manager = BLEManager.getInstance();
        manager.close();
        manager.clearAllDevice();
        manager.addDevice(deviceClass);
        device.advertise();
        manager.scanLeDevice21(true);
        waitUntil(() -> got.size() >= n && device.sent());
        device.leave();
        return List.copyOf(got);
    }

    @Test
    public void bloodPressureCuffs() {
        // BP822: reading commands 41 and 200 (bits of byte 3 add 256 to SYS and pulse), acknowledged; 120 acknowledged only.
        Peripheral bp822 = device("GSH-BP822", "fff0", "fff4").send("fff4", bytes(0xAA, 8, 41, 0x09, 0, 10, 90, 0, 4))
                .send("fff4", bytes(0xAA, 8, 200, 0, 0, 120, 80, 0, 70)).send("fff4", bytes(0xAA, 8, 120, 0, 0, 0, 0, 0, 0));
        assertEquals(List.of("266/90/260", "120/80/70"), readings(new BP822BleDevice().bleDevice, bp822, 2));
        waitUntil(() -> bp822.written("fff4").size() == 3);
        assertEquals(List.of("AA 03 03 29 2F", "AA 03 03 C8 CE", "AA 03 03 78 7E"), bp822.written("fff4"));

        // GSH-BP: 10-, 12- and 14-byte readings, values high byte first; other lengths are not readings. Each reading is
        // answered with C0.
        Peripheral truly = device("GSH-BP", "fff0", "fff3", "fff4").send("fff4", bytes(0, 0, 130, 0, 85, 0, 0, 0, 180, 0))
                .send("fff4", bytes(0, 0, 120, 0, 80, 0, 0, 0, 70)).send("fff4", bytes(0, 1, 5, 0, 95, 0, 0, 0, 72, 0, 0, 0, 0, 0));
        assertEquals(List.of("130/85/180", "261/95/72"), readings(new BPTrulyBleDevice().bleDevice, truly, 2));
        assertEquals("C0", truly.written("fff3").get(0));

        // 0802A0 (Blood Pressure Measurement, SFLOAT values cut to whole numbers; irregular pulse: bit 2 of byte 18).
        Peripheral ls802 = device("0802A0", "1810", "2a35", "2a36")
                .send("2a35", bytes(0x1E, 0x78, 0, 0x50, 0, 0x5D, 0, 0xE8, 0x07, 5, 20, 8, 30, 0, 0x48, 0, 1, 0, 0x04))
                .send("2a35", bytes(0x1E, 0xB7, 0xF4, 0x50, 0, 0x5D, 0, 0xE8, 0x07, 5, 20, 8, 31, 0, 0xB4, 0, 1, 0, 0));
        assertEquals(List.of("120/80/72 irregular", "120/80/180"), readings(new BPLS802BleDevice().bleDevice, ls802, 2));

        // GSH_862B: password CC + the sum of the address bytes on fff3, answered CC 4F 4B on fff4; a 12-byte reading with
        // status 4 is an irregular pulse, and is answered with A0 4F 4B 0A.
        Peripheral gsh862 = device("GSH_862B", "fff0", "fff3", "fff4").service("1810", "2a35", "2a36");
        int sum = 0x11 + 0x22 + 0x33 + 0x44 + address;
        gsh862.answer("fff3", bytes(0xCC, sum >> 8, sum), cuff -> cuff.send("fff4", bytes(0xCC, 0x4F, 0x4B))
                .send("2a35", bytes(0x1E, 0, 181, 0, 102, 0, 0, 0, 130, 0, 4, 0)));
        assertEquals(List.of("181/102/130 irregular"), readings(new GSH_862BLEDevice().bleDevice, gsh862, 1));
        waitUntil(() -> gsh862.written("fff3").contains("A0 4F 4B 0A"));
    }

    @Test
    public void bloodPressureStatusBitsAreEachReadFromTheirOwnBits() {
        // Status 0x2E: cuff fit (bit 1), irregular pulse (bit 2), pulse rate range 1 (bits 3-4), position (bit 5); no body movement.
        golden.ble.bean.BloodPressureData d = golden.ble.commom.BleDataUtils.parseBloodPressureData(
                new byte[] {0x10, 0x78, 0, 0x50, 0, 0x5D, 0, 0x2E, 0});
        assertEquals("0 1 1 1 1", d.bodyMovementDetection + " " + d.cuffFitDetection + " " + d.irregularPulseDetection + " "
                + d.pulseRateRangeDetection + " " + d.measurementPosition);
    }

    @Test
    public void scales() {
        // 0202B: weight and resistance, 24 bits low byte first and a power of ten (FF: tenths, FE: hundredths); the
        // body-fat library works out the rest for a man of 40, 175 cm. No resistance: weight and BMI only.
        WS0202B00000000BleDevice ws0202b = new WS0202B00000000BleDevice();
        ws0202b.setUserInfo(0, 40, 175.0);
        Peripheral scale = device("0202B 00000000", "78a2", "8a21", "8a81")
                .send("8a21", bytes(0, 0xD5, 0x02, 0, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0x88, 0x13, 0, 0xFF))
                .send("8a21", bytes(0, 0x57, 0x1C, 0, 0xFE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFF));
        List<String> two = readings(ws0202b.bleDevice, scale, 2);
        assertTrue(two.get(0), two.get(0).startsWith("72.50 kg, fat ") && two.get(0).contains(" BMI 23.7,")
                && two.get(0).endsWith("500 ohm, VF 9.0") && !two.get(0).contains("fat 0.0,"));
        assertEquals("72.55 kg, fat 0.0, BMI 23.7, muscle 0.0, bone 0.0, water 0.0, BMR 0, 0 ohm, VF 0.0", two.get(1));
        waitUntil(() -> scale.written("8a81").equals(List.of("02")));

        // G-950 with no stored profile: weight only, from the measurement (with a time stamp: hundredths of a kg), BMI
        // for 170 cm; the app ends with command 22.
        Peripheral g950 = device("G-950", "78f2", "8a81", "8a82", "8a24", "8a22").send("8a82", bytes(0xC0, 0, 1))
                .send("8a24", bytes(0x01, 0x8C, 0x19, 0, 0xFE, 0x10, 0x32, 0x54, 0x76, 0, 0, 0, 0xFF));
        assertEquals(List.of("65.40 kg, fat 0.0, BMI 22.6, muscle 0.0, bone 0.0, water 0.0, BMR 0, 0 ohm, VF 0.0"),
                readings(new WSGBP950BleDevice().bleDevice, g950, 1));
        waitUntil(() -> g950.written("8a81").contains("22"));
    }

    @Test
    public void glucoseMeterOximeterAndThermometers() {
        // BG5228: mol/L with a time offset (7.0 mmol/L), a record without a concentration, kg/L (250 mg/dL).
        Peripheral meter = device("BG5228", "1808", "2a18", "2a52");
        meter.answer("2a52", bytes(1, 6), m -> m.send("2a18", bytes(0x07, 2, 0, 0xE8, 0x07, 5, 20, 8, 30, 0, 0, 0, 0x07, 0xD0, 0x11))
                .send("2a18", bytes(0x00, 3, 0, 0xE8, 0x07, 5, 20, 9, 30, 0)).send("2a18", bytes(0x02, 4, 0, 0xE8, 0x07, 5, 20, 10, 0, 0, 0xFA, 0xB0, 0x11)));
        assertEquals(List.of("126 mg/dL", "250 mg/dL"), readings(new BG5228BleDevice().bleDevice, meter, 2));

        // GSH_601: bytes before a packet start are skipped, a packet may come in two notifications, pulse bit 7 is bit 6
        // of byte 2 (150), no-value packets (127 %, 255) are reported as such, a repeated pair is not.
        String data = "49535343-1e4d-4bd9-ba61-23c647249616";
        Peripheral oximeter = device("GSH_601", "49535343-fe7d-4ae5-8fa9-9fafd205e455", data)
                .send(data, bytes(0x12, 0x34, 0x80, 0x10, 0x40, 0x7F, 0x7F, 0x81, 0x20, 0x40, 0x16)).send(data, bytes(0x5F))
                .send(data, bytes(0x82, 0x30, 0x40, 0x16, 0x5F, 0x83, 0x31, 0x00, 0x48, 0x61));
        assertEquals(List.of("127% 255", "95% 150", "97% 72"), readings(new GSH601BleDevice().bleDevice, oximeter, 3));

        // GSH BH: flag bit 0 = Fahrenheit (98.6), but a Fahrenheit value under 50 is Celsius; mantissa 24 bits low byte
        // first, power of ten in byte 4; place in byte 11, count in byte 12.
        Peripheral bh = device("GSH BH", "1809", "2a1c").send("2a1c", bytes(0x01, 0xDA, 0x03, 0, 0xFF, 0, 0, 0, 0, 0, 0, 2, 1))
                .send("2a1c", bytes(0x01, 0x42, 0x0E, 0, 0xFE, 0, 0, 0, 0, 0, 0, 3, 2))
                .send("2a1c", bytes(0x00, 0x72, 0x0E, 0, 0xFE, 0, 0, 0, 0, 0, 0, 9, 2));
        assertEquals(List.of("F 98.6 #1 @2", "C 36.5 #2 @3", "C 36.98 #2 @9"), readings(new TPTrulyBleDevice().bleDevice, bh, 3));

        // GSH_BTS301 passes a reading on only when its count rises.
        Peripheral bts = device("GSH_BTS301", "1809", "2a1c").send("2a1c", bytes(0, 0x42, 0x0E, 0, 0xFE, 0, 0, 0, 0, 0, 0, 2, 3))
                .send("2a1c", bytes(0, 0x42, 0x0E, 0, 0xFE, 0, 0, 0, 0, 0, 0, 2, 3)).send("2a1c", bytes(0, 0x4C, 0x0E, 0, 0xFE, 0, 0, 0, 0, 0, 0, 2, 4))
                .send("2a1c", bytes(0, 0x4C, 0x0E, 0, 0xFE, 0, 0, 0, 0, 0, 0, 2, 2));
        assertEquals(List.of("C 36.5 #3 @2", "C 36.6 #4 @2"), readings(new BTS301BleDevice().bleDevice, bts, 2));
    }

    /** The index of the registered device class the manager connects to for a device advertising this name and service. */
    private int picked(List<BleDevice> registered, String name, String service) {
        int[] picked = {-1};
        BLEManager manager = BLEManager.getInstance();
        manager.close();
        manager.clearAllDevice();
        for (BleDevice d : registered) {
            manager.addDevice(new BleDevice(d.getName(), d.getServiceUuid(), (BleDeviceCallback.bleDeviceCallback) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {BleDeviceCallback.bleDeviceCallback.class}, (proxy, m, args) -> {
                        if (m.getName().equals("onDiscoverDevice")) picked[0] = registered.indexOf(d);
                        return null;
                    })));
        }
        Peripheral device = device(name, service).accept(false).advertise();
        manager.scanLeDevice21(true);
        device.leave();
        return picked[0];
    }

    @Test
    public void managerPicksTheDeviceClassByTheAdvertisedName() {
        // As the blood-pressure screen registers them.
        List<BleDevice> cuffs = List.of(new BP822BleDevice().bleDevice, new BPTrulyBleDevice().bleDevice, new BPTruly2BleDevice().bleDevice,
                new BPLS802BleDevice().bleDevice, new BP885BleDevice().bleDevice, new GSH822BLEDevice().bleDevice,
                new GSH823BLEDevice().bleDevice, new GSH_862BLEDevice().bleDevice);
        assertEquals(0, picked(cuffs, "GSH-BP822", "fff0"));
        assertEquals(1, picked(cuffs, "GSH-BP", "fff0"));
        assertEquals(2, picked(cuffs, "GSH-BP2", "fff0"));
        assertEquals(4, picked(cuffs, "0885A0", "1810"));
        assertEquals(6, picked(cuffs, "GSH_823B", "1810"));
        // A name that only starts with a registered one: the first so registered (GSH-BP822 before GSH-BP).
        assertEquals(0, picked(cuffs, "GSH-BP822-01", "fff0"));
        // No name matches: a cuff of the same service is not taken.
        assertEquals(-1, picked(cuffs, "BP-OTHER", "1810"));

        // As the weight screen registers them: 0202B, then the two with no name, known by their service.
        List<BleDevice> scales = List.of(new WS0202B00000000BleDevice().bleDevice, new GSH231BleDevice().bleDevice,
                new GSH232BleDevice().bleDevice, new WS0102B00000000BleDevice().bleDevice, new WSGBP950BleDevice().bleDevice);
        assertEquals(3, picked(scales, "0102B 00000000", "78a2"));
        assertEquals(1, picked(scales, "SCALE", "78a2"));
        assertEquals(-1, picked(scales, "SCALE", "78f2"));
    }
}
