/*
 * Mutable holder with only the implicit constructor. Every field starts null, or 0 for
 * _smsVerificationID, and is filled by its setter.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * The SMS provider's reply to one send (table SMSResult), linked to the SMSVerification row.
 */
public class SMSResultEntity {
    /**
     * Stays 0 until setSMSVerificationID is called. The class does not check that the id exists.
     */
    private long _smsVerificationID;
    /**
     * Supplier, message, code and detail are stored as the provider's text, with no parsing or
     * checks.
     */
    private String _supplier;
    private String _utcDateTime;
    private String _message;
    private String _code;
    private String _detail;

    public long getSMSVerificationID() {
        return _smsVerificationID;
    }

    public void setSMSVerificationID(long smsVerificationID) {
        this._smsVerificationID = smsVerificationID;
    }

    public String getSupplier() {
        return _supplier;
    }

    public void setSupplier(String supplier) {
        this._supplier = supplier;
    }

    public String getUTCDateTime() {
        return _utcDateTime;
    }

    public void setUTCDateTime(String utcDateTime) {
        this._utcDateTime = utcDateTime;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String code) {
        this._code = code;
    }

    public String getDetail() {
        return _detail;
    }

    public void setDetail(String detail) {
        this._detail = detail;
    }
}
