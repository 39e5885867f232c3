/*
 * Drives the meal editor, the meal history and the meal suggestion page, and the upload service
 * behind them. fromMainPage logs a user in and opens a tile by its label; setTypeAndTime,
 * pickPicture and save fill and save the editor through its dialogs, the picture going through the
 * album pick and the crop screen. Meals on the server are read and seeded through
 * DietFamily.Meals, so tests can check uploads and prepare ratings and comments that the history
 * downloads. The history grid gives two rows for each meal, a date row followed by the meal row,
 * with newer days first. The last test runs the upload service directly on hand-made local rows
 * and reads its broadcast result.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.landaNix.picker.DateTimePicker;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.Account;
import server.DietFamily;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.MealRecord;

/** Meals. */
public class MealTest extends AppTest {

    /** Logs the user in and opens a main-page tile by its name. */
    static Activity fromMainPage(String user, int tileName) {
        // The account is created only when the server lacks it, so tests that seed an account
        // first keep their data.
        if (server.store().account(user) == null) {
            account(user, "pass1234");
        }
        storeLoggedInUser(user, "pass1234");
        Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        waitUntil(() -> true);
        GridView grid = main.findViewById(R.id.mainGridView);
        // Uses the grid's laid-out child views and matches each tile's label against the string
        // resource; every match is clicked.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.tvMainMenuName);
            if (main.getString(tileName).contentEquals(name.getText())) {
                grid.getChildAt(i).performClick();
            }
        }
        return next(main);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    static void clickIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        waitUntil(() -> true);
    }

    /**
     * Formats a date daysAgo before today as yyyy/MM/dd in the US locale, e.g. day(1) is yesterday
     * and day(0) today.
     */
    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(c.getTime());
    }

    /** Picks a picture from the album through the app's PhotoRequestHelper and the crop screen. */
    static void pickPicture(Activity editor, View addPicture) throws Exception {
        // Picking starts by granting the camera permission, then opening the add-picture dialog
        // and its album button.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        addPicture.performClick();
        waitUntil(() -> true);
        clickIn(dialog(), R.id.btnAlbum);
        ShadowActivity shadow = shadowOf(editor);
        // A start for result is also recorded as a plain start, so each is read from both queues
        // to keep later checks from seeing it.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity();
        // A 20 by 20 PNG written to the cache directory is returned as the picked image.
        File file = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity();
        // The editor then asks for a crop; a real crop activity is built from that intent and its
        // result fed back to the editor.
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitUntil(() -> true);
    }

    /** Sets the type (0 = breakfast ... 4 = dessert) and the time in the editor's dialogs. */
    static void setTypeAndTime(Activity editor, int type, String dateTime) {
        ((View) editor.findViewById(R.id.textView2).getParent()).performClick();
        // The type dialog lists the types by index; the chosen index is confirmed with the
        // positive button.
        AlertDialog types = dialog();
        shadowOf(types).clickOnItem(type);
        types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((View) editor.findViewById(R.id.textView4).getParent()).performClick();
        AlertDialog time = dialog();
        ((DateTimePicker) shadowOf(time).getView()).setDateTime(dateTime);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    static void save(Activity editor, int mode) {
        // The title button opens the save dialog; mode is the id of the button to press in it,
        // such as upload now, upload later or save to the album.
        editor.findViewById(R.id.btnTitle).performClick();
        clickIn(dialog(), mode);
    }

    static DietFamily.Meals meals(String user) {
        return DietFamily.Meals.of(server.store(), server.store().account(user));
    }

    @Test
    public void addMealWithPictureUploadsIt() throws Exception {
        Activity editor = fromMainPage("meal1", R.string.strMeal);
        setTypeAndTime(editor, 1, day(1) + " 12:30");
        pickPicture(editor, (View) editor.findViewById(R.id.textView6).getParent());
        ((EditText) editor.findViewById(R.id.etMemo)).setText("rice and fish");
        save(editor, R.id.btnSaveAndUpload);
        // Saving with upload restarts the editor, so the test waits for the started activity and
        // checks it is the editor again.
        waitUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);

        Activity again = next(editor);
        assertEquals(NewOrEditMealRecord.class, again.getClass());
        assertEquals(again.getString(R.string.mealRecord_upload), message());
        DietFamily.Meal meal = meals("meal1").meals.get(0);
        // The server's type is one more than the dialog's index: index 1 arrives as 2.
        assertEquals(2, meal.type);
        assertEquals(day(1), meal.date);
        assertEquals("rice and fish", meal.memo);
        assertNotNull(meal.images[0]);
        MealRecord[] local = DatabaseProvider.getInstance().getDatabaseHelper().getMealRecordByUserId(userId());
        assertEquals(meal.id, local[0].getServerId());
        // The local row holds the server's id and an update flag of 0 once uploaded.
        assertEquals(0, local[0].getUpdateFlag());

        // Edit it from the history: another memo, uploaded at once.
        again.findViewById(R.id.ivList).performClick();
        Activity history = next(again);
        // One meal yields two history rows, so position 1 is the meal row that opens it for
        // editing.
        waitUntil(() -> rows(history).size() == 2 && !dialog().isShowing());
        ((GridView) history.findViewById(R.id.gvMealRecord)).performItemClick(null, 1, 1);
        Activity edit = next(history);
        assertEquals("rice and fish", ((EditText) edit.findViewById(R.id.etMemo)).getText().toString());
        ((EditText) edit.findViewById(R.id.etMemo)).setText("rice, fish and soup");
        save(edit, R.id.btnSaveAndUpload);
        waitUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
        assertEquals(ViewMealRecord.class, next(edit).getClass());
        assertEquals(1, meals("meal1").meals.size());
        // The server keeps one meal and the same object gets the new memo, keeps its picture and
        // receives an update time.
        assertEquals("rice, fish and soup", meal.memo);
        assertNotNull(meal.images[0]);
        assertTrue(!meal.updateTime.isEmpty());
    }

    @Test
    public void removePictureThenSaveToTheAlbum() throws Exception {
        Activity editor = fromMainPage("meal2", R.string.strMeal);
        View addPicture = (View) editor.findViewById(R.id.textView6).getParent();
        // Two pictures are added; grid position 1 is the second, which opens the picture
        // maintenance screen.
        pickPicture(editor, addPicture);
        pickPicture(editor, addPicture);
        GridView grid = editor.findViewById(R.id.gvMealPicture);
        grid.performItemClick(null, 1, 1);
        Activity maintain = next(editor);
        assertEquals(MealPictureMaintain.class, maintain.getClass());
        maintain.findViewById(R.id.btnTitle).performClick();
        // Confirming the delete finishes the maintenance screen, and the editor's count drops to
        // one picture.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(maintain::isFinishing);

        assertEquals(editor.getString(R.string.recent) + "1" + editor.getString(R.string.how_many_pics),
                ((TextView) editor.findViewById(R.id.textView6)).getText().toString());
        save(editor, R.id.btnSaveToPhoneAlbum);
        // Saved to the phone's album as well, not uploaded.
        java.util.List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> album = shadowOf(editor.getContentResolver()).getInsertStatements();
        // Saving to the album inserts exactly one image into the shared media store and leaves the
        // meal as a not-uploaded local row.
        assertEquals(1, album.size());
        assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.get(0).getUri());
        MealRecord kept = DatabaseProvider.getInstance().getDatabaseHelper().getNotUploadMealRecordByUserId(userId(), null)[0];
        byte[][] pictures = DatabaseProvider.getInstance().getDatabaseHelper().getMealPicturesByMealRecordIdPart1(kept.getMealRecordId());
        assertNotNull(pictures[0]);
        // Only the first picture slot is filled after the second was removed.
        assertEquals(null, pictures[1]);
    }

    static int userId() {
        return DatabaseProvider.getInstance().getDatabaseHelper().getLoginUserInfo().getUserId();
    }

    static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // An empty 20 by 20 bitmap compressed to PNG gives valid image bytes for pictures and
        // uploads.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The history grid's row views, made by its adapter. */
    static java.util.List<View> rows(Activity history) {
        // Rows are built through the adapter, so they exist even when the grid has not laid them
        // out.
        GridView grid = history.findViewById(R.id.gvMealRecord);
        java.util.List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            rows.add(grid.getAdapter().getView(i, null, grid));
        }
        return rows;
    }

    static String dialogTexts(Dialog d) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Walks the dialog's whole view tree depth first and lists every text, so checks can find
        // a message without knowing its view id.
        collectTexts(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collectTexts(View v, java.util.List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Another install's dinner two days ago, with a picture, rated and commented by the dietitian. */
    static DietFamily.Meal seedRatedDinner(String user) throws Exception {
        account(user, "pass1234");
        // The dinner is type 3 two days ago at 18:30 with memo "noodles" and a picture; it is
        // rated at 650 calories with a note, and commented by the dietitian.
        DietFamily.Meals meals = meals(user);
        DietFamily.Meal dinner = meals.add(3, day(2), "18:30:00", "noodles", png());
        meals.rate(dinner, 650, "Less oil next time", 3, 1, 0, 0, 5, 1, 2, 2, 0, 0, 0);
        meals.comment("Dietitian Lin", "Good balance", "<p>Well balanced dinner</p>", dinner);
        return dinner;
    }

    @Test
    public void historyUploadsPendingThenDownloadsMealsCaloriesAndComments() throws Exception {
        DietFamily.Meal dinner = seedRatedDinner("meal3");
        Activity editor = fromMainPage("meal3", R.string.strMeal);
        setTypeAndTime(editor, 0, day(1) + " 07:00");
        // The breakfast is saved for later upload, so the history first offers to upload it.
        save(editor, R.id.btnSaveAndUploadLater);
        Activity fresh = next(editor);
        fresh.findViewById(R.id.ivList).performClick();
        Activity history = next(fresh);
        assertEquals(ViewMealRecord.class, history.getClass());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the upload the server holds both meals; a second dialog then offers the download,
        // confirmed once its text appears.
        waitUntil(() -> meals("meal3").meals.size() == 2);
        waitUntil(() -> dialog().getButton(AlertDialog.BUTTON_POSITIVE) != null && dialogTexts(dialog()).contains(history.getString(R.string.download_confirm)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Four rows mean two days with one meal each, and the dietitian's comment has been stored
        // locally.
        waitUntil(() -> rows(history).size() == 4 && DatabaseProvider.getInstance().getDatabaseHelper().getAllCommentData().size() == 1);

        java.util.List<View> rows = rows(history);
        assertTrue(text(rows.get(0), R.id.tvDate).startsWith(day(1)));
        assertTrue(text(rows.get(1), R.id.tvContent).startsWith("07:00 "));
        // Rows run newest day first: yesterday's date and breakfast, then the date row of two days
        // ago carrying the comment, then the dinner with its calories.
        assertTrue(text(rows.get(2), R.id.tvDate).startsWith(day(2)));
        assertTrue(text(rows.get(2), R.id.tvComment).startsWith("Good balance"));
        assertEquals("18:30 " + history.getString(R.string.dinner), text(rows.get(3), R.id.tvContent));
        assertEquals("noodles", text(rows.get(3), R.id.tvRemarks));
        assertTrue(text(rows.get(3), R.id.tvCalorie).contains(" 650 "));
        MealRecord[] local = DatabaseProvider.getInstance().getDatabaseHelper().getMealRecordByUserId(userId());
        // The downloaded dinner is the second local row and keeps its picture; the uploaded
        // breakfast arrives on the server as type 1.
        assertEquals(dinner.id, local[1].getServerId());
        assertNotNull(DatabaseProvider.getInstance().getDatabaseHelper().getMealPicturesByMealRecordIdPart1(local[1].getMealRecordId())[0]);
        assertEquals(1, meals("meal3").meals.get(1).type);
        assertEquals(local[0].getServerId(), meals("meal3").meals.get(1).id);

        // The dietitian rates the breakfast; the next visit syncs the calories from the stored version.
        meals("meal3").rate(meals("meal3").meals.get(1), 420, "Fine", 2);
        history.onBackPressed();
        Activity editorAgain = next(history);
        editorAgain.findViewById(R.id.ivList).performClick();
        Activity again = next(editorAgain);
        waitUntil(() -> rows(again).size() == 4 && text(rows(again).get(1), R.id.tvCalorie).contains(" 420 "));
    }

    /** The history reached from the editor's list button, after downloading what the server offers. */
    static Activity historyAfterDownload(Activity editor, int rowsExpected) {
        editor.findViewById(R.id.ivList).performClick();
        Activity history = next(editor);
        // Waits for the dialog offering the download, confirms it, then waits for the expected row
        // count and at least one stored comment.
        waitUntil(() -> dialog() != null && dialogTexts(dialog()).contains(history.getString(R.string.download_confirm)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(history).size() == rowsExpected && !DatabaseProvider.getInstance().getDatabaseHelper().getAllCommentData().isEmpty());
        return history;
    }

    @Test
    public void commentAndCalorieDetailOfAMeal() throws Exception {
        seedRatedDinner("meal4");
        Activity history = historyAfterDownload(fromMainPage("meal4", R.string.strMeal), 2);
        java.util.List<View> rows = rows(history);

        // The date row carries the comment link and the meal row the calorie link.
        rows.get(0).findViewById(R.id.rl_comment).performClick();
        Activity comment = next(history);
        assertEquals(CommentDetailActivity.class, comment.getClass());
        android.webkit.WebView page = comment.findViewById(R.id.webview);
        waitUntil(() -> shadowOf(page).getLastLoadData() != null);
        // The comment detail page loads the dietitian's HTML as given and shows the author's name.
        assertEquals("<p>Well balanced dinner</p>", shadowOf(page).getLastLoadData().data);
        assertTrue(texts(comment).contains("Dietitian Lin"));

        rows.get(1).findViewById(R.id.rl_Calorie).performClick();
        Activity calorie = next(history);
        assertEquals(CalorieDetailActivity.class, calorie.getClass());
        waitUntil(() -> texts(calorie).contains("Less oil next time"));
        android.widget.ListView list = calorie.findViewById(R.id.listView);
        // Values are shown with one decimal: the rating's 650 calories first, then 3 as the share
        // in the second row.
        assertEquals("650.0 " + calorie.getString(R.string.kcal), text(list.getAdapter().getView(0, null, list), R.id.tvValue));
        assertEquals("3.0 " + calorie.getString(R.string.meal_history_calorie_share), text(list.getAdapter().getView(1, null, list), R.id.tvValue));
    }

    /** The suggestion page MealSuggest shows for the plan the server holds. */
    static String suggestion(Activity suggest) {
        android.webkit.WebView page = suggest.findViewById(R.id.wvmealsuggest);
        // The page is built locally and loaded with a base URL, so the test waits for that load
        // and returns its HTML.
        waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void mealSuggestionFromThePlan() {
        account("meal5", "pass1234").setPlan("Age", "40", "Height", "165", "CurWeight", "62", "Activity", "70",
                "ReducingCalorie", "500", "EndDate", "2030-12-31T23:59:59");
        Activity editor = fromMainPage("meal5", R.string.strMeal);
        // The suggestion button has no id used here, so every view is searched for a button with
        // its label.
        for (View v : views(editor.getWindow().getDecorView())) {
            if (v instanceof android.widget.Button && editor.getString(R.string.strmealsuggest).contentEquals(((TextView) v).getText())) {
                v.performClick();
            }
        }
        Activity suggest = next(editor);
        assertEquals(MealSuggest.class, suggest.getClass());
        String page = suggestion(suggest);
        // 62 kg at BMI 22.8 and activity 70: 62 x 35 = 2170, rounded to 2200, less 500.
        assertTrue(page.contains("daily calories: 1700 kcal"));
        assertTrue(page.contains("<td id=\"c1\">3 bowls") && page.contains("<td id=\"c2\">4.5 servings")
                && page.contains("<td id=\"c6\">5 teaspoons"));
    }

    static java.util.List<View> views(View root) {
        // Lists the root and every descendant in pre-order.
        java.util.List<View> out = new java.util.ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    static String suggestionFor(Account a, String height, String weight, String activity, String cut) {
        // Writes the plan on the server account and builds a new suggestion screen, which reads
        // the plan each time it is built.
        a.setPlan("Age", "40", "Height", height, "CurWeight", weight, "Activity", activity, "ReducingCalorie", cut,
                "EndDate", "2030-12-31T23:59:59");
        return suggestion(Robolectric.buildActivity(MealSuggest.class).setup().get());
    }

    @Test
    public void portionRulesOfTheSuggestion() {
        // Underweight (BMI 17.3), activity 80: 50 x 45 = 2250, rounded half up to 2300.
        Account a = account("portion", "pass1234");
        storeLoggedInUser("portion", "pass1234");
        String under = suggestionFor(a, "170", "50", "80", "0");
        assertTrue(under.contains("calories: 2300 kcal") && under.contains("c1\">3.5 bowls") && under.contains("c2\">7 servings"));
        // Obese (BMI 46.9), activity 80: 120 x 35 = 4200, less 300, kept at 2800.
        String capped = suggestionFor(a, "160", "120", "80", "300");
        assertTrue(capped.contains("calories: 2800 kcal") && capped.contains("c1\">4.5 bowls") && capped.contains("c6\">8 teaspoons"));
        // Underweight, activity 60: 45 x 35 = 1575, rounded to 1600, less 600, raised to 1200.
        String floor = suggestionFor(a, "170", "45", "60", "600");
        assertTrue(floor.contains("calories: 1200 kcal") && floor.contains("c1\">1.5 bowls") && floor.contains("c6\">4 teaspoons"));
    }

    @Test
    public void mealTypeAgainstTheMealWindows() {
        Activity editor = fromMainPage("window", R.string.strMeal);
        TextView label = editor.findViewById(R.id.textView3);
        String[][] cases = {
                {"0", "07:00", "meal_time"}, {"1", "12:59", "meal_time"}, {"2", "17:00", "meal_time"},
                {"1", "07:00", "meal_time_not_right_meal"}, {"0", "09:30", "meal_time_not_right_meal"},
                {"2", "22:00", "meal_time_no_eat"}, {"4", "02:00", "meal_time_no_eat"}, {"4", "15:00", "meal_time"}};
        for (String[] c : cases) {
            // Each time falls on the first of the current month, e.g. "2024/05/17" becomes
            // "2024/05/01 07:00", so every case shares one date.
            setTypeAndTime(editor, Integer.parseInt(c[0]), day(0).substring(0, 8) + "01 " + c[1]);
            // The expected label is found by resource name, so the table can name meal_time,
            // meal_time_not_right_meal or meal_time_no_eat.
            int expected = editor.getResources().getIdentifier(c[2], "string", editor.getPackageName());
            assertEquals(c[0] + " at " + c[1], editor.getString(expected), label.getText().toString());
        }
    }

    @Test
    public void uploadAnswerDropsOrKeepsTheLocalRow() throws Exception {
        account("answers", "pass1234");
        storeLoggedInUser("answers", "pass1234");
        DietFamily.Meals meals = meals("answers");
        // The server has a lunch three days ago and a commented dinner four days ago, which decide
        // how the local rows are answered.
        meals.add(2, day(3), "12:00:00", "");
        DietFamily.Meal rated = meals.add(3, day(4), "18:00:00", "");
        meals.comment("Dietitian Lin", "ok", "<p>ok</p>", rated);
        tw.com.meldarix.wghserieslibrary.database.DatabaseHelper db = DatabaseProvider.getInstance().getDatabaseHelper();
        int user = userId();
        // Four unsent rows: a second lunch on the day that has one, a type 5 meal on the commented
        // day, an edit of the commented dinner, and an edit of a server id the server does not
        // hold.
        MealRecord sameLunch = new MealRecord(user, "2", day(3), "12:30:00", null, null, null, null, null, null, null, null, null, "", 0, 1, null, -1, -1.0);
        MealRecord onCommentedDay = new MealRecord(user, "5", day(4), "15:00:00", null, null, null, null, null, null, null, null, null, "", 0, 1, null, -1, -1.0);
        MealRecord commented = new MealRecord(user, "3", day(4), "18:00:00", null, null, null, null, null, null, null, null, null, "more rice", rated.id, 1, null, -1, -1.0);
        MealRecord gone = new MealRecord(user, "1", day(5), "07:00:00", null, null, null, null, null, null, null, null, null, "", 99999, 1, null, -1, -1.0);
        for (MealRecord m : new MealRecord[] {sameLunch, onCommentedDay, commented, gone}) {
            db.addMealRecord(m);
        }
        Intent upload = new Intent(app(), com.zendarel.service.NewMealRecordUploadService.class)
                .putExtra("FromActivity", ViewMealRecord.class.toString())
                .putExtra("MelDatas", db.getNotUploadMealRecordByUserId(user, null));
        // The service is run directly with the unsent rows and the history as its caller; its
        // answer arrives as a broadcast.
        Robolectric.buildIntentService(com.zendarel.service.NewMealRecordUploadService.class, upload).create().handleIntent();

        java.util.List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The last broadcast's result lists one entry per uploaded row, separated by commas.
        String result = sent.get(sent.size() - 1).getStringExtra("result");
        // Add: 3 (the day has its lunch) and 5 (the day is commented) drop the row; update: 5 keeps it, 3 drops it.
        assertEquals(4, result.split(",").length);
        assertTrue(result.contains("A3,") && result.contains("A5,") && result.contains("B5,") && result.contains("B3,"));
        MealRecord[] left = db.getNotUploadMealRecordByUserId(user, null);
        // Only the edit of the commented dinner stays unsent locally, and the server's memo for
        // that dinner is still empty, so the edit was refused.
        assertEquals(1, left.length);
        assertEquals("more rice", left[0].getMemo());
        assertEquals("", meals.meal(rated.id).memo);
    }
}
