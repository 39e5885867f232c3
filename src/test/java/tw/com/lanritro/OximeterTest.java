/*
 * Robolectric tests of the oximeter screens reached from tile 8 of the main page, checking what
 * the user sees against two stores: the app's local database and the fake server's OximeterFamily
 * records for the logged-in account. storeLocal creates a pending local row and uploadedElsewhere
 * creates a server row, while stored() reads local rows back in a comparable text form. A
 * measurement is simulated by calling the measuring activity's private Bluetooth callback through
 * reflection. Sync is observed with waitUntil and runStartedServices, so the assertions hold only
 * after the app's background work has run.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.lanritro.BloodPressureTest.daysAgo;
import static tw.com.lanritro.BloodPressureTest.db;
import static tw.com.lanritro.BloodPressureTest.openTile;
import static tw.com.lanritro.BloodPressureTest.text;
import static tw.com.lanritro.BloodPressureTest.today;
import static tw.com.lanritro.BloodPressureTest.userId;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BluetoothStatus;
import com.meldarix.api.SPO2Data;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.Account;
import server.BloodPressureFamily.Row;
import server.OximeterFamily;
import tw.Calsanix.OximeterChart;
import tw.Calsanix.OximeterHistory;
import tw.Calsanix.OximeterInfo;
import tw.Calsanix.OximeterMainActivity;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.entity.OximeterData;

/** The oximeter from the main page's tile: a reading stored and synced, history, chart, info page. */
public class OximeterTest extends AppTest {
    /**
     * Server-side account created before each test; its OximeterFamily records show what reached
     * the server.
     */
    private Account user;

    @Before
    public void loggedIn() {
        // Creates the account on the fake server and stores it as logged in, so the app starts
        // with this user.
        user = account("oxuser", "pw1234");
        storeLoggedInUser("oxuser", "pw1234");
        // Grants the Bluetooth and location runtime permissions, declares BLE support and switches
        // the shadow adapter on, so every test starts with Bluetooth available.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A reading as the device framework reports it to the screen: found, connected, values, switched off. */
    private static void measure(Activity main, int spo2, int pulse) throws Exception {
        // Advances the main looper three seconds so work the freshly opened screen posted with a
        // delay has run before the callbacks below arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The test plays the device by calling the private bleCallback field directly; renaming
        // that field makes this lookup throw NoSuchFieldException at run time.
        Field f = OximeterMainActivity.class.getDeclaredField("bleCallback");
        f.setAccessible(true);
        BleManagerCallback.bleManagerCallback ble = (BleManagerCallback.bleManagerCallback) f.get(main);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ble.onDiscoverDevice(device, -50, null);
        ble.onUpdateStatus(device, BluetoothStatus.BLE_STATUS_CONNECTING, 0);
        ble.onUpdateStatus(device, BluetoothStatus.BLE_STATUS_CONNECTED, 0);
        // A 127/255 sample comes before the real one; the first test expects only 97/72 on screen
        // and a single new server row, so this sample must not become a record.
        ble.onReceiveSPO2MeasurementData(device, new SPO2Data(127, 255));
        ble.onReceiveSPO2MeasurementData(device, new SPO2Data(spo2, pulse));
        ble.onUpdateStatus(device, BluetoothStatus.BLE_STATUS_DISCONNECTED, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A reading stored as the measuring screen stores one not uploaded yet ("yyyy/MM/dd HH:mm"). */
    private static void storeLocal(String time, int spo2, int pulse) {
        OximeterData d = new OximeterData();
        // "yyyy/MM/dd HH:mm" becomes "yyyy-MM-dd HH:mm:00", the stored form.
        d.setRecordTime(time.replace('/', '-') + ":00");
        d.setSpo2(spo2);
        d.setHeartRate(pulse);
        // With these server ID and status values the row counts as pending: the history tests see
        // such rows reach the server and leave getNotUploadSPO2Data.
        d.setServerID("0");
        d.setStatus("1");
        d.setMac("");
        db().insertOximeterRecord(d, userId());
    }

    /** A reading another install of the account uploaded (as AddSPO2Record keeps it). */
    private Row uploadedElsewhere(String time, int spo2, int pulse) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("RecordTime", time.replace('/', '-') + ":00");
        f.put("SPO2", String.valueOf(spo2));
        f.put("HeartRate", String.valueOf(pulse));
        f.put("MacAddress", "");
        f.put("DeviceType", "");
        f.put("Memo", "");
        // Adds straight to the server's store for this account, bypassing the app, so the app only
        // learns of the row by syncing.
        return OximeterFamily.records(user).add(server.store(), f);
    }

    /** The user's readings, newest first, as "yyyy-MM-dd HH:mm spo2/pulse". */
    private static List<String> stored() {
        List<String> out = new ArrayList<>();
        for (OximeterData d : db().getOximeterRecord(userId())) {
            // The first 16 characters drop the seconds, so "... 08:00:00" becomes "... 08:00".
            out.add(d.getRecordTime().substring(0, 16) + " " + d.getSpo2() + "/" + d.getHeartRate());
        }
        return out;
    }

    /**
     * Converts the slashed form of today() and daysAgo() into the dashed form the app stores and
     * shows.
     */
    private static String dashes(String day) {
        return day.replace('/', '-');
    }

    /**
     * A reading from three days ago exists only on the server; measuring 97/72 must show it,
     * upload it with the device address and bring the older reading down.
     */
    @Test
    public void measuredReadingIsStoredAndUploadedAndTheServersComeDown() throws Exception {
        uploadedElsewhere(daysAgo(3) + " 21:00", 95, 80);
        Activity main = openTile(8);
        assertEquals(OximeterMainActivity.class, main.getClass());
        measure(main, 97, 72);
        assertEquals("Last measurement", text(main, R.id.tvTips));
        assertEquals("97 72", text(main, R.id.tvSPO2Value) + " " + text(main, R.id.tvHeartRateValue));

        // Upload is asynchronous: waits until nothing is pending locally and the server holds two
        // rows, the earlier one plus the new one.
        waitUntil(() -> db().getNotUploadSPO2Data(userId()).isEmpty() && OximeterFamily.records(user).rows.size() == 2);
        // Index 1 is the row added after the uploadedElsewhere one, the reading just measured.
        Row up = new ArrayList<>(OximeterFamily.records(user).rows.values()).get(1);
        assertEquals(text(main, R.id.tvDate), up.fields.get("RecordTime"));
        assertEquals("97 72 00:11:22:33:44:55", up.fields.get("SPO2") + " " + up.fields.get("HeartRate") + " " + up.fields.get("MacAddress"));
        // Local rows newest first: the new measurement, then the server's reading, which could
        // only have arrived by download.
        assertEquals(List.of(text(main, R.id.tvDate).substring(0, 16) + " 97/72", dashes(daysAgo(3)) + " 21:00 95/80"), stored());
    }

    /**
     * Online, history uploads the local reading and downloads the server's one; offline it lists
     * local rows and uploads nothing.
     */
    @Test
    public void historyOnlineSyncsAndOfflineShowsWhatIsStored() {
        storeLocal(daysAgo(1) + " 08:00", 98, 70);
        uploadedElsewhere(daysAgo(2) + " 09:00", 94, 88);
        Activity main = openTile(8);
        main.findViewById(R.id.ivList).performClick();
        Activity history = next(main);
        assertEquals(OximeterHistory.class, history.getClass());
        ListView list = history.findViewById(R.id.lvList);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(2, OximeterFamily.records(user).rows.size());
        assertTrue(db().getNotUploadSPO2Data(userId()).isEmpty());
        // "SpO2  98 %" comes from the local row and "Heart rate  88 bpm" from the downloaded one.
        assertTrue(texts(history).toString(), texts(history).containsAll(List.of("SpO2, last 90 days", dashes(daysAgo(1)) + " 08:00:00", "SpO2  98 %", "Heart rate  88 bpm")));

        storeLocal(today() + " 07:00", 96, 75);
        // A null active network puts the app offline; today's reading is added first so only the
        // local database can supply it.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity offline = Robolectric.buildActivity(OximeterHistory.class).setup().get();
        assertEquals(3, ((ListView) offline.findViewById(R.id.lvList)).getAdapter().getCount());
        runStartedServices();
        // Still two rows: running services offline did not upload today's reading.
        assertEquals(2, OximeterFamily.records(user).rows.size());
    }

    private static String stats(Activity chart) {
        return text(chart, R.id.tvAvg) + " " + text(chart, R.id.tvMax) + " " + text(chart, R.id.tvMin);
    }

    @Test
    public void chartShowsSpo2OrHeartRateByDayWeekAndMonth() {
        storeLocal(today() + " 08:00", 96, 70);
        storeLocal(today() + " 09:00", 98, 80);
        uploadedElsewhere(today() + " 10:00", 97, 90);
        Activity main = openTile(8);
        main.findViewById(R.id.ivChart).performClick();
        Activity chart = next(main);
        assertEquals(OximeterChart.class, chart.getClass());
        waitUntil(() -> dashes(today()).equals(text(chart, R.id.tvDate)));
        // 96, 98 and the downloaded 97 average 97.0; 97.0 rather than 97.0 by chance requires all
        // three, as without the server row it would read 97.0 with highest 98 too, but lowest
        // stays 96 only with both local rows present.
        assertEquals("Average:97.0 Highest:98.0 Lowest:96.0", stats(chart));

        // The title button opens a dialog whose btnRate switches to heart rate: 70, 80 and 90 give
        // average 80.0, highest 90, lowest 70.
        chart.findViewById(R.id.btnTitle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRate).performClick();
        assertEquals("Heart rate", text(chart, R.id.textView1));
        assertEquals("Average:80.0 Highest:90.0 Lowest:70.0", stats(chart));

        chart.findViewById(R.id.btn_weekly).performClick();
        String week = text(chart, R.id.tvDate);
        // llLeft steps back a week, so the range starts on the previous week's Sunday; that week
        // has no readings, so all three stats read 0.0.
        chart.findViewById(R.id.llLeft).performClick();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -7);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()), text(chart, R.id.tvDate).substring(0, 10));
        waitUntil(() -> "Average:0.0 Highest:0.0 Lowest:0.0".equals(stats(chart)));
        chart.findViewById(R.id.llRight).performClick();
        assertEquals(week, text(chart, R.id.tvDate));
        // In month mode highest and lowest are both 80.0: the one day with data is charted as its
        // daily average, not as readings 70 and 90.
        chart.findViewById(R.id.btn_monthly).performClick();
        assertEquals(new SimpleDateFormat("MMM'.' yyyy", Locale.US).format(Calendar.getInstance().getTime()), text(chart, R.id.tvDate));
        assertEquals("Average:80.0 Highest:80.0 Lowest:80.0", stats(chart));
    }

    @Test
    public void infoPageThenBackToTheMainPage() {
        Activity main = openTile(8);
        main.findViewById(R.id.ivInfo).performClick();
        Activity info = next(main);
        assertEquals(OximeterInfo.class, info.getClass());
        // The info page loads the English HTML asset into its WebView; its title button finishes
        // it.
        assertEquals("file:///android_asset/Oximeter_info_en.html", shadowOf((WebView) info.findViewById(R.id.webView1)).getLastLoadedUrl());
        info.findViewById(R.id.btnTitle).performClick();
        assertTrue(info.isFinishing());

        // llBack opens MyMainPage once two seconds of main-looper time pass, and the oximeter
        // screen finishes.
        main.findViewById(R.id.llBack).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MyMainPage.class, next(main).getClass());
        assertTrue(main.isFinishing());
    }

    // ---- rules ----

    @Test
    public void weekAndMonthChartTheDailyAverages() {
        // Readings fall on three days: today (96 and 98), another day of this week (90) and a day
        // of this month outside the week (99); the chart opens directly, not through the tile.
        storeLocal(today() + " 08:00", 96, 70);
        storeLocal(today() + " 20:00", 98, 90);
        storeLocal(TemperatureTest.otherDayOfThisWeek() + " 08:00", 90, 100);
        storeLocal(TemperatureTest.dayOfThisMonthOutsideTheWeek() + " 08:00", 99, 60);
        Activity chart = Robolectric.buildActivity(OximeterChart.class).setup().get();
        waitUntil(() -> !text(chart, R.id.tvDate).isEmpty());
        assertEquals("Average:97.0 Highest:98.0 Lowest:96.0", stats(chart));
        chart.findViewById(R.id.btn_weekly).performClick();
        // Week averages the daily means 97 and 90: (97+90)/2 = 93.5, and the highest is 97, not
        // 98.
        assertEquals("Average:93.5 Highest:97.0 Lowest:90.0", stats(chart));
        chart.findViewById(R.id.btn_monthly).performClick();
        // Month: (97+90+99)/3 = 95.33, shown as 95.3.
        assertEquals("Average:95.3 Highest:99.0 Lowest:90.0", stats(chart));
    }

    @Test
    public void pendingReadingsAreUploadedOnce() {
        // Two local readings must reach the server exactly once, even when history opens twice and
        // services run twice.
        storeLocal(daysAgo(2) + " 08:00", 98, 70);
        storeLocal(daysAgo(1) + " 08:00", 97, 71);
        Activity main = openTile(8);
        main.findViewById(R.id.ivList).performClick();
        ListView list = next(main).findViewById(R.id.lvList);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        runStartedServices();
        assertEquals(2, OximeterFamily.records(user).rows.size());

        // A second history screen syncs again; the server keeps two rows and each reading is
        // stored locally once.
        ListView again = Robolectric.buildActivity(OximeterHistory.class).setup().get().findViewById(R.id.lvList);
        waitUntil(() -> again.getAdapter() != null);
        runStartedServices();
        assertEquals(2, OximeterFamily.records(user).rows.size());
        assertEquals(List.of(dashes(daysAgo(1)) + " 08:00 97/71", dashes(daysAgo(2)) + " 08:00 98/70"), stored());
    }
}
