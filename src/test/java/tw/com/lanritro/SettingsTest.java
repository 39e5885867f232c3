/*
 * Exercises MySetting for a member whose server account already holds a full plan: the profile,
 * phone, plan and measure tabs, the info pop-ups and terms page, logout and account deletion.
 * openSettingsWith prepares that account, lets a test change it before the login, opens the main
 * page and follows its profile icon to MySetting, waiting until profile and plan have both loaded.
 * user keeps the account so each save can be checked on it. answer hands back results for screens
 * started for a result, as in the picture and SMS flows. tile, views and the text helpers are
 * shared; PlanTest also uses tile.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.landaNix.util.WheelView;

import server.Account;
import tw.com.lanleto.R;

/** The settings screen from the main page: profile, phone, measure units and reminders, plan page, info pages, logout, delete. */
public class SettingsTest extends AppTest {

    /**
     * The server account behind the screen; each save is checked against it.
     */
    private Account user;

    /** A member with a full plan, logged in, on MySetting opened from the main page's profile icon. */
    private MySetting openSettings() {
        return openSettingsWith(a -> { });
    }

    /**
     * The change runs after the plan is set and before the login, so the app loads the altered
     * account as it opens.
     */
    private MySetting openSettingsWith(java.util.function.Consumer<Account> more) {
        user = account("setuser", "pass1234");
        user.displayName = "Nick";
        user.birthday = "1980-05-05";
        user.isMale = "true";
        user.cell = "0912345678";
        // Plan values are key and value pairs in server form; the times carry a fixed 1900-01-01
        // date.
        user.setPlan("Age", "46", "Gender", "true", "Height", "170", "FtWeight", "80", "TgWeight", "70",
                "Activity", "60", "StartDate", "2026-01-01T00:00:00", "EndDate", "2099-12-31T23:59:59",
                "BreakfristST", "1900-01-01T07:00:00", "BreakfristET", "1900-01-01T08:59:59",
                "LunchST", "1900-01-01T12:00:00", "LunchET", "1900-01-01T12:59:59",
                "DinnerST", "1900-01-01T18:00:00", "DinnerET", "1900-01-01T18:59:59",
                "ForbiddenST", "1900-01-01T21:00:00", "ForbiddenET", "1900-01-01T05:59:59");
        more.accept(user);
        storeLoggedInUser("setuser", "pass1234");
        Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        // rl_btnback is the main page's profile icon, which opens MySetting.
        main.findViewById(R.id.rl_btnback).performClick();
        MySetting settings = (MySetting) next(main);
        // Height 170 shows as 170.0, so both strings present mean profile and plan have loaded.
        waitUntil(() -> texts(settings).contains("Nick") && texts(settings).contains("170.0"));
        return settings;
    }

    /** Feeds the activity the result of the activity it started last for a result. */
    private static void answer(Activity activity, int resultCode, Intent data) {
        // Takes the oldest pending start for a result; it must exist, or the next line fails.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void profileShowsAndSavesNameGenderBirthYearAndPhoto() throws Exception {
        MySetting s = openSettings();
        ((EditText) s.findViewById(R.id.etNickname)).setText("Nicky");
        s.findViewById(R.id.ivFemale).performClick();
        s.findViewById(R.id.etBirDay).performClick();
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_year)).setCurrentItem(101 - 30);
        confirm();

        File picture = new File(app().getCacheDir(), "me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        s.findViewById(R.id.tvSetAvatar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAlbum).performClick();
        // The first pending start is the album picker; its result points at the saved JPEG.
        answer(s, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The crop screen is outside code: the test crops by copying the picture to the asked output.
        Uri output = com.yalantis.ucrop.UCrop.getOutput(shadowOf(s).peekNextStartedActivityForResult().intent);
        java.nio.file.Files.copy(picture.toPath(), new File(output.getPath()).toPath());
        // Returning the output URI as the crop's result makes the screen upload the cropped file.
        answer(s, Activity.RESULT_OK, new Intent().putExtra(com.yalantis.ucrop.UCrop.EXTRA_OUTPUT_URI, output));
        waitUntil(() -> !server.store().images.isEmpty());

        s.findViewById(R.id.btnTitle).performClick();
        // The save is done once the server holds the new name; gender, year and photo are then
        // checked.
        waitUntil(() -> "Nicky".equals(user.displayName));
        assertEquals("false", user.isMale);
        assertEquals((java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 30) + "-01-01", user.birthday);
        assertTrue(user.photoUrl, user.photoUrl.contains("/ProfileImage/"));
    }

    @Test
    public void phoneVerifiedBySmsIsStoredOnTheServer() {
        MySetting s = openSettings();
        s.findViewById(R.id.etPhone).performClick();
        Activity sms = next(s);
        // The count lets the message sent below be read at that index.
        int sent = server.store().smsOutbox.size();
        // No number is typed; the member's 0912345678 ends up stored as +886912345678.
        sms.findViewById(tw.com.meldarix.commonlibrary.R.id.btnSendSms).performClick();
        waitUntil(() -> server.store().smsOutbox.size() > sent);
        // The code is the run of four or more digits just before a comma in the message.
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("(\\d{4,}),").matcher(server.store().smsOutbox.get(sent).text);
        assertTrue(code.find());
        waitUntil(() -> sms.findViewById(tw.com.meldarix.commonlibrary.R.id.btnConfirmVerificationCode).isShown());
        ((EditText) sms.findViewById(tw.com.meldarix.commonlibrary.R.id.etVerificationCode)).setText(code.group(1));
        sms.findViewById(tw.com.meldarix.commonlibrary.R.id.btnConfirmVerificationCode).performClick();
        // Confirming finishes the SMS screen straight away; its result is then handed back to the
        // settings screen.
        assertTrue(sms.isFinishing());
        answer(s, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        // The badge changes in the reply's callback, after the server has stored the number.
        waitUntil(() -> texts(s).contains(s.getString(R.string.verified)));
        assertEquals("1", user.mobileVerification);
        assertEquals("+886912345678", user.cell);
    }

    @Test
    public void planPageLoadsAndSavesThePlan() {
        MySetting s = openSettings();
        s.findViewById(R.id.bt_plan).performClick();
        // The stored breakfast end 08:59:59 shows as 09:00.
        assertEquals("09:00", text(s, R.id.etBreakfastEnd));
        ((EditText) s.findViewById(R.id.etTargetWeight)).setText("65");
        // bt_right picks the heavy activity level, saved as "80" in place of the plan's "60".
        s.findViewById(R.id.bt_right).performClick();
        s.findViewById(R.id.btnTitle).performClick();
        waitUntil(() -> "80".equals(user.plan.get("Activity")));
        assertEquals("65.0", user.plan.get("TgWeight"));
        // The untouched start weight comes back with a decimal, and values the page does not edit,
        // such as the end date, are saved unchanged.
        assertEquals("80.0", user.plan.get("FtWeight"));
        assertEquals("1900-01-01T08:59:59", user.plan.get("BreakfristET"));
        assertEquals("2099-12-31T23:59:59", user.plan.get("EndDate"));
        tw.com.meldarix.wghserieslibrary.database.DatabaseHelper db =
                tw.com.meldarix.wghserieslibrary.database.DatabaseProvider.getInstance().getDatabaseHelper();
        assertEquals("65.0", db.getBasicWeightRecord(db.getLoginUserInfo().getUserId(), "T")[0]);
        // Index 2 is breakfast, type 1, after the two type-0 rows of the overnight fast; its
        // window is the plan's 07:00 to 08:59.
        assertEquals("1 07:00 08:59", db.getAllMealLimit().get(2).getMealType() + " " + db.getAllMealLimit().get(2).getBeginTime()
                + " " + db.getAllMealLimit().get(2).getEndTime());
    }

    @Test
    public void infoPopupsAndTermsShowTheirAssetPages() throws Exception {
        // SetWeight 1 is the pound unit, which picks the lb version of the second calorie page.
        MySetting s = openSettingsWith(a -> a.settings = new java.util.HashMap<>(java.util.Map.of("SetWeight", "1")));
        s.findViewById(R.id.ivinfobp).performClick();
        assertEquals("file:///android_asset/bp_01.htm", popupUrl());
        s.findViewById(R.id.bt_plan).performClick();
        // The plan page has taken the unit once its start weight label reads lb.
        waitUntil(() -> s.getString(R.string.lb).equals(text(s, R.id.tvInitKG)));
        s.findViewById(R.id.ivinfokal1).performClick();
        assertEquals("file:///android_asset/kal_01_en-us.htm", popupUrl());
        s.findViewById(R.id.ivinfokal2).performClick();
        assertEquals("file:///android_asset/kal_02_lb_en-us.htm", popupUrl());

        s.findViewById(R.id.bt_profile).performClick();
        s.findViewById(R.id.rlGoToTreaty).performClick();
        Activity terms = next(s);
        assertEquals(RegisterTreaty.class, terms.getClass());
        // The terms page is loaded as data with a base URL, not by URL, so its content is read
        // instead.
        String page = shadowOf((android.webkit.WebView) terms.findViewById(R.id.wvMyContract)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Terms of use"));
    }

    /** The page the last pop-up loaded, after checking that the app holds it. */
    private static String popupUrl() throws Exception {
        android.widget.PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String url = shadowOf((android.webkit.WebView) popup.getContentView().findViewById(R.id.wvpopwindows)).getLastLoadedUrl();
        // Opening the asset throws if the page is not in the app, so the check covers the file as
        // well as the URL.
        app().getAssets().open(url.substring("file:///android_asset/".length())).close();
        // Dismissing keeps the next call from finding this pop-up still showing.
        popup.dismiss();
        return url;
    }

    @Test
    public void logoutForgetsTheTokenAndTheUser() {
        MySetting s = openSettings();
        tw.com.meldarix.wghserieslibrary.database.DatabaseHelper db =
                tw.com.meldarix.wghserieslibrary.database.DatabaseProvider.getInstance().getDatabaseHelper();
        // The token is held both locally and on the server before logout.
        db.InsertC2DMRegId("token-1");
        user.tokens.put("token-1", "en-us");
        ((android.view.View) s.findViewById(R.id.ivLogout).getParent()).performClick();
        // Accepting the logout dialog starts the login screen, drops the token on the server and
        // clears the stored user name.
        confirm();
        waitUntil(() -> shadowOf(s).peekNextStartedActivity() != null);
        assertEquals(login.class, next(s).getClass());
        assertTrue(user.tokens.isEmpty());
        assertEquals(null, db.getLoginUserInfo().getUserName());
    }

    @Test
    public void deletedAccountNoLongerLogsIn() {
        MySetting s = openSettings();
        ((android.view.View) s.findViewById(R.id.ivDelete).getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etDialogInput)).setText("setuser");
        dialog.findViewById(R.id.tvDialogConfirm).performClick();
        waitUntil(() -> shadowOf(s).peekNextStartedActivity() != null);
        Activity login = next(s);
        assertEquals(login.class, login.getClass());
        assertEquals(null, server.store().account("setuser"));

        ((EditText) login.findViewById(R.id.etUserName)).setText("setuser");
        ((EditText) login.findViewById(R.id.etPwd)).setText("pass1234");
        // Logging in again with the old credentials gets the account_not_exist message.
        login.findViewById(R.id.tvLogin).performClick();
        String gone = login.getString(R.string.account_not_exist);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog()).contains(gone));
    }

    @Test
    public void poundsAreShownAndJudgedAsKilograms() {
        MySetting s = openSettingsWith(a -> a.settings = new java.util.HashMap<>(java.util.Map.of("SetWeight", "1")));
        s.findViewById(R.id.bt_plan).performClick();
        // The wait ends when the plan page shows the 70 kg target in pounds, 154.4.
        waitUntil(() -> "154.4".equals(text(s, R.id.etTargetWeight)));
        // 70 kg at 170 cm: BMI 24.2, for the target as for the start (80 kg, 27.7).
        assertTrue(text(s, R.id.tvBMIdescr2), text(s, R.id.tvBMIdescr2).contains(":24.2"));
        assertTrue(text(s, R.id.tvBMIdescr1), text(s, R.id.tvBMIdescr1).contains(":27.7"));
        ((EditText) s.findViewById(R.id.etTargetWeight)).setText("143.3");
        s.findViewById(R.id.btnTitle).performClick();
        // TgWeight leaving its old value marks the save.
        waitUntil(() -> !"70".equals(user.plan.get("TgWeight")));
        assertEquals(65.0, Double.parseDouble(user.plan.get("TgWeight")), 0.05);
        assertEquals(80.0, Double.parseDouble(user.plan.get("FtWeight")), 0.05);
    }

    @Test
    public void badFieldsAreCaughtBeforeAnyCall() {
        MySetting s = openSettings();
        ((EditText) s.findViewById(R.id.etNickname)).setText("");
        ((EditText) s.findViewById(R.id.etPwd)).setText("short");
        s.findViewById(R.id.btnTitle).performClick();
        assertTrue(dialogText().contains(s.getString(R.string.nick_name_limit)));
        assertTrue(dialogText().contains(s.getString(R.string.password_format_error)));
        confirm();

        s.findViewById(R.id.bt_plan).performClick();
        ((EditText) s.findViewById(R.id.etHeight)).setText("250");
        s.findViewById(R.id.btnTitle).performClick();
        assertTrue(dialogText().contains(s.getString(R.string.height_range)));
        confirm();

        s.findViewById(R.id.bt_measure).performClick();
        ((EditText) s.findViewById(R.id.etBloodPressureTimes)).setText("-1");
        s.findViewById(R.id.btnTitle).performClick();
        assertEquals(s.getString(R.string.please_input_integer_value), dialogText());
        confirm();
        // One pass lets any pending save run, so the checks below show nothing reached the server.
        waitUntil(() -> true);
        assertEquals("Nick", user.displayName);
        assertEquals("170", user.plan.get("Height"));
        assertEquals(0, user.measureTimes[0]);
    }

    private static String dialogText() {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    /** Clicks the main page's tile with this tag, as a user does. */
    static void tile(Activity main, int tag) {
        android.widget.GridView grid = main.findViewById(R.id.mainGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.zendarel.entity.MainMenuEntity) grid.getAdapter().getItem(i)).getTag() == tag) {
                grid.getAdapter().getView(i, null, grid).performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + tag);
    }

    @Test
    public void measureTimesAndUnitsComeFromAndGoToTheServer() {
        MySetting s = openSettingsWith(a -> {
            // Two blood-pressure reminders and the pound unit are on the server before the screen
            // opens.
            a.measureTimes[0] = 2;
            a.settings = new java.util.HashMap<>(java.util.Map.of("SetWeight", "1"));
        });
        s.findViewById(R.id.bt_measure).performClick();
        waitUntil(() -> "2".equals(text(s, R.id.etBloodPressureTimes)));
        // The server's pound unit shows on the plan page: 80 kg as pounds.
        assertEquals(s.getString(R.string.lb), text(s, R.id.tvInitKG));
        // 80 kg shows as 176.4 lb.
        assertEquals("176.4", text(s, R.id.etInitWeight));

        ((EditText) s.findViewById(R.id.etBloodPressureTimes)).setText("3");
        ((EditText) s.findViewById(R.id.etWeightTimes)).setText("1");
        // mmol/L glucose, kilograms and Fahrenheit are saved as SetGlucose 1, SetWeight 0 and
        // SetTemperature 1.
        s.findViewById(R.id.btn_glu_mmol).performClick();
        s.findViewById(R.id.btn_wgt_kg).performClick();
        s.findViewById(R.id.btn_t_f).performClick();
        s.findViewById(R.id.btnTitle).performClick();
        // The plan page shows the saved unit in the last reply's callback, after the server has stored it.
        waitUntil(() -> s.getString(R.string.kilogram).equals(text(s, R.id.tvInitKG)));
        assertEquals("1", user.settings.get("SetGlucose"));
        // etBloodPressureTimes fills measureTimes[0] and etWeightTimes fills measureTimes[2].
        assertEquals(3, user.measureTimes[0]);
        assertEquals(1, user.measureTimes[2]);
        assertEquals("0", user.settings.get("SetWeight"));
        assertEquals("1", user.settings.get("SetTemperature"));
        tw.com.meldarix.wghserieslibrary.database.DatabaseHelper db =
                tw.com.meldarix.wghserieslibrary.database.DatabaseProvider.getInstance().getDatabaseHelper();
        // The blood-pressure count is also kept in the local reminder settings.
        assertEquals(3, db.getReminderSetting(MySetting.BLOOD_PRESSURE_TYPE));

        // The glucose screen now reads in mmol/L.
        Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        // Tag 4 is the tile that opens the glucose screen.
        tile(main, 4);
        Activity glucose = next(main);
        assertEquals(glucose.getString(R.string.bg_unit_mmol), text(glucose, R.id.tvUnit));
    }

    /** The view and all views under it. */
    static java.util.List<android.view.View> views(android.view.View v) {
        java.util.List<android.view.View> out = new java.util.ArrayList<>();
        out.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.addAll(views(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Texts of every TextView in the dialog's window, buttons included, since Button extends
     * TextView.
     */
    private static java.util.List<String> texts(Dialog dialog) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Visits depth first, parents before children, so texts come out in layout order.
     */
    private static void collectTexts(android.view.View v, java.util.List<String> out) {
        if (v instanceof android.widget.TextView) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }
}
