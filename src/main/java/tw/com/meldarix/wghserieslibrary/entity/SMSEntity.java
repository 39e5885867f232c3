/*
 * Mutable holder with no explicit constructor. The implicit one leaves the strings null and _time
 * at 0 until the setters run.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One SMS verification code sent (table SMSVerification): when (UTC text and Unix seconds), to
 * which number, and the code.
 */
public class SMSEntity {
    private String _utcDateTime;
    /**
     * The class does not keep this long in step with the text in _utcDateTime, so callers set
     * both.
     */
    private long _time;
    /**
     * Country calling code and number are separate text fields, so leading zeros or a plus sign
     * stay as given.
     */
    private String _countryCallingCode;
    private String _mobilePhoneNumber;
    private String _code;

    public String getUTCDateTime() {
        return _utcDateTime;
    }

    public void setUTCDateTime(String utcDateTime) {
        this._utcDateTime = utcDateTime;
    }

    public long getTime() {
        return _time;
    }

    public void setTime(long time) {
        this._time = time;
    }

    public String getCountryCallingCode() {
        return _countryCallingCode;
    }

    public void setCountryCallingCode(String countryCallingCode) {
        this._countryCallingCode = countryCallingCode;
    }

    public String getMobilePhoneNumber() {
        return _mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this._mobilePhoneNumber = mobilePhoneNumber;
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String code) {
        this._code = code;
    }
}
