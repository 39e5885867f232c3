/*
 * Drives the weight feature end to end under Robolectric, from logging in through the main page's
 * tile to the weight, list, chart, guide and body-data screens, then checks BMI, reach-rate, unit
 * and sync rules. Each test opens screens through the helpers, which keep the logged-in user's
 * local id in a static field that the database helpers read. Records come from the test server
 * store, from rulers moved on screen or straight from the local DAO as pending rows. Results are
 * read back from the local database, the server's records and the visible texts.
 */
package tw.com.lanritro;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainMenuHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.Account;
import server.WeightFamily;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.WeightRecordDao;
import tw.com.meldarix.wghserieslibrary.entity.WeightRecord;

/**
 * Weight from the main page's measure tile: add by the rulers, edit from the list, the
 * list's sync and swipe-delete, the chart, the scale guide and the body-data page; then the rules
 * they rest on.
 */
public class WeightTest extends AppTest {

    /**
     * The server-side account every test logs in as; member() rebuilds it before each test.
     */
    private Account user;
    /** The logged-in user's local id. */
    private static int uid;
    /** What the weight screen opened by itself on its first run. */
    private Intent firstRunGuide;

    /** 172 cm, 40 years, male; begins at 80 kg and 30 % body fat, aims at 70 kg and 22 %; weighs 4 times a week. */
    @Before
    public void member() {
        user = account("wuser", "pass1234");
        user.birthday = "1985-03-04";
        user.isMale = "1";
        // Height 172 cm is the one every BMI below is derived from, and the target weight 70 and
        // body fat 0.22 are what the chart draws as target lines.
        user.setPlan("Age", "40", "Height", "172", "StartDate", "2024-01-01T00:00:00", "EndDate", "2030-12-31T23:59:59",
                "FtWeight", "80", "TgWeight", "70", "CurWeight", "80", "FtBodyFat", "0.3", "TgBodyFat", "0.22", "CurBodyFat", "0.3");
        user.measureTimes[2] = 4;
    }

    // ---- jobs ----

    @Test
    public void addByRulersStoresAndUploads() {
        // 72.5 kg against 1.72 m gives 72.5 / 2.9584 = 24.506, shown as 24.5 in the overweight
        // band.
        Activity add = openWeight();
        drag(add, R.id.hsv_wgtWeightRuler, 72.5f);
        drag(add, R.id.hsv_wgtBodyFatRuler, 25f);
        assertTrue(texts(add).contains(bmi(add, "24.5", R.string.weight_over)));
        add.findViewById(R.id.btnTitle).performClick();
        // An update flag of 0 is what marks the row as uploaded; store() writes 1 for a row still
        // pending.
        waitUntil(() -> local() != null && local()[0].getUpdateFlag() == 0);

        WeightRecord rec = local()[0];
        assertEquals("72.5", rec.getWeight());
        assertEquals("25.0", rec.getBodyFat());
        // The local row carries the server id, which is how the uploaded record is found in the
        // server's map.
        WeightFamily.Weight sent = WeightFamily.of(user).byId.get(Integer.parseInt(rec.getServerID()));
        assertEquals("72.5", sent.values.get("Weight"));
        assertEquals("", sent.values.get("DeviceType")); // AddRecordV7: the record's own type (L10N sends "NP")
        // Saving also moves the plan's current values, with body fat turned back into a fraction
        // (25 % becomes 0.25).
        assertEquals("72.5", user.plan.get("CurWeight"));
        assertEquals("0.25", user.plan.get("CurBodyFat"));
        assertTrue(texts(add).toString(), texts(add).containsAll(asList(
                add.getString(R.string.week_achieved) + ": 25.0%", "BMR: 0" + add.getString(R.string.kcal))));
    }

    @Test
    public void editFromListUpdates() {
        // A day-old server record is the only one, so it is row 0 in the list once synced.
        WeightFamily.Weight w = WeightFamily.put(server.store(), user, daysAgo(1), "Weight", "75", "BodyFat", "28");
        Activity list = openList(openWeight());
        waitUntil(() -> local() != null);
        ListView rows = list.findViewById(R.id.llallGroupItems);
        rows.performItemClick(null, 0, 0);
        Activity edit = next(list);
        assertTrue(texts(edit).contains("Edit weight"));
        drag(edit, R.id.hsv_wgtWeightRuler, 74f);
        edit.findViewById(R.id.btnTitle).performClick();
        // The record keeps its server identity and is marked "U", and the untouched body fat still
        // goes up, rewritten as "28.0".
        waitUntil(() -> "74.0".equals(w.values.get("Weight")));
        assertEquals("U", w.status);
        assertEquals("28.0", w.values.get("BodyFat"));
        assertEquals(wgt_refresh_swipe_list.class, next(edit).getClass());
        // Editing must update in place: after the upload there is still a single local row.
        waitUntil(() -> local()[0].getUpdateFlag() == 0);
        assertEquals(1, local().length);
    }

    @Test
    public void listRefreshesAndSwipeDeletes() {
        WeightFamily.put(server.store(), user, daysAgo(2), "Weight", "76");
        Activity list = openList(openWeight());
        waitUntil(() -> local() != null);
        // Added after the list's first sync, so only the pull-to-refresh can bring it down; being
        // newer, it sits at row 0.
        WeightFamily.Weight newer = WeightFamily.put(server.store(), user, daysAgo(1), "Weight", "75.5"); // from another phone
        ListView rows = list.findViewById(R.id.llallGroupItems);
        pull(rows);
        waitUntil(() -> rows.getAdapter().getCount() == 2);
        swipeDelete(rows, 0);
        waitUntil(() -> rows.getAdapter().getCount() == 1);
        // Deleting row 0 removed the newer record on the server, leaving the older 76 kg one
        // locally.
        assertEquals("D", newer.status);
        assertEquals("76", local()[0].getWeight());
    }

    @Test
    public void chartDrawsSevenMeasuresWithTargets() throws Exception {
        Activity add = openWeight();
        drag(add, R.id.hsv_wgtWeightRuler, 72.5f);
        add.findViewById(R.id.btnTitle).performClick();
        // The chart is opened after the save, so its last point is the 72.5 just stored.
        add.findViewById(R.id.ivChart).performClick();
        Activity chart = next(add);
        // Focus is given by hand so the chart page sets itself up as it would on a device.
        chart.onWindowFocusChanged(true);
        WebView web = chart.findViewById(R.id.webViewChart);
        assertEquals("file:///android_asset/Chart0_en_us.html", shadowOf(web).getLastLoadedUrl());
        String draw = drawCall(web);
        // The weight view ends on the saved point and draws the plan's 70 kg target.
        assertTrue(draw, draw.contains(",72.5,'']]]") && draw.contains("[{'value':70, 'color':'#003399'}]"));
        assertTrue(draw, draw.contains("'name':'" + chart.getString(R.string.weight) + "(kg)'"));

        chart.findViewById(R.id.btnTitle).performClick();
        Dialog metrics = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.btn_weight, R.id.btn_water_rate, R.id.btn_muscle, R.id.btn_bone, R.id.btn_vfat, R.id.btn_protein}) {
            assertTrue(metrics.findViewById(id).isShown());
        }
        // Switching metric to body fat redraws with the 0.22 target as 22.0 %, showing percentages
        // rather than fractions.
        metrics.findViewById(R.id.btn_bodyfat).performClick();
        draw = drawCall(web);
        assertTrue(draw, draw.contains("[{'value':22.0, 'color':'#ff6600'}]") && draw.contains("'name':'" + chart.getString(R.string.bodyfat) + "(%)'"));
        // Week mode gives at most 31 day labels; month mode at least 89, one label a day as
        // counted by labels().
        assertTrue(labels(draw) <= 31);
        chart.findViewById(R.id.btnMonthMode).performClick();
        assertTrue(labels(drawCall(web)) >= 89);
        String page = asset("Chart0_en_us.html");
        assertTrue(page.contains("function DrawChart(style, xLabels, lines, lineStyles, assist, width, height)")
                && page.contains("function setChartSize(height, width)"));
    }

    @Test
    public void scaleGuideFirstRunAndOnTapAndBodyDataPage() throws Exception {
        Activity add = openWeight();
        // openWeight() captured this start, so the guide opens by itself on the first run.
        assertEquals(ManualScaleActivity.class.getName(), firstRunGuide.getComponent().getClassName());
        Activity guide = Robolectric.buildActivity(ManualScaleActivity.class, firstRunGuide).setup().get();
        assertEquals(4, ((Gallery) guide.findViewById(R.id.manual_gallery)).getAdapter().getCount());
        add.findViewById(R.id.relativeLayout_info).performClick();
        assertEquals(ManualScaleActivity.class, next(add).getClass());
        Activity again = reopen();
        // A second opening starts nothing, so the guide shows only once.
        assertNull(shadowOf(again).getNextStartedActivity());

        again.findViewById(R.id.relativeLayout_note).performClick();
        Activity info = next(again);
        WebView web = info.findViewById(R.id.wvnews_content);
        assertEquals("file:///android_asset/body_info_en.htm", shadowOf(web).getLastLoadedUrl());
        // Finishing the load makes the screen push the values into the page; the last setValue
        // fills cell "9_1_0" with the stored 0.0.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:setValue(\"9_1_0\",\" <B>0.0</B>\")", shadowOf(web).getLastLoadedUrl());
        String page = asset("body_info_en.htm");
        for (String cell : new String[]{"1_1_0", "2_4_3", "3_1_2", "4_2_3", "5_2_3", "6_1_4", "7_1_3", "8_2_3", "9_2_4"}) {
            assertTrue(cell, page.contains("id=\"" + cell + "\""));
        }
        assertTrue(asset("body_info_lb_en.htm").contains("Bone mass (lb)"));
    }

    // ---- rules ----

    @Test
    public void bmiAndBmr() {
        // Values are written as on the wire, body fat among them, and come back locally as
        // one-decimal strings.
        WeightFamily.put(server.store(), user, daysAgo(1), "Weight", "75", "BodyFat", "20", "BMR", "1500",
                "TotalBodyWater", "55", "SoftLeanMass", "55");
        Activity list = openList(openWeight());
        waitUntil(() -> local() != null);
        WeightRecord synced = local()[0];
        // 75 / 1.72² = 25.35, stored as 25.4.
        assertEquals("25.4", synced.getBMI()); // from the plan height, on the server
        assertEquals("20.0", synced.getBodyFat()); // a fraction on the wire
        assertEquals("55.0", synced.getWater());
        // Backing out of the list returns to the weight screen, which now shows the synced
        // record's BMI, BMR and MP.
        list.onBackPressed();
        Activity add = next(list);
        assertTrue(texts(add).toString(), texts(add).containsAll(asList(bmi(add, "25.4", R.string.weight_over),
                "BMR: 1500" + add.getString(R.string.kcal), "Metabolism power(MP): 20.0", "Your weight is above the healthy range.")));

        // Each drag recomputes the BMI line live: 50 kg gives 16.9 (under), 60 kg 20.3 (good), 85
        // kg 28.7 (obesity).
        drag(add, R.id.hsv_wgtWeightRuler, 50f);
        assertTrue(texts(add).contains(bmi(add, "16.9", R.string.weight_under)));
        drag(add, R.id.hsv_wgtWeightRuler, 60f);
        assertTrue(texts(add).containsAll(asList(bmi(add, "20.3", R.string.weight_good), "Your weight is in the healthy range.")));
        drag(add, R.id.hsv_wgtWeightRuler, 85f);
        assertTrue(texts(add).contains(bmi(add, "28.7", R.string.obesity)));

        // A zero weight is refused with a dialog and nothing new is stored.
        drag(add, R.id.hsv_wgtWeightRuler, 0f);
        add.findViewById(R.id.btnTitle).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Please enter a correct weight."));
        assertEquals(1, local().length);
    }

    @Test
    public void reachRateCountsThisWeekAgainstTheTarget() {
        Activity add = openWeight(); // 4 a week, from the login
        // No record this week, so 0 of the 4 weighings a week gives 0.0 %.
        assertTrue(texts(add).contains(reached(add, "0.0")));
        store(today(), "70");
        // Eight days back falls in last week, so only today's record counts: 1 of 4 is 25.0 %.
        store(daysAgo(8), "70"); // last week
        assertTrue(texts(reopen()).contains(reached(add, "25.0")));
        for (int i = 0; i < 4; i++) {
            store(today(), "70");
        }
        // Five records this week against four still reads 100.0, so the rate tops out there.
        assertTrue(texts(reopen()).contains(reached(add, "100.0")));
        // The rate follows the stored reminder setting: rewriting it with zeros brings the rate to
        // 0.0 even with five records this week.
        db().addOrUpdateReminderSetting("2", 0, 0);
        assertTrue(texts(reopen()).contains(reached(add, "0.0")));
    }

    @Test
    public void poundsShownAndKilogramsStored() {
        // The "SetWeight" value "1" switches display to pounds; the plan's 80 kg then shows as 80
        // × 2.20462 ≈ 176.4 lb.
        user.settings = new HashMap<>(Collections.singletonMap("SetWeight", "1"));
        Activity add = openWeight();
        assertTrue(texts(add).toString(), texts(add).containsAll(asList("176.4", add.getString(R.string.lb))));
        // In pound mode the ruler's units are pounds: 160 lb is about 72.57 kg, which gives BMI
        // 24.5 and is stored as 72.6 kg.
        drag(add, R.id.hsv_wgtWeightRuler, 160f);
        assertTrue(texts(add).contains(bmi(add, "24.5", R.string.weight_over)));
        add.findViewById(R.id.btnTitle).performClick();
        waitUntil(() -> local() != null && local()[0].getUpdateFlag() == 0);
        assertEquals("72.6", local()[0].getWeight());
        assertEquals("72.6", WeightFamily.of(user).byId.values().iterator().next().values.get("Weight"));
        Activity list = openList(add);
        assertTrue(texts(list).containsAll(asList("160.0", add.getString(R.string.lb))));
    }

    @Test
    public void versionSyncMergesAndDeletes() {
        // Two records already on the server before the phone has synced anything.
        WeightFamily.Weight a = WeightFamily.put(server.store(), user, daysAgo(3), "Weight", "77");
        WeightFamily.Weight b = WeightFamily.put(server.store(), user, daysAgo(2), "Weight", "76");
        Activity add = openWeight();
        // Written straight into the local database with update flag 1 and no server id, as an
        // offline save would be.
        store(daysAgo(1), "75"); // saved without a connection
        // Turning this on makes the upload go the way that sends "NP" as the device type, unlike
        // the empty type in addByRulersStoresAndUploads.
        CustomThemeHelper.getInstance().setSupportL10N(true);
        Activity list = openList(add);
        // the pending record goes up first (AddRecord_L10NV2), then the sync from version 0
        waitUntil(() -> local() != null && local().length == 3);
        assertEquals("NP", WeightFamily.of(user).byId.get(Integer.parseInt(local()[0].getServerID())).values.get("DeviceType"));
        // After syncing, the phone keeps the server's version number so the next sync asks only
        // for later changes.
        assertEquals(String.valueOf(WeightFamily.of(user).version), db().getMeasureLastServerVersion());

        WeightFamily.update(user, b, "Weight", "75.8");
        WeightFamily.remove(user, a);
        ListView rows = list.findViewById(R.id.llallGroupItems);
        pull(rows);
        waitUntil(() -> local().length == 2);
        // The changed record keeps its slot and is matched by server id, not added again.
        assertEquals("75.8", local()[1].getWeight()); // updated in place, by server id
        assertEquals(String.valueOf(WeightFamily.of(user).version), db().getMeasureLastServerVersion());

        // a delete the server refuses (the password changed elsewhere) logs out and keeps the record
        user.password = "changed";
        swipeDelete(rows, 0);
        String loggedOut = list.getString(R.string.cert_error);
        waitUntil(() -> texts(ShadowDialog.getLatestDialog()).contains(loggedOut));
        assertEquals(2, local().length);
        // The refused delete leaves the server record active and the local copy in place.
        assertEquals("A", WeightFamily.of(user).byId.get(Integer.parseInt(local()[0].getServerID())).status);
    }

    // ---- helpers ----

    /** Logs in on the login screen, taps the main page's measure tile: the weight screen (its first-run guide put aside). */
    private Activity openWeight() {
        // A fresh login screen; this and the screens after it are built each time, so every test
        // starts from logging in.
        Activity login = Robolectric.buildActivity(login.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText("wuser");
        ((EditText) login.findViewById(R.id.etPwd)).setText("pass1234");
        login.findViewById(R.id.tvLogin).performClick();
        // Login finishes asynchronously, so the next screen is awaited before reading it.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity main = next(login);
        SettingsTest.tile(main, MainMenuHelper.TAG_WEIGHT);
        Activity add = next(main);
        // Read only once logged in, since the database holds the user only then; local() and
        // store() depend on it.
        uid = db().getLoginUserInfo().getUserId();
        // Taking the started intent here removes it, so later next(add) calls see the screen the
        // test opens, not the guide.
        firstRunGuide = shadowOf(add).getNextStartedActivity();
        return add;
    }

    /** The list icon of the weight screen: the list, which uploads what is pending and syncs. */
    private static Activity openList(Activity add) {
        add.findViewById(R.id.ivList).performClick();
        Activity list = next(add);
        // Waits for the upload and sync behind the progress dialog to finish before the list is
        // used.
        waitUntil(() -> !((wgt_list) list).progressDialog.isShowing());
        return list;
    }

    /** A weight screen opened again (as after leaving it). */
    private static Activity reopen() {
        // The extra is what the screen is opened with to add a record rather than edit one.
        Intent intent = new Intent(app(), wgt_add.class).putExtra("NewOrEdit", true);
        return Robolectric.buildActivity(wgt_add.class, intent).setup().get();
    }

    /** Drags a ruler to a value (50 dp a unit) and lets go. */
    static void drag(Activity screen, int ruler, float value) {
        View v = screen.findViewById(ruler);
        // The scroll offset is value × 50 dp in pixels: 72.5 at density 1 is 3625 px.
        v.scrollTo(Math.round(value * 50 * screen.getResources().getDisplayMetrics().density), 0);
        // Letting go is what makes the ruler read its position; the 300 ms idle lets it settle and
        // update the texts.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Pulls the list down from its top and lets go. */
    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        // Starting at y 5 and moving to y 400 is a downward pull from the top, which triggers the
        // list's refresh.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    /** Swipes a row left, taps its Delete and confirms. */
    private static void swipeDelete(ListView list, int position) {
        // Lets layout finish so the row's child views have positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(position);
        // Starts 10 px inside the row's right edge and moves 200 px left, enough to reveal the
        // row's delete button.
        float x = row.getRight() - 10, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x - 200, y, 0));
        ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued delete work on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The DrawChart call the chart page gets once it starts loading. */
    private static String drawCall(WebView web) {
        // Starting the page load is what makes the chart screen send its DrawChart JavaScript,
        // which is then the last loaded URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, "file:///android_asset/Chart0_en_us.html", null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The BMI line: the value and its category. */
    private static String bmi(Activity screen, String value, int category) {
        // Built from the screen's own strings so the check holds in the test's locale.
        return screen.getString(R.string.bmi_value) + ":" + value + ", " + screen.getString(category);
    }

    /** The week's reach-rate line. */
    private static String reached(Activity screen, String percent) {
        return screen.getString(R.string.week_achieved) + ": " + percent + "%";
    }

    /** The number of day labels (one a day) in a DrawChart call. */
    private static int labels(String draw) {
        // The labels sit between the first "},[" and "],[[" of the call; their comma count plus
        // one is the day count.
        return draw.substring(draw.indexOf("},[") + 3, draw.indexOf("],[[")).split(",").length;
    }

    private static String asset(String name) throws Exception {
        try (InputStream in = app().getAssets().open(name)) {
            // Assets are read whole as UTF-8 text for substring checks.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Texts of every TextView in the dialog, gathered depth-first in view order.
     */
    private static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A record kept on the phone, not yet uploaded. */
    private static void store(String date, String weight) {
        // A row as an offline save leaves it: pending upload, no server id, every other measure
        // set to "0".
        WeightRecord r = new WeightRecord();
        r.setUserId(uid);
        // Local dates use slashes, so "2024-05-01 08:00:00" becomes "2024/05/01 08:00:00".
        r.setDate(date.replace('-', '/'));
        r.setWeight(weight);
        for (String zero : new String[]{"BodyFat", "WaistLine", "Buttock", "Bone", "Muscle", "Water", "Impedance",
                "BasalMetabolism", "VisceralFatLevel", "Protein", "PhysicalAge", "MetabolismPower", "MuscleRate",
                "BodyFatWeight", "BMI"}) {
            try {
                // Each name maps to a set…(String) setter; a missing one fails the test rather
                // than storing a partial row.
                WeightRecord.class.getMethod("set" + zero, String.class).invoke(r, "0");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        r.setUpdateFlag(1);
        r.setServerID("");
        r.setStatus("A");
        r.setAutoMeasure("N");
        r.setMacAddress("");
        r.setDeviceType("");
        r.setLastUpdate("");
        dao().insertWeightRecord(r);
    }

    private static WeightRecord[] local() {
        // Every record of the current user; the tests read a null result as nothing stored yet.
        return dao().getWeightRecordByIntervalTime(uid, null, null);
    }

    private static WeightRecordDao dao() {
        return DatabaseProvider.getInstance().getWeightRecordDao();
    }

    private static DatabaseHelper db() {
        return DatabaseProvider.getInstance().getDatabaseHelper();
    }

    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        // A fixed morning time keeps records on their calendar day; Locale.US keeps the digits
        // plain.
        return new SimpleDateFormat("yyyy-MM-dd 08:00:00", Locale.US).format(c.getTime());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
    }
}
