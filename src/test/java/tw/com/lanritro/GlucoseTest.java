/*
 * Covers the blood-glucose pages reached from tile 4 of the main page: the editor, the swipe list,
 * the chart and the help page. Tests arrange data in two places. storeLocal writes rows straight
 * into the local database as not yet uploaded, and uploadedElsewhere adds rows to the simulated
 * server's record set for the same account. Opening the list starts a sync that uploads pending
 * rows, downloads changes and stores the server's version. Tests wait for that version and for
 * listed() to match before they act or assert. The unit preference set with useMmol decides
 * whether the pickers and list use mg/dL or mmol/L, while values are stored in mg/dL.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.lanritro.BloodPressureTest.daysAgo;
import static tw.com.lanritro.BloodPressureTest.db;
import static tw.com.lanritro.BloodPressureTest.openTile;
import static tw.com.lanritro.BloodPressureTest.pickHour;
import static tw.com.lanritro.BloodPressureTest.pullToRefresh;
import static tw.com.lanritro.BloodPressureTest.swipeDelete;
import static tw.com.lanritro.BloodPressureTest.text;
import static tw.com.lanritro.BloodPressureTest.today;
import static tw.com.lanritro.BloodPressureTest.userId;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.landaNix.picker.GLU_FourItemPicker;
import com.zendarel.service.GetBGRecordSyncService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.Account;
import server.BloodPressureFamily.Row;
import server.BloodSugarFamily;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.BloodGlucoseDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;

/** Blood glucose from the main page's tile: add, edit, list and sync, delete, chart, help page. */
public class GlucoseTest extends AppTest {

    /**
     * Wheel positions of the meal-period picker; adding 13 gives the stored period code (13, 14,
     * 15).
     */
    private static final int FASTING = 0, BEFORE_MEAL = 1, AFTER_MEAL = 2;

    /**
     * Server-side account whose glucose record set is edited and inspected directly.
     */
    private Account user;

    @Before
    public void loggedIn() {
        // The account is created on the server first, then the same credentials are stored as the
        // logged-in user.
        user = account("gluser", "pw1234");
        storeLoggedInUser("gluser", "pw1234");
    }

    private static BloodGlucoseDao dao() {
        return DatabaseProvider.getInstance().getBloodGlucoseDao();
    }

    private static void useMmol(boolean mmol) {
        // 1 selects mmol/L and 0 mg/dL. commit writes synchronously, so an activity opened right
        // after already reads the new unit.
        app().getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE).edit().putInt("gluUnit", mmol ? 1 : 0).commit();
    }

    /** The user's listed records (newest first), as "date period value". */
    private static List<String> listed() {
        // Reads all of the user's records with both interval bounds null, so deleted rows must
        // already be gone from this query for the tests' expected lists to hold.
        List<String> out = new ArrayList<>();
        BloodGlucoseData[] records = dao().getBloodGlucoseRecordByIntervalTime(userId(), null, null);
        // A null result counts as no records and yields an empty list.
        for (int i = 0; records != null && i < records.length; i++) {
            // The first 16 characters keep the date and hours:minutes and drop the stored seconds
            // and milliseconds.
            out.add(records[i].getDate().substring(0, 16) + " " + records[i].getMeasurePeriodIndexString() + " " + records[i].getGLU());
        }
        return out;
    }

    /** Turns the meal-period wheel as a finger would (the wheel reports the change). */
    private static void pickPeriod(Activity editor, int position) {
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand
        // with the old and new positions.
        NumberPicker wheel = editor.findViewById(R.id.wv_time);
        int old = wheel.getValue();
        wheel.setValue(position);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, position);
    }

    /** Enters a value on the four-digit wheel, e.g. 1,0,8,0 for 108 or 0,0,5,6 for 5.6. */
    private static void enter(Activity editor, int hundreds, int tens, int ones, int tenths) {
        ((GLU_FourItemPicker) editor.findViewById(R.id.DatePicker_glu)).setItem(hundreds, tens, ones, tenths);
    }

    private static void save(Activity editor) {
        // The title bar's button is what saves the editor's values.
        editor.findViewById(R.id.btnTitle).performClick();
    }

    /** A record stored as the editor stores one that is not uploaded yet (mg/dL). */
    private static void storeLocal(String date, int period, int mg) {
        BloodGlucoseData r = new BloodGlucoseData();
        r.setUserId(userId());
        // Tests pass "date HH:mm"; seconds and milliseconds are added to match the stored date
        // format.
        r.setDate(date + ":00.000");
        // Period codes are offsets from 13: fasting 13, before meal 14, after meal 15.
        r.setMeasurePeriod(String.valueOf(13 + period));
        r.setGLU(String.valueOf(mg));
        r.setRemark("");
        r.setUpdateFlag(1);
        r.setStatus("A");
        r.setAutoMeasure("N");
        r.setMacAddress("");
        r.setDeviceType("");
        r.setLastUpdate("");
        // Inserted without a server id, so the next list sync has to upload it.
        dao().insertBloodGlucoseRecord(r);
    }

    /** A record another install of the same account uploaded (as AddRecordV2 keeps it). */
    private Row uploadedElsewhere(String time, int period, int mg) {
        Map<String, String> f = new LinkedHashMap<>();
        // Server times use dashes and carry seconds, so "yyyy/MM/dd HH:mm" becomes "yyyy-MM-dd
        // HH:mm:00".
        f.put("RecordTime", time.replace('/', '-') + ":00");
        f.put("BSType#", String.valueOf(13 + period));
        f.put("Consistency", String.valueOf(mg));
        f.put("Memo", "other phone");
        f.put("autoMeasure", "N");
        // Adding the row advances the server version, which the app's version sync then has to
        // catch up with.
        return BloodSugarFamily.records(user).add(server.store(), f);
    }

    private Activity openList() {
        Activity editor = openTile(4);
        editor.findViewById(R.id.ivList).performClick();
        // Returns the activity started by the list icon, which is the one the sync runs in.
        return next(editor);
    }

    // ---- jobs ----

    @Test
    public void addByHandStoresAndUploads() {
        // The stored reminder setting is what the week-achieved figure at the end of this test is
        // measured against.
        db().addOrUpdateReminderSetting("1", 2, 0);
        Activity editor = openTile(4);
        assertEquals(NewOrEditBloodglucose2.class, editor.getClass());
        enter(editor, 1, 0, 8, 0);
        pickPeriod(editor, FASTING);
        pickHour(editor, R.id.tv_Date, 7);
        save(editor);

        // Saving stores the record locally and uploads it; once nothing is pending, the server
        // holds exactly this one row.
        waitUntil(() -> dao().getNotUploadBloodGlucoseRecordCountByUserId(userId()) == 0);
        Row row = BloodSugarFamily.records(user).rows.values().iterator().next();
        assertEquals(today().replace('/', '-') + " 07:30", row.fields.get("RecordTime").substring(0, 16));
        assertEquals("13 108", row.fields.get("BSType#") + " " + row.fields.get("Consistency"));
        // After upload the local record keeps the server row's id, which later edits and deletes
        // use.
        assertEquals(row.id, dao().getBloodGlucoseRecordNewestByUserId(userId()).getServerId());
        assertEquals(List.of(today() + " 07:30 13 108"), listed());
        // Fasting 108 falls in 100–125, so the editor shows the prediabetes message.
        assertEquals("Prediabetes range", text(editor, R.id.tx_gluWarningMessage));
        assertEquals("Week achieved: 50.0%", text(editor, R.id.textView_reachedRate));
    }

    @Test
    public void listUploadsPendingDownloadsThenSyncsByVersion() {
        storeLocal(daysAgo(1) + " 07:00", FASTING, 95);
        uploadedElsewhere(daysAgo(2) + " 12:40", AFTER_MEAL, 150);

        Activity list = openList();
        assertEquals(GLU_refresh_swipe_list.class, list.getClass());
        // A non-empty stored version means the sync has finished both directions.
        waitUntil(() -> !db().getGLULastServerVersion().isEmpty());
        assertEquals(2, BloodSugarFamily.records(user).rows.size());
        // The local 95 was uploaded and the server's 150 downloaded, and the list runs newest
        // first.
        assertEquals(List.of(daysAgo(1) + " 07:00 13 95", daysAgo(2) + " 12:40 15 150"), listed());
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("Fasting", "After meal", "150")));

        uploadedElsewhere(today() + " 06:45", BEFORE_MEAL, 99);
        Activity again = openList();
        waitUntil(() -> listed().size() == 3);
        // The new server row must come down on the next list opening, after which the stored
        // version equals the server's current one.
        assertEquals(String.valueOf(BloodSugarFamily.records(user).version), db().getGLULastServerVersion());
        assertTrue(texts(again).toString(), texts(again).contains("99"));
    }

    @Test
    public void editFromListUpdatesTheServerRecord() {
        Row row = uploadedElsewhere(daysAgo(1) + " 10:00", BEFORE_MEAL, 128);
        Activity list = openList();
        waitUntil(() -> listed().size() == 1);
        ListView lv = list.findViewById(R.id.llallGroupItems);
        // Clicking the single row opens that record in the editor.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Activity editor = next(list);
        assertEquals("Edit blood glucose", text(editor, R.id.textView1));
        enter(editor, 1, 6, 2, 0);
        pickPeriod(editor, AFTER_MEAL);
        save(editor);

        // The edit goes to the existing server row, as status U with period 15, instead of adding
        // a new row.
        waitUntil(() -> "162".equals(row.fields.get("Consistency")));
        assertEquals("U 15", row.status + " " + row.fields.get("BSType#"));
        waitUntil(() -> dao().getNotUploadBloodGlucoseRecordCountByUserId(userId()) == 0);
        assertEquals(List.of(daysAgo(1) + " 10:00 15 162"), listed());
        // After saving an edit the editor returns to the list.
        assertEquals(GLU_refresh_swipe_list.class, next(editor).getClass());
    }

    @Test
    public void swipeDeletesOnTheServerAndPullRefreshes() {
        Row row = uploadedElsewhere(daysAgo(1) + " 10:00", FASTING, 90);
        Activity list = openList();
        waitUntil(() -> listed().size() == 1 && !db().getGLULastServerVersion().isEmpty());
        ListView lv = list.findViewById(R.id.llallGroupItems);
        // Running pending main-looper work lays out the list so the swipe has a row to act on.
        shadowOf(Looper.getMainLooper()).idle();
        swipeDelete(lv, 0);
        // A swipe marks the server row D and removes the record from the local list.
        waitUntil(() -> row.status.equals("D") && listed().isEmpty());

        uploadedElsewhere(today() + " 07:10", FASTING, 97);
        // Pull-to-refresh must fetch the row added after the delete, in both the database and the
        // list's adapter.
        pullToRefresh(lv);
        waitUntil(() -> listed().size() == 1 && lv.getAdapter().getCount() == 1);
    }

    @Test
    public void chartDrawsEachMealStateAndRange() {
        // Five records are arranged: today's and two-days-old fasting values fall in the default
        // view; the before-meal 98 belongs to another chart; the 70-day-old 88 lies outside the
        // default range; and the 133 row is deleted on the server below.
        storeLocal(today() + " 07:00", FASTING, 104);
        storeLocal(daysAgo(3) + " 11:00", BEFORE_MEAL, 98);
        uploadedElsewhere(daysAgo(2) + " 07:00", FASTING, 92);
        uploadedElsewhere(daysAgo(70) + " 07:00", FASTING, 88);
        Row deleted = uploadedElsewhere(daysAgo(5) + " 07:00", FASTING, 133);
        Activity list = openList();
        waitUntil(() -> listed().size() == 5 && !db().getGLULastServerVersion().isEmpty());
        // The deletion is applied after the first sync, so only a version-based refresh can remove
        // the 133 row locally.
        BloodSugarFamily.records(user).change(deleted, new LinkedHashMap<>(), "D");
        pullToRefresh(list.findViewById(R.id.llallGroupItems));
        waitUntil(() -> listed().size() == 4);

        Activity editor = openTile(4);
        editor.findViewById(R.id.ivChart).performClick();
        Activity chart = next(editor);
        WebView fasting = chart.findViewById(R.id.wvEmptyChart);
        waitUntil(() -> shadowOf(fasting).getLastLoadDataWithBaseURL() != null);
        String month = shadowOf(fasting).getLastLoadDataWithBaseURL().data;
        assertTrue(month, month.contains("recordChart.js") && month.contains(",104.0,") && month.contains(",92.0,"));
        // The default fasting chart must leave out the before-meal value, the 70-day-old value and
        // the deleted value.
        assertFalse(month, month.contains(",98.0,") || month.contains(",88.0,") || month.contains(",133.0,"));
        assertTrue(month, month.contains("'value':100,"));

        chart.findViewById(R.id.btn90).performClick();
        // The 90-day button widens the range so that the 70-day-old 88 appears.
        assertTrue(shadowOf(fasting).getLastLoadDataWithBaseURL().data.contains(",88.0,"));

        chart.findViewById(R.id.btnTitle).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        // The type dialog switches to the before-meal chart, which is drawn in its own WebView and
        // title.
        types.findViewById(R.id.btn_before).performClick();
        String before = shadowOf((WebView) chart.findViewById(R.id.wvBeforeChart)).getLastLoadDataWithBaseURL().data;
        assertTrue(before, before.contains(",98.0,") && !before.contains(",104.0,"));
        assertEquals("Before meal", text(chart, R.id.textView1));
    }

    @Test
    public void helpPageLoadsItsAsset() throws Exception {
        Activity editor = openTile(4);
        editor.findViewById(R.id.linearLayout_note).performClick();
        Activity info = next(editor);
        String url = shadowOf((WebView) info.findViewById(R.id.wvnews_content)).getLastLoadedUrl();
        assertEquals("file:///android_asset/glucose_colormean_en.htm", url);
        // Besides the asset URL, this checks that the packaged page exists and contains the 126
        // threshold.
        assertTrue(new String(app().getAssets().open("glucose_colormean_en.htm").readAllBytes()).contains("126"));
    }

    // ---- rules ----

    @Test
    public void unitConversion() {
        useMmol(true);
        Activity editor = openTile(4);
        assertEquals("mmol/L", text(editor, R.id.tvUnit));
        // 5.6 mmol/L entered on the wheels must be stored as 101 mg/dL.
        enter(editor, 0, 0, 5, 6);
        save(editor);
        assertEquals("101", dao().getBloodGlucoseRecordNewestByUserId(userId()).getGLU());
        GLU_FourItemPicker picker = editor.findViewById(R.id.DatePicker_glu);
        // The picker keeps showing the entered mmol value as 0, 0, 5, 6 after saving.
        assertEquals("0056", "" + picker.getONEIdx() + picker.getTWOIdx() + picker.getTHREEIdx() + picker.getFOURIdx());

        storeLocal(daysAgo(1) + " 09:00", AFTER_MEAL, 180);
        Activity list = Robolectric.buildActivity(GLU_refresh_swipe_list.class,
                new Intent(app(), GLU_refresh_swipe_list.class).putExtra("NewOrEdit", false)).setup().get();
        // The list converts stored mg/dL for display: 101 appears as 5.6 and 180 as 10.0.
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("5.6", "10.0")));

        useMmol(false);
        Activity mg = openTile(4);
        assertEquals("mg/dL", text(mg, R.id.tvUnit));
        picker = mg.findViewById(R.id.DatePicker_glu);
        // Switched back to mg/dL, the new editor starts from the last stored value, 101 shown as
        // 1, 0, 1, 0.
        assertEquals("1010", "" + picker.getONEIdx() + picker.getTWOIdx() + picker.getTHREEIdx() + picker.getFOURIdx());
    }

    @Test
    public void rangeClassPerMealState() {
        // Fasting boundaries: 99 is normal, 100 and 125 are in the prediabetes range, 126 is in
        // the diabetes range. Before-meal and after-meal values get no message.
        Object[][] cases = {{FASTING, 99, "Normal"}, {FASTING, 100, "Prediabetes range"}, {FASTING, 125, "Prediabetes range"},
                {FASTING, 126, "Diabetes range"}, {BEFORE_MEAL, 140, ""}, {AFTER_MEAL, 200, ""}};
        for (Object[] c : cases) {
            storeLocal(today() + " 09:00", (Integer) c[0], (Integer) c[1]);
            // Each case is stored as a new record and opened by id in edit mode, so the message
            // comes from the stored value.
            int id = dao().getBloodGlucoseRecordNewestByUserId(userId()).getRecordId();
            Intent edit = new Intent(app(), NewOrEditBloodglucose2.class).putExtra("NewOrEdit", false).putExtra("recordId", id);
            Activity editor = Robolectric.buildActivity(NewOrEditBloodglucose2.class, edit).setup().get();
            assertEquals(c[0] + " " + c[1], c[2], text(editor, R.id.tx_gluWarningMessage));
        }
    }

    @Test
    public void versionSyncBringsNewChangedAndDeletedRecords() {
        Row changed = uploadedElsewhere(daysAgo(3) + " 08:00", FASTING, 110);
        Row deleted = uploadedElsewhere(daysAgo(4) + " 08:00", FASTING, 120);
        openList();
        waitUntil(() -> listed().size() == 2 && !db().getGLULastServerVersion().isEmpty());

        // Changes are made through the same record set so that each one advances its version.
        BloodSugarFamily.BsRecords records = BloodSugarFamily.records(user);
        uploadedElsewhere(daysAgo(1) + " 08:00", AFTER_MEAL, 135);
        Map<String, String> edit = new LinkedHashMap<>(changed.fields);
        edit.put("Consistency", "104");
        records.change(changed, edit, "U");
        records.change(deleted, new LinkedHashMap<>(), "D");
        // A row added and deleted between two syncs must never appear locally.
        records.change(uploadedElsewhere(daysAgo(2) + " 08:00", FASTING, 170), new LinkedHashMap<>(), "D");

        openList();
        waitUntil(() -> db().getGLULastServerVersion().equals(String.valueOf(records.version)));
        // The sync must add the new 135, replace 110 with 104 and drop the deleted 120.
        assertEquals(List.of(daysAgo(1) + " 08:00 15 135", daysAgo(3) + " 08:00 13 104"), listed());
    }

    @Test
    public void syncServiceStoresTheRecordsThenTheirVersion() {
        uploadedElsewhere(daysAgo(1) + " 08:00", FASTING, 118);
        // The sync service is started directly, without any list screen.
        app().startService(new Intent(app(), GetBGRecordSyncService.class));
        runStartedServices();
        assertEquals(List.of(daysAgo(1) + " 08:00 13 118"), listed());
        // The version is stored only together with the records it covers.
        assertEquals(String.valueOf(BloodSugarFamily.records(user).version), db().getGLULastServerVersion());
    }

    @Test
    public void recordDeletedBeforeUploadIsNeverUploaded() {
        storeLocal(daysAgo(1) + " 07:00", FASTING, 99);
        Activity list = Robolectric.buildActivity(GLU_refresh_swipe_list.class,
                new Intent(app(), GLU_refresh_swipe_list.class).putExtra("NewOrEdit", false)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting a record that was never uploaded removes it locally at once.
        swipeDelete(list.findViewById(R.id.llallGroupItems), 0);
        assertTrue(listed().isEmpty());

        storeLocal(today() + " 07:00", FASTING, 101);
        openList();
        waitUntil(() -> !db().getGLULastServerVersion().isEmpty());
        // Only the later 101 reaches the server; the swiped 99 is never uploaded.
        assertEquals(1, BloodSugarFamily.records(user).rows.size());
        assertEquals("101", BloodSugarFamily.records(user).rows.values().iterator().next().fields.get("Consistency"));
        // Null means no local record is left waiting for upload.
        assertNull(dao().getNotUploadBloodGlucoseRecordByUserId(userId()));
    }
}
