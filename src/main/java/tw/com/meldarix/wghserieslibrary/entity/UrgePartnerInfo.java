package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Urge partner info class.
 */
public class UrgePartnerInfo implements Parcelable
{
    /**
     * With the default constructor, numeric fields start at 0 and strings at null. A parceled copy
     * keeps those values unchanged.
     */
    private int _iUserId;
    private String _strUserName;
    private String _strProfileImgUrl;
    private int _iHaveDays;
    private float _fFirstWeight;
    private float _fTargetWeight;
    private float _fLastWeight;
    private float _fReduction;
    private float _fReachedRate;
    private int _iTodaySteps;
    private float _fTodayStepsReachedRate;
    private int _iWeekSteps;
    private float _fWeekStepsReachedRate;
    private String _strJoinState;
    private float _fBpReachedRate;
    private float _fBgReachedRate;
    private String _strDisplayName;

    /**
     * Constructor.
     */
    public UrgePartnerInfo()
    {
    }

    /**
     * Constructor.
     * @param in input.
     */
    public UrgePartnerInfo(Parcel in)
    {
        // Reads must mirror writeToParcel field for field and type for type: int, string, string,
        // int, five floats, int, float, int, float, string, two floats, string. A Parcel stores no
        // names or types, so a mismatch is not detected. Every later value is shifted, and reading
        // a float where an int was written takes that int's bytes as a float.
        this._iUserId = in.readInt();
        this._strUserName = in.readString();
        this._strProfileImgUrl = in.readString();
        this._iHaveDays = in.readInt();
        this._fFirstWeight = in.readFloat();
        this._fTargetWeight = in.readFloat();
        this._fLastWeight = in.readFloat();
        this._fReduction = in.readFloat();
        this._fReachedRate = in.readFloat();
        this._iTodaySteps = in.readInt();
        this._fTodayStepsReachedRate = in.readFloat();
        this._iWeekSteps = in.readInt();
        this._fWeekStepsReachedRate = in.readFloat();
        // Join state sits between the step values and the two later rates. Adding a field here
        // instead of at the end of both methods moves every position after it.
        this._strJoinState = in.readString();
        this._fBpReachedRate = in.readFloat();
        this._fBgReachedRate = in.readFloat();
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
        // Any field added, removed or reordered here must be changed the same way in the Parcel
        // constructor, or unparceled objects get wrong values.
        dest.writeInt(this._iUserId);
        dest.writeString(this._strUserName);
        dest.writeString(this._strProfileImgUrl);
        dest.writeInt(this._iHaveDays);
        // Floats are written as 4-byte values and read back unchanged, so weights and rates
        // round-trip exactly.
        dest.writeFloat(this._fFirstWeight);
        dest.writeFloat(this._fTargetWeight);
        dest.writeFloat(this._fLastWeight);
        dest.writeFloat(this._fReduction);
        dest.writeFloat(this._fReachedRate);
        dest.writeInt(this._iTodaySteps);
        dest.writeFloat(this._fTodayStepsReachedRate);
        dest.writeInt(this._iWeekSteps);
        dest.writeFloat(this._fWeekStepsReachedRate);
        dest.writeString(this._strJoinState);
        dest.writeFloat(this._fBpReachedRate);
        dest.writeFloat(this._fBgReachedRate);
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
     * get user id.
     * @return user id.
     */
    public int getUserId()
    {
        return _iUserId;
    }

    /**
     * Set user id.
     * @param iUserId user id.
     */
    public void setUserId(int iUserId)
    {
        this._iUserId = iUserId;
    }

    /**
     * Get user name.
     * @return user name.
     */
    public String getUserName()
    {
        return _strUserName;
    }

    /**
     * Set user name.
     * @param strUserName user name.
     */
    public void setUserName(String strUserName)
    {
        this._strUserName = strUserName;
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
     * Get have days.
     * @return have days.
     */
    public int getHaveDays()
    {
        return _iHaveDays;
    }

    /**
     * Set have days.
     * @param iHaveDays have days.
     */
    public void setHaveDays(int iHaveDays)
    {
        this._iHaveDays = iHaveDays;
    }

    /**
     * Get first weight.
     * @return first weight.
     */
    public float getFirstWeight()
    {
        return _fFirstWeight;
    }

    /**
     * Set first weight.
     * @param fFirstWeight first weight.
     */
    public void setFirstWeight(float fFirstWeight)
    {
        this._fFirstWeight = fFirstWeight;
    }

    /**
     * Get target weight.
     * @return target weight.
     */
    public float getTargetWeight()
    {
        return _fTargetWeight;
    }

    /**
     * Set target weight.
     * @param fTargetWeight target weight.
     */
    public void setTargetWeight(float fTargetWeight)
    {
        this._fTargetWeight = fTargetWeight;
    }

    /**
     * Get last weight.
     * @return last weight.
     */
    public float getLastWeight()
    {
        return _fLastWeight;
    }

    /**
     * Set last weight.
     * @param fLastWeight last weight.
     */
    public void setLastWeight(float fLastWeight)
    {
        this._fLastWeight = fLastWeight;
    }

    /**
     * Get reduction.
     * @return reduction.
     */
    public float getReduction()
    {
        return _fReduction;
    }

    /**
     * Set reduction.
     * @param fReduction reduction.
     */
    public void setReduction(float fReduction)
    {
        this._fReduction = fReduction;
    }

    /**
     * Get reached rate.
     * @return reached rate.
     */
    public float getReachedRate()
    {
        return _fReachedRate;
    }

    /**
     * Set reached rate.
     * @param fReachedRate reached rate.
     */
    public void setReachedRate(float fReachedRate)
    {
        // No setter here checks ranges. Rates, weights, day counts and step counts are stored as
        // given, including negative values.
        this._fReachedRate = fReachedRate;
    }

    /**
     * Get today steps.
     * @return today steps.
     */
    public int getTodaySteps()
    {
        return _iTodaySteps;
    }

    /**
     * Set today steps.
     * @param iTodaySteps today steps.
     */
    public void setTodaySteps(int iTodaySteps)
    {
        this._iTodaySteps = iTodaySteps;
    }

    /**
     * Get today steps reached rate.
     * @return today steps reached rate.
     */
    public float getTodayStepsReachedRate()
    {
        return _fTodayStepsReachedRate;
    }

    /**
     * Set today steps reached rate.
     * @param fTodayStepsReachedRate today steps reached rate.
     */
    public void setTodayStepsReachedRate(float fTodayStepsReachedRate)
    {
        this._fTodayStepsReachedRate = fTodayStepsReachedRate;
    }

    /**
     * Get week steps.
     * @return week steps.
     */
    public int getWeekSteps()
    {
        return _iWeekSteps;
    }

    /**
     * Set week steps.
     * @param iWeekSteps week steps.
     */
    public void setWeekSteps(int iWeekSteps)
    {
        this._iWeekSteps = iWeekSteps;
    }

    /**
     * Get week steps reached rate.
     * @return week steps reached rate.
     */
    public float getWeekStepsReachedRate()
    {
        return _fWeekStepsReachedRate;
    }

    /**
     * Set week steps reached rate.
     * @param fWeekStepsReachedRate week steps reached rate.
     */
    public void setWeekStepsReachedRate(float fWeekStepsReachedRate)
    {
        this._fWeekStepsReachedRate = fWeekStepsReachedRate;
    }

    /**
     * Get join state.
     * @return join state.
     */
    public String getJoinState()
    {
        return _strJoinState;
    }

    /**
     * Set join state.
     * @param strJoinState join state.
     */
    public void setJoinState(String strJoinState)
    {
        this._strJoinState = strJoinState;
    }

    /**
     * Get bp reached rate.
     * @return bp reached rate.
     */
    public float getBpReachedRate()
    {
        return _fBpReachedRate;
    }

    /**
     * Set bp reached rate.
     * @param fBpReachedRate bp reached rate.
     */
    public void setBpReachedRate(float fBpReachedRate)
    {
        this._fBpReachedRate = fBpReachedRate;
    }

    /**
     * Get bg reached rate.
     * @return bg reached rate.
     */
    public float getBgReachedRate()
    {
        return _fBgReachedRate;
    }

    /**
     * Set bg reached rate.
     * @param fBgReachedRate bg reached rate.
     */
    public void setBgReachedRate(float fBgReachedRate)
    {
        this._fBgReachedRate = fBgReachedRate;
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
     * Set display name.
     * @param strDisplayName display name.
     */
    public void setDisplayName(String strDisplayName)
    {
        this._strDisplayName = strDisplayName;
    }

    /**
     * Parcelable creator.
     */
    public static final Creator<UrgePartnerInfo> CREATOR = new Creator<UrgePartnerInfo>()
    {
        // The Android framework finds this by name to rebuild instances, so it must stay a public
        // static final field called CREATOR.
        @Override
        public UrgePartnerInfo createFromParcel(Parcel in)
        {
            return new UrgePartnerInfo(in);
        }

        @Override
        public UrgePartnerInfo[] newArray(int size)
        {
            return new UrgePartnerInfo[size];
        }
    };
}
