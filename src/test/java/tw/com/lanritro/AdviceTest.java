/*
 * Exercises the advice section: joining and leaving providers, provider list rules, week comments
 * and questions synced from the server, the advice thread, and the DNA report tile. Tests seed the
 * `server` store through AdviceFamily and DnaFamily and log the member in. They then open
 * MyMainPage and follow tile 11 into SPNewMainPage, wait for the background loads, and assert on
 * views and on the store. `openAdvice` and `openAdviceAs` set the `user` and `adviceScreen` fields
 * that later steps of the same test read, so a test must open the page before it pauses or resumes
 * it. Changes to shared provider data or to system trust properties are undone in finally blocks.
 */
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
import server.DnaFamily;
import tw.com.lanleto.R;

/** Online advice: providers, suggestions, questions, the advice thread; the DNA report. */
public class AdviceTest extends AppTest {

    /**
     * The seeded member; AdviceFamily.advice(user) reads and changes that member's advice data
     * held by the server.
     */
    private Account user;
    /**
     * Kept as a controller rather than a bare activity, so tests can pause and resume the advice
     * page around the child pages they open.
     */
    private org.robolectric.android.controller.ActivityController<SPNewMainPage> adviceScreen;

    /** A member on the advice page, opened from the main page's tile. */
    private Activity openAdvice() {
        // Creates the account first; openAdviceAs alone only logs in, so callers of it must
        // already have made advuser.
        user = account("advuser", "pass1234");
        return openAdviceAs();
    }

    private Activity openAdviceAs() {
        // Assumes an account advuser with this password exists.
        storeLoggedInUser("advuser", "pass1234");
        Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        SettingsTest.tile(main, 11);
        // The intent started by the main page's tile is given to buildActivity, so SPNewMainPage
        // gets the same extras the tile sent.
        adviceScreen = Robolectric.buildActivity(SPNewMainPage.class, shadowOf(main).getNextStartedActivity()).setup();
        return adviceScreen.get();
    }

    /**
     * Presses the positive button of whichever dialog is latest, then idles the looper so the work
     * that click posts runs.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void providersAreJoinedAndLeft() {
        Activity advice = openAdvice();
        // bt_right brings up the provider grid, and the wait requires exactly one provider to be
        // loaded.
        advice.findViewById(R.id.bt_right).performClick();
        GridView grid = advice.findViewById(R.id.gvSPMain);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertTrue(texts(advice).contains("Health team"));
        View title = advice.findViewById(R.id.btnTitle);
        // The ask button stays invisible until the member has joined.
        assertEquals(View.INVISIBLE, title.getVisibility());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity apply = next(advice);
        // Paused while the apply page is in front and resumed once that page has finished, so the
        // advice page goes through the return it sees in the app.
        adviceScreen.pause();
        assertTrue(apply.findViewById(R.id.btnTitle).isShown());
        apply.findViewById(R.id.btnTitle).performClick();
        confirm();
        waitUntil(() -> apply.isFinishing());
        adviceScreen.resume();
        // Status is stored per provider id on the server; provider 72 is the one shown first in
        // the grid, as the /SP/72 check in providerListRules confirms.
        assertEquals(AdviceFamily.JOINED, (int) AdviceFamily.advice(user).status.get(72));
        // Back on the advice page a dialog must be confirmed before the grid shows the new status.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        // Both conditions are required: the ask button becomes visible and the first grid item
        // reports JOINED.
        waitUntil(() -> title.getVisibility() == View.VISIBLE && status(grid) == AdviceFamily.JOINED);

        // Now a member: the provider page offers to leave.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity leave = next(advice);
        adviceScreen.pause();
        // For a member, the same title button carries the strCancel text and leads to leaving.
        assertEquals(leave.getString(R.string.strCancel), ((android.widget.TextView) leave.findViewById(R.id.btnTitle)).getText().toString());
        leave.findViewById(R.id.btnTitle).performClick();
        confirm();
        waitUntil(() -> leave.isFinishing());
        adviceScreen.resume();
        assertEquals(AdviceFamily.LEFT, (int) AdviceFamily.advice(user).status.get(72));
        // Nothing is typed as a reason, and the server stores the feedback no comment. for
        // provider 72.
        assertEquals("no comment.", AdviceFamily.advice(user).feedback.get(72));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        waitUntil(() -> title.getVisibility() == View.INVISIBLE && status(grid) == AdviceFamily.LEFT);
    }

    @Test
    public void providerListRules() {
        user = account("advuser", "pass1234");
        // The server's provider list is changed directly: provider 72 is closed to sign-ups, and a
        // second provider 80 is added with the member already joined.
        AdviceFamily.Providers providers = AdviceFamily.providers(server.store());
        providers.get(72).openReg = false;
        AdviceFamily.Provider coach = new AdviceFamily.Provider(80, 80, "Sport coach", "<p>Training plans.</p>");
        providers.list.add(coach);
        AdviceFamily.advice(user).status.put(80, AdviceFamily.JOINED);
        try {
            Activity advice = openAdviceAs();
            advice.findViewById(R.id.bt_right).performClick();
            GridView grid = advice.findViewById(R.id.gvSPMain);
            waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
            // Only the last two texts on the page are compared, because other TextViews come
            // before the grid items.
            assertEquals(java.util.List.of("Health team", "Sport coach"), texts(advice).subList(texts(advice).size() - 2, texts(advice).size()));
            assertEquals(AdviceFamily.JOINED, ((tw.com.meldarix.wghserieslibrary.entity.SPMainInfo) grid.getAdapter().getItem(1)).getStatus());
            // Only the first provider's question flag counts for the ask button.
            assertEquals(View.INVISIBLE, advice.findViewById(R.id.btnTitle).getVisibility());
            // A provider closed to sign-ups offers no button on its page.
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            Activity page = next(advice);
            // A closed provider's page hides the button entirely (GONE), not just invisibly.
            assertEquals(View.GONE, page.findViewById(R.id.btnTitle).getVisibility());
            // The provider page loads the server's /SP/<id> address, here with id 72.
            assertEquals(server.baseUrl() + "/SP/72", shadowOf((android.webkit.WebView) page.findViewById(R.id.wvSPApply)).getLastLoadedUrl());
        } finally {
            // Removes provider 80 and reopens 72, so the shared store is as other tests expect.
            providers.list.remove(coach);
            providers.get(72).openReg = true;
        }
    }

    @Test
    public void aRefusedApplyKeepsThePageOpen() {
        Activity advice = openAdvice();
        advice.findViewById(R.id.bt_right).performClick();
        GridView grid = advice.findViewById(R.id.gvSPMain);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity apply = next(advice);
        // The provider stops taking members before the member confirms: the server answers 1.
        AdviceFamily.providers(server.store()).get(72).openReg = false;
        try {
            apply.findViewById(R.id.btnTitle).performClick();
            confirm();
            // A refusal must show the try-again toast, keep the apply page open, and leave no
            // status stored for 72.
            String refused = apply.getString(R.string.operate_failed_try_again_later);
            waitUntil(() -> refused.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            assertTrue(!apply.isFinishing());
            assertEquals(null, AdviceFamily.advice(user).status.get(72));
        } finally {
            AdviceFamily.providers(server.store()).get(72).openReg = true;
        }
    }

    @Test
    public void commentsAndAnswersSyncByVersion() {
        user = account("advuser", "pass1234");
        AdviceFamily.Advice data = AdviceFamily.advice(user);
        // One week comment is seeded; after the first sync the local database records server
        // version 1.
        data.addWeekComment(server.store(), "Dietitian Lin", "Week 1", "<p>Eat more greens.</p>");
        Activity first = openAdviceAs();
        waitUntil(() -> texts(first).contains("Week 1"));
        tw.com.meldarix.wghserieslibrary.database.DatabaseHelper db =
                tw.com.meldarix.wghserieslibrary.database.DatabaseProvider.getInstance().getDatabaseHelper();
        assertEquals("1", db.getWeekCommentLastServerVersion());

        // Unversioned edits are not sent again; versioned ones are.
        data.comments.get(0).put("Abstract", "Edited without a version");
        data.addWeekComment(server.store(), "Dietitian Lin", "Week 2", "<p>Well done.</p>");
        Activity second = openAdviceAs();
        waitUntil(() -> texts(second).contains("Week 2"));
        // Week 1 is still listed, although its stored Abstract was changed without a new version.
        assertTrue(texts(second).contains("Week 1"));
        assertEquals("2", db.getWeekCommentLastServerVersion());
    }

    /**
     * Collects the text of every TextView under v, in the order SettingsTest.views yields them;
     * EditText and Button views count too, since they extend TextView.
     */
    private static java.util.List<String> texts(View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (View each : SettingsTest.views(v)) {
            if (each instanceof android.widget.TextView) {
                out.add(((android.widget.TextView) each).getText().toString());
            }
        }
        return out;
    }

    /** Touches the view as a finger does: down, then up inside it. */
    private static void tap(View v) {
        // Both events land at (1,1), so the up stays inside the view and counts as a tap; idling
        // afterwards runs the posted handlers.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adviceThreadTakesARatingAReplyAndIsShared() {
        user = account("advuser", "pass1234");
        AdviceFamily.Advice data = AdviceFamily.advice(user);
        // addWeekComment returns the comment's id, which is used to read its rating and as the
        // HeaderCommentId the reply must carry.
        int week = data.addWeekComment(server.store(), "Dietitian Lin", "Week 1", "<p>Eat more greens.</p>");
        Activity advice = openAdviceAs();
        androidx.recyclerview.widget.RecyclerView list = advice.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && texts(advice).contains("Week 1"));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity thread = next(advice);
        assertEquals(SPSuggestion.class, thread.getClass());

        // Picking four stars opens a send dialog, and StarRanking 4 is only stored on the server
        // after tvDialogSend is pressed.
        thread.findViewById(R.id.btnStar_4).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogSend).performClick();
        waitUntil(() -> "4".equals(data.comment(week).get("StarRanking")));

        tap(thread.findViewById(R.id.tvReply));
        ((android.widget.EditText) thread.findViewById(R.id.editReply)).setText("Which greens?");
        tap(thread.findViewById(R.id.ivReply));
        waitUntil(() -> data.question("Which greens?") != null);
        // The reply is stored as a question tied to the week comment through HeaderCommentId.
        assertEquals(String.valueOf(week), data.question("Which greens?").get("HeaderCommentId"));
        assertTrue(texts(thread).contains("Which greens?"));

        // The device's share sheet, as the system has it.
        android.content.pm.ResolveInfo sheet = new android.content.pm.ResolveInfo();
        // A chooser activity is registered with the package manager, so ACTION_CHOOSER resolves.
        // The share then starts a chooser whose EXTRA_INTENT is the ACTION_SEND.
        sheet.activityInfo = new android.content.pm.ActivityInfo();
        sheet.activityInfo.packageName = "android";
        sheet.activityInfo.name = "ChooserActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_CHOOSER), sheet);
        thread.findViewById(R.id.ivShare).performClick();
        android.content.Intent share = shadowOf(thread).getNextStartedActivity();
        android.content.Intent send = share.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        // Sharing writes an image of the page to shareimages/SPSuggestion.png in the files
        // directory, and the test requires it to be non-empty.
        assertTrue(new java.io.File(app().getFilesDir(), "shareimages/SPSuggestion.png").length() > 0);

        // With no shop, a link in the advice opens in the browser.
        android.webkit.WebView bubble = null;
        // The last WebView found in the window is taken as the advice bubble.
        for (View v : SettingsTest.views(thread.getWindow().getDecorView())) {
            if (v instanceof android.webkit.WebView) {
                bubble = (android.webkit.WebView) v;
            }
        }
        // Calling the client's shouldOverrideUrlLoading directly acts as a tapped link, which must
        // start an ACTION_VIEW for the same address.
        shadowOf(bubble).getWebViewClient().shouldOverrideUrlLoading(bubble, "https://example.org/greens");
        android.content.Intent link = shadowOf(thread).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/greens", link.getDataString());
    }

    @Test
    public void dnaTileOpensTheReportInTheBrowser() throws Exception {
        Account a = account("winner", "pass1234");
        // addReport returns the report fields; its mappingId forms part of the address the SB
        // button must open.
        java.util.Map<String, String> report = DnaFamily.addReport(a, server.baseUrl(), "SB");
        storeLoggedInUser("winner", "pass1234");
        // The report host's certificate is one the device trusts (here: the stand-in's).
        java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stand-in", java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(app().getAssets().open("wowgohealth_2024_2025.cer")));
        java.io.File store = new java.io.File(app().getCacheDir(), "trust.p12");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(store)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
            GridView grid = main.findViewById(R.id.mainGridView);
            int tiles = grid.getAdapter().getCount();
            // The DNA tile arrives after a load, so the wait expects exactly one more tile than
            // the grid had right after setup.
            waitUntil(() -> grid.getAdapter().getCount() == tiles + 1);
            SettingsTest.tile(main, 12);
            Activity dna = next(main);
            assertEquals(DNA_Report.class, dna.getClass());
            View sb = dna.findViewById(R.id.btn_SB);
            assertTrue(sb.isEnabled());
            // Each poll clicks again until some activity has been started, and the first started
            // one is read below.
            waitUntil(() -> {
                sb.performClick();
                return shadowOf(dna).peekNextStartedActivity() != null;
            });
            android.content.Intent view = shadowOf(dna).getNextStartedActivity();
            assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
            // The expected address is the server base, then /DNA/report/, the mappingId and /SB.
            assertEquals(server.baseUrl() + "/DNA/report/" + report.get("mappingId") + "/SB", view.getDataString());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStoreType");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    /**
     * Status of the first grid item, the provider that the join and leave steps click.
     */
    private static int status(GridView grid) {
        return ((tw.com.meldarix.wghserieslibrary.entity.SPMainInfo) grid.getAdapter().getItem(0)).getStatus();
    }

    @Test
    public void suggestionsSyncAndAQuestionJoinsTheThread() {
        user = account("advuser", "pass1234");
        AdviceFamily.Advice data = AdviceFamily.advice(user);
        // Marked joined beforehand, so the ask button can become visible.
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
        // Sending closes the question page and stores a top-level question, whose
        // AncestorNurseQAId is 0.
        waitUntil(ask::isFinishing);
        java.util.Map<String, String> q = data.question("Can I eat rice?");
        assertEquals("0", q.get("AncestorNurseQAId"));
        // After the pause and resume, the list must hold both the week comment and the new
        // question.
        adviceScreen.pause().resume();
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && texts(advice).contains("Can I eat rice?"));

        // The answer comes with the next sync (Q&A version 2) and shows in the question's thread.
        data.answer(Integer.parseInt(q.get("NurseQAId")), "Dietitian Lin", "Brown rice is fine.");

        // A new advice page runs the sync that brings the answer, as Q&A version 2.
        Activity again = openAdviceAs();
        androidx.recyclerview.widget.RecyclerView list2 = again.findViewById(R.id.recyclerView);
        int id = Integer.parseInt(q.get("NurseQAId"));
        tw.com.meldarix.wghserieslibrary.database.DatabaseHelper db =
                tw.com.meldarix.wghserieslibrary.database.DatabaseProvider.getInstance().getDatabaseHelper();
        // Waits until the answer is in the local database and the second row has been laid out.
        waitUntil(() -> !db.getNurseQAById(id).getAnswer().isEmpty() && list2.findViewHolderForAdapterPosition(1) != null);
        // The question is found by its text, because the row order of question and comment is not
        // assumed.
        int row = texts(list2.findViewHolderForAdapterPosition(0).itemView).contains("Can I eat rice?") ? 0 : 1;
        list2.findViewHolderForAdapterPosition(row).itemView.performClick();
        Activity thread = next(again);
        waitUntil(() -> true);
        // The last WebView in the thread is taken as the answer, which must be loaded as data
        // containing the answer text.
        android.webkit.WebView answer = null;
        for (View v : SettingsTest.views(thread.getWindow().getDecorView())) {
            if (v instanceof android.webkit.WebView) {
                answer = (android.webkit.WebView) v;
            }
        }
        assertTrue(texts(thread).contains("Can I eat rice?"));
        assertTrue(shadowOf(answer).getLastLoadDataWithBaseURL().data.contains("Brown rice is fine."));
    }

}
