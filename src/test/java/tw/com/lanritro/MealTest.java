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
import android.graphics.Color;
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

/** Issue 11: meals. */
public class MealTest extends AppTest {

    /** Logs the user in and opens a main-page tile by its name. */
    static Activity fromMainPage(String user, int tileName) {
        if (server.store().account(user) == null) {
            account(user, "pass1234");
        }
        storeLoggedInUser(user, "pass1234");
        Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        waitUntil(() -> true);
        GridView grid = main.findViewById(R.id.mainGridView);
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

    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(c.getTime());
    }

    /** Picks a picture from the album through the app's PhotoRequestHelper and the crop screen. */
    static void pickPicture(Activity editor, View addPicture, int color) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        addPicture.performClick();
        waitUntil(() -> true);
        clickIn(dialog(), R.id.btnAlbum);
        ShadowActivity shadow = shadowOf(editor);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity();
        File file = new File(app().getCacheDir(), "picked" + color + ".png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitUntil(() -> true);
    }

    /** Sets the type (0 = breakfast ... 4 = dessert) and the time in the editor's dialogs. */
    static void setTypeAndTime(Activity editor, int type, String dateTime) {
        ((View) editor.findViewById(R.id.textView2).getParent()).performClick();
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
        pickPicture(editor, (View) editor.findViewById(R.id.textView6).getParent(), Color.RED);
        ((EditText) editor.findViewById(R.id.etMemo)).setText("rice and fish");
        save(editor, R.id.btnSaveAndUpload);
        waitUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);

        Activity again = next(editor);
        assertEquals(NewOrEditMealRecord.class, again.getClass());
        assertEquals(again.getString(R.string.mealRecord_upload), message());
        DietFamily.Meal meal = meals("meal1").meals.get(0);
        assertEquals(2, meal.type);
        assertEquals(day(1), meal.date);
        assertEquals("rice and fish", meal.memo);
        assertNotNull(meal.images[0]);
        MealRecord[] local = DatabaseProvider.getInstance().getDatabaseHelper().getMealRecordByUserId(userId());
        assertEquals(meal.id, local[0].getServerId());
        assertEquals(0, local[0].getUpdateFlag());
    }

    @Test
    public void removePictureBeforeSaving() throws Exception {
        Activity editor = fromMainPage("meal2", R.string.strMeal);
        View addPicture = (View) editor.findViewById(R.id.textView6).getParent();
        pickPicture(editor, addPicture, Color.RED);
        pickPicture(editor, addPicture, Color.BLUE);
        GridView grid = editor.findViewById(R.id.gvMealPicture);
        grid.performItemClick(null, 1, 1);
        Activity maintain = next(editor);
        assertEquals(MealPictureMaintain.class, maintain.getClass());
        maintain.findViewById(R.id.btnTitle).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(maintain::isFinishing);

        assertEquals(editor.getString(R.string.recent) + "1" + editor.getString(R.string.how_many_pics),
                ((TextView) editor.findViewById(R.id.textView6)).getText().toString());
        save(editor, R.id.btnSaveAndUploadLater);
        MealRecord kept = DatabaseProvider.getInstance().getDatabaseHelper().getNotUploadMealRecordByUserId(userId(), null)[0];
        byte[][] pictures = DatabaseProvider.getInstance().getDatabaseHelper().getMealPicturesByMealRecordIdPart1(kept.getMealRecordId());
        assertNotNull(pictures[0]);
        assertEquals(null, pictures[1]);
    }

    static int userId() {
        return DatabaseProvider.getInstance().getDatabaseHelper().getLoginUserInfo().getUserId();
    }

    static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The history grid's row views, made by its adapter. */
    static java.util.List<View> rows(Activity history) {
        GridView grid = history.findViewById(R.id.gvMealRecord);
        java.util.List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            rows.add(grid.getAdapter().getView(i, null, grid));
        }
        return rows;
    }

    static String texts2(Dialog d) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collect2(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collect2(View v, java.util.List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect2(((ViewGroup) v).getChildAt(i), out);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Another install's dinner two days ago, with a picture, rated and commented by the dietitian. */
    static DietFamily.Meal seedRatedDinner(String user) throws Exception {
        account(user, "pass1234");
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
        save(editor, R.id.btnSaveAndUploadLater);
        Activity fresh = next(editor);
        fresh.findViewById(R.id.ivList).performClick();
        Activity history = next(fresh);
        assertEquals(ViewMealRecord.class, history.getClass());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> meals("meal3").meals.size() == 2);
        waitUntil(() -> dialog().getButton(AlertDialog.BUTTON_POSITIVE) != null && texts2(dialog()).contains(history.getString(R.string.download_confirm)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(history).size() == 4 && DatabaseProvider.getInstance().getDatabaseHelper().getAllCommentData().size() == 1);

        java.util.List<View> rows = rows(history);
        assertTrue(text(rows.get(0), R.id.tvDate).startsWith(day(1)));
        assertTrue(text(rows.get(1), R.id.tvContent).startsWith("07:00 "));
        assertTrue(text(rows.get(2), R.id.tvDate).startsWith(day(2)));
        assertTrue(text(rows.get(2), R.id.tvComment).startsWith("Good balance"));
        assertEquals("noodles", text(rows.get(3), R.id.tvRemarks));
        assertTrue(text(rows.get(3), R.id.tvCalorie).contains(" 650 "));
        MealRecord[] local = DatabaseProvider.getInstance().getDatabaseHelper().getMealRecordByUserId(userId());
        assertEquals(dinner.id, local[1].getServerId());
        assertNotNull(DatabaseProvider.getInstance().getDatabaseHelper().getMealPicturesByMealRecordIdPart1(local[1].getMealRecordId())[0]);
        assertEquals(1, meals("meal3").meals.get(1).type);
        assertEquals(local[0].getServerId(), meals("meal3").meals.get(1).id);
    }
}
