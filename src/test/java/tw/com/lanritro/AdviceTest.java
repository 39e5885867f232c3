package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;

import server.Account;
import server.AdviceFamily;
import tw.com.lanleto.R;

/** Online advice: providers, suggestions, questions, the advice thread; program messages; DNA report. */
public class AdviceTest extends AppTest {

    private Account user;
    private org.robolectric.android.controller.ActivityController<SPNewMainPage> adviceScreen;

    /** A member on the advice page, opened from the main page's tile. */
    private Activity openAdvice() {
        user = account("advuser", "pass1234");
        return openAdviceAs();
    }

    private Activity openAdviceAs() {
        storeLoggedInUser("advuser", "pass1234");
        Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        SettingsTest.tile(main, 11);
        adviceScreen = Robolectric.buildActivity(SPNewMainPage.class, shadowOf(main).getNextStartedActivity()).setup();
        return adviceScreen.get();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void providersAreJoinedAndLeft() {
        Activity advice = openAdvice();
        advice.findViewById(R.id.bt_right).performClick();
        GridView grid = advice.findViewById(R.id.gvSPMain);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertTrue(texts(advice).contains("Health team"));
        View title = advice.findViewById(R.id.btnTitle);
        assertEquals(View.INVISIBLE, title.getVisibility());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity apply = next(advice);
        adviceScreen.pause();
        apply.findViewById(R.id.btnTitle).performClick();
        confirm();
        waitUntil(() -> apply.isFinishing());
        adviceScreen.resume();
        assertEquals(AdviceFamily.JOINED, (int) AdviceFamily.advice(user).status.get(72));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        waitUntil(() -> title.getVisibility() == View.VISIBLE && status(grid) == AdviceFamily.JOINED);

        // Now a member: the provider page offers to leave.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity leave = next(advice);
        adviceScreen.pause();
        assertEquals(leave.getString(R.string.strCancel), ((android.widget.TextView) leave.findViewById(R.id.btnTitle)).getText().toString());
        leave.findViewById(R.id.btnTitle).performClick();
        confirm();
        waitUntil(() -> leave.isFinishing());
        adviceScreen.resume();
        assertEquals(AdviceFamily.LEFT, (int) AdviceFamily.advice(user).status.get(72));
        assertEquals("no comment.", AdviceFamily.advice(user).feedback.get(72));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        waitUntil(() -> title.getVisibility() == View.INVISIBLE && status(grid) == AdviceFamily.LEFT);
    }

    private static int status(GridView grid) {
        return ((tw.com.meldarix.wghserieslibrary.entity.SPMainInfo) grid.getAdapter().getItem(0)).getStatus();
    }

    @Test
    public void suggestionsSyncAndAQuestionJoinsTheThread() {
        user = account("advuser", "pass1234");
        AdviceFamily.Advice data = AdviceFamily.advice(user);
        AdviceFamily.advice(user).status.put(72, AdviceFamily.JOINED);
        int week = data.addWeekComment(server.store(), "Dietitian Lin", "Week 1", "<p>Eat more greens.</p>");
        Activity advice = openAdviceAs();
        androidx.recyclerview.widget.RecyclerView list = advice.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && texts(advice).contains("Week 1"));

        // Ask: the title button opens SPQuestion, sending closes it and the list shows the question.
        waitUntil(() -> advice.findViewById(R.id.btnTitle).getVisibility() == View.VISIBLE);
        advice.findViewById(R.id.btnTitle).performClick();
        Activity ask = next(advice);
        assertEquals(SPQuestion.class, ask.getClass());
        ((android.widget.EditText) ask.findViewById(R.id.etcontent)).setText("Can I eat rice?");
        ask.findViewById(R.id.btnTitle).performClick();
        waitUntil(ask::isFinishing);
        java.util.Map<String, String> q = data.question("Can I eat rice?");
        assertEquals("0", q.get("AncestorNurseQAId"));
        adviceScreen.pause().resume();
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && texts(advice).contains("Can I eat rice?"));
    }
}
