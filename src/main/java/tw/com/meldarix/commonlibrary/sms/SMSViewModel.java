/*
 * Sends an SMS verification code through a provider chosen by calling code and relays the outcome
 * to the caller's listener. sendSMSVerification saves the number, picks a provider API and starts
 * the request; the provider answers through SMSVerificationFinish. For +886 the first attempt goes
 * through Every8D with a one-time fallback to Aliyun on failure. Failures are translated through
 * SMSDao and, when no translation exists, reported to a remote error log. Resend timing and code
 * checks are answered by SMSDao.
 */
package tw.com.meldarix.commonlibrary.sms;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import tw.com.meldarix.commonlibrary.R;
import tw.com.meldarix.commonlibrary.internet.SMSVerificationAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.aliyun.AliyunSMSVerificationAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.every8d.Every8DSMSVerificationAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.SMSDao;

public class SMSViewModel implements SMSVerificationInterface {
    private static final String TAG = "SMSViewModel";

    private final Context context;
    private final String appName;
    private final String appVersion;
    private final SMSViewModelInterface mListener;

    private final SMSDao smsDao;

    /**
     * True only between a +886 send and its first callback; cleared before the fallback resend so
     * a failing retry reaches the listener instead of looping.
     */
    private boolean taiwanBackup = false;
    /**
     * Saved by sendSMSVerification so the Aliyun fallback can resend to the same number without
     * the caller.
     */
    private String countryCallingCode = null;
    private String mobilePhoneNumber = null;

    /**
     * 用於驗證SMS的ViewModel
     * @param context Context
     * @param appName 應用程式名稱
     * @param appVersion 應用程式版本
     * @param mListener SMSViewModelInterface
     */
    public SMSViewModel(Context context, String appName, String appVersion, SMSViewModelInterface mListener) {
        this.context = context;
        this.appVersion = appVersion;
        this.appName = appName;
        this.mListener = mListener;

        // 取得SMSDao
        smsDao = DatabaseProvider.getInstance().getSmsDao();
    }

    /**
     * 對指定的手機號碼發送新的驗證碼SMS
     * @param countryCallingCode 國碼
     * @param mobilePhoneNumber 手機號碼
     */
    public void sendSMSVerification(String countryCallingCode, String mobilePhoneNumber) {
        this.countryCallingCode = countryCallingCode;
        this.mobilePhoneNumber = mobilePhoneNumber;

        // getVerificationAPI also resets and possibly arms taiwanBackup, so it must run before the
        // request is started.
        SMSVerificationAPI API = getVerificationAPI(countryCallingCode);
        API.getSMSVerification(countryCallingCode, mobilePhoneNumber);
    }

    /**
     * 檢查要輸入的手機號碼是否可以重新發送SMS
     * @param countryCode 國碼
     * @param mobilePhoneNumber 手機號碼
     * @param resendSMSTimeInSec 重發的秒數
     * @return 剩餘秒數
     */
    public int checkResendSMS(String countryCode, String mobilePhoneNumber, int resendSMSTimeInSec) {
        // Resend timing is derived from what SMSDao has stored for this number; the return is the
        // remaining wait in seconds.
        return smsDao.checkResendSMS(countryCode, mobilePhoneNumber, resendSMSTimeInSec);
    }

    /**
     * 驗證驗證碼是否正確
     * @param countryCallingCode 國碼
     * @param mobilePhoneNumber 手機號碼
     * @param verificationCode 驗證碼
     * @return 是否驗證成功(true ：驗證成功，此SMS可以使用、false ：驗證失敗，此SMS無法使用)
     */
    public boolean doVerificationCode(String countryCallingCode, String mobilePhoneNumber, String verificationCode) {
        // The code is checked against SMSDao's stored data, not against the provider, so no
        // network call happens here.
        return smsDao.doVerificationCode(countryCallingCode, mobilePhoneNumber, verificationCode);
    }

    @Override
    public void SMSVerificationFinish(HashMap<String, String> data) {
        Log.d(TAG, "SMSVerificationFinish data: " + data);

        // Stays false on success, so success always goes straight to the listener whatever
        // taiwanBackup holds.
        boolean isTaiwanBackup = false;
        if (data == null) {
            sendErrorLog("SMS Verification Failed: result is null");

            // A null result after a +886 send still triggers the fallback; otherwise the listener
            // receives null.
            isTaiwanBackup = taiwanBackup;
        } else {
            String code = data.get("code");
            String message = data.get("message");

            // A missing message fails this test as well, so only an explicit "OK" counts as
            // success.
            if (!"OK".equals(message)) {
                // The language comes from a string resource, so the translation follows the app's
                // active resource locale.
                String language = context.getResources().getString(R.string.common_language);
                String messageTrans = smsDao.getErrMsgTrans(code, message, language);
                // messageTrans is put into the map even when null, so listeners can tell "no
                // translation" apart from a missing key.
                data.put("messageTrans", messageTrans);

                // Only untranslated errors are logged remotely; translated ones are treated as
                // known.
                if (messageTrans == null) {
                    sendErrorLog("SMS Verification Failed: code = " + code + ", message = " + message);
                }

                isTaiwanBackup = taiwanBackup;
            }
        }

        // When the fallback fires, the first failure is not shown to the listener; only the Aliyun
        // result is.
        if (isTaiwanBackup) {
            taiwanBackup = false;

            AliyunSMSVerificationAPI API = new AliyunSMSVerificationAPI(this);
            API.getSMSVerification(countryCallingCode, mobilePhoneNumber);
        } else {
            mListener.SMSVerificationFinish(data);
        }
    }

    /**
     * Chooses the provider and arms taiwanBackup for +886, which uses Every8D; every other calling
     * code uses Aliyun.
     */
    private SMSVerificationAPI getVerificationAPI(String countryCallingCode) {
        SMSVerificationAPI API;
        taiwanBackup = false;

        if ("+886".equals(countryCallingCode)) {
            // Only the +886 branch arms the fallback; every other send leaves it cleared.
            taiwanBackup = true;

            API = new Every8DSMSVerificationAPI(context, appName,this);
        } else if ("+86".equals(countryCallingCode)) {
            API = new AliyunSMSVerificationAPI(this);
        } else {
            API = new AliyunSMSVerificationAPI(this);
        }

        return API;
    }

    /**
     * Posts the message with app name and version to the SOAP error-log service; the reply is only
     * logged, and an exception while starting the request is printed rather than passed back into
     * the SMS callback.
     */
    private void sendErrorLog(String errorMessage) {
        try {
            SoapProvider.getInstance().getErrorLogAPI()
                    .addAppLog(null, errorMessage, appName, appVersion, new SoapRequestFinish() {
                @Override
                public void onRequestFinish(String tag, String result, HashMap<String, Object> data) {
                    Log.d(TAG, "ErrorLogAPI result:" + result);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
