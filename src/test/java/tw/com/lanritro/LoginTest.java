/*
 * Drives the login activity through its account and password fields and checks what a login leaves
 * behind. openLogin builds the screen, logIn fills both fields and clicks the login button, and
 * dialogText reads the message of the newest alert dialog. The first test puts an account with a
 * plan, settings and a photo on the server, logs in, and checks the started main page and the
 * user, serial, weight, unit, reminder, meal window and picture written locally. The second checks
 * that an empty account or a wrong password keeps the user on the login screen with nobody stored.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Account;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;

/** Logging in from the login screen against the stand-in. */
public class LoginTest extends AppTest {

    static login openLogin() {
        // The preference is written before the activity is built, so it is already set when
        // login's setup runs.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("initialPrivacyPolicy", true).apply();
        return Robolectric.buildActivity(login.class).setup().get();
    }

    static void logIn(Activity screen, String account, String password) {
        ((EditText) screen.findViewById(R.id.etUserName)).setText(account);
        ((EditText) screen.findViewById(R.id.etPwd)).setText(password);
        screen.findViewById(R.id.tvLogin).performClick();
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Either step may find nothing, with no dialog shown yet or a dialog without tvMessage,
        // and both cases return null instead of throwing.
        TextView message = dialog == null ? null : dialog.findViewById(R.id.tvMessage);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void logsInWritesTheUserAndSettingsAndOpensTheMainPage() {
        Account a = account("Walker", "walk1234");
        a.displayName = "Walker W";
        a.serialNo = "62167687";
        a.plan.put("LunchST", "2024-01-01T11:30:00");
        a.plan.put("LunchET", "2024-01-01T13:00:00");
        for (String t : new String[] {"BreakfristST", "BreakfristET", "DinnerST", "DinnerET", "ForbiddenST", "ForbiddenET"}) {
            // Gives the other six window times an hour from the name's length, e.g. "BreakfristST"
            // has 12 letters, 12 % 10 = 2, so "2024-01-01T02:00:00"; "DinnerST" gives T08 and
            // "ForbiddenST" gives T01.
            a.plan.put(t, "2024-01-01T0" + t.length() % 10 + ":00:00");
        }
        a.settings = new LinkedHashMap<>();
        a.settings.put("SetWeight", "1");
        a.measureTimes[0] = 2;
        a.photoUrl = server.baseUrl() + "/ProfileImage/walker.jpg";
        server.store().images.put("walker.jpg", new byte[] {1, 2, 3});

        login screen = openLogin();
        logIn(screen, "Walker", "walk1234");
        // Login answers only after a round trip to the server, so the test polls until an activity
        // has been started before taking it.
        waitUntil(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        Activity main = next(screen);
        assertEquals(MyMainPage.class, main.getClass());
        assertTrue(texts(main).toString(), texts(main).size() > 5);

        DatabaseHelper db = DatabaseProvider.getInstance().getDatabaseHelper();
        UserInfo user = db.getLoginUserInfo();
        assertEquals("walker", user.getUserName());
        assertEquals("Walker W", user.getUserDisplayName());
        assertEquals("62167687", db.getSerialNo());
        // The stored weight may come back as "80.0", so ".0" is stripped before comparing with
        // "80".
        assertEquals("80", db.getBasicWeightRecord(user.getUserId(), "B")[0].replace(".0", ""));
        assertEquals(1, app().getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE).getInt("weightUnit", -1));
        assertEquals(2, db.getReminderSetting("0"));
        // The lunch window sent as 11:30 to 13:00 in full timestamps must be stored as meal type
        // "2" cut to hours and minutes.
        assertTrue(db.getAllMealLimit().toString(), db.getAllMealLimit().stream()
                .anyMatch(m -> m.getMealType().equals("2") && m.getBeginTime().equals("11:30") && m.getEndTime().equals("13:00")));
        // The photo is fetched apart from the login itself, so the test waits for it before
        // comparing its three bytes.
        waitUntil(() -> db.getPictureByUserName("walker") != null);
        assertArrayEquals(new byte[] {1, 2, 3}, db.getPictureByUserName("walker"));
    }

    @Test
    public void wrongPasswordAndEmptyAccountStayOnLogin() {
        account("runner", "right123");
        login screen = openLogin();
        logIn(screen, "", "right123");
        // An empty account is rejected at once, with no server call, which is why this message is
        // read without waiting.
        assertEquals(app().getString(R.string.enter_account_password), dialogText());
        logIn(screen, "runner", "wrong123");
        // The wrong password needs the server's answer, so the error text is polled for rather
        // than read straight away.
        waitUntil(() -> app().getString(R.string.login_result_error_code_2).equals(dialogText()));
        // After the failed login the password field is emptied, no screen has been started and the
        // stored login user has no name.
        assertEquals("", ((EditText) screen.findViewById(R.id.etPwd)).getText().toString());
        assertNull(Shadows.shadowOf(screen).peekNextStartedActivity());
        assertNull(DatabaseProvider.getInstance().getDatabaseHelper().getLoginUserInfo().getUserName());
    }
}
