package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Urge message reply info class.
 */
public class UrgeMessageReplyInfo implements Parcelable
{
    private String _strSenderName;
    private String _strMessage;
    private String _strProfileImgUrl;
    private String _strCreateDate;
    private String _strDisplayName;

    /**
     * Default constructor.
     */
    public UrgeMessageReplyInfo()
    {
    }

    /**
     * Constructor.
     * @param in input.
     */
    public UrgeMessageReplyInfo(Parcel in)
    {
        // Reads must follow the exact order of writeToParcel: sender name, message, profile image
        // url, create date, display name. A Parcel carries no field names. Reordering, adding or
        // removing a field on one side only does not fail but shifts every later value into the
        // wrong field.
        _strSenderName = in.readString();
        _strMessage = in.readString();
        _strProfileImgUrl = in.readString();
        _strCreateDate = in.readString();
        _strDisplayName = in.readString();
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
        // together. A null string is written as null and reads back as null.
        dest.writeString(_strSenderName);
        dest.writeString(_strMessage);
        dest.writeString(_strProfileImgUrl);
        dest.writeString(_strCreateDate);
        dest.writeString(_strDisplayName);
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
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
     * Get sender name.
     * @return _strSenderName.
     */
    public String getSenderName()
    {
        return _strSenderName;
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
     * Get message.
     * @return message.
     */
    public String getMessage()
    {
        return _strMessage;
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
     * Get profile image url.
     * @return profile image url.
     */
    public String getProfileImgUrl()
    {
        return _strProfileImgUrl;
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
     * Get create date.
     * @return create date.
     */
    public String getCreateDate()
    {
        return _strCreateDate;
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
    public static final Creator<UrgeMessageReplyInfo> CREATOR = new Creator<UrgeMessageReplyInfo>()
    {
        // The Android framework finds this by name to rebuild instances, so it must stay a public
        // static final field called CREATOR.
        @Override
        public UrgeMessageReplyInfo createFromParcel(Parcel in)
        {
            return new UrgeMessageReplyInfo(in);
        }

        @Override
        public UrgeMessageReplyInfo[] newArray(int size)
        {
            return new UrgeMessageReplyInfo[size];
        }
    };
}
