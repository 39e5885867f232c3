/*
 * Holds one member's account profile, contact details and reminder settings as plain fields, and
 * passes them between Android components as a Parcelable. Values come in through the two
 * constructors or the setters, and go out through the getters or through writeToParcel. The
 * private Parcel constructor, reached through CREATOR, reads them back in the same order. Only
 * some fields travel in the parcel: the per-address notice flags and the blood-pressure and
 * blood-sugar day strings and day flags are left out, so a copy rebuilt from a parcel holds null
 * or 0 for them. Two methods derive values: getBirthDayForWS reformats the birthday, and getAreaID
 * turns the area name into a number.
 */
package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class MemberData implements Parcelable {
    /**
     * Fixed list of six area names. The position of a name in this list is what getAreaID adds to
     * 1400, and getAreaArray hands out this same array.
     */
    private static final String[] arrAreaTypeName = {"台北市", "新北市", "台中市", "台南市", "高雄市", "其他"};

    private String mAccount; //帳號
    private String mName; //使用者姓名
    private String mNickname; //使用者暱稱
    private String mBirDay; //生日
    private String mGender; //性別
    private String mAgreement;
    private String mPhone; //電話
    private String mEmail; //電子郵件
    private String mArea; //地區
    private String mPassword; //密碼
    private String mProfileImg; //大頭照
    private String mOldPassword; //舊密碼

    private String mSN; //序號
    /**
     * Starts as an empty array rather than null because writeToParcel reads its length. Setting it
     * to null through the setter would make that call throw.
     */
    private byte[] mProfileImgBase64 = new byte[]{}; //大頭照

    private String mNoticeEmail1;
    private String mNoticeEmail2;
    /**
     * These two email flags and the two phone flags below are set only through setters and are
     * never written to the parcel.
     */
    private int mNoticeEmailFlag1;
    private int mNoticeEmailFlag2;
    private String mNoticePhone1;
    private String mNoticePhone2;
    private int mNoticePhoneFlag1;
    private int mNoticePhoneFlag2;
    /**
     * The day strings and day flags for blood pressure and blood sugar are also left out of the
     * parcel, while the high and measure flags are carried.
     */
    private String mBpDay; //血壓提醒時間
    private int mBpDayFlag;
    private int mBpHighFlag; //高血壓提醒
    private int mBpMeasureFlag;
    private String mBsDay; //血糖提醒時間
    private int mBsDayFlag;
    private int mBsHighFlag; //高血糖提醒
    private int mBsMeasureFlag;
    private String mPasswordChangedAlert; //密碼變更通知
    private String mMobileVerification; //手機認證碼

    public MemberData() {}

    /**
     * Sets the profile fields only. Serial number, notice contacts and reminder flags keep null or
     * 0, and the image bytes stay empty.
     */
    public MemberData(
            String account, String name, String nickname, String birDay, String gender,
            String agreement, String phone, String email, String area, String password, String profileImg,
            String oldPassword
    ) {
        mAccount = account;
        mName = name;
        mNickname = nickname;
        mBirDay = birDay;
        mGender = gender;
        mAgreement = agreement;
        mPhone = phone;
        mEmail = email;
        mArea = area;
        mPassword = password;
        mProfileImg = profileImg;
        mOldPassword = oldPassword;
    }

    /**
     * Sets the same fields as the profile constructor plus the notice addresses and the four high
     * and measure flags. The per-address notice flags and the day settings still start at 0 or
     * null.
     */
    public MemberData(
            String account, String name, String nickname, String birDay, String gender,
            String agreement, String phone, String email, String area, String password, String profileImg,
            String oldPassword, String noticeEmail1, String noticeEmail2, String noticePhone1, String noticePhone2,
            int bpHighFlag, int bpMeasureFlag, int bsHighFlag, int bsMeasureFlag
    ) {
        mAccount = account;
        mName = name;
        mNickname = nickname;
        mBirDay = birDay;
        mGender = gender;
        mAgreement = agreement;
        mPhone = phone;
        mEmail = email;
        mArea = area;
        mPassword = password;
        mProfileImg = profileImg;
        mOldPassword = oldPassword;
        mNoticeEmail1 = noticeEmail1;
        mNoticeEmail2 = noticeEmail2;
        mNoticePhone1 = noticePhone1;
        mNoticePhone2 = noticePhone2;
        mBpHighFlag = bpHighFlag;
        mBpMeasureFlag = bpMeasureFlag;
        mBsHighFlag = bsHighFlag;
        mBsMeasureFlag = bsMeasureFlag;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel values carry no names,
     * so adding or moving a field on one side without the other shifts every later value.
     */
    private MemberData(Parcel in) {
        mAccount = in.readString();
        mName = in.readString();
        mNickname = in.readString();
        mBirDay = in.readString();
        mGender = in.readString();
        mAgreement = in.readString();
        mPhone = in.readString();
        mEmail = in.readString();
        mArea = in.readString();
        mPassword = in.readString();
        mProfileImg = in.readString();
        mOldPassword = in.readString();
        mSN = in.readString();
        mNoticeEmail1 = in.readString();
        mNoticeEmail2 = in.readString();
        mNoticePhone1 = in.readString();
        mNoticePhone2 = in.readString();
        mBpHighFlag = in.readInt();
        mBpMeasureFlag = in.readInt();
        mBsHighFlag = in.readInt();
        mBsMeasureFlag = in.readInt();
        mPasswordChangedAlert = in.readString();
        mMobileVerification = in.readString();
        // The byte count written ahead of the array sizes the buffer that readByteArray then
        // fills.
        mProfileImgBase64 = new byte[in.readInt()];
        in.readByteArray(mProfileImgBase64);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mAccount);
        dest.writeString(this.mName);
        dest.writeString(this.mNickname);
        dest.writeString(this.mBirDay);
        dest.writeString(this.mGender);
        dest.writeString(this.mAgreement);
        dest.writeString(this.mPhone);
        dest.writeString(this.mEmail);
        dest.writeString(this.mArea);
        dest.writeString(this.mPassword);
        dest.writeString(this.mProfileImg);
        dest.writeString(this.mOldPassword);
        dest.writeString(this.mSN);
        dest.writeString(this.mNoticeEmail1);
        dest.writeString(this.mNoticeEmail2);
        dest.writeString(this.mNoticePhone1);
        dest.writeString(this.mNoticePhone2);
        dest.writeInt(this.mBpHighFlag);
        dest.writeInt(this.mBpMeasureFlag);
        dest.writeInt(this.mBsHighFlag);
        dest.writeInt(this.mBsMeasureFlag);
        dest.writeString(this.mPasswordChangedAlert);
        dest.writeString(this.mMobileVerification);
        // The length goes out before the bytes so that the reading constructor can allocate the
        // array before it calls readByteArray.
        dest.writeInt(this.mProfileImgBase64.length);
        dest.writeByteArray(this.mProfileImgBase64);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this public static field by name to rebuild instances from a parcel;
     * newArray backs typed array creation.
     */
    public static final Creator<MemberData> CREATOR = new Creator<MemberData>() {
        @Override
        public MemberData createFromParcel(Parcel in) {
            return new MemberData(in);
        }

        @Override
        public MemberData[] newArray(int size) {
            return new MemberData[size];
        }
    };


    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getBirthDay() {
        return mBirDay;
    }

    /**
     * Builds a dashed date by copying characters 0-3, 5-6 and 8-9 of the stored birthday and
     * putting a dash between each group, so the separators at positions 4 and 7 may be any
     * character. For example, 1990/05/12 becomes 1990-05-12, and anything after the tenth
     * character is dropped. A null birthday, or one shorter than ten characters, throws.
     */
    public String getBirthDayForWS() {
        String tempDay = "";
        tempDay += mBirDay.substring(0, 4);
        tempDay += "-";
        tempDay += mBirDay.substring(5, 7);
        tempDay += "-";
        tempDay += mBirDay.substring(8, 10);
        return tempDay;
    }

    public void setBirthDay(String birDay) {
        mBirDay = birDay;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public String getAgreement() {
        return mAgreement;
    }

    public void setAgreement(String agreement) {
        mAgreement = agreement;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }


    public String getArea() {
        return mArea;
    }

    /**
     * Returns the static array itself, not a copy, so an element a caller writes changes the list
     * that every instance and getAreaID see.
     */
    public static String[] getAreaArray() {
        return arrAreaTypeName;
    }


    /**
     * Finds the position of mArea in the area list and returns 1400 plus that position. For 台中市 at
     * position 2 the result is 1402. A name not in the list falls back to 1400, the same value the
     * first entry gives. A null mArea throws because equals is called on it.
     */
    public int getAreaID() {
        int intREtun = 1400;

        for (int i = 0; i < arrAreaTypeName.length; i++) {
            if (mArea.equals(arrAreaTypeName[i])) {
                intREtun = i + 1400;
                break;
            }
        }

        return intREtun;
    }

    public void setArea(String area) {
        mArea = area;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getProfileImg() {
        return mProfileImg;
    }

    public void setProfileImg(String profileImg) {
        mProfileImg = profileImg;
    }

    public String getOldPassword() {
        return mOldPassword;
    }

    public void setOldPassword(String oldPassword) {
        mOldPassword = oldPassword;
    }

    public String getNoticeMail_1() {
        return mNoticeEmail1;
    }

    public int getNoticeMailFlag_1() {
        return mNoticeEmailFlag1;
    }

    public void setNoticeMail_1(String noticeEmail1) {
        mNoticeEmail1 = noticeEmail1;
    }

    public void setNoticeMailFlag_1(int noticeEmailFlag1) {
        mNoticeEmailFlag1 = noticeEmailFlag1;
    }

    public String getNoticeMail_2() {
        return mNoticeEmail2;
    }

    public int getNoticeMailFlag_2() {
        return mNoticeEmailFlag2;
    }

    public void setNoticeMail_2(String noticeEmail2) {
        mNoticeEmail2 = noticeEmail2;
    }

    public void setNoticeMailFlag_2(int noticeEmailFlag2) {
        mNoticeEmailFlag2 = noticeEmailFlag2;
    }

    public String getNoticePhone_1() {
        return mNoticePhone1;
    }

    public int getNoticePhoneFlag_1() {
        return mNoticePhoneFlag1;
    }

    public void setNoticePhone_1(String noticePhone1) {
        mNoticePhone1 = noticePhone1;
    }

    public void setNoticePhoneFlag_1(int noticePhoneFlag1) {
        mNoticePhoneFlag1 = noticePhoneFlag1;
    }

    public String getNoticePhone_2() {
        return mNoticePhone2;
    }

    public int getNoticePhoneFlag_2() {
        return mNoticePhoneFlag2;
    }

    public void setNoticePhone_2(String noticePhone2) {
        mNoticePhone2 = noticePhone2;
    }

    public void setNoticePhoneFlag_2(int noticePhoneFlag2) {
        mNoticePhoneFlag2 = noticePhoneFlag2;
    }

    public String getBpDay() {
        return mBpDay;
    }

    public int getBpDayFlag() {
        return mBpDayFlag;
    }

    public void setBpDay(String bpDay) {
        mBpDay = bpDay;
    }

    public void setBpDayFlag(int bpDayFlag) {
        mBpDayFlag = bpDayFlag;
    }

    public int getBpHighFlag() {
        return mBpHighFlag;
    }

    public int getBpMeasureFlag() {
        return mBpMeasureFlag;
    }

    public void setBpHighFlag(int bpHighFlag) {
        mBpHighFlag = bpHighFlag;
    }

    public void setBpMeasureFlag(int bpMeasureFlag) {
        mBpMeasureFlag = bpMeasureFlag;
    }

    public String getBsDay() {
        return mBsDay;
    }

    public int getBsDayFlag() {
        return mBsDayFlag;
    }

    public void setBsDay(String bsDay) {
        mBsDay = bsDay;
    }

    public void setBsDayFlag(int bsDayFlag) {
        mBsDayFlag = bsDayFlag;
    }

    public int getBsHighFlag() {
        return mBsHighFlag;
    }

    public int getBsMeasureFlag() {
        return mBsMeasureFlag;
    }

    public void setBsHighFlag(int bsHighFlag) {
        mBsHighFlag = bsHighFlag;
    }

    public void setBsMeasureFlag(int bsMeasureFlag) {
        mBsMeasureFlag = bsMeasureFlag;
    }

    public String getSerialNumber() {
        return mSN;
    }

    public void setSerialNumber(String serialNumber) {
        mSN = serialNumber;
    }

    public String getPasswordChangedAlert() {
        return mPasswordChangedAlert;
    }

    public void setPasswordChangedAlert(String passwordChangedAlert) {
        mPasswordChangedAlert = passwordChangedAlert;
    }

    public String getMobileVerification() {
        return mMobileVerification;
    }

    public void setMobileVerification(String mobileVerification) {
        mMobileVerification = mobileVerification;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show up in this object
     * and in the next parcel.
     */
    public byte[] getProfileImgBase64() {
        return mProfileImgBase64;
    }

    public void setProfileImgBase64(byte[] profileImgBase64) {
        mProfileImgBase64 = profileImgBase64;
    }
}
