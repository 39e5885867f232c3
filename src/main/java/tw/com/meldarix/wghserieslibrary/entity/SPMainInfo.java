package tw.com.meldarix.wghserieslibrary.entity;

import android.graphics.Bitmap;

/**
 * One service provider of the provider list: id, name, service level, description, phone,
 * customer id, application status, avatar and whether registration is open. The grid shows the
 * service level under the name (getContent); the description is the address of the provider's
 * explanation page, which SPApply opens (getUrl).
 */
public class SPMainInfo {
    private int _spid;
    private String _spName;
    private String _level;
    private String _description;
    private String _phone;
    private int _customerID;
    private int _status;
    private Bitmap _avatar;
    private boolean _openReg;

    public SPMainInfo(int spid, String spName, String level, String description, String phone, int customerID, int status, Bitmap avatar, boolean openReg) {
        this._spid = spid;
        this._spName = spName;
        this._level = level;
        this._description = description;
        this._phone = phone;
        this._customerID = customerID;
        this._status = status;
        this._avatar = avatar;
        this._openReg = openReg;
    }

    public int getSPID() {
        return _spid;
    }

    public String getSPName() {
        return _spName;
    }

    public int getCustomerID() {
        return _customerID;
    }

    public int getStatus() {
        return _status;
    }

    public Bitmap getAvatar() {
        return _avatar;
    }

    public boolean getOpenReg() {
        return _openReg;
    }

    public String getContent() {
        return _level;
    }

    public String getUrl() {
        return _description;
    }
}
