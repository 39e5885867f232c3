/*
 * Holds one heart-rate version string and carries it across a Parcel. A new instance starts with
 * version "0". writeToParcel writes the single string and CREATOR reads it back into a new
 * instance, so both must change together if fields are added.
 */
package com.meldarix.ecgbox.database;

import android.os.Parcel;
import android.os.Parcelable;

public class ECGHRVersionDataEntity implements Parcelable
{
    private String HRVersion;

    public ECGHRVersionDataEntity()
    {
        setHRVersion("0");
    }


    public String getHRVersion() { return HRVersion; }

    public void setHRVersion(String HRVersion) { this.HRVersion = HRVersion; }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(getHRVersion());
    }

    public static final Parcelable.Creator<ECGHRVersionDataEntity> CREATOR = new Parcelable.Creator<ECGHRVersionDataEntity>()
    {
        @Override
        public ECGHRVersionDataEntity createFromParcel(Parcel source)
        {
            ECGHRVersionDataEntity entity = new ECGHRVersionDataEntity();
            entity.setHRVersion(source.readString());
            return entity;
        }

        @Override
        public ECGHRVersionDataEntity[] newArray(int size)
        {
            return new ECGHRVersionDataEntity[size];
        }
    };
}
