/*
 * Tests the app's local SMS verification rules and how it picks an SMS provider by country. The
 * helper sent writes a backdated SMSVerification row and its SMSResult answer through SMSDao, so
 * sendLimits and codeCheck can set up any send history and then call checkResendSMS or
 * doVerificationCode on it. sendThrough drives SMSViewModel against the test server's store and
 * reads the provider name from its outbox. The provider test lowers the store's shared smsCredit
 * and restores it in a finally block, so later tests see the old value.
 */
package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

import server.Store;
import tw.com.meldarix.commonlibrary.sms.SMSViewModel;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.SMSDao;
import tw.com.meldarix.wghserieslibrary.entity.SMSEntity;
import tw.com.meldarix.wghserieslibrary.entity.SMSResultEntity;

/** The local SMS rules, in the SMSVerification and SMSResult tables. */
public class SmsRulesTest extends AppTest {

    /**
     * Country calling code written into every seeded row and passed to most checks; a different
     * code such as "+86" must not match these rows.
     */
    private static final String CC = "+886";

    /** A code sent secondsAgo, with the provider's answer. */
    private static void sent(SMSDao dao, String phone, String code, int secondsAgo, String answer) {
        // The timestamp is formatted in UTC with a fixed locale, so the stored text does not
        // depend on the device's zone or language.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Multiplying by 1000L makes the arithmetic long; for example 360 seconds becomes 360000
        // ms before it is subtracted from the current time.
        String time = utc.format(new Date(System.currentTimeMillis() - secondsAgo * 1000L));
        SMSEntity record = new SMSEntity();
        record.setUTCDateTime(time);
        record.setCountryCallingCode(CC);
        record.setMobilePhoneNumber(phone);
        record.setCode(code);
        // addRecord returns the new row's ID, which links the result row below and is used in the
        // CDT update.
        long id = dao.addRecord(record);
        // The CDT column is overwritten with the same backdated time, so the row's CDT reads
        // secondsAgo in the past whatever addRecord stored there.
        DatabaseProvider.getInstance().getDatabaseHelper().getWritableDatabase()
                .execSQL("UPDATE SMSVerification SET CDT = ? WHERE ID = ?", new Object[] {time, id});
        // The result row carries the provider's answer text, such as "OK", "unSend" or
        // "isv.BUSINESS_LIMIT_CONTROL", for the same verification ID.
        SMSResultEntity result = new SMSResultEntity();
        result.setSMSVerificationID(id);
        result.setUTCDateTime(time);
        result.setMessage(answer);
        dao.addResult(result);
    }

    @Test
    public void sendLimits() {
        SMSDao dao = DatabaseProvider.getInstance().getSmsDao();
        // A number with no history gives 0.
        assertEquals(0, dao.checkResendSMS(CC, "+886911000001", 5));
        sent(dao, "+886911000002", "111111", 120, "OK");
        // One accepted send 120 seconds ago gives 2.
        assertEquals(2, dao.checkResendSMS(CC, "+886911000002", 5));
        sent(dao, "+886911000003", "111111", 360, "OK");
        // A send 360 seconds old gives 0 again, so it no longer counts toward the limit of 5.
        assertEquals(0, dao.checkResendSMS(CC, "+886911000003", 5));
        sent(dao, "+886911000003", "111111", 350, "isv.BUSINESS_LIMIT_CONTROL");
        // Adding a send that is 350 seconds old and was refused with a business-limit answer still
        // gives 0.
        assertEquals(0, dao.checkResendSMS(CC, "+886911000003", 5));
        // Five accepted sends, 5 down to 1 seconds old, give 3; ten such sends below give 4.
        for (int i = 5; i > 0; i--) {
            sent(dao, "+886911000004", "111111", i, "OK");
        }
        assertEquals(3, dao.checkResendSMS(CC, "+886911000004", 5));
        for (int i = 10; i > 0; i--) {
            sent(dao, "+886911000005", "111111", i, "OK");
        }
        assertEquals(4, dao.checkResendSMS(CC, "+886911000005", 5));
    }

    @Test
    public void codeCheck() {
        SMSDao dao = DatabaseProvider.getInstance().getSmsDao();
        sent(dao, "+886922000001", "123456", 60, "OK");
        // A code sent 60 seconds ago matches only with the same code, calling code and number.
        assertTrue(dao.doVerificationCode("123456", CC, "+886922000001"));
        assertFalse(dao.doVerificationCode("654321", CC, "+886922000001"));
        assertFalse(dao.doVerificationCode("123456", "+86", "+886922000001"));
        sent(dao, "+886922000001", "777777", 30, "OK");
        // After a newer code is sent, the older code stops matching and only the newest one
        // passes.
        assertFalse(dao.doVerificationCode("123456", CC, "+886922000001"));
        assertTrue(dao.doVerificationCode("777777", CC, "+886922000001"));
        sent(dao, "+886922000002", "123456", 400, "OK");
        // A code 400 seconds old no longer matches.
        assertFalse(dao.doVerificationCode("123456", CC, "+886922000002"));
        sent(dao, "+886922000003", "123456", 10, "unSend");
        // A code whose provider answer was "unSend" never matches, even when fresh.
        assertFalse(dao.doVerificationCode("123456", CC, "+886922000003"));
    }

    /** Sends a code the way the verification screens do; returns the provider that carried it. */
    private static String sendThrough(String cc, String phone) {
        // A CopyOnWriteArrayList can be read by the polling loop while the view model's callback
        // adds to it.
        java.util.List<java.util.HashMap<String, String>> answers = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The outbox size before sending is the index the new message will take.
        int sent = server.store().smsOutbox.size();
        new SMSViewModel(app(), "HealthApp", "1.0", answers::add).sendSMSVerification(cc, phone);
        waitUntil(() -> !answers.isEmpty());
        // Only the first answer is checked; its "message" entry must be "OK".
        assertEquals("OK", answers.get(0).get("message"));
        Store.Message m = server.store().smsOutbox.get(sent);
        assertEquals(phone, m.to);
        // via holds the name of the provider that carried the message.
        return m.via;
    }

    @Test
    public void providerByCountryWithAliyunBackingUpTaiwan() {
        assertEquals("Every8D", sendThrough(CC, "+886933000001"));
        assertEquals("Aliyun", sendThrough("+86", "+8613800000001"));
        assertEquals("Aliyun", sendThrough("+852", "+85251000001"));
        // With smsCredit at 0, a Taiwan number goes through Aliyun instead of Every8D; the finally
        // block puts the credit back even when the assertion fails.
        double credit = server.store().smsCredit;
        server.store().smsCredit = 0;
        try {
            assertEquals("Aliyun", sendThrough(CC, "+886933000002"));
        } finally {
            server.store().smsCredit = credit;
        }
    }
}
