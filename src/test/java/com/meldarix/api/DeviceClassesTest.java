package com.meldarix.api;

import static org.junit.Assert.assertEquals;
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
 * Issue 13, rules: each device class's decoding of its packets (through the manager and a stand-in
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
}
