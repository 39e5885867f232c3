/*
 * Robolectric tests that drive the cheering-group screens of the app against the in-process server
 * state in server.store() and check both the screens and the local DatabaseHelper tables. Before
 * each test the server's groups and messages are emptied, two accounts are made and the stored
 * login is me's. Each test arranges server data directly through CheeringFamily, then opens pages
 * through helper chains: groupsPage opens the tile, groupPage clicks the first group, and
 * leaderboard opens from the group page. Dialog-based results are read by counting shown dialogs
 * before an action and waiting for the next one that has a message view.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendarel.utility.MainMenuHelper;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.Account;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import server.BloodPressureFamily;
import server.SportFamily;
import server.WeightFamily;
import server.CheeringFamily;
import server.CheeringFamily.Group;
import tw.com.lanleto.R;

/** Cheering groups: list, create, join, messages, replies, partners, leaderboard. */
public class CheeringTest extends AppTest {

    /**
     * Delegates to BloodPressureTest.db(), so these tests read the same local database helper as
     * that class.
     */
    private static tw.com.meldarix.wghserieslibrary.database.DatabaseHelper db() {
        return BloodPressureTest.db();
    }

    /**
     * The account whose login is stored, so every page opens as this member until switchTo changes
     * it.
     */
    private Account me;
    /**
     * The second member, whose groups, messages and health data are put straight onto the server.
     */
    private Account friend;

    @Before
    public void twoMembers() {
        // Emptying both maps keeps group lookups and message indices fresh, so messages.get(0) in
        // later tests is always the first message posted in that test.
        groups().byId.clear();
        groups().messages.clear();
        me = account("cheerme", "pw1234");
        me.displayName = "Me Myself";
        friend = account("cheerfriend", "pw5678");
        friend.displayName = "Friend";
        storeLoggedInUser("cheerme", "pw1234");
    }

    /**
     * Looks the cheering state up in the shared server store on each call, so server-side changes
     * made during a test are seen at once.
     */
    private static CheeringFamily.Groups groups() {
        return CheeringFamily.groups(server.store());
    }

    /** MyMainPage → the cheering tile → UrgeSettingPage with its list loaded. */
    private static Activity groupsPage() {
        Activity page = BloodPressureTest.openTile(MainMenuHelper.TAG_URGE);
        assertEquals(UrgeSettingPage.class, page.getClass());
        // A null latest dialog means none has been shown yet; otherwise the loading dialog must be
        // closed before the list is read.
        waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return page;
    }

    /** The group list's rows as "name (count)". */
    private static List<String> rows(Activity page) {
        ListView list = page.findViewById(R.id.lvGroupAdded);
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A hidden list container and a missing adapter both give an empty result, so a member
        // with no groups compares equal to List.of().
        if (page.findViewById(R.id.llGroupAdded).getVisibility() != View.VISIBLE || adapter == null) {
            return out;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // The count view carries its own parentheses, so a one-member group reads "Walkers
            // (1)".
            out.add(((TextView) row.findViewById(R.id.tvName)).getText() + " " + ((TextView) row.findViewById(R.id.tvCount)).getText());
        }
        return out;
    }

    /** Waits for the page's next message dialog, returns its text and closes it. */
    private static String dialog(int before) {
        // A one-element array lets the polling lambda store the dialog it finds, since a lambda
        // cannot assign a local variable.
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Scanning starts at the count taken before the action, so dialogs shown earlier are
            // skipped; only dialogs with a tvMessage view qualify, which passes over loading
            // dialogs without one.
            for (int i = before; i < shown.size() && found[0] == null; i++) {
                if (shown.get(i).findViewById(R.id.tvMessage) != null) {
                    found[0] = (AlertDialog) shown.get(i);
                }
            }
            return found[0] != null;
        });
        AlertDialog d = found[0];
        String text = ((TextView) d.findViewById(R.id.tvMessage)).getText().toString();
        // The negative button closes the message dialog, and idling the main looper lets the
        // dismissal and any follow-up callbacks run before the caller goes on.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return text;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void createAndJoinGroupsWithTheirPasswords() {
        Activity page = groupsPage();
        assertEquals(List.of(), rows(page));
        int userId = BloodPressureTest.userId();
        // The local flag reads "N" before any group exists and must turn "Y" once the create call
        // succeeds.
        assertEquals("N", db().getHasGroup(userId));

        type(page, R.id.etUrgeName, "Walkers");
        // The dialog count is taken before the click so dialog() looks only at what this click
        // brings up.
        int shown = ShadowDialog.getShownDialogs().size();
        page.findViewById(R.id.btnCreate).performClick();
        String created = dialog(shown);
        // Setup emptied byId, so the only group present is the one just created through the page.
        Group walkers = groups().byId.values().iterator().next();
        assertEquals("You have set up the group Walkers. Its group ID is " + walkers.groupIdF + " and its password "
                + walkers.pwd + ". Give them to your friends so that they can join.", created);
        assertEquals("Y", db().getHasGroup(userId));
        waitUntil(() -> rows(page).equals(List.of("Walkers (1)")));

        // The friend's group is made on the server, and the right button is clicked before the
        // join ID and password are typed.
        Group runners = groups().create(server.store(), friend, "Runners");
        page.findViewById(R.id.bt_right).performClick();
        type(page, R.id.etUrgeCode, runners.groupIdF);
        // The join is expected to be rejected with this password, and the friend's group must not
        // gain me as a member.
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
        // After the join the list holds both groups, Runners counting two members (the friend and
        // me) and Walkers one.
        waitUntil(() -> rows(page).equals(List.of("Runners (2)", "Walkers (1)")));
    }

    /** The friend's group with both members in it and a message of the friend's. */
    private Group friendsGroup() {
        // Friend creates and me joins, and friend's post becomes message index 0, which the tests
        // below read as "his".
        Group g = groups().create(server.store(), friend, "Runners");
        groups().join(g, me);
        groups().post(server.store(), g, friend, "Morning walk done");
        return g;
    }

    /** The group page of the only group, opened from the list, its messages loaded. */
    private static Activity groupPage() {
        Activity page = groupsPage();
        ListView list = page.findViewById(R.id.lvGroupAdded);
        // The group list loads asynchronously, so the click waits until at least one row exists.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity group = next(page);
        // The message list must have rows and the loading dialog must be closed before the caller
        // reads it.
        waitUntil(() -> listOf(group) != null && listOf(group).getAdapter() != null && listOf(group).getAdapter().getCount() > 0
                && !ShadowDialog.getLatestDialog().isShowing());
        return group;
    }

    private static ListView listOf(Activity group) {
        return group.findViewById(R.id.listview_urge_list);
    }

    /** Each row of the list as the texts of these views, joined by "|". */
    private static List<String> rows(ListView list, int... ids) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder sb = new StringBuilder();
            for (int id : ids) {
                // The separator is added only once the builder holds text, so ids for name and
                // content give "Friend|Morning walk done".
                sb.append(sb.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
            }
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    public void groupPageShowsMessagesProfilesAndPartners() throws Exception {
        // An 8 by 8 solid-colour PNG is served as the friend's profile image, so the later byte
        // comparison proves the app downloaded and stored exactly these bytes.
        Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.store().images.put("friend.png", png.toByteArray());
        friend.photoUrl = server.baseUrl() + "/ProfileImage/friend.png";
        WeightFamily.put(server.store(), friend, LocalDate.now() + " 07:00:00", "Weight", "76");
        // The expected "75.0%" for blood pressure matches the three records added below against
        // the 4 set here.
        friend.measureTimes[0] = 4;
        for (int i = 0; i < 3; i++) {
            Map<String, String> bp = new LinkedHashMap<>();
            bp.put("RecordTime", LocalDate.now() + " 0" + i + ":00:00");
            BloodPressureFamily.records(friend).add(server.store(), bp);
        }
        // 4200 steps today must appear in the partner row's "Steps today" line.
        walk(friend, LocalDate.now(), 4200);
        Group g = friendsGroup();

        Activity page = groupPage();
        assertEquals(UrgNewMainPage2.class, page.getClass());
        assertEquals(List.of("Friend|Morning walk done|0|0|0"),
                rows(listOf(page), R.id.tvName, R.id.tvContent, R.id.tvGoodCount, R.id.tvBadCount, R.id.tvReplyCount));
        // Only the prefix is checked, since the time shown depends on when the load finished.
        String updated = BloodPressureTest.text(page, R.id.tvUpdateTime);
        assertTrue(updated, updated.startsWith("Updated: "));
        assertTrue(Arrays.equals(png.toByteArray(), db().getPictureByUserName("cheerfriend")));

        // The right button switches from messages to the partner view, which loads in its own
        // request, hence the wait for gvPartner and a closed dialog.
        page.findViewById(R.id.bt_right).performClick();
        waitUntil(() -> page.findViewById(R.id.gvPartner) != null && !ShadowDialog.getLatestDialog().isShowing());
        ListView partners = page.findViewById(R.id.gvPartner);
        assertEquals("You are in 「Runners」", BloodPressureTest.text(page, R.id.tvUrgeSetInfo));
        assertEquals("(Group ID: " + g.groupIdF + ", password: " + g.pwd + ")", BloodPressureTest.text(page, R.id.tvUrgeSetInfo2));
        String friendRow = rows(partners, R.id.tvName, R.id.tvLoseWeightDay, R.id.tvContent).stream()
                .filter(r -> r.startsWith("Friend|")).findFirst().get();
        // The partner row joins name, days on plan and content with "|", and the content's lines
        // are separated by newlines, so start, middle and end are checked separately.
        assertTrue(friendRow, friendRow.startsWith("Friend|(Days on plan: 1Day)|Weight down 4.0 kg, goal reached 40%\n"));
        assertTrue(friendRow, friendRow.contains("\nSteps today: 4200" + app().getString(R.string.step) + "\n"));
        assertTrue(friendRow, friendRow.endsWith("\nBlood pressure measured this week: 75.0%\nBlood glucose measured this week: 0.0%"));
        // On the partner view btnTitle reads "Leave group", while on the message view the same
        // button opens the message editor.
        assertEquals("Leave group", ((TextView) page.findViewById(R.id.btnTitle)).getText().toString());
    }

    /** The same phone handed to another member: the app clears the last user's data on a change of account. */
    private static void switchTo(Account a) {
        // Clearing local data first means every page opened afterwards must fetch the group's
        // messages and replies from the server again.
        db().deleteUserData();
        storeLoggedInUser(a.name, a.password);
    }

    /** The row of the message list with this text. */
    private static View row(ListView list, String content) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tvContent)).getText().toString().equals(content)) {
                return row;
            }
        }
        // Failing with the missing content makes a wrong row order or a failed load show up
        // plainly.
        throw new AssertionError("no row " + content);
    }

    /** Types into UrgeNewMessage, sends and waits until it finishes. */
    private static Activity send(Activity editor, String text) {
        assertEquals(UrgeNewMessage.class, editor.getClass());
        type(editor, R.id.etMessage, text);
        // btnTitle sends on the editor; waiting until it finishes confirms the post went through.
        editor.findViewById(R.id.btnTitle).performClick();
        waitUntil(editor::isFinishing);
        return editor;
    }

    @Test
    public void postMarkAndReplyReachTheOtherMember() {
        Group g = friendsGroup();
        Activity page = groupPage();
        page.findViewById(R.id.btnTitle).performClick();
        send(next(page), "Go team");
        // Index 1 is my post because the friend's post from friendsGroup is index 0.
        CheeringFamily.Message mine = groups().messages.get(1);
        assertEquals("Go team|cheerme|" + g.groupIdF, mine.text + "|" + mine.sender.name + "|" + mine.group.groupIdF);

        // A like on the friend's message; it counts among the replies, as the row shows at once.
        CheeringFamily.Message his = groups().messages.get(0);
        View row = row(listOf(page), "Morning walk done");
        row.findViewById(R.id.ivGood).performClick();
        // Read before any wait, so the good and reply counts must change on the row at once,
        // without waiting for the server.
        assertEquals("1|1", ((TextView) row.findViewById(R.id.tvGoodCount)).getText() + "|"
                + ((TextView) row.findViewById(R.id.tvReplyCount)).getText());
        // The ivGood click is recorded on the server as mark 40 holding my account name.
        waitUntil(() -> his.marks.get(40).contains("cheerme"));

        // A written reply from the message's reply page.
        row.findViewById(R.id.ivReply).performClick();
        Activity replies = next(page);
        assertEquals(UrgeMessageReplyPage.class, replies.getClass());
        ListView list = replies.findViewById(R.id.gvMsgReply);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The like alone already shows as one reply row under my display name; the name text ends
        // in a full-width colon.
        assertEquals(List.of("Me Myself says：|Well done!"), rows(list, R.id.tvName, R.id.tvContent));
        replies.findViewById(R.id.btnTitle).performClick();
        // The start request is peeked, not taken, so next(replies) can still open the editor.
        android.content.Intent asked = shadowOf(replies).peekNextStartedActivityForResult().intent;
        Activity editor = send(next(replies), "Nice pace");
        // The editor's result does not travel back on its own here, so the test hands the reply
        // page the editor's result code with the peeked intent, which makes it reload its replies.
        shadowOf(replies).receiveResult(asked, shadowOf(editor).getResultCode(), null);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("2", BloodPressureTest.text(replies, R.id.tvReplyCount));
        // Index 1 is the written reply; index 0 is the one the like produced.
        assertEquals("Nice pace", his.replies.get(1).message);

        // The friend's phone: my message, the like and both replies; a dislike back.
        switchTo(friend);
        Activity hisPage = groupPage();
        // On the friend's phone my post comes first, and his post shows the like and both replies.
        assertEquals(List.of("Me Myself|Go team|0|0|0", "Friend|Morning walk done|1|0|2"),
                rows(listOf(hisPage), R.id.tvName, R.id.tvContent, R.id.tvGoodCount, R.id.tvBadCount, R.id.tvReplyCount));
        row(listOf(hisPage), "Go team").findViewById(R.id.ivBad).performClick();
        // The ivBad click is recorded on the server as mark 42 holding the friend's account name.
        waitUntil(() -> mine.marks.get(42).contains("cheerfriend"));
        row(listOf(hisPage), "Morning walk done").findViewById(R.id.ivReply).performClick();
        ListView hisList = next(hisPage).findViewById(R.id.gvMsgReply);
        waitUntil(() -> hisList.getAdapter() != null && hisList.getAdapter().getCount() == 2);
        // The newer reply is listed first.
        assertEquals(List.of("Me Myself says：|Nice pace", "Me Myself says：|Well done!"), rows(hisList, R.id.tvName, R.id.tvContent));
    }

    @Test
    public void leavingTheGroupDropsItAndItsMessages() {
        Group g = friendsGroup();
        Activity page = groupPage();
        // Opening the group page stored the friend's message locally, so its removal later can be
        // observed.
        assertEquals(1, db().getUrgeRecentlyMsgInfoList(g.groupIdF).size());
        page.findViewById(R.id.bt_right).performClick();
        waitUntil(() -> page.findViewById(R.id.gvPartner) != null && !ShadowDialog.getLatestDialog().isShowing());
        page.findViewById(R.id.btnTitle).performClick();
        // The confirmation is the newest dialog, so it is taken directly instead of through
        // dialog().
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave this group?", ((TextView) ask.findViewById(R.id.tvMessage)).getText().toString());
        int shown = ShadowDialog.getShownDialogs().size();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("You have left the group.", dialog(shown));
        // A successful leave closes the group page, and only me is removed from the server group.
        assertTrue(page.isFinishing());
        assertNull(g.member(me));
        assertNotNull(g.member(friend));

        Activity list = groupsPage();
        // Reopening the list page is what drops the left group's stored messages, so the test
        // waits on the table rather than checking at once.
        waitUntil(() -> db().getUrgeRecentlyMsgInfoList(g.groupIdF).isEmpty());
        assertEquals(List.of(), rows(list));
    }

    // ---- rules ----

    /**
     * A refresh asks for what changed since the newest stored stamp: a message marked and answered
     * since comes again and replaces its row; the reply page keeps each reply once.
     */
    @Test
    public void refreshesMergeMessagesAndRepliesIntoTheLocalTables() {
        // "his" is the friend's message from friendsGroup, which will be marked and answered after
        // the first load.
        Group g = friendsGroup();
        CheeringFamily.Message his = groups().messages.get(0);
        Activity page = groupPage();
        // The newest stored stamp, which the refresh must move forward.
        String stamp = db().getUrgeRecentlyMsgLastUpdated(g.groupIdF);

        // Three server changes follow: a new post, a mark on the old message, and a reply to it.
        groups().post(server.store(), g, friend, "Evening swim");
        groups().mark(his, friend, 41);
        groups().reply(his, friend, "Thanks all");
        ((tw.quarevex.UrgeMainFragment) ((androidx.fragment.app.FragmentActivity) page).getSupportFragmentManager()
                .findFragmentById(R.id.container)).onHeaderRefresh(null);
        // The refresh is triggered by calling the fragment's header handler directly, and is done
        // when two rows show and the dialog is closed.
        waitUntil(() -> listOf(page).getAdapter().getCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        // The old message's row is replaced with a reply count of 2, since both the mark and the
        // written reply count as replies.
        assertEquals(List.of("Evening swim|0", "Morning walk done|2"), rows(listOf(page), R.id.tvContent, R.id.tvReplyCount));
        // The stamps are compared as strings, which orders them by time as long as both use the
        // same fixed format.
        assertTrue(db().getUrgeRecentlyMsgLastUpdated(g.groupIdF).compareTo(stamp) > 0);

        // The first pass reopens the reply page with no change and expects the two stored replies,
        // not four; the second adds my reply and expects three, each once.
        for (String reply : new String[] {null, "Welcome"}) {
            if (reply != null) {
                groups().reply(his, me, reply);
            }
            row(listOf(page), "Morning walk done").findViewById(R.id.ivReply).performClick();
            Activity replies = next(page);
            ListView list = replies.findViewById(R.id.gvMsgReply);
            int expected = reply == null ? 2 : 3;
            // The count is checked after the load ends rather than waited on, so any duplicate
            // rows would show up.
            waitUntil(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(expected, list.getAdapter().getCount());
        }

        // Offline, a pull on the header puts it back at rest.
        shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the gesture below must still leave the header at its resting
        // label.
        View pull = page.findViewById(R.id.main_pull_refresh_view);
        // Touches at x 50: down at y 5, moves to 400 and 800, then up at 800, a pull far enough to
        // start a refresh.
        for (int[] e : new int[][] {{android.view.MotionEvent.ACTION_DOWN, 5}, {android.view.MotionEvent.ACTION_MOVE, 400}, {android.view.MotionEvent.ACTION_MOVE, 800}, {android.view.MotionEvent.ACTION_UP, 800}}) {
            pull.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
        }
        assertEquals(page.getString(R.string.recdb_pull_to_refresh), BloodPressureTest.text(page, R.id.pull_to_refresh_text));
    }

    /** Turning the group page while its messages load closes the old page's dialog; the new page shows the rows. */
    @Test
    public void turningTheGroupPageWhileItLoads() {
        friendsGroup();
        Activity groups = groupsPage();
        ListView list = groups.findViewById(R.id.lvGroupAdded);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        org.robolectric.android.controller.ActivityController<UrgNewMainPage2> turning;
        synchronized (server.store()) { // the server answers nothing until the page has turned
            // The page is built from the started intent through a controller, not next(), so it
            // can be recreated; holding the store's lock keeps the load pending while the dialog
            // is checked.
            turning = org.robolectric.Robolectric.buildActivity(UrgNewMainPage2.class, shadowOf(groups).getNextStartedActivity()).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // Recreating while the load is pending must dismiss the old instance's loading dialog.
            turning.recreate();
            assertFalse(loading.isShowing());
        }
        // Once the lock is released the server answers, and the recreated page must show the rows.
        waitUntil(() -> listOf(turning.get()).getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("Friend|Morning walk done"), rows(listOf(turning.get()), R.id.tvName, R.id.tvContent));
    }

    /** The leaderboard from the group page's icon, its first ranking loaded. */
    private Activity leaderboard() {
        Activity page = groupPage();
        page.findViewById(R.id.imgLeaderBoard).performClick();
        Activity board = next(page);
        assertEquals(LeaderBoardActivity.class, board.getClass());
        // The board's first ranking load ends when its dialog closes.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return board;
    }

    /**
     * Day, week (Sunday to Saturday) and month ranges go to the server as local midnights; only the
     * current and the previous period can be reached, and each range is kept with its own time.
     */
    @Test
    public void leaderboardPeriodsAndTheirLimits() {
        Group g = friendsGroup();
        Activity board = leaderboard();
        LocalDate today = LocalDate.now();
        // The week starts on the latest Sunday up to today; on a Wednesday it begins three days
        // back and ends three days ahead.
        LocalDate sunday = today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.SUNDAY));
        LocalDate first = today.withDayOfMonth(1);
        View left = board.findViewById(R.id.button_left);
        View right = board.findViewById(R.id.button_right);
        // Each step is an action (null for the initial load), the expected start and end day sent
        // to the server, and the expected date label, or null where the label is not checked.
        String[][] steps = {
                {null, today + "", today + "", today.toString().replace('-', '/')},
                {"left", today.minusDays(1) + "", today.minusDays(1) + "", today.minusDays(1).toString().replace('-', '/')},
                {"week", sunday + "", sunday.plusDays(6) + "", sunday.toString().replace('-', '/') + "~" + sunday.plusDays(6).toString().replace('-', '/')},
                {"left", sunday.minusWeeks(1) + "", sunday.minusDays(1) + "", null},
                {"month", first + "", first.plusMonths(1).minusDays(1) + "", first.toString().substring(0, 7) + "Month"},
                {"left", first.minusMonths(1) + "", first.minusDays(1) + "", first.minusMonths(1).toString().substring(0, 7) + "Month"},
                {"right", first + "", first.plusMonths(1).minusDays(1) + "", null},
        };
        for (String[] step : steps) {
            if ("left".equals(step[0])) left.performClick();
            if ("right".equals(step[0])) right.performClick();
            if ("week".equals(step[0])) board.findViewById(R.id.btnWeekMode).performClick();
            if ("month".equals(step[0])) board.findViewById(R.id.btnMonthMode).performClick();
            waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            // Both bounds are stored as midnights, so the end of a range is the midnight that
            // starts its last day.
            String start = step[1] + "T00:00:00";
            String end = step[2] + "T00:00:00";
            // A stamp must exist for this exact range, showing each range is fetched and kept on
            // its own.
            assertTrue(step[1], db().getUrgeLastUpdated(g.groupIdF, DatabaseHelper.UrgeDataItem.UrgeStepRank, start, end).length() > 0);
            if (step[3] != null) {
                assertEquals(step[3], BloodPressureTest.text(board, R.id.textView_date));
            }
            // After going back, left hides and right shows; after a mode change or going forward,
            // the reverse, so only the current and previous period can be reached.
            boolean previous = "left".equals(step[0]);
            assertEquals(step[1], previous ? View.INVISIBLE : View.VISIBLE, left.getVisibility());
            assertEquals(step[1], previous ? View.VISIBLE : View.INVISIBLE, right.getVisibility());
        }
    }

    /** A walk the member entered on their own phone, with its steps. */
    private static void walk(Account a, LocalDate day, int steps) {
        // The record date uses slashes and 10:00, and the steps are set on the record add returns.
        SportFamily.Sports.of(server.store(), a).add("1", day.toString().replace('-', '/') + " 10:00:00", 60, 200, "").footSteps = steps;
    }

    @Test
    public void leaderboardRanksTheMembersSteps() {
        Account third = account("cheerthird", "pw9999");
        third.displayName = "Third";
        // The third member joins without any walk, so ranks last with 0 steps.
        groups().join(friendsGroup(), third);
        LocalDate today = LocalDate.now();
        walk(friend, today, 8000);
        walk(me, today, 3000);
        // Yesterday's 9000 must not count for today, where me ranks second with 3000.
        walk(me, today.minusDays(1), 9000);
        Activity board = leaderboard();
        ListView list = board.findViewById(R.id.listView);
        String step = app().getString(R.string.step);
        assertEquals(List.of("Friend|8000" + step, "Me Myself|3000" + step, "Third|0" + step), rows(list, R.id.tvName, R.id.tvCount));
        // The top row shows the medal and the third row does not.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.imgMedal).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.imgMedal).getVisibility());

        board.findViewById(R.id.button_left).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Going back one day puts me first with yesterday's 9000 steps.
        assertEquals("Me Myself|9000" + step, rows(list, R.id.tvName, R.id.tvCount).get(0));
        assertTrue(BloodPressureTest.text(board, R.id.tvUpdateTime).startsWith("Updated: "));
    }
}
