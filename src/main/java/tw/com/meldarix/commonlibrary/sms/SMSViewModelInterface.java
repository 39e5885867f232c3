package tw.com.meldarix.commonlibrary.sms;

import java.util.HashMap;

/**
 * Receives the outcome of an SMS send from SMSViewModel: "code", "message" and, on failure,
 * "messageTrans" (the translated error message, or null).
 */
public interface SMSViewModelInterface {

    void SMSVerificationFinish(HashMap<String, String> result);
}
