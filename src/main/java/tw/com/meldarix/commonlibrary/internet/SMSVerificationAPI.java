package tw.com.meldarix.commonlibrary.internet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Base of the SMS providers' APIs: sends a new verification code to a phone number.
 */
public abstract class SMSVerificationAPI {

    private static final SecureRandom RANDOM = new SecureRandom();

    public abstract void getSMSVerification(String countryCallingCode, String mobilePhoneNumber);

    /**
     * A new six-digit verification code.
     */
    protected String getVeriCode() {
        return String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
    }

    /**
     * Percent-encodes UTF-8 text the way the providers sign it: a space as %20, '*' as %2A and
     * '~' left as it is.
     */
    protected String specialUrlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
