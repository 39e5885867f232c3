package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Urge recently message info class.
 */
public class UrgeRecentlyMsgInfo implements Parcelable
{
    /**
     * With the default constructor, ints start at 0, marks at false and strings at null. A false
     * mark is written to a parcel as 1, not 0.
     */
    private int _iMessId;
    private String _strSenderName;
    private int _iHaveDays;
    private String _strMessage;
    private String _strProfileImgUrl;
    private String _strCreateDate;
    private int _iFlag;
    private boolean _blHaveMark1;
    private boolean _blHaveMark2;
    private boolean _blHaveMark3;
    private int _iMark1Count;
    private int _iMark2Count;
    private int _iMark3Count;
    private int _iRelayCount;
    private String _strDisplayName;

    /**
     * Constructor.
     */
    public UrgeRecentlyMsgInfo()
    {
    }

    /**
     * Constructor.
     * @param in input.
     */
    public UrgeRecentlyMsgInfo(Parcel in)
    {
        // Read order must match writeToParcel exactly: int, string, int, three strings, int, three
        // mark ints, four count ints, string. A mismatch is not detected and shifts every later
        // value.
        this._iMessId = in.readInt();
        this._strSenderName = in.readString();
        this._iHaveDays = in.readInt();
        this._strMessage = in.readString();
        this._strProfileImgUrl = in.readString();
        this._strCreateDate = in.readString();
        this._iFlag = in.readInt();
        // Marks use an inverted encoding: 0 reads as true and any other int reads as false. This
        // matches writeToParcel. For example, _blHaveMark1 true is written as 0 and read back as
        // true, while false is written as 1 and read back as false.
        this._blHaveMark1 = in.readInt() == 0;
        this._blHaveMark2 = in.readInt() == 0;
        this._blHaveMark3 = in.readInt() == 0;
        this._iMark1Count = in.readInt();
        this._iMark2Count = in.readInt();
        this._iMark3Count = in.readInt();
        this._iRelayCount = in.readInt();
        this._strDisplayName = in.readString();
    }

    /**
     * Write parcel.
     * @param dest dest.
     * @param flags flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order is the contract the Parcel constructor reads back, so both must change
        // together.
        dest.writeInt(this._iMessId);
        dest.writeString(this._strSenderName);
        dest.writeInt(this._iHaveDays);
        dest.writeString(this._strMessage);
        dest.writeString(this._strProfileImgUrl);
        dest.writeString(this._strCreateDate);
        dest.writeInt(this._iFlag);
        // true is written as 0 and false as 1. The Parcel constructor reverses this, so a round
        // trip keeps each mark. Changing the encoding on only one side flips every mark after
        // unparceling.
        dest.writeInt(this._blHaveMark1 ? 0 : 1);
        dest.writeInt(this._blHaveMark2 ? 0 : 1);
        dest.writeInt(this._blHaveMark3 ? 0 : 1);
        dest.writeInt(this._iMark1Count);
        dest.writeInt(this._iMark2Count);
        dest.writeInt(this._iMark3Count);
        dest.writeInt(this._iRelayCount);
        dest.writeString(this._strDisplayName);
    }

    /**
     * Describe contents.
     * @return contents.
     */
    @Override
    public int describeContents()
    {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Get message id.
     * @return _iMessId.
     */
    public int getMessId()
    {
        return _iMessId;
    }

    /**
     * Set message id.
     * @param iMessId message id.
     */
    public void setMessId(int iMessId)
    {
        this._iMessId = iMessId;
    }

    /**
     * Get sender name.
     * @return sender name.
     */
    public String getSenderName()
    {
        return _strSenderName;
    }

    /**
     * Set sender name.
     * @param strSenderName sender name.
     */
    public void setSenderName(String strSenderName)
    {
        this._strSenderName = strSenderName;
    }

    /**
     * Get have  days.
     * @return have  days.
     */
    public int getHaveDays()
    {
        return _iHaveDays;
    }

    /**
     * Set have  days.
     * @param iHaveDays have days.
     */
    public void setHaveDays(int iHaveDays)
    {
        this._iHaveDays = iHaveDays;
    }

    /**
     * Get message.
     * @return message.
     */
    public String getMessage()
    {
        return _strMessage;
    }

    /**
     * Set message.
     * @param strMessage message.
     */
    public void setMessage(String strMessage)
    {
        this._strMessage = strMessage;
    }

    /**
     * Get profile image url.
     * @return profile image url.
     */
    public String getProfileImgUrl()
    {
        return _strProfileImgUrl;
    }

    /**
     * Set profile image url.
     * @param strProfileImgUrl profile image url.
     */
    public void setProfileImgUrl(String strProfileImgUrl)
    {
        this._strProfileImgUrl = strProfileImgUrl;
    }

    /**
     * Get create date.
     * @return create date.
     */
    public String getCreateDate()
    {
        return _strCreateDate;
    }

    /**
     * Set create date.
     * @param strCreateDate create date.
     */
    public void setCreateDate(String strCreateDate)
    {
        this._strCreateDate = strCreateDate;
    }

    /**
     * Get flag.
     * @return flag.
     */
    public int getFlag()
    {
        return _iFlag;
    }

    /**
     * Set flag.
     * @param iFlag  flag.
     */
    public void setFlag(int iFlag)
    {
        this._iFlag = iFlag;
    }

    /**
     * Get have mark 1.
     * @return have mark 1.
     */
    public boolean getHaveMark1()
    {
        return _blHaveMark1;
    }

    /**
     * Set have mark 1.
     * @param blHaveMark1 have mark 1.
     */
    public void setHaveMark1(boolean blHaveMark1)
    {
        this._blHaveMark1 = blHaveMark1;
    }

    /**
     * Get have mark 2.
     * @return have mark 2.
     */
    public boolean getHaveMark2()
    {
        return _blHaveMark2;
    }

    /**
     * Set have mark 2.
     * @param blHaveMark2 have mark 2.
     */
    public void setHaveMark2(boolean blHaveMark2)
    {
        this._blHaveMark2 = blHaveMark2;
    }

    /**
     * Get have mark 3.
     * @return have mark 3.
     */
    public boolean getHaveMark3()
    {
        return _blHaveMark3;
    }

    /**
     * Set have mark 3.
     * @param blHaveMark3 have mark 3.
     */
    public void setHaveMark3(boolean blHaveMark3)
    {
        this._blHaveMark3 = blHaveMark3;
    }

    /**
     * Get mark 1 count.
     * @return mark 1 count.
     */
    public int getMark1Count()
    {
        return _iMark1Count;
    }

    /**
     * Set mark 1 count.
     * @param iMark1Count mark 1 count.
     */
    public void setMark1Count(int iMark1Count)
    {
        this._iMark1Count = iMark1Count;
    }

    /**
     * Get mark 2 count.
     * @return mark 2 count.
     */
    public int getMark2Count()
    {
        return _iMark2Count;
    }

    /**
     * Set mark 2 count.
     * @param iMark2Count mark 2 count.
     */
    public void setMark2Count(int iMark2Count)
    {
        this._iMark2Count = iMark2Count;
    }

    /**
     * Get mark 3 count.
     * @return mark 3 count.
     */
    public int getMark3Count()
    {
        return _iMark3Count;
    }

    /**
     * Set mark 3 count.
     * @param iMark3Count mark 3 count.
     */
    public void setMark3Count(int iMark3Count)
    {
        this._iMark3Count = iMark3Count;
    }

    /**
     * Get relay count.
     * @return relay count.
     */
    public int getRelayCount()
    {
        return _iRelayCount;
    }

    /**
     * Set relay count.
     * @param iRelayCount relay count.
     */
    public void setRelayCount(int iRelayCount)
    {
        this._iRelayCount = iRelayCount;
    }

    /**
     * Set display name.
     * @param strDisplayName display name.
     */
    public void setDisplayName(String strDisplayName)
    {
        this._strDisplayName = strDisplayName;
    }

    /**
     * Get display name.
     * @return display name.
     */
    public String getDisplayName()
    {
        return _strDisplayName;
    }

    /**
     * Parcelable creator.
     */
    public static final Creator<UrgeRecentlyMsgInfo> CREATOR = new Creator<UrgeRecentlyMsgInfo>()
    {
        // The Android framework finds this by name to rebuild instances, so it must stay a public
        // static final field called CREATOR.
        @Override
        public UrgeRecentlyMsgInfo createFromParcel(Parcel in)
        {
            return new UrgeRecentlyMsgInfo(in);
        }

        @Override
        public UrgeRecentlyMsgInfo[] newArray(int size)
        {
            return new UrgeRecentlyMsgInfo[size];
        }
    };
}
