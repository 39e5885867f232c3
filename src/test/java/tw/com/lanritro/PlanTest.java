package tw.com.lanritro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import server.Account;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.MealLimit;

/** The weight-loss plan: NewOrEditMemberPlan and MySetting's plan page, and the rules they rest on. */
public class PlanTest extends AppTest {

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static DatabaseHelper db() {
        return DatabaseProvider.getInstance().getDatabaseHelper();
    }

    private static List<String> mealLimits() {
        List<String> out = new ArrayList<>();
        for (MealLimit m : db().getAllMealLimit()) {
            out.add(m.getMealType() + " " + m.getBeginTime() + "-" + m.getEndTime());
        }
        return out;
    }

    @Test
    public void memberWithoutPlanIsSentFromMainPageToMakeOne() {
        Account a = server.store().addAccount("noplan", "pass1234");
        a.birthday = "1986-03-01";
        a.isMale = "true";
        storeLoggedInUser("noplan", "pass1234");
        Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity plan = next(main);
        assertEquals(NewOrEditMemberPlan.class, plan.getClass());
        confirm();
        waitUntil(() -> !text(plan, R.id.etAge).isEmpty());

        type(plan, R.id.etHeight, "160");
        type(plan, R.id.etInitWeight, "70");
        type(plan, R.id.etTargetWeight, "60");
        plan.findViewById(R.id.bt_center).performClick();
        // BMI 27.3 (obese), 70 kg at the middle activity level: 30 kcal/kg = 2100 a day.
        assertEquals("2100", text(plan, R.id.tvdayneedkal2));
        plan.findViewById(R.id.etdayreducekal1).performClick();
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_class)).setCurrentItem(3);
        confirm();
        assertEquals("1800", text(plan, R.id.tvdayneedkal4));
        plan.findViewById(R.id.etFastStart).performClick();
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.hour)).setCurrentItem(21);
        confirm();

        plan.findViewById(R.id.btnTitle).performClick();
        waitUntil(() -> a.plan != null);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        assertEquals(MyMainPage.class.getName(), shadowOf(plan).getNextStartedActivity().getComponent().getClassName());

        assertEquals("160", a.plan.get("Height"));
        assertEquals("70.0", a.plan.get("FtWeight"));
        assertEquals("60.0", a.plan.get("TgWeight"));
        assertEquals("70", a.plan.get("Activity"));
        assertEquals("300", a.plan.get("ReducingCalorie"));
        assertEquals("1900-01-01T21:00:00", a.plan.get("ForbiddenST"));
        assertEquals("1900-01-01T05:59:59", a.plan.get("ForbiddenET"));
        int id = db().getLoginUserInfo().getUserId();
        assertEquals("70.0", db().getBasicWeightRecord(id, "B")[0]);
        assertEquals("60.0", db().getBasicWeightRecord(id, "T")[0]);
        assertEquals("70.0", db().getBasicWeightRecord(id, "N")[0]);
        assertEquals(List.of("0 00:00-05:59", "0 21:00-23:59", "1 06:00-07:59", "2 11:00-12:59", "3 17:00-19:59"), mealLimits());
    }
}
