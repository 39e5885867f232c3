/*
 * Drives the measuring screens against simulated Bluetooth LE devices and checks what each screen
 * stores, shows and uploads. Each test switches Bluetooth on or off with bluetooth, builds a
 * Peripheral with its services and scripted packets, and advertises it. It then opens a main-page
 * tile by index and presses that screen's Bluetooth button. Because scanning, connecting and
 * writing run asynchronously, the tests wait with waitUntil or advance the main looper's clock,
 * then read the local database, the on-screen pickers and the server-side records. The second
 * group of tests uses idleFor to force scan and connect time-outs and retries.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static peripheral.Peripheral.bytes;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import com.landaNix.picker.BP_ThreeItemPicker;
import com.landaNix.picker.GLU_FourItemPicker;
import com.meldarix.temperature.landaNix.picker.TemperatureFourItemPicker;

import peripheral.Peripheral;
import server.Account;
import server.BloodPressureFamily;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.BloodGlucoseDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.TemperatureDao;
import tw.com.meldarix.wghserieslibrary.database.WeightRecordDao;
import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;
import tw.com.meldarix.wghserieslibrary.entity.OximeterData;
import tw.com.meldarix.wghserieslibrary.entity.TemperatureRecord;
import tw.com.meldarix.wghserieslibrary.entity.WeightRecord;

/** Measuring with Bluetooth devices, from the main page's tiles, with stand-in devices. */
public class DevicesTest extends AppTest {

    /**
     * Server-side account logged in before every test; bloodPressureFromACuff reads its uploaded
     * records.
     */
    private Account user;

    @Before
    public void loggedIn() {
        // The account must exist on the simulated server before the same credentials are stored as
        // the logged-in user on the device.
        user = account("btuser", "pw1234");
        storeLoggedInUser("btuser", "pw1234");
    }

    /** A phone with Bluetooth LE, switched on, and the app allowed to use it. */
    static void bluetooth(boolean on) {
        // All three settings are needed before a screen starts scanning: LE support, the adapter
        // state passed in, and the runtime scan, connect and location permissions. Passing false
        // leaves the adapter off, so the app has to ask the user to enable it.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** BG5228 (Glucose profile): asked for its last record (RACP 01 06), it sends it: 0.00126 kg/L = 126 mg/dL. */
    static Peripheral glucoseMeter() {
        // The meter replies only after the app writes 01 06 to 2a52; it then sends one record on
        // 2a18. The tests never push it unprompted.
        return new Peripheral(app(), "BG5228", "D0:5F:B8:00:00:02").service("1808", "2a18", "2a52")
                .answer("2a52", bytes(0x01, 0x06), meter -> meter.send("2a18",
                        bytes(0x02, 1, 0, 0xE8, 0x07, 5, 20, 8, 30, 0, 0x7E, 0xB0, 0x11)));
    }

    /** GSH_822B with a reading of 152/95/88 and an irregular pulse, sent once the app has given the password. */
    static Peripheral cuff() {
        // The app writes CC + the sum of the address bytes (0x00FF) until the cuff says CC 4F 4B; the reading
        // follows (SYS, DIA, pulse high byte first, status 4: irregular pulse).
        return new Peripheral(app(), "GSH_822B", "00:11:22:33:44:55").service("1810", "2a35", "2a36", "2a49")
                .answer("2a49", bytes(0xCC, 0x00, 0xFF), cuff -> cuff.send("2a49", bytes(0xCC, 0x4F, 0x4B))
                        .send("2a35", bytes(0x1E, 0, 152, 0, 95, 0, 0, 0, 88, 0, 4, 0)));
    }

    /**
     * Returns null while the user has no blood-pressure record, which waitUntil uses as its
     * polling condition. Otherwise it gives "SBP/DBP/pulse flag auto", for example "152/95/88 1 Y"
     * for the cuff's reading with the irregular flag set and auto-measure Y.
     */
    static String newestBloodPressure() {
        BloodPressureData r = DatabaseProvider.getInstance().getBloodPressureDao().getBloodPressureRecordNewestByUserId(BloodPressureTest.userId());
        return r == null ? null : r.getSBP() + "/" + r.getDBP() + "/" + r.getPulse() + " " + r.getIRPDFlag() + " " + r.getAutoMeasure();
    }

    // ---- jobs ----

    @Test
    public void bloodPressureFromACuff() {
        // Tile 3 opens the blood-pressure editor, and its bt_bp button starts the scan that finds
        // the advertised cuff.
        bluetooth(true);
        cuff().advertise();
        Activity editor = BloodPressureTest.openTile(3);
        editor.findViewById(R.id.bt_bp).performClick();
        waitUntil(() -> newestBloodPressure() != null);
        // The irregular-pulse status from the cuff must land as flag 1, and the record must be
        // marked as measured automatically (Y).
        assertEquals("152/95/88 1 Y", newestBloodPressure());
        BP_ThreeItemPicker shown = editor.findViewById(R.id.DatePicker_bp);
        // The three wheels start at 60, 20 and 20, so index 92 shows 152, index 75 shows 95 and
        // index 68 shows 88.
        assertEquals("152/95/88", (60 + shown.getSBPIdx()) + "/" + (20 + shown.getDBPIdx()) + "/" + (20 + shown.getPulseIdx()));
        // Upload happens after the local save, so this waits again until the server holds a row
        // before reading its irregularPulseDetectionFlag.
        waitUntil(() -> !BloodPressureFamily.records(user).rows.isEmpty());
        assertEquals("1", BloodPressureFamily.records(user).rows.values().iterator().next().fields.get("irregularPulseDetectionFlag"));
    }

    @Test
    public void weightAndBodyCompositionFromAScale() {
        // Gender, birthday and height are written first because the app compares them with the
        // profile the scale reports and sends the user's own profile when they differ.
        bluetooth(true);
        int id = BloodPressureTest.userId();
        BloodPressureTest.db().updateGenderInUserTable(id, "1");
        BloodPressureTest.db().updateBirthdayInUserTable(id, "1990-05-01");
        BloodPressureTest.db().updateUserHeight(id, "180");
        // Age counts whole calendar years only and ignores the birth month. For a test run in a
        // year Y it is Y − 1990, and the format below prints it as two hex digits, for example 35
        // as 23.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        // G-950: its stored profile (user 1: woman, 30, 160.0 cm) is not the user's, so the app sends the user's
        // (man = 1, age, 180.0 cm = 0x708 low byte first); then a measurement (72.5 kg, 500.0 ohm) and its
        // body composition (BMR 1650, fat 22.5 %, water 55.0 %, visceral fat 8.0, muscle 40.0, bone 3.2).
        Peripheral scale = new Peripheral(app(), "G-950", "C0:26:DA:00:00:01").service("78f2", "8a81", "8a82", "8a24", "8a22")
                .send("8a82", bytes(0xC0, 0x07, 1, 2, 30, 0x40, 0x06))
                .send("8a24", bytes(0x04, 0xD5, 0x02, 0, 0xFF, 0, 0, 0, 0xFF, 0x88, 0x13, 0, 0xFF, 1, 0))
                .send("8a22", bytes(0x7E, 0, 0, 0, 0, 0x72, 0x06, 0xE1, 0xF0, 0x26, 0xF2, 0x50, 0xF0, 0x90, 0xF1, 0x20, 0xF0)).advertise();
        // Tile 0 opens the weight editor, and bt_wgt starts the scale session.
        Activity editor = BloodPressureTest.openTile(0);
        editor.findViewById(R.id.bt_wgt).performClick();
        WeightRecordDao dao = DatabaseProvider.getInstance().getWeightRecordDao();
        waitUntil(() -> dao.getWeightRecordNewestByUserId(id) != null);

        // The failure message lists every write to 8a81, so a mismatch shows exactly what the app
        // sent instead of the expected profile.
        assertTrue(scale.written("8a81").toString(), scale.written("8a81").contains(String.format("51 07 01 01 %02X 08 D7", age)));
        WeightRecord r = dao.getWeightRecordNewestByUserId(id);
        // One assertion covers all body-composition fields plus impedance and the auto-measure
        // flag, so a single wrong field shows in context.
        assertEquals("72.5 22.5 55.0 8.0 40.0 3.2 1650 500.0 Y", String.join(" ", r.getWeight(), r.getBodyFat(), r.getWater(),
                r.getVisceralFatLevel(), r.getMuscle(), r.getBone(), r.getBasalMetabolism(), r.getImpedance(), r.getAutoMeasure()));
        assertEquals("72.5", BloodPressureTest.text(editor, R.id.tx_wgtWeight));
        assertEquals("22.5", BloodPressureTest.text(editor, R.id.tx_wgtBodyFat));
    }

    @Test
    public void glucoseFromAMeter() {
        bluetooth(true);
        glucoseMeter().advertise();
        // Tile 4 opens the glucose editor, and bt_glu asks the meter for its last record.
        Activity editor = BloodPressureTest.openTile(4);
        editor.findViewById(R.id.bt_glu).performClick();
        BloodGlucoseDao dao = DatabaseProvider.getInstance().getBloodGlucoseDao();
        int id = BloodPressureTest.userId();
        waitUntil(() -> dao.getBloodGlucoseRecordNewestByUserId(id) != null);

        tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData r = dao.getBloodGlucoseRecordNewestByUserId(id);
        // The stored record keeps the meter's address as written when the device was built, colons
        // included.
        assertEquals("126 Y D0:5F:B8:00:00:02", r.getGLU() + " " + r.getAutoMeasure() + " " + r.getMacAddress());
        GLU_FourItemPicker shown = editor.findViewById(R.id.DatePicker_glu);
        // The four digit wheels read hundreds, tens, ones and tenths, so 126 mg/dL appears as 1,
        // 2, 6, 0.
        assertEquals("1260", "" + shown.getONEIdx() + shown.getTWOIdx() + shown.getTHREEIdx() + shown.getFOURIdx());
        // The on-screen note is checked only after the record has been uploaded, once the count of
        // records not yet uploaded is zero.
        waitUntil(() -> dao.getNotUploadBloodGlucoseRecordCountByUserId(id) == 0);
        assertTrue(texts(editor).contains("Recorded by glucose meter"));
    }

    @Test
    public void spo2AndPulseFromAnOximeter() {
        bluetooth(true);
        // GSH_601: 5-byte packets (start bit, pleth, pulse bit 7 in bit 6, pulse, SpO2); 127/255 is "no value yet".
        Peripheral oximeter = new Peripheral(app(), "GSH_601", "00:A0:50:00:00:03")
                .service("49535343-fe7d-4ae5-8fa9-9fafd205e455", "49535343-1e4d-4bd9-ba61-23c647249616").advertise();
        // The notify characteristic the oximeter streams on; both sends below use it.
        String data = "49535343-1e4d-4bd9-ba61-23c647249616";
        // Tile 8 opens the oximeter screen. It connects on its own, with no button press before
        // the packets arrive.
        Activity screen = BloodPressureTest.openTile(8);
        // Two packets in one notification; the screen must end up showing the values of the last
        // complete one.
        oximeter.send(data, bytes(0x80, 0x10, 0x40, 0x7F, 0x7F, 0x81, 0x40, 0x00, 0x48, 0x61));
        waitUntil(() -> "97 72".equals(BloodPressureTest.text(screen, R.id.tvSPO2Value) + " " + BloodPressureTest.text(screen, R.id.tvHeartRateValue)));
        oximeter.send(data, bytes(0x82, 0x45, 0x00, 0x4A, 0x62));
        waitUntil(() -> "98 74".equals(BloodPressureTest.text(screen, R.id.tvSPO2Value) + " " + BloodPressureTest.text(screen, R.id.tvHeartRateValue)));
        // Live values are only displayed while connected; nothing reaches the oximeter table
        // before the link ends.
        assertTrue(BloodPressureTest.db().getOximeterRecord(BloodPressureTest.userId()).isEmpty());

        oximeter.disconnect();
        // Disconnecting is what makes the screen save, and it stores the last values shown (98,
        // 74), not the first.
        waitUntil(() -> !BloodPressureTest.db().getOximeterRecord(BloodPressureTest.userId()).isEmpty());
        OximeterData stored = BloodPressureTest.db().getOximeterRecord(BloodPressureTest.userId()).get(0);
        assertEquals("98 74", stored.getSpo2() + " " + stored.getHeartRate());
    }

    @Test
    public void temperatureFromAThermometer() {
        bluetooth(true);
        // GSH BH (Health Thermometer 2A1C): Celsius, 3698 x 10^-2 = 36.98, place 2 (body) at byte 11, count 1 at byte 12.
        new Peripheral(app(), "GSH BH", "00:15:83:00:00:04").service("1809", "2a1c")
                .send("2a1c", bytes(0x00, 0x72, 0x0E, 0x00, 0xFE, 0, 0, 0, 0, 0, 0, 2, 1)).advertise();
        // Tile 6 opens the temperature screen, whose imageView_ble button starts the Bluetooth
        // reading.
        Activity screen = BloodPressureTest.openTile(6);
        screen.findViewById(R.id.imageView_ble).performClick();
        TemperatureDao dao = DatabaseProvider.getInstance().getTemperatureDao();
        waitUntil(() -> dao.getAllTemperatureRecord() != null);

        TemperatureRecord r = dao.getAllTemperatureRecord().get(0);
        // The thermometer's 36.98 is stored rounded to one decimal as 37.0. It is kept with
        // location 1, auto flag Y, the advertised name, and the address without colons.
        assertEquals("37.0 1 Y GSH BH 001583000004", r.getValue() + " " + r.getLocation() + " " + r.getAuto() + " "
                + r.getDeviceType() + " " + r.getMacAddress());
        TemperatureFourItemPicker shown = screen.findViewById(R.id.picker_temp);
        // The first wheel is the location index. The next three wheels are tens, ones and tenths,
        // joined here with a dot to read 37.0.
        assertEquals("1 37.0", shown.getONEIdx() + " " + shown.getTWOIdx() + shown.getTHREEIdx() + "." + shown.getFOURIdx());
    }

    // ---- scan, connect, time-out, disconnect, rescan ----

    @Test
    public void noCuffInRangeIsReportedThenOneFoundOnARescan() {
        bluetooth(true);
        // No peripheral is advertised, so the scan can only end by its time-out.
        Activity editor = BloodPressureTest.openTile(3);
        editor.findViewById(R.id.bt_bp).performClick();
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // After two seconds exactly one scan must be active; a second scan here would mean the
        // button started two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, scanner.getActiveScans().size());
        // Sixty more seconds of clock pass with nothing found. The screen must report the missing
        // reading in a toast and stop its scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("No reading received, please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.getActiveScans().isEmpty());

        editor.findViewById(R.id.bt_bp).performClick();
        // The cuff starts advertising only 20 seconds into the second scan, which checks that a
        // rescan still picks up a late device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Peripheral cuff = cuff().advertise();
        waitUntil(() -> newestBloodPressure() != null);
        assertEquals("152/95/88 1 Y", newestBloodPressure());
        // After the reading the session ends on its own: the cuff is disconnected and the button
        // is enabled again.
        waitUntil(() -> !cuff.connected() && editor.findViewById(R.id.bt_bp).isEnabled());
        // One connection for the whole run means the first, unsuccessful scan never connected
        // anything.
        assertEquals(1, cuff.attempts());
    }

    @Test
    public void connectionThatTimesOutIsClosedAndTriedAgain() {
        bluetooth(true);
        // accept(false) makes the thermometer refuse connections, so the first attempt hangs until
        // the screen's time-out.
        Peripheral thermometer = new Peripheral(app(), "GSH BH", "00:15:83:00:00:04").service("1809", "2a1c")
                .send("2a1c", bytes(0x00, 0x72, 0x0E, 0x00, 0xFE, 0, 0, 0, 0, 0, 0, 2, 1)).accept(false).advertise();
        Activity screen = BloodPressureTest.openTile(6);
        screen.findViewById(R.id.imageView_ble).performClick();
        waitUntil(() -> thermometer.attempts() == 1);
        // Ten seconds of clock make the pending connect time out; the screen must then try again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> thermometer.attempts() == 2);
        // The GATT object from the timed-out first attempt must be closed before the retry.
        assertTrue(shadowOf(shadowOf(thermometer.device()).getBluetoothGatts().get(0)).isClosed());

        // Allowing the second attempt through lets the session finish and store the reading.
        thermometer.accept(true);
        TemperatureDao dao = DatabaseProvider.getInstance().getTemperatureDao();
        waitUntil(() -> dao.getAllTemperatureRecord() != null);
        assertEquals(37.0f, dao.getAllTemperatureRecord().get(0).getValue(), 0);
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // The adapter is off, so pressing the glucose button must start the system's enable
        // request instead of a scan.
        bluetooth(false);
        Activity editor = BloodPressureTest.openTile(4);
        editor.findViewById(R.id.bt_glu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(editor).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

        // The adapter is switched on and the meter advertised before the result is delivered,
        // since a RESULT_OK result must lead straight into the scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        glucoseMeter().advertise();
        shadowOf(editor).receiveResult(ask, Activity.RESULT_OK, null);
        BloodGlucoseDao dao = DatabaseProvider.getInstance().getBloodGlucoseDao();
        waitUntil(() -> dao.getBloodGlucoseRecordNewestByUserId(BloodPressureTest.userId()) != null);
        assertEquals("126", dao.getBloodGlucoseRecordNewestByUserId(BloodPressureTest.userId()).getGLU());
    }

    @Test
    public void linkThatTimesOutWhileConnectingOrBeforeAReading() {
        bluetooth(true);
        // No answer is scripted for 2a49, so even once connected the cuff never sends a reading.
        Peripheral cuff = new Peripheral(app(), "GSH_822B", "00:11:22:33:44:55").service("1810", "2a35", "2a36", "2a49")
                .accept(false).advertise();
        Activity editor = BloodPressureTest.openTile(3);
        editor.findViewById(R.id.bt_bp).performClick();
        // Connecting: the screen closes the attempt and scans again.
        waitUntil(() -> cuff.attempts() == 1);
        // Dropping the link with status 8 while still connecting must make the screen close that
        // attempt and scan again, giving a second connection attempt.
        cuff.lose(8);
        waitUntil(() -> cuff.attempts() == 2);
        // Connected, no reading yet: the screen ends the session and says so, with the status.
        cuff.accept(true);
        waitUntil(cuff::connected);
        // The same drop after connecting must end the session instead, with the status in the
        // toast and no further attempt.
        cuff.lose(8);
        waitUntil(() -> "No reading received, please try again (error:8)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(editor.findViewById(R.id.bt_bp).isEnabled());
        assertEquals(2, cuff.attempts());
        assertEquals(null, newestBloodPressure());
    }
}
