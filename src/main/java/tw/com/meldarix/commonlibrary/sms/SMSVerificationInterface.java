package tw.com.meldarix.commonlibrary.sms;

import java.util.HashMap;

/**
 * Receives the outcome of one SMS send from an SMS provider API. The map holds "code" and
 * "message" ("OK" on success); it may be null when the provider gave no result.
 */
public interface SMSVerificationInterface {

    void SMSVerificationFinish(HashMap<String, String> data);
}
