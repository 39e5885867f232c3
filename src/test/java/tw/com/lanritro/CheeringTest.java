package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendarel.utility.MainMenuHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.Account;
import server.CheeringFamily;
import server.CheeringFamily.Group;
import tw.com.lanleto.R;

/** Issue 19: cheering groups: list, create, join, messages, replies, partners, leaderboard. */
public class CheeringTest extends AppTest {

    private Account me;
    private Account friend;

    @Before
    public void twoMembers() {
        me = account("cheerme", "pw1234");
        me.displayName = "Me Myself";
        friend = account("cheerfriend", "pw5678");
        friend.displayName = "Friend";
        storeLoggedInUser("cheerme", "pw1234");
    }

    private static CheeringFamily.Groups groups() {
        return CheeringFamily.groups(server.store());
    }

    /** MyMainPage → the cheering tile → UrgeSettingPage with its list loaded. */
    private static Activity groupsPage() {
        Activity page = BloodPressureTest.openTile(MainMenuHelper.TAG_URGE);
        assertEquals(UrgeSettingPage.class, page.getClass());
        waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return page;
    }

    /** The group list's rows as "name (count)". */
    private static List<String> rows(Activity page) {
        ListView list = page.findViewById(R.id.lvGroupAdded);
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        if (page.findViewById(R.id.llGroupAdded).getVisibility() != View.VISIBLE || adapter == null) {
            return out;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.tvName)).getText() + " " + ((TextView) row.findViewById(R.id.tvCount)).getText());
        }
        return out;
    }

    /** Waits for the page's next message dialog, returns its text and closes it. */
    private static String dialog(int before) {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = before; i < shown.size() && found[0] == null; i++) {
                if (shown.get(i).findViewById(R.id.tvMessage) != null) {
                    found[0] = (AlertDialog) shown.get(i);
                }
            }
            return found[0] != null;
        });
        AlertDialog d = found[0];
        String text = ((TextView) d.findViewById(R.id.tvMessage)).getText().toString();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return text;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void createAndJoinGroupsWithTheirPasswords() {
        Activity page = groupsPage();
        assertEquals(List.of(), rows(page));

        type(page, R.id.etUrgeName, "Walkers");
        int shown = ShadowDialog.getShownDialogs().size();
        page.findViewById(R.id.btnCreate).performClick();
        String created = dialog(shown);
        Group walkers = groups().byId.values().iterator().next();
        assertEquals("You have set up the group Walkers. Its group ID is " + walkers.groupIdF + " and its password "
                + walkers.pwd + ". Give them to your friends so that they can join.", created);
        waitUntil(() -> rows(page).equals(List.of("Walkers (1)")));

        Group runners = groups().create(server.store(), friend, "Runners");
        page.findViewById(R.id.bt_right).performClick();
        type(page, R.id.etUrgeCode, runners.groupIdF);
        type(page, R.id.etUrgePwd, "0000");
        shown = ShadowDialog.getShownDialogs().size();
        page.findViewById(R.id.btnJoin).performClick();
        assertEquals("Could not join the group. Please check the group ID and password.", dialog(shown));
        assertNull(runners.member(me));

        type(page, R.id.etUrgePwd, runners.pwd);
        shown = ShadowDialog.getShownDialogs().size();
        page.findViewById(R.id.btnJoin).performClick();
        assertEquals("You have joined the group Runners. Cheer your partners on!", dialog(shown));
        assertNotNull(runners.member(me));
        waitUntil(() -> rows(page).equals(List.of("Runners (2)", "Walkers (1)")));
    }
}
