/*
 * Drives the blood-pressure screens against the in-process server. Most tests open the main page's
 * tile with tag 3 and follow the activities it starts through next(). Records enter locally
 * through storeLocal, as rows not yet uploaded, or on the server through uploadedElsewhere. The
 * tests then check both sides, the local DAO through listed() and the server's rows, once
 * waitUntil has run the looper and the started services until a condition holds. The static
 * helpers fetch the database through DatabaseProvider on each call, because AppTest clears that
 * singleton after every test.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.landaNix.picker.BP_ThreeItemPicker;
import com.landaNix.util.WheelView;

import java.text.SimpleDateFormat;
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
import server.BloodPressureFamily;
import server.BloodPressureFamily.Row;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.BloodPressureDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;

/** Blood pressure from the main page's tile: add, edit, list and sync, delete, chart, colour page, share. */
public class BloodPressureTest extends AppTest {

    /**
     * The server-side account of the current test, set anew before each test; uploadedElsewhere
     * and the assertions on server rows address its records.
     */
    private Account user;

    @Before
    public void loggedIn() {
        user = account("bpuser", "pw1234");
        storeLoggedInUser("bpuser", "pw1234");
    }

    // ---- helpers (also used by GlucoseTest) ----

    /** MyMainPage, a click on the tile with this tag, and the screen it opens. */
    static Activity openTile(int tag) {
        // setup() takes the main page through create, start and resume, so its tiles exist before
        // the click.
        Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        SettingsTest.tile(main, tag);
        // Null if the click started no activity.
        return next(main);
    }

    /**
     * Fetched on every call rather than cached, because the singleton behind it is nulled between
     * tests and a cached helper would point at the previous test's database.
     */
    static DatabaseHelper db() {
        return DatabaseProvider.getInstance().getDatabaseHelper();
    }

    /**
     * The id of the user row written by storeLoggedInUser in loggedIn.
     */
    static int userId() {
        return db().getLoginUserInfo().getUserId();
    }

    /**
     * Locale.US keeps the digits ASCII, so the string can be joined with a time and compared with
     * listed(), for example today() + " 08:30 145/88/72".
     */
    static String today() {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Calendar.getInstance().getTime());
    }

    /**
     * Calendar.add rolls over month and year boundaries, so daysAgo(40) lands in an earlier month.
     */
    static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(c.getTime());
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView, and with a NullPointerException
     * if the screen lacks it.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the time dialog of an editor (its date view), sets the hour wheel and confirms. */
    static void pickHour(Activity editor, int dateViewId, int hour) {
        // Clicking the date view is what opens the time dialog that getLatestDialog returns next.
        editor.findViewById(dateViewId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) dialog.findViewById(R.id.mins)).setCurrentItem(30);
        // The minute wheel is fixed at 30, so pickHour(editor, id, 8) yields a time of 08:30.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the posted main-thread work run, so the editor holds the chosen time before the
        // caller saves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes the list's row left and taps its first menu button (Delete), then confirms. */
    static void swipeDelete(ListView list, int position) {
        // getChildAt counts visible rows, so position matches the adapter position only while the
        // list is scrolled to its top.
        View row = list.getChildAt(position);
        // Touches down 10 px inside the row's right edge, at its vertical centre.
        float x = row.getRight() - 10, y = row.getTop() + row.getHeight() / 2f;
        // Event times are spaced 10 ms apart from the current uptime, so the 200 px drag left
        // happens within 20 ms.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x - 200, y, 0));
        ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirm button posted, so the deletion is done when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down from its top, as far as the refresh header needs. */
    static void pullToRefresh(ListView list) {
        // Down at y=5, near the list's top, then a 395 px drag to y=400 before release.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    private static BloodPressureDao dao() {
        return DatabaseProvider.getInstance().getBloodPressureDao();
    }

    /** The user's listed records (newest first), as "date sbp/dbp/pulse". */
    private static List<String> listed() {
        List<String> out = new ArrayList<>();
        // Both interval bounds are passed as null. A null result is treated as an empty list by
        // the loop guard.
        BloodPressureData[] records = dao().getBloodPressureRecordByIntervalTime(userId(), null, null);
        for (int i = 0; records != null && i < records.length; i++) {
            // The stored date is "yyyy/MM/dd HH:mm:ss.SSS", so the first 16 characters keep
            // "yyyy/MM/dd HH:mm".
            out.add(records[i].getDate().substring(0, 16) + " " + records[i].getSBP() + "/" + records[i].getDBP() + "/" + records[i].getPulse());
        }
        return out;
    }

    /** A record stored as the editor stores one that is not uploaded yet. */
    private static void storeLocal(String date, int sbp, int dbp) {
        BloodPressureData r = new BloodPressureData();
        r.setUserId(userId());
        // Takes "yyyy/MM/dd HH:mm" and adds seconds and milliseconds to match the stored format.
        r.setDate(date + ":00.000");
        r.setSBP(String.valueOf(sbp));
        r.setDBP(String.valueOf(dbp));
        // Pulse is fixed at 70, which is why local rows appear as ".../70" in listed(), for
        // example "118/76/70".
        r.setPulse("70");
        r.setRemark("");
        // Flag 1 together with status "A" is the state the pending-upload count and the list's
        // sync look for.
        r.setUpdateFlag(1);
        r.setStatus("A");
        r.setAutoMeasure("N");
        r.setMacAddress("");
        r.setDeviceType("");
        r.setLastUpdate("");
        dao().insertBloodPressureRecord(r);
    }

    /** A record another install of the same account uploaded (as AddRecordV4 keeps it). */
    private Row uploadedElsewhere(String time, int sbp, int dbp) {
        // LinkedHashMap keeps the fields in the order they are put.
        Map<String, String> f = new LinkedHashMap<>();
        // "yyyy/MM/dd HH:mm" becomes "yyyy-MM-dd HH:mm:00"; for example " 09:15" ends as "
        // 09:15:00".
        f.put("RecordTime", time.replace('/', '-') + ":00");
        f.put("Systolic", String.valueOf(sbp));
        f.put("Diastolic", String.valueOf(dbp));
        // Server-only rows carry pulse 66, so after download they read ".../66" and can be told
        // apart from local rows.
        f.put("Pulse", "66");
        f.put("Memo", "other phone");
        f.put("autoMeasure", "N");
        // These keys are sent empty rather than left out.
        for (String k : new String[] {"irregularPulseDetectionFlag", "MacAddress", "DeviceType", "AVI", "API"}) {
            f.put(k, "");
        }
        // The returned Row is live: tests poll its status and fields, and compare its id with the
        // local server id.
        return BloodPressureFamily.records(user).add(server.store(), f);
    }

    /**
     * Tag 3 opens NewOrEditBloodPressure, and its list icon starts the list screen, whose opening
     * triggers the sync.
     */
    private Activity openList() {
        Activity editor = openTile(3);
        editor.findViewById(R.id.ivList).performClick();
        return next(editor);
    }

    // ---- jobs ----

    @Test
    public void addByHandStoresUploadsAndShowsClassAndWeekRate() {
        // Set before the editor opens, since the week rate is shown on opening; with this setting
        // one record gives 25.0%.
        db().addOrUpdateReminderSetting("0", 4, 0);
        Activity editor = openTile(3);
        assertEquals(NewOrEditBloodPressure.class, editor.getClass());
        ((BP_ThreeItemPicker) editor.findViewById(R.id.DatePicker_bp)).setItem(145 - 60, 88 - 20, 72 - 20);
        // Hour 8 with the fixed minutes of 30 gives the "08:30" checked against the server's
        // RecordTime.
        pickHour(editor, R.id.tv_bpAddHeader, 8);
        editor.findViewById(R.id.btnTitle).performClick();

        // Polling drives the upload service; a count of 0 means the new record was sent and
        // marked.
        waitUntil(() -> dao().getNotUploadBloodPressureRecordCountByUserId(userId()) == 0);
        // The account had no server rows before, so the only row is the uploaded one.
        Row row = BloodPressureFamily.records(user).rows.values().iterator().next();
        assertEquals(today().replace('/', '-') + " 08:30", row.fields.get("RecordTime").substring(0, 16));
        assertEquals("145/88/72", row.fields.get("Systolic") + "/" + row.fields.get("Diastolic") + "/" + row.fields.get("Pulse"));
        BloodPressureData stored = dao().getBloodPressureRecordNewestByUserId(userId());
        // The server id written back links the local record to the server row.
        assertEquals(row.id, stored.getServerId());
        assertEquals(today() + " 08:30 145/88/72", listed().get(0));
        assertEquals("Borderline systolic hypertension", text(editor, R.id.tx_bpWarningMessage));
        assertEquals("Week achieved: 25.0%", text(editor, R.id.textView_reachedRate));
        assertTrue(text(editor, R.id.tvHeader), text(editor, R.id.tvHeader).contains(": 0"));
    }

    @Test
    public void listUploadsPendingDownloadsThenSyncsByVersion() {
        // One record that exists only locally and is not uploaded, and one that exists only on the
        // server.
        storeLocal(daysAgo(1) + " 07:00", 118, 76);
        Row elsewhere = uploadedElsewhere(daysAgo(2) + " 09:15", 131, 84);

        Activity list = openList();
        assertEquals(BP_refresh_swipe_list.class, list.getClass());
        // The stored server version is written once the sync completes, so its presence marks the
        // end of upload and download.
        waitUntil(() -> !db().getBPLastServerVersion().isEmpty());
        // Two server rows: the one from elsewhere plus the local one, now uploaded.
        assertEquals(2, BloodPressureFamily.records(user).rows.size());
        assertEquals(String.valueOf(BloodPressureFamily.records(user).version), db().getBPLastServerVersion());
        // Newest first: the local row of yesterday, with pulse 70, before the downloaded row of
        // two days ago, with pulse 66.
        assertEquals(List.of(daysAgo(1) + " 07:00 118/76/70", daysAgo(2) + " 09:15 131/84/66"), listed());
        assertEquals(2, ((ListView) list.findViewById(R.id.llallGroupItems)).getAdapter().getCount());
        // Index 1 is the older, downloaded record, which keeps the server's id.
        assertEquals(elsewhere.id, dao().getBloodPressureRecordByIntervalTime(userId(), null, null)[1].getServerId());

        // Added after the stored version, so only a newer sync can bring it; reopening the list
        // must fetch it and show its 150.
        uploadedElsewhere(today() + " 06:45", 150, 95);
        Activity again = openList();
        waitUntil(() -> listed().size() == 3);
        assertTrue(texts(again).toString(), texts(again).contains("150"));
    }

    @Test
    public void editFromListUpdatesTheServerRecord() {
        Row row = uploadedElsewhere(daysAgo(1) + " 10:00", 128, 82);
        Activity list = openList();
        waitUntil(() -> listed().size() == 1);
        ListView lv = list.findViewById(R.id.llallGroupItems);
        // Item click on the first visible row opens the editor in edit mode for that record.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Activity editor = next(list);
        assertEquals("Edit blood pressure", text(editor, R.id.textView1));
        ((BP_ThreeItemPicker) editor.findViewById(R.id.DatePicker_bp)).setItem(122 - 60, 79 - 20, 61 - 20);
        editor.findViewById(R.id.btnTitle).performClick();

        // Polls the live server row until the edit arrives.
        waitUntil(() -> "122".equals(row.fields.get("Systolic")));
        // The server marks an edited row "U".
        assertEquals("U", row.status);
        assertEquals("79", row.fields.get("Diastolic"));
        // The record time is left unchanged by the edit.
        assertEquals(daysAgo(1).replace('/', '-') + " 10:00", row.fields.get("RecordTime").substring(0, 16));
        // The local copy is then marked uploaded, giving 122/79/61 with the picked pulse.
        waitUntil(() -> dao().getNotUploadBloodPressureRecordCountByUserId(userId()) == 0);
        assertEquals(List.of(daysAgo(1) + " 10:00 122/79/61"), listed());
        // After saving, the editor starts the list screen.
        assertEquals(BP_refresh_swipe_list.class, next(editor).getClass());
    }

    @Test
    public void swipeDeletesOnTheServerAndPullRefreshes() {
        Row row = uploadedElsewhere(daysAgo(1) + " 10:00", 128, 82);
        Activity list = openList();
        // Also waits for the version, so the row's server id is known before it is deleted.
        waitUntil(() -> listed().size() == 1 && !db().getBPLastServerVersion().isEmpty());
        ListView lv = list.findViewById(R.id.llallGroupItems);
        shadowOf(Looper.getMainLooper()).idle();
        swipeDelete(lv, 0);
        // The server row is marked "D" rather than removed.
        waitUntil(() -> row.status.equals("D"));
        waitUntil(() -> listed().isEmpty());

        // Only a new sync can bring this row, so it shows whether the pull triggered one.
        uploadedElsewhere(today() + " 07:10", 119, 77);
        pullToRefresh(lv);
        waitUntil(() -> listed().size() == 1);
        // Waits until the adapter shows the row and the list's top padding is back at 0.
        waitUntil(() -> lv.getAdapter().getCount() == 1 && lv.getPaddingTop() == 0);
    }

    @Test
    public void chartDrawsTheRecordsOfEachRange() {
        // Today's reading falls in the week range; the one 40 days ago falls only in the
        // three-month range.
        storeLocal(today() + " 08:00", 141, 91);
        storeLocal(daysAgo(40) + " 08:00", 111, 71);
        Activity editor = openTile(3);
        editor.findViewById(R.id.ivChart).performClick();
        Activity chart = next(editor);
        WebView web = chart.findViewById(R.id.webChart);
        // The chart page is loaded as data, so the wait is for the first loadDataWithBaseURL call.
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String week = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(week, week.contains("recordChart.js") && week.contains("DrawChart(") && week.contains("[6.0,141,'']"));
        // The week chart must leave out the 40-day-old systolic 111.
        assertTrue(week, !week.contains(",111,"));

        // The range button reloads the page synchronously, so no wait is needed before reading it.
        chart.findViewById(R.id.btn3m).performClick();
        String threeMonths = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(threeMonths, threeMonths.contains(",141,''") && threeMonths.contains(",111,''"));
        // An asset base URL lets the page's recordChart.js reference resolve from the app's
        // assets.
        assertEquals("file:///android_asset/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void colourMeaningPageLoadsItsAsset() throws Exception {
        Activity editor = openTile(3);
        editor.findViewById(R.id.linearLayout_note).performClick();
        Activity info = next(editor);
        String url = shadowOf((WebView) info.findViewById(R.id.wvnews_content)).getLastLoadedUrl();
        assertEquals("file:///android_asset/bp_colormean_en.htm", url);
        // Reads the asset itself to check that it exists and holds the 140 threshold text.
        assertTrue(new String(app().getAssets().open("bp_colormean_en.htm").readAllBytes()).contains("140"));
    }

    @Test
    public void shareSendsTheScreenshotThroughTheFileProvider() {
        // A registered handler for ACTION_CHOOSER, so that resolving the chooser intent finds an
        // app.
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "some.sharer";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), sharer);
        Activity editor = openTile(3);
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.ivShare).performClick();
        // The chooser wraps the real SEND intent, which carries the image as EXTRA_STREAM.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://tw.com.lanleto.fileprovider/files/shareimages/BP_Result.png", uri.toString());
        // The screenshot file must exist in files/shareimages and not be empty.
        assertTrue(new java.io.File(app().getFilesDir(), "shareimages/BP_Result.png").length() > 0);
    }

    // ---- rules ----

    @Test
    public void classOfAReading() {
        // Each triple is systolic, diastolic and the expected class; the first two pick the band,
        // for example 150/112 is severe while 150/95 is mild.
        String[][] cases = {{"118", "78", "Optimal"}, {"125", "70", "Normal"}, {"110", "85", "High normal"},
                {"145", "88", "Borderline systolic hypertension"}, {"185", "85", "Isolated systolic hypertension"},
                {"150", "95", "Mild hypertension"}, {"165", "95", "Moderate hypertension"}, {"150", "112", "Severe hypertension"}};
        for (String[] c : cases) {
            storeLocal(today() + " 09:00", Integer.parseInt(c[0]), Integer.parseInt(c[1]));
            int id = dao().getBloodPressureRecordNewestByUserId(userId()).getRecordId();
            // NewOrEdit false with a recordId opens the editor on that stored record, so the class
            // is computed from it.
            Intent edit = new Intent(app(), NewOrEditBloodPressure.class).putExtra("NewOrEdit", false).putExtra("recordId", id);
            Activity editor = Robolectric.buildActivity(NewOrEditBloodPressure.class, edit).setup().get();
            // The failure message names the reading that got the wrong class.
            assertEquals(c[0] + "/" + c[1], c[2], text(editor, R.id.tx_bpWarningMessage));
        }
    }

    @Test
    public void weekReachRate() {
        // With no records the rate is 0.0%, even before the reminder setting exists.
        assertEquals("Week achieved: 0.0%", text(openTile(3), R.id.textView_reachedRate));
        db().addOrUpdateReminderSetting("0", 4, 0);
        for (int i = 0; i < 3; i++) {
            // The hours "00" to "02" keep same-day records apart; digits stay single, so "0" + i
            // is always a valid hour.
            storeLocal(today() + " 0" + i + ":00", 120, 80);
        }
        // Eight days back lies outside the week, so with setting 4 the three records of today give
        // 75.0%.
        storeLocal(daysAgo(8) + " 09:00", 120, 80);
        assertEquals("Week achieved: 75.0%", text(openTile(3), R.id.textView_reachedRate));
        // Six of today's records give 100.0%, so the rate does not go past 100%.
        for (int i = 3; i < 6; i++) {
            storeLocal(today() + " 0" + i + ":00", 120, 80);
        }
        assertEquals("Week achieved: 100.0%", text(openTile(3), R.id.textView_reachedRate));
    }

    @Test
    public void versionSyncBringsNewAndChangedButNotDeletedRecords() {
        Row changed = uploadedElsewhere(daysAgo(3) + " 08:00", 130, 85);
        openList();
        waitUntil(() -> listed().size() == 1 && !db().getBPLastServerVersion().isEmpty());

        // Kept, so that the version read later includes the changes made below.
        BloodPressureFamily.BpRecords records = BloodPressureFamily.records(user);
        uploadedElsewhere(daysAgo(1) + " 08:00", 121, 81);
        Map<String, String> edit = new LinkedHashMap<>(changed.fields);
        edit.put("Systolic", "133");
        // A changed server row must reach the local copy, with systolic 133.
        records.change(changed, edit, "U");
        // A row added and at once deleted must not appear locally.
        records.change(uploadedElsewhere(daysAgo(2) + " 08:00", 170, 100), new LinkedHashMap<>(), "D");

        openList();
        // The sync is done when the local version matches the server's.
        waitUntil(() -> db().getBPLastServerVersion().equals(String.valueOf(records.version)));
        assertEquals(List.of(daysAgo(1) + " 08:00 121/81/66", daysAgo(3) + " 08:00 133/85/66"), listed());
    }

    @Test
    public void recordDeletedBeforeUploadIsNeverUploaded() {
        storeLocal(daysAgo(1) + " 07:00", 118, 76);
        // Opened directly, without the editor, so the list starts with only the local record.
        Intent back = new Intent(app(), BP_refresh_swipe_list.class).putExtra("NewOrEdit", false);
        Activity list = Robolectric.buildActivity(BP_refresh_swipe_list.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        swipeDelete(list.findViewById(R.id.llallGroupItems), 0);
        // The local deletion takes effect without waiting.
        assertTrue(listed().isEmpty());

        storeLocal(today() + " 07:00", 125, 80);
        openList();
        waitUntil(() -> !db().getBPLastServerVersion().isEmpty());
        // Only the later record reaches the server, and no record stays pending.
        assertEquals(1, BloodPressureFamily.records(user).rows.size());
        assertEquals("125", BloodPressureFamily.records(user).rows.values().iterator().next().fields.get("Systolic"));
        assertNull(dao().getNotUploadBloodPressureRecordByUserId(userId()));
    }
}
