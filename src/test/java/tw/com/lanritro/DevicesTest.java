package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static peripheral.Peripheral.bytes;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;

import com.landaNix.picker.BP_ThreeItemPicker;

import peripheral.Peripheral;
import server.Account;
import server.BloodPressureFamily;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.BloodPressureDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;

/** Issue 13: measuring with Bluetooth devices, from the main page's tiles, with stand-in devices. */
public class DevicesTest extends AppTest {

    private Account user;

    @Before
    public void loggedIn() {
        user = account("btuser", "pw1234");
        storeLoggedInUser("btuser", "pw1234");
    }

    /** A phone with Bluetooth LE, switched on, and the app allowed to use it. */
    static void bluetooth(boolean on) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // ---- jobs ----

    @Test
    public void bloodPressureFromACuff() {
        bluetooth(true);
        // GSH_822B: the app writes CC + the sum of the address bytes (0x00FF) until the cuff says CC 4F 4B;
        // the reading follows (SYS, DIA, pulse high byte first, status 4: irregular pulse).
        new Peripheral(app(), "GSH_822B", "00:11:22:33:44:55").service("1810", "2a35", "2a36", "2a49")
                .answer("2a49", bytes(0xCC, 0x00, 0xFF), cuff -> cuff.send("2a49", bytes(0xCC, 0x4F, 0x4B))
                        .send("2a35", bytes(0x1E, 0, 152, 0, 95, 0, 0, 0, 88, 0, 4, 0))).advertise();
        Activity editor = BloodPressureTest.openTile(3);
        editor.findViewById(R.id.bt_bp).performClick();
        BloodPressureDao dao = DatabaseProvider.getInstance().getBloodPressureDao();
        waitUntil(() -> dao.getBloodPressureRecordNewestByUserId(BloodPressureTest.userId()) != null);

        BloodPressureData stored = dao.getBloodPressureRecordNewestByUserId(BloodPressureTest.userId());
        assertEquals("152/95/88 1 Y 00:11:22:33:44:55", stored.getSBP() + "/" + stored.getDBP() + "/" + stored.getPulse() + " "
                + stored.getIRPDFlag() + " " + stored.getAutoMeasure() + " " + stored.getMacAddress());
        BP_ThreeItemPicker shown = editor.findViewById(R.id.DatePicker_bp);
        assertEquals("152/95/88", (60 + shown.getSBPIdx()) + "/" + (20 + shown.getDBPIdx()) + "/" + (20 + shown.getPulseIdx()));
        waitUntil(() -> !BloodPressureFamily.records(user).rows.isEmpty());
        assertEquals("1", BloodPressureFamily.records(user).rows.values().iterator().next().fields.get("irregularPulseDetectionFlag"));
    }
}
