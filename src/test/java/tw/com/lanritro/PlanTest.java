/*
 * Drives the plan screen that a member with no stored plan is sent to, then checks what its save
 * wrote to the test server's account and to the app's local database. openNewPlan creates that
 * member, opens the main page, follows it to NewOrEditMemberPlan and accepts the dialog it opens
 * with. The tests then type fields, press activity buttons and set wheel dialogs, reading the
 * calorie figures the screen recomputes as they go. The field a ties each test to the server
 * account whose plan map is asserted on, and every action that shows an AlertDialog is followed by
 * confirm.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.landaNix.util.WheelView;
import com.zendarel.utility.MainMenuHelper;

import server.Account;
import server.WeightFamily;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.MealLimit;

/** The weight-loss plan: NewOrEditMemberPlan and MySetting's plan page, and the rules they rest on. */
public class PlanTest extends AppTest {

    /**
     * Accepts the newest dialog, so it must follow the action that opened one; the cast fails if
     * that dialog is not an AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the next dialog or recomputed
        // field is in place before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The calorie tests read the result right after typing, with no button pressed, so they rely
     * on the screen reacting to the text change itself.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static DatabaseHelper db() {
        return DatabaseProvider.getInstance().getDatabaseHelper();
    }

    /**
     * Flattens each meal limit row to "type begin-end" so the whole table compares with one
     * List.of; the comparison depends on the order the database returns the rows in.
     */
    private static List<String> mealLimits() {
        List<String> out = new ArrayList<>();
        for (MealLimit m : db().getAllMealLimit()) {
            out.add(m.getMealType() + " " + m.getBeginTime() + "-" + m.getEndTime());
        }
        return out;
    }

    private Account a;

    /** A member with no plan opens the main page, which sends them on to NewOrEditMemberPlan. */
    private Activity openNewPlan() {
        a = server.store().addAccount("noplan", "pass1234");
        a.birthday = "1986-03-01";
        a.isMale = "true";
        storeLoggedInUser("noplan", "pass1234");
        Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity plan = next(main);
        assertEquals(NewOrEditMemberPlan.class, plan.getClass());
        confirm();
        // The age is filled from the profile (born 1986-03-01); once it shows, the form has loaded
        // and can be typed into.
        waitUntil(() -> !text(plan, R.id.etAge).isEmpty());
        return plan;
    }

    /**
     * Opens the time wheel behind a field, moves the hour wheel to that index and accepts; the
     * minutes stay at the wheel's default, so hour 21 is saved as 21:00:00.
     */
    private static void pickTime(Activity plan, int field, int hour) {
        plan.findViewById(field).performClick();
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.hour)).setCurrentItem(hour);
        confirm();
    }

    @Test
    public void memberWithoutPlanIsSentFromMainPageToMakeOne() {
        Activity plan = openNewPlan();

        type(plan, R.id.etHeight, "160");
        type(plan, R.id.etInitWeight, "70");
        type(plan, R.id.etTargetWeight, "60");
        plan.findViewById(R.id.bt_center).performClick();
        // BMI 27.3 (obese), 70 kg at the middle activity level: 30 kcal/kg = 2100 a day.
        assertEquals("2100", text(plan, R.id.tvdayneedkal2));
        // Wheel index 3 is a 300 kcal daily cut: 2100 less 300 leaves 1800, saved as
        // ReducingCalorie "300".
        plan.findViewById(R.id.etdayreducekal1).performClick();
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_class)).setCurrentItem(3);
        confirm();
        assertEquals("1800", text(plan, R.id.tvdayneedkal4));
        // Only the fast's start is picked; its end stays at the default and is saved as 05:59:59.
        pickTime(plan, R.id.etFastStart, 21);

        plan.findViewById(R.id.btnTitle).performClick();
        waitUntil(() -> a.plan != null);
        // The save shows a dialog once the server has the plan; accepting it starts the main page.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        assertEquals(MyMainPage.class.getName(), shadowOf(plan).getNextStartedActivity().getComponent().getClassName());

        // Everything is stored as strings: weights gain a decimal, height stays as typed, and
        // times carry a fixed 1900-01-01 date so only the time of day counts.
        assertEquals("160", a.plan.get("Height"));
        assertEquals("70.0", a.plan.get("FtWeight"));
        assertEquals("60.0", a.plan.get("TgWeight"));
        assertEquals("70", a.plan.get("Activity"));
        assertEquals("300", a.plan.get("ReducingCalorie"));
        assertEquals("1900-01-01T21:00:00", a.plan.get("ForbiddenST"));
        assertEquals("1900-01-01T05:59:59", a.plan.get("ForbiddenET"));
        // The start weight lands in both the B and N records and the target in T; index 0 of each
        // record is the weight.
        int id = db().getLoginUserInfo().getUserId();
        assertEquals("70.0", db().getBasicWeightRecord(id, "B")[0]);
        assertEquals("60.0", db().getBasicWeightRecord(id, "T")[0]);
        assertEquals("70.0", db().getBasicWeightRecord(id, "N")[0]);
        // The 21:00 to 05:59 fast crosses midnight, so it is split into two type-0 rows at
        // midnight, followed by the three meals at their default windows.
        assertEquals(List.of("0 00:00-05:59", "0 21:00-23:59", "1 06:00-07:59", "2 11:00-12:59", "3 17:00-19:59"), mealLimits());
    }

    /** A new member logs in, saves the plan, and weighs in with the profile then stored. */
    @Test
    public void newMemberWeighsInAfterSavingThePlan() {
        a = server.store().addAccount("newbie", "pass1234");
        a.birthday = "1986-03-01";
        a.isMale = "true";
        a.displayName = "New Member";
        // Logs in through the login screen itself; its main page then forwards to the plan screen
        // as in openNewPlan.
        login screen = LoginTest.openLogin();
        LoginTest.logIn(screen, "newbie", "pass1234");
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Activity main = next(screen);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity plan = next(main);
        confirm();
        waitUntil(() -> !text(plan, R.id.etAge).isEmpty());
        type(plan, R.id.etHeight, "165");
        type(plan, R.id.etInitWeight, "72");
        type(plan, R.id.etTargetWeight, "64");
        // No activity level or calorie cut is chosen, so the save uses the screen's defaults.
        pickTime(plan, R.id.etFastStart, 21);
        plan.findViewById(R.id.btnTitle).performClick();
        waitUntil(() -> a.plan != null && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        Activity home = next(plan);
        // The profile is stored, and the services that the main page starts have run.
        waitUntil(() -> "New Member".equals(db().getLoginUserInfo().getUserDisplayName())
                && shadowOf(app()).peekNextStartedService() == null);
        confirm(); // the main page's "plan saved"
        SettingsTest.tile(home, MainMenuHelper.TAG_WEIGHT);
        Activity add = next(home);
        // 70 kg at 165 cm gives 70 / 2.7225 = 25.7, over the normal range.
        WeightTest.drag(add, R.id.hsv_wgtWeightRuler, 70f);
        // A man of 40 at 24 % body fat is in range (a woman's limit, or under 30 years, is lower).
        WeightTest.drag(add, R.id.hsv_wgtBodyFatRuler, 24f);
        assertTrue(texts(add).toString(), texts(add).containsAll(List.of(
                add.getString(R.string.bmi_value) + ":25.7, " + add.getString(R.string.weight_over), add.getString(R.string.bodyfat_good))));
        add.findViewById(R.id.btnTitle).performClick();
        waitUntil(() -> !WeightFamily.of(a).byId.isEmpty());
        assertEquals("70.0", WeightFamily.of(a).byId.values().iterator().next().values.get("Weight"));
    }

    @Test
    public void calorieNeedFollowsBmiClassAndActivityWithinLimits() {
        Activity plan = openNewPlan();
        // Obese (BMI 27.8), light activity: 25 kcal/kg x 40 kg = 1000, raised to the 1200 floor.
        type(plan, R.id.etHeight, "120");
        type(plan, R.id.etInitWeight, "40");
        assertEquals("1200", text(plan, R.id.tvdayneedkal2));
        // Underweight (BMI 15.6): 35 kcal/kg light (1575, to the nearest 100), 45 heavy.
        type(plan, R.id.etHeight, "170");
        type(plan, R.id.etInitWeight, "45");
        assertEquals("1600", text(plan, R.id.tvdayneedkal2));
        plan.findViewById(R.id.bt_right).performClick();
        assertEquals("2000", text(plan, R.id.tvdayneedkal2));
        // Wheel index 5 is a 500 kcal cut: the heavy level's 2000 less 500 gives 1500.
        plan.findViewById(R.id.etdayreducekal1).performClick();
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_class)).setCurrentItem(5);
        confirm();
        assertEquals("1500", text(plan, R.id.tvdayneedkal4));
        // Back to light: the cut shrinks to what keeps 1200 kcal.
        plan.findViewById(R.id.bt_left).performClick();
        assertEquals("400", text(plan, R.id.etdayreducekal1));
        assertEquals("1200", text(plan, R.id.tvdayneedkal4));
        // Normal (BMI 20.8): 30 kcal/kg.
        type(plan, R.id.etInitWeight, "60");
        assertEquals("1800", text(plan, R.id.tvdayneedkal2));
        // The 400 cut from before still applies: 1800 less 400 is 1400.
        assertEquals("1400", text(plan, R.id.tvdayneedkal4));
        // Underweight again at 40 kg: 1400 less the 400 cut would fall under 1200, so the cut is cleared.
        type(plan, R.id.etInitWeight, "40");
        assertEquals("0", text(plan, R.id.etdayreducekal1));
        assertEquals("1400", text(plan, R.id.tvdayneedkal4));
    }

    /** The profile request that follows a save is answered after the screen has closed. */
    @Test
    public void aRefusedProfileAfterTheSaveOpensNoDialogOnTheClosedScreen() {
        Activity plan = openNewPlan();
        type(plan, R.id.etHeight, "170");
        type(plan, R.id.etInitWeight, "60");
        type(plan, R.id.etTargetWeight, "55");
        plan.findViewById(R.id.btnTitle).performClick();
        runStartedServices();
        // The plan is saved; the password then changes elsewhere, so the profile request is refused.
        a.password = "changed";
        // Waits two seconds of real time, giving the late profile reply time to come back and be
        // handled.
        long until = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > until);
        assertTrue(plan.isFinishing());
        // No dialog is showing: the refused reply did not open one over the finishing screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bodyFatComesInPairsAndAFastWithinTheDayFillsBothSlots() {
        Activity plan = openNewPlan();
        type(plan, R.id.etHeight, "170");
        type(plan, R.id.etInitWeight, "60");
        type(plan, R.id.etTargetWeight, "55");
        // A starting body fat without a target is incomplete, so the first save below is refused.
        type(plan, R.id.etInitBodyFat, "30");
        pickTime(plan, R.id.etFastStart, 13);
        pickTime(plan, R.id.etFastEnd, 15);
        plan.findViewById(R.id.btnTitle).performClick();
        assertEquals(plan.getString(R.string.initial_goal_must_insert),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        confirm();
        // One pass of the wait lets any pending work run, so the null plan shows that no save
        // reached the server.
        waitUntil(() -> true);
        assertEquals(null, a.plan);

        type(plan, R.id.etTargetBodyFat, "25");
        plan.findViewById(R.id.btnTitle).performClick();
        waitUntil(() -> shadowOf(plan).peekNextStartedActivity() != null);
        assertEquals(MyMainPage.class.getName(), shadowOf(plan).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0.30, Double.parseDouble(a.plan.get("FtBodyFat")), 1e-6);
        assertEquals(0.25, Double.parseDouble(a.plan.get("TgBodyFat")), 1e-6);
        assertEquals("1900-01-01T13:00:00", a.plan.get("ForbiddenST"));
        // The end picked at hour 15 is stored one second earlier, as 14:59:59, and 30 % body fat
        // was stored as the fraction 0.30.
        assertEquals("1900-01-01T14:59:59", a.plan.get("ForbiddenET"));
        // A fast that stays within one day needs no split, so both type-0 rows hold the same
        // window.
        assertEquals(List.of("0 13:00-14:59", "0 13:00-14:59", "1 06:00-07:59", "2 11:00-12:59", "3 17:00-19:59"), mealLimits());
    }
}
