/*
 * Mutable holder filled field by field through setters after the empty constructor. The plain and
 * encrypted forms of the account and password sit in separate fields that the class never derives
 * from each other, so a caller that changes one form must set the other too. Profile image URL,
 * email and phone number have setters but no getters.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * The signed-in member as stored in u_User: id, account and password in plain and in
 * encrypted form (the encrypted copies are what the web services take), and profile details.
 */
public class UserInfo {
    /**
     * Stays 0, and every String stays null, until its setter runs.
     */
    private int _userId;
    private String _userName;
    private String _userPwd;
    private String _userDisplayName;
    private String _userProfileImgUrl;
    /**
     * Kept as text, not a boolean, so callers compare its value themselves.
     */
    private String _mobileVerification;
    /**
     * Set as given by setEncryptUserName and setEncryptUserPwd. No encryption happens in this
     * class.
     */
    private String _encryptUserName;
    private String _encryptUserPwd;
    private String _email;
    private String _phoneNumber;

    public UserInfo() {
    }

    public int getUserId() {
        return _userId;
    }

    public String getUserName() {
        return _userName;
    }

    public String getUserPwd() {
        return _userPwd;
    }

    public String getUserDisplayName() {
        return _userDisplayName;
    }

    public String getMobileVerification() {
        return _mobileVerification;
    }

    public String getEncryptUserName() {
        return _encryptUserName;
    }

    public String getEncryptUserPwd() {
        return _encryptUserPwd;
    }

    public void setUserId(int userId) {
        this._userId = userId;
    }

    public void setUserName(String userName) {
        this._userName = userName;
    }

    public void setUserPwd(String userPwd) {
        this._userPwd = userPwd;
    }

    public void setUserDisplayName(String userDisplayName) {
        this._userDisplayName = userDisplayName;
    }

    public void setUserProfileImgUrl(String userProfileImgUrl) {
        this._userProfileImgUrl = userProfileImgUrl;
    }

    public void setMobileVerification(String mobileVerification) {
        this._mobileVerification = mobileVerification;
    }

    public void setEncryptUserName(String encryptUserName) {
        this._encryptUserName = encryptUserName;
    }

    public void setEncryptUserPwd(String encryptUserPwd) {
        this._encryptUserPwd = encryptUserPwd;
    }

    public void setEmail(String email) {
        this._email = email;
    }

    public void setPhoneNumber(String phoneNumber) {
        this._phoneNumber = phoneNumber;
    }
}
