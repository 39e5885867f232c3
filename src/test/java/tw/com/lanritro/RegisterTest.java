/*
 * Covers sign-up from the login screen: the SMS step, the MemberRegister form with its serial
 * number, avatar and birth year, and the checks that refuse bad input. verifyPhone sends the code
 * to a number, reads it back through smsCode from the newest message in the server store's SMS
 * outbox, and enters it. openRegister opens MemberRegister directly with the extras the SMS step
 * passes and waits for its serial lookup; submit fills the rest and reports the dialog text.
 * Results are checked on the server store's accounts, serials and outboxes.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Account;
import server.Store;
import tw.com.lanleto.R;

/** Registering from the login screen, with the SMS step, and the registration's rules. */
public class RegisterTest extends AppTest {

    /** The code in the last SMS the stand-in "sent". */
    static String smsCode() {
        // The newest message is the one just sent; an empty outbox fails here with an index error.
        Store.Message m = server.store().smsOutbox.get(server.store().smsOutbox.size() - 1);
        // The first run of six digits is the code; if there is none, the assertion shows the whole
        // text.
        Matcher matcher = Pattern.compile("\\d{6}").matcher(m.text);
        assertTrue(m.text, matcher.find());
        return matcher.group();
    }

    /** Sends the code to a Taiwanese mobile number and enters it; returns the screen that follows. */
    static Activity verifyPhone(Activity smsScreen, String localNumber) {
        // The count before sending lets the wait tell a new message from earlier ones.
        int sent = server.store().smsOutbox.size();
        ((EditText) smsScreen.findViewById(tw.com.meldarix.commonlibrary.R.id.etCellPhone)).setText(localNumber);
        smsScreen.findViewById(tw.com.meldarix.commonlibrary.R.id.btnSendSms).performClick();
        // The code can only be confirmed once its button is shown, so the wait needs both the
        // message and the button.
        waitUntil(() -> server.store().smsOutbox.size() > sent
                && smsScreen.findViewById(tw.com.meldarix.commonlibrary.R.id.btnConfirmVerificationCode).isShown());
        ((EditText) smsScreen.findViewById(tw.com.meldarix.commonlibrary.R.id.etVerificationCode)).setText(smsCode());
        smsScreen.findViewById(tw.com.meldarix.commonlibrary.R.id.btnConfirmVerificationCode).performClick();
        // Idling runs the confirmation, which starts the screen that next returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return next(smsScreen);
    }

    static void text(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void registersWithSmsAvatarAndYearThenLogsIn() throws Exception {
        login loginScreen = LoginTest.openLogin();
        loginScreen.findViewById(R.id.tvRegister).performClick();
        Activity smsScreen = next(loginScreen);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The local number 912345678 is stored as +886912345678, as asserted below.
        Activity register = verifyPhone(smsScreen, "912345678");
        assertEquals(MemberRegister.class, register.getClass());

        // The idle lets the serial lookup finish; the account typed next starts with the ca prefix
        // this serial gives.
        text(register, R.id.etSN, "5a3c9e01");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        text(register, R.id.etAccount, "cahiker");
        text(register, R.id.etNickname, "Hiker");
        text(register, R.id.etPwd, "hike1234");
        text(register, R.id.etPwdCfm, "hike1234");

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        register.findViewById(R.id.tvSetAvatar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnAlbum).performClick();
        File picture = new File(app().getCacheDir(), "me.png");
        // A real 40 by 30 PNG is written so the picker's result points at a file that decodes.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(register).getNextStartedActivityForResult().intent;
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Accepting the picked picture starts the crop screen; the real UCropActivity is run and
        // its own result handed back.
        Intent crop = shadowOf(register).getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(com.yalantis.ucrop.UCropActivity.class, crop).setup().get();
        shadowOf(register).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The cropped image is uploaded; the wait ends once the server store holds it.
        waitUntil(() -> server.store().images.size() > 0);
        // Each call removes one started intent; emptying the queue makes next(register) below
        // return the terms screen.
        while (shadowOf(register).getNextStartedActivity() != null) {
            // the picker and the crop screen, handled above
        }

        // The birthday dialog is accepted untouched, so only a year is set and the birthday ends
        // in -01-01.
        register.findViewById(R.id.etBirDay).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        register.findViewById(R.id.rlGoToTreaty).performClick();
        assertEquals(RegisterTreaty.class, next(register).getClass());
        register.findViewById(R.id.agreePrivacyLinearLayout).performClick();
        register.findViewById(R.id.btnTitle).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Accepts the confirmation the submit shows, which sends the registration.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Registration returns to the login screen, which logs the new member in and opens the
        // main page.
        waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        Activity back = next(register);
        assertEquals(login.class, back.getClass());
        waitUntil(() -> shadowOf(back).peekNextStartedActivity() != null);
        assertEquals(MyMainPage.class, next(back).getClass());

        Account a = server.store().account("cahiker");
        assertNotNull(a);
        assertEquals("+886912345678", a.cell);
        assertEquals("1", a.mobileVerification);
        assertEquals("5a3c9e01", a.serialNo);
        assertTrue(a.photoUrl, a.photoUrl.contains("/ProfileImage/"));
        assertTrue(a.birthday, a.birthday.endsWith("-01-01"));
    }

    /** The registration screen as the SMS step opens it, with a serial number passed in. */
    static MemberRegister openRegister(String serial) {
        Intent intent = new Intent(app(), MemberRegister.class).putExtra("IsVerification", true)
                .putExtra("VerificationPhone", "+886912345678").putExtra("serialNumber", serial);
        MemberRegister register = Robolectric.buildActivity(MemberRegister.class, intent).setup().get();
        // The progress prompt hides once the serial lookup is done, which fills the account prefix
        // or shows a serial error.
        waitUntil(() -> register.findViewById(R.id.pbPrompt).getVisibility() != android.view.View.VISIBLE);
        return register;
    }

    /** Fills the rest of the form, agrees to the terms and submits; returns the message shown (null once registered). */
    static String submit(Activity register, String account, String password, String confirm, String email) {
        text(register, R.id.etAccount, account);
        text(register, R.id.etNickname, "Nick");
        text(register, R.id.etEmail, email);
        text(register, R.id.etPwd, password);
        text(register, R.id.etPwdCfm, confirm);
        register.findViewById(R.id.etBirDay).performClick();
        AccountPagesTest.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        register.findViewById(R.id.agreePrivacyLinearLayout).performClick();
        AccountPagesTest.idle();
        register.findViewById(R.id.btnTitle).performClick();
        AccountPagesTest.idle();
        // A dialog right after the submit is a message from the checks on the device, returned
        // without going further.
        String message = LoginTest.dialogText();
        if (message != null) {
            return message;
        }
        // Otherwise the confirmation is accepted and the test waits for the server's answer: an
        // error dialog, or the screen finishing on success.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> LoginTest.dialogText() != null || register.isFinishing());
        return LoginTest.dialogText();
    }

    @Test
    public void secondRegistrationSendsTheHighlightedFemaleDefault() {
        MemberRegister first = openRegister("5a3c9e01");
        // Only the first form has male tapped; the second is sent as it opened, and the server
        // stores it as female.
        first.findViewById(R.id.ivMale).performClick();
        assertEquals(null, submit(first, "camale", "pass1234", "pass1234", ""));
        assertEquals(null, submit(openRegister("5a3c9e01"), "cafemale", "pass1234", "pass1234", ""));
        assertEquals("true", server.store().account("camale").isMale);
        assertEquals("false", server.store().account("cafemale").isMale);
    }

    @Test
    public void serialNumberGivesTheAccountPrefixFromTheAssetOrTheServer() {
        // This serial exists only on the server and is marked expired.
        Store.Serial old = new Store.Serial("e1e1e1e1", "107", "ex", "Old", "");
        old.expired = true;
        server.store().serials.add(old);
        assertEquals("ca", ((EditText) openRegister("5a3c9e01").findViewById(R.id.etAccount)).getText().toString());
        assertEquals("hb", ((EditText) openRegister("b7d20f44").findViewById(R.id.etAccount)).getText().toString());
        // Each refused serial shows its message followed by a code in parentheses: 4 for expired,
        // 5 for unknown.
        openRegister("e1e1e1e1");
        assertEquals(app().getString(R.string.serial_number_expired) + "(4)", LoginTest.dialogText());
        openRegister("ffffffff");
        assertEquals(app().getString(R.string.input_correct_serial_number) + "(5)", LoginTest.dialogText());
    }

    @Test
    public void registrationAnswersForATakenAccountAndABadSerial() {
        // An account already on the server makes the server refuse the registration with the
        // duplicate message.
        server.store().addAccount("cataken", "taken123");
        assertEquals(app().getString(tw.com.meldarix.commonlibrary.R.string.error_message_duplicate_account), submit(openRegister("5a3c9e01"), "cataken", "pass1234", "pass1234", ""));
        // The serial is expired only for the second submit; finally restores it even if the
        // assertion fails, since other tests use the same serial.
        server.store().serial("5a3c9e01").expired = true;
        try {
            assertEquals(app().getString(tw.com.meldarix.commonlibrary.R.string.error_message_invalid_or_expired_serial), submit(openRegister("5a3c9e01"), "canew", "pass1234", "pass1234", ""));
        } finally {
            server.store().serial("5a3c9e01").expired = false;
        }
        assertEquals(null, server.store().account("canew"));
    }

    @Test
    public void badFieldsAreCaughtBeforeAnyCall() {
        // The outbox sizes are taken first so the test can show that no mail or SMS went out.
        int mails = server.store().mailOutbox.size();
        int texts = server.store().smsOutbox.size();
        String shortPassword = submit(openRegister("5a3c9e01"), "cashort", "abc", "abc", "");
        assertTrue(shortPassword, shortPassword.contains(app().getString(R.string.password_limit_hint)));
        String mismatch = submit(openRegister("5a3c9e01"), "camis", "pass1234", "pass9999", "");
        assertTrue(mismatch, mismatch.contains(app().getString(R.string.second_password_format_error)));
        String badMail = submit(openRegister("5a3c9e01"), "camail", "pass1234", "pass1234", "not-an-address");
        assertTrue(badMail, badMail.contains(app().getString(R.string.please_input_correct_email)));

        // The forgot-password screen checks the address format too, before sending anything.
        Activity forgot = AccountPagesTest.forgotPassword(R.id.tvEmailVerification);
        ((EditText) forgot.findViewById(R.id.etEmail)).setText("nobody@");
        forgot.findViewById(R.id.tvQuery).performClick();
        assertEquals(app().getString(R.string.please_input_correct_email), LoginTest.dialogText());

        login loginScreen = LoginTest.openLogin();
        loginScreen.findViewById(R.id.tvRegister).performClick();
        Activity sms = next(loginScreen);
        AccountPagesTest.idle();
        ((EditText) sms.findViewById(tw.com.meldarix.commonlibrary.R.id.etCellPhone)).setText("12345");
        sms.findViewById(tw.com.meldarix.commonlibrary.R.id.btnSendSms).performClick();
        AccountPagesTest.idle();
        assertEquals(app().getString(tw.com.meldarix.commonlibrary.R.string.common_incorrect_phone_number_format), LoginTest.dialogText());

        assertEquals(null, server.store().account("cashort"));
        assertEquals(null, server.store().account("camis"));
        assertEquals(null, server.store().account("camail"));
        // Equal counts mean none of the refused forms reached the server's mail or SMS sending.
        assertEquals(mails, server.store().mailOutbox.size());
        assertEquals(texts, server.store().smsOutbox.size());
    }
}
