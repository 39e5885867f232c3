package tw.CalneZa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import band.Gsh420Band;
import server.Account;
import server.WristbandFamily;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.CalneZa.gsh420.CalneZa_GSH420R_DataReceive_Service;
import tw.CalneZa.gsh420.GSH420Manager;
import tw.CalneZa.gsh420.NewCalneZaGSH420;
import tw.com.lanleto.R;
import tw.com.lanritro.AppTest;
import tw.com.lanritro.MyMainPage;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;

/** What the wristband tests share: Bluetooth on, the permissions granted, the member logged in and the band home opened from the main page. */
public abstract class BandTest extends AppTest {

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Stores the member as logged in; gives the local user id. */
    protected static int login(Account user) {
        storeLoggedInUser(user.name, user.password);
        return db().getLoginUserInfo().getUserId();
    }

    protected static DatabaseHelper db() {
        return DatabaseProvider.getInstance().getDatabaseHelper();
    }

    /** A logged-in user opens the band home from the main page's wristband tile. */
    protected static NewCalneZaRecord openBandHome(Account user) {
        if (db().getLoginUserInfo().getUserName() == null) {
            login(user);
        }
        Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        waitUntil(() -> true);
        GridView grid = main.findViewById(R.id.mainGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.zendarel.entity.MainMenuEntity) grid.getAdapter().getItem(i)).getTag() == 5) {
                grid.getAdapter().getView(i, null, grid).performClick();
            }
        }
        NewCalneZaRecord home = (NewCalneZaRecord) next(main);
        // The home asks the server for the step goal, then for the member's band: it has the
        // answer once it stored the band, or cleared the band settings for want of one.
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app());
        waitUntil(() -> pairedBand() != null || prefs.contains("Steps_temp"));
        return home;
    }

    protected static DeviceInfo pairedBand() {
        return DatabaseProvider.getInstance().getWristbandDao().getUserWristbandInfo();
    }

    /** Waits for the alert dialog with this title to show. */
    protected static AlertDialog waitForDialog(int title) {
        String text = app().getString(title);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Seconds of the given day (0 = today, -1 = yesterday) at hour:minute, local time. */
    protected static long at(int day, int hour, int minute) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, day);
        c.set(java.util.Calendar.HOUR_OF_DAY, hour);
        c.set(java.util.Calendar.MINUTE, minute);
        c.set(java.util.Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** The local date of the day given as in at(), yyyy/MM/dd. */
    protected static String day(int day) {
        return new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US).format(new java.util.Date(at(day, 12, 0) * 1000));
    }

    /** 288 five-minute heart-rate slots, -1 except from slot on. */
    protected static String slots(int from, int... bpm) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 288; i++) {
            sb.append(i == 0 ? "" : ",").append(i >= from && i - from < bpm.length ? bpm[i - from] : -1);
        }
        return sb.toString();
    }

    /** The app logs (AddAppLog) the member sent, as the server keeps them. */
    protected static java.util.List<java.util.Map<String, String>> logsOf(Account user) {
        java.util.List<java.util.Map<String, String>> logs = new java.util.ArrayList<>();
        for (java.util.Map<String, String> log : server.store().appLogs) {
            if (user.name.equals(log.get("UserName"))) {
                logs.add(log);
            }
        }
        return logs;
    }

    /** Picks the QR row of the pairing dialog and lets the scanner read the code. */
    protected static void scanQr(NewCalneZaRecord home, String code) {
        home.findViewById(R.id.bt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.RelativeLayout02).performClick();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        android.content.Intent asked = shadowOf(home).peekNextStartedActivity();
        Activity scanner = next(home);
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((android.widget.EditText) root.getChildAt(0)).setText(code);
        root.getChildAt(1).performClick();
        shadowOf(home).receiveResult(asked, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** A GSH420 the member paired before, in reach of the phone. */
    protected static Gsh420Band gsh420(Account user) {
        user.birthday = "1980-05-05";
        WristbandFamily.Band key = new WristbandFamily.Band();
        key.deviceId = key.macAddress = "C1C2C3C4C5C6";
        key.firmwareVersion = "GSH420R_V1.0";
        key.lastUpdated = "2024-01-02T03:04:05";
        WristbandFamily.bands(user).list.add(key);
        Gsh420Band band = new Gsh420Band(app(), "C1:C2:C3:C4:C5:C6", "GSH420R");
        band.advertise();
        return band;
    }

    /** The band home hands over to the GSH420 screen, whose service connects the band. */
    protected static NewCalneZaGSH420 openGsh420(Account user) {
        return gsh420Screen(openBandHome(user));
    }

    /** The GSH420 screen that the band home goes on to. */
    protected static NewCalneZaGSH420 gsh420Screen(NewCalneZaRecord home) {
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The screen binds its service as it resumes: the service runs first so that the bind
        // (which this host does not perform by itself) can hand over its binder.
        Intent service = new Intent(app(), CalneZa_GSH420R_DataReceive_Service.class);
        app().startService(service);
        runStartedServices();
        CalneZa_GSH420R_DataReceive_Service running = runningService(CalneZa_GSH420R_DataReceive_Service.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(app(), CalneZa_GSH420R_DataReceive_Service.class), running.onBind(service));
        return (NewCalneZaGSH420) next(home);
    }

    /** The GSH420 screen with the band connected and its first sync done. */
    protected static NewCalneZaGSH420 connected(Account user, Gsh420Band band) {
        NewCalneZaGSH420 screen = openGsh420(user);
        waitUntil(() -> band.rawCommands.stream().anyMatch(c -> c.startsWith("F6FB"))
                && !GSH420Manager.getInstance(app()).isSleepRawDataSync());
        return screen;
    }

    protected static Activity bandSettings(NewCalneZaGSH420 screen) {
        screen.findViewById(R.id.btnSet).performClick();
        return next(screen);
    }

    protected static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * The band hands over its data; the receive service waits a few seconds (5 to 14) for more
     * before it calls the sync done, and so does the test, until done holds.
     */
    protected static void syncDone(band.LsBand band, java.util.function.BooleanSupplier done) {
        waitUntil(band::handedOver);
        for (int second = 0; second < 40 && !done.getAsBoolean(); second++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            waitUntil(() -> true);
        }
        waitUntil(done);
    }
}
