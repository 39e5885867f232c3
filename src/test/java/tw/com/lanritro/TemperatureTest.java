/*
 * Drives the temperature screens in a simulated device and checks local storage, the fake server's
 * records and the text shown. Each test starts logged in through loggedIn(), seeds records either
 * locally with storeLocal (not uploaded yet) or on the server with uploadedElsewhere, then opens
 * the editor from the main page's tile and follows its buttons to the list, chart, share and value
 * page. Waits poll the local database or the server rows, because uploads and downloads finish
 * only after the click returns. listed() is the shared view of local rows, newest first, that most
 * assertions compare against.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.lanritro.BloodPressureTest.daysAgo;
import static tw.com.lanritro.BloodPressureTest.openTile;
import static tw.com.lanritro.BloodPressureTest.pickHour;
import static tw.com.lanritro.BloodPressureTest.text;
import static tw.com.lanritro.BloodPressureTest.today;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.landaNix.util.WheelView;
import com.meldarix.temperature.landaNix.picker.TemperatureFiveItemPicker;
import com.meldarix.temperature.landaNix.picker.TemperatureFourItemPicker;
import com.meldarix.temperature.ui.TemperatureChartActivity;
import com.meldarix.temperature.ui.TemperatureListActivity;
import com.meldarix.temperature.ui.TemperatureModifyActivity;
import com.meldarix.temperature.utility.TemperatureConstant;
import com.meldarix.temperature.ui.TemperatureNewActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import server.TemperatureFamily;
import tw.com.lanleto.R;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.TemperatureAPI;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.TemperatureDao;
import tw.com.meldarix.wghserieslibrary.entity.TemperatureRecord;

/** Temperature from the main page's tile: add, status, list and sync, edit, delete, chart, value page. */
public class TemperatureTest extends AppTest {
    /**
     * Account created in loggedIn() for each test; uploadedElsewhere and the assertions read this
     * account's server records through it.
     */
    private Account user;

    @Before
    public void loggedIn() {
        // Creates the account and stores it as logged in before any screen opens, so the tile
        // opens the main page's temperature editor rather than login.
        user = account("tpuser", "pw1234");
        storeLoggedInUser("tpuser", "pw1234");
        // The flag is static, so it outlives earlier tests in the same JVM; clearing it starts
        // each test with no upload marked in progress.
        TemperatureAPI.isRecordUploading = false;
    }

    private static TemperatureDao dao() {
        // Every read and write in this test goes through the same shared DAO that the screens use,
        // so a record stored here is what the editor and list load.
        return DatabaseProvider.getInstance().getTemperatureDao();
    }

    /** The listed records (newest first) as "yyyy/MM/dd HH:mm value location". */
    private static List<String> listed() {
        // Returns an empty list when the DAO gives null or no rows.
        List<String> out = new ArrayList<>();
        List<TemperatureRecord> all = dao().getAllTemperatureRecord();
        for (int i = 0; all != null && i < all.size(); i++) {
            TemperatureRecord r = all.get(i);
            // substring(0, 16) keeps "yyyy/MM/dd HH:mm" of the stored "yyyy/MM/dd HH:mm:ss.SSS";
            // the float value prints as Java formats it, so 37.40 becomes "37.4" and 36.95 stays
            // "36.95".
            out.add(r.getRecordTime().substring(0, 16) + " " + r.getValue() + " " + r.getLocation());
        }
        return out;
    }

    /** A record stored as the editor stores one not uploaded yet ("yyyy/MM/dd HH:mm"). */
    static void storeLocal(String time, float celsius, int location) {
        TemperatureRecord r = new TemperatureRecord();
        // Seconds and milliseconds are appended to match the stored time format; listed() cuts
        // them back off.
        r.setRecordTime(time + ":00.000");
        r.setValue(celsius);
        r.setLocation(location);
        r.setUnit(0);
        r.setMemo("");
        r.setAuto("N");
        r.setDeviceType("");
        r.setMacAddress("");
        // Server id -1 and update flag 1 leave the record pending, so
        // statusShowsLastRecordPendingCountAndWeekRate counts all three seeded records as not
        // uploaded.
        r.setServerId(-1);
        r.setUpdate(1);
        r.setStatus("A");
        r.setLastUpdate("");
        dao().insertTemperatureRecord(r);
    }

    /** A record another install of the account uploaded (as AddRecordV2 keeps it). */
    private Row uploadedElsewhere(String time, String degrees, int location) {
        Map<String, String> f = new LinkedHashMap<>();
        // The server form uses dashes and seconds, so "2024/01/02 09:15" becomes "2024-01-02
        // 09:15:00".
        f.put("RecordTime", time.replace('/', '-') + ":00");
        f.put("Degrees", degrees);
        // MeasureType carries the same place code that storeLocal stores as location.
        f.put("MeasureType", String.valueOf(location));
        f.put("MeasureUnit", "0");
        f.put("autoMeasure", "N");
        f.put("Memo", "other phone");
        f.put("MacAddress", "");
        f.put("DeviceType", "");
        // Returns the server row so tests can later read its id, status and fields as the app
        // changes them.
        return TemperatureFamily.records(user).add(server.store(), f);
    }

    @Test
    public void addByHandStoresUploadsAndShowsTheClass() {
        // Tile 6 opens the new-temperature editor, as the next line asserts.
        Activity editor = openTile(6);
        assertEquals(TemperatureNewActivity.class, editor.getClass());
        ((TemperatureFourItemPicker) editor.findViewById(R.id.picker_temp)).setItem(1, 3, 7, 4);
        pickHour(editor, R.id.textView_record_time, 8);
        editor.findViewById(R.id.btnTitle).performClick();

        // Saving uploads in the background; the pending count reaching zero marks the upload as
        // done.
        waitUntil(() -> dao().getNotUploadTemperatureRecordCount() == 0);
        Row row = TemperatureFamily.records(user).rows.values().iterator().next();
        // The server keeps dashes, so today's slashes are swapped before comparing the first 16
        // characters.
        assertEquals(today().replace('/', '-') + " 08:30", row.fields.get("RecordTime").substring(0, 16));
        assertEquals("37.40 1 N", row.fields.get("Degrees") + " " + row.fields.get("MeasureType") + " " + row.fields.get("autoMeasure"));
        // The local row keeps the server row's id after upload, linking the two.
        assertEquals(row.id, dao().getLastTemperatureRecordByDate().getServerId());
        assertEquals(List.of(today() + " 08:30 37.4 1"), listed());
        // 37.4 at place 1 is at or above that place's fever line (37.0, per the cases in the
        // Fahrenheit test), so the editor shows Fever.
        assertEquals("Fever", text(editor, R.id.tvTemperatureWarningMsg));
        assertEquals("Records not uploaded: 0", text(editor, R.id.textView_unupload_record));
    }

    @Test
    public void statusShowsLastRecordPendingCountAndWeekRate() {
        // Seeds a reminder setting for the week-rate text checked below.
        BloodPressureTest.db().addOrUpdateReminderSetting("3", 4, 0);
        storeLocal(daysAgo(8) + " 09:00", 36.5f, 0);
        storeLocal(today() + " 07:00", 36.8f, 1);
        storeLocal(today() + " 07:45", 37.9f, 0);
        Activity editor = openTile(6);
        // The editor opens on the latest record, 07:45, not on the one added earlier today or
        // eight days ago.
        assertEquals(today() + " 07:45", text(editor, R.id.textView_record_time));
        TemperatureFourItemPicker picker = editor.findViewById(R.id.picker_temp);
        // Place index then digits: place 0 with 3, 7, 9 reads "0 37.9", which is below place 0's
        // 38.0 fever line, hence Normal.
        assertEquals("0 37.9", picker.getONEIdx() + " " + picker.getTWOIdx() + picker.getTHREEIdx() + "." + picker.getFOURIdx());
        assertEquals("Normal", text(editor, R.id.tvTemperatureWarningMsg));
        assertEquals("Records not uploaded: 3", text(editor, R.id.textView_unupload_record));
        assertEquals("Week achieved: 50.0%", text(editor, R.id.textView_reachedRate));

        // a new value saved without picking a time is taken now, not at the last record's time
        SimpleDateFormat minute = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        // Reading the minute before and after saving covers a minute boundary crossed during the
        // click, so either minute is accepted.
        String before = minute.format(new Date());
        picker.setItem(0, 3, 6, 9);
        editor.findViewById(R.id.btnTitle).performClick();
        List<String> now = List.of(before + " 36.9 0", minute.format(new Date()) + " 36.9 0");
        assertTrue(listed().toString(), listed().contains(now.get(0)) || listed().contains(now.get(1)));
    }

    /**
     * The list is reached as a user would: tile, then the list icon.
     */
    private Activity openList() {
        Activity editor = openTile(6);
        editor.findViewById(R.id.ivList).performClick();
        return next(editor);
    }

    private static ListView listView(Activity list) {
        return list.findViewById(R.id.listView_temperature_history);
    }

    @Test
    public void listUploadsPendingThenDownloadsAndSyncs() {
        storeLocal(daysAgo(1) + " 07:00", 36.6f, 0);
        Row elsewhere = uploadedElsewhere(daysAgo(2) + " 09:15", "37.20", 1);
        Activity list = openList();
        assertEquals(TemperatureListActivity.class, list.getClass());
        // The stored version is written only after a sync, so a non-empty value marks the sync as
        // finished.
        waitUntil(() -> !dao().getTemperatureRecordLastVersion().isEmpty());
        assertEquals(2, TemperatureFamily.records(user).rows.size());
        // After the sync the local version equals the server's version counter.
        assertEquals(String.valueOf(TemperatureFamily.records(user).version), dao().getTemperatureRecordLastVersion());
        // Newest first: yesterday's local record, then the server's two-day-old one, whose "37.20"
        // is stored as 37.2.
        assertEquals(List.of(daysAgo(1) + " 07:00 36.6 0", daysAgo(2) + " 09:15 37.2 1"), listed());
        // Index 1 is the downloaded record, which keeps the server row's id.
        assertEquals(elsewhere.id, dao().getAllTemperatureRecord().get(1).getServerId());
        assertEquals(2, listView(list).getAdapter().getCount());

        // A record added on the server after the first sync must arrive when the list is opened
        // again.
        uploadedElsewhere(today() + " 06:45", "38.50", 0);
        Activity again = openList();
        waitUntil(() -> listed().size() == 3);
        // The list row shows the value with one decimal and the Celsius sign, so "38.50" appears
        // as "38.5°C".
        assertTrue(texts(again).toString(), texts(again).contains("38.5°C"));
    }

    @Test
    public void editFromListUpdatesTheServerRecord() {
        Row row = uploadedElsewhere(daysAgo(1) + " 10:00", "36.90", 0);
        Activity list = openList();
        waitUntil(() -> listed().size() == 1);
        ListView lv = listView(list);
        // Clicking the first row opens the edit screen for that record.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Activity editor = next(list);
        assertEquals("Edit temperature", text(editor, R.id.textView1));
        ((TemperatureFourItemPicker) editor.findViewById(R.id.picker_temp)).setItem(1, 3, 8, 2);
        pickHour(editor, R.id.textView_record_time, 11);
        editor.findViewById(R.id.btnTitle).performClick();

        // Waits for the server row itself to take the new value 38.2 from picker digits 3, 8, 2.
        waitUntil(() -> "38.20".equals(row.fields.get("Degrees")));
        // The edit changes the existing server row, marked U, and moves it to place 1.
        assertEquals("U 1", row.status + " " + row.fields.get("MeasureType"));
        assertEquals(daysAgo(1).replace('/', '-') + " 11:30", row.fields.get("RecordTime").substring(0, 16));
        waitUntil(() -> dao().getNotUploadTemperatureRecordCount() == 0);
        assertEquals(List.of(daysAgo(1) + " 11:30 38.2 1"), listed());
        // After saving, the editor goes back to the list.
        assertEquals(TemperatureListActivity.class, next(editor).getClass());
    }

    @Test
    public void swipeDeletesOnTheServerAndPullRefreshes() {
        Row row = uploadedElsewhere(daysAgo(1) + " 10:00", "36.90", 0);
        Activity list = openList();
        // Both the download and the stored version are awaited, so the swipe acts on a synced
        // record with a server id.
        waitUntil(() -> listed().size() == 1 && !dao().getTemperatureRecordLastVersion().isEmpty());
        ListView lv = listView(list);
        // Top padding is read before any refresh so the end of the pull-to-refresh can be detected
        // by its return to this value.
        int padding = lv.getPaddingTop();
        // Lets pending layout and messages run so the row exists before it is swiped.
        shadowOf(Looper.getMainLooper()).idle();
        BloodPressureTest.swipeDelete(lv, 0);
        // Deleting a synced record marks its server row D before the local row disappears.
        waitUntil(() -> row.status.equals("D"));
        waitUntil(() -> listed().isEmpty());

        uploadedElsewhere(today() + " 07:10", "37.00", 1);
        BloodPressureTest.pullToRefresh(lv);
        waitUntil(() -> listed().size() == 1);
        // The refresh is over when the adapter holds the new record and the top padding is back to
        // the value read earlier.
        waitUntil(() -> lv.getAdapter().getCount() == 1 && lv.getPaddingTop() == padding);
    }

    /** A finger's tap on the view, delivered through the window as the screen gets it. */
    static void tap(View view) {
        // Location in the window, not in the parent, because the events go to the root view.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Taps the centre of the view.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down at the same point is a tap, not a drag; idling the main looper then
        // runs the click it triggers.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chartShowsTheRangesAndDownloadsWhatTheServerHolds() {
        // Two records today at places 0 and 1 stay local; a third on the server at place 0 is only
        // on the chart after the download.
        storeLocal(today() + " 08:00", 36.5f, 0);
        storeLocal(today() + " 09:00", 37.8f, 1);
        uploadedElsewhere(today() + " 20:00", "38.00", 0);
        Activity editor = openTile(6);
        editor.findViewById(R.id.ivChart).performClick();
        Activity chart = next(editor);
        assertEquals(TemperatureChartActivity.class, chart.getClass());
        // message() returns "" while no dialog is up, so this waits until the download question is
        // shown.
        waitUntil(() -> message(ShadowDialog.getLatestDialog()).startsWith("Downloading"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading the records of this period from the server takes about 1 s. Download them?", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> listed().size() == 3);
        assertEquals(today(), text(chart, R.id.tvDate));
        // The chart opens on today at place 0: 36.5 and 38.0 give 37.25, shown as 37.3, with
        // highest 38.0 and lowest 36.5.
        assertEquals("Average:37.3 Highest:38.0 Lowest:36.5", stats(chart));

        chart.findViewById(R.id.btnTitle).performClick();
        // Item 1 of the place menu switches to place 1, where only the 37.8 record is.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("Forehead temperature", text(chart, R.id.textView1));
        assertEquals("Average:37.8 Highest:37.8 Lowest:37.8", stats(chart));

        chart.findViewById(R.id.btn_weekly).performClick();
        String week = text(chart, R.id.tvDate);
        tap(chart.findViewById(R.id.llLeft));
        Calendar c = Calendar.getInstance();
        // Going back seven days and then to Sunday gives the first day of last week, the week the
        // left arrow should show.
        c.add(Calendar.DATE, -7);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(c.getTime()), text(chart, R.id.tvDate).substring(0, 10));
        // Last week has no records, so all three figures are zero.
        assertEquals("Average:0.0 Highest:0.0 Lowest:0.0", stats(chart));
        tap(chart.findViewById(R.id.llRight));
        assertEquals(week, text(chart, R.id.tvDate));
        chart.findViewById(R.id.btn_monthly).performClick();
        // The monthly label is the current month as "yyyy-MMM" in US English.
        assertEquals(new SimpleDateFormat("yyyy-MMM", Locale.US).format(new Date()), text(chart, R.id.tvDate));
    }

    static String message(Dialog dialog) {
        // Null for a missing dialog or a dialog without the message view, and both read as "".
        TextView tv = dialog == null ? null : dialog.findViewById(R.id.tvMessage);
        return tv == null ? "" : tv.getText().toString();
    }

    private static String stats(Activity chart) {
        return text(chart, R.id.tvAvg) + " " + text(chart, R.id.tvMax) + " " + text(chart, R.id.tvMin);
    }

    @Test
    public void valuePageAndShare() throws Exception {
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "some.sharer";
        // Registers an app for the chooser intent so the share button has a target and starts the
        // chooser.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), sharer);
        storeLocal(today() + " 07:00", 38.4f, 0);
        Activity editor = openTile(6);
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.ivShare).performClick();
        // The chooser wraps the send intent in EXTRA_INTENT; its stream is the saved result image
        // offered through the file provider.
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://tw.com.lanleto.fileprovider/files/shareimages/Temperature_Result.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Tapping the warning text opens the page that explains the temperature ranges.
        editor.findViewById(R.id.tvTemperatureWarningMsg).performClick();
        Activity page = next(editor);
        assertEquals("file:///android_asset/temp_colormean/temp_colormean_celsius_en.htm",
                shadowOf((WebView) page.findViewById(R.id.wv_tips)).getLastLoadedUrl());
        // The loaded asset is read back to check that its content mentions the 38.0 line.
        assertTrue(new String(app().getAssets().open("temp_colormean/temp_colormean_celsius_en.htm").readAllBytes()).contains("38.0"));
    }

    // ---- rules ----

    /** Drags the wheel by whole items (positive: to later items), as a finger does. */
    static void drag(WheelView wheel, int items) {
        // One item is taken as a fifth of the wheel's height.
        int h = wheel.getHeight() / 5;
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving the finger up by that many items scrolls toward later items; 400 ms between
        // events keeps it a slow drag.
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, y - items * h, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y - items * h, 0));
        // Two seconds of simulated time let the wheel settle on an item after the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void fahrenheitIsStoredInCelsiusAndTheFeverLineDependsOnThePlace() {
        // Unit 1 makes the editor use the five-wheel Fahrenheit picker, as the °F label checks.
        app().getSharedPreferences("MeasureUnit", 0).edit().putInt("temperatureUnit", 1).commit();
        Activity editor = openTile(6);
        assertEquals("°F", text(editor, R.id.tvUnit));
        TemperatureFiveItemPicker picker = editor.findViewById(R.id.picker_temp2);
        // Place 0 and digits 1, 0, 0, 4 give 100.4°F, and (100.4 − 32) / 1.8 = 38.0°C is what gets
        // stored.
        picker.setItem(0, 1, 0, 0, 4);
        editor.findViewById(R.id.btnTitle).performClick();
        assertEquals(38.0f, dao().getLastTemperatureRecordByDate().getValue(), 0.0001f);
        assertEquals("Fever", text(editor, R.id.tvTemperatureWarningMsg));
        waitUntil(() -> !TemperatureFamily.records(user).rows.isEmpty());
        // The server receives Celsius with two decimals, not the Fahrenheit value entered.
        assertEquals("38.00", TemperatureFamily.records(user).rows.values().iterator().next().fields.get("Degrees"));

        drag(picker.findViewById(R.id.wv_three), 2);
        // Dragging the third wheel by two items changes the shown value from 100.4 to 109.4 in
        // this test.
        assertEquals("0 109.4", picker.getONEIdx() + " " + picker.getTWOIdx() + picker.getTHREEIdx() + picker.getFOURIdx() + "." + picker.getFIVEIdx());

        // Each case is value, place and whether Fever is expected: place 0 turns to Fever at 38.0
        // and place 1 at 37.0.
        float[][] cases = {{37.9f, 0, 0}, {38.0f, 0, 1}, {36.9f, 1, 0}, {37.0f, 1, 1}};
        for (float[] c : cases) {
            storeLocal(daysAgo(-1) + " 09:00", c[0], (int) c[1]); // after the record saved now, whatever the hour
            // Opens the edit screen for the record just stored, found as the latest by date.
            Intent edit = new Intent(app(), TemperatureModifyActivity.class).putExtra(TemperatureConstant.RECORD_ID, dao().getLastTemperatureRecordByDate().getId());
            Activity modify = Robolectric.buildActivity(TemperatureModifyActivity.class, edit).setup().get();
            assertEquals(c[0] + " at " + c[1], c[2] == 1 ? "Fever" : "Normal", text(modify, R.id.tvTemperatureWarningMsg));
        }
        TemperatureFiveItemPicker shown = Robolectric.buildActivity(TemperatureModifyActivity.class, new Intent(app(), TemperatureModifyActivity.class)
                .putExtra(TemperatureConstant.RECORD_ID, dao().getLastTemperatureRecordByDate().getId())).setup().get().findViewById(R.id.picker_temp2);
        // The last case, 37.0°C at place 1, shows in Fahrenheit as place 1 with 37.0 × 1.8 + 32 =
        // 98.6, padded to three digits as 098.6.
        assertEquals("1 098.6", shown.getONEIdx() + " " + shown.getTWOIdx() + shown.getTHREEIdx() + shown.getFOURIdx() + "." + shown.getFIVEIdx());
    }

    @Test
    public void versionSyncBringsNewChangedAndDeletedRecords() {
        Row changed = uploadedElsewhere(daysAgo(3) + " 08:00", "36.80", 0);
        Row deleted = uploadedElsewhere(daysAgo(2) + " 08:00", "37.60", 1);
        openList();
        // First sync: both server records arrive and a version is stored.
        waitUntil(() -> listed().size() == 2 && !dao().getTemperatureRecordLastVersion().isEmpty());

        TemperatureFamily.TRecords records = TemperatureFamily.records(user);
        uploadedElsewhere(daysAgo(1) + " 08:00", "38.10", 0);
        Map<String, String> edit = new LinkedHashMap<>(changed.fields);
        edit.put("Degrees", "36.95");
        // Changes on the server after the first sync: one new record, one value edited to 36.95,
        // one deleted.
        records.change(changed, edit, "U");
        records.change(deleted, new LinkedHashMap<>(), "D");

        openList();
        // The second sync is done when the local version equals the server's new version.
        waitUntil(() -> dao().getTemperatureRecordLastVersion().equals(String.valueOf(records.version)));
        // Newest first: the new 38.1 record, then the edited one; the deleted one is gone.
        assertEquals(List.of(daysAgo(1) + " 08:00 38.1 0", daysAgo(3) + " 08:00 36.95 0"), listed());
    }

    @Test
    public void editOfARecordNeverUploadedAddsIt() {
        storeLocal(daysAgo(1) + " 10:00", 36.9f, 0);
        // Builds the list directly instead of through the tile, with the extra set to false.
        Intent back = new Intent(app(), TemperatureListActivity.class).putExtra("NewOrEdit", false);
        ListView lv = listView(Robolectric.buildActivity(TemperatureListActivity.class, back).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // The list activity is the list view's context, which is what the next screen is started
        // from.
        Activity editor = next((Activity) lv.getContext());
        ((TemperatureFourItemPicker) editor.findViewById(R.id.picker_temp)).setItem(0, 3, 7, 5);
        editor.findViewById(R.id.btnTitle).performClick();

        waitUntil(() -> dao().getNotUploadTemperatureRecordCount() == 0);
        Row row = TemperatureFamily.records(user).rows.values().iterator().next();
        // A record never uploaded is added as a new server row, marked A, with the edited value
        // 37.5, rather than changed.
        assertEquals("37.50 A", row.fields.get("Degrees") + " " + row.status);
        assertEquals(row.id, dao().getLastTemperatureRecordByDate().getServerId());
    }

    @Test
    public void recordDeletedBeforeUploadIsNeverUploaded() {
        storeLocal(daysAgo(1) + " 07:00", 36.6f, 0);
        Intent back = new Intent(app(), TemperatureListActivity.class).putExtra("NewOrEdit", false);
        Activity list = Robolectric.buildActivity(TemperatureListActivity.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BloodPressureTest.swipeDelete(listView(list), 0);
        // Deleting a record that was never uploaded removes it locally at once, with no server
        // round trip to wait for.
        assertTrue(listed().isEmpty());

        storeLocal(today() + " 07:00", 37.1f, 0);
        openList();
        waitUntil(() -> !dao().getTemperatureRecordLastVersion().isEmpty());
        // Only the later record reaches the server; the one deleted first is never sent.
        assertEquals(1, TemperatureFamily.records(user).rows.size());
        assertEquals(List.of(today() + " 07:00 37.1 0"), listed());
    }

    /** A day of this week (Sunday to Saturday) other than today, "yyyy/MM/dd". */
    static String otherDayOfThisWeek() {
        Calendar week = Calendar.getInstance();
        // Moves to this week's Sunday; if that is today, Monday is taken instead, so the day is
        // never today.
        week.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        if (today().equals(day(week))) {
            week.add(Calendar.DATE, 1);
        }
        return day(week);
    }

    /** A day of this month outside this week, "yyyy/MM/dd". */
    static String dayOfThisMonthOutsideTheWeek() {
        Calendar month = Calendar.getInstance();
        // Starts from the first of the month, which lies outside this week when it comes before
        // this week's Sunday.
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar sunday = Calendar.getInstance();
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        if (!month.before(sunday)) {
            // Otherwise the first falls inside this week, so the month's last day, at least the
            // 28th, is outside it.
            month.set(Calendar.DAY_OF_MONTH, month.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        return day(month);
    }

    @Test
    public void chartAveragesEachDayOfTheWeekAndMonth() {
        // Place 0 today: 36.0 and 37.0; the 40.0 at place 1 is left out of the place-0 figures.
        storeLocal(today() + " 08:00", 36.0f, 0);
        storeLocal(today() + " 20:00", 37.0f, 0);
        storeLocal(today() + " 21:00", 40.0f, 1);
        storeLocal(otherDayOfThisWeek() + " 08:00", 38.0f, 0);
        storeLocal(dayOfThisMonthOutsideTheWeek() + " 08:00", 39.0f, 0);
        Activity chart = Robolectric.buildActivity(TemperatureChartActivity.class).setup().get();
        // The day view gives (36.0 + 37.0) / 2 = 36.5, highest 37.0, lowest 36.0.
        assertEquals("Average:36.5 Highest:37.0 Lowest:36.0", stats(chart));
        chart.findViewById(R.id.btn_weekly).performClick();
        // The week uses each day's average: today 36.5 and the other day 38.0 give 37.25, shown as
        // 37.3, so the lowest is 36.5, not 36.0.
        assertEquals("Average:37.3 Highest:38.0 Lowest:36.5", stats(chart));
        chart.findViewById(R.id.btn_monthly).performClick();
        // The month adds 39.0: (36.5 + 38.0 + 39.0) / 3 = 37.83, shown as 37.8, highest 39.0,
        // lowest 36.5.
        assertEquals("Average:37.8 Highest:39.0 Lowest:36.5", stats(chart));
    }

    private static String day(Calendar c) {
        // Same "yyyy/MM/dd" form as the record times given to storeLocal.
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(c.getTime());
    }
}
