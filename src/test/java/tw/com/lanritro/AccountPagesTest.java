/*
 * Drives account screens under Robolectric and checks what they leave in the `server` store. Each
 * test seeds accounts or server data, clicks through views and dialogs, and uses `waitUntil` for
 * background work. It then asserts on the next started activity, the dialog that is showing, or
 * records such as mail, SMS and app logs. The static helpers `idle`, `forgotPassword`, `showing`
 * and `clickSpan` do the common steps. Tests that change shared state (the server app version, the
 * `lanleto.server` property, the security manager, the SSL dialog flag) put it back in a finally
 * block, so later tests see the earlier values.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendarel.utility.DefaultExceptionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.Account;
import server.Store;
import tw.com.lanleto.R;

/** Forgot password, the terms page, the version and security dialogs, the crash report. */
public class AccountPagesTest extends AppTest {

    /**
     * Runs every task queued on the main looper, so work posted by a click, such as showing a
     * dialog, has happened before the next step reads views.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From login, "forgot password", then the e-mail or the SMS way in the selection dialog. */
    static Activity forgotPassword(int way) {
        // The choice dialog appears only after idle() runs the posted work. `way` is the id of a
        // view inside that dialog, for example R.id.tvEmailVerification, and the result of
        // next(screen) is the page that choice leads to.
        login screen = LoginTest.openLogin();
        screen.findViewById(R.id.tvGetAcdAndPwd).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(way).performClick();
        return next(screen);
    }

    /** The dialog with this title that is showing, or null. */
    static AlertDialog showing(String title) {
        // Scans every dialog shown so far, not only the latest, because another dialog may have
        // opened after the wanted one. String.valueOf turns a missing title into the text null
        // instead of throwing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    static void clickSpan(TextView view) {
        // Expects the text to be Spanned with at least one ClickableSpan; the first span gets the
        // click a tap on the link would give, and anything else fails the test with a cast or
        // index error.
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    @Test
    public void forgotPasswordByEmailMailsTheAccount() {
        // The account needs a mail address on record so that a query by that address can find it.
        account("mailer", "mail1234").mail = "mailer@example.com";
        Activity page = forgotPassword(R.id.tvEmailVerification);
        assertEquals(GetAccountAndPasswordActivity.class, page.getClass());
        ((EditText) page.findViewById(R.id.etEmail)).setText("mailer@example.com");
        page.findViewById(R.id.tvQuery).performClick();
        // The confirmation dialog is awaited before the outbox is read, and the newest outbox
        // entry is taken as the mail for this request.
        waitUntil(() -> app().getString(R.string.get_account_and_password_in_email).equals(LoginTest.dialogText()));
        Store.Message mail = server.store().mailOutbox.get(server.store().mailOutbox.size() - 1);
        assertEquals("mailer@example.com", mail.to);
        // The mail must carry both the account name and its current password; its text is the
        // failure message, so a failed run shows what was sent.
        assertTrue(mail.text, mail.text.contains("mailer") && mail.text.contains("mail1234"));
    }

    @Test
    public void forgotPasswordBySmsSetsANewPasswordThatLogsIn() {
        // The cell is stored in international form, while the page is given only the local digits
        // 922333444; the test expects both to reach the same account.
        account("texter", "old12345").cell = "+886922333444";
        Activity page = forgotPassword(R.id.tvPhoneVerification);
        idle();
        ((EditText) page.findViewById(tw.com.meldarix.commonlibrary.R.id.etCellPhone)).setText("922333444");
        page.findViewById(tw.com.meldarix.commonlibrary.R.id.btnNext).performClick();
        waitUntil(() -> page.findViewById(tw.com.meldarix.commonlibrary.R.id.btnSendSms).isShown());
        // The outbox size is taken before sending, so the wait detects a new SMS rather than one
        // left by an earlier test.
        int sent = server.store().smsOutbox.size();
        page.findViewById(tw.com.meldarix.commonlibrary.R.id.btnSendSms).performClick();
        waitUntil(() -> server.store().smsOutbox.size() > sent
                && page.findViewById(tw.com.meldarix.commonlibrary.R.id.btnConfirmVerificationCode).isShown());
        ((EditText) page.findViewById(tw.com.meldarix.commonlibrary.R.id.etVerificationCode)).setText(RegisterTest.smsCode());
        page.findViewById(tw.com.meldarix.commonlibrary.R.id.btnConfirmVerificationCode).performClick();
        ListView accounts = page.findViewById(tw.com.meldarix.commonlibrary.R.id.listViewAccount);
        // Names in the account list are masked: for texter the middle two letters are replaced,
        // giving te••er.
        assertEquals("te••er", accounts.getItemAtPosition(0));
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        ((EditText) page.findViewById(tw.com.meldarix.commonlibrary.R.id.etNewPassword)).setText("new12345");
        ((EditText) page.findViewById(tw.com.meldarix.commonlibrary.R.id.etConfirmPassword)).setText("new12345");
        page.findViewById(tw.com.meldarix.commonlibrary.R.id.btnConfirmPassword).performClick();
        // The success dialog is recognised by its back_to_login view; clicking that view must
        // finish the whole page.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(tw.com.meldarix.commonlibrary.R.id.back_to_login) != null);
        ShadowDialog.getLatestDialog().findViewById(tw.com.meldarix.commonlibrary.R.id.back_to_login).performClick();
        assertTrue(page.isFinishing());

        // A fresh login with the new password is only accepted when the next started activity is
        // MyMainPage.
        login again = LoginTest.openLogin();
        LoginTest.logIn(again, "texter", "new12345");
        waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MyMainPage.class, next(again).getClass());
    }

    @Test
    public void privacyDialogOpensTheTermsPage() throws IOException {
        // Right after setup, the latest dialog is expected to be the privacy notice, whose message
        // link opens the terms page.
        login screen = Robolectric.buildActivity(login.class).setup().get();
        clickSpan(ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage));
        Activity terms = next(screen);
        assertEquals(RegisterTreaty.class, terms.getClass());
        // The WebView's loaded data must equal the English terms asset exactly, decoded as UTF-8.
        String page = shadowOf((WebView) terms.findViewById(R.id.wvMyContract)).getLastLoadDataWithBaseURL().data;
        try (InputStream in = app().getAssets().open("conditions_en-us.htm")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), page);
        }
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialog() {
        // With the server's release version code set to 1000, the login check shows the new-update
        // dialog; finally puts back the build's VERSION_CODE so other tests get no prompt.
        server.store().apps.get(tw.com.lanleto.BuildConfig.APPLICATION_ID).relVerCode = 1000;
        try {
            LoginTest.openLogin();
            waitUntil(() -> app().getString(tw.com.meldarix.commonlibrary.R.string.common_version_check_new_update).equals(LoginTest.dialogText()));
        } finally {
            server.store().apps.get(tw.com.lanleto.BuildConfig.APPLICATION_ID).relVerCode = tw.com.lanleto.BuildConfig.VERSION_CODE;
        }
    }

    /** A server that reads the TLS hello and hangs up: the handshake fails as with an expired certificate, -2. */
    @Test
    public void tlsFailureShowsTheSecurityDialogAndAfterThreeUpdatesTheHelpPage() throws Exception {
        // The current `lanleto.server` value is kept so that finally can write it back.
        String stand_in = System.getProperty("lanleto.server");
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server on
        // this machine.
        try (ServerSocket broken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Each connection is read once, up to 16384 bytes, and then closed by
            // try-with-resources. accept throws once the server socket closes at the end of the
            // test, and that ends the loop.
            Thread closer = new Thread(() -> {
                while (true) {
                    try (Socket s = broken.accept()) {
                        s.getInputStream().read(new byte[16384]);
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // A daemon thread still blocked in accept cannot keep the JVM running.
            closer.setDaemon(true);
            closer.start();
            System.setProperty("lanleto.server", "https://127.0.0.1:" + broken.getLocalPort());
            String update = app().getString(tw.com.meldarix.commonlibrary.R.string.common_security_update_title);
            String attack = app().getString(tw.com.meldarix.commonlibrary.R.string.common_security_attack_title);
            // Four logins in a row: rounds 0 to 2 expect the update title, and round 3 expects the
            // second title, which is reached after three updates.
            for (int round = 0; round < 4; round++) {
                login screen = LoginTest.openLogin();
                LoginTest.logIn(screen, "anyone", "secret12");
                String title = round < 3 ? update : attack;
                waitUntil(() -> showing(title) != null);
                AlertDialog dialog = showing(title);
                if (round < 3) {
                    // Accepting the update dialog must finish the login screen.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    idle();
                    assertTrue(screen.isFinishing());
                } else {
                    // In the last round the link inside the message opens the help page, which
                    // must load the English security page from the assets.
                    clickSpan(dialog.findViewById(R.id.tvMessage));
                    Activity help = next(screen);
                    assertEquals(SSLSecurityActivity.class, help.getClass());
                    assertEquals("file:///android_asset/html/security/security_en-us.html",
                            shadowOf((WebView) help.findViewById(R.id.webViewSSLSecurity)).getLastLoadedUrl());
                }
            }
        } finally {
            System.setProperty("lanleto.server", stand_in);
            // Clears the helper's flag for a shown expiry dialog, so later tests do not inherit
            // this test's dialog state.
            tw.com.meldarix.commonlibrary.helper.SSLCheckHelper.getInstance().resetSecurityExpiredDialogShowingFlag();
        }
    }

    @Test
    public void crashIsReportedToAddAppLog() throws InterruptedException {
        account("crasher", "crash123");
        storeLoggedInUser("crasher", "crash123");
        int before = server.store().appLogs.size();
        // checkExit throws, so an exit requested while handling the crash is refused instead of
        // stopping the test JVM. The empty checkPermission lets every other action through while
        // this manager is installed.
        SecurityManager keepRunning = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the app ends the process here");
            }
        };
        System.setSecurityManager(keepRunning);
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            // The handler is set on this one thread only; other threads keep their own handlers.
            crashing.setUncaughtExceptionHandler(new DefaultExceptionHandler(app()));
            crashing.start();
            // join returns once the handler has run, but the upload to the server may still be in
            // progress, hence the wait.
            crashing.join();
            waitUntil(() -> server.store().appLogs.size() > before);
        } finally {
            // Removing the manager in finally restores normal exit behaviour even when the wait
            // fails.
            System.setSecurityManager(null);
        }
        // The first entry added after `before` is this crash's log. FileContent is Base64 text,
        // read with the MIME decoder, which accepts line breaks.
        Map<String, String> log = server.store().appLogs.get(before);
        assertEquals("crasher", log.get("UserName"));
        assertEquals("java.lang.IllegalStateException: boom", log.get("ErrMsg"));
        String file = new String(Base64.getMimeDecoder().decode(log.get("FileContent")), StandardCharsets.UTF_8);
        assertTrue(file, file.contains("IllegalStateException: boom"));
    }
}
