/*
 * Robolectric tests for exercise records: the NewOrEditSportRecord editor, the SportCalendar, the
 * BioFit detail screens and the picture maintenance screen. Data comes from two places: the test
 * server's store, reached through SportFamily.Sports, and the local database, reached through
 * DatabaseHelper. Each test seeds one side, drives the screens through the helpers (wheel dialogs,
 * calendar rows, day cells, the pie chart) and then checks the other side or what the screens
 * show. Helpers taken from MealTest handle dialogs, pictures and text, and next() returns the
 * activity the last screen started.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.lanritro.MealTest.dialog;
import static tw.com.lanritro.MealTest.fromMainPage;
import static tw.com.lanritro.MealTest.userId;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landaNix.picker.ItemPicker;
import com.landaNix.picker.TimePicker;
import com.zendarel.service.GetSportBiofit3;

import org.junit.Test;

import server.SportFamily;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.SportClass;
import tw.com.meldarix.wghserieslibrary.entity.SportItem;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

/** Exercise. */
public class SportTest extends AppTest {

    /**
     * The local database from the app's provider; seeding and checks both go through it.
     */
    static DatabaseHelper db() {
        return DatabaseProvider.getInstance().getDatabaseHelper();
    }

    /**
     * The server-side exercise list of the account with this user name; tests add records to it
     * before a download and read it back after an upload.
     */
    static SportFamily.Sports sports(String user) {
        return SportFamily.Sports.of(server.store(), server.store().account(user));
    }

    /** Picks an item by its code in the editor's class and item wheels. */
    static void pickItem(Activity editor, String itemCode) {
        ((View) editor.findViewById(R.id.textView4).getParent()).performClick();
        // Clicking the item row opens a dialog whose view is an ItemPicker wheel of classes and
        // items.
        AlertDialog wheels = dialog();
        SportClass[] classes = db().getAllSportClass();
        // Wheel positions are found by walking the database's classes and their items in order, so
        // the wheel must list them in the same order; if no item has the code, setItem is never
        // called and the wheel keeps its current choice.
        for (int c = 0; c < classes.length; c++) {
            SportItem[] items = db().getSportItemByClassId(classes[c].getClassId());
            for (int i = 0; i < items.length; i++) {
                if (items[i].getItemId().equals(itemCode)) {
                    ((ItemPicker) shadowOf(wheels).getView()).setItem(c, i);
                }
            }
        }
        // Confirming the dialog applies the chosen item to the editor.
        wheels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    /**
     * Sets the editor's duration through the TimePicker dialog opened from the duration row, then
     * confirms it, the same way pickItem does.
     */
    static void setDuration(Activity editor, int hours, int minutes) {
        ((View) editor.findViewById(R.id.textView6).getParent()).performClick();
        AlertDialog wheels = dialog();
        ((TimePicker) shadowOf(wheels).getView()).setTime(hours, minutes);
        wheels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void recordExerciseWithPictureUploadsIt() throws Exception {
        // Logs in as sport1 and opens the exercise editor from the main page's sport entry.
        Activity editor = fromMainPage("sport1", R.string.strSport);
        assertEquals(NewOrEditSportRecord.class, editor.getClass());
        pickItem(editor, "412");
        setDuration(editor, 1, 20);
        // 60 kg (none stored) x 80 minutes x jogging's coefficient
        float jog = db().getCoefficientByItemId("412");
        // The editor shows the calorie rounded with Math.round, while the server copy below is
        // checked with an int cast that truncates, so both checks must agree with the same
        // product.
        assertEquals(Math.round(60 * 80 * jog) + editor.getString(R.string.calorie_unit), calorie(editor));
        MealTest.pickPicture(editor, (View) editor.findViewById(R.id.textView10).getParent());
        ((EditText) editor.findViewById(R.id.etMemo)).setText("river path");
        // The title button opens the save dialog; its save-and-upload choice sends the record to
        // the server.
        editor.findViewById(R.id.btnTitle).performClick();
        MealTest.clickIn(dialog(), R.id.btnSaveAndUpload);
        // The upload is done once the editor has started another activity.
        waitUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);

        // After the upload a fresh editor opens and shows the upload message.
        Activity again = next(editor);
        assertEquals(NewOrEditSportRecord.class, again.getClass());
        assertEquals(again.getString(R.string.exerciseRecord_upload), MealTest.message());
        SportFamily.Sport stored = sports("sport1").records.get(0);
        assertEquals("412", stored.type);
        assertEquals(80, stored.minutes);
        assertEquals((int) (60 * 80 * jog), stored.calorie);
        assertEquals("river path", stored.memo);
        assertNotNull(stored.images[0]);
        // The local row keeps the server ID it got back and the same record time as the server
        // copy.
        SportRecord local = db().getSportRecordByUserId(userId())[0];
        assertEquals(stored.id, local.getServerId());
        assertEquals(local.getRecordTime(), stored.recordTime);

        // Edit it from the calendar: an hour now.
        again.findViewById(R.id.ivList).performClick();
        // The calendar lists the day's records; opening the jog row starts the editor on it.
        Activity edit = openRow(next(again), "412");
        assertEquals(NewOrEditSportRecord.class, edit.getClass());
        // Changing the duration to 1:00 is 60 minutes, so the calorie becomes 60 kg × 60 × jog.
        setDuration(edit, 1, 0);
        edit.findViewById(R.id.btnTitle).performClick();
        MealTest.clickIn(dialog(), R.id.btnSaveAndUpload);
        waitUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
        // Saving an edited record returns to the calendar rather than to a new editor.
        assertEquals(SportCalendar.class, next(edit).getClass());
        // The server still holds one record, and the object fetched before the edit now shows 60
        // minutes, so the edit updated that record in place instead of adding one.
        assertEquals(1, sports("sport1").records.size());
        assertEquals(60, stored.minutes);
        assertEquals((int) (60 * 60 * jog), stored.calorie);
        assertEquals("river path", stored.memo);
    }

    /** The calendar's list of exercise for the picked day, as the rows' item and remark texts. */
    static java.util.List<String> dayList(Activity calendar) {
        // Each row is built afresh with a null convertView, so nothing is reused between rows.
        android.widget.GridView list = calendar.findViewById(R.id.gvSportRecord);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(MealTest.text(row, R.id.tvSportItem) + "|" + MealTest.text(row, R.id.tvRemarks));
        }
        return out;
    }

    /**
     * True only when a dialog is showing and one of its texts equals the given string resource.
     */
    static boolean dialogSays(int text) {
        return dialog() != null && dialog().isShowing() && MealTest.dialogTexts(dialog()).contains(app().getString(text));
    }

    /** Opens the calendar from the editor's list button and takes what it offers to download. */
    static Activity calendarAfterDownload(Activity editor) {
        editor.findViewById(R.id.ivList).performClick();
        Activity calendar = next(editor);
        assertEquals(SportCalendar.class, calendar.getClass());
        // The calendar first offers to download server records; accepting it makes the calendar
        // start the screen that is returned.
        waitUntil(() -> dialogSays(R.string.download_confirm));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(calendar).peekNextStartedActivity() != null);
        return next(calendar);
    }

    @Test
    public void calendarUploadsPendingAndShowsDownloadedExerciseOnItsDay() throws Exception {
        account("sport3", "pass1234");
        // yyyy/MM/dd is the date format the seeded record times use.
        String today = new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US).format(new java.util.Date());
        // The server record is a 30-minute walk (331) at 00:10 today with remark "morning walk"
        // and a PNG, Base64-encoded, as its first image.
        sports("sport3").add("331", today + " 00:10:00", 30, 100, "morning walk").images[0] = java.util.Base64.getEncoder().encodeToString(MealTest.png());
        Activity editor = fromMainPage("sport3", R.string.strSport);
        pickItem(editor, "412");
        setDuration(editor, 0, 40);
        editor.findViewById(R.id.btnTitle).performClick();
        // Save-and-upload-later keeps the 40-minute jog local, so the calendar finds it pending.
        MealTest.clickIn(dialog(), R.id.btnSaveAndUploadLater);

        Activity calendar = calendarAfterDownload(next(editor));
        // After the download the calendar asks to upload the pending jog; accepting it starts the
        // screen checked below.
        assertTrue(dialogSays(R.string.upload_confirm));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(calendar).peekNextStartedActivity() != null);
        Activity shown = next(calendar);

        // Two server records: the downloaded walk plus the uploaded jog.
        assertEquals(2, sports("sport3").records.size());
        java.util.List<String> day = dayList(shown);
        assertEquals(2, day.size());
        assertTrue(day.contains(shown.getString(R.string.walk) + "|morning walk"));
        assertTrue(day.contains(shown.getString(R.string.jog) + "|"));
        // Every local row now has a positive server ID and an update flag of 0.
        for (SportRecord r : db().getSportRecordByUserId(userId())) {
            assertTrue(r.getServerId() > 0 && r.getUpdateFlag() == 0);
        }
        // The jog has no remark: only its editor opens.
        shadowOf(shown).clearNextStartedActivities();
        assertEquals(NewOrEditSportRecord.class, openRow(shown, "412").getClass());
        assertEquals(null, next(shown));
    }

    @Test
    public void bandStepsTheServerRefusesAreNotReportedAsUploaded() {
        Activity editor = fromMainPage("sport6", R.string.strSport);
        // A local band record of type 420 is added after the editor has opened.
        db().addSportRecord(new SportRecord(userId(), "420", "Smart band", null, 120, 30, day(0) + " 08:59:59", "1800", 2500, "Y",
                null, null, null, null, null, null, null, null, null, 0, 1));
        editor.findViewById(R.id.ivList).performClick();
        Activity calendar = next(editor);
        waitUntil(() -> dialogSays(R.string.upload_confirm));
        runStartedServices(); // the main page's requests, with the old password
        server.store().account("sport6").password = "changed"; // changed on another phone
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for either outcome lets the test fail on the assertion below, instead of timing
        // out, when the calendar moves on.
        waitUntil(() -> dialogSays(R.string.cert_error) || shadowOf(calendar).peekNextStartedActivity() != null);
        assertTrue(dialogSays(R.string.cert_error));
    }

    @Test
    public void bioFit3DownloadBroadcastsItsResult() {
        account("sport7", "pass1234");
        storeLoggedInUser("sport7", "pass1234");
        app().startService(new android.content.Intent(app(), GetSportBiofit3.class).putExtra("serverId", "5"));
        runStartedServices();
        // The BioFit3 download service, started for server ID "5", must send a broadcast whose
        // action is GetSportBiofit3.ServerName.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> GetSportBiofit3.ServerName.equals(i.getAction())));
    }

    /**
     * A BioFit session in UTC with three one-second samples; the middle one has a heart rate of 0.
     */
    static final String BIOFIT = "{\"TZ\":\"UTC\",\"Sum\":{\"SDT\":\"2025-03-01 10:00:00\",\"WAvgHR\":\"100\",\"TAvgHR\":\"110\","
            + "\"WMaxHR\":\"120\",\"WMinHR\":\"80\"},\"Dtl\":["
            + "{\"TS\":\"1740823200000\",\"HR\":\"90\",\"Strength\":\"3\",\"Pull\":\"10\",\"Push\":\"12\",\"vPull\":\"0.5\",\"vPush\":\"0.6\"},"
            + "{\"TS\":\"1740823201000\",\"HR\":\"0\",\"Strength\":\"4\",\"Pull\":\"11\",\"Push\":\"13\",\"vPull\":\"0.5\",\"vPush\":\"0.7\"},"
            + "{\"TS\":\"1740823202000\",\"HR\":\"112\",\"Strength\":\"5\",\"Pull\":\"12\",\"Push\":\"14\",\"vPull\":\"0.6\",\"vPush\":\"0.8\"}]}";
    /**
     * A BioFit3 session with a training volume of 900 and two sets in groupTotals.
     */
    static final String BIOFIT3 = "{\"recordTime\":\"2025-03-01T11:00:00\",\"sportWorkoutTime\":\"600\",\"calories\":\"80\","
            + "\"velocity\":\"0.7\",\"heartRate\":\"105\",\"sportRestTime\":\"120\",\"trainingVolume\":\"900\",\"groupTotals\":["
            + "{\"set\":\"1\",\"reps\":\"10\",\"weight\":\"40\",\"workTimeSec\":\"30\",\"restTimeSec\":\"60\",\"velocity\":\"0.7\",\"calorie\":\"40\",\"heartRate\":\"100\"},"
            + "{\"set\":\"2\",\"reps\":\"8\",\"weight\":\"50\",\"workTimeSec\":\"30\",\"restTimeSec\":\"60\",\"velocity\":\"0.6\",\"calorie\":\"40\",\"heartRate\":\"110\"}]}";

    /**
     * Clicks every row whose sport type equals type, with a null view, and returns the activity
     * the calendar starts.
     */
    static Activity openRow(Activity calendar, String type) {
        android.widget.GridView list = calendar.findViewById(R.id.gvSportRecord);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SportRecord) list.getAdapter().getItem(i)).getSportType().equals(type)) {
                list.performItemClick(null, i, 0);
            }
        }
        return next(calendar);
    }

    @Test
    public void bioFitSessionDetailsFromTheCalendar() {
        account("sport4", "pass1234");
        String today = new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US).format(new java.util.Date());
        // 2115 carries BIOFIT as its detail; 2027 carries the BIOFIT3 JSON in the argument that
        // the walk test uses for the remark.
        sports("sport4").add("2115", today + " 10:00:00", 20, 150, "").detail = BIOFIT;
        sports("sport4").add("2027", today + " 11:00:00", 10, 80, BIOFIT3);
        Activity calendar = calendarAfterDownload(fromMainPage("sport4", R.string.strSport));

        Activity bioFit = openRow(calendar, "2115");
        assertEquals(SportBiofitDetailActivity.class, bioFit.getClass());
        com.github.mikephil.charting.charts.LineChart hr = bioFit.findViewById(R.id.sportHrChart);
        // Two chart entries from three samples, the second at 112, so the sample with a heart rate
        // of 0 is not plotted.
        assertEquals(2, hr.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(112f, hr.getData().getDataSetByIndex(0).getEntryForIndex(1).getY(), 0);
        assertTrue(MealTest.text(bioFit.getWindow().getDecorView(), R.id.tvHrValue).contains("=105"));

        // Backing out of the detail screen starts the calendar again, which is taken with
        // next(bioFit).
        bioFit.onBackPressed();
        Activity bioFit3 = openRow(next(bioFit), "2027");
        assertEquals(SportBiofit3DetailActivity.class, bioFit3.getClass());
        // The BioFit3 screen shows the training volume of 900, and its list has one row per set.
        assertTrue(MealTest.text(bioFit3.getWindow().getDecorView(), R.id.tvSportDetail).contains(" : 900"));
        android.widget.ListView sets = bioFit3.findViewById(R.id.biofitListView);
        assertEquals(2, sets.getAdapter().getCount());
    }

    @Test
    public void removePictureBeforeSaving() throws Exception {
        Activity editor = fromMainPage("sport5", R.string.strSport);
        pickItem(editor, "331");
        setDuration(editor, 0, 30);
        View addPicture = (View) editor.findViewById(R.id.textView10).getParent();
        MealTest.pickPicture(editor, addPicture);
        // Two pictures are added; clicking the first thumbnail opens the maintenance screen, whose
        // title button and confirmation delete it.
        MealTest.pickPicture(editor, addPicture);
        ((android.widget.GridView) editor.findViewById(R.id.gvSportPicture)).performItemClick(null, 0, 0);
        Activity maintain = next(editor);
        assertEquals(SportPictureMaintain.class, maintain.getClass());
        maintain.findViewById(R.id.btnTitle).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(maintain::isFinishing);

        // The picture count label now reads 1.
        assertEquals(editor.getString(R.string.recent) + "1" + editor.getString(R.string.how_many_pics),
                MealTest.text(editor.getWindow().getDecorView(), R.id.textView10));
        editor.findViewById(R.id.btnTitle).performClick();
        MealTest.clickIn(dialog(), R.id.btnSaveAndUploadLater);
        SportRecord kept = db().getNotUploadSportRecordByUserId(userId(), null, "N")[0];
        // After the save, the first picture slot is filled and the second is null, so only one
        // picture was stored.
        byte[][] pictures = db().getSportPicturesBySportRecordIdPart1(kept.getSportRecordId());
        assertNotNull(pictures[0]);
        assertEquals(null, pictures[1]);
    }

    static String day(int daysAgo) {
        return MealTest.day(daysAgo);
    }

    /** The labels of the editor's BioFit pie after switching to its second page. */
    static java.util.List<String> pie(Activity editor) {
        // The button switches the editor to its BioFit page; with no chart data the list stays
        // empty.
        editor.findViewById(R.id.sportBioFitBtn).performClick();
        com.github.mikephil.charting.charts.PieChart chart = editor.findViewById(R.id.summaryChart);
        java.util.List<String> labels = new java.util.ArrayList<>();
        if (chart.getData() != null) {
            for (int i = 0; i < chart.getData().getDataSet().getEntryCount(); i++) {
                labels.add(((com.github.mikephil.charting.data.PieEntry) chart.getData().getDataSet().getEntryForIndex(i)).getLabel());
            }
        }
        return labels;
    }

    @Test
    public void weeklyBioFitPieOnTheEditorsSecondPage() {
        account("sport2", "pass1234");
        // One BioFit record of type 2134 today gives the whole pie to the pectoral group.
        sports("sport2").add("2134", day(0) + " 09:00:00", 20, 120, "").detail = BIOFIT;
        Activity calendar = calendarAfterDownload(fromMainPage("sport2", R.string.strSport));
        // Backing out of the calendar starts the editor whose pie is checked.
        calendar.onBackPressed();
        Activity editor = next(calendar);
        assertEquals(NewOrEditSportRecord.class, editor.getClass());
        assertEquals(java.util.Collections.singletonList(editor.getString(R.string.pectoral) + "100%"), pie(editor));
    }

    @Test
    public void weeksBioFitSharesOverTheMuscleGroups() {
        account("shares", "pass1234");
        storeLoggedInUser("shares", "pass1234");
        int user = userId();
        // Each row is type, calories and days ago; 0 is this week and 7 is last week.
        String[][] records = {
                {"2134", "100", "0"}, {"2123", "200", "0"}, {"2141", "100", "0"}, {"2136", "0", "0"},
                {"2134", "100", "7"}, {"2136", "100", "7"}, {"2137", "100", "7"}};
        for (String[] r : records) {
            db().addSportRecord(new SportRecord(user, r[0], "", "", Float.parseFloat(r[1]), 10, day(Integer.parseInt(r[2])) + " 08:00:00",
                    null, 0, "N", null, null, null, null, null, null, null, null, null, 1, 0));
        }
        // The editor is built directly, using the user stored as logged in above.
        Activity editor = org.robolectric.Robolectric.buildActivity(NewOrEditSportRecord.class).setup().get();
        // This week: 2123 spreads 200 over four groups, 2134 and 2141 go to one each, 0 calories count for nothing.
        assertEquals(java.util.Arrays.asList(editor.getString(R.string.pectoral) + "37.5%", editor.getString(R.string.triceps) + "12.5%",
                editor.getString(R.string.quadriceps) + "12.5%", editor.getString(R.string.biceps_femoris) + "12.5%",
                editor.getString(R.string.abs) + "25%"), pie(editor));
        // Last week: three equal thirds, the rounding difference goes to the first largest.
        ((NewOrEditSportRecord) editor).onClickBtnLast(null);
        // Last week's 100 each from 2134, 2136 and 2137 gives 33.3% three times, which sums to
        // 99.9, so pectoral shows 33.4%.
        assertEquals(java.util.Arrays.asList(editor.getString(R.string.pectoral) + "33.4%", editor.getString(R.string.deltoid) + "33.3%",
                editor.getString(R.string.biceps) + "33.3%"), pie(editor));
    }

    static String calorie(Activity editor) {
        return MealTest.text(editor.getWindow().getDecorView(), R.id.textView8);
    }

    @Test
    public void caloriesFromCoefficientDurationWeightAndSteps() {
        Activity editor = fromMainPage("calories", R.string.strSport);
        String kcal = editor.getString(R.string.calorie_unit);
        setDuration(editor, 0, 30);
        // No weight or height stored: 60 kg and 170 cm. Walking: 60 kg x 30 min x its coefficient, figured when the item is picked.
        pickItem(editor, "331");
        // With the walk picked, the calorie is 60 × 30 × the walk's coefficient, rounded for
        // display.
        assertEquals(Math.round(60 * 30 * db().getCoefficientByItemId("331")) + kcal, calorie(editor));
        // The step meter (419) takes steps instead: 60 kg x 2.6e-6 x steps x half the height.
        pickItem(editor, "419");
        // For the step meter the hour row is hidden, and the calorie reads 0 until steps are
        // entered.
        assertEquals(View.GONE, editor.findViewById(R.id.rlSportHour).getVisibility());
        assertEquals("0" + kcal, calorie(editor));
        ((EditText) editor.findViewById(R.id.stepnum1)).setText("1000");
        // 60 × 0.0000026 × 1000 × 85 = 13.26, shown as 13.
        assertEquals("13" + kcal, calorie(editor));
        editor.findViewById(R.id.btnTitle).performClick();
        MealTest.clickIn(dialog(), R.id.btnSaveAndUploadLater);
        SportRecord steps = db().getNotUploadSportRecordByUserId(userId(), null, "N")[0];
        assertEquals(1000, steps.getfootsteps());
        // The step record is saved with 0 minutes even though a 30-minute duration was set
        // earlier, and its calorie keeps the unrounded 13.26.
        assertEquals(0, steps.getRunMinutes());
        assertEquals(60 * 2.6e-6f * 1000 * 85, steps.getCalorie(), 0.01);
    }

    /** The days the calendar marks as having exercise. */
    static java.util.List<String> markedDays(Activity calendar) {
        // A day counts as marked when its cell shows date_icon; the cell's date text is collected.
        android.widget.GridView days = calendar.findViewById(R.id.gvDays);
        java.util.List<String> marked = new java.util.ArrayList<>();
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            View cell = days.getAdapter().getView(i, null, days);
            if (cell.findViewById(R.id.date_icon).getVisibility() == View.VISIBLE) {
                marked.add(MealTest.text(cell, R.id.tvCalendarItemDate));
            }
        }
        return marked;
    }

    @Test
    public void theDayARecordFallsOn() {
        account("days", "pass1234");
        storeLoggedInUser("days", "pass1234");
        java.util.Calendar month = java.util.Calendar.getInstance();
        String thisMonth = new java.text.SimpleDateFormat("yyyy/MM/", java.util.Locale.US).format(month.getTime());
        month.add(java.util.Calendar.MONTH, -1);
        String lastMonth = new java.text.SimpleDateFormat("yyyy/MM/", java.util.Locale.US).format(month.getTime());
        // The records sit just before and just after midnight at the start of last month, plus
        // midday on the 1st of this month.
        String[][] records = {{"331", lastMonth + "01 23:59:59"}, {"412", lastMonth + "02 00:00:01"}, {"306", thisMonth + "01 12:00:00"}};
        for (String[] r : records) {
            db().addSportRecord(new SportRecord(userId(), r[0], "", "", 10, 10, r[1], null, 0, "N",
                    null, null, null, null, null, null, null, null, null, 1, 0));
        }
        Activity calendar = org.robolectric.Robolectric.buildActivity(SportCalendar.class).setup().get();
        // This month marks only the 1st.
        assertEquals(java.util.Collections.singletonList("1"), markedDays(calendar));
        // The weekday header relabels a cell that the grid hands back for another column.
        android.widget.GridView header = calendar.findViewById(R.id.gvDayOfWeek);
        View sunday = header.getAdapter().getView(0, null, header);
        // Passing the Sunday cell as convertView for position 1 must still relabel it with
        // position 1's text.
        assertEquals(calendar.getString(R.string.day1_of_week), ((android.widget.TextView) header.getAdapter().getView(1, sunday, header)).getText().toString());
        ((SportCalendar) calendar).onPreviousClick(calendar.findViewById(R.id.ivPrevious));
        // The previous month marks the 1st and the 2nd, so the records at 23:59:59 and 00:00:01
        // each stay on their own day.
        assertEquals(java.util.Arrays.asList("1", "2"), markedDays(calendar));
        // The previous month opens on its first day.
        assertEquals(java.util.Collections.singletonList(calendar.getString(R.string.walk) + "|"), dayList(calendar));
        android.widget.GridView days = calendar.findViewById(R.id.gvDays);
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            View cell = days.getAdapter().getView(i, null, days);
            if (MealTest.text(cell, R.id.tvCalendarItemDate).equals("2")) {
                // Clicking the cell dated 2 switches the list to that day, which shows the jog.
                days.performItemClick(cell, i, 0);
            }
        }
        assertEquals(java.util.Collections.singletonList(calendar.getString(R.string.jog) + "|"), dayList(calendar));
    }
}
